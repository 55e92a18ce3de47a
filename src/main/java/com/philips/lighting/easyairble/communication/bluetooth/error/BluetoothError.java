package com.philips.lighting.easyairble.communication.bluetooth.error;

/**
 * Common {@link Bluetooth} error codes.
 */
public abstract class BluetoothError
{
    /**
     * Bluetooth is switched off.
     */
    public static final int BLUETOOTH_IS_OFF = 4000;
}
