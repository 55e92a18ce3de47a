/*
 * Pairs each initialization or Bluetooth power state with its string label.
 */
package com.rensabex.ble_plugin.sdk.utils

public enum class InitState(public  val state : String) {
    INITIALIZED("Initialized"),
    POWER_OFF("poweredOff"),
    POWERING_ON("poweredOn"),
    POWERING_OFF("poweringOff"),
    BLE_NOT_SUPPORTED("BleNotSupported")
}
