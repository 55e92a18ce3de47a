package com.belrinor.bluetoothmesh.adk.provisioning;

import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback.CONNECTION_SERVICE;

import java.util.UUID;

/**
 * Provisioning of a device over its GATT connection (issue 6).
 */
public class ProvisionerConnection {
    public static final UUID MESH_UNPROVISIONED_SERVICE = CONNECTION_SERVICE.PROVISIONING.getService();
    public static final UUID MESH_UNPROVISIONED_DATA_OUT = CONNECTION_SERVICE.PROVISIONING.getDataOut();
}
