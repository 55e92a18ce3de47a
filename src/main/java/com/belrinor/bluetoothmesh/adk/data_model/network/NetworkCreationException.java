/*
 * Checked exception thrown by createNetwork, which wraps the database error when the save fails.
 */
package com.belrinor.bluetoothmesh.adk.data_model.network;

public class NetworkCreationException extends Exception {
    public NetworkCreationException(String message) {
        super(message);
    }

    public NetworkCreationException(Throwable cause) {
        super(cause);
    }
}
