/*
 * A success-or-failure callback pair for a removal that carries no error detail.
 */
package com.rensabex.ble_mesh_plugin.listener

interface RemoveNodeStatusListener {
    fun onRemoveSuccess()

    fun onRemoveFailed()

}
