/*
 * Drives the plugin's methods through a Console session against nodes put in range with node(...),
 * checking scanning, direct device connections, provisioning, proxy connections and how proxy
 * adverts are matched to nodes and subnets. Every test begins with start(), which leaves Home as
 * the network the stack runs and its ground-floor subnet as the current one, so provisioning with
 * HOME_KEY has a subnet to join. Results of jobs that finish later are checked only after
 * session.idle, and each test that reads channel events calls session.listen for that channel
 * first. MeshConfigTest imports the companion's addresses, UUIDs and keys.
 */
package com.rensabex.ble_mesh_plugin

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.belrinor.bluetoothmesh.adk.BluetoothMesh
import com.rensabex.ble_mesh_plugin.handlers.BluetoothStateReceiver
import com.rensabex.ble_mesh_plugin.manager.BluetoothScanner
import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice
import com.rensabex.ble_mesh_plugin.util.Converter
import console.Console
import console.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.PrintStream

/**
 * The mesh jobs that reach devices, with stand-in nodes in range, on channel ble_mesh_plugin as the
 * registrant attaches it; then the rules they rest on. The networks Lab (with its node, provisioned
 * before) and Home are imported; the stack runs Home and its subnet is the current one.
 */
@RunWith(RobolectricTestRunner::class)
class MeshRadioTest : MeshSessionTest() {
    /**
     * Lab is imported before Home, so start() has two networks in the database while the stack
     * runs only Home; proxyConnectionError depends on this.
     */
    @Before
    fun start() {
        session = Console.Session(PrintStream(out)).start()
        assertEquals(true, map("importNetwork", mapOf("networkData" to LAB))["status"])
        assertEquals(true, map("importNetwork", mapOf("networkData" to HOME))["status"])
        assertEquals(true, call("initialiseNetwork", mapOf("meshUUID" to HOME_UUID)))
        call("getSubNetworkDetails", mapOf("netKey" to HOME_KEY))
    }

    /**
     * A null authData sends no static OOB bytes; otherwise the hex text is turned into bytes, so
     * OOB arrives as eight bytes.
     */
    private fun provision(address: String, authData: String? = null, asProxy: Boolean = false) = map("provisionDevice", mapOf(
        "newNodeName" to "Node $address", "netKey" to HOME_KEY, "deviceId" to address, "asProxy" to asProxy,
        "staticOOBAuthData" to authData?.let { Json.hexToBytes(it) }
    ))

    /**
     * Compared as a whole map, so any extra key in the provisioning answer fails the test.
     */
    private val success = mapOf("status" to "DeviceProvisioned", "success" to true)

    @Test
    fun scanDevices() {
        node(A, A_UUID)
        node(B, B_UUID)
        node(LAB_NODE, LAB_KEY, "netKey" to LAB_KEY, "unicastAddress" to 5)
        // Of the four nodes, only A and B are expected back: the Lab node already belongs to a
        // network, and STRANGER advertises manufacturer data.
        node(STRANGER, "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF", "manufacturerData" to "0F0600000000")
        // Compared as sets, because the scan does not fix the order in which devices are reported.
        assertEquals(
            setOf(mapOf("address" to A, "name" to "Lamp $A", "rssi" to -60), mapOf("address" to B, "name" to "Lamp $B", "rssi" to -60)),
            (call("scanDevices") as List<*>).toSet()
        )
        assertEquals(true, call("stopDeviceScanning"))
    }

