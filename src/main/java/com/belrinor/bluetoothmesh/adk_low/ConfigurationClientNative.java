/*
 * Native functions behind ConfigurationClient, which forwards its callback and send calls here
 * unchanged.
 */
package com.belrinor.bluetoothmesh.adk_low;

class ConfigurationClientNative {
    static native void setCallback(ConfigurationClientCallback callback);

    static native void mesh_config_client_send(int netKeyIndex, int address, byte[] message) throws ApiException;
}
