/*
 * Result of a GATT characteristic write, given the service and characteristic UUIDs written.
 */
package com.belrinor.bluetoothmesh.adk.connectable_device;

import java.util.UUID;

public interface ConnectableDeviceWriteCallback {
    void onWrite(UUID serviceUUID, UUID characteristicUUID);

    void onFailed(UUID serviceUUID, UUID characteristicUUID);
}
