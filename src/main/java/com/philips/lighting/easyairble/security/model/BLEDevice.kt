/*
 * Wraps one scanned AccessPoint as a device. At construction it reads a product model, a two-byte
 * PAN id and an eight-byte IEEE address from fixed offsets in the scan record. It then forwards
 * connect, read, write and notification calls either to the access point or to a BleMessageSender
 * built on it. It also holds the secure-session state (key, nonce, send and receive counters),
 * which cleanAuthentication resets together with the connection state. readValueSecurely joins
 * both paths: it reads raw bytes through the access point and decrypts them with the sender.
 */
package com.philips.lighting.easyairble.security.model

import android.app.Activity
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothConnectionListener
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothNotifyListener
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothReadListener
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothWriteListener
import com.philips.lighting.easyairble.communication.bluetooth.listeners.DeviceDisconnectionListener
import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil
import com.philips.lighting.easyairble.log.FileLogger
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener
import com.philips.lighting.easyairble.security.communication.BleMessageSender
import com.philips.lighting.easyairble.security.communication.BleWriteListener
import com.philips.lighting.easyairble.security.communication.BleWriteRequest
import com.philips.lighting.easyairble.security.services.BleSecurityService

/**
 * Class to hold the information about the Bluetooth and the ZigBee address of the device
 */
class BLEDevice(val accessPoint: AccessPoint)  {
    /**
     * The PAN id is the two scan-record bytes at offsets 14 and 15.
     */
    private val panIdlocStartIndex = 14
    /**
     * The IEEE address is the eight scan-record bytes at offsets 35 through 42.
     */
    private val iEEElocStartIndex = 35

    var akeSessionKey : String = ""
    var akeNonce : String = ""

    private var senderTxCounter = 0
    private var receiverRxCounter = 0
    var zigBeeShortAddress : String = ""

    // Other properties
    val deviceName: String = "Unknown"
    var productModel = "Unknown"
    var resourceId: String
    /**
     * Captured once at construction, whereas toString reads accessPoint.rssi afresh each time.
     */
    val signalStrength: Int = accessPoint.rssi

    private var state = ConnectionState.DISCONNECTED

    var isOperationOngoing = false

    /**
     * The setter always assigns but logs only when the value actually changes.
     */
    var connectionState: ConnectionState
        get() = state
        set(connectionState) {
            if (state != connectionState) {
                FileLogger.d(TAG, ">>> setConnectionState: " + state + " to " + connectionState)
            }
            state = connectionState
        }

    fun isConnected(): Boolean {
        FileLogger.i(TAG, "Device State: $state : $this")
        // Both plain and secure connections count as connected.
        return state == ConnectionState.CONNECTED || state == ConnectionState.SECURELY_CONNECTED
    }

    var panId: Int = 0
    private var panIdInBigEndian: Int = 0
    var iEEEAddress: String = ""

    val bleMessageSender = BleMessageSender(accessPoint)

    val existingServiceList: List<BluetoothGattService>
        get() = accessPoint.existingServiceList

    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        SECURELY_CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the offset
     * fields and the panId and iEEEAddress declarations; moved above them, it would read zero
     * offsets and later initializers would overwrite its results.
     */
    init {
        resourceId = ""

        setProductInfo(accessPoint.scanRecord)

        panId = getDevicePanId(accessPoint.scanRecord)
        panIdInBigEndian = getDevicePanIdInBigEndian(accessPoint.scanRecord)
        iEEEAddress = getDeviceIEEEAddress(accessPoint.scanRecord)
    }

    private fun setProductInfo(scanRecord: ByteArray?) {
        // Takes bytes 43 through 61 (19 bytes) only when the record has at least 62 bytes;
        // otherwise productModel keeps "Unknown".
        val bytes = scanRecord?.takeIf { it.size >= 62 }?.copyOfRange(43, 62)
        if (bytes != null) productModel = String(bytes)
    }

    private fun getDeviceIEEEAddress(scanRecord: ByteArray?): String {
        var iEEEAddress: ByteArray? = null
        // A missing or too-short record leaves the array null, and that null is handed to
        // bytesToHex.
        if (scanRecord != null && scanRecord.size >= iEEElocStartIndex + 8) {
            iEEEAddress =
                scanRecord.copyOfRange(
                    iEEElocStartIndex,
                    iEEElocStartIndex + 8
                )
        }
        return BleUtil.bytesToHex(iEEEAddress)
    }

