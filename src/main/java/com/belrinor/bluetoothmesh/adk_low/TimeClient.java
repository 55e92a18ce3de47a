/*
 * Holds the TimeCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class TimeClient {
    private final TimeCallback callback;

    TimeClient(TimeCallback callback) {
        this.callback = callback;
    }
}
