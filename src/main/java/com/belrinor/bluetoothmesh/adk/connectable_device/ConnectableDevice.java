package com.belrinor.bluetoothmesh.adk.connectable_device;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.connectable_device.ConnectableDevicePrivate;

/**
 * A Bluetooth LE device the mesh stack reaches over GATT; the app implements the radio side.
 */
public abstract class ConnectableDevice extends ConnectableDevicePrivate {

    public abstract String getName();

    /**
     * Opens the GATT connection; the listeners hear of it.
     */
    public abstract void connect();

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onError(ErrorType error);
    }
}
