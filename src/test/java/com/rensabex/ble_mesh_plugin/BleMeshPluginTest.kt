/*
 * Drives the mesh plugin end to end through a Console.Session, which sends method calls on channel
 * ble_mesh_plugin and prints replies and events into out. call turns a reply line into its parsed
 * JSON value and hands back any other line, such as an error line, as plain text. map, list and
 * names cast that value or pick fields from it. Several calls act on whatever network and subnet
 * an earlier call selected, so each test depends on the order of its calls. importOffice loads the
 * OFFICE fixture and initialises it.
 */
package com.rensabex.ble_mesh_plugin

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.google.gson.Gson
import com.rensabex.ble_mesh_plugin.handlers.BluetoothStateReceiver
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh.JsonElement
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh.JsonModel
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh.JsonNode
import console.Console
import console.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The mesh jobs that need no radio, on channel ble_mesh_plugin as the registrant attaches it.
 */
@RunWith(RobolectricTestRunner::class)
class BleMeshPluginTest {
    private val out = ByteArrayOutputStream()
    private lateinit var session: Console.Session

    @Before
    fun start() {
        // Each test gets a new session writing into the out buffer, which the tests later search
        // for events.
        session = Console.Session(PrintStream(out)).start()
    }

    /** The reply's value, or the whole line when it is not a reply. */
    private fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val line = session.call("ble_mesh_plugin", method, args)
        val prefix = "reply ble_mesh_plugin $method "
        // A reply line reads "reply ble_mesh_plugin <method> <json>", so a getSequenceNumber reply
        // ending in 120 gives the number 120. An error line comes back whole, as in "error 01
        // Invalid input".
        return if (line.startsWith(prefix)) Json.parse(line.removePrefix(prefix)) else line
    }

    private fun map(method: String, args: Map<String, Any?>? = null) = call(method, args) as Map<*, *>

    private fun list(method: String, args: Map<String, Any?>? = null) = call(method, args) as List<*>

    private fun names(method: String, args: Map<String, Any?>? = null) = list(method, args).map { (it as Map<*, *>)["name"] }

    private fun importOffice() {
        assertEquals(true, map("importNetwork", mapOf("networkData" to OFFICE))["status"])
        // Import only stores the network; initialiseNetwork with its UUID makes it the network
        // that later calls act on.
        assertEquals(true, call("initialiseNetwork", mapOf("meshUUID" to OFFICE_UUID)))
        // getSubNetworks is called only for its effect, and its reply is not checked.
        call("getSubNetworks")
    }

    @Test
    fun networks() {
        val home = map("createNetwork", mapOf("networkName" to "Home"))["uuid"]
        importOffice()
        assertEquals(listOf("Home", "Office"), names("getNetworks"))
        // initialiseNetwork answers false both for a UUID that matches no network and for text
        // that is not a UUID.
        assertEquals(false, call("initialiseNetwork", mapOf("meshUUID" to "00000000-0000-0000-0000-000000000000")))
        assertEquals(false, call("initialiseNetwork", mapOf("meshUUID" to "not a uuid")))
        assertEquals(true, call("initialiseNetwork", mapOf("meshUUID" to home)))
        // renameNetwork takes no UUID: it renames Home, the network initialised just before.
        assertEquals(true, map("renameNetwork", mapOf("newNetworkName" to "Flat"))["status"])
        assertEquals(listOf("Flat", "Office"), names("getNetworks"))
        // deleteNetwork likewise removes the initialised network, Flat, leaving Office.
        assertEquals(true, map("deleteNetwork")["status"])
        assertEquals(listOf("Office"), names("getNetworks"))
        assertEquals(true, call("isNetKeyMatches"))
        assertEquals(true, call("clearLocalDB"))
        assertEquals(emptyList<Any>(), call("getNetworks"))
    }

    @Test
    fun subnets() {
        val home = map("createNetwork", mapOf("networkName" to "Home"))["uuid"] as String
        val floor1 = map("createSubNetwork", mapOf("name" to "Floor 1"))
        val floor2 = map("createSubNetwork", mapOf("name" to "Floor 2"))
        // The first subnet of a network is primary, and later ones are not.
        assertEquals(listOf(true, false), listOf(floor1["isPrimary"], floor2["isPrimary"]))
        assertEquals("error 01 Network with same name exists", call("createSubNetwork", mapOf("name" to "Floor 2")))
        assertEquals(listOf(floor1, floor2), call("getSubNetworks"))
        assertEquals(floor1, call("getSubNetworkDetails", mapOf("netKey" to floor1["netKey"])))
        // A well-formed key that no subnet holds gives error 03, and an empty key gives error 01.
        assertEquals("error 03 Subnet not found", call("getSubNetworkDetails", mapOf("netKey" to "00".repeat(16))))
        assertEquals("error 01 Invalid input", call("getSubNetworkDetails", mapOf("netKey" to "")))
        // The rename applies to Floor 1, the subnet last found by getSubNetworkDetails; the two
        // failed lookups did not change that.
        assertEquals("Ground floor", map("renameSubNetwork", mapOf("name" to "Ground floor"))["name"])
        assertEquals(listOf("Ground floor", "Floor 2"), names("getSubNetworks"))
        // a subnet of no node: the proxy connection fails with an error event
        session.listen("com.rensabex.mesh/ble_mesh_device_connection_state", null)
        // The call itself answers true, and the failure shows only as the event printed to out.
        assertEquals(true, call("connectProvisionedNode", mapOf("nodeUUID" to LAMP_1)))
        assertTrue(out.toString().contains("\"status\":\"Could not connect to the device\""))
        // the client's own subnet creation takes the network of the UUID, or none
        val client = SiLabsBleMeshClient(session.context).apply { init(); getNetwork() }
        // createSubNetWork returns null when no network has the given UUID.
        assertEquals(null, client.createSubNetWork("00000000-0000-0000-0000-000000000000", "Floor 3"))
        assertEquals("Floor 3", client.createSubNetWork(home, "Floor 3")?.name)
    }

    @Test
    fun groups() {
        call("createNetwork", mapOf("networkName" to "Home"))
        call("createSubNetwork", mapOf("name" to "Floor 1"))
        val ceiling = map("createGroup", mapOf("name" to "Ceiling"))
        val wall = map("createGroup", mapOf("name" to "Wall"))
        assertEquals(listOf(0xC000, 0xC001), listOf(ceiling["address"], wall["address"]))
        // Both groups were created in the same subnet, and they share one application key.
        assertEquals(ceiling["appKey"], wall["appKey"])
        assertEquals("error 01 Invalid input", call("createGroup", mapOf("name" to "")))
        assertEquals(listOf("Ceiling", "Wall"), names("getGroups"))
        assertEquals(emptyList<Any>(), call("getEmptyGroups"))
        assertEquals(wall, call("getGroupInfo", mapOf("address" to 0xC001)))
        // 0xD000 names no group here, so the lookup is refused as invalid input.
        assertEquals("error 01 Invalid input", call("getGroupInfo", mapOf("address" to 0xD000)))
        assertEquals(true, call("renameGroup", mapOf("address" to 0xC001, "groupName" to "Window")))
        assertEquals(true, map("deleteGroup", mapOf("address" to 0xC000))["status"])
        assertEquals(listOf("Window"), names("getGroups"))
        // With Ceiling gone, 0xC000 is the lowest free address, and it goes to the new group.
        assertEquals(0xC000, map("createGroup", mapOf("name" to "Desk"))["address"])
    }

    @Test
    fun nodesOfAnImportedNetwork() {
        importOffice()
        // NET_KEY_0 lists both lamps and NET_KEY_1 lists only Lamp 2, matching the node subnet
        // lists in OFFICE.
        assertEquals(setOf("Lamp 1", "Lamp 2"), names("getNodesInSubnet", mapOf("netKey" to NET_KEY_0)).toSet())
        assertEquals(listOf("Lamp 2"), names("getNodesInSubnet", mapOf("netKey" to NET_KEY_1)))
        // Lamp 2 is counted once for each of its two subnets, which gives three entries.
        assertEquals(listOf("Lamp 1", "Lamp 2", "Lamp 2"), names("getAllTheNodesFromDB").sortedBy { "$it" })
        // Lamp 1 is not in the subnet of NET_KEY_1, so asking for it there is invalid input.
        assertEquals("error 01 Invalid input", call("getNodeInfo", mapOf("nodeUUID" to LAMP_1, "netKey" to NET_KEY_1)))
        val lamp1 = map("getNodeInfo", mapOf("nodeUUID" to LAMP_1, "netKey" to NET_KEY_0))
        // Lamp 1 has address 2, one element, and the groups 0xC000 and 0xC001 set in OFFICE.
        assertEquals(listOf(2, 1, listOf(0xC000, 0xC001)), listOf(lamp1["address"], lamp1["elements"], lamp1["groups"]))
        assertEquals(true, map("renameNode", mapOf("nodeUUID" to LAMP_1, "newNodeName" to "Desk lamp"))["status"])
        // A UUID that matches no node gives status false rather than an error line.
        assertEquals(false, map("renameNode", mapOf("nodeUUID" to "99".repeat(16), "newNodeName" to "x"))["status"])
        assertEquals("Desk lamp", map("getNodeInfo", mapOf("nodeUUID" to LAMP_1, "netKey" to NET_KEY_0))["name"])
    }

    @Test
    fun exportThenImportBringsTheNetworkBack() {
        importOffice()
        call("getSubNetworkDetails", mapOf("netKey" to NET_KEY_0))
        // Takes a snapshot of every listing, to compare after the export is imported back.
        val before = listOf(call("getNetworks"), call("getSubNetworks"), call("getGroups"), call("getAllTheNodesFromDB"))
        val exported = map("exportNetwork")["message"] as String
        // The key export contains the second subnet's net key.
        assertTrue(map("exportNetworkKeys")["message"].toString().contains(NET_KEY_1))
        assertEquals(true, call("clearLocalDB"))
        // With the database cleared there is nothing to export, so the status is false.
        assertEquals(false, map("exportNetwork")["status"])
        assertEquals(true, map("importNetwork", mapOf("networkData" to exported))["status"])
        // Importing the same network a second time is refused.
        assertEquals(false, map("importNetwork", mapOf("networkData" to exported))["status"])
        // These are the same selection steps as before the export, so the listings are taken in
        // the same state.
        call("initialiseNetwork", mapOf("meshUUID" to OFFICE_UUID))
        call("getSubNetworks")
        call("getSubNetworkDetails", mapOf("netKey" to NET_KEY_0))
        assertEquals(before, listOf(call("getNetworks"), call("getSubNetworks"), call("getGroups"), call("getAllTheNodesFromDB")))
    }

    @Test
    fun importRefusesBadDataAndKeepsNothingOfIt() {
        fun import(json: String?) = map("importNetwork", mapOf("networkData" to json))
        // Null data is refused before any parsing, with its own message.
        assertEquals("Invalid network data", import(null)["message"])
        assertEquals(false, import("{")["status"])
        // Replacing the UUID with text that is not a UUID puts the bad value in the message.
        assertEquals("Invalid meshUUID office", import(OFFICE.replace(OFFICE_UUID, "office"))["message"])
        // Shortening the key at application key index 1 to two bytes fails the 16-byte check.
        assertEquals("Not 16 bytes of hex: B0B0", import(OFFICE.replace("B0".repeat(16), "B0B0"))["message"])
        // Renumbering application key 1 to 2 leaves the Stairs group, address 49154 or 0xC002,
        // pointing at a key index that no longer exists.
        assertEquals("Group 49154: no application key 1", import(OFFICE.replace("\"index\":1,\"key\":\"B0", "\"index\":2,\"key\":\"B0"))["message"])
        // None of the refused imports left a network behind.
        assertEquals(emptyList<Any>(), call("getNetworks"))
    }

    @Test
    fun ivIndexAndSequenceNumber() {
        val noNetwork = listOf("getSequenceNumber", "getCurrentIvIndex", "updateIVIndex", "setIvIndexTestMode", "setRecoveryModeEnabled")
        // With no network, the numbers come back as -1 and the switches as false.
        assertEquals(listOf(-1, -1, false, false, false), noNetwork.map { call(it) })
        importOffice()
        // 120 is the sequence number written into OFFICE.
        assertEquals(120, call("getSequenceNumber"))
        assertEquals(0, call("getCurrentIvIndex"))
        // The first update is accepted and raises the IV index from 0 to 1.
        assertEquals(true, call("updateIVIndex"))
        assertEquals(1, call("getCurrentIvIndex"))
        // an IV update in progress refuses a second one
        assertEquals(false, call("updateIVIndex"))
        assertEquals(true, call("setIvIndexTestMode", mapOf("isTestMode" to true)))
        assertEquals(true, call("setRecoveryModeEnabled", mapOf("isRecoveryMode" to true)))
        // Enabling recovery mode answers true, and disabling it answers false.
        assertEquals(false, call("setRecoveryModeEnabled", mapOf("isRecoveryMode" to false)))
        // an older export brings the network back, not its lower sequence number
        val older = (map("exportNetwork")["message"] as String).replace("\"sequenceNumber\":120", "\"sequenceNumber\":100")
        assertEquals(true, map("deleteNetwork")["status"])
        assertEquals(true, map("importNetwork", mapOf("networkData" to older))["status"])
        assertEquals(120, call("getSequenceNumber"))
    }

    @Test
    fun bluetoothStateEvents() {
        session.listen("com.rensabex.mesh/bluetooth_state", null)
        session.bluetooth(false)
        session.bluetooth(true)
        val events = out.toString().lines().filter { it.startsWith("event") }.map { it.substringAfterLast(' ') }
        // The two state changes yield three events, with an extra false ahead of them.
        assertEquals(listOf("{\"status\":false}", "{\"status\":false}", "{\"status\":true}"), events)
        // a listener may leave in its own callback
        val receiver = BluetoothStateReceiver()
        var heard = 0
        receiver.addListener(object : BluetoothStateReceiver.BluetoothStateListener {
            override fun onBluetoothStateChanged(enabled: Boolean) { heard++; receiver.removeListener(this) }
        })
        val on = Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
        // The listener removed itself during the first broadcast, so the second broadcast reaches
        // no one and heard stays at 1.
        repeat(2) { receiver.onReceive(session.context, on) }
        assertEquals(1, heard)
    }

    companion object {
        /**
         * These fixed values are shared with MeshDataModelTest, which imports OFFICE too.
         */
        const val OFFICE_UUID = "3f1c6a52-5d0e-4b8a-9a61-0c2f7e4d8b10"
        const val NET_KEY_0 = "00112233445566778899AABBCCDDEEFF"
        const val NET_KEY_1 = "0F1E2D3C4B5A69788796A5B4C3D2E1F0"
        const val LAMP_1 = "11111111222222223333333344444444"

        /**
         * Each model passes its bind list twice, in the third and fifth places, with 1551 and
         * 0x1111 fixed.
         */
        private fun model(bind: List<Int>, publish: Int) = JsonModel(1551, 0x1111, bind, publish, bind)

        /** Two subnets, three groups and two nodes; Lamp 2 is in both subnets. */
        val OFFICE: String = Gson().toJson(JsonMesh(
            OFFICE_UUID, "Office", 120,
            listOf(JsonMesh.JsonNetKey("Floor 1", 0, NET_KEY_0), JsonMesh.JsonNetKey("Floor 2", 1, NET_KEY_1)),
            listOf(JsonMesh.JsonAppKey(0, "A0".repeat(16)), JsonMesh.JsonAppKey(1, "B0".repeat(16))),
            listOf(
                JsonMesh.JsonGroup("Desks", 0xC000, 0, 0), JsonMesh.JsonGroup("Corridor", 0xC001, 0, 0),
                JsonMesh.JsonGroup("Stairs", 0xC002, 1, 1)
            ),
            listOf(
                JsonNode(LAMP_1, "Lamp 1", 2, "D0".repeat(16), 3, true, listOf(0), listOf(0xC000, 0xC001),
                    listOf(JsonElement(0, 2, listOf(model(listOf(0xC000, 0xC001), 0xC000))))),
                JsonNode("55".repeat(16), "Lamp 2", 3, "E0".repeat(16), 2, false, listOf(0, 1), listOf(0xC000, 0xC002),
                    listOf(JsonElement(0, 3, listOf(model(listOf(0xC000), 0xC000))), JsonElement(1, 4, emptyList())))
            )
        ))
    }
}
