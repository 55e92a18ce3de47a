/*
 * Native functions behind Connection: its constructor registers the callback here, and its methods
 * forward a handle's open, close or received data.
 */
package com.belrinor.bluetoothmesh.adk_low;

class ConnectionNative {
    static native void setConnectionCallback(ConnectionCallback callback);

    static native void mesh_connection_opened(int handle);

    static native void mesh_connection_closed(int handle);

    static native void mesh_connection_data_received(int handle, byte[] data);
}
