/*
 * Checked exception for initializeNetwork: either an unknown network or a wrapped stack or
 * database error.
 */
package com.belrinor.bluetoothmesh.adk.data_model.network;

public class NetworkInitializeException extends Exception {
    public NetworkInitializeException(String message) {
        super(message);
    }

    public NetworkInitializeException(Throwable cause) {
        super(cause);
    }
}
