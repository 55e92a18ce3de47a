/*
 * A model identified by a company identifier and a vendor-assigned model identifier.
 */
package com.belrinor.bluetoothmesh.adk.data_model.model;

public interface VendorModel extends Model {
    int getVendorCompanyIdentifier();

    int getVendorAssignedModelIdentifier();
}
