/*
 * Sends a bind or unbind request for one vendor model through a ConfigurationJob on the model's
 * node. Only when the job reports success does it add or remove the group in the model's bound
 * groups, save the database and call succeed. A failure goes to error and changes nothing locally.
 * bindModel and unbindModel differ only in opcode and direction, and both end in send.
 */
package com.belrinor.bluetoothmesh.adk.functionality_binder;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.VendorModelImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;

import java.util.Collections;

/**
 * Binds a node's models to a group's application key (Config Model App Bind and Unbind); the
 * local structure follows the node's answer.
 */
public class FunctionalityBinder {
    private final GroupImpl group;

    public FunctionalityBinder(Group group) {
        // Any Group that is not a GroupImpl fails here with ClassCastException.
        this.group = (GroupImpl) group;
    }

    public void bindModel(VendorModel model, FunctionalityBinderCallback callback) {
        send((VendorModelImpl) model, 0x803D, true, callback);
    }

    /**
     * The model stays bound to the key while another of its groups uses it: then only the local
     * structure changes.
     */
    public void unbindModel(Model model, FunctionalityBinderCallback callback) {
        // unbindModel accepts any Model but casts it, so a model that is not a VendorModelImpl
        // fails with ClassCastException.
        VendorModelImpl modelImpl = (VendorModelImpl) model;
        boolean shared = group.sharesAppKeyWithAnotherOf(modelImpl.getBoundGroupsImpl());
        // An opcode of -1 stands for no request: send then builds no message bytes, but it still
        // enqueues the job.
        send(modelImpl, shared ? -1 : 0x803F, false, callback);
    }

    private void send(VendorModelImpl model, int opcode, boolean bind, FunctionalityBinderCallback callback) {
        byte[] request = opcode < 0 ? null : ConfigurationJob.modelMessage(opcode, model, Utils.convertIntToUint16(group.getAppKey().getKeyIndex()));
        new ConfigurationJob(((ElementImpl) model.getMeshElement()).getNodeImpl(), request, 0x803E, s -> {
            if (bind) {
                model.getBoundGroupsImpl().add(group);
            } else {
                model.getBoundGroupsImpl().remove(group);
            }
            // A failed save is only logged, and the callback still reports success.
            BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
            callback.succeed(Collections.singletonList(model), group);
        }, e -> callback.error(Collections.singletonList(model), group, e)).enqueue();
    }
}
