package com.rensabex.ble_mesh_plugin

import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys
import com.belrinor.bluetoothmesh.adk_low.Stack
import com.google.gson.Gson
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.A
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.A_UUID
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.B
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.B_UUID
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.CHARACTERISTIC
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.HOME_KEY
import com.rensabex.ble_mesh_plugin.MeshRadioTest.Companion.SERVICE
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh
import console.Console
import console.MeshNode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.PrintStream

/**
 * The mesh jobs over the proxy connection, on channel ble_mesh_plugin as the registrant attaches it;
 * then the rules they rest on. The network House is imported: on the ground floor A, B and E (which
 * has not reported its composition data yet), C on both floors, D upstairs only; the stand-in nodes
 * are in range, and the app is connected through A.
 */
@RunWith(RobolectricTestRunner::class)
class MeshConfigTest : MeshSessionTest() {
    @Before
    fun start() {
        session = Console.Session(PrintStream(out)).start()
        node(A, A_UUID, "netKey" to HOME_KEY, "unicastAddress" to 2)
        node(B, B_UUID, "netKey" to HOME_KEY, "unicastAddress" to 3)
        node(C, C_UUID, "netKey" to HOME_KEY, "netKeys" to mapOf("1" to UP_KEY), "unicastAddress" to 16)
        node(D, D_UUID, "netKey" to UP_KEY, "keyIndex" to 1, "unicastAddress" to 17)
        node(E, E_UUID, "netKey" to HOME_KEY, "unicastAddress" to 4)
        assertEquals(true, map("importNetwork", mapOf("networkData" to HOUSE))["status"])
        call("initialiseNetwork", mapOf("meshUUID" to HOUSE_UUID))
        call("getSubNetworkDetails", mapOf("netKey" to HOME_KEY))
        call("connectProvisionedNode", mapOf("nodeUUID" to A_UUID))
        session.idle(1500)
    }

    private fun standIn(address: String) = MeshNode.inRange.first { it.address == address }.models[0]

    private fun MeshNode.Model.publishesTo() = (publication[0].toInt() and 0xFF) or (publication[1].toInt() and 0xFF shl 8)

    private fun bind(uuid: String, group: Int, method: String = "bindNodeToGroup") =
        map(method, mapOf("nodeUUID" to uuid, "address" to group))["status"]

    private fun groupNodes(group: Int) = (map("getGroupInfo", mapOf("address" to group))["nodes"] as List<*>).map { (it as Map<*, *>)["uuid"] }

    /** The model of the node in the exported network: bound groups, publication, subscriptions. */
    private fun exported(uuid: String): List<Any?> {
        val mesh = Gson().fromJson(map("exportNetwork")["message"] as String, JsonMesh::class.java)
        val model = mesh.nodes!!.first { it.uuid == uuid }.elements!![0].models!![0]
        return listOf(model.bind, model.publish, model.subscribe)
    }

    /** DeviceConfigManager's chain; the node's composition data gives the database its vendor model. */
    @Test
    fun configureNode() {
        session.listen(CONFIG, null)
        assertEquals(mapOf("message" to "Proxy enabled successfully", "status" to true), call("configureNode", mapOf("nodeUUID" to E_UUID)))
        session.idle(500)
        assertEquals(CONFIGURATION, events(CONFIG).map { it["configType"] to it["result"] })
        val saved = File(RuntimeEnvironment.getApplication().filesDir, "bluetooth_mesh.json").readText()
        assertEquals("true", Regex(""""name":"Lamp 4".*?"nodeSettings":\{"configComplete":(\w+)""").find(saved)!!.groupValues[1])
        assertEquals(true, map("getNodeInfo", mapOf("nodeUUID" to E_UUID, "netKey" to HOME_KEY))["configComplete"])
        call("createGroup", mapOf("name" to "Ceiling"))
        assertEquals(true, bind(E_UUID, GROUP))
    }

