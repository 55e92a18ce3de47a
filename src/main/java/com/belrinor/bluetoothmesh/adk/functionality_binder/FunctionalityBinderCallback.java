/*
 * Receives a bind or unbind result; FunctionalityBinder always passes a one-model list together
 * with the group.
 */
package com.belrinor.bluetoothmesh.adk.functionality_binder;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;

import java.util.List;

public interface FunctionalityBinderCallback {
    void succeed(List<Model> succeededModels, Group group);

    void error(List<Model> failedModels, Group group, ErrorType errorType);
}
