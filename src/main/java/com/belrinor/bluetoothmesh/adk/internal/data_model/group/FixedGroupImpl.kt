/*
 * Represents a fixed group whose member nodes are computed from the subnet on each read, not
 * stored. Membership is first decided by app key index, then narrowed by the proxy, friend or
 * relay feature flag that matches the fixed address; AllNodes applies no feature filter.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.group

import com.belrinor.bluetoothmesh.adk.data_model.group.FixedGroup
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.AppKeyImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude

internal class FixedGroupImpl(name: String,
                              appKey: AppKeyImpl,
                              @Exclude
                              private val address: FixedGroup.Address,
                              subnet: SubnetImpl) :
    GroupImpl(name = name, appKey = appKey, address = address.rawValue, subnet = subnet), FixedGroup {

    /**
     * Selects the subnet's nodes that have at least one group whose app key index equals this
     * group's. It is recomputed on every access.
     */
    private val appKeyNodes: List<Node>
        get() = subnet.nodes.filter { it.groups.map { group -> group.appKey.keyIndex }.contains(appKey.keyIndex)}

    override val fixedGroupNodes: Set<Node>
        get() = when (address) {
            // A node whose features are null counts as having the feature disabled, so it is left
            // out.
            FixedGroup.Address.AllProxies -> appKeyNodes.filter { it.nodeSettings.features?.isProxyEnabled ?: false }
            FixedGroup.Address.AllFriends -> appKeyNodes.filter { it.nodeSettings.features?.isFriendEnabled ?: false }
            FixedGroup.Address.AllRelays -> appKeyNodes.filter { it.nodeSettings.features?.isRelayEnabled ?: false }
            FixedGroup.Address.AllNodes -> appKeyNodes
        }.toSet()

    override val fixedGroupAddress: FixedGroup.Address
        get() = address
}
