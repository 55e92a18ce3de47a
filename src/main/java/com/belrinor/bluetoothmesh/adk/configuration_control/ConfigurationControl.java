package com.belrinor.bluetoothmesh.adk.configuration_control;

import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;

/**
 * Reads and sets a node's configuration. The messages go through the proxy connection (issue 7).
 */
public class ConfigurationControl {
    private final Node node;

    public ConfigurationControl(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public void factoryReset(FactoryResetCallback callback) {
    }

    public void checkProxyStatus(CheckNodeBehaviourCallback callback) {
    }

    public void setProxy(boolean enabled, SetNodeBehaviourCallback callback) {
    }

    public void getSecureNetworkBeacon(CheckNodeBehaviourCallback callback) {
    }

    public void setSecureNetworkBeacon(boolean enabled, SetNodeBehaviourCallback callback) {
    }

    public void setNodeIdentity(boolean enabled, Subnet subnet, SetNodeBehaviourCallback callback) {
    }

    public void getDeviceCompositionData(int page, GetDeviceCompositionDataCallback callback) {
    }

    public void setRelay(boolean enabled, int retransmitCount, int retransmitIntervalSteps, SetNodeBehaviourCallback callback) {
    }

    public void setRetransmissionConfiguration(int retransmitCount, int retransmitIntervalSteps, NodeRetransmissionConfigurationCallback callback) {
    }
}
