/*
 * Routes provisioning channel calls for a SiLabsBleMeshClient. Only "provisionDevice" is
 * recognised, and any other name is answered with result.error code "01".
 */
package com.rensabex.ble_mesh_plugin.module

import android.content.Context

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ProvisionModule(
    val context: Context,
    private val siLabsBleMeshClient: SiLabsBleMeshClient,
) {
    fun execute(method: String, call: MethodCall, result: MethodChannel.Result) {
        when (method) {
            PROVISION_DEVICE -> provisionDevice(call, result)
            else -> result.error("01", "Invalid input", "Method not found")
        }
    }

    private fun provisionDevice(call: MethodCall, result: MethodChannel.Result) {
    }

    companion object {
        const val PROVISION_DEVICE: String = "provisionDevice"
    }
}
