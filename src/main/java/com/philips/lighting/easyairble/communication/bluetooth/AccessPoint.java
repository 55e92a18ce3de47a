package com.philips.lighting.easyairble.communication.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.philips.lighting.easyairble.communication.bluetooth.ble.BluetoothLEDelegator;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothConnectionListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothNotifyListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothReadListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothServiceChangeListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothWriteListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.DeviceDisconnectionListener;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BluetoothSDKValidator;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.model.BLEDevice;
import com.philips.lighting.easyairble.security.model.ClaimingCertificateStore;
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore;
import com.philips.lighting.easyairble.security.services.BleSecurityService;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Wrapper class for {@link BluetoothDevice}. AccessPoint facilitates to communicate with
 * BluetoothDevice. Also, it keeps tracks of the state of the device.
 */
public class AccessPoint {

    /**
     * Tag passed to FileLogger by isConnected.
     */
    private static final String TAG = AccessPoint.class.getSimpleName();

    private final BluetoothDevice device;
    private String name;
    private final int rssi;
    private final byte[] scanRecord;
    private final BluetoothDelegator delegator; // Delegate to communication layer
    /**
     * Starts DISCONNECTED. Only setConnectionState changes it, so it holds whatever state callers
     * last reported.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Changed only through setOperationOngoing and shown in toString. This class never sets it on
     * its own.
     */
    private boolean isOperationOngoing = false;

    /**
     * Null until authenticate runs. Each connect call clears it, so secureReadValue reports an
     * error until the next authenticate.
     */
    private BLEDevice bleDevice;
    /**
     * Null until setDeviceCertificate is called.
     */
    private X509Certificate deviceCertificate = null;

    /**
     * Device and delegator must be non-null. Name and scanRecord may be null:
     * getAccessPointFromMacAddress passes a null scan record and an RSSI of -1.
     */
    public AccessPoint(
            final BluetoothDevice device, final String name, final int rssi, final byte[] scanRecord,
            final BluetoothDelegator delegator) {
        BluetoothSDKValidator.validateNotNull(device);
        BluetoothSDKValidator.validateNotNull(delegator);

        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.delegator = delegator;
        this.name = name;
    }

    public BLEDevice getBleDevice() {
        return bleDevice;
    }

    public void setDeviceName(final String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return name;
    }

