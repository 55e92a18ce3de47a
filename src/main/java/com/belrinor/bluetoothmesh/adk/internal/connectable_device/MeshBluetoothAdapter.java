package com.belrinor.bluetoothmesh.adk.internal.connectable_device;

import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback;

/**
 * The GATT bearer between the native stack and the devices, by GATT handle (issue 6).
 */
public class MeshBluetoothAdapter {
    private static final MeshBluetoothAdapter instance = new MeshBluetoothAdapter();

    public static MeshBluetoothAdapter getInstance() {
        return instance;
    }

    public void listenOnMeshBluetoothRequests(GattConnection connection, int gattHandle) {
    }

    public void openGattConnection(int gattHandle) {
    }

    public void closeGattConnection(int gattHandle, boolean disconnected) {
    }

    public void receivedResponseWithData(int gattHandle, byte[] data) {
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
