/*
 * Checked exception thrown by ExportKeys.export, built from a message or a cause.
 */
package com.belrinor.bluetoothmesh.adk.export_data;

public class ExportKeysException extends Exception {
    public ExportKeysException(String message) {
        super(message);
    }

    public ExportKeysException(Throwable cause) {
        super(cause);
    }
}
