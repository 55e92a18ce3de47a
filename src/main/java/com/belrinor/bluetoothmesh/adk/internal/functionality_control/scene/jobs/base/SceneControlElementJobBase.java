/*
 * Adds a target element and an element-level Callback to the group scene job's group, handler,
 * request and flags; each starts unset until its setter runs.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.base;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;

/**
 * A scene message that changes state, to one element.
 */
public abstract class SceneControlElementJobBase<Req, Resp> extends SceneControlGroupJobBase<Req, Resp> {
    private ElementImpl element;
    private Callback<Resp> callback;

    public ElementImpl getElement() {
        return element;
    }

    public void setElement(ElementImpl element) {
        this.element = element;
    }

    public Callback<Resp> getCallback() {
        return callback;
    }

    public void setCallback(Callback<Resp> callback) {
        this.callback = callback;
    }

    /**
     * Unlike ControlGroupHandlerPrivate, the error side also names the element, so a failure can
     * be tied to the element it was sent to.
     */
    public interface Callback<R> {
        void success(ElementImpl element, GroupImpl group, R status);

        void error(ElementImpl element, GroupImpl group, ErrorType error);
    }
}
