/*
 * Declares the calls that remove one access point from the scan cache and the connection cache.
 */
package com.philips.lighting.easyairble

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint

interface BleConfiguration {
    fun removeBleDeviceFromConnectionCache(accessPoint: AccessPoint)
    fun removeBleDeviceFromScanCache(accessPoint: AccessPoint)
}
