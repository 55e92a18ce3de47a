/*
 * Native functions behind DeviceProvisioner; mesh_prov_provision also receives the callback that
 * reports that handle's provisioning progress.
 */
package com.belrinor.bluetoothmesh.adk_low;

class DeviceProvisionerNative {
    static native void mesh_prov_provision(int handle, byte[] uuid, int netKeyIndex, DeviceProvisionerCallback callback) throws ApiException;

    static native void mesh_prov_auth_data(int handle, byte[] authData) throws ApiException;
}
