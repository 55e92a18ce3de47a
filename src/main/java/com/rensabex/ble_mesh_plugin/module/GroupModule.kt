/*
 * Routes Flutter method-channel calls about mesh groups to a shared SiLabsBleMeshClient and
 * answers each on its MethodChannel.Result, either at once or later from a mesh callback. Group
 * queries turn Group objects into nested maps with hex-encoded keys and per-node maps from
 * PluginResponseConverter. Bind, unbind and lookup calls first store the group, and for bind and
 * unbind also the node, on the client's currentGroup and deviceToConfigure fields, then hand the
 * group to a new PubSubManager built on that same client. Blink and profile calls register local
 * vendor settings if needed, then send a vendor message to the whole group. Many failures come
 * back as a success carrying a status/message map or false rather than as a channel error.
 */
package com.rensabex.ble_mesh_plugin.module

import android.content.Context

import com.rensabex.ble_mesh_plugin.R
import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.BindNodeToGroupWithPubSubListener
import com.rensabex.ble_mesh_plugin.manager.PubSubManager
import com.rensabex.ble_mesh_plugin.model.CompanyControlSetVendorModel
import com.rensabex.ble_mesh_plugin.util.Converter
import com.rensabex.ble_mesh_plugin.util.ErrorMessageConverter
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType
import com.rensabex.ble_mesh_plugin.util.PluginResponseConverter
import com.belrinor.bluetoothmesh.adk.BluetoothMeshException
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.group.GroupRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.functionality_control.ControlGroup
import com.belrinor.bluetoothmesh.adk.functionality_control.SetVendorGroupStatusCallback
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetVendorModel
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupRemovalErrorResult
import com.belrinor.bluetoothmesh.adk.notification_control.LocalVendorRegistrator
import com.belrinor.bluetoothmesh.adk.notification_control.settings.LocalVendorSettings
import com.belrinor.bluetoothmesh.adk.notification_control.settings.LocalVendorSettingsMessageHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream

import timber.log.Timber

/**
 * Keeps no per-call state of its own apart from the fixed limits and opcodes below; all mesh data
 * and the current group and device live in bleMeshClient, so concurrent calls share and overwrite
 * those client fields.
 */
class GroupModule(val context: Context, private val bleMeshClient: SiLabsBleMeshClient) {

    /**
     * Method names matched by execute, and argument keys read from MethodCall; GROUP_ADDRESS is
     * read as an Int and NODE_UUID as a String.
     */
    companion object {
        const val GROUP_ADDRESS = "address"
        const val GROUP_NAME = "groupName"
        const val GET_GROUPS = "getGroups"
        const val GET_EMPTY_GROUPS = "getEmptyGroups"
        const val CREATE_GROUP = "createGroup"
        const val RENAME_GROUP = "renameGroup"
        const val INIT_PROXY_CONNECTION = "initProxyConnection"
        const val GROUP_INFO = "getGroupInfo"
        const val BIND_MODULE_TO_GROUP = "bindNodeToGroup"
        const val UN_BIND_MODULE_TO_GROUP = "unbindNodeFromGroup"
        const val NODE_UUID = "nodeUUID"
        const val NET_KEY = "netKey"
        const val PROFILE_DATA = "profile_data"
        const val GROUP_BLINK = "groupBlink"
        const val APPLY_PROFILE_GROUP = "applyProfileToGroup"
        const val DELETE_GROUP = "deleteGroup"
    }

    /**
     * bindModuleToGroup rejects a node whose group list already has this many entries or more: a
     * node in 4 groups is refused, a node in 3 may join a fourth.
     */
    private val maxOverlapping = 4
    /**
     * Registered as one byte of the local vendor settings and, OR'd with 0xC0, sent as the first
     * payload byte of a blink: 3 or 0xC0 gives 0xC3.
     */
    private val groupBlinkOpCode = 3
    /**
     * Also registered in the settings, and OR'd with 0xC0 as the first byte of a profile message:
     * 4 or 0xC0 gives 0xC4.
     */
    private val applyProfileToGroupOpCode = 4

