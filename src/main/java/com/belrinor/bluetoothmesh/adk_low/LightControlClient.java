/*
 * Holds the LightControlCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class LightControlClient {
    private final LightControlCallback callback;

    LightControlClient(LightControlCallback callback) {
        this.callback = callback;
    }
}
