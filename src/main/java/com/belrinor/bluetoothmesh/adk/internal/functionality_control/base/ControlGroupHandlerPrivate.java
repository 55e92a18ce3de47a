package com.belrinor.bluetoothmesh.adk.internal.functionality_control.base;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;

/**
 * Answers to a message sent to a group: one success per responding element, or an error.
 */
public interface ControlGroupHandlerPrivate<R> {
    void success(ElementImpl element, GroupImpl group, R status);

    void error(GroupImpl group, ErrorType error);
}
