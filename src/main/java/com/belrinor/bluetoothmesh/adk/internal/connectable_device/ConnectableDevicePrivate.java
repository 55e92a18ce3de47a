/*
 * Adapts a platform GATT device to the mesh stack's connection interface. When the device
 * connects, onConnected registers the inner GattConnection object with the shared
 * MeshBluetoothAdapter under a random handle. The stack then asks that object to open, send, close
 * and report the MTU, and each request is carried out through abstract operations that subclasses
 * supply. Incoming notifications reach the stack through updateData under the same handle. The
 * inner object and the outer methods share the connection flags, and registered listeners hear
 * connect, disconnect and error events.
 */
package com.belrinor.bluetoothmesh.adk.internal.connectable_device;

import android.os.Handler;
import android.os.Looper;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceSubscriptionCallback;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceUnsubscriptionCallback;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceWriteCallback;
import com.belrinor.bluetoothmesh.adk.connectable_device.RefreshGattServicesCallback;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerConnection;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @hide
 */
public abstract class ConnectableDevicePrivate {

    private final static String TAG = "ConnectableDevice";
    /**
     * Set by onConnected and cleared by onConnectionError and onDisconnected;
     * mesh_platform_gatt_close reads it to choose between reporting a disconnect and tearing the
     * link down.
     */
    boolean connected = false;
    /**
     * Records that the provisioning unsubscribe has already been issued, so a later close
     * disconnects instead of unsubscribing again.
     */
    boolean unsubscribed = false;
    /**
     * When true, connect first checks that the wanted service is present and refreshes services if
     * it is not, and a close on the provisioning service unsubscribes instead of disconnecting.
     */
    boolean usingOneGattConnection = false;

