/*
 * Receives connection state changes: four callbacks carry no data, one carries an ADK ErrorType,
 * and one carries a code from the nested MESSAGE_TYPE enum.
 */
package com.rensabex.ble_mesh_plugin.listener

import com.belrinor.bluetoothmesh.adk.ErrorType

interface NetworkConnectionListener {
    fun connected()
    fun proxyConnected()
    fun connecting()
    fun disconnected()
    fun connectionErrorMessage(error: ErrorType)
    fun connectionMessage(messageType: MESSAGE_TYPE)

    /**
     * Fixed set of codes passed to connectionMessage.
     */
    enum class MESSAGE_TYPE {
        NO_NODE_IN_NETWORK,
        GATT_NOT_CONNECTED,
        GATT_PROXY_DISCONNECTED,
        GATT_ERROR_DISCOVERING_SERVICES,
        PROXY_SERVICE_NOT_FOUND,
        PROXY_CHARACTERISTIC_NOT_FOUND,
        PROXY_DESCRIPTOR_NOT_FOUND,
    }
}
