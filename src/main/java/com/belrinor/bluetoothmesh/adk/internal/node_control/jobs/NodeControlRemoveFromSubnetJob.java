package com.belrinor.bluetoothmesh.adk.internal.node_control.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.base.JobBase;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback;

/**
 * Takes a subnet's key out of a node.
 */
public class NodeControlRemoveFromSubnetJob extends JobBase {
    private NodeImpl node;
    private SubnetImpl subnet;
    private NodeControlCallback callback;

    public void setNode(NodeImpl node) {
        this.node = node;
    }

    public void setSubnet(SubnetImpl subnet) {
        this.subnet = subnet;
    }

    public void setCallback(NodeControlCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(FlowControlVisitor visitor) {
    }

    @Override
    public void timeout() {
        callback.error(new ErrorType(ErrorType.TYPE.TIMEOUT));
    }

    @Override
    public FlowControlVisitable cloneVisitable() {
        NodeControlRemoveFromSubnetJob job = new NodeControlRemoveFromSubnetJob();
        job.setNode(node);
        job.setSubnet(subnet);
        job.setCallback(callback);
        return job;
    }
}
