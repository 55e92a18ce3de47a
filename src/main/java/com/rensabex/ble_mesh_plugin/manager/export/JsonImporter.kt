package com.rensabex.ble_mesh_plugin.manager.export

import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh
import com.rensabex.ble_mesh_plugin.util.Converter
import com.belrinor.bluetoothmesh.adk.data_model.dcd.DeviceCompositionData
import com.belrinor.bluetoothmesh.adk.data_model.model.Address
import com.belrinor.bluetoothmesh.adk.importer.ImportException
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.AppKeyImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.NetKeyImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.VendorModelImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings

/**
 * Adds the network of a JsonMesh, as it was exported: same UUID, keys, groups and nodes.
 */
class JsonImporter(private val mesh: JsonMesh) {

    @Throws(ImportException::class)
    fun import() {
        val bluetoothMesh = BluetoothMeshImpl.getInstance()
        val uuid = mesh.meshUUID?.let { Converter.stringToUuid(it) } ?: throw ImportException("Invalid meshUUID ${mesh.meshUUID}")
        if (bluetoothMesh.networks.any { it.uuid == uuid }) {
            throw ImportException("The network $uuid exists")
        }
        val network = NetworkImpl(uuid, mesh.meshName ?: "")
        val subnets = mesh.netKeys.orEmpty().associate {
            it.index to SubnetImpl(it.name ?: "", it.index == 0, NetKeyImpl(it.index, bytes(it.key, 16)), network)
        }
        if (subnets.isEmpty()) {
            throw ImportException("No network key")
        }
        network.subnetsImpl.addAll(subnets.values)
        val appKeys = mesh.appKeys.orEmpty().associate { it.index to AppKeyImpl(it.index, bytes(it.key, 16)) }
        mesh.groups.orEmpty().forEach {
            val subnet = subnets[it.netKeyIndex] ?: throw ImportException("Group ${it.address}: no network key ${it.netKeyIndex}")
            val appKey = appKeys[it.appKeyIndex] ?: throw ImportException("Group ${it.address}: no application key ${it.appKeyIndex}")
            subnet.groupsImpl.add(GroupImpl(it.name ?: "", appKey, it.address, subnet))
        }
        mesh.nodes.orEmpty().forEach { node(it, network, subnets) }
        try {
            bluetoothMesh.addNetwork(network)
        } catch (e: DatabaseException) {
            throw ImportException(e)
        }
    }

    private fun node(json: JsonMesh.JsonNode, network: NetworkImpl, subnets: Map<Int, SubnetImpl>) {
        val elements = json.elements.orEmpty().map { jsonElement ->
            ElementImpl(jsonElement.index, jsonElement.address).also { element ->
                jsonElement.models.orEmpty().forEach { element.vendorModelsImpl.add(model(it, network)) }
            }
        }
        val node = NodeImpl(
            bytes(json.uuid, 16), json.name ?: "", json.unicastAddress, bytes(json.deviceKey, 16),
            elements.toTypedArray(), json.features?.let { DeviceCompositionData(it) }
        )
        node.nodeSettings.isConfigComplete = json.configComplete
        json.netKeys.orEmpty().forEach {
            val subnet = subnets[it] ?: throw ImportException("Node ${json.uuid}: no network key $it")
            node.subnetsImpl.add(subnet)
            subnet.nodesImpl.add(node)
        }
        json.groups.orEmpty().forEach { address -> network.findGroup(address)?.let { node.groupsImpl.add(it) } }
    }

    private fun model(json: JsonMesh.JsonModel, network: NetworkImpl) = VendorModelImpl(json.companyId, json.modelId).also { model ->
        json.bind.orEmpty().forEach { address -> network.findGroup(address)?.let { model.boundGroupsImpl.add(it) } }
        network.findGroup(json.publish)?.let { model.modelSettings.publish = PublicationSettings(it) }
        json.subscribe.orEmpty().forEach { model.modelSettings.subscriptions.add(Address(it)) }
    }

    private fun bytes(hex: String?, size: Int): ByteArray {
        val bytes = runCatching { Converter.hexStringToByteArray(hex!!) }.getOrNull()
        return if (bytes?.size == size) bytes else throw ImportException("Not $size bytes of hex: $hex")
    }
}
