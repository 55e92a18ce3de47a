/*
 * Builds the ordered maps the method channel sends back for nodes, subnets and plain status
 * replies. linkedMapOf keeps the keys in the order they are written, and every key or UUID goes
 * through Converter.getHexValueNoSpace, so it arrives as upper-case hex with no spaces.
 */
package com.rensabex.ble_mesh_plugin.util

import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet

/**
 * Maps of the replies the channel sends; keys and UUIDs as hex without spaces.
 */
object PluginResponseConverter {
    /**
     * Groups are listed by address and subnets by their net key hex, so a node in two subnets
     * gives two keys here.
     */
    fun convertNodeDataMap(node: Node): Map<String, Any> = linkedMapOf(
        "uuid" to Converter.getHexValueNoSpace(node.uuid),
        "name" to node.name,
        "address" to node.primaryElementAddress,
        "elements" to node.elements.size,
        "subnets" to node.subnets.map { Converter.getHexValueNoSpace(it.netKey.key) },
        "groups" to node.groups.map { it.address },
        "configComplete" to node.nodeSettings.isConfigComplete
    )

    fun convertSubNetworkToMap(subnet: Subnet): Map<String, Any> = linkedMapOf(
        "name" to subnet.name,
        "parent" to subnet.network.name,
        "isPrimary" to subnet.isPrimary,
        "netKey" to Converter.getHexValueNoSpace(subnet.netKey.key)
    )

    fun generateGenericResponse(status: Boolean, message: String?): Map<String, Any?> =
        linkedMapOf("status" to status, "message" to message)
}
