/*
 * Keeps a network's subnets in insertion order and gathers its groups and nodes from them on each
 * call. The next free key index or address is found by collecting the values in use and counting
 * upward. Changes are saved through the BluetoothMeshImpl singleton. prepareForSave copies groups
 * and nodes into their own fields before a save, and relink uses those fields after a load. New
 * keys go into the stack only while the stack has initialized this network.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.network;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkChangeNameException;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetCreationException;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.NetKeyImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControl;
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;
import com.belrinor.bluetoothmesh.adk.internal.util.MeshAddressUtils;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A mesh network: its subnets, and through them its groups and nodes. The database keeps the
 * groups and nodes in lists of their own, since subnets leave them out.
 */
public class NetworkImpl implements Network {
    private UUID uuid;
    private String name;
    /**
     * Unicast address of this device in the network.
     */
    private int provisionerAddress = 1;
    private final Set<SubnetImpl> subnets = new LinkedHashSet<>();
    /**
     * Written only by prepareForSave here and read by relink; live lookups use getGroupsImpl
     * instead.
     */
    private List<GroupImpl> groups = new ArrayList<>();
    private List<NodeImpl> nodes = new ArrayList<>();
    @Exclude
    private final FlowControl flowControl = new FlowControl();

    private NetworkImpl() {
    }

    public NetworkImpl(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) throws NetworkChangeNameException {
        this.name = name;
        try {
            BluetoothMeshImpl.getInstance().saveDatabase();
        } catch (DatabaseException e) {
            throw new NetworkChangeNameException(e);
        }
    }

    public int getProvisionerAddress() {
        return provisionerAddress;
    }

    public void setProvisionerAddress(int provisionerAddress) {
        this.provisionerAddress = provisionerAddress;
    }

    @Override
    public Set<Subnet> getSubnets() {
        return Collections.unmodifiableSet(subnets);
    }

    /**
     * The live set: changes made through it skip the save that createSubnet and removeSubnet do.
     */
    public Set<SubnetImpl> getSubnetsImpl() {
        return subnets;
    }

    /**
     * True when the stack runs this network, so its keys are in the stack.
     */
    public boolean isInitialized() {
        return BluetoothMeshImpl.getInstance().getInitializedNetwork() == this;
    }

    @Override
    public boolean canCreateSubnet() {
        // For example, a memory limit of 4 network keys with 4 subnets gives false.
        return subnets.size() < BluetoothMeshImpl.getInstance().getMesh().getProvisionerConfig().getMemoryConfig().getMaxNetKeys();
    }

    @Override
    public Subnet createSubnet(String name) throws SubnetCreationException {
        if (!canCreateSubnet()) {
            throw new SubnetCreationException("No room for another network key");
        }
        // The next flag is true when the free index is 0, as for the first subnet.
        int keyIndex = nextNetKeyIndex();
        SubnetImpl subnet = new SubnetImpl(name, keyIndex == 0, new NetKeyImpl(keyIndex, Utils.newKey()), this);
        try {
            // If the stack or the save throws, the subnet is taken out of the set again before the
            // cause is rethrown wrapped.
            if (isInitialized()) {
                StackKeys.getInstance().addNetKey(subnet.getNetKey());
            }
            subnets.add(subnet);
            BluetoothMeshImpl.getInstance().saveDatabase();
        } catch (BluetoothMeshException | DatabaseException e) {
            subnets.remove(subnet);
            throw new SubnetCreationException(e);
        }
        return subnet;
    }

    public void removeSubnet(SubnetImpl subnet) throws DatabaseException {
        // Nodes and groups linked to the subnet are not updated here.
        subnets.remove(subnet);
        BluetoothMeshImpl.getInstance().saveDatabase();
    }

    public FlowControl getFlowControl() {
        return flowControl;
    }

    /**
     * saveDatabaseOrLog keeps a failed save from reaching the caller.
     */
    public void updateScenes(NodeImpl node, List<Integer> scenes) {
        node.setScenes(scenes);
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
    }

    /**
     * The groups of all subnets.
     */
    public List<GroupImpl> getGroupsImpl() {
        // A new list each call, so adding to it changes no subnet.
        List<GroupImpl> all = new ArrayList<>();
        for (SubnetImpl subnet : subnets) {
            all.addAll(subnet.getGroupsImpl());
        }
        return all;
    }

