/*
 * Keeps a node's configuration-complete flag and its optional features. Each call to
 * setConfigComplete writes the whole SDK database through the shared BluetoothMeshImpl instance,
 * so BluetoothMeshImpl.initialize must have run first.
 */
package com.belrinor.bluetoothmesh.adk.data_model.node;

import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;

/**
 * What is known of a node's configuration; features stays null until the node reports them.
 */
public class NodeSettings {
    private boolean configComplete;
    private Features features;

    public boolean isConfigComplete() {
        return configComplete;
    }

    public void setConfigComplete(boolean configComplete) {
        this.configComplete = configComplete;
        // A failed save is only logged, so the flag stays set in memory either way.
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
    }

    public Features getFeatures() {
        return features;
    }

    /**
     * Three feature flags, fixed at construction and never changed afterwards.
     */
    public static class Features {
        private final boolean proxyEnabled;
        private final boolean relayEnabled;
        private final boolean friendEnabled;

        public Features(boolean proxyEnabled, boolean relayEnabled, boolean friendEnabled) {
            this.proxyEnabled = proxyEnabled;
            this.relayEnabled = relayEnabled;
            this.friendEnabled = friendEnabled;
        }

        public boolean isProxyEnabled() {
            return proxyEnabled;
        }

        public boolean isRelayEnabled() {
            return relayEnabled;
        }

        public boolean isFriendEnabled() {
            return friendEnabled;
        }
    }
}
