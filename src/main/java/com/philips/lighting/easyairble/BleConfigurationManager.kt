package com.philips.lighting.easyairble

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint

object BleConfigurationManager {

    /**
     * While this is null, removeBleDevicesCache does nothing.
     */
    var bleConfiguration : BleConfiguration? = null

    /**
     * When a device needs to be forgotten, this method must be called to clear the device info from cache
     * such that it forces to make a connection from scratch
     */
    fun removeBleDevicesCache(accessPoint: AccessPoint) {
        // The scan cache is cleared before the connection cache.
        bleConfiguration?.removeBleDeviceFromScanCache(accessPoint)
        bleConfiguration?.removeBleDeviceFromConnectionCache(accessPoint)
    }
}
