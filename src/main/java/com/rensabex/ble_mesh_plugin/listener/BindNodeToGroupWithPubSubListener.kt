/*
 * A pair of callbacks for one operation's outcome: onSucceed carries no data, and onError carries
 * an OSBMeshErrorType.
 */
package com.rensabex.ble_mesh_plugin.listener

import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType

interface BindNodeToGroupWithPubSubListener {

    fun onSucceed()

    fun onError(errorType: OSBMeshErrorType)

}
