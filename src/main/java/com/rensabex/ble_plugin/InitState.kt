/*
 * Pairs each init state with the string it carries in state.
 */
package com.rensabex.ble_plugin

enum class InitState(val state: String) {
    INITIALIZED("Initialized"),
    POWER_OFF( "poweredOff"),
    BLE_NOT_SUPPORTED("BleNotSupported"),

}
