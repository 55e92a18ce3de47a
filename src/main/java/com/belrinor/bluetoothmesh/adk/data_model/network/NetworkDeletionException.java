/*
 * Checked exception for removeNetwork: either an unknown-network message or a wrapped database
 * error.
 */
package com.belrinor.bluetoothmesh.adk.data_model.network;

public class NetworkDeletionException extends Exception {
    public NetworkDeletionException(String message) {
        super(message);
    }

    public NetworkDeletionException(Throwable cause) {
        super(cause);
    }
}
