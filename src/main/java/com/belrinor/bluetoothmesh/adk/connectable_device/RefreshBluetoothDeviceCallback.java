/*
 * Tells whether refreshing the Bluetooth device succeeded or failed.
 */
package com.belrinor.bluetoothmesh.adk.connectable_device;

public interface RefreshBluetoothDeviceCallback {
    void success();

    void failure();
}
