package com.belrinor.bluetoothmesh.adk.data_model.node;

import com.belrinor.bluetoothmesh.adk.data_model.dcd.DeviceCompositionData;
import com.belrinor.bluetoothmesh.adk.data_model.element.Element;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;

import java.util.Set;

public interface Node {
    byte[] getUuid();

    String getName();

    void setName(String name);

    int getPrimaryElementAddress();

    byte[] getDeviceKey();

    Element[] getElements();

    Set<Subnet> getSubnets();

    /**
     * The groups whose application key the node holds.
     */
    Set<Group> getGroups();

    DeviceCompositionData getDeviceCompositionData();

    NodeSettings getNodeSettings();

    /**
     * Removes the node from its subnets, groups and the database, without contacting it.
     */
    void removeOnlyFromLocalStructure() throws DatabaseException;
}