    /**
     * Matches the method name exactly against the constants; any unmatched name is answered with
     * error code "01" and the invalid-input string, so each call gets exactly one reply from here
     * or from the handler.
     */
    fun execute(method: String, call: MethodCall, result: MethodChannel.Result) {
        when (method) {
            BIND_MODULE_TO_GROUP -> bindModuleToGroup(call, result)
            UN_BIND_MODULE_TO_GROUP -> unBindModuleFromGroup(call, result)
            CREATE_GROUP -> createGroup(call, result)
            DELETE_GROUP -> deleteGroup(call, result)
            GET_GROUPS -> getGroups(call, result)
            RENAME_GROUP -> renameGroup(call, result)
            GET_EMPTY_GROUPS -> getEmptyGroups(call, result)
            APPLY_PROFILE_GROUP -> applyProfileToGroup(call, result)
            GROUP_BLINK -> groupBlink(call, result)
            GROUP_INFO -> getGroupInfo(call, result)
            INIT_PROXY_CONNECTION -> initiateMeshConnection(call, result)
            else -> result.error(
                "01",
                context.getString(R.string.error_invalid_input),
                null
            )
        }
    }

    /**
     * A known node takes precedence: it is connected as proxy and the group is ignored. The group
     * path runs only when no node was found, so it always passes a null node. The reply is true.
     */
    private fun initiateMeshConnection(call: MethodCall, result: MethodChannel.Result) {
        val address = call.argument<Int>(GROUP_ADDRESS)
        val nodeUUID = call.argument<String>(NODE_UUID)

        val group: Group? = address?.let { bleMeshClient.getGroupInfo(it) }
        val node: Node? = nodeUUID?.let { bleMeshClient.getNodeInfo(it) }

        if (node != null) {
            if (nodeUUID != null) {
                bleMeshClient.connectNodeAsProxy(nodeUUID)
            }
        } else {
            if (group != null) {
                bleMeshClient.initiateNetworkConnection(group, node)
            }
        }
        result.success(true)
    }

    private fun createGroup(call: MethodCall, result: MethodChannel.Result) {

        // The !! throws a NullPointerException when the "name" argument is absent, while an empty
        // string is answered with error "01" before anything is created.
        val groupName = call.argument<String>("name")!!
        if (groupName.isEmpty()) {
            result.error(
                "01",
                context.getString(R.string.error_invalid_input),
                null
            )
            return
        }

        // A null group from the client is reported as a group-not-found error rather than as
        // invalid input.
        val group = bleMeshClient.createGroup(groupName)

        if (group != null) {
            // Builds the group map shape shared with getGroups, getEmptyGroups and getGroupInfo:
            // name, address, subnet {name, netKey as hex, isPrimary}, appKey as hex, and nodes as
            // a list of converted node maps.
            val map = linkedMapOf<String, Any>()
            map["name"] = group.name
            map["address"] = group.address
            val subnetMap = linkedMapOf<String, Any>()
            subnetMap["name"] = group.subnet.name
            subnetMap["netKey"] = Converter.getHexValueNoSpace(group.subnet.netKey.key)
            subnetMap["isPrimary"] = group.subnet.isPrimary
            map["subnet"] = subnetMap
            map["appKey"] = Converter.getHexValueNoSpace(group.appKey.key)
            val nodeList = mutableListOf<Map<String, Any>>()
            for (node: Node in group.nodes) {
                nodeList.add(PluginResponseConverter.convertNodeDataMap(node))
            }
            map["nodes"] = nodeList
            result.success(map)
        } else {
            result.error("01", context.getString(R.string.error_group_not_found), null)
        }

    }

