/*
 * Holds the DeviceCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class DeviceClient {
    private final DeviceCallback callback;

    DeviceClient(DeviceCallback callback) {
        this.callback = callback;
    }
}
