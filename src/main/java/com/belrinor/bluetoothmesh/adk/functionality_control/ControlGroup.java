package com.belrinor.bluetoothmesh.adk.functionality_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetVendorModel;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.Model;

/**
 * Sends messages to a group.
 */
public class ControlGroup {
    private final Group group;

    public ControlGroup(Group group) {
        this.group = group;
    }

    /**
     * Sends the vendor message, unacknowledged, from the local vendor model to the group's address
     * under its application key: success means it was sent.
     */
    public void setStatus(ControlValueSetVendorModel value, SetVendorGroupStatusCallback callback) {
        LocalVendorModel local = value.getLocalVendorModel();
        try {
            BluetoothMeshImpl.getInstance().getMesh().getVendorClient().mesh_vendor_model_send(
                    new Model(0, local.getVendorCompanyIdentifier(), local.getAssignedModelIdentifier()),
                    group.getAddress(), group.getAppKey().getKeyIndex(), value.getData());
            callback.success(group);
        } catch (ApiException e) {
            callback.error(group, new ErrorType(e));
        }
    }
}
