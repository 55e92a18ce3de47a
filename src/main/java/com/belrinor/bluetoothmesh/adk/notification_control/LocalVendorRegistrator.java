package com.belrinor.bluetoothmesh.adk.notification_control;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.LocalVendorSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the settings registered for each local vendor model.
 */
public class LocalVendorRegistrator {
    private static final Map<LocalVendorModel, LocalVendorSettings> registered = new HashMap<>();
    private final LocalVendorModel model;

    public LocalVendorRegistrator(LocalVendorModel model) {
        this.model = model;
    }

    public boolean isRegistered() {
        return registered.containsKey(model);
    }

    public void registerSettings(LocalVendorSettings settings) throws BluetoothMeshException {
        registered.put(model, settings);
    }
}
