/*
 * Callback that receives the BluetoothGatt handle while connecting and once connected; failures
 * come through the inherited onError.
 */
package com.philips.lighting.easyairble.communication.bluetooth.listeners;

import android.bluetooth.BluetoothGatt;

/**
 * AccessPoint connection callback.
 */
public interface BluetoothConnectionListener extends BluetoothBaseListener
{
    void onConnected(BluetoothGatt bluetoothGatt);

    void onConnecting(BluetoothGatt bluetoothGatt);
}
