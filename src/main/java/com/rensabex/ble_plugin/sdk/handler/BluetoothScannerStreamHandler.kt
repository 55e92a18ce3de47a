/*
 * Runs a Bluetooth LE scan for a Flutter event channel and streams the filtered results back.
 * onListen stores the event sink and starts a scan through the SDK's bluetooth manager, with this
 * object as the listener. onScanProgress passes each batch to processDevices, which admits access
 * points into sdkClient.lastScanResults by a device-type field in the scan record and fills in
 * names from later advertisements. onScanFinish turns that map into a list of maps and sends it on
 * the main thread, and onError forwards failures the same way. The leScanStarted flag, changed
 * under synchronized(this), links start, stop and finish so that one scan emits at most one result
 * list.
 */
package com.rensabex.ble_plugin.sdk.handler

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothScanListener
import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil
import com.rensabex.ble_plugin.sdk.EasyAirBleSdkClient

import io.flutter.plugin.common.EventChannel

import java.util.UUID

import timber.log.Timber

class BluetoothScannerStreamHandler(
    private val context : Context,
    private val sdkClient: EasyAirBleSdkClient
) : BluetoothScanListener, EventChannel.StreamHandler {

    private val TAG = BluetoothScannerStreamHandler::class.java.canonicalName!!
    /**
     * Set when a scan starts and cleared by stopLeScan or onScanFinish; isLeScanStarted reads it
     * without taking the lock.
     */
    private var leScanStarted = false
    /**
     * Passed unchanged to scanBluetoothDevice together with scanInterval.
     */
    private val scanTime: Long = 10000
    private val scanInterval: Long = 1
    private var scanDevicesEventChannelSink: EventChannel.EventSink? = null
    /**
     * Keys of each device map sent to the event sink.
     */
    private val keyMacAddress = "macAddress"
    private val keyDeviceName = "name"
    private val keyIsConnectable = "isConnectable"
    private val keyRssi = "rssi"
    private val keyUuid = "uuid"
    private val keyError = "error"
    private val keyScanRecord = "scanRecord"

    /**
     * Key in the onListen argument map that holds the UUID strings.
     */
    private val keyArgUUIDList = "uuidList"

    /**
     * Each start/end pair is a character range into the hex form of the scan record, with the end
     * excluded; decodeHex reads two characters per byte, so the 20-character name range gives 10
     * bytes.
     */
    private val deviceNameStartIndex = 26
    private val deviceNameEndIndex = 46

    private val companyIdentifierStartIndex = 16
    private val companyIdentifierEndIndex = 20

    private val deviceTypeStartIndex = 10
    private val deviceTypeEndIndex = 14

    /**
     * These are compared with hexSegment slices by exact string equality, so letter case must
     * match the output of BleUtil.bytesToHex.
     */
    private val cidValue = "FF0F"
    private val unprovisionedUUIDValue = "2718"
    private val provisionedUUIDValue = "2818"
    private val osbIndentifierUUIDValue = "2918"
    /**
     * Clears earlier results before starting, so the finish event carries only this scan's
     * devices. It returns false both when the adapter is off and after starting a scan, and true
     * only if a scan was already running; onListen ignores the result.
     */
    private fun startLeScan(serviceUUIDList: List<UUID>? = null) : Boolean {
        synchronized(this) {
            Timber.d(TAG, "startLeScan")
            if (!leScanStarted) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled) return false
                leScanStarted = true
                sdkClient.lastScanResults.clear()
                sdkClient.bluetoothManager.scanBluetoothDevice(
                    context,
                    this,
                    scanTime,
                    scanInterval,
                    serviceUUIDList,
                    false
                )
                return false
            }
            return true
        }
    }

    /**
     * Clearing the flag makes a later onScanFinish return early, so a stopped scan emits no result
     * list.
     */
    fun stopLeScan() {
        synchronized(this) {
            Timber.d(TAG, "stopLeScan")
            if (leScanStarted) {
                sdkClient.bluetoothManager.stopScan()
                leScanStarted = false
            }
        }
    }

    fun isLeScanStarted(): Boolean {
        return leScanStarted
    }

    /**
     * Single results are ignored; devices arrive in batches through onScanProgress.
     */
    override fun onScanResult(accessPoint: AccessPoint?) {
    }

    override fun onScanFinish(accessPointsList: LinkedHashSet<AccessPoint>) {
        synchronized(this) {
            // The check and reset happen under the lock, so only the first finish after a start
            // emits. Building the list runs outside the lock.
            if (!leScanStarted) return
            leScanStarted = false
        }
        val scannedDevices = arrayListOf<Map<String, Any?>>()
        sdkClient.lastScanResults.forEach {
            Timber.d("***OSB Device*** New Device Name ===" + it.value.device.address + " ==== " + it.value.deviceName)

            // A null or blank name becomes the fixed fallback string. isConnectable is always
            // false, and uuid and error are always empty.
            val deviceMapping = mutableMapOf<String, Any?>(
                keyMacAddress to it.value.device.address,
                keyDeviceName to if (it.value.deviceName != null) { if (it.value.deviceName?.trim()?.isNotEmpty() == true) it.value.deviceName else "SignifyOSB" } else "SignifyOSB",
                keyIsConnectable to false,
                keyRssi to it.value.rssi,
                keyUuid to "",
                keyError to "",
                keyScanRecord to it.value.scanRecord
            )
            scannedDevices.add(deviceMapping)

        }

        // Sink calls are posted to the main looper because Flutter expects channel messages on the
        // platform thread. If onCancel has already cleared the sink, the null-safe call drops the
        // event.
        Handler(Looper.getMainLooper()).post {
            scanDevicesEventChannelSink?.success(scannedDevices)

        }



    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        Handler(Looper.getMainLooper()).post {
                scanDevicesEventChannelSink?.error(
                errorCode.toString(),
                errorMessage,
                errorMessage
            )
        }
    }

    override fun onScanProgress(accessPoints: LinkedHashSet<AccessPoint>?) {
        accessPoints?.let {
            if(it.isNotEmpty()){
                processDevices(it)
            }
        }

    }

    /**
     * Runs two passes over the same batch. The first admits unprovisioned devices, and provisioned
     * devices whose company field differs from cidValue. The second renames admitted devices from
     * identifier or device-info advertisements.
     */
    fun processDevices(accessPoints: LinkedHashSet<AccessPoint>?){
        accessPoints?.forEach {
            val scanRecordHex = BleUtil.bytesToHex(it.scanRecord)

            val deviceType = scanRecordDeviceType(it)
            if (deviceType == unprovisionedUUIDValue) { //if unprovisioned
                // Only the first access point seen for an address is stored; later ones do not
                // replace it in this pass.
                if (!sdkClient.lastScanResults.containsKey(it.device.address)) {
                    sdkClient.lastScanResults[it.device.address] = it
                }
            }else if(deviceType == provisionedUUIDValue){
                // A record too short for this range makes hexSegment return null, which skips only
                // this access point.
                val cid = hexSegment(scanRecordHex, companyIdentifierStartIndex, companyIdentifierEndIndex) ?: return@forEach
                   if (cid != cidValue) {  // if provisioned and cid != cid value
                    if (!sdkClient.lastScanResults.containsKey(it.device.address)) {

                        sdkClient.lastScanResults[it.device.address] = it
                    }
                }

               }
        }

        // Must run after the first pass, so that naming advertisements in the same batch can
        // update devices admitted just above. Names for addresses that were never admitted are
        // discarded.
        accessPoints?.forEach {

            val deviceType = scanRecordDeviceType(it)
            val scanRecordHex = BleUtil.bytesToHex(it.scanRecord)
            // These values only feed the log line; the branches below compute the name again.
            val deviceName = hexSegment(scanRecordHex, deviceNameStartIndex, deviceNameEndIndex) ?: ""
            val decodedName = deviceName.trim()
            Timber.d("DeviceType == " + deviceType + " ===" + it.device.address + " deviceName= " + it.deviceName + " [" + decodedName + "] +Updated Raw Data = " + scanRecordHex)

            if (deviceType == osbIndentifierUUIDValue) { //if OSB identifier advertisement
                var deviceName = hexSegment(BleUtil.bytesToHex(it.scanRecord), deviceNameStartIndex, deviceNameEndIndex) ?: return@forEach
                var decodedName = decodeHex(deviceName.trim())
                // Keeps only letters, digits, underscore, @, space, colon and period. Zero padding
                // bytes that decode to control characters are removed this way.
                decodedName = decodedName.replace(Regex("[^a-zA-Z0-9_@ :.]"), "").trim()

                if (sdkClient.lastScanResults.containsKey(it.device.address)) {
                    Timber.d("Updating  [$deviceType] DeviceName:-${it.deviceName} to ${decodedName}")
                    // The stored entry is replaced by this access point, so its rssi and
                    // scanRecord now come from the naming advertisement.
                    it.deviceName = decodedName
                    sdkClient.lastScanResults[it.device.address] = it

                }
            }
            else if(deviceType == provisionedUUIDValue) {

                val cid = hexSegment(scanRecordHex, companyIdentifierStartIndex, companyIdentifierEndIndex) ?: return@forEach
                if (cid == cidValue) {
                    if (isDeviceInfoAdvertisement(provisionedUUIDValue, BleUtil.bytesToHex(it.scanRecord))) {
                        var deviceName = hexSegment(BleUtil.bytesToHex(it.scanRecord), deviceNameStartIndex, deviceNameEndIndex) ?: return@forEach
                        var decodedName = decodeHex(deviceName.trim())
                        decodedName = decodedName.replace(Regex("[^a-zA-Z0-9_@ :.]"), "").trim()

                        if (sdkClient.lastScanResults.containsKey(it.device.address)) {

                            Timber.d("Updating  [$deviceType] DeviceName:-${it.deviceName} to ${decodedName}")
                            // Only the stored entry's name changes here, unlike the identifier
                            // branch, which swaps in the whole access point.
                            sdkClient.lastScanResults[it.device.address]?.deviceName = decodedName
                        }
                    }
                }
            }
        }



    }

    // The search position jumps past the end after the first match, so at most one match is counted.
    private fun isDeviceInfoAdvertisement(advTypeID: String, advertisement: String):Boolean {
        var count = 0
        var last = 0
        while (last != -1) {
            last = advertisement.indexOf(advTypeID, last, false)
            if (last != -1) {
                count++
                last = advertisement.length
            }
        }
        // True when advTypeID appears anywhere in the string.
        return count == 1
    }

    /**
     * Drops trailing characters with code 0 from the hex slice and trims whitespace; the hex text
     * is not decoded.
     */
    private fun trimmedDeviceName(accessPoint: AccessPoint): String {
        val deviceName = hexSegment(BleUtil.bytesToHex(accessPoint.scanRecord), deviceNameStartIndex, deviceNameEndIndex) ?: ""
        val nameSecond = deviceName.reversed().dropWhile { it == 0.toChar() }.reversed()
        Timber.d("trimmedDeviceName (): ${nameSecond.toString().trim()}")
        return deviceName.reversed().dropWhile { it == 0.toChar() }.reversed().toString().trim()
    }

    /**
     * Example: "41" parses to 65, which becomes the byte 65 and then "A"; "7F" gives 127. An odd
     * length throws IllegalArgumentException from require, and a non-hex character throws
     * NumberFormatException from toInt.
     */
    private fun decodeHex(hexString: String): String {
        //check hex string must have an even length
        require(hexString.length % 2 == 0) { "Must have an even length" }

        return hexString
            .chunked(2) // making chunks of 2 for each byte and get the list of strings
            .map {
                it.toInt(16).toByte()
            } // parse the strings to integer values using base 16
            .toByteArray() // create a byte array out of it
            .toString(Charsets.UTF_8) // to string assuming Utf8 encoding
    }
    /**
     * A record shorter than 14 hex characters yields "", which matches no type constant, so both
     * passes skip it.
     */
    private fun scanRecordDeviceType(accessPoint: AccessPoint): String {
        return hexSegment(BleUtil.bytesToHex(accessPoint.scanRecord), deviceTypeStartIndex, deviceTypeEndIndex) ?: ""
    }

    /**
     * Example: with 26..46, a 40-character string returns null because its length is under 46,
     * while a 46-character one returns characters 26 through 45. A null input also returns null.
     */
    private fun hexSegment(hex: String?, start: Int, end: Int): String? {
        if (hex == null || hex.length < end) return null
        return hex.substring(start, end)
    }

    /**
     * The sink is stored only when it is non-null. Arguments that are not a map start no scan.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events?.let {
            scanDevicesEventChannelSink = it
        }
        if (arguments is Map<*, *>) {
            // Strings rejected by UUID.fromString are dropped, so an all-invalid list still starts
            // a scan with an empty filter list.
            var uuidList = (arguments[keyArgUUIDList] as List<String>).map {
                try {
                    UUID.fromString(it)
                } catch (e: Exception) {
                    null
                }
            }.filterNotNull()

            startLeScan(uuidList)
        }
    }

    /**
     * Only detaches the sink. A running scan continues, and its results are then lost at the
     * null-safe sink calls.
     */
    override fun onCancel(arguments: Any?) {
        scanDevicesEventChannelSink = null
    }
}
