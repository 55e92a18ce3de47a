package com.belrinor.bluetoothmesh.adk.connectable_device;

import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.MeshCrypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells what a device in range is to the networks, from its advertisement: a proxy's service data
 * holds a network ID (type 0) or a node identity (type 1: hash, then random), an unprovisioned
 * device's the device UUID.
 */
public class ConnectableDeviceHelper {
    private static final int NETWORK_ID = 0;
    private static final int NODE_IDENTITY = 1;

    /**
     * The node a proxy identifies itself as, or null.
     */
    public NodeImpl findNode(ConnectableDevice device) {
        byte[] data = proxyData(device);
        for (NetworkImpl network : networks()) {
            for (NodeImpl node : network.getNodesImpl()) {
                for (SubnetImpl subnet : node.getSubnetsImpl()) {
                    if (identifies(data, subnet, node)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The subnets a proxy advertises: the one of its network ID, or those its node identity is
     * hashed with.
     */
    public Set<Subnet> findSubnets(ConnectableDevice device) {
        byte[] data = proxyData(device);
        Set<Subnet> subnets = new LinkedHashSet<>();
        for (NetworkImpl network : networks()) {
            for (SubnetImpl subnet : network.getSubnetsImpl()) {
                boolean advertised = data != null && data.length >= 9 && data[0] == NETWORK_ID
                        && Arrays.equals(MeshCrypto.networkId(subnet.getNetKey().getKey()), Arrays.copyOfRange(data, 1, 9));
                for (NodeImpl node : subnet.getNodesImpl()) {
                    advertised |= identifies(data, subnet, node);
                }
                if (advertised) {
                    subnets.add(subnet);
                }
            }
        }
        return subnets;
    }

    /**
     * The devices that advertise as unprovisioned, with a device UUID.
     */
    public List<ConnectableDevice> filterUnprovisionedDevices(List<ConnectableDevice> devices) {
        List<ConnectableDevice> unprovisioned = new ArrayList<>();
        for (ConnectableDevice device : devices) {
            if (device.getUUID() != null) {
                unprovisioned.add(device);
            }
        }
        return unprovisioned;
    }

    private static byte[] proxyData(ConnectableDevice device) {
        return device == null ? null : device.getServiceData(ProxyConnection.MESH_PROXY_SERVICE);
    }

    private static boolean identifies(byte[] data, SubnetImpl subnet, NodeImpl node) {
        return data != null && data.length >= 17 && data[0] == NODE_IDENTITY && Arrays.equals(Arrays.copyOfRange(data, 1, 9),
                MeshCrypto.nodeIdentityHash(subnet.getNetKey().getKey(), Arrays.copyOfRange(data, 9, 17), node.getPrimaryElementAddress()));
    }

    private static List<NetworkImpl> networks() {
        List<NetworkImpl> networks = new ArrayList<>();
        for (Network network : BluetoothMeshImpl.getInstance().getNetworks()) {
            networks.add((NetworkImpl) network);
        }
        return networks;
    }
}
