/*
 * Node configuration progress states; their ordinals (CONFIGURING 0, CONFIG_SUCCESS 1,
 * CONFIG_FAILED 2) are sent to Flutter as result codes.
 */
package com.rensabex.ble_mesh_plugin.handlers

enum class ConfigState {
    CONFIGURING,
    CONFIG_SUCCESS, CONFIG_FAILED
}
