/*
 * Models one mesh subnet: its name, primary flag, network key, security settings, and the sets of
 * nodes and groups that belong to it, tied to its network and to the low-level stack. Both
 * constructors end up in the no-argument one, which takes the provisioner and stack from the
 * shared BluetoothMeshImpl mesh, so that mesh must exist before any subnet is built or read back
 * by Gson. Group creation is handed to GroupCreator, and removal to a SubnetRemovalManagement
 * created on first use. Equality and hashing rest only on databaseUuid.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.subnet;

import com.google.gson.annotations.SerializedName;
import com.belrinor.bluetoothmesh.adk.data_model.group.FixedGroup;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey;
import com.belrinor.bluetoothmesh.adk.data_model.key.NetKey;
import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.GroupCreationException;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetChangeNameException;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetRemovalCallback;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys;
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackLocalModels;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.NetKeyImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;
import com.belrinor.bluetoothmesh.adk_low.Mesh;
import com.belrinor.bluetoothmesh.adk_low.Provisioner;
import com.belrinor.bluetoothmesh.adk_low.Stack;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class SubnetImpl implements Subnet {

    public static final String TAG = "SubnetImpl";

    /**
     * These constants are the serialized names given to the subnetSecurity and netKey fields
     * below.
     */
    public static final String SECURITY_FIELD_NAME = "subnetSecurity";
    public static final String NODES_FIELD_NAME = "nodes";
    public static final String NET_KEY_FIELD_NAME = "netKey";
    /**
     * Collection of groups in the subnet
     */
    @Exclude
    private final Set<GroupImpl> groups = new LinkedHashSet<>();
    /**
     * Created on first need by getSubnetRemovalManagement, so every removal call on this subnet
     * shares one manager and its callback and result lists.
     */
    @Exclude
    private SubnetRemovalManagement subnetRemovalManagement;
    /**
     * Random for a new subnet; when read from JSON, Gson also accepts the key uuid_database. This
     * is the only field used by equals and hashCode.
     */
    @SerializedName(value = "databaseUuid", alternate = {"uuid_database"})
    UUID databaseUuid = UUID.randomUUID();
    /**
     * Subnet name
     */
    private String name;
    private boolean isPrimary;
    /**
     * Key of the subnet
     */
    @SerializedName(NET_KEY_FIELD_NAME)
    private NetKeyImpl netKey;

    /**
     * Collection of nodes in the subnet
     */
    @Exclude
    private Set<NodeImpl> nodes = new HashSet<>();

    /**
     * Object constructor
     *
     * @param name
     * @param isPrimary
     * @param netKey
     * @param network
     */
    public SubnetImpl(String name, boolean isPrimary, NetKeyImpl netKey, NetworkImpl network) {
        // Runs the no-argument constructor first so provisioner and stack are filled in before the
        // given values are stored.
        this();
        this.name = name;
        this.isPrimary = isPrimary;
        this.netKey = netKey;
        this.network = network;
    }
    /**
     * Instance of BluetoothMesh
     */
    @Exclude
    public BluetoothMeshImpl bluetoothMesh = BluetoothMeshImpl.getInstance();
    /**
     * Subnet's network
     */
    @Exclude
    private NetworkImpl network;
    /**
     * The default instance is built with a back-reference to this subnet.
     */
    @SerializedName(SECURITY_FIELD_NAME)
    private SubnetSecurityImpl subnetSecurity = new SubnetSecurityImpl(this);
    /**
     * Provisioner
     */
    @Exclude
    public Provisioner provisioner;
    /**
     * Provides a stack instance
     */
    @Exclude
    public Stack stack;

    /**
     * Object constructor. Used to handle deserialisation by Gson
     */
    SubnetImpl() {
        // bluetoothMesh is already set here, because field initializers run before this
        // constructor body even though that field is declared further down.
        Mesh meshInstance = bluetoothMesh.getMesh();
        this.provisioner = meshInstance.getProvisioner();
        this.stack = meshInstance.getStack();
    }

    /**
     * @return The subnet's security
     */
    @Override
    public SubnetSecurityImpl getSubnetSecurity() {
        return subnetSecurity;
    }

    public void setSubnetSecurity(SubnetSecurityImpl subnetSecurity) {
        this.subnetSecurity = subnetSecurity;
    }

    /**
     * Getter for primary network subnet flag
     * @return true if this is primary subnet of the network
     */
    @Override
    public boolean isPrimary() {
        return isPrimary;
    }

    @Override
    public NetKey getNetKey() {
        return netKey;
    }

    public void setNetKey(NetKeyImpl netKey) {
        this.netKey = netKey;
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    public void setNetwork(NetworkImpl network) {
        this.network = network;
    }

    /**
     * Returns the concrete type for internal callers, such as SubnetRemovalManagement, that need
     * getFlowControl and getSubnetsImpl.
     */
    public NetworkImpl getNetworkImpl() {
        return network;
    }

    @Override
    public Set<Group> getGroups() {
        // A read-only view backed by the live set, so later additions show through it; internal
        // code changes the set via getGroupsImpl.
        return Collections.unmodifiableSet(groups);
    }

    public Set<GroupImpl> getGroupsImpl() {
        return groups;
    }

    @Override
    public Set<Node> getNodes() {
        // Read-only view of the current set; after setNodes replaces the set, views taken earlier
        // still show the old one.
        return Collections.unmodifiableSet(nodes);
    }

    public void setNodes(Set<NodeImpl> nodes) {
        this.nodes = nodes;
    }

    public Set<NodeImpl> getNodesImpl() {
        return nodes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) throws SubnetChangeNameException {
        // The name is changed in memory before saving; if saving fails the DatabaseException is
        // wrapped in SubnetChangeNameException, but the new name stays set.
        this.name = name;

        try {
            bluetoothMesh.saveDatabase();
        } catch (DatabaseException e) {
            throw new SubnetChangeNameException(e);
        }
    }

    @Override
    public boolean canCreateGroup() {
        // Counts application keys the stack holds now; a null count means no group may be created.
        // Example: with a maximum of 8, a count of 7 gives true and 8 gives false.
        Long appKeys = getStackKeys().getNumberOfKeys(Stack.MESH_CRYPTO_KEY_TYPE.APP);
        if (appKeys == null) {
            return false;
        }
        return appKeys < getMaxAppKeys();
    }

    /**
     * @return max number of application keys
     */
    int getMaxAppKeys() {
        // The limit comes from the memory configuration of the mesh's provisioner.
        return BluetoothMeshImpl.getInstance().getMesh().getProvisionerConfig().getMemoryConfig().getMaxAppKeys();
    }

    @Override
    public Group createGroup(String name, AppKey appKey, Integer groupAddress) throws GroupCreationException {
        // GroupCreator is chosen by overload: an Integer address here, a FixedGroup.Address in
        // createFixedGroup.
        return new GroupCreator().create(this, name, appKey, groupAddress);
    }

    @Override
    public FixedGroup createFixedGroup(String name, AppKey appKey, FixedGroup.Address address) throws GroupCreationException {
        return new GroupCreator().create(this, name, appKey, address);
    }

    public void addGroup(GroupImpl groupImpl) {
        // The group is added first, so the set handed to isSharedBetweenGroups already holds it;
        // local models are bound to the group only when that check returns false.
        this.groups.add(groupImpl);

        if (!groupImpl.getAppKeyImpl().isSharedBetweenGroups(groupImpl.getSubnetImpl().getGroupsImpl())) {
            getStackLocalModels().bindToGroup(groupImpl);
        }
    }

    public void removeGroup(GroupImpl group) {
        // Only drops the group from this set; nothing is unbound or saved here.
        this.groups.remove(group);
    }

    /**
     * Removes the subnet from its nodes and then from the local structure, reporting the result to the callback
     */
    @Override
    public void removeSubnet(SubnetRemovalCallback callback) {
        // Local data is removed only after the node jobs succeed, or at once when the subnet has
        // no nodes; the result arrives through the callback.
        getSubnetRemovalManagement().removeWithCallback(callback);
    }

    /**
     * Removes the subnet only from the local structure, without contacting its nodes.
     */
    @Override
    public void removeOnlyFromLocalStructure() throws DatabaseException {
        getSubnetRemovalManagement().removeOnlyFromLocalStructure();
    }

    public UUID getDatabaseUuid() {
        return databaseUuid;
    }

    /**
     * Get instance of SubnetRemovalManagement, responsible for remove subnet process
     */
    SubnetRemovalManagement getSubnetRemovalManagement() {
        if(subnetRemovalManagement == null) {
            subnetRemovalManagement = new SubnetRemovalManagement(this);
        }
        return subnetRemovalManagement;
    }

    /**
     * StackKeys is a shared instance, while getStackLocalModels builds a new StackLocalModels on
     * every call.
     */
    StackKeys getStackKeys() {
        return StackKeys.getInstance();
    }

    StackLocalModels getStackLocalModels() {
        return new StackLocalModels();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubnetImpl subnet = (SubnetImpl) o;
        // Two instances with the same databaseUuid are equal even if name or key differ, which
        // matches hashCode.
        return Objects.equals(databaseUuid, subnet.databaseUuid);
    }

    @Override
    public int hashCode() {

        return Objects.hash(databaseUuid);
    }

    @Override
    public String toString() {
        return "SubnetImpl{" +
                "name='" + name + '\'' +
                ", netKey=" + netKey.getKeyIndex() +
                '}';
    }
}
