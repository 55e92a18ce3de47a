/*
 * A singleton that reports node configuration progress to Flutter. inProgress records which
 * configuration type is running and sends CONFIGURING. The SDK's CheckNodeBehaviourCallback then
 * reports success or failure, tagged with that same stored type. Because this is an object, one
 * sink, one result map and one current type are shared by all configurations, so inProgress should
 * be called before each check starts.
 */
package com.rensabex.ble_mesh_plugin.handlers

import com.rensabex.ble_mesh_plugin.util.NodeConfigurationType
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.configuration_control.CheckNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import io.flutter.plugin.common.EventChannel

object NodeConfigHandler :
        EventChannel.StreamHandler,
        CheckNodeBehaviourCallback {

    private var nodeConfigEventSink: EventChannel.EventSink? = null
    private val configResult = mutableMapOf<String, Any>()
    /**
     * Stays UNKNOWN until inProgress first runs and keeps the last type set after that.
     */
    var nodeConfigurationType = NodeConfigurationType.UNKNOWN

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events?.let {
            nodeConfigEventSink = it
        }
    }

    override fun onCancel(arguments: Any?) {
        nodeConfigEventSink = null
    }

    override fun error(node: Node?, errorType: ErrorType?) {
        configResult["configType"] = nodeConfigurationType.name
        configResult["result"] = ConfigState.CONFIG_FAILED.ordinal
        configResult["errorCode"] = errorType?.errorCode ?: -1
        // Failures are sent as stream errors: the code is the SDK error code as text, or "-1" when
        // no errorType is given, and the map goes along as details.
        nodeConfigEventSink?.error(errorType?.errorCode?.toString() ?: "-1", "${nodeConfigurationType.name} configuration failed", configResult)
    }

    /**
     * Sends result 1 with errorCode 0 for the type last set by inProgress.
     */
    override fun success(node: Node?, value: Boolean) {
        configResult["configType"] = nodeConfigurationType.name
        configResult["result"] = ConfigState.CONFIG_SUCCESS.ordinal
        configResult["errorCode"] = 0
        nodeConfigEventSink?.success(configResult)
    }

    /**
     * Updates the shared type that later success and error reports use, then sends result 0.
     */
    fun inProgress(nodeConfigurationType: NodeConfigurationType) {
        this.nodeConfigurationType = nodeConfigurationType
        configResult["configType"] = nodeConfigurationType.name
        configResult["result"] = ConfigState.CONFIGURING.ordinal
        configResult["errorCode"] = 0
        nodeConfigEventSink?.success(configResult)
    }
}
