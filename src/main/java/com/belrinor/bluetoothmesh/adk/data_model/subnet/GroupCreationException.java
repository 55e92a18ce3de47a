/*
 * Checked exception for a failed group creation, built from a message or a cause.
 */
package com.belrinor.bluetoothmesh.adk.data_model.subnet;

public class GroupCreationException extends Exception {
    public GroupCreationException(String message) {
        super(message);
    }

    public GroupCreationException(Throwable cause) {
        super(cause);
    }
}
