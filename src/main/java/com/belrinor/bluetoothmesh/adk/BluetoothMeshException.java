/*
 * Checked exception of the SDK, built either from a message or from a wrapped cause.
 */
package com.belrinor.bluetoothmesh.adk;

public class BluetoothMeshException extends Exception {
    public BluetoothMeshException(String message) {
        super(message);
    }

    public BluetoothMeshException(Throwable cause) {
        super(cause);
    }
}
