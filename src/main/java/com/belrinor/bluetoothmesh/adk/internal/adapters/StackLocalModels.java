package com.belrinor.bluetoothmesh.adk.internal.adapters;

import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.Model;

/**
 * The models of this device, as the stack holds them.
 */
public class StackLocalModels {
    private static final String TAG = "StackLocalModels";

    /**
     * Binds every local vendor model to the group's application key, so this device can send and
     * receive the group's vendor messages.
     */
    public void bindToGroup(GroupImpl group) {
        BluetoothMeshImpl bluetoothMesh = BluetoothMeshImpl.getInstance();
        for (LocalVendorModel model : bluetoothMesh.getBluetoothMeshConfiguration().getLocalVendorModels()) {
            try {
                Model stackModel = new Model(0, model.getVendorCompanyIdentifier(), model.getAssignedModelIdentifier());
                bluetoothMesh.getMesh().getStack().mesh_stack_model_bind_appkey(stackModel, group.getAppKey().getKeyIndex());
            } catch (ApiException e) {
                Logger.e(TAG, "bindToGroup " + group.getAddress() + ": " + e.getMessage());
            }
        }
    }
}
