package com.belrinor.bluetoothmesh.adk.connectable_device;

import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback.CONNECTION_SERVICE;

import java.util.UUID;

/**
 * A connection to the network through a proxy node (issue 6).
 */
public class ProxyConnection {
    public static final UUID MESH_PROXY_SERVICE = CONNECTION_SERVICE.PROXY.getService();

    private final ConnectableDevice connectableDevice;

    public ProxyConnection(ConnectableDevice connectableDevice) {
        this.connectableDevice = connectableDevice;
    }

    public ConnectableDevice getConnectableDevice() {
        return connectableDevice;
    }

    public void connectToProxy(ConnectionCallback callback) {
    }

    public void disconnect(DisconnectionCallback callback) {
    }

    public void observeSecureNetworkBeacon(SecureNetworkBeaconObserver observer) {
    }

    /**
     * A secure network beacon the proxy relayed.
     */
    public interface SecureNetworkBeaconObserver {
        void beacon(Subnet subnet, boolean keyRefresh, boolean ivUpdate, int ivIndex);
    }
}
