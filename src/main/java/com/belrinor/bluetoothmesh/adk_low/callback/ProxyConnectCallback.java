package com.belrinor.bluetoothmesh.adk_low.callback;

/**
 * Result of Proxy.mesh_proxy_gatt_connect, and the secure network beacons the proxy then relays.
 */
public interface ProxyConnectCallback {
    void connected(int handle, long proxyHandle);

    void failed(int handle, int result);

    void beacon(long proxyHandle, int netKeyIndex, boolean keyRefresh, boolean ivUpdate, int ivIndex);
}
