package com.belrinor.bluetoothmesh.adk.notification_control.settings;

import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel;

public interface LocalVendorSettingsMessageHandler {
    /**
     * A vendor message for a registered opcode, as the local vendor model received it.
     */
    void message(LocalVendorModel model, int opcode, int source, int destination, int appKeyIndex, boolean virtualDestination, byte[] data);
}
