/*
 * Routes node-related Flutter method-channel calls to mesh configuration work on the shared
 * SiLabsBleMeshClient and answers each through its MethodChannel.Result. execute picks a private
 * handler by method name. Most handlers read the nodeUUID argument, then either look the node up
 * or hand it to the client; when the node is missing they reply at once with an error. Otherwise
 * they start an asynchronous ConfigurationControl or DeviceConfigManager request, and its callback
 * sends the reply later. Several handlers also write client state (currentSubnet,
 * deviceToConfigure), and enabling node identity is a chain: composition data is fetched first,
 * then identity is set from that fetch's success callback.
 */
package com.rensabex.ble_mesh_plugin.module

import android.content.Context

import com.rensabex.ble_mesh_plugin.R
import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.ProxyListener
import com.rensabex.ble_mesh_plugin.manager.DeviceConfigManager
import com.rensabex.ble_mesh_plugin.util.Converter
import com.rensabex.ble_mesh_plugin.util.ErrorMessageConverter
import com.rensabex.ble_mesh_plugin.util.PluginResponseConverter
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.configuration_control.CheckNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.ConfigurationControl
import com.belrinor.bluetoothmesh.adk.configuration_control.FactoryResetCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.GetDeviceCompositionDataCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.SetNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.data_model.dcd.DeviceCompositionData
import com.belrinor.bluetoothmesh.adk.data_model.element.Element
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Holds the Android context, used for localized error text, and the client whose network, subnet
 * and node state every handler reads.
 */
