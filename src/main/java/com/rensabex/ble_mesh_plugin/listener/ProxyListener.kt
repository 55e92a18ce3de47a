/*
 * A success-or-failure callback pair whose ErrorType is nullable, so implementations must handle
 * null.
 */
package com.rensabex.ble_mesh_plugin.listener

import com.belrinor.bluetoothmesh.adk.ErrorType

interface ProxyListener {
    fun onSuccess()
    fun onError(errorType: ErrorType?)
}
