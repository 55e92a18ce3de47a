/*
 * An element of a node: its index, its address, the vendor models it holds and the node it belongs
 * to.
 */
package com.belrinor.bluetoothmesh.adk.data_model.element;

import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;

import java.util.List;

public interface Element {
    int getIndex();

    int getAddress();

    List<VendorModel> getVendorModels();

    Node getNode();
}
