package com.rensabex.ble_mesh_plugin.manager

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.ProvisionStatusListener
import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet

/**
 * Provisions the selected device into a subnet (issue 6).
 */
class ProvisioningManager(
    private val client: SiLabsBleMeshClient,
    private val provisionStatusListener: ProvisionStatusListener
) {
    private var selectedDevice: DeviceDescription? = null

    fun setSelectedDevice(deviceDescription: DeviceDescription) {
        selectedDevice = deviceDescription
    }

    fun checkIfSelectedDeviceAlreadyAdded(): Boolean = false

    fun provisionDevice(device: BluetoothConnectableDevice, subnet: Subnet, authData: ByteArray?, asProxy: Boolean) {
    }
}
