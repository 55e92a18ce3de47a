/*
 * Models one element of a node: its index and unicast address are fixed, while its vendor models
 * and owning node are attached after construction. The node reference is marked @Exclude and
 * restored through setNode. That call also points every model currently in the list back at this
 * element, so it must run after the model list is filled.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.element;

import com.belrinor.bluetoothmesh.adk.data_model.element.Element;
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.VendorModelImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElementImpl implements Element {
    private final int index;
    private final int address;
    private final List<VendorModelImpl> vendorModels = new ArrayList<>();
    @Exclude
    private NodeImpl node;

    public ElementImpl(int index, int address) {
        this.index = index;
        this.address = address;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public List<VendorModel> getVendorModels() {
        // Read-only view for the public API; being a view, it reflects later changes to the list.
        return Collections.unmodifiableList(vendorModels);
    }

    public List<VendorModelImpl> getVendorModelsImpl() {
        // The live mutable list, for internal code that adds or removes models.
        return vendorModels;
    }

    @Override
    public Node getNode() {
        return node;
    }

    public NodeImpl getNodeImpl() {
        return node;
    }

    /**
     * Sets the back references of the element and its models.
     */
    public void setNode(NodeImpl node) {
        this.node = node;
        for (VendorModelImpl model : vendorModels) {
            model.setElement(this);
        }
    }
}
