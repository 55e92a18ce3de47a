package com.belrinor.bluetoothmesh.adk_low;

/**
 * A generic model set request: its kind and its parameters.
 */
public class GenericRequest {
    private final GenericRequestType kind;
    private final byte[] data;

    public GenericRequest(GenericRequestType kind, byte[] data) {
        this.kind = kind;
        this.data = data;
    }
}
