package com.philips.lighting.easyairble.communication.bluetooth.listeners;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;

import java.util.LinkedHashSet;

/**
 * {@link Bluetooth} client scan result callback.
 */
public interface BluetoothScanListener extends BluetoothBaseListener
{
    /**
     * When a new device discovered, this callback will be triggered.
     *
     * @param accessPoint The device discovered.
     */
    void onScanResult(AccessPoint accessPoint);

    /**
     * Called when the scan task has completed.
     *
     * @param accessPoints Scanned devices.
     */
    void onScanFinish(LinkedHashSet<AccessPoint> accessPoints);

    /**
     * Wait for the scan searching progressive.
     *
     * @param accessPoints Scanned devices
     */
    void onScanProgress(LinkedHashSet<AccessPoint> accessPoints);
}
