/*
 * Native functions behind Provisioner; init returns the handle that deinit later takes.
 */
package com.belrinor.bluetoothmesh.adk_low;

class ProvisionerNative {
    static native int mesh_provisioner_init(ProvisionerConfig config) throws ApiException;

    static native void mesh_provisioner_deinit(int handle) throws ApiException;
}
