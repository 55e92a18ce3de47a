/*
 * Represents one vendor model on a node's element, identified by company and model identifier,
 * with its settings and the groups it is bound to. Bound groups live in memory as objects and are
 * saved as addresses. prepareForSave rebuilds the address set from the groups, and relink after
 * loading looks each address up in the network. The element back-reference is likewise not saved
 * and is restored by ElementImpl.setNode.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.model;

import com.belrinor.bluetoothmesh.adk.data_model.element.Element;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.model.ModelSettings;
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A vendor model of a node's element. The database keeps the bound groups by address.
 */
public class VendorModelImpl implements VendorModel {
    private final int vendorCompanyIdentifier;
    private final int vendorAssignedModelIdentifier;
    private final ModelSettings modelSettings = new ModelSettings();
    /**
     * The saved form of boundGroups; not final, so prepareForSave can replace it.
     */
    private Set<Integer> boundGroupAddresses = new LinkedHashSet<>();
    @Exclude
    private final Set<GroupImpl> boundGroups = new LinkedHashSet<>();
    @Exclude
    private ElementImpl element;

    private VendorModelImpl() {
        this(0, 0);
    }

    public VendorModelImpl(int vendorCompanyIdentifier, int vendorAssignedModelIdentifier) {
        this.vendorCompanyIdentifier = vendorCompanyIdentifier;
        this.vendorAssignedModelIdentifier = vendorAssignedModelIdentifier;
    }

    @Override
    public int getVendorCompanyIdentifier() {
        return vendorCompanyIdentifier;
    }

    @Override
    public int getVendorAssignedModelIdentifier() {
        return vendorAssignedModelIdentifier;
    }

    @Override
    public Set<Group> getBoundGroups() {
        // Read-only view that follows later binds and unbinds.
        return Collections.unmodifiableSet(boundGroups);
    }

    public Set<GroupImpl> getBoundGroupsImpl() {
        return boundGroups;
    }

    @Override
    public ModelSettings getModelSettings() {
        return modelSettings;
    }

    @Override
    public Element getMeshElement() {
        return element;
    }

    public void setElement(ElementImpl element) {
        this.element = element;
    }

    public void prepareForSave() {
        // A fresh set each time, so addresses of groups unbound since the last save do not linger.
        boundGroupAddresses = new LinkedHashSet<>();
        for (GroupImpl group : boundGroups) {
            boundGroupAddresses.add(group.getAddress());
        }
    }

    /**
     * After loading: the bound groups again, by their saved addresses.
     */
    public void relink(NetworkImpl network) {
        for (int address : boundGroupAddresses) {
            GroupImpl group = network.findGroup(address);
            // Addresses with no matching group are skipped silently. For example, saved {0xC000,
            // 0xC001} with only 0xC000 in the network leaves one bound group. Groups already in
            // the set are kept, and repeats are ignored.
            if (group != null) {
                boundGroups.add(group);
            }
        }
    }
}
