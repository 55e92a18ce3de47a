package com.belrinor.bluetoothmesh.adk.configuration;

/**
 * A vendor model of this device: its company identifier and its model identifier.
 */
public class LocalVendorModel {
    private final int vendorCompanyIdentifier;
    private final int assignedModelIdentifier;

    public LocalVendorModel(int vendorCompanyIdentifier, int assignedModelIdentifier) {
        this.vendorCompanyIdentifier = vendorCompanyIdentifier;
        this.assignedModelIdentifier = assignedModelIdentifier;
    }

    public int getVendorCompanyIdentifier() {
        return vendorCompanyIdentifier;
    }

    public int getAssignedModelIdentifier() {
        return assignedModelIdentifier;
    }
}
