/*
 * Checked exception for a failed import, built from a message or a cause.
 */
package com.belrinor.bluetoothmesh.adk.importer;

public class ImportException extends Exception {
    public ImportException(String message) {
        super(message);
    }

    public ImportException(Throwable cause) {
        super(cause);
    }
}
