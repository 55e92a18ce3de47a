/*
 * Binds the node held by the client's deviceToConfigure to a mesh group, sets up the publication
 * and subscriptions its vendor models need, and undoes this on unbind. Most mesh operations are
 * wrapped in a Runnable and queued in taskList. takeNextTask pops the head and runs it on a
 * single-thread executor, and each step ends by calling takeNextTask, directly or through
 * startTasks, so steps run one after another until the queue is empty and the listener's onSucceed
 * fires. A step may append more steps behind whatever is still waiting. When a model is bound to
 * more than one group, an unnamed dummy group becomes its publish address, and the members of
 * those groups subscribe to it; leaving one of exactly two groups removes that dummy group again.
 */
package com.rensabex.ble_mesh_plugin.manager

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.BindNodeToGroupWithPubSubListener
import com.rensabex.ble_mesh_plugin.model.DeviceFunctionality
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.group.GroupRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.model.Model
import com.belrinor.bluetoothmesh.adk.data_model.model.VendorModel
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.functionality_binder.FunctionalityBinder
import com.belrinor.bluetoothmesh.adk.functionality_binder.FunctionalityBinderCallback
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupRemovalErrorResult
import com.belrinor.bluetoothmesh.adk.node_control.NodeControl
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback
import com.belrinor.bluetoothmesh.adk.notification_control.PublicationSettingsCallback
import com.belrinor.bluetoothmesh.adk.notification_control.SubscriptionControl
import com.belrinor.bluetoothmesh.adk.notification_control.SubscriptionSettingsCallback
import com.belrinor.bluetoothmesh.adk.notification_control.SubscriptionSettingsSetCallback
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings
import com.belrinor.bluetoothmesh.adk.notification_control.settings.SubscriptionSettings
import timber.log.Timber
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * One instance serves one node: osbMeshNode and nodeControl are fixed at construction. The queue,
 * the retry counters and the listener are shared by every bind or unbind run on the instance.
 */
class PubSubManager(private val siLabsBleMeshClient: SiLabsBleMeshClient) {

    private val TAG = PubSubManager::class.simpleName
    /**
     * Read once when the manager is built. The !! makes construction throw a NullPointerException
     * if the client has no device to configure, and later changes to the client's device are not
     * seen here.
     */
    private var osbMeshNode: Node = siLabsBleMeshClient.deviceToConfigure!!
    /**
     * Every node-level bind and unbind for osbMeshNode goes through this single NodeControl.
     */
    private var nodeControl = NodeControl(osbMeshNode)
    /**
     * Must be set by bindModelToGroupWithPubSub or processUnBindGroup before takeNextTask or
     * configError run, since both read it. The latest caller's listener receives every later
     * report.
     */
    private lateinit var bindNodeToGroupWithPubSubListener: BindNodeToGroupWithPubSubListener
    /**
     * Counts outer retries of the non-overlapping publish flow; it is reset to 0 just before that
     * flow starts for a model.
     */
    var retryPublishSettings = 0
    /**
     * Separate counter for clearAllSubscriptions; it is reset when clearing the publication
     * succeeds.
     */
    var retryClearAllSubscriptions = 0
    /**
     * Read and raised only by addSubscriptionSettingsToGroup.
     */
    var subscriptionSettingsRetry = 0
    /**
     * Shared by the publication, subscription and unbind retries. Each queued step resets it to 0
     * before its first attempt, so a step's retries don't count an earlier step's failures.
     */
    var retryCount = 0
    /**
     * Each queued Runnable only starts an asynchronous mesh call, and the next one is handed over
     * only from a completion callback, so one step is in flight at a time.
     */
    private val taskExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * FIFO queue of pending steps: takeNextTask removes from the front, and producers append at
     * the end with addAll.
     */
    private val taskList = ArrayList<Runnable>()
    /**
     * Upper bound for every retry counter. Some counters are compared with < and others with <=,
     * which gives 3 or 4 retries.
     */
    private val RETRY_COUNT = 3

    var logTime: LocalDateTime? = null

    private fun logPubSub(message: String) {
        Timber.tag(TAG).d(message)
    }

