/*
 * Holds the outcome of removing a subnet: the nodes removed, and each node not removed paired with
 * its error.
 */
package com.belrinor.bluetoothmesh.adk.data_model.subnet

import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.data_model.node.Node

data class SubnetRemovalResult(
    val removedNodes: List<Node>,
    val notRemovedNodes: List<Pair<Node, ErrorType>>
)