    /** Each answer is the node's own state. */
    @Test
    fun nodeBehaviour() {
        val b = MeshNode.inRange.first { it.address == B }
        b.proxy = 0
        b.nodeIdentity = false
        val node = mapOf("nodeUUID" to B_UUID, "netKey" to HOME_KEY)
        assertEquals(false, call("checkProxyStatus", node))
        assertEquals(true, call("enableNodeIdentity", node))
        assertEquals(true, b.nodeIdentity)
        assertEquals(false, call("getSNBStatus", node))
        assertEquals(true, call("enableSNB", node))
        assertEquals(true, call("getSNBStatus", node))
        assertEquals(false, call("disableSNB", node))
        assertEquals(0, b.beacon)
    }

    /** Bound nodes publish and subscribe to the group; unbound, they lose the group's key; a deleted group's nodes too. */
    @Test
    fun bindNodeToGroup() {
        call("createGroup", mapOf("name" to "Ceiling"))
        assertEquals(true, bind(A_UUID, GROUP))
        assertEquals(true, bind(B_UUID, GROUP))
        assertEquals(listOf(A_UUID, B_UUID), groupNodes(GROUP))
        for (node in listOf(A, B)) {
            assertEquals(listOf(setOf(0), GROUP, setOf(GROUP)), standIn(node).let { listOf(it.appKeys, it.publishesTo(), it.subscriptions) })
        }
        assertEquals(listOf(listOf(GROUP), GROUP, listOf(GROUP)), exported(A_UUID))
        assertEquals(true, bind(A_UUID, GROUP, "unbindNodeFromGroup"))
        assertEquals(listOf(B_UUID), groupNodes(GROUP))
        assertEquals(listOf(emptySet<Int>(), 0, emptySet<Int>()), standIn(A).let { listOf(it.appKeys, it.publishesTo(), it.subscriptions) })
        assertEquals(emptySet<Int>(), MeshNode.inRange.first { it.address == A }.appKeys.keys)
        assertEquals(mapOf("message" to "Deleted successfully", "status" to true), call("deleteGroup", mapOf("address" to GROUP)))
        assertEquals(emptySet<Int>(), MeshNode.inRange.first { it.address == B }.appKeys.keys)
        assertEquals(emptyList<Any>(), call("getGroups"))
    }

    /** A second subscription to a group is answered at once; a node needs the group's key to publish to it. */
    @Test
    fun subscribeAndPublish() {
        call("createGroup", mapOf("name" to "Ceiling"))
        call("createGroup", mapOf("name" to "Wall"))
        val wall = mapOf("nodeUUID" to B_UUID, "groupAddress" to WALL)
        assertEquals(true, call("subscribeToGroup", wall))
        assertEquals(true, call("subscribeToGroup", wall))
        assertEquals(setOf(WALL), standIn(B).subscriptions)
        assertEquals(true, call("unSubscribeToGroup", wall))
        assertEquals(emptySet<Int>(), standIn(B).subscriptions)
        bind(B_UUID, GROUP)
        assertEquals(true, call("publishToGroup", wall))
        assertEquals(WALL, standIn(B).publishesTo())
        assertEquals(false, call("publishToGroup", mapOf("nodeUUID" to A_UUID, "groupAddress" to WALL)))
        assertEquals(0, standIn(A).publishesTo())
    }

