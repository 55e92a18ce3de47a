/*
 * Serializes the first network of the mesh singleton to JSON with Gson. Net keys come from its
 * subnets, and application keys and groups from the groups of all subnets. Nodes are written with
 * their elements and each element's vendor models only. When there is no network at all, an
 * exception is thrown.
 */
package com.rensabex.ble_mesh_plugin.manager.export

import com.google.gson.Gson
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh
import com.rensabex.ble_mesh_plugin.util.Converter.getHexValueNoSpace
import com.belrinor.bluetoothmesh.adk.BluetoothMesh
import com.belrinor.bluetoothmesh.adk.BluetoothMeshException

/**
 * The first network, with its keys, groups and nodes, as JsonMesh text.
 */
class JsonExporter {
    @Throws(BluetoothMeshException::class)
    fun export(): String {
        val bluetoothMesh = BluetoothMesh.getInstance()
        // An exception is thrown rather than an empty document when no network exists.
        val network = bluetoothMesh.networks.firstOrNull() ?: throw BluetoothMeshException("No network to export")
        // A group appears once per subnet that lists it; groups are not de-duplicated.
        val groups = network.subnets.flatMap { it.groups }
        // A node in two subnets appears in both lists, so it is kept once, by the first entry with
        // its hex UUID.
        val nodes = network.subnets.flatMap { it.nodes }.distinctBy { getHexValueNoSpace(it.uuid) }
        // Application keys are de-duplicated by key index because several groups can share one
        // key. Features are null when the node has no composition data.
        return Gson().toJson(JsonMesh(
            network.uuid.toString(),
            network.name,
            bluetoothMesh.sequenceNumber,
            network.subnets.map { JsonMesh.JsonNetKey(it.name, it.netKey.keyIndex, getHexValueNoSpace(it.netKey.key)) },
            groups.distinctBy { it.appKey.keyIndex }.map { JsonMesh.JsonAppKey(it.appKey.keyIndex, getHexValueNoSpace(it.appKey.key)) },
            groups.map { JsonMesh.JsonGroup(it.name, it.address, it.subnet.netKey.keyIndex, it.appKey.keyIndex) },
            nodes.map { node ->
                JsonMesh.JsonNode(
                    getHexValueNoSpace(node.uuid), node.name, node.primaryElementAddress, getHexValueNoSpace(node.deviceKey),
                    node.deviceCompositionData?.features, node.nodeSettings.isConfigComplete,
                    node.subnets.map { it.netKey.keyIndex }, node.groups.map { it.address },
                    node.elements.map { element ->
                        JsonMesh.JsonElement(element.index, element.address, element.vendorModels.map { model ->
                            JsonMesh.JsonModel(
                                model.vendorCompanyIdentifier, model.vendorAssignedModelIdentifier,
                                model.boundGroups.map { it.address }, model.modelSettings.publish.address.value,
                                model.modelSettings.subscriptions.map { it.value }
                            )
                        })
                    }
                )
            }
        ))
    }
}
