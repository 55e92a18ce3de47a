package com.belrinor.bluetoothmesh.adk_low;

/**
 * Provisions devices over their GATT connection (PB-GATT); progress comes to the callback.
 */
public class DeviceProvisioner {
    private final DeviceProvisionerCallback callback;

    DeviceProvisioner(DeviceProvisionerCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the bearer of the GATT connection with this handle and provisions the device into the
     * network key's subnet.
     */
    public void mesh_prov_provision(int handle, byte[] uuid, int netKeyIndex) throws ApiException {
        DeviceProvisionerNative.mesh_prov_provision(handle, uuid, netKeyIndex, callback);
    }

    /**
     * The static OOB data of the device being provisioned on this handle.
     */
    public void mesh_prov_auth_data(int handle, byte[] authData) throws ApiException {
        DeviceProvisionerNative.mesh_prov_auth_data(handle, authData);
    }
}
