package com.rensabex.ble_mesh_plugin.manager

import android.bluetooth.le.ScanCallback
import android.os.ParcelUuid
import com.rensabex.ble_mesh_plugin.handlers.BluetoothStateReceiver

/**
 * One LE scan whose results go to every registered callback (issue 6).
 */
class BluetoothScanner(private val bluetoothStateReceiver: BluetoothStateReceiver) {
    fun startLeScan(filter: List<ParcelUuid>): Boolean = false

    fun stopLeScan() {
    }

    fun addScanCallback(callback: ScanCallback) {
    }

    fun removeScanCallback(callback: ScanCallback) {
    }
}
