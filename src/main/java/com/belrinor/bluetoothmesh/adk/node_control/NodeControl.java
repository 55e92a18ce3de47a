package com.belrinor.bluetoothmesh.adk.node_control;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.node_control.jobs.NodeControlRemoveFromSubnetJob;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;

import java.nio.ByteBuffer;

/**
 * Gives a node a group's application key or a subnet's network key, or takes it away (Config
 * AppKey Add and Delete, NetKey Add and Delete); the local structure follows the node's answer.
 */
public class NodeControl {
    private final NodeImpl node;

    public NodeControl(Node node) {
        this.node = (NodeImpl) node;
    }

    public void bind(Group group, NodeControlCallback callback) {
        GroupImpl groupImpl = (GroupImpl) group;
        byte[] request = ByteBuffer.allocate(20).put((byte) 0x00).put(keyIndexes(groupImpl)).put(group.getAppKey().getKey()).array();
        new ConfigurationJob(node, request, 0x8003, s -> {
            node.getGroupsImpl().add(groupImpl);
            saved(callback);
        }, callback::error).enqueue();
    }

    public void unbind(Group group, NodeControlCallback callback) {
        unbindJob(group, callback).enqueue();
    }

    /**
     * The key stays in the node while another of its groups uses it: then only the local
     * structure changes.
     */
    public ConfigurationJob unbindJob(Group group, NodeControlCallback callback) {
        GroupImpl groupImpl = (GroupImpl) group;
        boolean shared = groupImpl.sharesAppKeyWithAnotherOf(node.getGroupsImpl());
        byte[] request = shared ? null : ByteBuffer.allocate(5).put((byte) 0x80).put((byte) 0x00).put(keyIndexes(groupImpl)).array();
        return new ConfigurationJob(node, request, 0x8003, s -> {
            node.removeGroup(groupImpl);
            saved(callback);
        }, callback::error);
    }

    public void addTo(Subnet subnet, NodeControlCallback callback) {
        byte[] index = Utils.convertIntToUint16(subnet.getNetKey().getKeyIndex());
        byte[] request = ByteBuffer.allocate(20).put((byte) 0x80).put((byte) 0x40).put(index).put(subnet.getNetKey().getKey()).array();
        new ConfigurationJob(node, request, 0x8044, s -> {
            node.getSubnetsImpl().add((SubnetImpl) subnet);
            ((SubnetImpl) subnet).getNodesImpl().add(node);
            saved(callback);
        }, callback::error).enqueue();
    }

    public void removeFrom(Subnet subnet, NodeControlCallback callback) {
        NodeControlRemoveFromSubnetJob job = new NodeControlRemoveFromSubnetJob();
        job.setNode(node);
        job.setSubnet((SubnetImpl) subnet);
        job.setCallback(callback);
        job.enqueue();
    }

    private static byte[] keyIndexes(GroupImpl group) {
        return Utils.convertKeyIndexesToBytes(group.getSubnetImpl().getNetKey().getKeyIndex(), group.getAppKey().getKeyIndex());
    }

    private static void saved(NodeControlCallback callback) {
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
        callback.succeed();
    }
}
