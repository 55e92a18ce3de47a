/*
 * Holds a name, a group and feature flags, each nullable and null by default, with data-class
 * equality and copy.
 */
package com.rensabex.ble_mesh_plugin.model

import com.belrinor.bluetoothmesh.adk.data_model.group.Group

data class DeviceConfig(
    var name: String? = null,
    var proxy: Boolean? = null,
    var relay: Boolean? = null,
    var friend: Boolean? = null,
    var retransmission: Boolean? = null,
    var lowPower: Boolean? = null,
    var nodeIdentity: Boolean? = null,
    var group: Group? = null,
)
