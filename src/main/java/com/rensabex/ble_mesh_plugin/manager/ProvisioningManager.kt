/*
 * Provisions one device over a ProvisionerConnection for the given subnet. The connection gets an
 * OOB control that carries the static auth data. The stack's success or error is turned into
 * NodeConfigHandler events and status-listener calls. The selected device, set beforehand,
 * supplies the new node's name and is what checkIfSelectedDeviceAlreadyAdded tests. When the
 * device is a proxy, success also hands the node to the client and starts the network connection
 * and its configuration.
 */
package com.rensabex.ble_mesh_plugin.manager

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.handlers.NodeConfigHandler
import com.rensabex.ble_mesh_plugin.listener.ProvisionStatusListener
import com.rensabex.ble_mesh_plugin.manager.ProvisioningStatusPropagator.ProvisioningStatus
import com.rensabex.ble_mesh_plugin.manager.oob.DeviceProvisionerOOBControl
import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice
import com.rensabex.ble_mesh_plugin.util.NodeConfigurationType
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType
import com.belrinor.bluetoothmesh.adk.BluetoothMesh
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerConnection
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisioningCallback

/**
 * Provisions the selected device into a subnet with its static OOB data, and reports on the
 * device_config channel (PROVISION) and to the status listener. A device provisioned as proxy is
 * then connected to through the proxy and configured.
 */
class ProvisioningManager(
    private val client: SiLabsBleMeshClient,
    private val provisionStatusListener: ProvisionStatusListener
) {
    /**
     * Null until setSelectedDevice is called; provisioning still works without it, only the node's
     * name is then left unchanged.
     */
    private var selectedDevice: DeviceDescription? = null

    fun setSelectedDevice(deviceDescription: DeviceDescription) {
        selectedDevice = deviceDescription
    }

    /**
     * True when the selected device is a node already: its device UUID is a node's, or it
     * advertises as a node of the networks.
     */
    fun checkIfSelectedDeviceAlreadyAdded(): Boolean {
        // With no selection, or no connectable device in it, the device counts as not added.
        val device = selectedDevice?.connectable_device ?: return false
        val uuid = device.uuid
        // The UUID is compared byte by byte against every node of every subnet of every network.
        // If none matches, the helper is asked to match the device to a node.
        return BluetoothMesh.getInstance().networks.any { network ->
            network.subnets.any { subnet -> subnet.nodes.any { it.uuid.contentEquals(uuid) } }
        } || BluetoothMesh.getInstance().connectableDeviceHelper.findNode(device) != null
    }

    fun provisionDevice(device: BluetoothConnectableDevice, subnet: Subnet, authData: ByteArray?, asProxy: Boolean) {
        // The channel hears that provisioning is in progress before the connection is even built.
        NodeConfigHandler.inProgress(NodeConfigurationType.PROVISION)
        val connection = ProvisionerConnection(device, subnet)
        // A null auth value becomes an empty array, so the OOB control is never given null.
        connection.setProvisionerOOBControl(DeviceProvisionerOOBControl(authData ?: ByteArray(0)))
        connection.provision(object : ProvisioningCallback {
            override fun success(connectableDevice: ConnectableDevice, subnet: Subnet, node: Node) {
                // Applied only when a name was selected; otherwise the node keeps the name the
                // stack gave it.
                selectedDevice?.device_name?.let { node.name = it }
                NodeConfigHandler.success(node, true)
                // Only proxy devices are connected to and configured here; other nodes are
                // reported provisioned straight away.
                if (asProxy) {
                    client.provisionedBluetoothConnectableDevice = device
                    client.deviceToConfigure = node
                    client.initiateNetworkConnectionAfterProvision(node)
                    // A new DeviceConfigManager is made for each provisioned proxy and is not kept
                    // by this class.
                    DeviceConfigManager(client).apply { setNode(node) }.addConnectionListener()
                }
                // Success is reported after the proxy steps have been started, and for non-proxy
                // devices too.
                provisionStatusListener.onProvisionSuccess(ProvisioningStatus.DeviceProvisioned)
            }

            override fun error(connectableDevice: ConnectableDevice, subnet: Subnet, error: ErrorType) {
                // No node exists on failure, so null is passed; the mesh ErrorType is converted to
                // the plugin's error type for the listener.
                NodeConfigHandler.error(null, error)
                provisionStatusListener.onProvisionError(
                    ProvisioningStatus.ErrorDuringProvisioning,
                    OSBMeshErrorType.convertMeshErrorToPluginError(error)
                )
            }
        })
    }
}
