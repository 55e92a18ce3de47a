package com.rensabex.ble_mesh_plugin.util

import android.content.Context
import com.rensabex.ble_mesh_plugin.PluginController
import io.flutter.plugin.common.BinaryMessenger

/**
 * One PluginController per application: the mesh SDK is initialised once, when the plugin first
 * attaches, before any client uses it.
 */
object PluginControllerInitializer {
    private var application: Context? = null
    private var instance: PluginController? = null

    @Synchronized
    fun getInstance(context: Context, messenger: BinaryMessenger): PluginController? {
        if (application !== context.applicationContext) {
            instance = PluginController().apply { initializeMesh(context, messenger) }
            application = context.applicationContext
        }
        return instance
    }
}
