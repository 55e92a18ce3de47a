/*
 * A success-or-failure callback pair whose failure passes an ADK ErrorType, which may be null.
 */
package com.rensabex.ble_mesh_plugin.listener

import com.belrinor.bluetoothmesh.adk.ErrorType

interface RemoveSubnetStatusListener {

    fun onRemoveSuccess()

    fun onRemoveFailed(error: ErrorType?)

}
