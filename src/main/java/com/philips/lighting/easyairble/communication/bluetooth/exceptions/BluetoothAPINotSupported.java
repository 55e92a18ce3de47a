/*
 * Unchecked exception, since it extends RuntimeException, so callers need not declare it; its four
 * constructors pass a message, a cause or both to the superclass.
 */
package com.philips.lighting.easyairble.communication.bluetooth.exceptions;

public class BluetoothAPINotSupported extends RuntimeException
{
	public BluetoothAPINotSupported() {
	}

	public BluetoothAPINotSupported(String detailMessage) {
		super(detailMessage);
	}

	public BluetoothAPINotSupported(Throwable throwable) {
		super(throwable);
	}

	public BluetoothAPINotSupported(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
