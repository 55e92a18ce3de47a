package com.belrinor.bluetoothmesh.adk_low.callback;

/**
 * Result of Proxy.mesh_proxy_gatt_connect.
 */
public interface ProxyConnectCallback {
}