    /** The vendor messages reach each node bound to the group, under the app's company identifier. */
    @Test
    fun groupMessages() {
        call("createGroup", mapOf("name" to "Ceiling"))
        bind(A_UUID, GROUP)
        bind(B_UUID, GROUP)
        assertEquals(true, call("groupBlink", mapOf("address" to GROUP)))
        assertEquals(true, call("applyProfileToGroup", mapOf("address" to GROUP, "profile_data" to "0A0B0C")))
        session.idle(100)
        for (node in listOf(A, B)) {
            printed("meshNode $node vendor message to c000: opcode 03 company 1551")
            printed("meshNode $node vendor message to c000: opcode 04 company 1551 payload 0a0b0c")
        }
        assertEquals(true, call("connectAndBlink", mapOf("serviceUUID" to SERVICE, "charUUID" to CHARACTERISTIC, "data" to "01", "macAddress" to A)))
        printed("meshNode $A got $CHARACTERISTIC 01")
        // connected through A, then over a group of C only: C, not B that advertises first
        call("createGroup", mapOf("name" to "Wall"))
        bind(C_UUID, WALL)
        assertEquals(true, call("initiateMeshConnectionOverGroup", mapOf("address" to WALL)))
        session.idle(1500)
        assertEquals(C_UUID, call("isNetworkConnected"))
    }

    /**
     * Remotely the node is reset, then leaves the database, and the app disconnects: no message
     * reaches a node then. Locally the node only leaves the database.
     */
    @Test
    fun deleteNode() {
        val remote = mapOf("nodeUUID" to B_UUID, "netKey" to HOME_KEY, "isLocallyDelete" to false)
        assertEquals(mapOf("status" to true), call("deleteNode", remote))
        session.idle(200)
        printed("meshNode $B reset: unprovisioned ${B_UUID.lowercase()}")
        assertEquals("error 385 No proxy connection", call("enableSNB", mapOf("nodeUUID" to A_UUID)))
        assertEquals(mapOf("status" to true), call("deleteNode", mapOf("nodeUUID" to E_UUID, "netKey" to HOME_KEY, "isLocallyDelete" to true)))
        assertEquals(listOf(A_UUID, C_UUID), (call("getNodesInSubnet", mapOf("netKey" to HOME_KEY)) as List<*>).map { (it as Map<*, *>)["uuid"] as String }.sorted())
        assertEquals(setOf(0), MeshNode.inRange.first { it.address == E }.netKeys.keys)
    }

    /**
     * Through D, upstairs only, the proxy: C leaves the subnet, D is reset, last, or C could not be
     * reached; then the subnet and its key go.
     */
    @Test
    fun deleteSubnet() {
        upstairsThroughD()
        call("getSubNetworkDetails", mapOf("netKey" to HOME_KEY))
        assertEquals(mapOf("message" to "Removed Successfully", "status" to true), call("deleteSubnet", mapOf("netKey" to UP_KEY)))
        session.idle(200)
        printed("meshNode $D reset: unprovisioned ${D_UUID.lowercase()}")
        assertEquals(setOf(0), MeshNode.inRange.first { it.address == C }.netKeys.keys)
        assertEquals(listOf(HOME_KEY), map("getNodeInfo", mapOf("nodeUUID" to C_UUID, "netKey" to HOME_KEY))["subnets"])
        assertEquals(listOf("Ground floor"), (call("getSubNetworks") as List<*>).map { (it as Map<*, *>)["name"] })
        assertEquals(1L, StackKeys.getInstance().getNumberOfKeys(Stack.MESH_CRYPTO_KEY_TYPE.NET))
    }

    /** A node that does not answer times out; once every job has ended the removal fails once, and the subnet stays with it. */
    @Test
    fun subnetRemovalTimeout() {
        upstairsThroughD()
        MeshNode.inRange.removeIf { it.address == C }
        assertEquals(false, map("deleteSubnet", mapOf("netKey" to UP_KEY))["status"])
        session.idle(200)
        printed("meshNode $D reset: unprovisioned ${D_UUID.lowercase()}")
        assertEquals(listOf(C_UUID), (call("getNodesInSubnet", mapOf("netKey" to UP_KEY)) as List<*>).map { (it as Map<*, *>)["uuid"] })
        assertEquals(2, (call("getSubNetworks") as List<*>).size)
    }

    private fun upstairsThroughD() {
        call("getSubNetworkDetails", mapOf("netKey" to UP_KEY))
        call("connectProvisionedNode", mapOf("nodeUUID" to D_UUID))
        session.idle(1500)
    }

