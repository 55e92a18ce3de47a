package com.belrinor.bluetoothmesh.adk.data_model.network;

import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetCreationException;

import java.util.Set;
import java.util.UUID;

public interface Network {
    UUID getUuid();

    String getName();

    void setName(String name) throws NetworkChangeNameException;

    Set<Subnet> getSubnets();

    /**
     * True while the network has room for one more network key.
     */
    boolean canCreateSubnet();

    /**
     * Makes a subnet with a new random network key under the lowest free key index.
     */
    Subnet createSubnet(String name) throws SubnetCreationException;
}
