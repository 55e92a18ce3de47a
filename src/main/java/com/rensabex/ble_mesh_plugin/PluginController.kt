/*
 * Connects Flutter method and event channels to a Bluetooth mesh stack on Android. initializeMesh
 * starts the BluetoothMesh singleton with one local vendor model and fixed limits.
 * initializeClient then stores the context and messenger, builds the client and the feature
 * modules, opens the event channels and registers a Bluetooth state receiver. Incoming calls reach
 * execute, which finds the method name in pluginMethods. The matching handler either works
 * directly against bleMeshClient or the BluetoothMesh instance, or forwards the call under a
 * command name to the node, group, subnetwork, pub-sub or import/export module.
 */
package com.rensabex.ble_mesh_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.rensabex.ble_mesh_plugin.handlers.DeviceConnectionStreamHandler
import com.rensabex.ble_mesh_plugin.handlers.NodeConfigHandler
import com.rensabex.ble_mesh_plugin.listener.ProvisionStatusListener
import com.rensabex.ble_mesh_plugin.listener.ScanFinishListener
import com.rensabex.ble_mesh_plugin.manager.ProvisioningStatusPropagator.ProvisioningStatus
import com.rensabex.ble_mesh_plugin.module.GroupModule
import com.rensabex.ble_mesh_plugin.module.ImportExportModule
import com.rensabex.ble_mesh_plugin.module.NodeModule
import com.rensabex.ble_mesh_plugin.module.PubsubModule
import com.rensabex.ble_mesh_plugin.module.SubNetworkModule
import com.rensabex.ble_mesh_plugin.util.Converter
import com.rensabex.ble_mesh_plugin.util.ErrorMessageConverter
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType
import com.belrinor.bluetoothmesh.adk.BluetoothMesh
import com.belrinor.bluetoothmesh.adk.BluetoothMeshException
import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfiguration
import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfigurationLimits
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel
import com.belrinor.bluetoothmesh.adk.configuration_control.iv_index.IvIndexControl
import com.belrinor.bluetoothmesh.adk.configuration_control.iv_index.IvUpdateState
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceWriteCallback
import com.belrinor.bluetoothmesh.adk.connectable_device.RefreshBluetoothDeviceCallback
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkChangeNameException
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkDeletionException
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Each instance holds one client and one set of modules. None of the lateinit fields below may be
 * read before initializeClient has run, or Kotlin throws UninitializedPropertyAccessException, so
 * every handler except the BluetoothMesh-only ones depends on that call.
 */
class PluginController {

    /**
     * The single client passed to every module and event handler, so connection state and the
     * current network are shared across all of them.
     */
    private lateinit var bleMeshClient: SiLabsBleMeshClient
    /**
     * Kept for registerReceiver and for turning provisioning error types into messages in
     * provisionDevice.
     */
    internal lateinit var context: Context
    private lateinit var messenger: BinaryMessenger

    private lateinit var deviceConnectionStreamHandler: DeviceConnectionStreamHandler
    private lateinit var deviceConfigHandler: NodeConfigHandler

    private lateinit var nodeModule: NodeModule
    private lateinit var groupModule: GroupModule
    private lateinit var subNetworkModule: SubNetworkModule
    private lateinit var pubsubModule: PubsubModule
    private lateinit var importExportModule: ImportExportModule

    /**
     * Each channel is created in initializeMeshClient and bound to one of the channel names below.
     */
    private lateinit var meshNetworkConnectionStateEventChannel: EventChannel
    private lateinit var deviceConnectionStateEventChannel: EventChannel
    private lateinit var deviceWriteEventChannel: EventChannel
    private lateinit var bluetoothStateEventChannel: EventChannel
    private lateinit var deviceConfigEventChannel: EventChannel
    private lateinit var ivIndexUpdateChannel: EventChannel

    /**
     * Flutter pairs event channels by name, so these strings must match the ones the Dart side
     * listens on, or its streams get nothing.
     */
    private val channelMeshConnectionState = "com.rensabex.mesh/ble_mesh_device_connection_state"
    private val channelDeviceConnectionState = "com.rensabex.mesh/device_connection_state"
    private val channelDeviceWriteState = "com.rensabex.mesh/device_write_state"
    private val channelBluetoothState = "com.rensabex.mesh/bluetooth_state"
    private val channelDeviceConfigState = "com.rensabex.mesh/device_config"
    private val ivIndexState = "com.rensabex.mesh/iv_index_state"

