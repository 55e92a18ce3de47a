package com.philips.lighting.easyairble.communication.bluetooth.listeners;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * {@link Bluetooth} device service change callback.
 */
public interface BluetoothServiceChangeListener extends BluetoothBaseListener
{
    /**
     * The list of gatt services of the device.
     *
     * @param services discovered gatt services.
     */
    void onServiceChanged(List<BluetoothGattService> services);
}
