/*
 * On failure, reports the group with a GroupRemovalErrorResult as well as an ErrorType.
 */
package com.belrinor.bluetoothmesh.adk.data_model.group;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupRemovalErrorResult;

public interface GroupRemovalCallback {
    void success(Group group);

    void error(Group group, GroupRemovalErrorResult errorResult, ErrorType errorType);
}
