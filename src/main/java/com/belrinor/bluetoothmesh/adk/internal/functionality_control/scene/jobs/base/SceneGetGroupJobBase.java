/*
 * Base of the scene jobs: holds a target group, the request to send and the handler that gets
 * per-element results or a group error; each starts null until its setter runs.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.base;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.adapters.scene.SceneClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.base.JobBase;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlGroupHandlerPrivate;

/**
 * A scene message to a group.
 */
public abstract class SceneGetGroupJobBase<Req, Resp> extends JobBase {
    private GroupImpl group;
    /**
     * Typed by the response status type Resp, which the handler's success receives.
     */
    private ControlGroupHandlerPrivate<Resp> handler;
    private Req request;

    /**
     * Each subclass takes the stack's response, or an error, itself; this base never calls the
     * handler.
     */
    public abstract void handleResult(SceneClientResponse response, ErrorType err);

    public GroupImpl getGroup() {
        return group;
    }

    public void setGroup(GroupImpl group) {
        this.group = group;
    }

    public ControlGroupHandlerPrivate<Resp> getHandler() {
        return handler;
    }

    public void setHandler(ControlGroupHandlerPrivate<Resp> handler) {
        this.handler = handler;
    }

    public Req getRequest() {
        return request;
    }

    public void setRequest(Req request) {
        this.request = request;
    }
}
