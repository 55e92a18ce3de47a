package com.philips.lighting.easyairble.communication.bluetooth.exceptions;

/**
 * Class which defines Bluetooth Exception
 */
public class BluetoothNotSupported extends RuntimeException
{
    /**
     * Default Constructor
     */
    public BluetoothNotSupported()
    {
    }

    /**
     * Constructs a new {@code BluetoothNotSupported} that includes the current stack trace and the stack
     * trace of the specified {@code cause}.
     * @param detailMessage the detail message for this exception.
     * @param throwable the cause of this exception or {@code null}.
     */
    public BluetoothNotSupported(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code BluetoothNotSupported} with the current stack trace and the specified detail
     * message.
     * @param detailMessage the detail message for this exception.
     */
    public BluetoothNotSupported(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code BluetoothNotSupported} that includes the current stack trace and the stack
     * trace of the specified {@code cause}.
     * @param throwable the cause of this exception or {@code null}.
     */
    public BluetoothNotSupported(Throwable throwable)
    {
        super(throwable);
    }
}
