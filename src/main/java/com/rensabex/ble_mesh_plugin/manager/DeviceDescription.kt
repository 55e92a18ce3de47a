/*
 * Mutable holder of the device picked for provisioning; ProvisioningManager takes the new node's
 * name from it.
 */
package com.rensabex.ble_mesh_plugin.manager

import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice

/**
 * The device chosen for provisioning.
 */
class DeviceDescription {
    var device_name: String? = null
    var device_address: String? = null
    var connectable_device: BluetoothConnectableDevice? = null
    var authData: ByteArray? = null
}
