/*
 * Holds the ConfigurationServerCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class ConfigurationServer {
    private final ConfigurationServerCallback callback;

    ConfigurationServer(ConfigurationServerCallback callback) {
        this.callback = callback;
    }
}