    @Test
    fun connectUnProvisionedDevice() {
        node(A, A_UUID)
        call("scanDevices")
        // Listening starts before the connection, so the Connected status is captured.
        session.listen(DEVICE_STATE, null)
        assertEquals(true, call("connectUnProvisionedDevice", mapOf("macAddress" to A)))
        session.idle(1500)
        assertEquals(true, call("isDeviceConnected"))
        assertEquals(mapOf("address" to A, "name" to "Lamp $A"), call("getConnectedDevice"))
        assertEquals(true, call("writeToDevice", mapOf("serviceUUID" to SERVICE, "charUUID" to CHARACTERISTIC, "data" to "0A0B")))
        printed("meshNode $A got $CHARACTERISTIC 0a0b")
        assertEquals(true, call("isConnectedDeviceUnProvisioned", mapOf("macAddress" to A)))
        // no node to blink
        assertEquals(true, call("connectAndBlink", mapOf("serviceUUID" to SERVICE, "charUUID" to CHARACTERISTIC, "data" to "01", "macAddress" to A)))
        // After the disconnect both the flag and the stored device are cleared, and the channel
        // saw exactly one Connected and one Disconnected.
        assertEquals(true, call("disconnectDevice"))
        session.idle(100)
        assertEquals(false, call("isDeviceConnected"))
        assertEquals(null, call("getConnectedDevice"))
        assertEquals(listOf("Connected", "Disconnected"), statuses(DEVICE_STATE))
    }

    @Test
    fun provisionDevice() {
        node(A, A_UUID, "staticOob" to OOB)
        node(B, B_UUID, "elements" to 2)
        call("scanDevices")
        // A needs its static OOB and B has two elements; both succeed.
        assertEquals(success, provision(A, OOB))
        assertEquals(success, provision(B))
        printed("meshNode $B provisioned: node 3 of network 1fbd2c61a4b6e5a4")
        // A took address 2 with one element, so B gets the next free unicast address, 3, and its
        // two elements occupy 3 and 4.
        val nodes = (call("getNodesInSubnet", mapOf("netKey" to HOME_KEY)) as List<*>).map { it as Map<*, *> }
        assertEquals(listOf(listOf(A_UUID, "Node $A", 2, 1), listOf(B_UUID, "Node $B", 3, 2)),
            nodes.map { listOf(it["uuid"], it["name"], it["address"], it["elements"]) })
        // getNodeInfo answers with the same map that getNodesInSubnet lists for that node.
        assertEquals(nodes[1], call("getNodeInfo", mapOf("nodeUUID" to B_UUID, "netKey" to HOME_KEY)))
    }

    /** As proxy: the new node is connected to through the proxy, and DeviceConfigManager configures it. */
    @Test
    fun provisionAsProxy() {
        node(A, A_UUID)
        call("scanDevices")
        session.listen(CONFIG, null)
        assertEquals(success, provision(A, asProxy = true))
        // The longer wait covers the proxy connection plus the whole configuration chain that
        // follows provisioning.
        session.idle(3000)
        assertEquals(A_UUID, call("isNetworkConnected"))
        // Two PROVISION events, results 0 then 1, come before the configuration events listed in
        // CONFIGURATION.
        assertEquals(listOf("PROVISION" to 0, "PROVISION" to 1) + CONFIGURATION, events(CONFIG).map { it["configType"] to it["result"] })
    }

    @Test
    fun proxyConnection() {
        node(A, A_UUID)
        node(B, B_UUID)
        call("scanDevices")
        provision(A)
        provision(B)
        session.listen(MESH_STATE, null)
        assertEquals(true, call("connectProvisionedNode", mapOf("nodeUUID" to A_UUID)))
        session.idle(1500)
        assertEquals(A_UUID, call("isNetworkConnected"))
        // A was provisioned first, so its primary address is 2.
        assertEquals(2, map("getConnectedNode")["address"])
        // the proxy scan stopped at A, so B is not known by its address: A stays connected
        call("connectAndBlink", mapOf("serviceUUID" to SERVICE, "charUUID" to CHARACTERISTIC, "data" to "01", "macAddress" to B))
        assertEquals(A_UUID, call("isNetworkConnected"))
        assertEquals(true, call("initiateMeshConnectionOverGroup", mapOf("nodeUUID" to B_UUID)))
        session.idle(1500)
        assertEquals(B_UUID, call("isNetworkConnected"))
        assertEquals(true, call("disconnectNetwork"))
        session.idle(100)
        assertEquals(null, call("isNetworkConnected"))
        // The "Connecting.." statuses are filtered out, so the check does not depend on how many
        // of them were sent.
        assertEquals(listOf("Connected", "Proxy Connected", "Could not connect to the device", "Disconnected", "Connected", "Proxy Connected", "Disconnected"),
            statuses(MESH_STATE).filter { it != "Connecting.." })
        // disconnected while the proxy connection waits to start: it does not start
        call("connectProvisionedNode", mapOf("nodeUUID" to A_UUID))
        session.idle(300)
        call("disconnectNetwork")
        session.idle(1500)
        assertEquals(null, call("isNetworkConnected"))
    }

