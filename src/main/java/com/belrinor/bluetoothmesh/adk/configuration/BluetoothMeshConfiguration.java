/*
 * Holds the vendor models passed to the constructor and the table limits. The limits start as a
 * default BluetoothMeshConfigurationLimits and can be swapped with setLimits.
 */
package com.belrinor.bluetoothmesh.adk.configuration;

import java.util.List;

/**
 * The vendor models this device offers, and the limits the stack is started with.
 */
public class BluetoothMeshConfiguration {
    private final List<LocalVendorModel> localVendorModels;
    private BluetoothMeshConfigurationLimits limits = new BluetoothMeshConfigurationLimits();

    public BluetoothMeshConfiguration(List<LocalVendorModel> localVendorModels) {
        this.localVendorModels = localVendorModels;
    }

    public List<LocalVendorModel> getLocalVendorModels() {
        return localVendorModels;
    }

    public BluetoothMeshConfigurationLimits getLimits() {
        return limits;
    }

    /**
     * Stores the given object itself, so later changes to it show through getLimits.
     */
    public void setLimits(BluetoothMeshConfigurationLimits limits) {
        this.limits = limits;
    }
}
