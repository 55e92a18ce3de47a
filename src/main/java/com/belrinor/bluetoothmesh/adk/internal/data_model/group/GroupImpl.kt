/*
 * Represents one group of a subnet and handles its removal. The group holds its subnet directly,
 * but derives its nodes and vendor models by scanning the subnet's nodes for membership, so those
 * sets are computed afresh on each call. When no node is in the group, removal drops it locally at
 * once. Otherwise it first queues a composite job that unbinds the group from every member node,
 * and drops it locally only when all unbinds succeed. prepareForSave records the subnet's database
 * uuid, and relink resolves it after loading and re-registers the group with its subnet.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.group

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.group.GroupRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys
import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeCallback
import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeJobStart
import com.belrinor.bluetoothmesh.adk.internal.composite_job.JobsContainerBase
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable
import com.belrinor.bluetoothmesh.adk.node_control.NodeControl
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.keys.AppKeyImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude
import com.belrinor.bluetoothmesh.adk.internal.util.Logger
import java.util.UUID

/**
 * A group of a subnet: a group address and the application key its messages use. The database
 * keeps its subnet by database uuid; nodes and models keep their groups themselves.
 */
open class GroupImpl(
    private var name: String,
    private val appKey: AppKeyImpl,
    private val address: Int,
    subnet: SubnetImpl
) : Group {
    /**
     * Not saved; relink restores it from subnetUuid.
     */
    @Exclude
    lateinit var subnetImpl: SubnetImpl
    /**
     * Filled only by prepareForSave; relink matches subnets against it, so prepareForSave must
     * have run before the group was saved.
     */
    private var subnetUuid: UUID? = null

    init {
        subnetImpl = subnet
    }

    override fun getName(): String = name

    override fun setName(name: String) {
        this.name = name
        // Each rename writes the database right away.
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog()
    }

    override fun getAddress(): Int = address

    override fun getAppKey(): AppKey = appKey

    fun getAppKeyImpl(): AppKeyImpl = appKey

    override fun getSubnet(): Subnet = subnetImpl

    /**
     * Computed on each call by scanning the subnet's nodes, so it follows membership changes at
     * the cost of a pass over all nodes.
     */
    override fun getNodes(): Set<Node> = subnetImpl.nodesImpl.filter { it.groupsImpl.contains(this) }.toSet()

    /**
     * Every vendor model of every node in the subnet whose bound groups include this group, not
     * only models of member nodes.
     */
    override fun getVendorModels(): Set<VendorModel> =
        subnetImpl.nodesImpl.flatMap { it.vendorModelsImpl }.filter { it.boundGroupsImpl.contains(this) }.toSet()

    /**
     * Whether another of these groups uses this group's application key.
     */
    fun sharesAppKeyWithAnotherOf(groups: Collection<GroupImpl>): Boolean =
        groups.any { it !== this && it.appKey.keyIndex == appKey.keyIndex }

    /**
     * Searches only the elements of member nodes and casts each to ElementImpl. For example, with
     * members A (elements 0x0002, 0x0003) and B (0x0004), address 0x0004 gives B's element and
     * 0x0005 gives null.
     */
    fun findElementByAddress(address: Int): ElementImpl? =
        getNodes().flatMap { it.elements.asList() }.map { it as ElementImpl }.firstOrNull { it.address == address }

    /**
     * A group with nodes is first taken out of each of them (NodeControl.unbind), as one composite
     * job; it leaves the local structure only when all of them succeeded.
     */
    override fun removeGroup(callback: GroupRemovalCallback) {
        // With no member node there is nothing to unbind remotely, so local removal and the
        // callback happen at once.
        if (getNodes().isEmpty()) {
            return removedLocally(callback)
        }
        // Runs once all jobs have ended. Only the first failure's error is passed on, and the
        // group stays in place when any unbind failed.
        val container = JobsContainerBase<FlowControlVisitable, Node, ErrorType>(CompositeCallback { _, failed ->
            if (failed.isEmpty()) removedLocally(callback) else callback.error(this, GroupRemovalErrorResult(), failed.first().second)
        })
        container.setJobs(getNodes().map { node ->
            lateinit var job: FlowControlVisitable
            job = NodeControl(node).unbindJob(this, object : NodeControlCallback {
                override fun succeed() = container.jobEndWithSuccess(job, node)
                override fun error(errorType: ErrorType?) = container.jobEndWithFailure(job, errorType)
            })
            job
        })
        // Only the start job is queued on the network's flow control; the unbind jobs reach flow
        // control through the container.
        val start = CompositeJobStart<FlowControlVisitable, Node, ErrorType>()
        start.jobsContainer = container
        subnetImpl.networkImpl.flowControl.enqueueJob(start)
    }

    private fun removedLocally(callback: GroupRemovalCallback) {
        try {
            removeOnlyFromLocalStructure()
            callback.success(this)
        } catch (e: DatabaseException) {
            callback.error(this, null, ErrorType(ErrorType.TYPE.CANNOT_SAVE_TO_DATABASE))
        }
    }

    /**
     * Removes the group from its subnet, nodes and models, and its key from the stack once no
     * other group of the network uses it.
     */
    @Throws(DatabaseException::class)
    fun removeOnlyFromLocalStructure() {
        // The group leaves its nodes and its subnet before the key check below, which looks at
        // network.groupsImpl.
        subnetImpl.nodesImpl.forEach { it.removeGroup(this) }
        subnetImpl.removeGroup(this)
        val network = subnetImpl.networkImpl
        // Example: groups 0xC000 and 0xC001 both use key index 3. Removing 0xC000 leaves 0xC001 on
        // index 3, so the key stays in the stack; removing 0xC001 afterwards removes the key. The
        // check is skipped when the network is not initialized.
        if (network.isInitialized && network.groupsImpl.none { it.appKey.keyIndex == appKey.keyIndex }) {
            try {
                // A stack failure is only logged, so the local removal still ends with a database
                // save.
                StackKeys.getInstance().removeAppKey(appKey.keyIndex)
            } catch (e: BluetoothMeshException) {
                Logger.e(TAG, "removeAppKey: $e")
            }
        }
        // Unlike setName, this lets DatabaseException through, which removedLocally turns into
        // CANNOT_SAVE_TO_DATABASE; the in-memory removal has already happened by then.
        BluetoothMeshImpl.getInstance().saveDatabase()
    }

    fun prepareForSave() {
        // Must run before saving, since subnetImpl itself is excluded and relink finds the subnet
        // by this uuid.
        subnetUuid = subnetImpl.databaseUuid
    }

    /**
     * After loading: joins the group to its subnet again.
     */
    fun relink(network: NetworkImpl) {
        // first throws NoSuchElementException when no subnet carries the saved uuid.
        subnetImpl = network.subnetsImpl.first { it.databaseUuid == subnetUuid }
        // Re-registers the group so the subnet lists it again after loading.
        subnetImpl.groupsImpl.add(this)
    }

    companion object {
        private const val TAG = "GroupImpl"
    }
}
