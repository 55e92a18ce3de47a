/*
 * Builds a group on a subnet: it checks that the address is a free group address across the whole
 * network, takes the given application key or makes a new one, then adds the group to the subnet
 * and saves. Each failure, including a failed save, is thrown as GroupCreationException.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.subnet;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.data_model.group.FixedGroup;
import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.GroupCreationException;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.FixedGroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.AppKeyImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.util.MeshAddressUtils;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;

/**
 * Makes groups: a free group address of the network, and the given application key or a new one.
 */
class GroupCreator {

    GroupImpl create(SubnetImpl subnet, String name, AppKey appKey, Integer groupAddress) throws GroupCreationException {
        NetworkImpl network = subnet.getNetworkImpl();
        // An explicit address gets the same checks as one from nextGroupAddress, including the -1
        // it returns when the network has no free group address.
        int address = groupAddress != null ? groupAddress : network.nextGroupAddress();
        if (!MeshAddressUtils.isGroupAddress(address) || network.findGroup(address) != null) {
            throw new GroupCreationException("No free group address " + address);
        }
        return add(subnet, new GroupImpl(name, appKeyFor(subnet, appKey), address, subnet));
    }

    FixedGroup create(SubnetImpl subnet, String name, AppKey appKey, FixedGroup.Address address) throws GroupCreationException {
        // Fixed addresses are checked only for being in use across the network.
        if (subnet.getNetworkImpl().findGroup(address.getRawValue()) != null) {
            throw new GroupCreationException("The group " + address + " exists");
        }
        // The cast holds because the object passed to add is a FixedGroupImpl and add returns it.
        return (FixedGroup) add(subnet, new FixedGroupImpl(name, appKeyFor(subnet, appKey), address, subnet));
    }

    /**
     * The group's key: the given one, or a new one put into the stack.
     */
    private AppKeyImpl appKeyFor(SubnetImpl subnet, AppKey appKey) throws GroupCreationException {
        // A given key is reused as is, cast to AppKeyImpl, and skips the key limit check.
        if (appKey != null) {
            return (AppKeyImpl) appKey;
        }
        if (!subnet.canCreateGroup()) {
            throw new GroupCreationException("No room for another application key");
        }
        NetworkImpl network = subnet.getNetworkImpl();
        // The index is the lowest free one in the whole network. The key is bound in the stack to
        // the subnet's network key index when the stack runs this network.
        AppKeyImpl key = new AppKeyImpl(network.nextAppKeyIndex(), Utils.newKey());
        if (network.isInitialized()) {
            try {
                StackKeys.getInstance().addAppKey(key, subnet.getNetKey().getKeyIndex());
            } catch (BluetoothMeshException e) {
                throw new GroupCreationException(e);
            }
        }
        return key;
    }

    private GroupImpl add(SubnetImpl subnet, GroupImpl group) throws GroupCreationException {
        // The group joins the subnet before the save.
        subnet.addGroup(group);
        try {
            BluetoothMeshImpl.getInstance().saveDatabase();
        } catch (DatabaseException e) {
            throw new GroupCreationException(e);
        }
        return group;
    }
}
