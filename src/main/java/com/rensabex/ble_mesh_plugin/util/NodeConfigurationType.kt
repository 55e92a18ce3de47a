/*
 * Enumerates node configuration kinds, ending with an UNKNOWN value.
 */
package com.rensabex.ble_mesh_plugin.util

enum class NodeConfigurationType {
    PROVISION,
    PROXY,
    DEVICE_COMPOSITION_DATA,
    NODE_IDENTITY,
    SECURE_BEACON,
    RELAY,
    RETRANSMISSION,
    FRIEND,
    UNKNOWN
}
