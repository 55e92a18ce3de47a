package com.belrinor.bluetoothmesh.adk_low;

/**
 * Error reported by the native mesh stack: its result code and text.
 */
public class ApiException extends Exception {
    private final int errorCode;

    public ApiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
