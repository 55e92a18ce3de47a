/*
 * Selects whether log output goes to the console, a file, both or nowhere.
 */
package com.philips.lighting.easyairble.log

enum class LogMode {
    CONSOLE, FILE, CONSOLE_AND_FILE, NONE
}
