/*
 * Checked exception for a failed network rename, built from a message or a cause.
 */
package com.belrinor.bluetoothmesh.adk.data_model.network;

public class NetworkChangeNameException extends Exception {
    public NetworkChangeNameException(String message) {
        super(message);
    }

    public NetworkChangeNameException(Throwable cause) {
        super(cause);
    }
}
