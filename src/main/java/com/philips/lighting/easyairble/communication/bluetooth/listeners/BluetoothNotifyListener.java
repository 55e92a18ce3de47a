/*
 * Callback for notification registration, each incoming data payload and unregistration status;
 * failures come through the inherited onError.
 */
package com.philips.lighting.easyairble.communication.bluetooth.listeners;

/**
 * AccessPoint notify callback.
 */
public interface BluetoothNotifyListener extends BluetoothBaseListener
{
    void onNotificationRegistered(String characteristicUUID);

    void onDataReceived(byte[] data);

    void onNotificationUnregistered(Boolean status);
}
