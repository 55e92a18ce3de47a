/*
 * Checked exception that Subnet.setName may throw, built from a message or a cause.
 */
package com.belrinor.bluetoothmesh.adk.data_model.subnet;

public class SubnetChangeNameException extends Exception {
    public SubnetChangeNameException(String message) {
        super(message);
    }

    public SubnetChangeNameException(Throwable cause) {
        super(cause);
    }
}
