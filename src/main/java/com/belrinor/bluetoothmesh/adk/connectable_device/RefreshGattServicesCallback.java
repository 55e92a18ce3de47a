/*
 * Tells whether refreshing the device's GATT services succeeded or failed.
 */
package com.belrinor.bluetoothmesh.adk.connectable_device;

public interface RefreshGattServicesCallback {
    void onSuccess();

    void onFail();
}
