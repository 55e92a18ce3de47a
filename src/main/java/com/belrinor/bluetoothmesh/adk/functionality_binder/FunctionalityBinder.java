package com.belrinor.bluetoothmesh.adk.functionality_binder;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel;

/**
 * Binds a node's models to a group's key (issue 7).
 */
public class FunctionalityBinder {
    private final Group group;

    public FunctionalityBinder(Group group) {
        this.group = group;
    }

    public void bindModel(VendorModel model, FunctionalityBinderCallback callback) {
    }

    public void unbindModel(Model model, FunctionalityBinderCallback callback) {
    }
}
