/*
 * Unchecked exception, since it extends RuntimeException, so throwers need not declare it; its
 * four constructors forward an optional detail message and an optional cause to the superclass.
 */
package com.philips.lighting.easyairble.communication.bluetooth.exceptions;

public class BluetoothNotEnabled extends RuntimeException
{
    public BluetoothNotEnabled()
    {
    }

    public BluetoothNotEnabled(String detailMessage)
    {
        super(detailMessage);
    }

    public BluetoothNotEnabled(Throwable throwable)
    {
        super(throwable);
    }

    public BluetoothNotEnabled(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

}
