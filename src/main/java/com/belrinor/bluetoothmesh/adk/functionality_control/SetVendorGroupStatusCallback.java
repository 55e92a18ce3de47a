/*
 * Told either that ControlGroup sent a vendor message to the group or why sending failed.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;

public interface SetVendorGroupStatusCallback {
    void success(Group group);

    void error(Group group, ErrorType errorType);
}
