/*
 * Configures group subscription and publication for one mesh node in answer to channel calls. Each
 * handler reads a node UUID and a group address and looks both up through the shared
 * SiLabsBleMeshClient. It then records the node as the client's deviceToConfigure and passes the
 * first vendor model of the node's first element to a new PubSubManager. The manager reports
 * through a callback, and that callback answers the channel with true or false, so the reply can
 * arrive after the handler returns. A lookup that finds no node or no group answers false at once.
 */
package com.rensabex.ble_mesh_plugin.module

import android.content.Context

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.manager.PubSubManager
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.data_model.model.Model
import com.belrinor.bluetoothmesh.adk.notification_control.PublicationSettingsCallback
import com.belrinor.bluetoothmesh.adk.notification_control.SubscriptionSettingsCallback
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings
import com.belrinor.bluetoothmesh.adk.notification_control.settings.SubscriptionSettings

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PubsubModule(
    val context: Context,
    private val siLabsBleMeshClient: SiLabsBleMeshClient,
) {
    /**
     * An unknown method name gets result.error with code "01" instead of a false success.
     */
    fun execute(method: String, call: MethodCall, result: MethodChannel.Result) {
        when (method) {
            SUBSCRIBE_TO_GROUP -> subscribeToGroup(call, result)
            UN_SUBSCRIBE_TO_GROUP -> unSubscribeToGroup(call, result)
            PUBLISH_TO_GROUP -> publishToGroup(call, result)
            else -> result.error("01", "Invalid input", "Method not found")
        }
    }

    private fun subscribeToGroup(call: MethodCall, result: MethodChannel.Result) {
        // The non-null casts require both arguments to be present. If either key is missing, the
        // cast throws before any lookup and no reply is sent from here.
        val nodeUUID: String = call.argument<String>(NODE_UUID) as String
        val groupAddress: Int = call.argument<Int>(GROUP_ADDRESS) as Int
        val nodeInfo = siLabsBleMeshClient.getNodeInfo(nodeUUID)
        val groupInfo = siLabsBleMeshClient.getGroupInfo(groupAddress)
        // Both lookups must succeed. For example, a known UUID paired with a group address the
        // client does not have still answers false, and deviceToConfigure is left untouched.
        if (nodeInfo != null && groupInfo != null) {
            // deviceToConfigure is set on the shared client before the manager is built from it,
            // and it stays set after the request finishes.
            siLabsBleMeshClient.deviceToConfigure = nodeInfo
            val pubSubManager = PubSubManager(siLabsBleMeshClient)
            // The retry counter is zeroed on this fresh manager before the subscription request
            // starts.
            pubSubManager.subscriptionSettingsRetry = 0
            // first() throws if the node has no elements or its first element has no vendor
            // models. Only nodes with a vendor model on their first element can therefore be
            // subscribed.
            val vendorModel = nodeInfo.elements.first().vendorModels.first()
            pubSubManager.addSubscriptionSettingsToGroup(
                vendorModel, groupInfo,
                object : SubscriptionSettingsCallback {
                    override fun success(
                        model: Model, subscriptionSettings: SubscriptionSettings,
                    ) {
                        // Only one of success or error answers the channel. The
                        // SubscriptionSettings payload is not forwarded; only true is sent.
                        result.success(true)
                    }

                    // The ErrorType is dropped, so the caller sees false, the same value a failed
                    // lookup produces.
                    override fun error(model: Model?, error: ErrorType) {
                        result.success(false)
                    }
                },
            )
        } else {
            result.success(false)
        }
    }

    private fun unSubscribeToGroup(call: MethodCall, result: MethodChannel.Result) {
        val nodeUUID: String = call.argument<String>(NODE_UUID) as String
        val groupAddress: Int = call.argument<Int>(GROUP_ADDRESS) as Int
        val nodeInfo = siLabsBleMeshClient.getNodeInfo(nodeUUID)
        val groupInfo = siLabsBleMeshClient.getGroupInfo(groupAddress)
        if (nodeInfo != null && groupInfo != null) {
            siLabsBleMeshClient.deviceToConfigure = nodeInfo
            val pubSubManager = PubSubManager(siLabsBleMeshClient)
            // elements[0] picks the same element as first() in subscribeToGroup and fails in the
            // same way when the node has no elements.
            val vendorModel = nodeInfo.elements[0].vendorModels.first()
            // No retry counter is set here, unlike in subscribeToGroup.
            pubSubManager.removeSubscriptionSettings(
                vendorModel, groupInfo,
                object : SubscriptionSettingsCallback {
                    override fun success(
                        model: Model, subscriptionSettings: SubscriptionSettings,
                    ) {
                        result.success(true)
                    }

                    override fun error(model: Model?, error: ErrorType) {
                        result.success(false)
                    }
                },
            )
        } else {
            result.success(false);
        }
    }

    // The first vendor model of the node publishes to the group.
    private fun publishToGroup(call: MethodCall, result: MethodChannel.Result) {
        val node = siLabsBleMeshClient.getNodeInfo(call.argument<String>(NODE_UUID) as String)
        val group = siLabsBleMeshClient.getGroupInfo(call.argument<Int>(GROUP_ADDRESS) as Int)
        // result.success returns Unit, so this line both answers false and ends the handler before
        // deviceToConfigure is changed.
        if (node == null || group == null) return result.success(false)
        siLabsBleMeshClient.deviceToConfigure = node
        PubSubManager(siLabsBleMeshClient).setPublicationSettings(node.elements.first().vendorModels.first(), group,
            object : PublicationSettingsCallback {
                // Both callbacks ignore their nullable model and settings arguments and answer
                // only true or false.
                override fun success(model: Model?, settings: PublicationSettings?) = result.success(true)

                override fun error(model: Model?, errorType: ErrorType?) = result.success(false)
            })
    }

    companion object {
        /**
         * These are the method names matched in execute. NODE_UUID and GROUP_ADDRESS below are the
         * argument keys each handler reads, with the address expected as an Int.
         */
        const val SUBSCRIBE_TO_GROUP: String = "subscribeToGroup"
        const val UN_SUBSCRIBE_TO_GROUP: String = "unSubscribeToGroup"
        const val PUBLISH_TO_GROUP: String = "publishToGroup"
        const val UN_PUBLISH_TO_GROUP: String = "unPublishToGroup"
        const val NODE_UUID: String = "nodeUUID"
        const val GROUP_ADDRESS: String = "groupAddress"
    }
}
