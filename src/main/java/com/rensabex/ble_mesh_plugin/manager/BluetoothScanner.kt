/*
 * Shares one platform LE scan among many listeners. A single internal ScanCallback is handed to
 * the system scanner, and it passes each result or failure on to every callback registered with
 * addScanCallback. The scanning flag records whether that internal callback was started, so
 * stopLeScan calls stopScan only after a successful startLeScan. A scan failure or Bluetooth
 * turning off clears the flag. The scanner subscribes itself to the state receiver when it is
 * constructed.
 */
package com.rensabex.ble_mesh_plugin.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.rensabex.ble_mesh_plugin.handlers.BluetoothStateReceiver
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One LE scan whose results go to every registered callback. Turning Bluetooth off ends it.
 */
class BluetoothScanner(private val bluetoothStateReceiver: BluetoothStateReceiver) :
    BluetoothStateReceiver.BluetoothStateListener {

    /**
     * Copy-on-write, so callbacks added or removed during a dispatch don't disturb the loop in
     * progress, and adding the same callback twice keeps only one copy.
     */
    private val callbacks = CopyOnWriteArraySet<ScanCallback>()
    private var scanning = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) =
            callbacks.forEach { it.onScanResult(callbackType, result) }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            callbacks.forEach { it.onScanFailed(errorCode) }
        }
    }

    init {
        bluetoothStateReceiver.addListener(this)
    }

    /**
     * Starts the scan for advertisers of any of the services, in place of a running one; false
     * when Bluetooth is off.
     */
    fun startLeScan(filter: List<ParcelUuid>): Boolean {
        // Returns false, leaving any running scan alone, when there is no adapter, it is disabled,
        // or it has no LE scanner.
        val scanner = BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return false
        // The same internal callback is reused, so the old scan is stopped before the new filters
        // are started.
        stopLeScan()
        // Each UUID becomes a separate filter.
        scanner.startScan(
            filter.map { ScanFilter.Builder().setServiceUuid(it).build() },
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
        scanning = true
        return true
    }

    fun stopLeScan() {
        if (scanning) {
            scanning = false
            BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    fun addScanCallback(callback: ScanCallback) {
        callbacks.add(callback)
    }

    fun removeScanCallback(callback: ScanCallback) {
        callbacks.remove(callback)
    }

    /**
     * Only "off" is acted on; turning Bluetooth back on does not restart the scan.
     */
    override fun onBluetoothStateChanged(enabled: Boolean) {
        if (!enabled) scanning = false
    }
}
