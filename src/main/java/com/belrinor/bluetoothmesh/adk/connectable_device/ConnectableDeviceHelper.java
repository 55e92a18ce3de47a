package com.belrinor.bluetoothmesh.adk.connectable_device;

import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Tells what a device in range is to the networks: a node, the subnets it serves, or unprovisioned.
 * Reading the proxy advertisements comes with the proxy connection (issue 6).
 */
public class ConnectableDeviceHelper {
    public NodeImpl findNode(ConnectableDevice device) {
        return null;
    }

    public Set<Subnet> findSubnets(ConnectableDevice device) {
        return Collections.emptySet();
    }

    public List<ConnectableDevice> filterUnprovisionedDevices(List<ConnectableDevice> devices) {
        return Collections.emptyList();
    }
}