    /** Any node in range whose composition data names the proxy feature: Lab's, once the stack runs Lab. */
    @Test
    fun initiateMeshConnection() {
        // The Lab node's UUID is the same string as LAB_KEY, which is why isNetworkConnected
        // returns LAB_KEY below.
        node(LAB_NODE, LAB_KEY, "netKey" to LAB_KEY, "unicastAddress" to 5)
        // Switching the stack to Lab lets the node's beacon be read, unlike in
        // proxyConnectionError.
        call("initialiseNetwork", mapOf("meshUUID" to LAB_UUID))
        call("getSubNetworkDetails", mapOf("netKey" to LAB_KEY))
        session.listen(MESH_STATE, null)
        assertEquals(true, call("initiateMeshConnection", mapOf("netKey" to LAB_KEY)))
        session.idle(1500)
        assertEquals(LAB_KEY, call("isNetworkConnected"))
        assertEquals("Bench lamp", map("getConnectedNode")["name"])
        assertEquals("Proxy Connected", statuses(MESH_STATE).last())
    }

    /** A proxy of a network the stack does not run: its beacon is unreadable, and the error is sent. */
    @Test
    fun proxyConnectionError() {
        // No initialiseNetwork for Lab here, so the stack still runs Home when the Lab node is
        // tried.
        node(LAB_NODE, LAB_KEY, "netKey" to LAB_KEY, "unicastAddress" to 5)
        call("getSubNetworks")
        call("getSubNetworkDetails", mapOf("netKey" to LAB_KEY))
        session.listen(MESH_STATE, null)
        call("initiateMeshConnection", mapOf("netKey" to LAB_KEY))
        session.idle(1500)
        // No node is connected, and the last status sent is the error.
        assertEquals(null, call("isNetworkConnected"))
        assertEquals("Could not connect to the device", statuses(MESH_STATE).last())
    }

    /** Static OOB data must be the node's. */
    @Test
    fun staticOobChecks() {
        node(A, A_UUID, "staticOob" to OOB)
        call("scanDevices")
        val failed = mapOf("status" to "ErrorDuringProvisioning", "success" to false, "message" to "Could not provision the device")
        // The data differs from OOB only in its last byte, 09 against 08, and that is enough to
        // fail.
        assertEquals(failed, provision(A, "0102030405060709"))
        assertEquals(failed, provision(A))
        // The node reports the failure at the confirmation step.
        printed("meshNode $A provisioning failed: confirmation")
        // After two failed attempts the device can still be provisioned with the right data.
        assertEquals(success, provision(A, OOB))
    }

    /** A node already: by its device UUID, or, once a proxy scan has seen it, by its node identity. */
    @Test
    fun alreadyAdded() {
        node(A, A_UUID)
        call("scanDevices")
        provision(A)
        val added = mapOf("status" to "DeviceAlreadyAdded", "success" to false, "message" to "The device is already provisioned")
        // At this point the device is known as a node by its device UUID.
        assertEquals(added, provision(A))
        call("connectProvisionedNode", mapOf("nodeUUID" to A_UUID))
        session.idle(1500)
        // After a proxy scan has seen A, the same answer comes by its node identity, even with the
        // network disconnected.
        call("disconnectNetwork")
        assertEquals(added, provision(A))
    }

    /** Subscribing to the data out is tried six times, 500 ms apart, before provisioning fails. */
    @Test
    fun subscribeRetries() {
        // Five failures fit within six tries, so A succeeds; six failures use up every try, so B
        // fails. With 500 ms between tries, the sixth comes 2500 ms after the first.
        node(A, A_UUID, "subscribeFailures" to 5)
        node(B, B_UUID, "subscribeFailures" to 6)
        call("scanDevices")
        assertEquals(success, provision(A))
        assertEquals("Could not subscribe to the device's characteristic", provision(B)["message"])
    }