    /**
     * Returns only groups whose name is non-null and empty; if the client returns null, the reply
     * is an empty list rather than an error.
     */
    private fun getEmptyGroups(call: MethodCall, result: MethodChannel.Result) {
        val groups = bleMeshClient.getGroups()
        val groupList = mutableListOf<Map<String, Any>>()
        groups?.forEach { group ->
            if (group.name != null && group.name.isEmpty()) {
                val map = linkedMapOf<String, Any>()
                map["name"] = group.name
                val subnetMap = linkedMapOf<String, Any>()
                subnetMap["name"] = group.subnet.name
                subnetMap["netKey"] = Converter.getHexValueNoSpace(group.subnet.netKey.key)
                subnetMap["isPrimary"] = group.subnet.isPrimary
                map["subnet"] = subnetMap
                map["address"] = group.address
                map["appKey"] = Converter.getHexValueNoSpace(group.appKey.key)
                val nodeList = mutableListOf<Map<String, Any>>()
                for (node: Node in group.nodes) {
                    nodeList.add(PluginResponseConverter.convertNodeDataMap(node))
                }
                map["nodes"] = nodeList
                groupList.add(map)
            }
        }
        result.success(groupList)
    }

    /**
     * Complement of getEmptyGroups: keeps groups with a non-null, non-empty name. A group whose
     * name is null appears in neither list.
     */
    private fun getGroups(call: MethodCall, result: MethodChannel.Result) {

        val groups = bleMeshClient.getGroups()
        val groupList = mutableListOf<Map<String, Any>>()

        groups?.forEach { group ->
            if (group.name != null && group.name.isNotEmpty()) {
                val map = linkedMapOf<String, Any>()
                map["name"] = group.name
                val subnetMap = linkedMapOf<String, Any>()
                subnetMap["name"] = group.subnet.name
                subnetMap["netKey"] = Converter.getHexValueNoSpace(group.subnet.netKey.key)
                subnetMap["isPrimary"] = group.subnet.isPrimary
                map["subnet"] = subnetMap
                map["address"] = group.address
                map["appKey"] = Converter.getHexValueNoSpace(group.appKey.key)
                val nodeList = mutableListOf<Map<String, Any>>()
                for (node: Node in group.nodes) {
                    nodeList.add(PluginResponseConverter.convertNodeDataMap(node))
                }
                map["nodes"] = nodeList
                groupList.add(map)
            }
        }
        result.success(groupList)
    }

    private fun getGroupInfo(call: MethodCall, result: MethodChannel.Result) {
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!
        val groupInfo = bleMeshClient.getGroupInfo(groupAddress)

        // Set before the null check, so an unknown address clears any previously stored
        // currentGroup to null.
        bleMeshClient.currentGroup = groupInfo

        if (groupInfo != null) {
            val map = linkedMapOf<String, Any>()
            map["name"] = groupInfo.name
            val subnetMap = linkedMapOf<String, Any>()
            map["address"] = groupInfo.address
            map["appKey"] = Converter.getHexValueNoSpace(groupInfo.appKey.key)
            subnetMap["name"] = groupInfo.subnet.name
            subnetMap["netKey"] = Converter.getHexValueNoSpace(groupInfo.subnet.netKey.key)
            subnetMap["isPrimary"] = groupInfo.subnet.isPrimary
            map["subnet"] = subnetMap

            val nodeList = mutableListOf<Map<String, Any>>()
            for (node: Node in groupInfo.nodes) {
                nodeList.add(PluginResponseConverter.convertNodeDataMap(node))
            }
            map["nodes"] = nodeList
            result.success(map)
        } else {
            result.error(
                "01",
                context.getString(R.string.error_invalid_input), null
            )
        }
    }

