package com.philips.lighting.easyairble.communication.bluetooth.listeners;

/**
 * AccessPoint read callback.
 */
public interface BluetoothReadListener extends BluetoothBaseListener
{
    /**
     * @param data received data
     */
    void onDataReceived(byte[] data);
}
