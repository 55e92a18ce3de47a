/*
 * Delivers a finished scan as two maps keyed by string, or a failure as a message string.
 */
package com.rensabex.ble_mesh_plugin.listener

import android.bluetooth.le.ScanResult

interface ScanFinishListener {

    fun onScanFinish(
        scanResults: Map<String, ScanResult>,
        updatedNameList: Map<String, String>
    )

    fun onScanFailed(error: String)
}