    /**
     * A node's second group: it publishes to a new nameless group, which the members of both its
     * groups subscribe to; out of that group again, the nameless group goes and it publishes to the
     * one left.
     */
    @Test
    fun overlappingPublication() {
        call("createGroup", mapOf("name" to "Ceiling"))
        call("createGroup", mapOf("name" to "Wall"))
        bind(A_UUID, GROUP)
        bind(B_UUID, GROUP)
        assertEquals(true, bind(A_UUID, WALL))
        assertEquals(listOf(DUMMY), (call("getEmptyGroups") as List<*>).map { (it as Map<*, *>)["address"] })
        assertEquals(DUMMY, standIn(A).publishesTo())
        assertEquals(setOf(GROUP, DUMMY, WALL), standIn(A).subscriptions)
        assertEquals(setOf(GROUP, DUMMY), standIn(B).subscriptions)
        assertEquals(listOf(listOf(GROUP, WALL), DUMMY, listOf(GROUP, DUMMY, WALL)), exported(A_UUID))
        assertEquals(true, bind(A_UUID, WALL, "unbindNodeFromGroup"))
        assertEquals(emptyList<Any>(), call("getEmptyGroups"))
        assertEquals(GROUP, standIn(A).publishesTo())
        assertEquals(setOf(GROUP), standIn(A).subscriptions)
        assertEquals(setOf(GROUP), standIn(B).subscriptions)
    }

    /** A node in two groups that publishes to a named one leaves a group as it would leave its only one. */
    @Test
    fun unbindWithoutNamelessGroup() {
        call("createGroup", mapOf("name" to "Ceiling"))
        call("createGroup", mapOf("name" to "Wall"))
        bind(A_UUID, GROUP)
        bind(A_UUID, WALL)
        assertEquals(true, call("publishToGroup", mapOf("nodeUUID" to A_UUID, "groupAddress" to WALL)))
        assertEquals(true, bind(A_UUID, GROUP, "unbindNodeFromGroup"))
        assertEquals(listOf(listOf(WALL), WALL, listOf(DUMMY, WALL)), exported(A_UUID))
    }

    companion object {
        const val C = "00:1B:10:00:00:03"
        const val D = "00:1B:10:00:00:04"
        const val E = "00:1B:10:00:00:06"
        const val C_UUID = "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"
        const val D_UUID = "D0D0D0D0D0D0D0D0D0D0D0D0D0D0D0D0"
        const val E_UUID = "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF"
        const val UP_KEY = "102132435465768798A9BACBDCEDFE0F"
        const val HOUSE_UUID = "7c0e5a1f-3b2d-4e6f-8a9b-0c1d2e3f4a5b"
        const val GROUP = 0xC000
        const val WALL = 0xC001
        const val DUMMY = 0xC002

        private fun node(uuid: String, address: Int, netKeys: List<Int>, models: Boolean = true) = JsonMesh.JsonNode(
            uuid, "Lamp $address", address, uuid, 3, false, netKeys, emptyList(),
            listOf(JsonMesh.JsonElement(0, address, if (models) listOf(JsonMesh.JsonModel(1551, 0x1111, emptyList(), 0, emptyList())) else emptyList()))
        )

        val HOUSE: String = Gson().toJson(JsonMesh(
            HOUSE_UUID, "House", 0, listOf(JsonMesh.JsonNetKey("Ground floor", 0, HOME_KEY), JsonMesh.JsonNetKey("Upstairs", 1, UP_KEY)),
            emptyList(), emptyList(), listOf(node(A_UUID, 2, listOf(0)), node(B_UUID, 3, listOf(0)), node(C_UUID, 16, listOf(0, 1)),
                node(D_UUID, 17, listOf(1)), node(E_UUID, 4, listOf(0), models = false))
        ))
    }
}
