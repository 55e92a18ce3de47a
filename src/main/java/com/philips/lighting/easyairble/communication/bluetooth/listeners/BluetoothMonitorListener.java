/*
 * Callback that receives each new integer GATT state; failures use the inherited onError.
 */
package com.philips.lighting.easyairble.communication.bluetooth.listeners;

/**
 * AccessPoint state change callback.
 */
public interface BluetoothMonitorListener extends BluetoothBaseListener
{
    void onStateChanged(int bluetoothGattState);
}
