package com.belrinor.bluetoothmesh.adk.notification_control.settings;

/**
 * The opcodes a local vendor model handles, and its handler for them.
 */
public class LocalVendorSettings {
    private final byte[] opcodes;
    private final LocalVendorSettingsMessageHandler messageHandler;

    public LocalVendorSettings(byte[] opcodes, LocalVendorSettingsMessageHandler messageHandler) {
        this.opcodes = opcodes;
        this.messageHandler = messageHandler;
    }
}
