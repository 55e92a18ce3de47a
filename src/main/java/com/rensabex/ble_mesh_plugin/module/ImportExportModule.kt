/*
 * Handles the channel calls that import and export a mesh network structure and its keys. Each
 * handler creates a new ImportExportManager and wraps the manager's output with
 * PluginResponseConverter.generateGenericResponse. execute sends a method name to one of three
 * private handlers. Only an unknown name is answered with result.error. Every handled outcome,
 * failure included, goes back through result.success with a true or false flag plus a payload or a
 * message.
 */
package com.rensabex.ble_mesh_plugin.module

import android.content.Context

import com.google.gson.JsonSyntaxException
import com.rensabex.ble_mesh_plugin.R
import com.rensabex.ble_mesh_plugin.manager.ImportExportManager
import com.rensabex.ble_mesh_plugin.util.PluginResponseConverter
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkInitializeException
import com.belrinor.bluetoothmesh.adk.importer.ImportException

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ImportExportModule(val context: Context) {
    /**
     * Names are compared with the companion constants, so "exportNetwork" reaches exportNetwork.
     * Any other string gets error code "01" with the localized invalid-input text.
     */
    fun execute(method: String, call: MethodCall, result: MethodChannel.Result) {
        when (method) {
            EXPORT_NETWORK_KEYS -> exportNetworkKeys(call, result)
            IMPORT_NETWORK_STRUCTURE -> importNetwork(call, result)
            EXPORT_NETWORK_STRUCTURE -> exportNetwork(call, result)
            else -> result.error(
                "01",
                context.getString(R.string.error_invalid_input),
                null,
            )
        }
    }

    /**
     * Any Exception raised during the export is caught and its stack trace printed. The caller
     * then receives a false response with the fixed text "Export failed", never the underlying
     * reason.
     */
    private fun exportNetwork(call: MethodCall, result: MethodChannel.Result) {
        try {
            val exportedMeshStructure = ImportExportManager().exportMeshStructure()
            result.success(
                PluginResponseConverter.generateGenericResponse(
                    true,
                    exportedMeshStructure,
                ),
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
            result.success(
                PluginResponseConverter.generateGenericResponse(
                    false,
                    "Export failed",
                ),
            )
        }
    }

    /**
     * Follows the same pattern as exportNetwork, but the payload is the manager's prepareKeys
     * output. Any failure becomes a false response carrying a fixed message.
     */
    private fun exportNetworkKeys(call: MethodCall, result: MethodChannel.Result) {
        try {
            val exportedNetworkKeys = ImportExportManager().prepareKeys()
            result.success(
                PluginResponseConverter.generateGenericResponse(
                    true,
                    exportedNetworkKeys,
                ),
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
            result.success(
                PluginResponseConverter.generateGenericResponse(
                    false,
                    "Export keys  failed",
                ),
            )
        }
    }

    private fun importNetwork(call: MethodCall, result: MethodChannel.Result) {
        // networkData is read as a nullable String. A missing key gives null, which is answered
        // with a false response before any manager is created.
        val networkData: String? = call.argument("networkData")
        if (networkData == null) {
            result.success(
                PluginResponseConverter.generateGenericResponse(
                    false,
                    "Invalid network data",
                ),
            )
        } else {
            // Only NetworkInitializeException, JsonSyntaxException and ImportException become
            // false responses, each carrying the exception message, which may itself be null. Any
            // other exception from the import leaves this method without a reply being sent.
            try {
                ImportExportManager().importMeshStructure(networkData)
                result.success(
                    PluginResponseConverter.generateGenericResponse(
                        true,
                        "Import successful",
                    ),
                )
            } catch (nwInitException: NetworkInitializeException) {
                result.success(
                    PluginResponseConverter.generateGenericResponse(
                        false,
                        nwInitException.message,
                    ),
                )
            } catch (jsonSyntaxException: JsonSyntaxException) {
                result.success(
                    PluginResponseConverter.generateGenericResponse(
                        false,
                        jsonSyntaxException.message,
                    ),
                )
            } catch (importException: ImportException) {
                result.success(
                    PluginResponseConverter.generateGenericResponse(
                        false,
                        importException.message,
                    ),
                )
            }
        }
    }

    companion object {
        /**
         * These strings are the method names matched in execute, so the channel caller must send
         * exactly these values.
         */
        const val EXPORT_NETWORK_KEYS: String = "exportNetworkKeys"
        const val IMPORT_NETWORK_STRUCTURE: String = "importNetwork"
        const val EXPORT_NETWORK_STRUCTURE: String = "exportNetwork"
    }
}
