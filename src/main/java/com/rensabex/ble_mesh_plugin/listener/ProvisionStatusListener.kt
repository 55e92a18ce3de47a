/*
 * Reports the outcome of provisioning. Both callbacks receive a ProvisioningStatus, and the error
 * callback also receives an OSBMeshErrorType.
 */
package com.rensabex.ble_mesh_plugin.listener

import com.rensabex.ble_mesh_plugin.manager.ProvisioningStatusPropagator
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType

interface ProvisionStatusListener {
    fun onProvisionSuccess(status: ProvisioningStatusPropagator.ProvisioningStatus)

    fun onProvisionError(status: ProvisioningStatusPropagator.ProvisioningStatus,
                         osbMeshErrorType: OSBMeshErrorType
    )
}
