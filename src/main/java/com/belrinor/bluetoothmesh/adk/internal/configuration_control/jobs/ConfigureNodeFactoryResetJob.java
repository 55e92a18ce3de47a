package com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.configuration_control.FactoryResetCallback;
import com.belrinor.bluetoothmesh.adk.internal.base.JobBase;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;

/**
 * Sends a node the reset message.
 */
public class ConfigureNodeFactoryResetJob extends JobBase {
    private final NodeImpl node;
    private FactoryResetCallback callback;

    public ConfigureNodeFactoryResetJob(NodeImpl node) {
        this.node = node;
    }

    public void setCallback(FactoryResetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(FlowControlVisitor visitor) {
    }

    @Override
    public void timeout() {
        callback.error(node, new ErrorType(ErrorType.TYPE.TIMEOUT));
    }

    @Override
    public FlowControlVisitable cloneVisitable() {
        ConfigureNodeFactoryResetJob job = new ConfigureNodeFactoryResetJob(node);
        job.setCallback(callback);
        return job;
    }
}
