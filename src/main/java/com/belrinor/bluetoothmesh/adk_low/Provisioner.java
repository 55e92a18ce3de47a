package com.belrinor.bluetoothmesh.adk_low;

/**
 * The local provisioner node of the native stack.
 */
public class Provisioner {
    Provisioner() {
    }

    /**
     * @return handle of the provisioner node
     */
    public int mesh_provisioner_init(ProvisionerConfig config) throws ApiException {
        return ProvisionerNative.mesh_provisioner_init(config);
    }

    public void mesh_provisioner_deinit(int handle) throws ApiException {
        ProvisionerNative.mesh_provisioner_deinit(handle);
    }
}
