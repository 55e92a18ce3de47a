/*
 * Converts mesh network structure between JSON and the BluetoothMesh singleton's state. Import
 * parses the JSON with Gson, saves the IV index and sequence number, runs JsonImporter, then
 * reinitializes the first network and restores the sequence number. Export is left to
 * JsonExporter, and key export wraps the first network in a set for ExportKeys.
 */
package com.rensabex.ble_mesh_plugin.manager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.rensabex.ble_mesh_plugin.manager.export.JsonExporter
import com.rensabex.ble_mesh_plugin.manager.export.JsonImporter
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh
import com.belrinor.bluetoothmesh.adk.BluetoothMesh
import com.belrinor.bluetoothmesh.adk.BluetoothMeshException
import com.belrinor.bluetoothmesh.adk.configuration_control.iv_index.IvIndexControl
import com.belrinor.bluetoothmesh.adk.data_model.network.Network
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkInitializeException
import com.belrinor.bluetoothmesh.adk.export_data.ExportKeys
import com.belrinor.bluetoothmesh.adk.export_data.ExportKeysException
import com.belrinor.bluetoothmesh.adk.importer.ImportException

class ImportExportManager {

    @Throws(NetworkInitializeException::class, JsonSyntaxException::class, ImportException::class)
    fun importMeshStructure(networkData: String) {
        // Malformed JSON throws JsonSyntaxException here, before any stack state is touched.
        val mesh = Gson().fromJson(networkData, JsonMesh::class.java)

        // IV index and sequence number from before the import are carried over
        val oldIvIndex = IvIndexControl().value
        // The sequence number is the imported one, or the stack's when that is higher, so numbers
        // already sent are not sent again.
        val seqNr = maxOf(mesh.sequenceNumber, BluetoothMesh.getInstance().sequenceNumber)

        // The IV index and sequence number are read above this call, so they hold the values from
        // before the import.
        JsonImporter(mesh).import()

        // first() throws NoSuchElementException if the stack holds no network after the import.
        val network = BluetoothMesh
            .getInstance()
            .networks
            .first()
        BluetoothMesh
            .getInstance()
            .initializeNetwork(
                network,
                0,
                oldIvIndex
            )

        // Assigned after initializeNetwork, so the maximum computed above is the value left in
        // place.
        BluetoothMesh.getInstance().sequenceNumber = seqNr
    }

    @Throws(BluetoothMeshException::class)
    fun exportMeshStructure(): String {
        return JsonExporter().export()
    }

    @Throws(ExportKeysException::class)
    fun prepareKeys(): String {
        val network = BluetoothMesh
            .getInstance()
            .networks
            .first()
        // Holds only the first network, since ExportKeys takes a set.
        val networks = HashSet<Network>(1)
        networks.add(network)

        return ExportKeys(networks).export()
    }
}
