/*
 * Holds one provisioned node: its elements, composition data, settings and scenes, plus links to
 * the subnets and groups it belongs to. The links live in sets that prepareForSave flattens into
 * subnet uuids and group addresses, and that relink rebuilds from a network after loading. Leaving
 * a subnet or group also unbinds that group from the node's vendor models. Nodes compare and hash
 * by the contents of their uuid bytes, which the network relies on to list each node once.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.node;

import com.belrinor.bluetoothmesh.adk.data_model.dcd.DeviceCompositionData;
import com.belrinor.bluetoothmesh.adk.data_model.element.Element;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.node.NodeSettings;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.VendorModelImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A provisioned node. The database keeps its subnets by database uuid and its groups by address.
 */
public class NodeImpl implements Node {
    private byte[] uuid;
    private String name;
    private int primaryElementAddress;
    private byte[] deviceKey;
    private ElementImpl[] elements;
    private DeviceCompositionData deviceCompositionData;
    private NodeSettings nodeSettings = new NodeSettings();
    private List<Integer> scenes = new ArrayList<>();
    /**
     * Saved forms of the subnet and group sets below, rewritten by prepareForSave.
     */
    private List<UUID> subnetUuids = new ArrayList<>();
    private List<Integer> groupAddresses = new ArrayList<>();
    @Exclude
    private final Set<SubnetImpl> subnets = new LinkedHashSet<>();
    @Exclude
    private final Set<GroupImpl> groups = new LinkedHashSet<>();

    private NodeImpl() {
    }

    public NodeImpl(byte[] uuid, String name, int primaryElementAddress, byte[] deviceKey, ElementImpl[] elements,
                    DeviceCompositionData deviceCompositionData) {
        this.uuid = uuid;
        this.name = name;
        this.primaryElementAddress = primaryElementAddress;
        this.deviceKey = deviceKey;
        this.elements = elements;
        this.deviceCompositionData = deviceCompositionData;
        // Each element points back at this node.
        for (ElementImpl element : elements) {
            element.setNode(this);
        }
    }

