/*
 * Wraps an authentication failure code into a code and message pair for listeners. Only codes
 * registered in the static map keep their own value and text; any other code is reported as
 * AUTHENTICATION_FAILED.
 */
package com.philips.lighting.easyairble.security;

import java.util.HashMap;
import java.util.Map;

public class BLEAuthenticationError {

    public final static int FAILED_TO_CONNECT = 4002;
    public static final int AUTHENTICATION_FAILED = 4012;
    public final static int CERTIFICATE_VALIDATION_FAILED = 7005;
    public static final int INVALID_GATT = 7006;

    private static Map<Integer, String> errorMap = new HashMap<>();

    protected int errorCode = -1;
    private String errorMessage = "";

    public BLEAuthenticationError(int code) {
        int errorCode = getBLEAuthenticationErrorCode(code);
        initInteractBLEError(errorCode);
    }

    static {
        // Only these two codes are registered, so new BLEAuthenticationError(FAILED_TO_CONNECT)
        // ends up with code 4012 and the message "Unknown error", not 4002.
        errorMap.put(CERTIFICATE_VALIDATION_FAILED, "Certificate not valid or not matching with root");
        errorMap.put(INVALID_GATT, "Invalid Gatt");
    }

    private void initInteractBLEError(int errorCode) {
        if (errorMap.containsKey(errorCode)) {
            this.errorCode = errorCode;
            this.errorMessage = errorMap.get(errorCode);
        } else {
            this.errorCode = AUTHENTICATION_FAILED;
            this.errorMessage = "Unknown error";
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the code unchanged; the constructor passes its argument through here before the map
     * lookup.
     */
    private int getBLEAuthenticationErrorCode(int code) {
        return code;
    }
}
