package com.belrinor.bluetoothmesh.adk_low;

/**
 * Unacknowledged vendor messages of this device's vendor models.
 */
public class VendorClient {
    VendorClient() {
    }

    /**
     * Sends the message (vendor opcode, company identifier, payload) from the local model to the
     * address, under the application key, which the model must be bound to.
     */
    public void mesh_vendor_model_send(Model model, int address, int appKeyIndex, byte[] message) throws ApiException {
        VendorClientNative.mesh_vendor_model_send(model, address, appKeyIndex, message);
    }
}
