/*
 * Bridges a Flutter event stream to one BLE characteristic write. When Dart listens, onListen
 * reads the device, service, characteristic and hex packet from the arguments and calls write.
 * write starts a 30-second timer and sends the bytes through the client's selected access point.
 * The result comes back through onSuccess or onError, which cancel the timer and post the outcome
 * to the event sink on the main thread. The timer reports a timeout through onError itself, and
 * the isTimedOut flag then drops any result that arrives late.
 */
package com.rensabex.ble_plugin.sdk.handler

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothWriteListener
import com.philips.lighting.easyairble.security.communication.BleMessageSender
import com.philips.lighting.easyairble.security.communication.BleWriteListener
import com.philips.lighting.easyairble.security.communication.BleWriteRequest
import com.rensabex.ble_plugin.sdk.EasyAirBleSdkClient
import com.rensabex.ble_plugin.sdk.utils.PluginErrorCode
import com.rensabex.ble_plugin.sdk.utils.PluginKeys
import com.rensabex.ble_plugin.sdk.utils.Utility
import io.flutter.plugin.common.EventChannel
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

class WriteStreamHandler(
    val context: Context,
    private val sdkClient: EasyAirBleSdkClient
) : BluetoothWriteListener,
    EventChannel.StreamHandler {
    private val TAG = "WriteStreamHandler"
    private val writeTimeoutValueInSeconds = 30
    /**
     * Set by onListen and cleared by onCancel; results that arrive while it is null are dropped by
     * the safe calls.
     */
    private var writeEventChannelSink: EventChannel.EventSink? = null
    private var serviceUUID: String? = null
    private var charUUID: String? = null
    private var timer: Timer? = null
    /**
     * Reset by each startTimer and set after the timeout report, so onSuccess and onError ignore a
     * result for the same write that arrives after the timeout.
     */
    var isTimedOut = false
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (events != null) this.writeEventChannelSink = events
        if(arguments != null && arguments is Map<*,*>) {
            // All four keys must hold strings, since a missing or other-typed value makes these
            // casts throw before anything is written. The MAC address is stored on the shared
            // client, which is where the result map reads it back.
            sdkClient.selectedMacAddress = arguments[PluginKeys.KEY_MAC_ADDRESS] as String
            serviceUUID = arguments[PluginKeys.KEY_SERVICE_UUID] as String
            charUUID = arguments[PluginKeys.KEY_CHARECTERSTIC_UUID] as String
            val packet = arguments[PluginKeys.KEY_PACKET] as String
            write(sdkClient.selectedMacAddress!!, serviceUUID!!,charUUID!!, packet)
        }
    }
    private fun write(macAddress: String,serviceUUID:String,charUUID:String, packet: String) {
        val byteData = Utility.hexToByteData(packet)
        startTimer(this)
        // Every branch routes results to onSuccess or onError, so the timer and timeout flag cover
        // either write path. Without a selected access point there is nothing to write to.
        if (sdkClient.selectedAccessPoint == null) {
            onError(0, "Invalid access point")
        } else if (sdkClient.selectedAccessPoint?.bleDevice == null) {
            sdkClient.selectedAccessPoint!!.writeValue(serviceUUID, charUUID, byteData, this)
        } else {
            val bleWriteRequest = BleWriteRequest(
                false,
                byteData,
                serviceUUID,
                charUUID,
                10
            )
            sdkClient.selectedAccessPoint!!.bleDevice.write(bleWriteRequest, object : BleWriteListener {
                override fun onWriteSuccess(receivedMessage: ByteArray?) {
                    this@WriteStreamHandler.onSuccess(receivedMessage)
                }

                override fun onError(error: Int, errorMessage: String?) {
                    this@WriteStreamHandler.onError(error, errorMessage)
                }
            })
        }
    }

    // Reports a timeout to the listener if no write result arrives in time
    private fun startTimer(bleWriteListener: BluetoothWriteListener) {
        if (timer != null) timer!!.cancel()
        timer = Timer()
        isTimedOut = false
        // Fires once after writeTimeoutValueInSeconds * 1000 = 30000 ms. onError runs before
        // isTimedOut is set, so the timeout itself passes onError's guard and is posted to the
        // sink; only results after it are ignored.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                bleWriteListener.onError(
                    BleMessageSender.ERROR_TIMEOUT,
                    "Timeout"
                )
                isTimedOut = true
            }
        }, (writeTimeoutValueInSeconds * 1000).toLong())
    }

    private fun cancelTimer() {
        if (timer != null) {
            // The Timer is cancelled but kept; startTimer replaces it on the next write.
            timer!!.cancel()
        }
    }

    override fun onCancel(arguments: Any?) {
        writeEventChannelSink = null
    }

    override fun onSuccess(response: ByteArray?) {
        Timber.e("WriteStreamHandler  onSuccess $response")
        if (isTimedOut) return
        cancelTimer()
        // Posting to the main looper keeps every sink call on the main thread, whichever thread
        // delivered the result.
        val mainHandler = Handler(Looper.getMainLooper())
        if(response!=null) {
            mainHandler.post(Runnable {
                // Echoes the address and UUIDs of the current write alongside the raw response
                // bytes; toString turns a null field into the text "null".
                val map = java.util.LinkedHashMap<String, Any?>()
                map[PluginKeys.KEY_MAC_ADDRESS] = sdkClient.selectedMacAddress.toString()
                map[PluginKeys.KEY_CHARECTERSTIC_UUID] = charUUID.toString()
                map[PluginKeys.KEY_SERVICE_UUID] = serviceUUID.toString()
                map[PluginKeys.KEY_VALUE] = response
                writeEventChannelSink?.success(map)
            })

        }
        else
        {
            // A null response is reported as a write failure with the detail "Invalid data".
            mainHandler.post(Runnable {
                writeEventChannelSink?.error(
                    PluginErrorCode.FAILED_TO_WRITE.toString(),
                    PluginErrorCode.FAILED_TO_WRITE.message,
                    "Invalid data"
                )
            })
        }
    }

    override fun onError(errorCode: Int, message: String?) {
        Timber.e("WriteStreamHandler  onError $errorCode")
        if (isTimedOut) return
        cancelTimer()
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(Runnable {
            // The error code is the enum constant's name, FAILED_TO_WRITE, and the listener's
            // message is passed as the details.
            writeEventChannelSink?.error(PluginErrorCode.FAILED_TO_WRITE.toString(),PluginErrorCode.FAILED_TO_WRITE.message, message)
        })
    }
}
