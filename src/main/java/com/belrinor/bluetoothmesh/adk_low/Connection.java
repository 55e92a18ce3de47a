package com.belrinor.bluetoothmesh.adk_low;

/**
 * The platform's side of the GATT bearer: tells the native stack of connections that open or
 * close and of the data they receive. The stack asks the bearer through the callback.
 */
public class Connection {
    Connection(ConnectionCallback callback) {
        ConnectionNative.setConnectionCallback(callback);
    }

    public void mesh_connection_opened(int handle) {
        ConnectionNative.mesh_connection_opened(handle);
    }

    public void mesh_connection_closed(int handle) {
        ConnectionNative.mesh_connection_closed(handle);
    }

    public void mesh_connection_data_received(int handle, byte[] data) {
        ConnectionNative.mesh_connection_data_received(handle, data);
    }
}