    public void setAutoConnect(final boolean autoConnect) {
        delegator.setAutoConnect(autoConnect);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this access point.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Two access points are equal when their devices report the same address. Name, RSSI, state
     * and certificate are ignored.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AccessPoint)) {
            return false;
        } else {
            AccessPoint accessPoint = (AccessPoint) other;
            return device.getAddress().equals(accessPoint.device.getAddress());
        }
    }

    /**
     * Delegates to the wrapped device. Any change to equals must keep equal addresses giving equal
     * hashes, or sets and maps of access points break.
     */
    @Override
    public int hashCode() {
        return device.hashCode();
    }


    /**
     * Drops any earlier secure session before connecting, so authenticate must run again after
     * every connect.
     */
    public void connect(final Activity context, final BluetoothConnectionListener listener) {
        bleDevice = null;
        delegator.connectBluetoothDevice(device, context, listener);
    }

    /**
     * Same as the connect above, but also hands the product and public keys to the delegator.
     */
    public void connect(final Activity context, final BluetoothConnectionListener listener,
                        byte[] productKey, byte[] publicKey) {
        bleDevice = null;
        delegator.connectBluetoothDevice(device, context, listener,productKey, publicKey);
    }

    /**
     * Starts authentication over the new BLEDevice's BleMessageSender, which keeps the session key
     * for the secure reads and writes after it. The result arrives through
     * bluetoothAuthenticationListener. A later connect clears the BLEDevice made here.
     */
    public void authenticate(BleSecurityService.SecureCommunicationType secureCommunicationType, OperationalCertificateStore certificateStore,
                             ClaimingCertificateStore claimingCertificateStore, BluetoothAuthenticationListener bluetoothAuthenticationListener) {

        // Replaces any earlier BLEDevice, so a previous session is dropped even if this
        // authentication fails.
        this.bleDevice = new BLEDevice(this);
        this.bleDevice.setConnectionState(BLEDevice.ConnectionState.CONNECTED);
        setConnectionState(ConnectionState.CONNECTED);
        BleMessageSender bleMessageSender = bleDevice.getBleMessageSender();
        bleDevice.authenticate( bleMessageSender, secureCommunicationType, certificateStore,
                claimingCertificateStore, bluetoothAuthenticationListener);

    }

    /**
     * Reads like readValue, then passes the bytes through BleMessageSender decryption before
     * handing them on. Both UUIDs must be non-empty. Without a BLEDevice from authenticate, the
     * listener gets error code 0 and no read is sent.
     */
    public void secureReadValue(final String serviceUUID, final String characteristicUUID,
                                final BluetoothReadListener readListener) {
        BluetoothSDKValidator.validateNotEmpty(serviceUUID);
        BluetoothSDKValidator.validateNotEmpty(characteristicUUID);

        if (bleDevice == null) {
            readListener.onError(0, "Ble device not available");
            return;
        }

        readValue(serviceUUID, characteristicUUID, new BluetoothReadListener() {
            @Override
            public void onDataReceived(byte[] data) {
                BleMessageSender bleMessageSender = bleDevice.getBleMessageSender();
                byte[] decryptedData = bleMessageSender.getDecryptedData(data, serviceUUID, characteristicUUID);
                readListener.onDataReceived(decryptedData);
            }

            @Override
            public void onError(int error, String errorMessage) {
                // Errors are passed on unchanged, without decryption.
                readListener.onError(error, errorMessage);
            }
        });

    }

    public boolean requestMTU(final int mtu) {
        return delegator.requestMTU(mtu);
    }

    /**
     * Disconnects device from its peripheral. There will no disconnection callback when disconnect
     * is done using this method.
     */
    public void disconnect() {
        delegator.disconnect(-1);
    }

    /**
     * Disconnects device from its peripheral and notifies using callback.
     */
    public void disconnect(final DeviceDisconnectionListener disconnectionCallback) {
        delegator.disconnect(-1, disconnectionCallback);
    }

    /**
     * Reads value from given {@code characteristicUUID} inside the {@code serviceUUID}. Response for
     * the read request is notified using {@code readListener}
     *
     * @param serviceUUID        identifier of service from which read can happen
     * @param characteristicUUID identifier of characteristic from which read can happen
     * @param readListener       called when read operation is done
     */
    public void readValue(final String serviceUUID, final String characteristicUUID,
                          final BluetoothReadListener readListener) {
        BluetoothSDKValidator.validateNotEmpty(serviceUUID);
        BluetoothSDKValidator.validateNotEmpty(characteristicUUID);

        delegator.readValue(serviceUUID, characteristicUUID, readListener);
    }

    /**
     * Writes value into given {@code characteristicUUID} inside the {@code serviceUUID}. Response for
     * the write request is notified using {@code receiver}.
     *
     * @param serviceUUID        identifier of service to which write can happen
     * @param characteristicUUID identifier of characteristic to which write can happen
     * @param value              bytes that is to be written
     * @param receiver           called when write operation is done
     */
    public void writeValue(final String serviceUUID, final String characteristicUUID,
                           final byte[] value, final BluetoothWriteListener receiver) {
        BluetoothSDKValidator.validateNotEmpty(serviceUUID);
        BluetoothSDKValidator.validateNotEmpty(characteristicUUID);

        delegator.writeValue(serviceUUID, characteristicUUID, value, receiver);
    }

    /**
     * @see #writeValue(String, String, byte[], BluetoothWriteListener)
     */
    public void writeValue(final String serviceUUID, final String characteristicUUID,
                           final byte[] value, final BluetoothWriteListener receiver, final int writeType) {
        BluetoothSDKValidator.validateNotEmpty(serviceUUID);
        BluetoothSDKValidator.validateNotEmpty(characteristicUUID);

        delegator.writeValue(serviceUUID, characteristicUUID, value, receiver, writeType);
    }

    /**
     * Similar to {@code writeValue} call but the data is written without response.
     */
    public void writeValueWithoutResponse(final String serviceUUID,
                                          final String characteristicUUID, final byte[] value) {
        // Sends a null listener, so the delegator gets no receiver to call for this write.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        writeValue(serviceUUID, characteristicUUID, value, null, writeType);
    }

    /**
     * Notifies the registered characteristic that given {@code value} has changed.
     *
     * @param serviceUUID        identifier of service for registered characteristic
     * @param characteristicUUID identifier of characteristic inside the service
     * @param value              value to be notified
     */
    public void notifyDataChange(final String serviceUUID, final String characteristicUUID,
                                 final byte[] value, final BluetoothNotifyListener notifyListener) {
        ((BluetoothLEDelegator)delegator).setNotification(serviceUUID, characteristicUUID, value, notifyListener);
    }

    /**
     * Removes the registered notification for expected data notification for given
     * {@code characteristicUUID} inside the {@code serviceUUID}.
     */
    public void unregisterNotification(final String serviceUUID, final String characteristicUUID,
                                       final BluetoothNotifyListener notifyListener) {
        ((BluetoothLEDelegator)delegator).removeNotification(serviceUUID, characteristicUUID, notifyListener);
    }

    /**
     * Listens to services change. Invokes {@code serviceChangeListener} once this state change is
     * detected.
     */
    public void registerForServiceChange(
            final BluetoothServiceChangeListener serviceChangeListener) {
        ((BluetoothLEDelegator)delegator).registerForServiceChange(serviceChangeListener);
    }

    /**
     * This method and the other service, notification and cache calls need the delegator to be a
     * BluetoothLEDelegator. Any other BluetoothDelegator throws ClassCastException here.
     */
    public void discoverServices() {
        ((BluetoothLEDelegator)delegator).discoverServices();
    }

    /**
     * Returns the delegator's result of refreshing its device cache.
     */
    public boolean clearDiscoveryServicesCache() {
        return ((BluetoothLEDelegator)delegator).refreshDeviceCache();
    }

    /**
     * Comes from the BluetoothLEDelegator, not from the BluetoothDelegator interface method of the
     * same name.
     */
    public List<BluetoothGattService> getExistingServiceList() {
        return ((BluetoothLEDelegator)delegator).getExistingServiceList();
    }

    /**
     * Registers to listen any connection state changes happen from the device.
     */
    public void registerForConnectionStateChangedNotification(
            final BluetoothConnectionListener listener) {
         ((BluetoothLEDelegator)delegator).registerForConnectionChange(listener);
    }

    /**
     * Returns the value set for autoConnect.
     */
    public boolean isAutoConnect() {
        return delegator.isAutoConnect();
    }

    /**
     * Returns if device is communicating with access point at the moment.
     */
    public boolean isOperationOngoing() {
        return isOperationOngoing;
    }

    public void setOperationOngoing(final boolean isOperationOngoing) {
        this.isOperationOngoing = isOperationOngoing;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(final ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Both CONNECTED and SECURELY_CONNECTED count as connected. Every call writes the current
     * state to the file log.
     */
    public boolean isConnected() {
        FileLogger.i(TAG, "Device State: " + connectionState + " : " + this);
        return connectionState == ConnectionState.CONNECTED ||
                connectionState == ConnectionState.SECURELY_CONNECTED;
    }

    public void setDeviceCertificate(X509Certificate deviceCertificate) {
        this.deviceCertificate = deviceCertificate;
    }

    public X509Certificate getDeviceCertificate() {
        return deviceCertificate;
    }

    /**
     * Used by the isConnected log line. It includes the operation flag, state and RSSI, but no
     * name.
     */
    @Override
    public String toString() {
        String mac = device != null ? device.toString() : "00:00:00:00:00:00";
        return "Mac:" + mac + " - OG:" + this.isOperationOngoing + " - " + connectionState.toString() + " - RSSI:" + rssi;
    }
}
