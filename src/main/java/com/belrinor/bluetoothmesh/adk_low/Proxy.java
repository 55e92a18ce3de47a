package com.belrinor.bluetoothmesh.adk_low;

import android.util.Log;

import com.belrinor.bluetoothmesh.adk_low.callback.ProxyConnectCallback;

/**
 * <h1>Proxy</h1>
 * <br><br>
 * <p>
 * Wrapper around the native mesh proxy GATT functions.
 * <br>
 * <b>mesh_enable_proxy_gatt_client</b> enables the mesh proxy interface GATT client.
 * <b>mesh_proxy_gatt_client_deinit</b> deinitializes the mesh proxy interface GATT client.
 * <b>mesh_enable_proxy_gatt_server</b> enables the mesh proxy interface GATT server.
 * <b>mesh_proxy_gatt_connect</b> connects to the GATT server with the given handle.
 * <b>mesh_proxy_gatt_allow</b> allows access for a connected device.
 * <b>mesh_proxy_gatt_deny</b> denies access for a connected device.
 * <b>mesh_proxy_gatt_set</b> sets the proxy filter.
 * <b>mesh_proxy_gatt_filter_status</b> requests the filter status.
 * <b>mesh_proxy_gatt_close</b> closes the connection.
 * </p>
 */

public class Proxy {
    /**
     * Package-private, so only code in this package, such as Mesh, creates it; each Mesh holds
     * exactly one.
     */
    Proxy() {
    }

    /**
     * Enables the mesh proxy interface GATT client.
     */
    public void mesh_enable_proxy_gatt_client() throws ApiException {
        // Every method logs before its native call, so the debug line appears even when the call
        // then throws.
        Log.d(Mesh.TAG, "mesh_enable_proxy_gatt_client");
        ProxyNative.mesh_enable_proxy_gatt_client();
    }

    /**
     * Deinitializes the mesh proxy interface GATT client
     */
    public void mesh_proxy_gatt_client_deinit() throws ApiException {
        Log.d(Mesh.TAG, "mesh_proxy_gatt_client_deinit");
        ProxyNative.mesh_proxy_gatt_client_deinit();
    }

    /**
     * Enables the mesh proxy interface GATT server.
     */
    public void mesh_enable_proxy_gatt_server() throws ApiException {
        Log.d(Mesh.TAG, "mesh_enable_proxy_gatt_server");
        ProxyNative.mesh_enable_proxy_gatt_server();
    }

    /**
     * Function to connect to the GATT server with the handle.
     * The given callback is notified about the connection.
     */
    public void mesh_proxy_gatt_connect(int handle, ProxyConnectCallback callback) {
        // Takes an int handle and declares no ApiException; the result reaches the caller through
        // the callback. The other methods take a long proxy_handle instead.
        Log.d(Mesh.TAG, "mesh_proxy_gatt_connect handle=" + handle);
        ProxyNative.mesh_proxy_gatt_connect(handle, callback);
    }

    /**
     * Allows access from the connected device
     */
    public void mesh_proxy_gatt_allow(long proxy_handle, int addr, int net_key_index) throws ApiException {
        Log.d(Mesh.TAG, "mesh_proxy_gatt_allow proxy_handle=" + proxy_handle + " addr=" + addr + " net_key_index=" + net_key_index);
        ProxyNative.mesh_proxy_gatt_allow(proxy_handle, addr, net_key_index);
    }

    /**
     * Deny access from the connected device
     */
    public void mesh_proxy_gatt_deny(long proxy_handle, int addr, int net_key_index) throws ApiException {
        Log.d(Mesh.TAG, "mesh_proxy_gatt_deny proxy_handle=" + proxy_handle + " addr=" + addr + " net_key_index=" + net_key_index);
        ProxyNative.mesh_proxy_gatt_deny(proxy_handle, addr, net_key_index);
    }

    /**
     * Set the proxy filter
     */
    public void mesh_proxy_gatt_set(long proxy_handle, int kind, int addr) throws ApiException {
        Log.d(Mesh.TAG, "mesh_proxy_gatt_set proxy_handle=" + proxy_handle + " kind=" + kind + " net_key_index=" + addr);
        ProxyNative.mesh_proxy_gatt_set(proxy_handle, kind, addr);
    }

    /**
     * Request filter status
     */
    public FilterStatusResult mesh_proxy_gatt_filter_status(long proxy_handle) throws ApiException {
        Log.d(Mesh.TAG, "mesh_proxy_gatt_filter_status proxy_handle=" + proxy_handle);
        return ProxyNative.mesh_proxy_gatt_filter_status(proxy_handle);
    }

    /**
     * Function to close connection to the GATT server with given handle.
     */
    public void mesh_proxy_gatt_close(long proxy_handle) throws ApiException {
        Log.d(Mesh.TAG, "mesh_proxy_gatt_close proxy_handle=" + proxy_handle);
        ProxyNative.mesh_proxy_gatt_close(proxy_handle);
    }
}