    /**
     * Every outcome, including invalid group or node, is answered through result.success with a
     * status boolean and a message string, never result.error. Checks run in order: group exists,
     * node exists, group count below maxOverlapping, then the node has elements and its first
     * element has vendor models; only then is the binding started.
     */
    private fun bindModuleToGroup(call: MethodCall, result: MethodChannel.Result) {
        val nodeUUID = call.argument<String>(NODE_UUID)!!
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!
        val group = bleMeshClient.getGroupInfo(groupAddress)
        // Stored even when null, so a failed lookup leaves currentGroup null on the client.
        bleMeshClient.currentGroup = group
        val returnMap = linkedMapOf<String, Any>()

        if (group == null) {
            returnMap["status"] = false
            returnMap["message"] = "Invalid group"
            result.success(returnMap)
            return
        }

        val node = bleMeshClient.getNodeInfo(nodeUUID)
        if (node == null) {
            returnMap["status"] = false
            returnMap["message"] = "Invalid device"
            result.success(returnMap)
            return
        }

        // Stored before the later checks, so deviceToConfigure stays set to this node even when
        // the bind is refused.
        bleMeshClient.deviceToConfigure = node
        // A node with null groups skips the limit and goes on to the element checks; with
        // maxOverlapping at 4, a groups size of 4 or 5 ends here with status false.
        if (node.groups != null && node.groups.size >= maxOverlapping) {
            returnMap["status"] = false
            returnMap["message"] = "This device already added to maximum $maxOverlapping groups."
            result.success(returnMap)
            return
        } else if (node.elements == null) {
            returnMap["status"] = false
            returnMap["message"] = "There is an error while adding this device to the group. \n" +
                    "Please remove this node from the project and add again."
            result.success(returnMap)
            return
        } else if (node.elements.isEmpty()) {
            returnMap["status"] = false
            returnMap["message"] = "There is an error while adding this device to the group. \n" +
                    "Please remove this node from the project and add again."
            result.success(returnMap)
            return
        } else if (node.elements.first().vendorModels == null) {
            returnMap["status"] = false
            returnMap["message"] = "There is an error while adding this device to the group. \n" +
                    "Please remove this node from the project and add again."
            result.success(returnMap)
            return
        } else if (node.elements.first().vendorModels.isEmpty()) {
            returnMap["status"] = false
            returnMap["message"] = "There is an error while adding this device to the group. \n" +
                    "Please remove this node from the project and add again."
            result.success(returnMap)
            return
        } else {
            // A fresh PubSubManager is built per call on the shared client; the reply is deferred
            // until the listener fires, and both listener paths reply with success plus a status
            // map.
            val pubSubManager = PubSubManager(bleMeshClient)
            pubSubManager.bindModelToGroupWithPubSub(group, object : BindNodeToGroupWithPubSubListener {
                override fun onSucceed() {
                    returnMap["status"] = true
                    returnMap["message"] = "Node added to group"
                    result.success(returnMap)
                }

                override fun onError(errorType: OSBMeshErrorType) {
                    returnMap["status"] = false
                    returnMap["message"] = ErrorMessageConverter.convertOSBErrorMessage(context, errorType)
                    result.success(returnMap)
                }
            })
        }
    }

    /**
     * Unlike bindModuleToGroup, an unknown group or node here is answered with error code "01"
     * instead of a status map, and no group-count or element checks are made.
     */
    private fun unBindModuleFromGroup(call: MethodCall, result: MethodChannel.Result) {
        val nodeUUID = call.argument<String>(NODE_UUID)!!
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!
        val group = bleMeshClient.getGroupInfo(groupAddress)
        bleMeshClient.currentGroup = group
        if (group == null) {
            result.error("01", context.getString(R.string.error_invalid_input), null)
            return
        }
        val node = bleMeshClient.getNodeInfo(nodeUUID)
        if (node == null) {
            result.error("01", context.getString(R.string.error_invalid_input), null)
            return
        }

        bleMeshClient.deviceToConfigure = node
        val pubSubManager = PubSubManager(bleMeshClient)

        val returnMap = linkedMapOf<String, Any>()

        // The reply is deferred to the listener; errors are turned into text by
        // ErrorMessageConverter.convertOSBErrorMessage and still sent as a success with status
        // false.
        pubSubManager.processUnBindGroup(group, object:BindNodeToGroupWithPubSubListener {
            override fun onSucceed() {
                returnMap["status"] = true
                returnMap["message"] = "Node deleted from group"
                result.success(returnMap)
            }

            override fun onError(errorType: OSBMeshErrorType) {
                returnMap["status"] = false
                returnMap["message"] = ErrorMessageConverter.convertOSBErrorMessage(context, errorType)
                result.success(returnMap)
            }
        })

    }

