/*
 * Gathers the vendor models of all a node's elements into one set, merging equal ones; a node
 * whose elements are null gives an empty set.
 */
package com.rensabex.ble_mesh_plugin.model

import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel
import com.belrinor.bluetoothmesh.adk.data_model.node.Node

class DeviceFunctionality {
    companion object {
        fun getVendorModels(node: Node): Set<VendorModel> {
            node.elements?.let { elements ->
                return buildList {
                    elements.forEach { element ->
                        addAll(element.vendorModels)
                    }
                }.toSet()
            }
            return emptySet()
        }
    }
}