    private fun getDevicePanId(scanRecord: ByteArray?): Int {
        var panId: ByteArray? = null
        if (scanRecord != null && scanRecord.size >= panIdlocStartIndex + 2) {
            panId =
                scanRecord.copyOfRange(
                    panIdlocStartIndex,
                    panIdlocStartIndex + 2
                )
        }
        // Goes through the two-byte branch of byteArrayToInt with the first byte as the high byte,
        // so bytes 0x34, 0x12 give 0x3412 = 13330; a missing record gives -1.
        return byteArrayToInt(panId)
    }

    private fun getDevicePanIdInBigEndian(scanRecord: ByteArray?): Int {
        var panId: ByteArray? = null
        if (scanRecord != null && scanRecord.size >= panIdlocStartIndex + 2) {
            panId =
                scanRecord.copyOfRange(
                    panIdlocStartIndex,
                    panIdlocStartIndex + 2
                )
        }
        // Runs the same two bytes through BleUtil.littleToBigEndianByteArray before combining
        // them, so this value is the one compared with the gateway in isPartOfNetwork.
        return byteArrayToInt(BleUtil.littleToBigEndianByteArray(panId))
    }

    /**
     * Both write overloads forward to the sender with the indication descriptor value.
     */
    fun write(bleWriteRequest: BleWriteRequest, bleWriteListener: BleWriteListener) {
        bleMessageSender.write(
            bleWriteRequest,
            bleWriteListener,
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        )
    }

    fun write(bleWriteRequest: BleWriteRequest, noOfResponses: Int, bleWriteListener: BleWriteListener) {
        bleMessageSender.write(
            bleWriteRequest,
            bleWriteListener,
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        )
    }

    /**
     * Delegates to registerNotification with the caller's timeout and the indication descriptor
     * value.
     */
    fun subscribeAndUnsubscribeNotification(notificationServiceUuid: String, notificationCharUuid: String, timeoutInSec: Int, bluetoothNotifyListener: BluetoothNotifyListener) {
        bleMessageSender.registerNotification(
            notificationServiceUuid,
            notificationCharUuid, timeoutInSec,
            bluetoothNotifyListener, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        )
    }

    /**
     * Combines 4 or 2 bytes with the first byte as most significant; the masks undo the sign
     * extension of Byte.toInt, so 0xFF, 0xFF gives 65535 rather than -1. Null or any other length
     * returns -1.
     */
    private fun byteArrayToInt(byteArray: ByteArray?): Int {
        if (byteArray != null && byteArray.size == 4) {
            return (byteArray[0].toInt() shl 24 and -0x1000000
                    or (byteArray[1].toInt() shl 16 and 0x00FF0000) or (byteArray[2].toInt() shl 8 and 0x0000FF00) or (byteArray[3].toInt() shl 0 and 0x000000FF))
        } else if (byteArray != null && byteArray.size == 2) {
            return 0 or (byteArray[0].toInt() shl 8 and 0x0000FF00) or (byteArray[1].toInt() shl 0 and 0x000000FF)
        }
        return -1
    }

    fun getDecryptedData(receivedBytes: ByteArray, bleDevice: BLEDevice, securityServiceUuid: String, characteristicsUuidGattDb: String): ByteArray {
        return bleMessageSender.getDecryptedData(
            receivedBytes, securityServiceUuid,
            characteristicsUuidGattDb
        )
    }

    /**
     * Pre-increments, so the first call after a reset returns 1.
     */
    fun incrementSenderTxCounter(): Int {
        ++senderTxCounter
        return senderTxCounter
    }

    /**
     * Accepts only a strictly larger counter and keeps it. With a stored value of 5, receiving 5
     * or 4 returns false and changes nothing, while receiving 7 returns true and stores 7, since
     * gaps are allowed.
     */
    fun setReceiverRxCounter(counterValueReceived: Int): Boolean {
        if (receiverRxCounter < counterValueReceived) {
            receiverRxCounter = counterValueReceived
            return true
        }
        return false
    }

