package com.philips.lighting.easyairble.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.philips.lighting.easyairble.communication.bluetooth.ble.BluetoothLEDelegator;
import com.philips.lighting.easyairble.communication.bluetooth.ble.BluetoothLEScanner;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothMonitorListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothScanListener;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BluetoothSDKValidator;
import com.philips.lighting.easyairble.log.FileLogger;

import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * This class is responsible for providing easy way to scan Bluetooth devices around.
 */
public class BluetoothManager {

    private static final String TAG = BluetoothManager.class.getSimpleName();

    // Scanner.
    private BluetoothLEScanner scanner;

    // Receivers.

    // BLE/Bluetooth state change.
    private BluetoothStateChange receiver;

    // Listeners.

    // To monitor the status of the Bluetooth.
    private BluetoothMonitorListener monitorListener;

    /**
     * Constructs a new instance of {@link BluetoothManager}.
     */

    public BluetoothManager() {
        // No operation.
    }

    /**
     * Registers a receiver for Bluetooth state changes and device disconnections, which are
     * reported to {@code monitorListener}.
     *
     * @param context         Context used to register the receiver
     * @param monitorListener listener notified of state changes
     */
    public void registerReceiver(final Context context,
                                 final BluetoothMonitorListener monitorListener) {
        // Stored before the null check, so a null listener also stops reports from a receiver
        // registered earlier.
        this.monitorListener = monitorListener;
        if (monitorListener != null && context != null) {
            receiver = new BluetoothStateChange();
            // One receiver is registered under two filters. A single unregisterReceiver call
            // removes both.
            context.registerReceiver(receiver, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
            context.registerReceiver(
                    receiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }
    }

    /**
     * Checks if BLE is supported by given {@code context}. Provides entry point for SDK based apps to
     * check if their device supports BLE.
     */
    public static boolean isBLESupported(final Context context) {
        // Static, so callers can check support before creating a manager. A null context is
        // rejected by the validator.
        BluetoothSDKValidator.validateNotNull(context);
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * To start the scan process for Bluetooth devices. Once scan is done the respective result will
     * notified to the {@code scanListener}.
     *
     * @param context                 Context instance
     * @param scanListener            to listen the BLE devices scanned
     */
    public void scanBluetoothDevice(final Context context,
                                    final BluetoothScanListener scanListener,
                                    final long scanTimeoutInMillis,
                                    final long scanUpdateIntervalInMillis,
                                    final List<UUID> uuidList, final boolean isPartialNameMatchRequired) {

        // A timeout or interval of zero or less leaves that setting off. A null or empty UUID list
        // sets no service UUIDs. Every scan gets its own Timer objects.
        BluetoothLEScanner.Builder scannerBuilder = new BluetoothLEScanner.Builder(context, scanListener);
        if (scanTimeoutInMillis > 0) {
            long updatedScanTimeoutInMillis
                    = ensureScanFinishAndLastScanUpdateShouldNotBeCalledAtSameTime(scanTimeoutInMillis, scanUpdateIntervalInMillis);
            scannerBuilder.setScanTimeoutSettings(new Timer(), updatedScanTimeoutInMillis);
        }
        if (scanUpdateIntervalInMillis > 0) {
            scannerBuilder.setUpdateCallbackSettings(new Timer(), scanUpdateIntervalInMillis, isPartialNameMatchRequired);
        }
        if (uuidList != null && !uuidList.isEmpty()) {
            scannerBuilder.setServiceUUIDs(uuidList);
        }

        // A scan still running is stopped before its scanner is replaced, since stopScan only
        // reaches the latest scan.
        stopScan();
        scanner = scannerBuilder.build();
        scanner.scanBluetoothDevices();
    }

    /**
     * Moves the timeout past the last update tick when it is an exact multiple of the interval.
     * Example: timeout 10000 and interval 2000 give 10050. Timeout 10000 and interval 3000 stay at
     * 10000.
     */
    private long ensureScanFinishAndLastScanUpdateShouldNotBeCalledAtSameTime(long scanTimeoutInMillis, long scanUpdateIntervalInMillis) {
        // This is a hack to make sure that scan update and scan finished call back are not called at same time.
        if (scanTimeoutInMillis > 0 && scanUpdateIntervalInMillis > 0 && scanTimeoutInMillis % scanUpdateIntervalInMillis == 0) {
            scanTimeoutInMillis += 50; // Adjusting the total time by 50 milliseconds.
        }
        return scanTimeoutInMillis;
    }

    /**
     * Unregisters the receiver and releases the monitor listener.
     */
    public void unregisterReceiver(final Context context) {
        // Only unregisters when a receiver was created and a context is given. The listener is
        // cleared in every case.
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
        }
        monitorListener = null;
    }

    /**
     * Stops the Scan process irrespective of its time out.
     */
    public void stopScan() {
        // Does nothing before the first scan.
        if (scanner != null) {
            FileLogger.d(TAG, "Calling scanner.forceStopScan()");
            scanner.forceStopScan();
        }
    }

    /**
     * Returns AccessPoint for Bluetooth device with the given {@code macAddress}. This call will
     * return null if Bluetooth is not available or passed {@code macAddress} is invalid.
     */
    public AccessPoint getAccessPointFromMacAddress(Context context,
                                                  final String macAddress) {
        // Returns null when there is no adapter, the adapter is off, or checkBluetoothAddress
        // rejects the address. That check expects upper-case, colon-separated form such as
        // 00:11:22:AA:BB:CC.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
            // No scan data exists here, so RSSI is -1 and the scan record is null. Each call
            // builds a new delegator.
            return new AccessPoint(device, device.getName(), -1, null,
                    new BluetoothLEDelegator(context));
        }
        return null;
    }

    /**
     * Checks if Bluetooth is currently available or not. Returns {@code true} only if Bluetooth
     * adapter in this device is enabled.
     */
    public boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Listens to Bluetooth device state change or BLE device state change. It also listen the
     * disconnect state changes.
     */
    private class BluetoothStateChange extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                FileLogger.d(TAG, "Bluetooth Switched off");
                if (monitorListener != null) {
                    // Forwards the new adapter state. STATE_OFF is used when the extra is missing.
                    int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    monitorListener.onStateChanged(bleState);
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (monitorListener != null) {
                    // An ACL disconnect of any remote device is reported as
                    // DEVICE_CONNECTION_FAILED. It goes through the same callback as adapter
                    // states, so listeners must tell the two apart by value.
                    monitorListener.onStateChanged(BluetoothValues.DEVICE_CONNECTION_FAILED);
                }
            }
        }
    }
}
