/*
 * Result of subscribing to a GATT characteristic, named by its service and characteristic UUIDs.
 */
package com.belrinor.bluetoothmesh.adk.connectable_device;

import java.util.UUID;

public interface ConnectableDeviceSubscriptionCallback {
    void onSuccess(UUID serviceUUID, UUID characteristicUUID);

    void onFail(UUID serviceUUID, UUID characteristicUUID);
}