    @Override
    public byte[] getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // setName saves with saveDatabaseOrLog, so a failed save is not thrown.
        this.name = name;
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
    }

    @Override
    public int getPrimaryElementAddress() {
        return primaryElementAddress;
    }

    @Override
    public byte[] getDeviceKey() {
        return deviceKey;
    }

    @Override
    public Element[] getElements() {
        return elements;
    }

    /**
     * A new list, element by element in order.
     */
    public List<VendorModelImpl> getVendorModelsImpl() {
        List<VendorModelImpl> models = new ArrayList<>();
        for (ElementImpl element : elements) {
            models.addAll(element.getVendorModelsImpl());
        }
        return models;
    }

    @Override
    public Set<Subnet> getSubnets() {
        return Collections.unmodifiableSet(subnets);
    }

    public Set<SubnetImpl> getSubnetsImpl() {
        return subnets;
    }

    @Override
    public Set<Group> getGroups() {
        return Collections.unmodifiableSet(groups);
    }

    public Set<GroupImpl> getGroupsImpl() {
        return groups;
    }

    @Override
    public DeviceCompositionData getDeviceCompositionData() {
        return deviceCompositionData;
    }

    /**
     * Page 0 of the composition data the node reported (page, company, product, version, replay
     * list size, features, then per element its location and its SIG and vendor models): the
     * features, and the vendor models of its elements that the database does not hold yet.
     */
    public void setCompositionData(ByteBuffer data) {
        // An absolute read at offset 9, past page (1 byte) and company, product, version and
        // replay list size (2 each), so the position stays put. getShort uses the buffer's own
        // byte order, and the mask keeps the value unsigned.
        deviceCompositionData = new DeviceCompositionData(data.getShort(9) & 0xFFFF);
        // Elements start at offset 11, and the loop goes on while a 4-byte element header remains.
        data.position(11);
        for (int element = 0; data.remaining() >= 4; element++) {
            // Skips the location.
            data.getShort();
            int sigModels = data.get() & 0xFF;
            int vendorModels = data.get() & 0xFF;
            // SIG models take 2 bytes each and are skipped. Example: 2 SIG models and 1 vendor
            // model make an element 4 + 4 + 4 = 12 bytes.
            data.position(data.position() + 2 * sigModels);
            for (int i = 0; i < vendorModels; i++) {
                VendorModelImpl model = new VendorModelImpl(data.getShort() & 0xFFFF, data.getShort() & 0xFFFF);
                // A vendor model is added only if the element exists here and holds no model with
                // both the same company and model identifiers; extra elements in the data are read
                // past.
                if (element < elements.length && elements[element].getVendorModelsImpl().stream().noneMatch(m ->
                        m.getVendorCompanyIdentifier() == model.getVendorCompanyIdentifier()
                                && m.getVendorAssignedModelIdentifier() == model.getVendorAssignedModelIdentifier())) {
                    elements[element].getVendorModelsImpl().add(model);
                    model.setElement(elements[element]);
                }
            }
        }
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
    }

    @Override
    public NodeSettings getNodeSettings() {
        return nodeSettings;
    }

    public void setScenes(List<Integer> scenes) {
        // Keeps the caller's list itself.
        this.scenes = scenes;
    }

    /**
     * Leaves the subnet, and with it the subnet's groups.
     */
    public void removeSubnet(SubnetImpl subnet) {
        subnets.remove(subnet);
        // Iterates a copy because removeGroup removes from groups.
        for (GroupImpl group : new ArrayList<>(groups)) {
            if (group.getSubnetImpl() == subnet) {
                removeGroup(group);
            }
        }
    }

    /**
     * Unbinds the group from the node and from its models.
     */
    public void removeGroup(GroupImpl group) {
        groups.remove(group);
        // The group is unbound from every vendor model of every element.
        for (VendorModelImpl model : getVendorModelsImpl()) {
            model.getBoundGroupsImpl().remove(group);
        }
    }

    @Override
    public void removeOnlyFromLocalStructure() throws DatabaseException {
        // Takes the node out of each subnet's node set before clearing its own, so neither side
        // keeps the link. The save then runs, and its failure is thrown.
        for (SubnetImpl subnet : subnets) {
            subnet.getNodesImpl().remove(this);
        }
        subnets.clear();
        for (GroupImpl group : new ArrayList<>(groups)) {
            removeGroup(group);
        }
        BluetoothMeshImpl.getInstance().saveDatabase();
    }

    public void prepareForSave() {
        // New lists each time, so the saved forms follow the current sets exactly.
        subnetUuids = new ArrayList<>();
        for (SubnetImpl subnet : subnets) {
            subnetUuids.add(subnet.getDatabaseUuid());
        }
        groupAddresses = new ArrayList<>();
        for (GroupImpl group : groups) {
            groupAddresses.add(group.getAddress());
        }
        for (VendorModelImpl model : getVendorModelsImpl()) {
            model.prepareForSave();
        }
    }

    /**
     * After loading: joins the node to its subnets and groups again.
     */
    public void relink(NetworkImpl network) {
        for (SubnetImpl subnet : network.getSubnetsImpl()) {
            // The link is rebuilt on both sides: the subnet's node set gets this node back.
            if (subnetUuids.contains(subnet.getDatabaseUuid())) {
                subnets.add(subnet);
                subnet.getNodesImpl().add(this);
            }
        }
        for (int address : groupAddresses) {
            // Addresses with no group in the network are dropped, and the group side is not
            // changed here.
            GroupImpl group = network.findGroup(address);
            if (group != null) {
                groups.add(group);
            }
        }
        // Back-references are set again, as the constructor does.
        for (ElementImpl element : elements) {
            element.setNode(this);
        }
        for (VendorModelImpl model : getVendorModelsImpl()) {
            model.relink(network);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares the contents of the uuid bytes, so two nodes with equal uuids count as one node
        // in the sets that hold them.
        return o instanceof NodeImpl && Arrays.equals(uuid, ((NodeImpl) o).uuid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(uuid);
    }
}
