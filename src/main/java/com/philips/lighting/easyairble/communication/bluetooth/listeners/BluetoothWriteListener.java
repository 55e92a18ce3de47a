package com.philips.lighting.easyairble.communication.bluetooth.listeners;

/**
 * {@link Bluetooth} device write characteristic callback.
 */
public interface BluetoothWriteListener extends BluetoothBaseListener
{
    /**
     * Called when write data successfull.
     *
     * @param response Response of the {@link Bluetooth} device write characteristic.
     */
    void onSuccess(byte[] response);
}
