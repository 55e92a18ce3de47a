package com.belrinor.bluetoothmesh.adk.node_control;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;

/**
 * Gives a node a group's or a subnet's key, or takes it away (issue 7).
 */
public class NodeControl {
    private final Node node;

    public NodeControl(Node node) {
        this.node = node;
    }

    public void bind(Group group, NodeControlCallback callback) {
    }

    public void unbind(Group group, NodeControlCallback callback) {
    }

    public void addTo(Subnet subnet, NodeControlCallback callback) {
    }

    public void removeFrom(Subnet subnet, NodeControlCallback callback) {
    }
}