    /** Proxy adverts are read as the mesh specification's sample data say: node identity, network ID. */
    @Test
    fun proxyAdverts() {
        val key = "7DD7364CD842AD18C17C2B820C84C3D6"
        // The key, the mesh UUID and both address fields are replaced, so the imported node sits
        // at 4609 (0x1201) under the new key and does not clash with Lab.
        val network = LAB.replace(LAB_KEY, key).replace(LAB_UUID, "0ab3a1e4-7c1a-4d4e-9d3f-1c8e7b2a6f50")
            .replace("\"unicastAddress\":5", "\"unicastAddress\":4609").replace("\"address\":5", "\"address\":4609")
        assertEquals(true, map("importNetwork", mapOf("networkData" to network))["status"])
        val helper = BluetoothMesh.getInstance().connectableDeviceHelper
        // Each device is built from one fixed record prefix followed by the given service data,
        // with rssi -60.
        fun device(serviceData: String) = BluetoothConnectableDevice(session.context, ScanResult(
            session.adapter.getRemoteDevice(LAB_NODE), ScanRecord.parseFromBytes(Json.hexToBytes("0303281814162818$serviceData")), -60, 0
        ), BluetoothScanner(BluetoothStateReceiver()))
        assertEquals(4609, helper.findNode(device("01" + "00861765aefcc57b" + "34ae608fbbc1f2c6"))?.primaryElementAddress)
        // Changing only the last byte of the first eight-byte field makes the advert match no
        // node.
        assertEquals(null, helper.findNode(device("01" + "00861765aefcc57c" + "34ae608fbbc1f2c6")))
        // A network-ID advert names the subnet, not a node, so it is matched through findSubnets.
        assertEquals(listOf(key), helper.findSubnets(device("00" + "3ecaff672f673370" + "0000000000000000")).map {
            Converter.getHexValueNoSpace(it.netKey.key)
        })
    }

    companion object {
        const val A = "00:1B:10:00:00:01"
        const val B = "00:1B:10:00:00:02"
        const val LAB_NODE = "00:1B:10:00:00:05"
        const val STRANGER = "00:1B:10:00:00:0F"
        const val A_UUID = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"
        const val B_UUID = "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"
        const val OOB = "0102030405060708"
        const val SERVICE = "00001829-0000-1000-8000-00805f9b34fb"
        const val CHARACTERISTIC = "0000ff01-0000-1000-8000-00805f9b34fb"
        const val DEVICE_STATE = "com.rensabex.mesh/device_connection_state"
        const val MESH_STATE = "com.rensabex.mesh/ble_mesh_device_connection_state"
        const val HOME_UUID = "5e1d2c3b-4a59-4687-9a0b-1c2d3e4f5a6b"
        const val HOME_KEY = "00112233445566778899AABBCCDDEEFF"
        const val LAB_UUID = "9b2e4c11-0a7d-4f3e-8c55-6d1f2a3b4c5d"
        const val LAB_KEY = "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"
        /**
         * Home has one net key and no nodes, so provisioning in this class starts from an empty
         * network.
         */
        val HOME = """{"meshUUID":"$HOME_UUID","meshName":"Home","sequenceNumber":0,"netKeys":[{"name":"Ground floor","index":0,
            "key":"$HOME_KEY"}],"appKeys":[],"groups":[],"nodes":[]}"""
        /**
         * The Lab node is configured already and uses LAB_KEY as its UUID and device key. Its
         * features value 2 is what initiateMeshConnection relies on to treat it as a proxy.
         */
        val LAB = """{"meshUUID":"$LAB_UUID","meshName":"Lab","sequenceNumber":0,"netKeys":[{"name":"Bench","index":0,"key":"$LAB_KEY"}],
            "appKeys":[],"groups":[],"nodes":[{"uuid":"$LAB_KEY","name":"Bench lamp","unicastAddress":5,"deviceKey":"$LAB_KEY",
            "features":2,"configComplete":true,"netKeys":[0],"groups":[],"elements":[{"index":0,"address":5,"models":[]}]}]}"""
    }
}
