/*
 * A named group address tied to one application key within one subnet. It lists the subnet's nodes
 * and the vendor models bound to it, and removeGroup reports through GroupRemovalCallback.
 */
package com.belrinor.bluetoothmesh.adk.data_model.group;

import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey;
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;

import java.util.Set;

public interface Group {
    String getName();

    void setName(String name);

    int getAddress();

    AppKey getAppKey();

    Subnet getSubnet();

    /**
     * The subnet's nodes bound to this group.
     */
    Set<Node> getNodes();

    /**
     * The models bound to this group.
     */
    Set<VendorModel> getVendorModels();

    void removeGroup(GroupRemovalCallback callback);
}