    /**
     * Together with modelIdentifier, this names the one local vendor model registered in
     * initializeMesh.
     */
    private val companyIdentifier = 1551
    private val modelIdentifier = 0x22221111

    private val groupBlinkOpCode = 0x03
    private val applyProfileToGroupOpCode = 0x04

    /**
     * Bound to the main looper, so the delayed provisioning start and its replies run on the main
     * thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Must run before any handler calls BluetoothMesh.getInstance(). It wraps the one vendor model
     * in a configuration, attaches the limits and passes both to BluetoothMesh.initialize.
     */
    fun initializeMesh(context: Context, messenger: BinaryMessenger) {
        val localVendorModel = LocalVendorModel(companyIdentifier, modelIdentifier)
        val configuration =
            BluetoothMeshConfiguration(Collections.singletonList(localVendorModel))

        // Limits are fixed values, not arguments. gattConnections = 1 allows one GATT connection
        // at a time.
        val limits = BluetoothMeshConfigurationLimits()
        limits.networks = 7
        limits.nodeNetworks = 7
        limits.nodeGroups = 32
        limits.groups = 8
        limits.nodes = 0x7FFE    //32766
        limits.rplSize = 0xFF    //255
        limits.segmentedMessagesSent = 0xFF
        limits.segmentedMessagesReceived = 0xFF
        limits.gattConnections = 1

        // The limits are attached before initialize, because that call receives this configuration
        // object.
        configuration.limits = limits
        BluetoothMesh.initialize(context, configuration)
    }

    /**
     * The second stage of start-up. It stores context and messenger first, because
     * initializeMeshClient reads the messenger field to open every event channel.
     */
    fun initializeClient(context: Context, messenger: BinaryMessenger) {
        this.context = context
        this.messenger = messenger

        // The client is built and initialised before initializeMeshClient, which hands it to each
        // module and binds its networkConnectionHandler and bluetoothStateReceiver to channels.
        bleMeshClient = SiLabsBleMeshClient(context)
        bleMeshClient.init()
        initializeMeshClient(context)
    }

    /**
     * Answers -1 when no network exists, so the caller can tell "no network" from a real sequence
     * number.
     */
    internal fun getSequenceNumber(call: MethodCall, result: MethodChannel.Result) {
        val networkList = BluetoothMesh.getInstance().networks
        if (networkList.isNotEmpty()) {
            result.success(BluetoothMesh.getInstance().getSequenceNumber())
        } else {
            result.success(-1)
        }
    }

    /**
     * Uses the same -1 answer as getSequenceNumber when there is no network. Otherwise it answers
     * the value read from a new IvIndexControl.
     */
    internal fun getCurrentIVIndex(call: MethodCall, result: MethodChannel.Result) {
        val networkList = BluetoothMesh.getInstance().networks
        if (networkList.isNotEmpty()) {
            val ivIndexControl = IvIndexControl()
            val ivIndex = ivIndexControl.value
            ivIndexControl.value

            result.success(ivIndex)
        } else {
            result.success(-1)
        }
    }

    /**
     * True only means the update request was issued without throwing. The result of the update
     * arrives later, in the handler, and only goes to the log.
     */
    internal fun updateIVIndex(call: MethodCall, result: MethodChannel.Result) {
        val networkList = BluetoothMesh.getInstance().networks
        if (networkList.isNotEmpty()) {
            try {
                val ivIndexControl = IvIndexControl()

                // The handler only logs the new index and state. Nothing is sent back to Flutter
                // or to the ivIndexUpdateChannel.
                val ivIndexUpdateHandler = { ivIndex : Int, updateState : IvUpdateState? -> Timber.d("IvUpdateHandler $ivIndex, ${updateState!!.name}") }
                ivIndexControl.setUpdateHandler(ivIndexUpdateHandler)
                ivIndexControl.requestUpdate()
                result.success(true)
            } catch (e: Exception) {
                result.success(false)
            }
        } else {
            result.success(false)
        }
    }

