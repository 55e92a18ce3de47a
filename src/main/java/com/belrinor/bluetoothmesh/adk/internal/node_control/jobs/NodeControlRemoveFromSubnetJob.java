package com.belrinor.bluetoothmesh.adk.internal.node_control.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback;

import java.nio.ByteBuffer;

/**
 * Takes a subnet's key out of a node (Config NetKey Delete); once the node confirms, the node
 * leaves the subnet in the local structure too.
 */
public class NodeControlRemoveFromSubnetJob extends ConfigurationJob {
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
    public NodeImpl getNode() {
        return node;
    }

    @Override
    public byte[] getRequest() {
        byte[] index = Utils.convertIntToUint16(subnet.getNetKey().getKeyIndex());
        return new byte[]{(byte) 0x80, 0x41, index[0], index[1]};
    }

    @Override
    protected int getStatusOpcode() {
        return 0x8044;
    }

    @Override
    protected void status(ByteBuffer parameters) {
        node.removeSubnet(subnet);
        subnet.getNodesImpl().remove(node);
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
        callback.succeed();
    }

    @Override
    protected void error(ErrorType error) {
        callback.error(error);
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
