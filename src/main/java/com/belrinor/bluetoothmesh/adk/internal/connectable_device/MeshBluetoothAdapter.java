package com.belrinor.bluetoothmesh.adk.internal.connectable_device;

import com.belrinor.bluetoothmesh.adk_low.Connection;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback;
import com.belrinor.bluetoothmesh.adk_low.Mesh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GATT bearer between the native stack and the devices, by GATT handle: the stack's requests
 * go to the device's GATT connection, the device's events go to the stack.
 */
public class MeshBluetoothAdapter implements ConnectionCallback {
    private static final MeshBluetoothAdapter instance = new MeshBluetoothAdapter();
    private static final int DEFAULT_MTU = 23;

    private final Map<Integer, GattConnection> connections = new ConcurrentHashMap<>();
    private Connection connection;

    public static MeshBluetoothAdapter getInstance() {
        return instance;
    }

    /**
     * Joins the bearer to a newly started stack.
     */
    public void start(Mesh mesh) {
        connections.clear();
        connection = mesh.createConnection(this);
    }

    public void listenOnMeshBluetoothRequests(GattConnection connection, int gattHandle) {
        connections.put(gattHandle, connection);
    }

    public void openGattConnection(int gattHandle) {
        connection.mesh_connection_opened(gattHandle);
    }

    /**
     * disconnected: the link to the device is gone too, so the stack's requests for this handle
     * reach nothing any more.
     */
    public void closeGattConnection(int gattHandle, boolean disconnected) {
        if (disconnected) {
            connections.remove(gattHandle);
        }
        connection.mesh_connection_closed(gattHandle);
    }

    public void receivedResponseWithData(int gattHandle, byte[] data) {
        connection.mesh_connection_data_received(gattHandle, data);
    }

    @Override
    public void mesh_platform_gatt_connect(int handle, CONNECTION_SERVICE service) {
        GattConnection gattConnection = connections.get(handle);
        if (gattConnection != null) {
            gattConnection.mesh_platform_gatt_connect(service);
        }
    }

    @Override
    public boolean mesh_platform_gatt_send(int handle, byte[] data) {
        GattConnection gattConnection = connections.get(handle);
        return gattConnection != null && gattConnection.mesh_platform_gatt_send(data);
    }

    @Override
    public void mesh_platform_gatt_close(int handle) {
        GattConnection gattConnection = connections.get(handle);
        if (gattConnection != null) {
            gattConnection.mesh_platform_gatt_close();
        }
    }

    @Override
    public int mesh_platform_gatt_mtu(int handle) {
        GattConnection gattConnection = connections.get(handle);
        return gattConnection != null ? gattConnection.mesh_platform_gatt_mtu() : DEFAULT_MTU;
    }

    /**
     * What the stack asks of a device's GATT connection.
     */
    public interface GattConnection {
        void mesh_platform_gatt_connect(ConnectionCallback.CONNECTION_SERVICE service);

        boolean mesh_platform_gatt_send(byte[] data);

        void mesh_platform_gatt_close();

        int mesh_platform_gatt_mtu();
    }
}
