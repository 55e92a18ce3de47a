/*
 * Holds the GenericCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class Generic {
    private final GenericCallback callback;

    Generic(GenericCallback callback) {
        this.callback = callback;
    }
}
