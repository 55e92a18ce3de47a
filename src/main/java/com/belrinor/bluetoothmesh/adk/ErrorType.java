/*
 * Classifies a failure into a TYPE. The ApiException constructor also keeps the stack's error code
 * and message, while the plain constructor leaves both null.
 */
package com.belrinor.bluetoothmesh.adk;

import com.belrinor.bluetoothmesh.adk_low.ApiException;

/**
 * Why an operation failed. Only API errors carry the stack's error code.
 */
public class ErrorType {
    public enum TYPE {
        UNKNOWN,
        TIMEOUT,
        TASK_CANCELED,
        API_ERROR,
        COULD_NOT_CONNECT_TO_DEVICE,
        DISCONNECTED_FROM_DEVICE,
        COULD_NOT_SUBSCRIBE_TO_CHARACTERISTIC,
        COULD_NOT_UNSUBSCRIBE_FROM_CHARACTERISTIC,
        COULD_NOT_REFRESH_GATT_SERVICES,
        COULD_NOT_READ_SERVICE_DATA,
        PROVISIONING_ALREADY_PENDING,
        MAX_CONNECTIONS_ACTIVE,
        COULD_NOT_PROVISION,
        CANNOT_SAVE_TO_DATABASE
    }

    private final TYPE type;
    /**
     * Boxed so that non-API errors can leave it null, and unboxing it then throws a
     * NullPointerException.
     */
    private final Integer errorCode;
    private final String message;

    public ErrorType(TYPE type) {
        this.type = type;
        this.errorCode = null;
        this.message = null;
    }

    /**
     * The type is always API_ERROR here, and the code and message are taken from the exception.
     */
    public ErrorType(ApiException exception) {
        this.type = TYPE.API_ERROR;
        this.errorCode = exception.getErrorCode();
        this.message = exception.getMessage();
    }

    public TYPE getType() {
        return type;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
