package com.belrinor.bluetoothmesh.adk.internal.database;

/**
 * The mesh database could not be written.
 */
public class DatabaseException extends Exception {
    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