    /**
     * A missing isTestMode argument counts as false, so test mode is turned off. With no network
     * the answer is false and nothing changes.
     */
    internal fun setIvIndexTestMode(call: MethodCall, result: MethodChannel.Result) {
        val networkList = BluetoothMesh.getInstance().networks
        if (networkList.isNotEmpty()) {
            val isTestMode = call.argument<Boolean>("isTestMode") ?: false
            val ivIndexControl = IvIndexControl()

            ivIndexControl.setUpdateTestModeEnabled(isTestMode)
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * A missing isRecoveryMode argument counts as false. Any exception, from the mesh stack or
     * otherwise, is answered as false, the same as having no network.
     */
    internal fun setRecoveryModeEnabled(call: MethodCall, result: MethodChannel.Result) {
        val networkList = BluetoothMesh.getInstance().networks
        if (networkList.isNotEmpty()) {
            try {
                val isRecoveryMode = call.argument<Boolean>("isRecoveryMode") ?: false

                val ivIndexControl = IvIndexControl()

                val ivIndexRecoveryNeededHandler = { ivIndex : Int, minutesSinceLast : Int -> Timber.d("IvIndexRecoveryNeededHandler $ivIndex, $minutesSinceLast") }
                ivIndexControl.setRecoveryNeededHandler(ivIndexRecoveryNeededHandler)

                ivIndexControl.setRecoveryModeEnabled(isRecoveryMode)
                // The answer is the state read back after setting it, not the requested value. For
                // example, asking for true answers true only if the control now reports recovery
                // mode on.
                val recoveryModeState = ivIndexControl.isRecoveryModeEnabled

                result.success(recoveryModeState)
            } catch (e: BluetoothMeshException) {
                result.success(false)
            } catch (e: Exception) {
                result.success(false)
            }
        } else {
            result.success(false)
        }
    }

    /**
     * Builds the handlers and modules, then binds each event channel to its stream handler.
     * Channels are bound only after the modules exist, so a Dart listener that subscribes right
     * away finds its handler already in place. The return value is always true and
     * initializeClient ignores it.
     */
    private fun initializeMeshClient(context: Context): Boolean {

        deviceConnectionStreamHandler = DeviceConnectionStreamHandler(bleMeshClient)
        // NodeConfigHandler is assigned as a shared instance, not constructed, so every controller
        // binds the same handler to the device_config channel.
        deviceConfigHandler = NodeConfigHandler

        nodeModule = NodeModule(context, bleMeshClient)
        groupModule = GroupModule(context, bleMeshClient)
        subNetworkModule = SubNetworkModule(context, bleMeshClient)
        pubsubModule = PubsubModule(context, bleMeshClient)
        importExportModule = ImportExportModule(context)

        meshNetworkConnectionStateEventChannel =
            EventChannel(messenger, channelMeshConnectionState)
        // The mesh network connection channel streams from the client's own
        // networkConnectionHandler, the same handler connectAndBlink passes on.
        meshNetworkConnectionStateEventChannel.setStreamHandler(bleMeshClient.networkConnectionHandler)

        deviceConnectionStateEventChannel =
            EventChannel(messenger, channelDeviceConnectionState)
        deviceConnectionStateEventChannel.setStreamHandler(deviceConnectionStreamHandler)

        deviceWriteEventChannel =
            EventChannel(messenger, channelDeviceWriteState)
        bluetoothStateEventChannel =
            EventChannel(messenger, channelBluetoothState)
        bluetoothStateEventChannel.setStreamHandler(bleMeshClient.bluetoothStateReceiver)
        // The same receiver object serves as the stream handler and as the broadcast receiver for
        // adapter on/off changes, so Bluetooth state changes reach the bluetooth_state stream.
        context.registerReceiver(bleMeshClient.bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        deviceConfigEventChannel =
            EventChannel(messenger, channelDeviceConfigState)
        deviceConfigEventChannel.setStreamHandler(deviceConfigHandler)
        ivIndexUpdateChannel =
            EventChannel(messenger, ivIndexState)

        return true
    }

    /**
     * A missing meshUUID answers false. Otherwise the answer is whether the client returned a
     * non-null status for that UUID.
     */
    internal fun initialiseNetwork(call : MethodCall, result: MethodChannel.Result) {
        if (call.argument<String>("meshUUID") != null) {
            val status = bleMeshClient.initialiseNetwork(call.argument<String>("meshUUID")!!)
            if (status != null) {
                result.success(true)
            } else {
                result.success(false)
            }
        } else {
            result.success(false)
        }
    }

    internal fun isNetKeyMatches(call: MethodCall, result: MethodChannel.Result) {
        result.success(true)
    }

    /**
     * Like the other one-line handlers below, this only forwards the call and result to a module
     * under a command name, and that module is responsible for answering result.
     */
    internal fun exportNetwork(call: MethodCall, result: MethodChannel.Result) {
        importExportModule.execute("exportNetwork", call, result)
    }

    internal fun exportNetworkKeys(call: MethodCall, result: MethodChannel.Result) {
        importExportModule.execute("exportNetworkKeys", call, result)
    }

    internal fun importNetwork(call: MethodCall, result: MethodChannel.Result) {
        importExportModule.execute("importNetwork", call, result)
    }

    /**
     * The same initProxyConnection command goes to the subnetwork module here and to the group
     * module in the next handler, so which one runs depends on the Flutter method name.
     */
    internal fun initiateMeshConnection(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("initProxyConnection", call, result)
    }

    internal fun initiateMeshConnectionOverGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("initProxyConnection", call, result)
    }

    internal fun isNetworkConnected(call: MethodCall, result: MethodChannel.Result) {
        result.success(bleMeshClient.isNetworkConnected())
    }

    /**
     * Answers true right after asking the client to stop, without waiting for the scan to end.
     */
    internal fun stopDeviceScanning(call: MethodCall, result: MethodChannel.Result) {
        bleMeshClient.stopScanning()
        result.success(true)
    }

    /**
     * The reply is sent from the listener, not right away, so the Flutter call stays pending until
     * the scan finishes or fails. The empty list is passed as the client's second argument.
     */
    internal fun scanDevices(call: MethodCall, result: MethodChannel.Result) {
        bleMeshClient.scanForDevices(object : ScanFinishListener {
            // Each result becomes a map of address, name and rssi. The name comes from
            // updatedNameList when it has the address, and from the advertised device name
            // otherwise. For example, a scan for one address with rssi -60 and no updated name
            // gives name = scan.device.name.
            override fun onScanFinish(scanResults: Map<String, ScanResult>, updatedNameList: Map<String, String>) =
                onScanFinished(scanResults.map { (address, scan) ->
                    mapOf("address" to address, "name" to (updatedNameList[address] ?: scan.device.name), "rssi" to scan.rssi)
                })

            // Failures go back as a Flutter error with code "01" and the client's message.
            override fun onScanFailed(error: String) = result.error("01", error, null)

            fun onScanFinished(devices: List<Map<String, Any?>>) {
                result.success(devices)
            }
        }, ArrayList<String>())
    }

    /**
     * Scanning is stopped before connecting. Connection progress goes to
     * deviceConnectionStreamHandler, which feeds the device_connection_state channel. The
     * immediate true only means the connect was started.
     */
    internal fun connectUnProvisionedDevice(call: MethodCall, result: MethodChannel.Result) {
        val macAddr = call.argument<String>("macAddress")
        bleMeshClient.stopScanning()
        bleMeshClient.connect(macAddr, deviceConnectionStreamHandler)
        result.success(true)
    }

    /**
     * Same pattern as connectUnProvisionedDevice: stop scanning, start the proxy connection by
     * node UUID, and answer true without waiting for it.
     */
    internal fun connectProvisionedNode(call: MethodCall, result: MethodChannel.Result) {
        bleMeshClient.stopScanning()
        val nodeUUID = call.argument<String>("nodeUUID")
        bleMeshClient.connectNodeAsProxy(nodeUUID)
        result.success(true)
    }

    /**
     * No connectable device counts as not connected.
     */
    internal fun isDeviceConnected(call: MethodCall, result: MethodChannel.Result) {
        val isDeviceConnected =
            bleMeshClient.connectableDevice?.isConnected ?: false
        result.success(isDeviceConnected)
    }

    /**
     * Answers null both when there is no device and when it is not connected. Otherwise it answers
     * a map whose name falls back to the address when the device has no name.
     */
    internal fun getConnectedDevice(call: MethodCall, result: MethodChannel.Result) {
        if (bleMeshClient.connectableDevice == null) {
            result.success(null)
            return
        }
        if (bleMeshClient.connectableDevice?.isConnected == true) {
            val deviceProperties: MutableMap<String, String?> = mutableMapOf()
            deviceProperties["address"] = bleMeshClient.connectableDevice?.address
            deviceProperties["name"] =
                bleMeshClient.connectableDevice?.name ?: bleMeshClient.connectableDevice?.address
            result.success(deviceProperties)
            return
        }

        result.success(null)
    }

    /**
     * All arguments except macAddress may be missing. A missing data argument is passed on as a
     * null byte array.
     */
    internal fun connectAndBlink(call: MethodCall, result: MethodChannel.Result) {
        val serviceId = call.argument<String>("serviceUUID")
        val charUUID = call.argument<String>("charUUID")
        val data = call.argument<String>("data")
        Timber.d("connectAndBlink MESH == Service UUID - $serviceId")
        Timber.d("connectAndBlink MESH  == Characteristic UUID - $charUUID")
        Timber.d("connectAndBlink MESH  == Data - $data")

        // The cast throws if macAddress is missing, before anything is sent to the client.
        val macAddress = call.argument<String>("macAddress") as String

        val byteArr: ByteArray? =
            if (data != null) Converter.hexStringToByteArray(data) else null
        bleMeshClient.connectAndBlinkNode(
            macAddress,
            charUUID,
            serviceId,
            byteArr,
            bleMeshClient.networkConnectionHandler
        )
        // Answered right away. The outcome is only reported through the network connection handler
        // passed above.
        result.success(true)
    }

    /**
     * Needs serviceUUID, charUUID and data. Any missing argument, or no connectable device,
     * answers false. UUID.fromString throws on a malformed UUID string before any write starts.
     */
    internal fun writeToDevice(call: MethodCall, result: MethodChannel.Result) {
        val serviceId = call.argument<String>("serviceUUID")
        val charUUID = call.argument<String>("charUUID")
        val data = call.argument<String>("data")
        Timber.d("writeToDevice MESH == Service UUID - $serviceId")
        Timber.d("writeToDevice MESH  == Characteristic UUID - $charUUID")
        Timber.d("writeToDevice MESH  == Data - $data")
        if (serviceId != null && charUUID != null && data != null) {
            val byteArr = Converter.hexStringToByteArray(data)
            val service = UUID.fromString(serviceId)
            val char = UUID.fromString(charUUID)
            if (bleMeshClient.connectableDevice == null) {
                result.success(false)
                return
            }
            // The reply is sent from the write callback, so the Flutter call waits for the write
            // to succeed or fail.
            bleMeshClient.connectableDevice!!.writeDataForDevice(
                service, char, byteArr,
                object : ConnectableDeviceWriteCallback {
                    override fun onWrite(serviceUUID: UUID, characteristicUUID: UUID) {
                        result.success(true)
                    }

                    override fun onFailed(serviceUUID: UUID, characteristicUUID: UUID) {
                        result.success(false)
                    }
                }
            )
        } else {
            result.success(false)
        }
    }

    /**
     * The disconnect runs in a coroutine, so true is answered before the device has disconnected.
     */
    internal fun disconnectDevice(call: MethodCall, result: MethodChannel.Result) {
        val macAddr = call.argument<String>("macAddress")
        GlobalScope.launch {
            bleMeshClient.disconnectDevice()
        }
        result.success(true)
    }

    internal fun getConnectedNode(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("getConnectedNode", call, result)
    }

    /**
     * Network and subnetwork listing and creation all go to the subnetwork module, which works on
     * the same client.
     */
    internal fun getNetworks(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("getNetworks", call, result)
    }

    internal fun createNetwork(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("createNetwork", call, result)
    }

    internal fun getSubNetworks(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("getSubNetworks", call, result)
    }

    internal fun createSubNetwork(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("createSubNetwork", call, result)
    }

    internal fun getSubNetworkDetails(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("getSubNetworkDetails", call, result)
    }

    internal fun renameSubNetwork(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("renameSubNetwork", call, result)
    }

    internal fun renameNetwork(call: MethodCall, result: MethodChannel.Result) {
        val newName = call.argument<String>("newNetworkName")
        // Like deleteNetwork, the answer is a map with status and message, not a bare boolean.
        val resultMap = mutableMapOf<String, Any>()
        try {
            // With no current network nothing is renamed, and that is a failure too. Only
            // NetworkChangeNameException is turned into a failure map, and any other exception
            // propagates.
            (bleMeshClient.currentNetwork ?: throw NetworkChangeNameException("No network")).name = newName
            resultMap["status"] = true
            resultMap["message"] = "Renamed successfully"
            result.success(resultMap)
        } catch (ex: NetworkChangeNameException) {
            resultMap["status"] = false
            resultMap["message"] = "Unable to rename network"
            result.success(resultMap)
        }
    }

    /**
     * Removes the client's current network from the BluetoothMesh instance and answers a
     * status/message map. Only NetworkDeletionException becomes a failure map. A null current
     * network throws from the !! and is not caught here.
     */
    internal fun deleteNetwork(call: MethodCall, result: MethodChannel.Result) {
        val resultMap = mutableMapOf<String, Any>()
        try {
            BluetoothMesh.getInstance().removeNetwork(bleMeshClient.currentNetwork!!)
            resultMap["status"] = true
            resultMap["message"] = "Network removed successfully"
            result.success(resultMap)
        } catch (ex: NetworkDeletionException) {
            resultMap["status"] = false
            resultMap["message"] = "Unable to delete network"
            result.success(resultMap)
        }
    }

    /**
     * The Flutter name deleteSubnet maps to the module command deleteSubNetwork.
     */
    internal fun deleteSubnet(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("deleteSubNetwork", call, result)
    }

    internal fun disconnectNetwork(call: MethodCall, result: MethodChannel.Result) {
        subNetworkModule.execute("disconnectNetwork", call, result)
    }

    /**
     * If a device is already connected, its callbacks are removed, it is disconnected and
     * refreshed, and provisioning starts 2000 ms later. With no connected device it starts with no
     * delay. Missing arguments are passed on as null.
     */
    internal fun provisionDevice(call: MethodCall, result: MethodChannel.Result) {
        val newDeviceName = call.argument<String>("newNodeName")
        val netKey = call.argument<String>("netKey")
        val deviceID = call.argument<String>("deviceId")
        val isProxy = call.argument<Boolean>("asProxy")
        val staticOOBAuthData: ByteArray? =
            call.argument<ByteArray>("staticOOBAuthData")
        var delay: Long = 0
        bleMeshClient.connectableDevice?.let {
            it.removeAllDeviceConnectionCallbacks()
            it.disconnect()
            // The refresh outcome is ignored. Only the fixed delay separates it from provisioning.
            it.refreshBluetoothDevice(object : RefreshBluetoothDeviceCallback {
                override fun success() {}

                override fun failure() {}
            })
            delay = 2000
        }
        // Both the start and the reply run through uiHandler, so provisioning begins on the main
        // thread and the Flutter result is answered there whichever thread the listener runs on.
        uiHandler.postDelayed({
            bleMeshClient.provisionDevice(
                newDeviceName,
                netKey,
                deviceID,
                staticOOBAuthData,
                isProxy, object : ProvisionStatusListener {
                    override fun onProvisionSuccess(status: ProvisioningStatus) =
                        onProvisionStatus(mapOf("status" to status.name, "success" to true))

                    // Failures still use result.success, with success false and a message built
                    // from the error type using the stored context, so Dart sees one map shape for
                    // both outcomes.
                    override fun onProvisionError(status: ProvisioningStatus, osbMeshErrorType: OSBMeshErrorType) =
                        onProvisionStatus(mapOf("status" to status.name, "success" to false,
                            "message" to ErrorMessageConverter.convertOSBErrorMessage(context, osbMeshErrorType)))

                    fun onProvisionStatus(status: Map<String, Any?>) {
                        uiHandler.post { result.success(status) }
                    }
                }
            )
        }, delay)
    }

    /**
     * Group commands go to the group module. Two Flutter names differ from their command names:
     * blinkGroup sends groupBlink.
     */
    internal fun getGroups(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("getGroups", call, result)
    }

    internal fun getEmptyGroups(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("getEmptyGroups", call, result)
    }


    internal fun blinkGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("groupBlink", call, result)
    }

    internal fun applyProfileToGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("applyProfileToGroup", call, result)
    }