    /**
     * The nodes of all subnets, each once.
     */
    public Set<NodeImpl> getNodesImpl() {
        // A node in several subnets is kept once, since NodeImpl equality compares uuid bytes.
        Set<NodeImpl> all = new LinkedHashSet<>();
        for (SubnetImpl subnet : subnets) {
            all.addAll(subnet.getNodesImpl());
        }
        return all;
    }

    public GroupImpl findGroup(int address) {
        for (GroupImpl group : getGroupsImpl()) {
            if (group.getAddress() == address) {
                return group;
            }
        }
        return null;
    }

    /**
     * The lowest network key index no subnet uses.
     */
    int nextNetKeyIndex() {
        Set<Integer> used = new LinkedHashSet<>();
        for (SubnetImpl subnet : subnets) {
            used.add(subnet.getNetKey().getKeyIndex());
        }
        // Example: subnets with indexes 0, 1 and 3 give 2.
        return lowestFree(used, 0);
    }

    /**
     * The lowest application key index no group uses.
     */
    public int nextAppKeyIndex() {
        Set<Integer> used = new LinkedHashSet<>();
        // Indexes are taken across the whole network, not per subnet, and a key shared by several
        // groups counts once.
        for (GroupImpl group : getGroupsImpl()) {
            used.add(group.getAppKey().getKeyIndex());
        }
        return lowestFree(used, 0);
    }

    /**
     * The lowest group address no group uses, or -1 when all are taken.
     */
    public int nextGroupAddress() {
        Set<Integer> used = new LinkedHashSet<>();
        for (GroupImpl group : getGroupsImpl()) {
            used.add(group.getAddress());
        }
        int address = lowestFree(used, MeshAddressUtils.GROUP_ADDRESS_MIN);
        // lowestFree has no upper bound, so a result past GROUP_ADDRESS_MAX becomes -1.
        return address <= MeshAddressUtils.GROUP_ADDRESS_MAX ? address : -1;
    }

    /**
     * The lowest unicast address from which as many addresses as a node has elements are free of
     * this device's address and the nodes' element addresses, or 0 when there is none.
     */
    public int nextUnicastAddress(int elements) {
        Set<Integer> used = new LinkedHashSet<>();
        used.add(provisionerAddress);
        for (NodeImpl node : getNodesImpl()) {
            for (int i = 0; i < node.getElements().length; i++) {
                // Each node reserves its primary address and the next element-count minus one
                // addresses.
                used.add(node.getPrimaryElementAddress() + i);
            }
        }
        // Start addresses run from 1 while the whole run still fits under UNICAST_ADDRESS_MAX.
        // Example: this device at 1 and a three-element node at 2 give used {1, 2, 3, 4}, so a
        // two-element request returns 5.
        for (int address = 1; address + elements - 1 <= MeshAddressUtils.UNICAST_ADDRESS_MAX; address++) {
            int i = 0;
            while (i < elements && !used.contains(address + i)) {
                i++;
            }
            if (i == elements) {
                return address;
            }
        }
        return 0;
    }

    private static int lowestFree(Set<Integer> used, int from) {
        int value = from;
        while (used.contains(value)) {
            value++;
        }
        return value;
    }

    public void prepareForSave() {
        // Both fields are rebuilt from the subnets here, so the saved lists match the subnets only
        // as of the last call.
        groups = getGroupsImpl();
        for (GroupImpl group : groups) {
            group.prepareForSave();
        }
        nodes = new ArrayList<>(getNodesImpl());
        for (NodeImpl node : nodes) {
            node.prepareForSave();
        }
    }

    /**
     * After loading: joins subnets, groups and nodes again.
     */
    public void relink() {
        // Nodes come last because NodeImpl.relink finds groups through findGroup, which reads the
        // groups held by the subnets.
        for (SubnetImpl subnet : subnets) {
            subnet.setNetwork(this);
        }
        for (GroupImpl group : groups) {
            group.relink(this);
        }
        for (NodeImpl node : nodes) {
            node.relink(this);
        }
    }
}
