/*
 * Forwards network connection progress from NetworkConnectionListener callbacks to a Flutter event
 * stream as a reused map with keys status, code and macAddress. Proxy connect and disconnect take
 * the MAC address from the client's current connectable device. Errors are turned into plugin
 * error types and then into a message string using the Android context. Each callback overwrites
 * only some keys, so entries it does not set keep the values from earlier events.
 */
package com.rensabex.ble_mesh_plugin.handlers

import android.content.Context
import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.NetworkConnectionListener
import com.rensabex.ble_mesh_plugin.util.ErrorMessageConverter
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType
import com.belrinor.bluetoothmesh.adk.ErrorType
import io.flutter.plugin.common.EventChannel
import timber.log.Timber

class NetworkConnectionHandler(private val context: Context, private val bleMeshClient: SiLabsBleMeshClient) :
    EventChannel.StreamHandler, NetworkConnectionListener {

    private var connectionEventSink: EventChannel.EventSink? = null

    /**
     * Keys persist between events, so connected() sends whatever macAddress the last event left,
     * for example the literal "null" after connecting().
     */
    private val status = mutableMapOf<String, Any>()

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events?.let {
            connectionEventSink = it
        }
    }

    override fun onCancel(arguments: Any?) {
        connectionEventSink = null
    }

    override fun connecting() {
        Timber.d("NetworkConnectionHandler == connecting ==")
        status["status"] = "Connecting.."
        status["code"] = 0
        // This is the four-letter string "null", not a null value.
        status["macAddress"] = "null"
        connectionEventSink?.success(status)
    }

    override fun connected() {
        Timber.d("NetworkConnectionHandler == connected ==")
        status["status"] = "Connected"
        status["code"] = 0
        connectionEventSink?.success(status)
    }

    override fun proxyConnected() {
        Timber.d("NetworkConnectionHandler == proxy connected == ${bleMeshClient.connectableDevice?.address}")

        status["status"] = "Proxy Connected"
        status["code"] = 1
        // With no connectable device, the null address becomes the string "null" through
        // toString().
        status["macAddress"] = bleMeshClient.connectableDevice?.address.toString()
        connectionEventSink?.success(status)
    }

    override fun disconnected() {
        Timber.d("NetworkConnectionHandler == disconnected == ${bleMeshClient.connectableDevice?.address} ")
        status["code"] = -1
        status["status"] = "Disconnected"
        status["macAddress"] = bleMeshClient.connectableDevice?.address.toString()
        connectionEventSink?.success(status)
    }

    /**
     * Only status changes here, to the enum constant's name; code and macAddress keep their
     * previous values.
     */
    override fun connectionMessage(messageType: NetworkConnectionListener.MESSAGE_TYPE) {
        Timber.d("NetworkConnectionHandler == connectionMessage == ${messageType.name}")
        status["status"] = messageType.name
        connectionEventSink?.success(status)
    }

    override fun connectionErrorMessage(error: ErrorType) {
        Timber.d("NetworkConnectionHandler == connectionErrorMessage == ${error.message}")
        // The SDK error is mapped to the plugin's error type first, and that type is then turned
        // into the message text.
        val errorMessage = ErrorMessageConverter.convertOSBErrorMessage(
                context, OSBMeshErrorType.convertMeshErrorToPluginError(
                error
        )
        )
        status["status"] = errorMessage
        // A TIMEOUT error replaces the converted message with the fixed text "Connection timeout".
        if (error.type == ErrorType.TYPE.TIMEOUT) {
            status["status"] = "Connection timeout"
        }
        connectionEventSink?.success(status)
    }
}
