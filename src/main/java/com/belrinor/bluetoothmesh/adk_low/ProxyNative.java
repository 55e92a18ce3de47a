/*
 * Declares the native proxy GATT functions that Proxy forwards to after logging each call; their
 * bodies come from the library that Mesh.init_mesh loads with System.loadLibrary, so a call made
 * before that load fails with UnsatisfiedLinkError.
 */
package com.belrinor.bluetoothmesh.adk_low;

import com.belrinor.bluetoothmesh.adk_low.callback.ProxyConnectCallback;

class ProxyNative {
    static native void mesh_enable_proxy_gatt_client();

    static native void mesh_proxy_gatt_client_deinit() throws ApiException;

    static native void mesh_enable_proxy_gatt_server();

    /**
     * Unlike the other connection calls, this one takes an int handle plus a callback rather than
     * a long proxy handle.
     */
    static native void mesh_proxy_gatt_connect(int handle, ProxyConnectCallback callback);

    static native void mesh_proxy_gatt_allow(long proxy_handle, int addr, int net_key_index) throws ApiException;

    static native void mesh_proxy_gatt_deny(long proxy_handle, int addr, int net_key_index) throws ApiException;

    static native void mesh_proxy_gatt_set(long proxy_handle, int kind, int addr) throws ApiException;

    static native FilterStatusResult mesh_proxy_gatt_filter_status(long proxy_handle) throws ApiException;

    static native void mesh_proxy_gatt_close(long proxy_handle) throws ApiException;
}