    internal fun createGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("createGroup", call, result)
    }

    internal fun getGroupInfo(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("getGroupInfo", call, result)
    }

    /**
     * Node commands go to the node module. getAllNodesFromDB sends getAllTheNodesFromDB and
     * getNodesFromSubnet sends getNodesInSubnet.
     */
    internal fun deleteNode(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("deleteNode", call, result)
    }

    internal fun getAllNodesFromDB(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("getAllTheNodesFromDB", call, result)
    }

    internal fun renameNode(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("renameNode", call, result)
    }

    internal fun getSNBStatus(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("getSNBStatus", call, result)
    }

    internal fun enableSNB(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("enableSNB", call, result)
    }

    internal fun disableSNB(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("disableSNB", call, result)
    }

    internal fun getNodesFromSubnet(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("getNodesInSubnet", call, result)
    }

    internal fun getNodeInfo(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("getNodeInfo", call, result)
    }

    internal fun bindNodeToGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("bindNodeToGroup", call, result)
    }

    internal fun unbindNodeFromGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("unbindNodeFromGroup", call, result)
    }

    /**
     * Answers true right after the client clears its local database.
     */
    internal fun clearLocalDB(call: MethodCall, result: MethodChannel.Result) {
        bleMeshClient.clearLocalDB()
        result.success(true)
    }

    internal fun deleteGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("deleteGroup", call, result)
    }

    internal fun renameGroup(call: MethodCall, result: MethodChannel.Result) {
        groupModule.execute("renameGroup", call, result)
    }

    /**
     * Reached from both the enableProxy and enableNodeProxy keys in pluginMethods, and both send
     * the same enableNodeProxy command.
     */
    internal fun enableProxy(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("enableNodeProxy", call, result)
    }

    internal fun checkProxyStatus(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("checkProxyStatus", call, result)
    }

    internal fun enableNodeIdentity(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("enableNodeIdentity", call, result)
    }

    internal fun configureNode(call: MethodCall, result: MethodChannel.Result) {
        nodeModule.execute("configureNode", call, result)
    }

    /**
     * Maps each Flutter method name to the handler that answers it. Several keys differ from the
     * Kotlin names, such as getCurrentIvIndex for getCurrentIVIndex and groupBlink for blinkGroup,
     * so renaming a key changes what Dart must send.
     */
    private val pluginMethods: Map<String, (MethodCall, MethodChannel.Result) -> Unit> = mapOf(

        "scanDevices" to ::scanDevices,
        "stopDeviceScanning" to ::stopDeviceScanning,
        "connectUnProvisionedDevice" to ::connectUnProvisionedDevice,
        "connectProvisionedNode" to ::connectProvisionedNode,
        "provisionDevice" to ::provisionDevice,
        "deleteSubnet" to ::deleteSubnet,
        "initiateMeshConnection" to ::initiateMeshConnection,
        "initiateMeshConnectionOverGroup" to ::initiateMeshConnectionOverGroup,
        "clearLocalDB" to ::clearLocalDB,
        "enableProxy" to ::enableProxy,
        "checkProxyStatus" to ::checkProxyStatus,
        "connectAndBlink" to ::connectAndBlink,
        "getConnectedNode" to ::getConnectedNode,
        "disconnectNetwork" to ::disconnectNetwork,
        "isNetworkConnected" to ::isNetworkConnected,
        "writeToDevice" to ::writeToDevice,
        "disconnectDevice" to ::disconnectDevice,
        "isDeviceConnected" to ::isDeviceConnected,
        "getConnectedDevice" to ::getConnectedDevice,
        // network related
        "getNetworks" to ::getNetworks,
        "createNetwork" to ::createNetwork,
        "initialiseNetwork" to ::initialiseNetwork,
        "deleteNetwork" to ::deleteNetwork,
        "renameNetwork" to ::renameNetwork,
        "isNetKeyMatches" to ::isNetKeyMatches,
        "getSequenceNumber" to ::getSequenceNumber,
        "getCurrentIvIndex" to ::getCurrentIVIndex,
        "updateIVIndex" to ::updateIVIndex,
        "setIvIndexTestMode" to ::setIvIndexTestMode,
        "setRecoveryModeEnabled" to ::setRecoveryModeEnabled,
        "isConnectedDeviceUnProvisioned" to ::isConnectedDeviceUnProvisioned,

        // subnetwork related
        "createSubNetwork" to ::createSubNetwork,
        "getSubNetworks" to ::getSubNetworks,
        "getSubNetworkDetails" to ::getSubNetworkDetails,
        "renameSubNetwork" to ::renameSubNetwork,
        "getNodesInSubnet" to ::getNodesFromSubnet,
        // Node related
        "getNodeInfo" to ::getNodeInfo,
        "enableNodeProxy" to ::enableProxy,
        "checkProxyStatus" to ::checkProxyStatus,
        "enableNodeIdentity" to ::enableNodeIdentity,
        "configureNode" to ::configureNode,
        "deleteNode" to ::deleteNode,
        "getAllTheNodesFromDB" to ::getAllNodesFromDB,
        "renameNode" to ::renameNode,
        // SNB related
        "getSNBStatus" to ::getSNBStatus,
        "enableSNB" to ::enableSNB,
        "disableSNB" to ::disableSNB,
        // Group related
        "getGroups" to ::getGroups,
        "createGroup" to ::createGroup,
        "getGroupInfo" to ::getGroupInfo,
        "bindNodeToGroup" to ::bindNodeToGroup,
        "unbindNodeFromGroup" to ::unbindNodeFromGroup,
        "deleteGroup" to ::deleteGroup,
        "renameGroup" to ::renameGroup,
        "getEmptyGroups" to ::getEmptyGroups,
        "groupBlink" to ::blinkGroup,
        "applyProfileToGroup" to ::applyProfileToGroup,
        "exportNetwork" to ::exportNetwork,
        "importNetwork" to ::importNetwork,
        "exportNetworkKeys" to ::exportNetworkKeys,
        "subscribeToGroup" to ::subscribeToGroup,
        "unSubscribeToGroup" to ::unSubscribeToGroup,
        "publishToGroup" to ::publishToGroup
    )

    /**
     * Handlers return Unit, which is non-null, so notImplemented is answered only when the method
     * name has no entry in pluginMethods.
     */
    fun execute(call: MethodCall, result: MethodChannel.Result) {
        pluginMethods[call.method]?.invoke(call, result) ?: result.notImplemented()
    }

    /**
     * The three pub-sub handlers pass their own Flutter name as the command to the pub-sub module.
     */
    internal fun subscribeToGroup(call: MethodCall, result: MethodChannel.Result) {
        pubsubModule.execute("subscribeToGroup", call, result)
    }

    internal fun unSubscribeToGroup(call: MethodCall, result: MethodChannel.Result) {
        pubsubModule.execute("unSubscribeToGroup", call, result)
    }

    internal fun publishToGroup(call: MethodCall, result: MethodChannel.Result) {
        pubsubModule.execute("publishToGroup", call, result)
    }

    /**
     * The !! throws if macAddress is missing. Otherwise it answers whatever the client reports for
     * that address.
     */
    internal fun isConnectedDeviceUnProvisioned(call: MethodCall, result: MethodChannel.Result) {
        val macAddress = call.argument<String>("macAddress")
        result.success(bleMeshClient.isConnectedDeviceUnProvisioned(macAddress!!))
    }
}
