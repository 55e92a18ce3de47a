/*
 * Drives a two-step connection. connectToProxy gets the device onto GATT through a listener, which
 * then asks the stack's Proxy to open a proxy on the GATT handle, and proxyCallback reports the
 * outcome. The listener, proxyHandle and the active-connection entry are shared state, and
 * closed() resets them together, so the object can be connected again after a disconnect or a
 * failure. Relayed secure network beacons are matched to a subnet of the initialized network and
 * passed to every observer.
 */
package com.belrinor.bluetoothmesh.adk.connectable_device;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback.CONNECTION_SERVICE;
import com.belrinor.bluetoothmesh.adk_low.Proxy;
import com.belrinor.bluetoothmesh.adk_low.callback.ProxyConnectCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A connection to the network through a proxy node: the device's GATT connection, then the
 * stack's proxy on it. While it stands it is one of the SDK's active connections.
 */
public class ProxyConnection {
    /**
     * ConnectableDeviceHelper reads the service data stored under this UUID to recognise proxies.
     */
    public static final UUID MESH_PROXY_SERVICE = CONNECTION_SERVICE.PROXY.getService();
    /**
     * Sentinel meaning no proxy is open; onConnected, onError and disconnect test against it.
     */
    private static final long NO_PROXY = -1;

    private final ConnectableDevice connectableDevice;
    private final List<SecureNetworkBeaconObserver> observers = new ArrayList<>();
    private long proxyHandle = NO_PROXY;
    /**
     * Non-null only between connectToProxy and closed(); failedToConnect and disconnect use it to
     * tell whether a connection is in progress.
     */
    private ConnectableDevice.ConnectionListener listener;
    private ConnectionCallback connectionCallback;
    private DisconnectionCallback disconnectionCallback;

    private final ProxyConnectCallback proxyCallback = new ProxyConnectCallback() {
        @Override
        public void connected(int handle, long proxyHandle) {
            // The handle is stored before success is reported, so a disconnect called from that
            // callback closes the proxy.
            ProxyConnection.this.proxyHandle = proxyHandle;
            BluetoothMeshImpl.getInstance().getActiveConnections().add(ProxyConnection.this);
            connectionCallback.success(connectableDevice);
        }

        @Override
        public void failed(int handle, int result) {
            failedToConnect(new ErrorType(ErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE));
        }

        @Override
        public void beacon(long proxyHandle, int netKeyIndex, boolean keyRefresh, boolean ivUpdate, int ivIndex) {
            // With no initialized network, nothing matches and the beacon is dropped. A beacon
            // whose key index matches no subnet is dropped too.
            NetworkImpl network = BluetoothMeshImpl.getInstance().getInitializedNetwork();
            for (SubnetImpl subnet : network == null ? new ArrayList<SubnetImpl>() : network.getSubnetsImpl()) {
                if (subnet.getNetKey().getKeyIndex() == netKeyIndex) {
                    for (SecureNetworkBeaconObserver observer : observers) {
                        observer.beacon(subnet, keyRefresh, ivUpdate, ivIndex);
                    }
                }
            }
        }
    };

    public ProxyConnection(ConnectableDevice connectableDevice) {
        this.connectableDevice = connectableDevice;
    }

    public ConnectableDevice getConnectableDevice() {
        return connectableDevice;
    }

    /**
     * Connects the device if it is not, then opens the proxy on its GATT connection.
     */
    public void connectToProxy(ConnectionCallback callback) {
        // Kept for proxyCallback, which reports success or failure later.
        connectionCallback = callback;
        listener = new ConnectableDevice.ConnectionListener() {
            @Override
            public void onConnected() {
                // Prevents opening a second proxy if the device reports connected again while one
                // is already open.
                if (proxyHandle == NO_PROXY) {
                    proxy().mesh_proxy_gatt_connect(connectableDevice.getGattHandle(), proxyCallback);
                }
            }

            @Override
            public void onDisconnected() {
                closed();
            }

            @Override
            public void onError(ErrorType error) {
                // An error before the proxy opens fails the connect attempt; an error after that
                // is treated like a disconnect.
                if (proxyHandle == NO_PROXY) {
                    failedToConnect(error);
                } else {
                    closed();
                }
            }
        };
        // The listener is added before connecting so the connect event reaches it. If the device
        // is already connected, the listener is run directly instead.
        connectableDevice.addConnectionListener(listener);
        if (connectableDevice.isConnected()) {
            listener.onConnected();
        } else {
            connectableDevice.connect();
        }
    }

    /**
     * Closes the proxy and the device's GATT connection.
     */
    public void disconnect(DisconnectionCallback callback) {
        // No listener means nothing is connected or connecting, so success is reported at once.
        if (listener == null) {
            callback.success(connectableDevice);
            return;
        }
        disconnectionCallback = callback;
        try {
            // Closing an open proxy returns without touching the device. The disconnection
            // callback then waits for closed(), which is reached from the listener's
            // onDisconnected or onError.
            if (proxyHandle != NO_PROXY) {
                proxy().mesh_proxy_gatt_close(proxyHandle);
                return;
            }
        } catch (ApiException e) {
            // The stack has no such proxy: the device is disconnected directly.
        }
        // Reached when no proxy is open yet, or when closing it threw ApiException.
        connectableDevice.disconnect();
    }

    public void observeSecureNetworkBeacon(SecureNetworkBeaconObserver observer) {
        observers.add(observer);
    }

    private void failedToConnect(ErrorType error) {
        // Returns if the connection is already closed, so each attempt reports at most one
        // failure.
        if (listener == null) {
            return;
        }
        // State is reset before the device is disconnected and before the error is reported, so
        // the error callback may call connectToProxy again.
        closed();
        connectableDevice.disconnect();
        connectionCallback.error(connectableDevice, error);
    }

    /**
     * Resets all connection state and removes this object from the active connections. A pending
     * disconnection callback gets success and is then cleared, so it fires only once.
     */
    private void closed() {
        connectableDevice.removeConnectionListener(listener);
        listener = null;
        proxyHandle = NO_PROXY;
        BluetoothMeshImpl.getInstance().getActiveConnections().remove(this);
        if (disconnectionCallback != null) {
            disconnectionCallback.success(connectableDevice);
            disconnectionCallback = null;
        }
    }

    private static Proxy proxy() {
        return BluetoothMeshImpl.getInstance().getMesh().getProxy();
    }

    /**
     * A secure network beacon the proxy relayed.
     */
    public interface SecureNetworkBeaconObserver {
        /**
         * The subnet is the one in the initialized network whose key index matched the beacon.
         */
        void beacon(Subnet subnet, boolean keyRefresh, boolean ivUpdate, int ivIndex);
    }
}
