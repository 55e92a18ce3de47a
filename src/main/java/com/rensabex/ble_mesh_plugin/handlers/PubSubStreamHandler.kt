/*
 * Forwards the progress and outcome of node configuration steps to a Flutter event stream.
 * inProgress records the current stage, and the later success or error callback reports under that
 * stored stage, so inProgress must come before each step's callback. Every event is one shared map
 * holding configType and success, overwritten and sent again on each call. While no listener is
 * attached, events are dropped.
 */
package com.rensabex.ble_mesh_plugin.handlers

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.util.NodeConfigurationType
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.configuration_control.CheckNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.data_model.node.Node

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

import java.util.LinkedHashMap

class PubSubStreamHandler(private val bleMeshClient: SiLabsBleMeshClient) : StreamHandler,
    CheckNodeBehaviourCallback {
    private var pubSubEventSink: EventSink? = null
    /**
     * Stage name sent by success and error; it stays UNKNOWN until inProgress is first called.
     */
    var nodeConfigurationType = NodeConfigurationType.UNKNOWN
    /**
     * The same map is reused for every event, and insertion order keeps configType before success.
     */
    private val configResult: MutableMap<String, Any?> = LinkedHashMap()

    override fun onListen(arguments: Any?, events: EventSink?) {
        // A null sink leaves any earlier sink in place.
        if (events != null) {
            pubSubEventSink = events
        }
    }

    override fun onCancel(arguments: Any?) {
        pubSubEventSink = null
    }


    /**
     * The node and errorType are not sent; Flutter gets only the stored stage name and false.
     */
    override fun error(node: Node?, errorType: ErrorType?) {
        configResult["configType"] = nodeConfigurationType.name
        configResult["success"] = false
        if (pubSubEventSink != null){
            pubSubEventSink?.success(configResult)
        }
    }

    override fun success(node: Node?, enabled: Boolean) {
        configResult["configType"] = nodeConfigurationType.name
        configResult["success"] = true
        if (pubSubEventSink != null){
            pubSubEventSink?.success(configResult)
        }
    }

    fun inProgress(nodeConfigurationType: NodeConfigurationType) {
        this.nodeConfigurationType = nodeConfigurationType
        configResult["configType"] = nodeConfigurationType.name
        configResult["success"] = true
        if (pubSubEventSink != null){
            pubSubEventSink?.success(configResult)
        }
    }

}
