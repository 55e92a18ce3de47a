/*
 * Routes Flutter method-channel calls about mesh networks and subnets to SiLabsBleMeshClient and
 * answers each through the MethodChannel.Result it is given. execute picks a handler by method
 * name. Each handler reads its arguments from the MethodCall, calls the client, and replies with a
 * map, a list of maps, a boolean, null or an error code. The handlers share the client's
 * currentNetwork and currentSubnet: createSubNetwork needs a current network and makes the new
 * subnet current, and renameSubNetwork then acts on that subnet. The proxy connection manager is
 * kept in a lateinit field that only initProxyConnection sets, and disconnectNetwork checks
 * whether it was ever set.
 */
package com.rensabex.ble_mesh_plugin.module

import android.content.Context

import com.rensabex.ble_mesh_plugin.R
import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.RemoveSubnetStatusListener
import com.rensabex.ble_mesh_plugin.manager.NetworkConnectionManager
import com.rensabex.ble_mesh_plugin.util.Converter
import com.rensabex.ble_mesh_plugin.util.PluginResponseConverter
import com.belrinor.bluetoothmesh.adk.data_model.network.Network
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkCreationException
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetCreationException

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList

import com.rensabex.ble_mesh_plugin.util.ErrorMessageConverter
import com.belrinor.bluetoothmesh.adk.ErrorType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SubNetworkModule(val context: Context, private val bleMeshClient: SiLabsBleMeshClient) {

    /**
     * Assigned only in initiateMeshConnection; reading it before that throws
     * UninitializedPropertyAccessException, which is why disconnectFromNetwork checks
     * isInitialized first.
     */
    private lateinit var networkConnectionManager: NetworkConnectionManager

    private val mainScope = CoroutineScope(Dispatchers.Main)

    /**
     * Method names the Dart side sends, followed by the argument keys read from MethodCall.
     */
    companion object {
        const val CREATE_SUB_NETWORK = "createSubNetwork"
        const val DELETE_SUB_NETWORK = "deleteSubNetwork"
        const val INIT_PROXY_CONNECTION = "initProxyConnection"
        const val GET_CONNECTED_NODE = "getConnectedNode"
        const val GET_SUB_NETWORKS = "getSubNetworks"
        const val RENAME_SUB_NETWORK = "renameSubNetwork"
        const val CREATE_NETWORK = "createNetwork"
        const val GET_NETWORKS = "getNetworks"
        const val DISCONNECT_NETWORK = "disconnectNetwork"
        const val SUB_NET_INFO = "getSubNetworkDetails"
        const val SUB_NETWORK_NAME = "name"
        const val NETWORK_NAME = "networkName"
        const val NET_KEY = "netKey"
    }


    /**
     * An unknown method name gets error code "01" rather than notImplemented, so the Dart side
     * receives a PlatformException.
     */
    fun execute(method: String, call: MethodCall, result: MethodChannel.Result) {
        when (method) {
            CREATE_SUB_NETWORK -> createSubNetwork(call, result)
            DELETE_SUB_NETWORK -> deleteSubNetwork(call, result)
            INIT_PROXY_CONNECTION -> initiateMeshConnection(call, result)
            GET_CONNECTED_NODE -> getConnectedNodeInfo(call, result)
            GET_SUB_NETWORKS -> getSubNetworks(call, result)
            RENAME_SUB_NETWORK -> renameSubNetwork(call, result)
            CREATE_NETWORK -> createNetwork(call, result)
            GET_NETWORKS -> getNetworks(call, result)
            DISCONNECT_NETWORK -> disconnectFromNetwork(call, result)
            SUB_NET_INFO -> getSubnetInfo(call, result)
            else -> result.error("01", "Invalid input", "Method not found")
        }
    }

    private fun initiateMeshConnection(call: MethodCall, result: MethodChannel.Result) {
        val netKey = call.argument<String>(NET_KEY)!!
        // Each call replaces any manager stored by an earlier call, and the reply is always true.
        networkConnectionManager = bleMeshClient.initiateNetworkConnection(null, null)
        result.success(true)
    }

    private fun renameSubNetwork(call: MethodCall, result: MethodChannel.Result) {
        // The !! throws NullPointerException when the argument is absent, before any reply is
        // sent; the other argument reads in this class behave the same way.
        val subNetName = call.argument<String>(SUB_NETWORK_NAME)!!
        // With no current subnet the safe call skips the rename, and the !! below then throws
        // instead of replying.
        bleMeshClient.currentSubnet?.name = subNetName
        result.success(
            PluginResponseConverter.convertSubNetworkToMap(
                bleMeshClient.currentSubnet!!,
            ),
        )
    }

    private fun createNetwork(call: MethodCall, result: MethodChannel.Result) {
        val networkName = call.argument<String>(NETWORK_NAME)!!
        try {
            // The reply is built from currentNetwork, read after creation, not from anything
            // createNetWork returns.
            bleMeshClient.createNetWork(networkName)
            val network = bleMeshClient.currentNetwork!!
            result.success(convertNetworkToMap(network))
        } catch (e: NetworkCreationException) {
            result.success(null)
        }
    }

    private fun disconnectFromNetwork(call: MethodCall, result: MethodChannel.Result) {
        // Both branches reply true. The stored manager is used only when it was set and reports a
        // connection; otherwise the client is asked to disconnect its own network connection.
        if (this::networkConnectionManager.isInitialized && networkConnectionManager.isConnected()) {
            networkConnectionManager.disconnect()
            result.success(true)
        } else {
            bleMeshClient.disconnectNetworkConnection()
            result.success(true)
        }
    }

    private fun getConnectedNodeInfo(call: MethodCall, result: MethodChannel.Result) {
        // Node data is fetched only while the client's connectionManager reports a connection;
        // otherwise the reply is null.
        val currentConnectedDeviceInfo: Node? = if (bleMeshClient.connectionManager.isConnected()) {
            bleMeshClient.connectionManager.getCurrentConnectedDeviceInfo()
        } else {
            null
        }
        if (currentConnectedDeviceInfo == null) {
            result.success(null)
        } else {
            result.success(PluginResponseConverter.convertNodeDataMap(currentConnectedDeviceInfo))
        }
    }


    private fun getSubnetInfo(call: MethodCall, result: MethodChannel.Result) {
        val netKey = call.argument<String>(NET_KEY)!!

        // The checks run in order, with error codes "01" for an empty key, "02" for no current
        // network and "03" for a key the client cannot find. This means the lookup never runs
        // without a current network.
        if (netKey.isEmpty()) {
            result.error("01", context.getString(R.string.error_invalid_input), null)
            return
        }

        if (bleMeshClient.currentNetwork == null) {
            result.error("02", context.getString(R.string.error_invalid_net), null)
            return
        }

        val subNetWork = bleMeshClient.getSubNetworkInfo(netKey)

        if (subNetWork == null) {
            result.error("03", context.getString(R.string.error_invalid_subnet), null)
            return
        }

        result.success(PluginResponseConverter.convertSubNetworkToMap(subNetWork))
    }

    /**
     * Produces a two-key map, for example name "Home" and uuid as the string
     * Converter.uuidToString gives.
     */
    private fun convertNetworkToMap(network: Network): Map<String, Any?> {
        val networkMap = mutableMapOf<String, Any?>()
        networkMap["name"] = network.name
        networkMap["uuid"] = Converter.uuidToString(network.uuid)
        return networkMap
    }


    private fun getNetworks(call: MethodCall, result: MethodChannel.Result) {
        // Networks with an empty name are dropped; the rest keep the client's order.
        val networks = bleMeshClient.getNetworks().filter { it.name.isNotEmpty() }

        val arrayList = ArrayList<Any>()
        networks.forEach { network ->
            arrayList.add(convertNetworkToMap(network))
        }
        result.success(arrayList)
    }

    private fun getSubNetworks(call: MethodCall, result: MethodChannel.Result) {
        // Subnets with empty names are dropped. Each remaining one becomes a map with its name,
        // its parent network's name, isPrimary and the net key as a hex string.
        val subnetInfo = bleMeshClient.getSubNetWorks().filter { it.name.isNotEmpty() }

        val arrayList = ArrayList<Any>()
        subnetInfo.forEach { subnet ->
            val subnetMap = mutableMapOf<String, Any>()
            subnetMap["name"] = subnet.name
            subnetMap["parent"] = subnet.network.name
            subnetMap["isPrimary"] = subnet.isPrimary
            subnetMap["netKey"] = Converter.getHexValueNoSpace(subnet.netKey.key)

            arrayList.add(subnetMap)
        }
        result.success(arrayList)
    }


    private fun createSubNetwork(call: MethodCall, result: MethodChannel.Result) {
        val name = call.argument<String>(SUB_NETWORK_NAME)!!
        // The name check is exact and case-sensitive and covers only the current network. With no
        // current network it gives false, and the request falls through to the "Can't create"
        // error below.
        val doesNameAlreadyExist =
            bleMeshClient.currentNetwork?.subnets?.any { it.name == name } == true

        if (doesNameAlreadyExist) {
            result.error("01", "Network with same name exists", null)
            return
        }

        if (bleMeshClient.currentNetwork != null && bleMeshClient.currentNetwork!!.canCreateSubnet()) {
            try {
                // The new subnet becomes currentSubnet, so a later renameSubNetwork renames it.
                bleMeshClient.currentSubnet = bleMeshClient.currentNetwork!!.createSubnet(name)
            } catch (e: SubnetCreationException) {
                // Code "01" is also used for a duplicate name and for the canCreateSubnet refusal,
                // so only the message tells these cases apart.
                result.error(
                    "01",
                    e.message ?: "Unable to create sub network",
                    null
                )
                return
            }

            // Code "02" covers a createSubnet call that returned null without throwing.
            if (bleMeshClient.currentSubnet == null) {
                result.error(
                    "02",
                    "Unable to create sub network",
                    ""
                )
            } else {
                // Uses the same four keys as getSubNetworks, so the Dart side can parse both
                // replies the same way.
                val subnetMap = mutableMapOf<String, Any?>()
                subnetMap["name"] = bleMeshClient.currentSubnet!!.name
                subnetMap["parent"] = bleMeshClient.currentSubnet!!.network.name
                subnetMap["isPrimary"] = bleMeshClient.currentSubnet!!.isPrimary
                subnetMap["netKey"] = Converter.getHexValueNoSpace(bleMeshClient.currentSubnet!!.netKey.key)
                result.success(subnetMap)
            }
        } else {
            result.error("01", "Can't create sub network", null)
        }
    }


    private fun deleteSubNetwork(call: MethodCall, result: MethodChannel.Result) {
        val netKey = call.argument<String>(NET_KEY)!!
        // The reply waits for the listener. Each callback answers with success and a status map,
        // so the Dart side must read "status" to detect failure.
        bleMeshClient.deleteSubNetwork(netKey, object : RemoveSubnetStatusListener {
            override fun onRemoveSuccess() {
                result.success(
                    mapOf(
                        "status" to true,
                        "message" to "Removed Successfully"
                    )
                )
            }

            // A null ErrorType falls back to the fixed text; otherwise ErrorMessageConverter turns
            // it into a message using the context.
            override fun onRemoveFailed(error: ErrorType?) {
                result.success(
                    mapOf(
                        "status" to false,
                        "message" to (error?.let { ErrorMessageConverter.convert(context, it) }
                            ?: "Unable to remove subnet")
                    )
                )
            }
        })
    }

}