class NodeModule(
    val context: Context,
    private val siLabsBleMeshClient: SiLabsBleMeshClient,
) {

    /**
     * Method names matched by execute and argument keys read from each MethodCall; these strings
     * must match exactly what the Dart side sends.
     */
    companion object {
        const val NODE_GET_INFO = "getNodeInfo"
        const val NODE_UUID = "nodeUUID"
        const val NEW_NODE_NAME = "newNodeName"
        const val GET_NODES_IN_SUBNET = "getNodesInSubnet"
        const val ENABLE_PROXY = "enableNodeProxy"
        const val DISABLE_SNB = "disableSNB"
        const val DELETE_NODE = "deleteNode"
        const val RENAME_NODE = "renameNode"
        const val PARENT_NET_KEY = "netKey"
        const val IS_LOCAL_DELETE = "isLocallyDelete"
        const val ENABLE_SNB = "enableSNB"
        const val ENABLE_NODE_IDENTITY = "enableNodeIdentity"
        const val CHECK_PROXY_STATUS = "checkProxyStatus"
        const val GET_SNB_STATUS = "getSNBStatus"
        const val GET_ALL_NODES_FROM_DB = "getAllTheNodesFromDB"
        const val CONFIGURE_NODE = "configureNode"
    }

    /**
     * Shared by all handlers and overwritten on every call, so it holds the UUID of the most
     * recent request, not a per-request value; being lateinit, reading it before any handler has
     * set it throws.
     */
    private lateinit var nodeUUID: String

    /**
     * Unknown method names get error code "01" through result.error rather than
     * result.notImplemented(), so on the Dart side they surface as a PlatformException.
     */
    fun execute(method: String, call: MethodCall, result: MethodChannel.Result) {
        when (method) {
            ENABLE_PROXY -> enableNodeProxy(call, result)
            DISABLE_SNB -> disableSNB(call, result)
            GET_NODES_IN_SUBNET -> getNodesFromSubnet(call, result)
            RENAME_NODE -> renameNode(call, result)
            NODE_GET_INFO -> getNodeInfo(call, result)
            ENABLE_SNB -> enableSNB(call, result)
            CHECK_PROXY_STATUS -> checkProxyStatus(call, result)
            DELETE_NODE -> deleteNode(call, result)
            ENABLE_NODE_IDENTITY -> enableNodeIdentity(call, result)
            GET_ALL_NODES_FROM_DB -> getAllTheNodesFromDB(call, result)
            CONFIGURE_NODE -> configureNode(call, result)
            GET_SNB_STATUS -> getSNBStatus(call, result)
            else -> {
                result.error("01", "Invalid input", "Method not found")
            }
        }
    }

    //This function is used to get the node information
    private fun getNodeInfo(call: MethodCall, result: MethodChannel.Result) {
        // The !! throws NullPointerException when the argument is absent, before any reply is
        // sent; the other handlers read their arguments the same way.
        this.nodeUUID = call.argument(NODE_UUID)!!
        val netKey = call.argument<String>(PARENT_NET_KEY)!!
        // When a network is loaded, the subnet whose key in unspaced hex equals netKey becomes the
        // client's currentSubnet; if none matches, the previous currentSubnet is kept and searched
        // below.
        if(siLabsBleMeshClient.currentNetwork != null){
            val subnet =siLabsBleMeshClient.currentNetwork!!.subnets.find{
                Converter.getHexValueNoSpace(it.netKey.key) == netKey
            }
            subnet?.let { siLabsBleMeshClient.currentSubnet = subnet }
        }

        // UUIDs are compared in the same unspaced hex form as the key above, so the caller must
        // send nodeUUID in that form.
        val node = siLabsBleMeshClient.currentSubnet.nodes.find {
            Converter.getHexValueNoSpace(it.uuid) == this.nodeUUID
        }
        if (node == null) {
            result.error("01", "Invalid input", "Node not found")
            return
        }
        // The found node is stored as the client's deviceToConfigure before replying, and the
        // subnet chosen above stays as currentSubnet after this call returns.
        siLabsBleMeshClient.deviceToConfigure = node

        result.success(PluginResponseConverter.convertNodeDataMap(node))
    }


    //This function is used to delete the node from the subnet
    private fun deleteNode(call: MethodCall, result: MethodChannel.Result) {
        nodeUUID = call.argument(NODE_UUID)!!
        val netKey = call.argument<String>(PARENT_NET_KEY)!!
        val isLocallyDelete = call.argument<Boolean>(IS_LOCAL_DELETE)!!
        // The client performs the deletion, with the isLocallyDelete flag passed through
        // unchanged. Both callbacks reply through result.success with a map, so the Dart side must
        // check the status field instead of catching an exception.
        siLabsBleMeshClient.deleteNode(
            netKey,
            nodeUUID,
            isLocallyDelete,
            object : FactoryResetCallback {
                override fun success(node: Node) {
                    // On success the network connection is dropped first, then the reply {status:
                    // true} is sent.
                    siLabsBleMeshClient.disconnectNetworkConnection()
                    val nodeDeleteMap = mutableMapOf<String, Any>()
                    nodeDeleteMap["status"] = true
                    result.success(nodeDeleteMap)
                }

                override fun error(node: Node?, error: ErrorType) {
                    val nodeDeleteMap = mutableMapOf<String, Any>()
                    nodeDeleteMap["status"] = false
                    nodeDeleteMap["errorCode"] = error.errorCode
                    // errorCode is the library's numeric code, while message is turned into
                    // localized text through the context.
                    nodeDeleteMap["message"] = ErrorMessageConverter.convert(context, error)
                    result.success(nodeDeleteMap)
                }
            })
    }


    //This function is used to rename the node
    private fun renameNode(call: MethodCall, result: MethodChannel.Result) {
        nodeUUID = call.argument(NODE_UUID)!!
        val newNodeName = call.argument<String>(NEW_NODE_NAME)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node != null) {
            // The name is set on the node reached through ConfigurationControl and the reply is
            // sent synchronously; a missing node is also answered with success, carrying status
            // false.
            ConfigurationControl(node).node.name = newNodeName
            val nodeUpdationMap = mutableMapOf<String, Any>()
            nodeUpdationMap["status"] = true
            nodeUpdationMap["message"] = "Node renamed successfully"
            result.success(nodeUpdationMap)
        } else {
            val nodeUpdationMap = mutableMapOf<String, Any>()
            nodeUpdationMap["status"] = false
            nodeUpdationMap["message"] = "Node not found"
            result.success(nodeUpdationMap)
        }

    }


    //This function is used to get the nodes from the subnet
    private fun getNodesFromSubnet(call: MethodCall, result: MethodChannel.Result) {
        val netKey: String = call.argument(PARENT_NET_KEY)!!
        // The client resolves netKey into its nodes; each node is converted to the same map format
        // getNodeInfo returns, and no nodes gives an empty list.
        val listOfNodes: List<Node> = siLabsBleMeshClient.getNodes(netKey)
        val listOfNodesMap :MutableList<Any> = mutableListOf()
        for (item in listOfNodes) {
            listOfNodesMap.add(PluginResponseConverter.convertNodeDataMap(item))
        }
        result.success(listOfNodesMap)

    }

    //This function is used to enable the node proxy
    private fun enableNodeProxy(call: MethodCall, result: MethodChannel.Result) {
        this.nodeUUID = call.argument<String>(NODE_UUID)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node == null) {
            result.error("01", "InvalidInput", "Node not available with given nodeUUID")
            return
        }
        // Created before the listener so that whichever callback fires fills and sends this one
        // map.
        val nodeProxyEnableMap = mutableMapOf<String, Any>()
        siLabsBleMeshClient.deviceToConfigure = node
        // A fresh DeviceConfigManager is made per call; the node and listener are set before
        // enableProxyNodeIdentity starts the work, which is the last step of this method.
        val deviceConfigManager = DeviceConfigManager(siLabsBleMeshClient)
        deviceConfigManager.setNode(node)
        deviceConfigManager.setProxyListener(object : ProxyListener {
            override fun onSuccess() {
                nodeProxyEnableMap["status"] = true
                nodeProxyEnableMap["message"] = "Proxy enabled successfully"
                // Any exception thrown by result.success, such as Flutter's error when a reply was
                // already submitted, is swallowed so it does not escape the listener callback.
                try {
                    result.success(nodeProxyEnableMap)
                } catch(exception : Exception) {

                }
            }
            override fun onError(errorType: ErrorType?) {
                nodeProxyEnableMap["status"] = false
                // A failure still replies through success, with status false; the ErrorType itself
                // is not passed to Dart.
                nodeProxyEnableMap["message"] = "Unable to enable to proxy"
                try {
                    result.success(nodeProxyEnableMap)
                } catch(exception : Exception) {

                }
            }
        })
        deviceConfigManager.enableProxyNodeIdentity()
    }

    //This function is used to enable the secure network beacon
    private fun enableSNB(call: MethodCall, result: MethodChannel.Result) {
        this.nodeUUID = call.argument<String>(NODE_UUID)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node == null) {
            result.error("01", "InvalidInput", "Node not available with given nodeUUID")
            return
        }
        siLabsBleMeshClient.deviceToConfigure = node

        // Passing true asks the node to turn its secure network beacon on; the reply is the
        // enabled flag that the callback reports.
        val configuration = ConfigurationControl(node)
        configuration.setSecureNetworkBeacon(true, object : SetNodeBehaviourCallback {
            override fun error(node: Node?, errorType: ErrorType?) {
                // With an ErrorType, its code and message are forwarded, e.g. errorCode 5 replies
                // error("5", message, message). The return leaves error() itself because let is
                // inline, so only one reply is sent; a null ErrorType falls through to a generic
                // "-1" error.
                errorType?.let {
                    result.error(it.errorCode.toString(), it.message, it.message)
                    return
                }
                result.error("-1", "SNB Error", "Unable to enable SNB for the node");
            }

            override fun success(node: Node?, enabled: Boolean) {
                result.success(enabled)
            }
        })

    }

    //This function is used to disable the secure network beacon
    private fun disableSNB(call: MethodCall, result: MethodChannel.Result) {
        this.nodeUUID = call.argument<String>(NODE_UUID)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node == null) {
            result.error("01", "InvalidInput", "Node not available with given nodeUUID")
            return
        }
        siLabsBleMeshClient.deviceToConfigure = node
        val configuration = ConfigurationControl(node)
        // Same flow as enableSNB but with false; success replies with the flag as the node reports
        // it, not a fixed false.
        configuration.setSecureNetworkBeacon(false, object : SetNodeBehaviourCallback {
            override fun error(node: Node?, errorType: ErrorType?) {
                errorType?.let {
                    result.error(it.errorCode.toString(), it.message, it.message)
                    return
                }
                result.error("-1", "SNB Error", "Unable to disable SNB for the node");
            }

            override fun success(node: Node?, enabled: Boolean) {
                result.success(enabled)
            }
        })

    }

    //This function is used to enable the node identity
    private fun enableNodeIdentity(call: MethodCall, result: MethodChannel.Result) {
        // Identity is not set directly: composition data is fetched first, and the overload below
        // runs from that fetch's success callback.
        getDeviceCompositionData(call, result)
    }

    /**
     * Targets the first subnet of the node's subnets, or null when subnets is null. Success
     * replies with the enabled Boolean; any failure becomes error "01" with empty details.
     */
    internal fun enableNodeIdentity(node : Node, call: MethodCall, result: MethodChannel.Result) {

        val configurationControl = ConfigurationControl(node)
        val subnets = node.subnets
        var subnet: Subnet? = null
        if (subnets != null) {
            subnet = subnets.iterator().next()
        }
        configurationControl.setNodeIdentity(true,subnet,object : SetNodeBehaviourCallback {
            override fun error(node: Node?, errorType: ErrorType?) {
                result.error("01", "Failed to enable Node identity", "")
            }

            override fun success(node: Node, enabled: Boolean) {
                result.success(enabled)
            }
        })
    }

    //This function configures the node as enableNodeProxy does: the chain of DeviceConfigManager
    private fun configureNode(call: MethodCall, result: MethodChannel.Result) {
        nodeUUID = call.argument<String>(NODE_UUID)!!
        // Delegates entirely to enableNodeProxy, which reads NODE_UUID again itself.
        enableNodeProxy(call, result)
    }

    //This function is used to check the proxy status of the node
    private fun checkProxyStatus(call: MethodCall, result: MethodChannel.Result) {
        this.nodeUUID = call.argument<String>(NODE_UUID)!!
        val netKey = call.argument<String>(PARENT_NET_KEY)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node == null) {
            // Unlike the other lookups, the error message comes from the string resources and no
            // details are sent.
            result.error("01", context.getString(R.string.error_invalid_input), null)
            return
        }
        // A failed query replies false, the same value a disabled proxy gives, so the caller gets
        // a Boolean either way.
        ConfigurationControl(node).checkProxyStatus(object : CheckNodeBehaviourCallback {
            override fun error(node: Node?, errorType: ErrorType?) {
                result.success(false)
            }

            override fun success(node: Node?, enabled: Boolean) {
                result.success(enabled)
            }
        })
    }

    private fun getSNBStatus(
        call: MethodCall, result: MethodChannel.Result
    ) {
        this.nodeUUID = call.argument<String>(NODE_UUID)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node == null) {
            result.error("01", context.getString(R.string.error_invalid_input), null)
            return
        }
        val configurationControl = ConfigurationControl(node)
        // Same pattern as checkProxyStatus: a failed beacon query replies false rather than an
        // error.
        configurationControl.getSecureNetworkBeacon(object : CheckNodeBehaviourCallback {
            override fun error(node: Node?, errorType: ErrorType?) {
                result.success(false)
            }

            override fun success(node: Node?, enabled: Boolean) {
                result.success(enabled)
            }
        })
    }

    private fun getDeviceCompositionData(
        call: MethodCall, result: MethodChannel.Result
    ) {
        this.nodeUUID = call.argument<String>(NODE_UUID)!!
        val netKey = call.argument<String>(PARENT_NET_KEY)!!
        val node = siLabsBleMeshClient.getNodeInfo(this.nodeUUID)
        if (node == null) {
            result.error("01", "InvalidInput", "Node uuid is null")
            return
        }
        val configurationControl = ConfigurationControl(node)
        // On success, control passes to enableNodeIdentity with the same call and result, so the
        // reply comes from the identity step; the fetched composition data and elements are not
        // read here.
        configurationControl.getDeviceCompositionData(
            0, object : GetDeviceCompositionDataCallback {
                override fun error(node: Node?, errorType: ErrorType?) {
                    result.error("01", "InvalidInput", "Failed to get device composition data")
                }

                override fun success(
                    node: Node?, deviceCompositionData: DeviceCompositionData?, elements: Array<out Element>?
                ) {
                    node?.let { enableNodeIdentity(it, call, result) }

                }

            })
    }

    private fun getAllTheNodesFromDB(call: MethodCall, result: MethodChannel.Result) {
        // With no network loaded the reply is an empty list; otherwise the nodes of every subnet
        // are flattened into one list in subnet order, using the same map format as getNodeInfo.
        val nodesMap: MutableList<Any> = mutableListOf()
        if (siLabsBleMeshClient.currentNetwork == null) {
            result.success(nodesMap)
            return
        }
        val subnets = siLabsBleMeshClient.currentNetwork?.subnets!!

        subnets.forEach { subnet ->
            subnet.nodes.forEach { node ->
                nodesMap.add(PluginResponseConverter.convertNodeDataMap(node))
            }
        }
        result.success(nodesMap)

    }

}
