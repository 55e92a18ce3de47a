package com.philips.lighting.easyairble.communication.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.philips.lighting.easyairble.communication.bluetooth.exceptions.BluetoothAPINotSupported;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothConnectionListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothReadListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothServiceChangeListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothWriteListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.DeviceDisconnectionListener;

import java.util.List;

/**
 * Interface to communicate among ble delegators and ble devices.
 */
public interface BluetoothDelegator {

    /**
     * Connects to given {@code device} using the {@code context}. Result of the operation is
     * notified using {@code connectionListener}.
     */
    void connectBluetoothDevice(final BluetoothDevice device, final Activity context,
                                final BluetoothConnectionListener connectionListener);

    /**
     * @see BluetoothDelegator#connectBluetoothDevice(BluetoothDevice, Activity, BluetoothConnectionListener)
     */
    void connectBluetoothDevice(final BluetoothDevice device, final Activity context,
                                final BluetoothConnectionListener connectionListener, byte[] PK, byte[] deviceCertificate);

    /**
     * Disconnect connection with BluetoothDevice. Result of the operation is returned as boolean.
     */
    boolean disconnect(final int status);

    /**
     * Disconnect connection with BluetoothDevice. Result of the operation is notified using
     * {@code disconnectionCallback}.
     */
    boolean disconnect(final int status,
                       final DeviceDisconnectionListener disconnectionCallback);

    /**
     * Returns if auto connect is set for the device.
     */
    boolean isAutoConnect();

    /**
     * Set AutoConnect to {@code device}.
     */
    void setAutoConnect(boolean autoConnect);

    /**
     * Read data from given {@code characteristicUUID} inside the {@code serviceUUID}. Results of the
     * request is notified using {@code readListener}.
     */
    void readValue(final String serviceUUID, final String characteristicUUID,
                   final BluetoothReadListener readListener) throws BluetoothAPINotSupported;

    /**
     * Write data into given {@code characteristicUUID} inside the {@code serviceUUID}. Results of the
     * request is notified using {@code writeListener}.
     */
    void writeValue(final String serviceUUID, final String characteristicUUID,
                    final byte[] value, final BluetoothWriteListener writeListener)
            throws BluetoothAPINotSupported;

    /**
     * @see BluetoothDelegator#writeValue(String, String, byte[], BluetoothWriteListener)
     */
    void writeValue(final String serviceUUID, final String characteristicUUID,
                    final byte[] value, final BluetoothWriteListener writeListener,
                    final int writeType) throws BluetoothAPINotSupported;

    /**
     * Requests MTU size defined by {@code mtuValue} between the two connected Bluetooth Devices.
     */
    boolean requestMTU(final int mtuValue);

    /**
     * Listens to services change. Invokes {@code serviceChangeListener} once this state change is
     * detected.
     */
    void registerForServiceChange(final BluetoothServiceChangeListener serviceChangeListener)
            throws BluetoothAPINotSupported;

    /**
     * Returns the services the implementation currently holds for the connected device.
     * AccessPoint reaches this and its other service, cache and notification calls by casting to
     * BluetoothLEDelegator, so implementations used with AccessPoint must be that class.
     */
    List<BluetoothGattService> getExistingServiceList();

}