    /**
     * Binds osbMeshNode to the group, then queues one step per vendor model that binds the model
     * and sets its publication and subscriptions. The node bind runs directly. The outcome reaches
     * the listener as onSucceed when the queue drains, or as onError on the failures handled
     * below.
     */
    fun bindModelToGroupWithPubSub(
        group: Group,
        bindNodeToGroupWithPubSubListener: BindNodeToGroupWithPubSubListener
    ) {
        this.bindNodeToGroupWithPubSubListener = bindNodeToGroupWithPubSubListener
        // Drops steps left from an earlier run on this instance, so they don't run inside this
        // one.
        taskList.clear()
        nodeControl.bind(group, object : NodeControlCallback {
            override fun succeed() {
                // One queued step per vendor model, so each model's flow runs after the one before
                // it; the steps that flow queues go behind the next model's step.
                DeviceFunctionality.getVendorModels(osbMeshNode).forEach { vendorModel ->
                    taskList.add(Runnable { bindModelToGroup(vendorModel, group, object : FunctionalityBinderCallback {
                        override fun succeed(
                            succeededModels: MutableList<Model>?,
                            boundGroup: Group?
                        ) {
                            // A null or empty list of bound models is treated as a failed binding.
                            // Nothing calls takeNextTask here, so the chain stops and any later
                            // queued steps stay in taskList until the next clear.
                            if (succeededModels == null) {
                                val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.BINDING_MODEL_FAILED)
                                bindNodeToGroupWithPubSubListener.onError(error)
                            } else {
                                if (succeededModels.isEmpty()) {
                                    val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.BINDING_MODEL_FAILED)
                                    bindNodeToGroupWithPubSubListener.onError(error)
                                } else {
                                    // Only the first succeeded model is used from here on. More
                                    // than one bound group means the model was already in another
                                    // group before this bind.
                                    if (succeededModels.first().boundGroups.size > 1) {//===This is overlapping addition===//
                                        // With exactly two groups, a new unnamed group is created
                                        // to serve as the shared publish address. With three or
                                        // more, null is passed and
                                        // publishAndSubscribeToOverlapping works with the group
                                        // the model already publishes to.
                                        if (succeededModels.first().boundGroups.size == 2) {
                                            val createdGroup = siLabsBleMeshClient.createGroup("")
                                            if (createdGroup != null) {
                                                //===This is to create new subscription to those existing overlapping nodes===//
                                                publishAndSubscribeToOverlapping(
                                                    succeededModels.first(),
                                                    createdGroup,
                                                    group,
                                                    bindNodeToGroupWithPubSubListener
                                                )
                                            } else {
                                                // Group creation returned null. This is reported as
                                                // a publish failure, and the chain stops here.
                                                bindNodeToGroupWithPubSubListener.onError(OSBMeshErrorType(OSBMeshErrorType.TYPE.PUBLISH_SETTINGS_FAILED))
                                            }
                                        } else {
                                            publishAndSubscribeToOverlapping(
                                                succeededModels.first(),
                                                null,
                                                group,
                                                bindNodeToGroupWithPubSubListener
                                            )
                                        }
                                    } else { //===This is non overlapping addition===//
                                        // Gives each model's non-overlapping flow a fresh outer
                                        // retry budget.
                                        retryPublishSettings = 0
                                        publishAndSubscribeToNonOverlappingNode(
                                            succeededModels.first(),
                                            group,
                                            bindNodeToGroupWithPubSubListener
                                        )
                                    }
                                }
                            }
                        }

                        override fun error(
                            failedModels: MutableList<Model>?,
                            group: Group?,
                            errorType: ErrorType?
                        ) {
                            // When a model bind fails, the node-level bind made just before is
                            // undone first. The original bind error is reported whichever way the
                            // unbind ends, and the unbind's own error type is not used.
                            nodeControl.unbind(group, object : NodeControlCallback {
                                override fun error(unbindErrorType: ErrorType?) {
                                    val error = OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                                    bindNodeToGroupWithPubSubListener.onError(error)
                                }

                                override fun succeed() {
                                    val error = OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                                    bindNodeToGroupWithPubSubListener.onError(error)
                                }
                            })
                            timberLog("Bind VendorModel to group failed  ${group?.name}", true)
                        }
                    }) })
                }
                startTasks()
            }

            // The node-level bind failed. Nothing was queued, so only the error is reported.
            override fun error(errorType: ErrorType?) {
                timberLog("Bind node to group ${group.name} failed")
                val error = OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                bindNodeToGroupWithPubSubListener.onError(error)
            }
        })
    }

    /**
     * === NON OVERLAPPING ADDITION OF NODE TO GROUP ===
     */
    internal fun publishAndSubscribeToNonOverlappingNode(
        model: Model,
        group: Group,
        bindNodeToGroupWithPubSubListener: BindNodeToGroupWithPubSubListener
    ) {
        // Each pass of this flow gets the full inner retry budget of setPublicationSettings. The
        // outer retries below call back into this method, so they reset it too.
        retryCount = 0
        // The model's publication is pointed at the group first; subscriptions are queued only
        // after that succeeds.
        setPublicationSettings(
            model,
            group,
            object : PublicationSettingsCallback {
                override fun success(
                    succeededModel: Model?,
                    publicationSettings: PublicationSettings?
                ) {
                    timberLog("Subscribing VendorModel to group successful  ${group.name}  (${group.address})")
                    // mutableSetOf keeps insertion order, and Runnable lambdas compare by
                    // identity, so every step added here is kept and runs in this order.
                    val runnables = mutableSetOf<Runnable>()
                    if (succeededModel != null) {
                        // The new model subscribes to its own group first.
                        runnables.add(addSubscriptionSettingsRunnable(succeededModel, group))
                        // For each member that is also bound to another group, the group it
                        // publishes to is looked up from the first vendor model of its first
                        // element, and the new model subscribes to that group as well. Members in
                        // only one group add nothing, and an address that maps to no known group
                        // is skipped.
                        group.nodes.forEach { node ->
                            if (node.groups.size > 1) {
                                var groupInfo: Group? = null
                                val elements = node.elements
                                if (!elements.isNullOrEmpty()) {
                                    val vendorModels = elements.first().vendorModels
                                    if (!vendorModels.isNullOrEmpty()) {
                                        groupInfo = siLabsBleMeshClient
                                            .getGroupInfo(vendorModels.first().modelSettings.publish.address.value )
                                    }
                                }
                                if (groupInfo != null) {
                                    runnables.add(
                                        addSubscriptionSettingsRunnable(
                                            succeededModel as VendorModel,
                                            groupInfo
                                        )
                                    )
                                }
                            }
                        }
                        // The new steps go behind any steps still waiting, and then the queue is
                        // advanced.
                        taskList.addAll(runnables)
                        startTasks()
                    } else {
                        // A success with no model counts as a publish failure. Nothing is queued,
                        // and the chain stops.
                        val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.PUBLISH_SETTINGS_FAILED)
                        bindNodeToGroupWithPubSubListener.onError(error)
                    }
                }

                override fun error(meshModel: Model?, errorType: ErrorType?) {
                    timberLog(
                        "Publishing VendorModel to group failed  ${group.name} ${errorType?.errorCode} ${errorType?.errorCode}",
                        true
                    )
                    // Retries the whole flow up to 3 more times (counter at 0, 1 and 2), and each
                    // pass has its own inner retries. The counter is raised at the end of this
                    // callback, after the call returns.
                    if (retryPublishSettings < RETRY_COUNT) {
                        publishAndSubscribeToNonOverlappingNode(
                            model,
                            group,
                            bindNodeToGroupWithPubSubListener
                        )
                    } else {
                        // Out of retries: pending steps are dropped, the node-level bind is undone
                        // with its result ignored, and the publish failure is reported.
                        taskList.clear()
                        nodeControl.unbind(group, object : NodeControlCallback {
                            override fun error(errorType: ErrorType?) {

                            }

                            override fun succeed() {

                            }
                        })
                        val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.PUBLISH_SETTINGS_FAILED)
                        bindNodeToGroupWithPubSubListener.onError(error)
                    }
                    retryPublishSettings++
                }
            })
    }

    /**
     * Sets up a model whose node is now in two or more groups. Example: node N in group X binds to
     * Y, so boundGroups is [X, Y]. A dummy group D is made, N publishes to D, each node of X and Y
     * subscribes to D, and N subscribes to Y. With null for the dummy group, the model keeps its
     * current publish address and only subscriptions are queued.
     */
    internal fun publishAndSubscribeToOverlapping(
        succeededModel: Model,
        dummyGroup: Group?,
        actualGroup: Group,
        bindNodeToGroupWithPubSubListener: BindNodeToGroupWithPubSubListener
    ) {
        if (dummyGroup != null) {
            timberLog("Creating Overlapping with NEW dummy group address")
            // Read before the publication changes, so it still holds the address the model
            // published to before this bind. It is used below to drop other nodes' subscriptions
            // to that old group.
            val oldPublishAddress:Int = succeededModel.modelSettings.publish.address.value
            val groupWithOldAddress = siLabsBleMeshClient.getGroupInfo(oldPublishAddress)
            // setPublicationSettings retries on its own. There is no outer retry here, so its
            // final error goes straight to the listener.
            setPublicationSettings(
                succeededModel as VendorModel,
                dummyGroup,
                object : PublicationSettingsCallback {
                    override fun success(
                        meshModel: Model?,
                        publicationSettings: PublicationSettings?
                    ) {
                        timberLog("Publishing Overlapping group success")
                        // Holds additions as well as removals. It is queued ahead of
                        // subscriptionList, so the model's own subscription to actualGroup is the
                        // last step.
                        val unsubscriptionList = mutableSetOf<Runnable>()
                        val subscriptionList = mutableSetOf<Runnable>()
                        subscriptionList.add(addSubscriptionSettingsRunnable(succeededModel, actualGroup))
                        // Every member of every group the model is bound to subscribes its first
                        // vendor model to the dummy group; no node is left out.
                        succeededModel.boundGroups.forEach { groupA ->
                            groupA.nodes.forEach { nodeA ->
                                timberLog("Dummy group subscription in ${groupA.name} & ${nodeA.name}")
                                unsubscriptionList.add(
                                    addSubscriptionSettingsRunnable(
                                        nodeA.elements.first().vendorModels.first(),
                                        dummyGroup
                                    )
                                )
                                if (groupA == actualGroup) {  //===iterating the same group of this node trying to bind===//
                                    // For members of the group being joined: if one publishes to a
                                    // known group other than actualGroup itself, the model also
                                    // subscribes to that group.
                                    val publishAddress =
                                        nodeA.elements.first().vendorModels.first().modelSettings.publish.address.value
                                    val groupInfo =
                                        siLabsBleMeshClient.getGroupInfo(publishAddress)
                                    if (groupInfo != null) {
                                        if (publishAddress != actualGroup.address) {
                                            unsubscriptionList.add(
                                                addSubscriptionSettingsRunnable(
                                                    succeededModel,
                                                    groupInfo
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            if (groupA != actualGroup) {//===New node publish and subscribe===//
                                groupA.nodes.forEach { nodeA ->//===Just checking if B subscribed to X===//
                                    val publishAddress =
                                        nodeA.elements.first().vendorModels.first().modelSettings.publish.address.value
                                    // Same check for members of the other bound groups: a member
                                    // publishing to a known group other than its own group's
                                    // address gets the model subscribed to that group.
                                    val groupInfo =
                                        siLabsBleMeshClient.getGroupInfo(publishAddress)
                                    if (groupInfo != null) {
                                        if (publishAddress != groupA.address) {
                                            unsubscriptionList.add(
                                                addSubscriptionSettingsRunnable(
                                                    succeededModel,
                                                    groupInfo
                                                )
                                            )
                                        }
                                    }

                                    // True when any node in the model's bound groups publishes to
                                    // the model's old address. The result does not depend on
                                    // nodeA.
                                    val checkIfThePublishAddressExistsWithOtherBoundedNodes = checkIfThePublishAddressExistsWithOtherBoundedNodes(oldPublishAddress, succeededModel)

                                    if (groupWithOldAddress != null) {
                                        // The old publish group is removed from nodeA's
                                        // subscriptions only when all of these hold: the group is
                                        // unnamed, no node in the bound groups publishes to it,
                                        // and nodeA is not the node being configured.
                                        if ((groupWithOldAddress.name == null || groupWithOldAddress.name.isEmpty())
                                            && !checkIfThePublishAddressExistsWithOtherBoundedNodes
                                            &&!nodeA.uuid.contentEquals(succeededModel.meshElement.node.uuid)){
                                                unsubscriptionList.add(
                                                    removeSubscriptionSettingsRunnable(
                                                        nodeA.elements.first().vendorModels.first(),
                                                        groupWithOldAddress
                                                    )
                                                )
                                        }
                                    }
                                }
                            }
                        }

                        // Queued behind any steps still waiting, with additions and removals
                        // first.
                        taskList.addAll(unsubscriptionList)
                        taskList.addAll(subscriptionList)
                        startTasks()
                    }

                    override fun error(
                        meshModel: Model?,
                        errorType: ErrorType?
                    ) {
                        // Publication to the dummy group failed after the retries in
                        // setPublicationSettings. Nothing is queued, and the chain stops.
                        val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.PUBLISH_SETTINGS_FAILED)
                        bindNodeToGroupWithPubSubListener.onError(error)
                    }
                })
        } else {
            timberLog("Creating Overlapping with existing dummy group address")
            // The model's current publish address is taken as the dummy group in use. If it maps
            // to no known group, only the model's subscription to actualGroup is queued.
            val groupInfo =
                siLabsBleMeshClient.getGroupInfo(succeededModel.modelSettings.publish.address.value)
            val subscriptionList = mutableSetOf<Runnable>()
            subscriptionList.add(addSubscriptionSettingsRunnable(succeededModel, actualGroup))
            if (groupInfo != null) {
                // Every other node in all bound groups subscribes to that group. The configured
                // node is skipped by UUID, and a node in several groups gets one step per group.
                succeededModel.boundGroups.forEach { group ->
                    group.nodes.forEach { node ->
                        if (!node.uuid.contentEquals(succeededModel.meshElement.node.uuid)) {
                            subscriptionList.add(
                                addSubscriptionSettingsRunnable(
                                    node.elements.first().vendorModels.first(),
                                    groupInfo
                                )
                            )
                        }
                    }
                }
            }
            taskList.addAll(subscriptionList)
            startTasks()
        }
    }

    /*
       Checking if any node in the model's bound groups publishes to the given address
    */
    fun checkIfThePublishAddressExistsWithOtherBoundedNodes(publishAddress: Int, model: Model) : Boolean {
            // Only the first vendor model of each node's first element is read, so first() throws
            // NoSuchElementException on a node with no elements or no vendor models. The method
            // returns on the first match, and no node is excluded.
            model.boundGroups.forEach { g ->
                g.nodes.forEach { n ->
                    val vm = n.elements.first().vendorModels
                    if (publishAddress == vm.first().modelSettings.publish.address.value)
                     {
                        Timber.d("checkIfThePublishAddressExistsWithOtherBoundedNodes TRUE")
                        return true
                    }
                }
            }
        Timber.d("checkIfThePublishAddressExistsWithOtherBoundedNodes FALSE")
        return false
    }

    /**
     * Entry point for leaving a group. The listener is stored before any step is queued because
     * the steps report through it.
     */
    fun processUnBindGroup(group: Group,
                           bindNodeToGroupWithPubSubListener: BindNodeToGroupWithPubSubListener){
        this.bindNodeToGroupWithPubSubListener = bindNodeToGroupWithPubSubListener
        processUnbindModelFromGroup(group)
    }

    /**
     * Same as takeNextTask. On an empty queue it reports onSucceed at once, so a run with no
     * vendor models completes right away.
     */
    internal fun startTasks() {
        takeNextTask()
    }

    internal fun takeNextTask() {

        // The front step is removed before it runs, so when its callback calls takeNextTask the
        // next step runs. Example: with queue [A, B], A runs and its success runs B; B's success
        // then finds the queue empty and onSucceed fires once.
        if (taskList.isNotEmpty()) {
            val runnable = taskList.first()
            taskList.remove(runnable)
            taskExecutor.execute(runnable)
        } else {
            Timber.d("PubSubManager : All tasks completed and success")
            bindNodeToGroupWithPubSubListener.onSucceed()
        }
    }

    private fun isNodeExistsInGroup(node: Node, group: Group): Boolean {
        group.nodes.forEach { groupNode ->
            if ((Arrays.equals(node.uuid, groupNode.uuid))) {
                return true
            }
        }
        return false
    }

    // Unbinds every vendor model of the configured node from the group; when the model is
    // bound to an overlapping (unnamed dummy) group, its subscriptions and the dummy group are cleaned up too.
    private fun processUnbindModelFromGroup(group: Group) {

        DeviceFunctionality.getVendorModels(osbMeshNode).forEach { model ->
            if (model.boundGroups.size >= 2 && siLabsBleMeshClient.getGroupInfo(model.modelSettings.publish.address.value)?.name?.isEmpty() == true) {
                val publishAddress = model.modelSettings.publish.address.value
                val groupInfo = siLabsBleMeshClient.getGroupInfo(publishAddress)
                if (groupInfo != null) {
                    if (groupInfo.name.isEmpty()) {
                        val subscriptionList = mutableSetOf<Runnable>()

                        //===Unsubscribe to old group===///
                        subscriptionList.add(removeSubscriptionSettingsRunnable(model, group))

                        group.nodes.forEach { node ->//Going through each node in the group A
                            if (!(model.meshElement.node.uuid.contentEquals(node.uuid))) {
                                // The configured node itself is skipped. A member of the group
                                // being left that is in no other of the model's bound groups stops
                                // listening to the dummy group.
                                if (countBoundGroupsWithNode(
                                        model,
                                        node
                                    ) == 1
                                )//Check if node present in multiple groups
                                {
                                    subscriptionList.add(
                                        removeSubscriptionSettingsRunnable(
                                            node.elements.first().vendorModels.first(),
                                            groupInfo
                                        )
                                    )
                                }
                            }
                        }
                        // Leaving one of exactly two groups ends the overlap. Example: the model
                        // is in X and Y with dummy D and leaves X. All members of X and Y drop D,
                        // the other members of X subscribe to X, and the model publishes to Y,
                        // whose members subscribe to Y. Then the node unbinds from D, D is
                        // removed, and the model and node unbind from X.
                        if (model.boundGroups.size == 2) {
                            model.boundGroups.forEach { groupN ->

                                groupN.nodes.forEach { nodeN ->
                                    if (groupN != group) {
                                        subscriptionList.add(
                                            removeSubscriptionSettingsRunnable(
                                                model,
                                                group
                                            )
                                        )
                                    }
                                    subscriptionList.add(
                                        removeSubscriptionSettingsRunnable(
                                            nodeN.elements.first().vendorModels.first(),
                                            groupInfo
                                        )
                                    )

                                    if (groupN == group) {
                                        if (nodeN != osbMeshNode) {
                                            subscriptionList.add(
                                                addSubscriptionSettingsRunnable(
                                                    nodeN.elements.first().vendorModels.first(),
                                                    group
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            // The publish step is queued as a Runnable, so it runs after the
                            // subscription changes above. Its own subscription steps are appended
                            // only when it succeeds, which places them behind the unbind and
                            // removal steps queued below.
                            model.boundGroups.forEach { pubSubGroup ->
                                if (pubSubGroup != group) {
                                    subscriptionList.add(Runnable {
                                        // Fresh retry budget for this step's publication retries.
                                        retryCount = 0
                                        setPublicationSettings(
                                            model,
                                            pubSubGroup,
                                            object : PublicationSettingsCallback {
                                                override fun success(
                                                    meshModel: Model?,
                                                    publicationSettings: PublicationSettings?
                                                ) {
                                                    val runnableList = mutableSetOf<Runnable>()
                                                    pubSubGroup.nodes.forEach { node ->
                                                        runnableList.add(
                                                            addSubscriptionSettingsRunnable(
                                                                node.elements.first().vendorModels.first(),
                                                                pubSubGroup
                                                            )
                                                        )
                                                    }
                                                    // This success is the only place where this step
                                                    // hands over to the next one.
                                                    taskList.addAll(runnableList)
                                                    startTasks()
                                                }

                                                override fun error(
                                                    meshModel: Model?,
                                                    errorType: ErrorType?
                                                ) {
                                                    val error =
                                                        OSBMeshErrorType.convertMeshErrorToPluginError(
                                                            errorType
                                                        )
                                                    // A final publish failure clears the queue and
                                                    // reports the error, so no later teardown step runs.
                                                    configError(error)
                                                }
                                            })
                                    })
                                }
                            }

                            // The node leaves the dummy group before the group itself is removed.
                            subscriptionList.add(unBindGroup(groupInfo))
                            subscriptionList.add(
                                removeDummyGroup(groupInfo)
                            )

                            subscriptionList.add(
                                unbindModelFromGroupRunnable(
                                    model,
                                    group
                                )
                            )
                            subscriptionList.add(unBindGroup(group))
                            taskList.addAll(subscriptionList)
                        } else {
                            // With three or more groups, the remaining groups still need the dummy
                            // group, so only the model and the node leave this group. The
                            // subscription changes queued above still run first.
                            subscriptionList.add(
                                unbindModelFromGroupRunnable(
                                    model,
                                    group
                                )
                            )
                            subscriptionList.add(unBindGroup(group))
                            taskList.addAll(subscriptionList)
                        }
                    }
                }
            } else {
                // Single group, or what the model publishes to is no dummy group: both unbinds run
                // first. clearPublicationSettings only acts when the model has no bound groups left,
                // so it must come after them.
                val subscriptionList = ArrayList<Runnable>()
                subscriptionList.add(unbindModelFromGroupRunnable(model, group))
                subscriptionList.add(unBindGroup(group))
                subscriptionList.add(removeSubscriptionSettingsRunnable(model, group))
                subscriptionList.add(clearPublicationSettings(model))
                taskList.addAll(subscriptionList)
            }
        }
        // Started once, after every model's steps are queued, so they run as one chain. A node
        // with no vendor model queues nothing, and nothing is started.
        if (taskList.isNotEmpty()) startTasks()
    }

    /**
     * Counts how many of the model's bound groups list the node; contains relies on Node equality.
     * A count of 1 means the group being left is the only such group.
     */
    private fun countBoundGroupsWithNode(model: Model, node: Node): Int {
        var nodePresentCount = 0
        model.boundGroups.forEach groups@{ group ->
            if (group.nodes.contains(node)) {
                nodePresentCount += 1
            }
        }
        return nodePresentCount
    }

    private fun removeGroup(
        group: Group
    ): Runnable {
        return Runnable {
            group.removeGroup(object : GroupRemovalCallback {
                override fun success(group: Group?) {
                    takeNextTask()
                }

                override fun error(group: Group?, errorResult: GroupRemovalErrorResult?, errorType: ErrorType?) {
                    val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.REMOVE_DUMMY_GROUP_FAILED)
                    bindNodeToGroupWithPubSubListener.onError(error)
                }
            })
        }
    }

    /**
     * Removes the group from the mesh network. Success advances the queue. Failure reports
     * REMOVE_DUMMY_GROUP_FAILED without clearing taskList, so the chain stops with the remaining
     * steps still queued.
     */
    private fun removeDummyGroup(group: Group): Runnable {
        return Runnable {
            group.removeGroup(object : GroupRemovalCallback {
                override fun success(group: Group?) {
                    takeNextTask()
                }

                override fun error(group: Group?, errorResult: GroupRemovalErrorResult?, errorType: ErrorType?) {
                    val error = OSBMeshErrorType(OSBMeshErrorType.TYPE.REMOVE_DUMMY_GROUP_FAILED)
                    bindNodeToGroupWithPubSubListener.onError(error)
                }
            })
        }
    }

    /**
     * Node-level unbind. Failure goes through configError, which drops every queued step.
     */
    private fun unBindGroup(group: Group): Runnable {
        return Runnable {
            nodeControl.unbind(group, object : NodeControlCallback {
                override fun succeed() {
                    takeNextTask()
                }

                override fun error(errorType: ErrorType?) {
                    val error = OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                    configError(error)
                }

            })
        }
    }


    /**
     * Nothing here advances the queue; the given callback has to reach takeNextTask or startTasks
     * for the chain to go on.
     */
    private fun bindModelToGroup(
        model: VendorModel, group: Group,
        functionalityBinderCallback: FunctionalityBinderCallback
    ) {
        timberLog("Bind VendorModel to Group ${group.name}")
        FunctionalityBinder(group).bindModel(model, functionalityBinderCallback)
    }

    /**
     * The timestamp is the device's local time to the millisecond. isError selects the error
     * level; otherwise debug is used.
     */
    fun timberLog(log: String, isError: Boolean = false) {
        val timestamp: String =
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
        if (isError)
            Timber.e("=== PubSubManager : $log === @@ $timestamp")
        else
            Timber.d("=== PubSubManager : $log === @@ $timestamp")
    }

    /**
     * Resets the shared counter when the step starts, not when it is created, because earlier
     * steps may raise it in between.
     */
    private fun unbindModelFromGroupRunnable(model: Model, group: Group): Runnable {
        return Runnable {
            retryCount = 0
            unbindModelFromGroup(model, group)
        }
    }

    private fun unbindModelFromGroup(model: Model, group: Group) {
        val binder = FunctionalityBinder(group)
        // A group that lists no vendor models has nothing to unbind, so the step completes at
        // once.
        if (group.vendorModels.isNotEmpty()) {
            binder.unbindModel(model, object : FunctionalityBinderCallback {
                override fun succeed(succeededModels: List<Model>?, unboundGroup: Group?) {
                    takeNextTask()
                }

                override fun error(
                    failedModels: List<Model>?,
                    failedGroup: Group?,
                    errorType: ErrorType?
                ) {
                    // The counter is checked before it is raised. Failures with the counter at 0
                    // to 3 retry, and the fifth failure stops the chain through configError.
                    if (retryCount <= RETRY_COUNT) {
                        unbindModelFromGroup(model, group)
                        retryCount += 1
                    } else {
                        val error = OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                        configError(error)
                    }
                }
            })
        } else takeNextTask()
    }

    /**
     * Publishes model to group with TTL 10. Retries share retryCount with the queued steps and are
     * checked with "<= RETRY_COUNT": up to 4 retries before the caller's error callback runs.
     */
    fun setPublicationSettings(
        model: Model,
        group: Group?,
        publicationSettingsCallback: PublicationSettingsCallback
    ) {
        timberLog("Publishing VendorModel to group  ${group?.name}")
        // A SubscriptionControl is built for this model on every attempt, and TTL 10 is set each
        // time.
        val control = SubscriptionControl(model)
        val publicationAddress = PublicationSettings(group)
        val TTL = 10
        publicationAddress.ttl = TTL
        control.setPublicationSettings(
            publicationAddress,
            object : PublicationSettingsCallback {
                override fun success(
                    meshModel: Model?,
                    publicationSettings: PublicationSettings?
                ) {
                    timberLog("Publishing VendorModel to group successful ${group?.name}")
                    publicationSettingsCallback.success(meshModel, publicationSettings)
                }

                override fun error(meshModel: Model?, errorType: ErrorType?) {
                    // The counter is raised after the retry call returns, so it counts the retries
                    // started.
                    if (retryCount <= RETRY_COUNT) {
                        setPublicationSettings(model, group, publicationSettingsCallback)
                        retryCount += 1
                    } else {
                        timberLog("Publishing VendorModel to group failed ${group?.name}")
                        publicationSettingsCallback.error(meshModel, errorType)
                    }
                }
            })
    }

    /**
     * Callback variant with its own counter, subscriptionSettingsRetry, checked with "<
     * RETRY_COUNT": 3 retries. If the model is already subscribed, it reports success at once.
     */
    fun addSubscriptionSettingsToGroup(
        model: VendorModel,
        group: Group,
        subscriptionSettingsCallback: SubscriptionSettingsCallback
    ) {
        timberLog(
            "Subscribing VendorModel ${model.meshElement.node.name} to group " +
                    "initiated ${group.name} (${group.address})"
        )
        // Only an exact address match counts as already subscribed. In that case success is
        // reported at once with a new SubscriptionSettings for the group, and no mesh call is
        // made.
        model.modelSettings.subscriptions.forEach { subscriptionAddress ->
            timberLog("model subscriptions ${subscriptionAddress.value}")
            if (subscriptionAddress.value == group.address) {
                timberLog("Subscription already exists for ${subscriptionAddress.value}")
                subscriptionSettingsCallback.success(model, SubscriptionSettings(group))
                return
            }
        }
        val control = SubscriptionControl(model)
        val subscription = SubscriptionSettings(group)
        control.addSubscriptionSettings(
            subscription,
            object : SubscriptionSettingsCallback {
                override fun success(
                    meshModel: Model?,
                    subscriptionSettings: SubscriptionSettings?
                ) {
                    subscriptionSettingsCallback.success(meshModel, subscriptionSettings)
                }

                override fun error(
                    meshModel: Model?,
                    errorType: ErrorType?
                ) {
                    timberLog(
                        "Subscribing VendorModel ${model.meshElement.node.name} to group " +
                                "${group.name} (${group.address}) failed. Retry $subscriptionSettingsRetry -- "
                    )
                    // This method does not reset subscriptionSettingsRetry, so successive calls
                    // share its budget.
                    if (subscriptionSettingsRetry < RETRY_COUNT) {
                        addSubscriptionSettingsToGroup(model, group, subscriptionSettingsCallback)
                        subscriptionSettingsRetry++
                    } else {
                        subscriptionSettingsCallback.error(meshModel, errorType)
                    }

                }
            })
    }

    /**
     * Queued form of addSubscriptionSettings; the shared counter is reset when the step runs.
     */
    fun addSubscriptionSettingsRunnable(model: Model, group: Group): Runnable {
        return Runnable {
            retryCount = 0
            addSubscriptionSettings(model, group)
        }
    }

    private fun addSubscriptionSettings(model: Model, group: Group) {
        timberLog(
            "Subscribing VendorModel ${model.meshElement.node.name} to group " +
                    "initiated ${group.name} (${group.address})"
        )

        // A model already subscribed to the group address hands over to the next step without a
        // mesh call. Only the local modelSettings is checked.
        model.modelSettings.subscriptions.forEach { subscriptionAddress ->
            timberLog("model subscriptions ${subscriptionAddress.value}")
            if (subscriptionAddress.value == group.address) {
                timberLog("Subscription already exists for ${subscriptionAddress.value}")
                takeNextTask()
                return
            }
        }
        val control = SubscriptionControl(model)
        val subscription = SubscriptionSettings(group)
        timberLog("addSubscriptionSettings called")
        control.addSubscriptionSettings(
            subscription,
            object : SubscriptionSettingsCallback {
                override fun success(
                    meshModel: Model?,
                    subscriptionSettings: SubscriptionSettings?
                ) {
                    // Also reset on success, so any later retries in this step start from zero.
                    retryCount = 0
                    timberLog(
                        "Subscribing VendorModel SUCCESS ${model.meshElement.node.name}" +
                                " to group ${group.name} (${group.address})"
                    )
                    takeNextTask()
                }

                override fun error(meshModel: Model?, errorType: ErrorType?) {
                    timberLog(
                        "Subscribing VendorModel FAILED ${model.meshElement.node.name}" +
                                " to group ${group.name} (${group.address})"
                    )
                    // The counter is raised before the retry. Failures with the counter at 0 to 3
                    // retry, and the fifth failure moves on.
                    if (retryCount <= RETRY_COUNT) {
                        retryCount += 1
                        timberLog("Subscribing VendorModel FAILED == Retrying $retryCount time ===")
                        addSubscriptionSettings(model, group)
                    } else {
                        // Giving up does not stop the chain. The failure is only logged and the
                        // next step runs, so onSucceed can still fire.
                        retryCount = 0
                        takeNextTask()
                    }
                }
            })
    }

    /**
     * Resets the shared counter when the step runs.
     */
    private fun removeSubscriptionSettingsRunnable(model: VendorModel, group: Group): Runnable {
        return Runnable {
            retryCount = 0
            removeSubscriptionSettings(model, group)
        }
    }

    /**
     * There is no local pre-check here, unlike adding; the removal request is sent whether or not
     * the model has that subscription.
     */
    private fun removeSubscriptionSettings(model: VendorModel, group: Group) {
        val subscription = SubscriptionSettings(group)
        val control = SubscriptionControl(model)
        control.removeSubscriptionSettings(
            subscription,
            object : SubscriptionSettingsCallback {
                override fun success(
                    meshModel: Model?,
                    subscriptionSettings: SubscriptionSettings?
                ) {
                    retryCount = 0
                    timberLog(
                        "Unsubscribing VendorModel SUCCESS ${model.meshElement.node.name}" +
                                " to group ${group.name} (${group.address})"
                    )
                    takeNextTask()
                }

                override fun error(meshModel: Model?, errorType: ErrorType?) {
                    timberLog(
                        "Unsubscribing VendorModel FAILED ${model.meshElement.node.name}" +
                                " to group ${group.name} (${group.address})"
                    )
                    // Same budget as adding: four retries, then the failure is skipped and the
                    // chain goes on.
                    if (retryCount <= RETRY_COUNT) {
                        retryCount += 1
                        timberLog("Unsubscribing VendorModel FAILED == Retrying $retryCount time ===")
                        removeSubscriptionSettings(model, group)
                    } else {
                        retryCount = 0
                        takeNextTask()
                    }
                }
            })
    }

    /**
     * One-shot variant: there are no retries, the result goes only to the caller's callback, and
     * the queue is not advanced.
     */
    fun removeSubscriptionSettings(
        model: VendorModel,
        group: Group,
        subscriptionSettingsCallback: SubscriptionSettingsCallback
    ) {
        val subscription = SubscriptionSettings(group)
        val control = SubscriptionControl(model)
        control.removeSubscriptionSettings(subscription, subscriptionSettingsCallback)
    }

    private fun clearPublicationSettings(model: VendorModel): Runnable {
        return Runnable {
            // A model still bound to some group keeps its publication and subscriptions, and the
            // step just hands over.
            if (model.boundGroups.size == 0) {
                val control = SubscriptionControl(model)
                control.clearPublicationSettings(object : PublicationSettingsCallback {
                    override fun success(meshModel: Model?, publicationSettings: PublicationSettings?) {
                        // Fresh budget for clearAllSubscriptions. Its success or its final failure
                        // advances the queue.
                        retryClearAllSubscriptions = 0
                        clearAllSubscriptions(model)
                    }

                    override fun error(meshModel: Model?, errorType: ErrorType?) {
                        val error = OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                        // A failure to clear the publication stops the chain.
                        configError(error)
                    }
                })
            } else {
                takeNextTask()
            }
        }
    }

    internal fun clearAllSubscriptions(model: VendorModel) {
        timberLog("clearAllSubscriptions")
        val control = SubscriptionControl(model)
        // Clears all of the model's subscriptions in one call; the size of the returned set is
        // logged.
        control.clearSubscriptionSettings(object : SubscriptionSettingsSetCallback {
            override fun success(meshModel: Model?, subscriptionSettings: Set<SubscriptionSettings>?) {
                timberLog("clearAllSubscriptions success ${subscriptionSettings?.size}")
                takeNextTask()
            }

            override fun error(meshModel: Model?, errorType: ErrorType?) {
                timberLog("clearAllSubscriptions error")
                // Separate counter compared with <: three retries, then the failure is skipped and
                // the queue moves on.
                if (retryClearAllSubscriptions < RETRY_COUNT) {
                    clearAllSubscriptions(model)
                    retryClearAllSubscriptions++
                } else {
                    takeNextTask()
                }
            }
        })
    }

    /**
     * The queue is emptied before reporting, so no queued step runs after the error and onSucceed
     * is not reported for this run.
     */
    fun configError(error: OSBMeshErrorType) {
        taskList.clear()
        bindNodeToGroupWithPubSubListener.onError(error)
    }

}
