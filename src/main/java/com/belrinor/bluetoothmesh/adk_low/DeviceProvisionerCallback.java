package com.belrinor.bluetoothmesh.adk_low;

/**
 * Provisioning progress, by GATT handle and device UUID.
 */
public interface DeviceProvisionerCallback {
    /**
     * The device offers static OOB authentication: the data, if any, is given with
     * DeviceProvisioner.mesh_prov_auth_data before this returns.
     */
    void staticOobRequest(int handle, byte[] uuid);

    /**
     * The first of as many free unicast addresses as the device has elements, or 0 when there are
     * none.
     */
    int addressRequest(int handle, byte[] uuid, int elements);

    void provisioned(int handle, byte[] uuid, int address, int elements, byte[] deviceKey);

    void failed(int handle, byte[] uuid, int reason);
}