    final MeshBluetoothAdapter.GattConnection connectionCallback = new MeshBluetoothAdapter.GattConnection() {
        // Refresh, subscribe and unsubscribe failures all share one counter; each retry is posted
        // 500 ms later on the main thread, and any success resets the counter.
        private static final int RETRY_MAX = 5;
        private static final int RETRY_DELAY = 500;
        private int retryCount = 0;

        private boolean retryTask(Runnable task) {
            // At count 0 to 4 a retry is scheduled and the count goes up. Once five retries have
            // been scheduled, the next failure resets the count to 0 and returns false, so the
            // caller reports an error instead.
            if (retryCount >= RETRY_MAX) {
                Logger.d(TAG, "max retries exceeded");
                retryCount = 0;
                return false;
            }
            retryCount++;
            mainHandler.postDelayed(task, RETRY_DELAY);
            return true;
        }


        @Override
        public void mesh_platform_gatt_connect(ConnectionCallback.CONNECTION_SERVICE connectionService) {
            Logger.d(TAG, "mesh_platform_gatt_connect");
            // Stored so that retries and later sends use the same service's characteristics.
            service = connectionService;
            if (usingOneGattConnection) {
                // If the shared link does not yet expose the service, GATT services are refreshed,
                // and the connect is run again from the refresh callback.
                if (hasService(connectionService.getService())) {
                    subscribe(connectionService.getService(), connectionService.getDataOut(), provideSubscriptionCallback());
                } else {
                    refreshGattServices(provideRefreshGattServicesCallback(connectionService.getService()));
                }
            } else {
                subscribe(connectionService.getService(), connectionService.getDataOut(), provideSubscriptionCallback());
            }

        }

        private RefreshGattServicesCallback provideRefreshGattServicesCallback(UUID requiredServiceUUID) {
            return new RefreshGattServicesCallback() {
                @Override
                public void onSuccess() {
                    Logger.d(TAG, "mesh_platform_gatt_connect refreshGattServices success");
                    // A successful refresh that still lacks the service counts as a failure and
                    // goes to retry.
                    if (hasService(requiredServiceUUID)) {
                        // The count is reset before connect runs again, so the subscribe step gets
                        // its own full retry budget.
                        retryCount = 0;
                        mesh_platform_gatt_connect(service);
                    } else {
                        retry();
                    }
                }

                @Override
                public void onFail() {
                    Logger.e(TAG, "mesh_platform_gatt_connect refreshGattServices error");
                    retry();
                }

                private void retry() {
                    Runnable retry = new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "mesh_platform_gatt_connect refreshGattServices retry");
                            mesh_platform_gatt_connect(service);
                        }
                    };
                    if (!retryTask(retry)) {
                        onError(new ErrorType(ErrorType.TYPE.COULD_NOT_REFRESH_GATT_SERVICES));
                    }
                }
            };
        }

        private ConnectableDeviceSubscriptionCallback provideSubscriptionCallback() {
            return new ConnectableDeviceSubscriptionCallback() {

                @Override
                public void onSuccess(UUID serviceUUID, UUID characteristicUUID) {
                    Logger.d(TAG, "mesh_platform_gatt_connect subscription success");
                    // The link is opened to the stack under this device's handle only after the
                    // data-out subscription has succeeded.
                    getMeshBluetoothAdapter().openGattConnection(gattHandle);
                    retryCount = 0;
                }

                @Override
                public void onFail(UUID serviceUUID, UUID characteristicUUID) {
                    Logger.e(TAG, "mesh_platform_gatt_connect subscription error");
                    Runnable retryTask = new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "mesh_platform_gatt_connect subscription retry");
                            mesh_platform_gatt_connect(service);
                        }
                    };
                    // Each retry runs the whole connect again, including the service check, not
                    // just the subscribe.
                    if (!retryTask(retryTask)) {
                        onError(new ErrorType(ErrorType.TYPE.COULD_NOT_SUBSCRIBE_TO_CHARACTERISTIC));
                    }
                }
            };
        }

        private ConnectableDeviceUnsubscriptionCallback provideUnsubscriptionCallback() {
            return new ConnectableDeviceUnsubscriptionCallback() {
                @Override
                public void onSuccess(UUID serviceUUID, UUID characteristicUUID) {
                    Logger.d(TAG, "mesh_platform_gatt_close unsubscription success");
                    // This path does not call disconnect, so the device stays connected while only
                    // the stack's side of the link is closed.
                    getMeshBluetoothAdapter().closeGattConnection(gattHandle, false);
                    retryCount = 0;
                }

                @Override
                public void onFail(UUID serviceUUID, UUID characteristicUUID) {
                    Logger.e(TAG, "mesh_platform_gatt_close unsubscription error");
                    Runnable retryTask = new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "mesh_platform_gatt_close unsubscription retry");
                            mesh_platform_gatt_close();
                        }
                    };
                    if (!retryTask(retryTask)) {
                        onError(new ErrorType(ErrorType.TYPE.COULD_NOT_UNSUBSCRIBE_FROM_CHARACTERISTIC));
                    }
                }
            };
        }


        @Override
        public boolean mesh_platform_gatt_send(byte[] bytes) {
            Logger.d(TAG, "mesh_platform_gatt_send");
            // A one-slot array lets the anonymous write callback pass its outcome back to this
            // method; null means no answer has come yet.
            final Boolean[] result = new Boolean[]{null};
            writeData(service.getService(), service.getDataIn(), bytes, provideWriteCallback(result));
            // Busy-waits until the callback sets a value, so the write callback must run on a
            // thread other than the caller's, or this loop never ends.
            while (result[0] == null) {
                Logger.d(TAG, "mesh_platform_gatt_send: waiting for answer");
            }
            // Unboxes to true after a successful write and to false after a failed one.
            return result[0];
        }

        private ConnectableDeviceWriteCallback provideWriteCallback(final Boolean[] result) {
            return new ConnectableDeviceWriteCallback() {
                @Override
                public void onWrite(UUID serviceUUID, UUID characteristicUUID) {
                    Logger.d(TAG, "mesh_platform_gatt_send: write success");
                    result[0] = true;
                }

                @Override
                public void onFailed(UUID serviceUUID, UUID characteristicUUID) {
                    Logger.d(TAG, "mesh_platform_gatt_send: write failed");
                    result[0] = false;
                }
            };
        }

        @Override
        public void mesh_platform_gatt_close() {
            Logger.d(TAG, "mesh_platform_gatt_close");
            // When not connected there is nothing to tear down on the device, so the disconnect
            // path runs directly: it closes the stack's link and notifies the listeners.
            if (!connected) {
                onDisconnected();
            } else if (shouldUnsubscribeOnClose()) {
                unsubscribed = true;
                // Always uses the unprovisioned service constants, because
                // shouldUnsubscribeOnClose passes only for the provisioning service.
                unsubscribe(ProvisionerConnection.MESH_UNPROVISIONED_SERVICE, ProvisionerConnection.MESH_UNPROVISIONED_DATA_OUT, provideUnsubscriptionCallback());
            } else {
                disconnect();
            }
        }

        @Override
        public int mesh_platform_gatt_mtu() {
            Logger.d(TAG, "mesh_platform_gatt_mtu");
            return getMTU();
        }
    };
    /**
     * Drawn at random for each instance; it identifies this device to the shared adapter when the
     * connection is registered, opened or closed and when data arrives.
     */
    private final int gattHandle = (new Random()).nextInt();
    /**
     * Retries are posted to the main thread's looper.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as provisioning and stays so until the stack's first connect request replaces it, so
     * the close logic treats an unstarted connection as provisioning.
     */
    ConnectionCallback.CONNECTION_SERVICE service = ConnectionCallback.CONNECTION_SERVICE.PROVISIONING;
    /**
     * A concurrent queue lets listeners be added or removed while an event is iterating over them.
     */
    private final ConcurrentLinkedQueue<ConnectableDevice.ConnectionListener> connectionListeners = new ConcurrentLinkedQueue<>();

    public void onConnected() {
        Logger.d(TAG, "onConnected");
        connected = true;
        // The stack can drive the connection object only after it is registered here, and
        // registration happens before the listeners hear about the connection.
        getMeshBluetoothAdapter().listenOnMeshBluetoothRequests(connectionCallback, gattHandle);
        for (ConnectableDevice.ConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    public void onConnectionError() {
        Logger.d(TAG, "onConnectionError");
        // A drop while connected becomes a disconnected-from-device error and closes the stack's
        // link; a failure before connecting becomes a could-not-connect error and closes nothing.
        if (connected) {
            connected = false;
            unsubscribed = false;
            getMeshBluetoothAdapter().closeGattConnection(gattHandle, true);
            onError(new ErrorType(ErrorType.TYPE.DISCONNECTED_FROM_DEVICE));
        } else {
            onError(new ErrorType(ErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE));
        }
    }

    public void onDisconnected() {
        Logger.d(TAG, "onDisconnected");
        connected = false;
        // Cleared so that the next provisioning close on a shared link unsubscribes again.
        unsubscribed = false;
        getMeshBluetoothAdapter().closeGattConnection(gattHandle, true);
        for (ConnectableDevice.ConnectionListener listener : connectionListeners) {
            listener.onDisconnected();
        }

    }

    public void updateData(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        Logger.d(TAG, "updateData: for service " + serviceUUID + ", characteristic " + characteristicUUID);
        // Only the data is forwarded, keyed by the handle; the service and characteristic are just
        // logged.
        getMeshBluetoothAdapter().receivedResponseWithData(gattHandle, data);
    }

    public abstract void subscribe(UUID serviceUUID, UUID characteristicUUID, ConnectableDeviceSubscriptionCallback callback);

    public abstract void unsubscribe(UUID serviceUUID, UUID characteristicUUID, ConnectableDeviceUnsubscriptionCallback unsubscriptionCallback);

    /**
     * Returns the advertised service data of the service with this UUID, such as
     * {@link com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerConnection#MESH_UNPROVISIONED_SERVICE}
     */
    public abstract byte[] getServiceData(UUID serviceUUID);

    /**
     * Implementations must call back through the given callback, because mesh_platform_gatt_send
     * blocks until they do.
     */
    public abstract void writeData(UUID serviceUUID, UUID characteristicUUID, byte[] data, ConnectableDeviceWriteCallback callback);

    public abstract void disconnect();

    //region getters
    public abstract int getMTU();

    public byte[] getUUID() {
        byte[] serviceData = getServiceData(ProvisionerConnection.MESH_UNPROVISIONED_SERVICE);
        // The device UUID is the first 16 bytes of the provisioning service data; data that is
        // absent or shorter than 16 bytes gives null.
        if (serviceData == null || serviceData.length < 16) return null;
        byte[] uuid = new byte[16];
        System.arraycopy(serviceData, 0, uuid, 0, uuid.length);
        return uuid;
    }

    public int getGattHandle() {
        return gattHandle;
    }

    public boolean isConnected() {
        return connected;
    }
    //endregion

    //region connection listener

    public void addConnectionListener(ConnectableDevice.ConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectableDevice.ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    public abstract boolean hasService(UUID service);

    /**
     * Implementations must answer through onSuccess or onFail, since connect on a shared link
     * continues only from those callbacks.
     */
    public abstract void refreshGattServices(RefreshGattServicesCallback refreshGattServicesCallback);

    /**
     * Read on every connect and close request, so it takes effect for the next request the stack
     * issues.
     */
    public void setUsingOneGattConnection(boolean usingOneGattConnection) {
        this.usingOneGattConnection = usingOneGattConnection;
    }

    //endregion

    MeshBluetoothAdapter getMeshBluetoothAdapter() {
        return MeshBluetoothAdapter.getInstance();
    }

    /**
     * Sends one error to every listener; used when retries run out and when the connection fails.
     */
    void onError(ErrorType errorType) {
        for (ConnectableDevice.ConnectionListener connectionListener : connectionListeners) {
            connectionListener.onError(errorType);
        }
    }

    boolean shouldUnsubscribeOnClose() {
        // True only for the provisioning service, on a shared link, before the unsubscribe has
        // been issued; for example, a second close after an unsubscribe finds unsubscribed true
        // and disconnects instead.
        return (service == ConnectionCallback.CONNECTION_SERVICE.PROVISIONING) && !unsubscribed && usingOneGattConnection;
    }
}
