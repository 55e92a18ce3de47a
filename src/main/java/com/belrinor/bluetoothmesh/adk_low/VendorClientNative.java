/*
 * Native send behind VendorClient.mesh_vendor_model_send; a failure is thrown as ApiException.
 */
package com.belrinor.bluetoothmesh.adk_low;

class VendorClientNative {
    static native void mesh_vendor_model_send(Model model, int address, int appKeyIndex, byte[] message) throws ApiException;
}
