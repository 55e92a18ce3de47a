package com.rensabex.ble_mesh_plugin.manager

/**
 * Outcomes of provisioning, as the provision listener hears them.
 */
class ProvisioningStatusPropagator {
    enum class ProvisioningStatus {
        DeviceProvisioned,
        ErrorDuringProvisioning,
        DeviceAlreadyAdded
    }
}
