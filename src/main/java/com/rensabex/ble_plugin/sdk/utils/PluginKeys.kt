/*
 * Holds the string keys of the maps exchanged with the Flutter side. WriteStreamHandler reads
 * macAddress, serviceUUID, charUUID and packet from its stream arguments and returns macAddress,
 * charUUID, serviceUUID and value in each result map, so changing any of these strings changes
 * what the other side must send or read.
 */
package com.rensabex.ble_plugin.sdk.utils

class PluginKeys {
  companion object {
    const val KEY_APP_CLAIMING_CERTIFICATE = "AppClaimingCertificate"
    const val KEY_APP_CLAIMING_PRIVATE_KEY = "AppClaimingPrivateKey"
    const val KEY_DEVICE_MANUFACTURE_ROOT_CERTIFICATE = "DeviceManufacturerRootCertificate"
    const val KEY_DEVICE_OPERATIONAL_CERTIFICATE = "CDeviceOperationalCertificate"
    const val KEY_DEVICE_OPERATIONAL_PRIVATE_KEY = "CDeviceOperationalPrivateKey"
    const val KEY_USER_OPERATIONAL_CERTIFICATE = "UserOperationalCertificate"
    const val KEY_USER_OPERATIONAL_PRIVATE_KEY = "UserOperationalPrivateKey"
    const val KEY_SITE_ROOT_CERTIFICATE = "SiteRootCertificate"
    const val KEY_MAC_ADDRESS = "macAddress"
    const val KEY_SERVICE_UUID = "serviceUUID"
    const val KEY_CHARECTERSTIC_UUID = "charUUID"
    const val KEY_IS_NOTIFY = "isNotify"
    const val KEY_IS_LOG_ENABLED = "isLogEnabled"
    const val KEY_LOG_DIRECTORY = "logDirectory"
    const val KEY_CONNECTION_PRIORITY = "priority"
    const val KEY_MTU = "mtu"
    const val KEY_PACKET = "packet"
    const val KEY_UNREGISTER_NOTIFY = "unRegisterNotification"
    const val KEY_VALUE="value"
  }
}
