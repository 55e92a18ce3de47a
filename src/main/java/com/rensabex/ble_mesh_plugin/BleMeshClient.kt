/*
 * Declares the mesh operations the plugin relies on: creating and querying networks, subnets,
 * groups and nodes; scanning for and provisioning devices; connecting to a device or proxy; and
 * removing, unbinding or resetting nodes. Operations that finish later take a listener or callback
 * and report through it. Lookups return their value directly, with nullable types for single
 * objects. No call order or implementation is fixed here.
 */
package com.rensabex.ble_mesh_plugin

import com.rensabex.ble_mesh_plugin.handlers.DeviceConnectionStreamHandler
import com.rensabex.ble_mesh_plugin.listener.ProvisionStatusListener
import com.rensabex.ble_mesh_plugin.listener.RemoveNodeStatusListener
import com.rensabex.ble_mesh_plugin.listener.RemoveSubnetStatusListener
import com.rensabex.ble_mesh_plugin.listener.ScanFinishListener
import com.rensabex.ble_mesh_plugin.manager.NetworkConnectionManager
import com.belrinor.bluetoothmesh.adk.configuration_control.FactoryResetCallback
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.group.GroupRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.network.Network
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback

interface BleMeshClient {
    fun createNetWork(networkName: String): Network?

    fun connect(
        macAddress: String?,
        connectionCallback: DeviceConnectionStreamHandler
    )
    fun createSubNetWork(meshUUID: String, subNetworkName: String): Subnet?

    fun createGroup(groupName: String): Group?

    fun getSubNetworkInfo(subNetKey: String): Subnet?

    fun deleteSubNetwork(netKey: String, removeSubnetStatusListener: RemoveSubnetStatusListener)

    /**
     * Groups are addressed by an Int here and in getGroupInfo, but by a String id in
     * unbindNodeFromGroup.
     */
    fun deleteGroup(groupAddress: Int, groupRemovalCallback: GroupRemovalCallback)

    fun getGroups(): List<Group>?

    fun unbindNodeFromGroup(groupId: String, nodeUUID: String, callBack: NodeControlCallback)

    fun getGroupInfo(groupId: Int): Group?

    fun getNetworks(): List<Network>

    fun getNetwork(): Network?

    fun initialiseNetwork(meshUUID: String): Network?

    fun stopScanning()

    fun getSubNetWorks(): List<Subnet>

    fun connectNodeAsProxy(nodeUUID: String?)

    /**
     * The outcome comes through removeNodeStatusListener, not a return value.
     */
    fun removeNodeFromNetwork(subnetName: String, netKey: String, deviceUUID: String, removeNodeStatusListener: RemoveNodeStatusListener)

    fun enableSNB(nodeUUID: String)

    fun enableProxy(nodeUUID: String)

    /**
     * isLocallyDelete is passed through as given; the result comes through the
     * FactoryResetCallback.
     */
    fun deleteNode(netKey: String, nodeUUID: String, isLocallyDelete: Boolean, callback: FactoryResetCallback)

    fun disconnectNetworkConnection()

    /**
     * meshServ is a list of service strings for the scan; completion is signalled through
     * scanFinishListener.
     */
    fun scanForDevices(scanFinishListener: ScanFinishListener, meshServ: List<String>)

    fun disconnectDevice()

    /**
     * Every parameter except the listener is nullable, and provisioning success or failure is
     * reported only through provisionStatusListener.
     */
    fun provisionDevice(
        newNodeName: String?, netKey: String?, deviceId: String?,
        authData: ByteArray?, asProxy: Boolean?,
        provisionStatusListener: ProvisionStatusListener
    )

    fun clearLocalDB()

    fun getNodeInfo(nodeUUID: String): Node?

    fun getNodes(netKey: String): List<Node>

    fun isConnected(macAddress: String?): Boolean

    /**
     * group and node may each be null.
     */
    fun initiateNetworkConnection(group: Group?, node: Node?): NetworkConnectionManager

    /**
     * Despite its name, this returns a nullable String rather than a Boolean.
     */
    fun isNetworkConnected(): String?

    fun isNetworksEmpty(): Boolean

}
