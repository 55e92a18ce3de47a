/*
 * Interface to one subnet: its network key, owning network, groups and nodes, plus calls that
 * create groups and remove the subnet.
 */
package com.belrinor.bluetoothmesh.adk.data_model.subnet;

import com.belrinor.bluetoothmesh.adk.data_model.group.FixedGroup;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey;
import com.belrinor.bluetoothmesh.adk.data_model.key.NetKey;
import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetSecurityImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;

import java.util.Set;

public interface Subnet {
    SubnetSecurityImpl getSubnetSecurity();

    boolean isPrimary();

    NetKey getNetKey();

    Network getNetwork();

    Set<Group> getGroups();

    Set<Node> getNodes();

    String getName();

    void setName(String name) throws SubnetChangeNameException;

    boolean canCreateGroup();

    /**
     * A null app key makes a new one; a null address takes the lowest free group address.
     */
    Group createGroup(String name, AppKey appKey, Integer groupAddress) throws GroupCreationException;

    /**
     * Like createGroup, but takes a FixedGroup.Address instead of a numeric group address.
     */
    FixedGroup createFixedGroup(String name, AppKey appKey, FixedGroup.Address address) throws GroupCreationException;

    /**
     * The outcome arrives through the callback, not as a return value or an exception.
     */
    void removeSubnet(SubnetRemovalCallback callback);

    /**
     * Unlike removeSubnet, takes no callback and reports failure by throwing DatabaseException.
     */
    void removeOnlyFromLocalStructure() throws DatabaseException;
}
