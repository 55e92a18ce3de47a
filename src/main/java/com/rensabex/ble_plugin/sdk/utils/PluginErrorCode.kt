/*
 * Lists plugin failure kinds, each with a readable message. WriteStreamHandler reports a failure
 * by sending the constant's name, such as FAILED_TO_WRITE, as the error code with its message
 * alongside, so renaming a constant changes the code callers receive.
 */
package com.rensabex.ble_plugin.sdk.utils

enum class PluginErrorCode(val message: String) {
  EMPTY_LIST_FROM_SCAN_RESULT("No devices found"),
  FAILED_TO_SCAN("Scan failed"),
  FAILED_TO_CONNECT("Unable to connect"),
  FAILED_TO_WRITE("Write data failed"),
  FAILED_TO_READ("Read data failed"),
  FAILED_TO_UNSUBSCRIBE("Failed to unsubscribe"),
  FAILED_TO_NOTIFY("Notify data failed"),
  FAILED_WITH_TIMED_OUT("Failed with time out"),
  MISSING_MAC_ADDRESS_FROM_BLINK_COMMAND("MAC address missing from Blink command"),
  UNAVAILABLE("Unavailable"),
  UNIDENTIFIED_JSON("JSON data not identified"),
  MISSING_MAC_ADDRESS("MAC address missing"),
  UNABLE_TO_FIND_NODE_TO_DISCONNECT("Unable to find node to connect"),
  FAILED_TO_DISCONNECT("Failed to disconnect"),
  BLUETOOTH_STATE_CHANGE("Bluetooth monitor error")
}
