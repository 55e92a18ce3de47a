package com.belrinor.bluetoothmesh.adk_low;

/**
 * Configuration messages to the nodes' configuration servers, under their device keys; their
 * status messages come to the callback.
 */
public class ConfigurationClient {
    ConfigurationClient() {
    }

    public void setCallback(ConfigurationClientCallback callback) {
        ConfigurationClientNative.setCallback(callback);
    }

    /**
     * Sends the message (opcode, then parameters) to the node's primary element under the network
     * key, through the open proxy connection.
     */
    public void mesh_config_client_send(int netKeyIndex, int address, byte[] message) throws ApiException {
        ConfigurationClientNative.mesh_config_client_send(netKeyIndex, address, message);
    }
}
