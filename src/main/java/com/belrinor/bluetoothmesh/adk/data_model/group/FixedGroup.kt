package com.belrinor.bluetoothmesh.adk.data_model.group

import com.belrinor.bluetoothmesh.adk.data_model.node.Node

/**
 * A group at one of the fixed group addresses of the mesh.
 */
interface FixedGroup : Group {
    val fixedGroupNodes: Set<Node>
    val fixedGroupAddress: Address

    enum class Address(val rawValue: Int) {
        AllProxies(0xFFFC),
        AllFriends(0xFFFD),
        AllRelays(0xFFFE),
        AllNodes(0xFFFF)
    }
}
