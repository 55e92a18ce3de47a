package com.philips.lighting.easyairble.communication.bluetooth.listeners;

/**
 * {@link Bluetooth} device disconnection callback.
 */
public interface DeviceDisconnectionListener
{
    /**
     * Callback when start disconnecting.
     */
    void onDisconnecting();

    /**
     * Callback when disconnect successfull.
     */
    void onSuccess();
}
