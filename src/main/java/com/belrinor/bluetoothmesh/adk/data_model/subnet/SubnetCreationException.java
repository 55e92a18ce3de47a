/*
 * Checked exception for a failed subnet creation, built from a message or a cause.
 */
package com.belrinor.bluetoothmesh.adk.data_model.subnet;

public class SubnetCreationException extends Exception {
    public SubnetCreationException(String message) {
        super(message);
    }

    public SubnetCreationException(Throwable cause) {
        super(cause);
    }
}
