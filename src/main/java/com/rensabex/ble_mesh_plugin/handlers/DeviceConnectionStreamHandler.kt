/*
 * Relays connection events for one connectable device to a Flutter event stream. Each SDK callback
 * overwrites one shared map with a status text, the current macAddress and a code, then sends it
 * if a sink is listening. Connected sends code 1, disconnected 0 and error -1.
 */
package com.rensabex.ble_mesh_plugin.handlers

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice
import io.flutter.plugin.common.EventChannel
import timber.log.Timber

class DeviceConnectionStreamHandler(private val bleMeshClient: SiLabsBleMeshClient) : EventChannel.StreamHandler,
    ConnectableDevice.ConnectionListener {

    private var deviceConnectionEventSink: EventChannel.EventSink? = null
    private val status = mutableMapOf<String, Any>()
    /**
     * Set by the caller before events arrive; null is sent as an empty string.
     */
    var macAddress: String? = ""

    /**
     * A null sink is ignored, so an earlier sink stays active.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events?.let {
            deviceConnectionEventSink = it
        }
    }

    override fun onCancel(arguments: Any?) {
        deviceConnectionEventSink = null
    }

    override fun onConnected() {
        Timber.d("DeviceConnectionStreamHandler == onConnected")
        status["status"] = "Connected"
        status["macAddress"] = macAddress ?: ""
        status["code"] = 1
        deviceConnectionEventSink?.success(status)
    }

    override fun onDisconnected() {
        Timber.d("DeviceConnectionStreamHandler == onDisconnected")
        status["status"] = "Disconnected"
        status["macAddress"] = macAddress ?: ""
        status["code"] = 0
        deviceConnectionEventSink?.success(status)
    }

    /**
     * The ErrorType details are not sent; Flutter sees only status "Error" and code -1.
     */
    override fun onError(error: ErrorType?) {
        status["status"] = "Error"
        status["macAddress"] = macAddress ?: ""
        status["code"] = -1
        deviceConnectionEventSink?.success(status)
    }

}
