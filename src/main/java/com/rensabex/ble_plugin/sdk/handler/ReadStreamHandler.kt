/*
 * Performs one characteristic read, notification subscription or notification removal per Flutter
 * event-stream subscription, and streams values or errors back. onListen stores the target MAC,
 * service and characteristic, picks the access point from the client's last scan results and
 * dispatches on isNotify and unRegisterNotification. Plain reads are guarded by a 30-second timer,
 * and isTimedOut makes onDataReceived and onError ignore late callbacks once it has fired. In
 * notification mode the value is read again after registration and the sink stays open, while a
 * plain read detaches the sink after its first value.
 */
package com.rensabex.ble_plugin.sdk.handler

import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothNotifyListener
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothReadListener
import com.philips.lighting.easyairble.security.communication.BleMessageSender
import com.rensabex.ble_plugin.sdk.EasyAirBleSdkClient
import com.rensabex.ble_plugin.sdk.utils.PluginErrorCode

import io.flutter.plugin.common.EventChannel

import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

/*
ReadStreamHandler - It handles the success/error callback for performing various BLE read operations
*/
class ReadStreamHandler(val context: Context, private val easyAirBleSdkClient: EasyAirBleSdkClient) :
    BluetoothReadListener, BluetoothNotifyListener, EventChannel.StreamHandler {

    private val TAG = "ReadStreamHandler"

    private var readEventChannelSink: EventChannel.EventSink? = null

    //Parameters
    private var serviceUUID: String? = null
    private var charUUID: String? = null
    private var selectedMac: String? = null
    /**
     * Both flags default to false when their key is absent from the arguments.
     */
    private var isNotify: Boolean = false
    private var unRegisterNotification = false
    private val readTimeoutValueInSeconds = 30
    /**
     * Set once the timeout has reported its error, so a real reply arriving later is dropped.
     */
    internal var isTimedOut = false
    private var timer: Timer? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (events != null) {
            readEventChannelSink = events
        }

        if (arguments != null && arguments is Map<*, *>) {
            // These casts throw if any of the three keys is missing or is not a string.
            selectedMac = arguments["macAddress"] as String
            serviceUUID = arguments["serviceUUID"] as String
            charUUID = arguments["charUUID"] as String
            isNotify = if (arguments["isNotify"] != null) {
                arguments["isNotify"] as Boolean
            } else false
            unRegisterNotification = if (arguments["unRegisterNotification"] != null) {
                arguments["unRegisterNotification"] as Boolean
            } else false
        }

        // With null arguments, the MAC from the previous subscription is used for this lookup.
        easyAirBleSdkClient.selectedAccessPoint =
            easyAirBleSdkClient.lastScanResults[selectedMac]

        if (easyAirBleSdkClient.selectedAccessPoint == null) {
            Timber.e("BluetoothReadListener Access point Invalid")

            Handler(Looper.getMainLooper()).post {
                readEventChannelSink?.error(
                    "01", PluginErrorCode.FAILED_TO_READ.message, "Invalid access point"
                )
            }
        } else {
            if (isNotify) {
                // No timer runs in notify mode, so resetting the flag keeps an earlier timed-out
                // read from blocking the data that follows.
                isTimedOut = false
                //notify
                easyAirBleSdkClient.selectedAccessPoint?.notifyDataChange(
                    serviceUUID, charUUID, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, this
                )
            } else {
                if (!unRegisterNotification) {
                    startTimer(this)
                    //read
                    if (easyAirBleSdkClient.selectedAccessPoint!!.bleDevice != null) {

                        easyAirBleSdkClient.selectedAccessPoint?.secureReadValue(
                            serviceUUID, charUUID, this
                        )
                    } else {
                        try {
                            easyAirBleSdkClient.selectedAccessPoint?.readValue(
                                serviceUUID, charUUID, this
                            )
                        } catch (e: Exception) {
                            cancelTimer()
                            Handler(Looper.getMainLooper()).post {
                                readEventChannelSink?.error(
                                    PluginErrorCode.FAILED_TO_READ.toString(),
                                    PluginErrorCode.FAILED_TO_READ.message,
                                    e.message
                                )
                            }
                        }
                    }
                }
            }

            // This is checked after the branch above, so when both flags are set the notification
            // is registered and then unregistered.
            if (unRegisterNotification) {
                easyAirBleSdkClient.selectedAccessPoint?.unregisterNotification(
                    serviceUUID, charUUID, this
                )
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        readEventChannelSink = null
    }

    /**
     * Create a timer that reports error 8000 "Timeout" to onError after readTimeoutValueInSeconds
     */
    private fun startTimer(bleReadListener: BluetoothReadListener) {
        timer?.cancel()
        timer = Timer()
        isTimedOut = false
        // run calls onError while isTimedOut is still false, so the timeout error reaches Flutter;
        // only then is the flag set. With 30 seconds the delay is 30 * 1000 = 30000 ms.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                bleReadListener.onError(BleMessageSender.ERROR_TIMEOUT, "Timeout")
                isTimedOut = true
            }
        }, readTimeoutValueInSeconds * 1000L)
    }

    /**
     * Stops timer
     */
    private fun cancelTimer() {
        timer?.cancel()
    }

    //***** BleReadListener */

    override fun onDataReceived(data: ByteArray?) {
        //Ignore if call after timeout
        if (isTimedOut) return
        // Stops the timeout so it cannot fire after a value has arrived.
        cancelTimer()
        if (data != null) {
            Timber.d("BluetoothReadListener onDataReceived = $data")

            Handler(Looper.getMainLooper()).post {

                val responseData: MutableMap<String, Any?> = LinkedHashMap()
                // toString turns a null field into the text "null" rather than a null entry.
                responseData["macAddress"] = selectedMac.toString()
                responseData["charUUID"] = charUUID.toString()
                responseData["serviceUUID"] = serviceUUID.toString()
                responseData["value"] = data

                readEventChannelSink?.success(responseData)

                // A plain read is one-shot: clearing the sink drops any later callback for this
                // subscription.
                if (!isNotify) {
                    readEventChannelSink = null
                }
            }
        } else {
            // A null payload is reported as a failed read, and the sink stays set.
            Handler(Looper.getMainLooper()).post {
                readEventChannelSink?.error(
                    PluginErrorCode.FAILED_TO_READ.toString(),
                    PluginErrorCode.FAILED_TO_READ.message,
                    "Invalid data"
                )
            }
        }
    }

    //***** NotificationListener */

    override fun onNotificationRegistered(name: String?) {
        // Read the characteristic again once the notification is registered

        Timber.d("NotificationListener onNotificationRegistered")
        // Relies on the access point selected in onListen, and makes the same secure-or-plain
        // choice as direct reads.
        if (easyAirBleSdkClient.selectedAccessPoint!!.bleDevice != null) {
            easyAirBleSdkClient.selectedAccessPoint?.secureReadValue(
                serviceUUID, charUUID, this
            )
        } else {
            easyAirBleSdkClient.selectedAccessPoint?.readValue(
                serviceUUID, charUUID, this
            )
        }
    }

    override fun onNotificationUnregistered(status: Boolean?) {
        Timber.d("NotificationListener onNotificationUnregistered Status = $status")
    }

    //***** Shared */

    override fun onError(errorCode: Int, message: String?) {
        //Ignore if call after timeout
        if (isTimedOut) return
        cancelTimer()
        Timber.e("BluetoothReadListener onError $errorCode")
        Handler(Looper.getMainLooper()).post {
            // The SDK's numeric code, or the timeout code, becomes the error code. This differs
            // from the fixed codes used for an invalid access point and for read exceptions.
            readEventChannelSink?.error(
                errorCode.toString(), PluginErrorCode.FAILED_TO_READ.message, message
            )
        }
    }
}