    /**
     * Changes the name only on the Group object returned by the client; an unknown address is
     * skipped by the safe call and the reply is still true.
     */
    private fun renameGroup(call: MethodCall, result: MethodChannel.Result) {
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!
        val groupName = call.argument<String>(GROUP_NAME)!!

        val groupInfo = bleMeshClient.getGroupInfo(groupAddress)
        groupInfo?.name = groupName
        result.success(true)
    }

    /**
     * Sends a one-shot blink to every node in the group through the local vendor model and replies
     * true or false from the send callback.
     */
    private fun groupBlink(call: MethodCall, result: MethodChannel.Result) {
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!

        // Get group info from mesh client
        val groupInfo = bleMeshClient.getGroupInfo(groupAddress)
        val group = ControlGroup(groupInfo)

        val localVendorModel: LocalVendorModel = bleMeshClient.getLocalVendorModel()
        val registrator = LocalVendorRegistrator(localVendorModel)
        // The registered settings hold both opcodes, 3 then 4, so a registration made by either
        // groupBlink or applyProfileToGroup covers both messages.
        var messages = ByteArrayOutputStream()
        messages.write(groupBlinkOpCode)
        messages.write(applyProfileToGroupOpCode)

        // Incoming vendor messages for these opcodes are only logged; none of their seven
        // parameters is used.
        val localVendorSettingsMessageHandler =
            LocalVendorSettingsMessageHandler { _, _, _, _, _, _, _ ->
                Timber.d("LocalVendorSettingsMessageHandler received")
            }

        val localVendorSettings = LocalVendorSettings(
            messages.toByteArray(),
            localVendorSettingsMessageHandler
        )

        // Registers only when the registrator reports it is not registered yet; a
        // BluetoothMeshException is printed and the send below still runs.
        if (!registrator.isRegistered) {
            Timber.d("=== GROUP MODULE localVendorRegistrator NOT registered === ")
            try {
                registrator.registerSettings(localVendorSettings)
            } catch (e: BluetoothMeshException) {
                e.printStackTrace()
            }
        }

        val companyId: Int = localVendorModel.vendorCompanyIdentifier
        var sendMessages = ByteArrayOutputStream()
        // Three-byte payload: opcode with the top two bits set, then the company identifier low
        // byte first. For a company identifier of 0x1234 the bytes are C3 34 12.
        sendMessages.write(groupBlinkOpCode or 0xC0)
        sendMessages.write(companyId and 0xFF)
        sendMessages.write(companyId shr 8 and 0xFF)
        val companyVendorPayload = sendMessages.toByteArray()
        val controlValueSetVendorModel =
            CompanyControlSetVendorModel(localVendorModel, companyVendorPayload, ControlValueSetVendorModel.FLAGS.TTL0)
        group.setStatus(
            controlValueSetVendorModel,
            object : SetVendorGroupStatusCallback {
                override fun success(group: Group?) {
                    Timber.d("SetVendorGroupStatusCallback SUCCESS")
                    result.success(true)
                }

                // The error path logs the group and error code and message, then replies false
                // rather than a channel error.
                override fun error(group: Group?, errorType: ErrorType?) {
                    Timber.d("SetVendorGroupStatusCallback ERROR ${group} - ${errorType?.errorCode}  ${errorType?.message}")
                    OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                    result.success(false)
                }
            })
    }

