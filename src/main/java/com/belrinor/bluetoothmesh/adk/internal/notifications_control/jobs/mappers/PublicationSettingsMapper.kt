/*
 * Turns low-level publish parameters into PublicationSettings by first picking the publish target,
 * then copying the timing and retransmit fields. The target checks run in a fixed order: virtual
 * address, group address, the local stack's element 0, and finally a node. Group and node lookups
 * search the first network held by the BluetoothMeshImpl singleton.
 */
package com.belrinor.bluetoothmesh.adk.internal.notifications_control.jobs.mappers

import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.network.Network
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl
import com.belrinor.bluetoothmesh.adk.internal.util.BitsCutter
import com.belrinor.bluetoothmesh.adk.internal.util.MeshAddressUtils
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings
import com.belrinor.bluetoothmesh.adk_low.PublishParameters

object PublicationSettingsMapper {

    fun map(parameters: PublishParameters): PublicationSettings {
        val settings = when {
            // Checked before the group case, so a valid virtual address wins whatever the plain
            // address holds.
            MeshAddressUtils.isVirtualAddressValid(parameters.virtualAddress) -> {
                PublicationSettings(
                    parameters.virtualAddress,
                    parameters.appKeyIndex
                )
            }
            MeshAddressUtils.isGroupAddress(parameters.address) -> {
                // The group is the one with the published group address.
                val group = findGroupByAddress(parameters.address)
                if (group != null) {
                    PublicationSettings(group)
                } else {
                    // An unknown group gives empty settings, and the app key index is not carried
                    // over.
                    PublicationSettings()
                }
            }
            // Only element 0 of the local stack is compared, so other local element addresses fall
            // through to the node search.
            isLocalAddress(parameters.address) -> {
                PublicationSettings(parameters.appKeyIndex)
            }
            else -> {
                val node = findNodeByAddress(parameters.address)
                if (node != null) {
                    PublicationSettings(node, parameters.appKeyIndex)
                } else {
                    PublicationSettings()
                }
            }
        }

        // Count and interval steps both come from this one packed value, cut 3 bits then 5 by the
        // same cutter.
        val retransmissionCountAndIntervalBits = BitsCutter(parameters.retransmissionCountAndInterval)
        settings.ttl = parameters.ttl
        settings.period = parameters.period
        settings.retransmitCount = retransmissionCountAndIntervalBits.cut(3)
        settings.retransmitIntervalSteps = retransmissionCountAndIntervalBits.cut(5)
        // Any non-zero value counts as true.
        settings.friendshipCredential = parameters.friendshipCredentials != 0

        return settings

    }

    private fun findGroupByAddress(address: Int): Group? {
        // first() throws NoSuchElementException when no network exists.
        val network: Network = BluetoothMeshImpl.getInstance().networks.first()
        val subnets: Set<Subnet> = network.subnets
        val groups = ArrayList<Group>()
        subnets.forEach {
            groups.addAll(it.groups)
        }
        // A group present in several subnets is returned from whichever subnet comes first.
        return groups.firstOrNull { it.address == address }
    }

    private fun isLocalAddress(address: Int): Boolean =
        address == BluetoothMeshImpl.getInstance().mesh.stack.mesh_stack_element_addr(0)

    private fun findNodeByAddress(address: Int): Node? {
        val network: Network = BluetoothMeshImpl.getInstance().networks.first()
        val subnets: Set<Subnet> = network.subnets
        val nodes = ArrayList<Node>()
        subnets.forEach {
            nodes.addAll(it.nodes)
        }
        for (node in nodes) {
            // Only primary element addresses match, so a node's secondary element address yields
            // null.
            if (node.primaryElementAddress == address) {
                return node
            }
        }
        return null
    }
}
