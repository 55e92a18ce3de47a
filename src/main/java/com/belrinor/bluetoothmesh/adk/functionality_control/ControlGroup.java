package com.belrinor.bluetoothmesh.adk.functionality_control;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetVendorModel;

/**
 * Sends messages to a group (issue 7).
 */
public class ControlGroup {
    private final Group group;

    public ControlGroup(Group group) {
        this.group = group;
    }

    public void setStatus(ControlValueSetVendorModel value, SetVendorGroupStatusCallback callback) {
    }
}