    /**
     * Same registration and send flow as groupBlink, but the payload carries the profile bytes
     * after the three-byte header.
     */
    private fun applyProfileToGroup(call: MethodCall, result: MethodChannel.Result) {
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!
        val profileData = call.argument<String>(PROFILE_DATA)!!
        // Get group info from mesh client
        val groupInfo = bleMeshClient.getGroupInfo(groupAddress)

        // Hex text from the profile_data argument becomes raw bytes that are appended after the
        // header below.
        val byteData = Converter.hexToBytes(profileData)
        val group = ControlGroup(groupInfo)
        val localVendorModel: LocalVendorModel = bleMeshClient.getLocalVendorModel()
        val registrator = LocalVendorRegistrator(localVendorModel)
        var messages = ByteArrayOutputStream()
        messages.write(groupBlinkOpCode)
        messages.write(applyProfileToGroupOpCode)

        val localVendorSettingsMessageHandler =
            LocalVendorSettingsMessageHandler { _, _, _, _, _, _, _ ->
                Timber.d("LocalVendorSettingsMessageHandler received")
            }

        val localVendorSettings = LocalVendorSettings(
            messages.toByteArray(),
            localVendorSettingsMessageHandler
        )

        if (!registrator.isRegistered) {
            Timber.d("=== GROUP MODULE ocalVendorRegistrator NOT registered === ")
            try {
                registrator.registerSettings(localVendorSettings)
            } catch (e: BluetoothMeshException) {
                e.printStackTrace()
            }
        }

        val companyId: Int = localVendorModel.vendorCompanyIdentifier
        var sendMessages = ByteArrayOutputStream()
        // Header is 0xC4 then the company identifier low and high bytes; with identifier 0x1234
        // and profile "0A0B" the payload is C4 34 12 0A 0B.
        sendMessages.write(applyProfileToGroupOpCode or 0xC0)
        sendMessages.write(companyId and 0xFF)
        sendMessages.write(companyId shr 8 and 0xFF)
        // Appends the whole converted profile array, so the payload length is 3 plus the profile
        // byte count.
        sendMessages.write(byteData)
        val companyVendorPayload = sendMessages.toByteArray()

        val controlValueSetVendorModel =
            CompanyControlSetVendorModel(localVendorModel, companyVendorPayload, ControlValueSetVendorModel.FLAGS.TTL0)

        group.setStatus(
            controlValueSetVendorModel,
            object : SetVendorGroupStatusCallback {
                override fun success(group: Group?) {
                    Timber.d("SetVendorGroupStatusCallback SUCCESS")
                    result.success(true)
                }

                override fun error(group: Group?, errorType: ErrorType?) {
                    Timber.d("SetVendorGroupStatusCallback ERROR ${group} - ${errorType?.errorCode}  ${errorType?.message}")
                    OSBMeshErrorType.convertMeshErrorToPluginError(errorType)
                    result.success(false)
                }
            })
    }

    /**
     * Answers with a status/message map in every case: the success callback gives status true,
     * while callback errors and exceptions give status false with a text message.
     */
    private fun deleteGroup(call: MethodCall, result: MethodChannel.Result) {
        val groupAddress = call.argument<Int>(GROUP_ADDRESS)!!
        val returnMap = linkedMapOf<String, Any>()

        try {
            bleMeshClient.deleteGroup(groupAddress, object: GroupRemovalCallback{
                override fun error(
                    group: Group?,
                    errorResult: GroupRemovalErrorResult?,
                    errorType: ErrorType?
                ) {
                    returnMap["status"] = false
                    // A non-null ErrorType is turned into text by ErrorMessageConverter.convert; a
                    // null one falls back to the generic unknown-error string.
                    if (errorType != null) {
                        returnMap["message"] = ErrorMessageConverter.convert(context, errorType)
                    } else {
                        returnMap["message"] = context.getString(R.string.error_message_unknown)
                    }
                    result.success(returnMap)
                }

                override fun success(group: Group?) {
                    returnMap["status"] = true
                    returnMap["message"] = "Deleted successfully"
                    result.success(returnMap)
                }
            })
        } catch (e: Exception) {
            returnMap["status"] = false
            returnMap["message"] = context.getString(R.string.error_message_unknown)
            result.success(returnMap)
        }
    }

}