    fun authenticate(bleMessageSender: BleMessageSender, secureCommunicationType: BleSecurityService.SecureCommunicationType, operationalCertificateStore: OperationalCertificateStore, claimingCertificateStore: ClaimingCertificateStore, bluetoothAuthenticationListener: BluetoothAuthenticationListener) {
        // Builds a new BleSecurityService on each call and uses the sender passed in, not this
        // device's own bleMessageSender.
        BleSecurityService().makeSecureConnection(accessPoint, bleMessageSender, bluetoothAuthenticationListener, secureCommunicationType, operationalCertificateStore, claimingCertificateStore)
    }

    fun cleanAuthentication() {
        FileLogger.d(TAG, ">>> cleanAuthentication: " )
        akeSessionKey = ""
        akeNonce = ""
        senderTxCounter = 0
        receiverRxCounter = 0
        // Assigns the backing field directly, so the setter's transition log is skipped;
        // zigBeeShortAddress is not cleared.
        state = ConnectionState.DISCONNECTED
        FileLogger.i(TAG, "Device State: $state - Authentication cleared: $this")
    }

    fun isPartOfNetwork(gatewayPanId: Int): Boolean {
        // A panId of 65535 (both PAN bytes 0xFF) matches any gateway; otherwise only the
        // big-endian form is compared with gatewayPanId.
        return panId == 65535 || panIdInBigEndian == gatewayPanId
    }

    fun connect(activity: Activity?, connectionListener: BluetoothConnectionListener) {
        accessPoint.connect(activity, connectionListener)
    }

    /**
     * Unlike the no-argument overload, this one leaves the local state unchanged.
     */
    fun disconnect(listener: DeviceDisconnectionListener) {
        accessPoint.disconnect(listener)
    }

    fun disconnect() {
        // The local state is set to disconnected before the access point is asked to disconnect.
        state = ConnectionState.DISCONNECTED
        accessPoint.disconnect()
    }

    fun writeValue(serviceUUID: String, characteristicUUID: String, newValue: ByteArray, writeListener: BluetoothWriteListener) {
        accessPoint.writeValue(serviceUUID, characteristicUUID, newValue, writeListener)
    }

    fun readValue(serviceUUID: String, characteristicUUID: String, readListener: BluetoothReadListener) {
        accessPoint.readValue(serviceUUID, characteristicUUID, readListener)
    }

    fun readValueSecurely(serviceUUID: String, characteristicUUID: String, readListener: BluetoothReadListener) {
        // Errors pass straight through; only successful reads are decrypted.
        accessPoint.readValue(serviceUUID, characteristicUUID, object: BluetoothReadListener {
            override fun onError(errorCode: Int, errorMessage: String?) {
                readListener.onError(errorCode, errorMessage)
            }

            override fun onDataReceived(receivedBytes: ByteArray?) {
                // Decrypts with the same service and characteristic UUIDs that were read; the
                // received bytes may be null here.
                val decryptedData = bleMessageSender.getDecryptedData(receivedBytes, serviceUUID, characteristicUUID)
                readListener.onDataReceived(decryptedData)
            }
        })
    }

    fun registerForNotification(serviceUUID: String, charsUUID: String, descriptorValue: ByteArray, dataChangeListener: BluetoothNotifyListener) {
        accessPoint.notifyDataChange(serviceUUID, charsUUID, descriptorValue, dataChangeListener)
        // The flag is set after the registration request is handed off, and unregisterNotification
        // clears it.
        isOperationOngoing = true
    }

    fun unregisterNotification(serviceUUID: String, charsUUID: String, dataChangeListener: BluetoothNotifyListener) {
        accessPoint.unregisterNotification(serviceUUID, charsUUID, dataChangeListener)
        isOperationOngoing = false
    }

    fun registerForConnectionStateChange(bluetoothConnectionListener: BluetoothConnectionListener) {
        accessPoint.registerForConnectionStateChangedNotification(bluetoothConnectionListener)
    }

    override fun toString(): String {
        // These defaults are shown when the access point has no device.
        var macAddress = "00:00:00:00:00:00"
        var rssi = 0
        if (accessPoint.device != null) {
            macAddress = accessPoint.device.toString()
            rssi = accessPoint.rssi
        }
        return "Mac:$macAddress - IEEE:$iEEEAddress - RSSI:$rssi - PanId:$panId"
    }

    companion object {
        private const val TAG = "BLEDevice"
    }
}
