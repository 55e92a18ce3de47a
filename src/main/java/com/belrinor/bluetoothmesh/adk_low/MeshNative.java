/*
 * Native initialisation call that takes the dcd bytes; its failures surface as ApiException.
 */
package com.belrinor.bluetoothmesh.adk_low;

class MeshNative {
    static native void init_mesh_dcd(byte[] dcd) throws ApiException;
}
