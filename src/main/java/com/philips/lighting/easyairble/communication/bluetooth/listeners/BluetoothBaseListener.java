package com.philips.lighting.easyairble.communication.bluetooth.listeners;

/**
 * Super class for failure behaviour of all the listeners.
 */
public interface BluetoothBaseListener
{
    /**
     * Method that describes your error handling code.
     *
     * @param code   error code
     * @param errMsg error message
     */
    void onError(int code, String errMsg);
}
