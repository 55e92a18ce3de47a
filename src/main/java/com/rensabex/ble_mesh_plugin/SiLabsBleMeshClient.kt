/*
 * Connects a plugin-facing mesh API to the BluetoothMesh library: it scans for devices, provisions
 * them, and manages networks, subnets, groups and nodes. Most calls work on three pieces of shared
 * state. currentNetwork and currentSubnet are chosen by the lookup and creation methods and then
 * read by the node, group and provisioning methods. connectableDevice is the one BLE device the
 * client holds at a time. The scan fills the address-keyed maps, and connect and provisionDevice
 * then look devices up by address in them. Library calls report back through callbacks, so most
 * results arrive asynchronously through the listeners the caller passes in.
 */
package com.rensabex.ble_mesh_plugin

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.ParcelUuid
import com.rensabex.ble_mesh_plugin.handlers.BluetoothStateReceiver
import com.rensabex.ble_mesh_plugin.handlers.DeviceConnectionStreamHandler
import com.rensabex.ble_mesh_plugin.handlers.NetworkConnectionHandler
import com.rensabex.ble_mesh_plugin.listener.NetworkConnectionListener
import com.rensabex.ble_mesh_plugin.listener.ProvisionStatusListener
import com.rensabex.ble_mesh_plugin.listener.RemoveNodeStatusListener
import com.rensabex.ble_mesh_plugin.listener.RemoveSubnetStatusListener
import com.rensabex.ble_mesh_plugin.listener.ScanFinishListener
import com.rensabex.ble_mesh_plugin.manager.BluetoothScanner
import com.rensabex.ble_mesh_plugin.manager.DeviceDescription
import com.rensabex.ble_mesh_plugin.manager.NetworkConnectionManager
import com.rensabex.ble_mesh_plugin.manager.ProvisioningManager
import com.rensabex.ble_mesh_plugin.manager.ProvisioningStatusPropagator
import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice
import com.rensabex.ble_mesh_plugin.util.Converter
import com.rensabex.ble_mesh_plugin.util.OSBMeshErrorType
import com.belrinor.bluetoothmesh.adk.BluetoothMesh
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel
import com.belrinor.bluetoothmesh.adk.configuration_control.CheckNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.ConfigurationControl
import com.belrinor.bluetoothmesh.adk.configuration_control.FactoryResetCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.SetNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.iv_index.IvIndexControl
import com.belrinor.bluetoothmesh.adk.configuration_control.iv_index.IvUpdateState
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceWriteCallback
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.group.GroupRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey
import com.belrinor.bluetoothmesh.adk.data_model.network.Network
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkCreationException
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkInitializeException
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.GroupCreationException
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetCreationException
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetRemovalResult
import com.belrinor.bluetoothmesh.adk.node_control.NodeControl
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

/**
 * Most members are lateinit and are set only in init(), so init() must run before any other call.
 * Until currentSubnet has been assigned by createSubNetWork or getSubNetworkInfo, any method that
 * reads it throws UninitializedPropertyAccessException.
 */
class SiLabsBleMeshClient(private val context: Context) : BleMeshClient {

    /**
     * The BluetoothMesh instance is fetched once in init(), while several methods call
     * BluetoothMesh.getInstance() directly; both are used as the same library entry point.
     */
    private lateinit var bluetoothMesh: BluetoothMesh
    /**
     * This receiver is handed to the BluetoothScanner built in init(), so the scanner has it from
     * the start.
     */
    var bluetoothStateReceiver = BluetoothStateReceiver()
    lateinit var bluetoothScanner: BluetoothScanner
    lateinit var connectionManager: NetworkConnectionManager
    lateinit var networkConnectionHandler: NetworkConnectionHandler
    /**
     * Nullable, and it is reset to null by several lookups before they search. Methods that use it
     * with !! throw if no lookup has found a network yet.
     */
    var currentNetwork: Network? = null
    lateinit var currentSubnet: Subnet
    var currentGroup: Group? = null
    var provisionedBluetoothConnectableDevice: BluetoothConnectableDevice? = null

    //Network changes:
    var deviceToConfigure: Node? = null
    /**
     * Both values are in milliseconds for the CountDownTimer in scanForDevices: the scan stops
     * after 7000 ms. Each 1000 ms tick does nothing.
     */
    val scanTimeout: Long = 7000
    val scanInterval: Long = 1000
    /**
     * Used twice: as the only scan filter, and in scanCallback to pick out advertisements that
     * only supply a device name.
     */
    val osbIndentifierUUID = "00001829-0000-1000-8000-00805f9b34fb"
    lateinit var ivIndexControl: IvIndexControl

    /**
     * The single BLE device the client currently holds. Connecting, provisioning and proxy
     * selection each replace it, and they disconnect the previous one first when it is connected.
     */
    var connectableDevice: BluetoothConnectableDevice? = null
    /**
     * Both maps are keyed by device address and cleared at the start of every scan. The first
     * holds the scan results that connect and provisionDevice need, and the second holds only
     * advertised names.
     */
    var listOfScannedDevices: MutableMap<String, ScanResult> = mutableMapOf()
    var listOfScannedDevicesName: MutableMap<String, String> = mutableMapOf()
    /**
     * connectRunnable keeps these in most-recently-connected-first order without duplicates.
     * connectAndBlinkNode and isConnectedDeviceUnProvisioned look devices up here by address.
     */
    var connectableDevices: MutableList<BluetoothConnectableDevice> = ArrayList()

    /**
     * Builds the scanner, the connection manager and the handler from the library's connectable
     * device helper, then installs the IV index handlers.
     */
    fun init() {
        bluetoothMesh = BluetoothMesh.getInstance()
        bluetoothScanner = BluetoothScanner(bluetoothStateReceiver)

        val connectableDeviceHelper = bluetoothMesh.connectableDeviceHelper
        connectionManager = NetworkConnectionManager(context, this, connectableDeviceHelper)
        networkConnectionHandler = NetworkConnectionHandler(context, this)
        ivIndexControl = IvIndexControl()
        // When recovery is needed, the local IV index is set to the network's value. For example,
        // with a node at 5 and a network at 7, the value becomes 7.
        ivIndexControl.setRecoveryNeededHandler { nodeIvIndex: Int, networkIvIndex: Int ->
            Timber.d("=== setRecoveryNeededHandler Handle === NodeIVIndex = $nodeIvIndex & NetworkIVIndex = $networkIvIndex")
            ivIndexControl.value =
                networkIvIndex
        }
        // The update handler only logs the new index and state and changes nothing.
        ivIndexControl.setUpdateHandler { ivIndex: Int, ivUpdateState: IvUpdateState? ->
            Timber.d("=== setUpdateHandler Handle === ivIndex = $ivIndex & IvUpdateState = ${ivUpdateState?.name}")
        }

    }

    /**
     * first() throws NoSuchElementException when the configuration has no local vendor models, so
     * at least one must be configured.
     */
    fun getLocalVendorModel(): LocalVendorModel {
        val localVendorModels = bluetoothMesh.bluetoothMeshConfiguration.localVendorModels
        return localVendorModels.first()
    }

    override fun isNetworksEmpty(): Boolean {
        return bluetoothMesh.networks.isEmpty()
    }

    /**
     * Always points currentNetwork at the first stored network, or at null when none exist, and
     * returns it.
     */
    override fun getNetwork(): Network? {
        currentNetwork = null
        if (bluetoothMesh.networks.size > 0) {
            currentNetwork = bluetoothMesh.networks.first() //Returns first network
        }
        return currentNetwork

    }

    /**
     * The loop does not break, so if two networks share the UUID the last match wins. meshUUID is
     * converted with Converter.stringToUuid before it is compared.
     */
    override fun initialiseNetwork(meshUUID: String): Network? {
        currentNetwork = null
        if (bluetoothMesh.networks.size > 0) {
            for (network in bluetoothMesh.networks) {
                if (network.uuid == Converter.stringToUuid(meshUUID))
                    currentNetwork = network
            }
        }
        return if (currentNetwork == null) null else {
            // The network is initialized before it is returned. If initialization throws, null is
            // returned but currentNetwork still holds the matched network.
            try {
                BluetoothMesh.getInstance()
                    .initializeNetwork(currentNetwork, 0, 0)
            } catch (e: NetworkInitializeException) {
                e.printStackTrace()
                return null
            }
            currentNetwork
        }
    }

    override fun getNetworks(): List<Network> {
        return bluetoothMesh.networks.toList()
    }

    @Throws(NetworkCreationException::class)
    override fun createNetWork(networkName: String): Network? {

        // The whole local database is wiped first, so every previously stored network, node and
        // group is lost. After the call only the new network exists.
        BluetoothMesh.getInstance().clearDatabase()
        currentNetwork = bluetoothMesh.createNetwork(networkName)
        return currentNetwork

    }

    override fun createSubNetWork(meshUUID: String, subNetworkName: String): Subnet? {

        // Only the network with this UUID that can take a subnet is used; with none, nothing is
        // created and currentNetwork stays as it was.
        var foundNetwork: Network? = null
        if (bluetoothMesh.networks.isEmpty()) {
            currentNetwork = null
            return null
        } else
            for (network in bluetoothMesh.networks) {
                if (network.uuid == Converter.stringToUuid(meshUUID)) {
                    if (network.canCreateSubnet()) foundNetwork = network
                }
            }
        // From here currentNetwork is the matched network, even if the duplicate-name check below
        // then returns null.
        currentNetwork = foundNetwork ?: return null

        // Subnet names are kept unique within the network, and a repeated name yields null with
        // nothing created.
        for (subnet in currentNetwork!!.subnets) {
            if (subnet.name == subNetworkName) {
                return null
            }
        }
        if (currentNetwork?.canCreateSubnet()!!) {
            try {
                // currentSubnet changes only when creation succeeds. A SubnetCreationException
                // leaves the previous subnet selected and returns null.
                currentSubnet =
                    currentNetwork?.createSubnet(subNetworkName)!!

            } catch (e: SubnetCreationException) {
                return null
            }
            return currentSubnet
        }
        return null
    }

    /**
     * As a side effect this resets currentNetwork to the first network. Any exception, including
     * one from the iteration, yields an empty list instead of propagating.
     */
    override fun getSubNetWorks(): List<Subnet> {
        return try {
            if (bluetoothMesh.networks.isNotEmpty()) {
                currentNetwork = bluetoothMesh.networks.iterator().next()
                currentNetwork!!.subnets.toList()
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * subNetKey must be the net key in Converter.getHexValueNoSpace form. A match also makes that
     * subnet currentSubnet, which later node, group and provisioning calls use.
     */
    override fun getSubNetworkInfo(subNetKey: String): Subnet? {
        if (currentNetwork?.subnets != null) {
            for (subnet in currentNetwork?.subnets!!) {
                if (Converter.getHexValueNoSpace(subnet.netKey.key) == subNetKey) {
                    currentSubnet = subnet
                    return currentSubnet
                }
            }
        }
        return null
    }

    /**
     * Matches the subnet the same way as getSubNetworkInfo, but leaves currentSubnet unchanged. An
     * unknown key or a null network gives an empty list.
     */
    override fun getNodes(netKey: String): List<Node> {
        val subnet = currentNetwork?.subnets?.find { Converter.getHexValueNoSpace(it.netKey.key) == netKey }
        return subnet?.nodes?.toList() ?: emptyList()
    }

    /**
     * Any connected device is dropped and both result maps are cleared, so each scan starts empty.
     * The listener receives the maps once, when the timer ends.
     */
    override fun scanForDevices(scanFinishListener: ScanFinishListener, meshServ: List<String>) {
        connectableDevice?.run {
            if (isConnected) {
                this.disconnect()
            }
        }
        listOfScannedDevices.clear()
        listOfScannedDevicesName.clear()
        val filter =
            listOf(ParcelUuid.fromString(osbIndentifierUUID))
        // The callback is attached after the filtered scan has started, and scanCallback fills
        // both maps while the scan runs.
        bluetoothScanner.startLeScan(filter)
        bluetoothScanner.addScanCallback(scanCallback)

        //Scan Timeout from Plugin
        object : CountDownTimer(scanTimeout, scanInterval) {
            // Callback fired once the timer stops
            override fun onFinish() {
                Timber.d("BleMeshPlugin == OnScanningStop")
                bluetoothScanner.stopLeScan()
                // The maps handed over are the client's live fields, so a later scan clears the
                // same instances the listener received.
                scanFinishListener.onScanFinish(listOfScannedDevices, listOfScannedDevicesName)
            }

            // Callback fired each time interval passes.
            override fun onTick(millisUntilFinished: Long) {

            }
        }.start()


    }

    override fun stopScanning() {
        bluetoothScanner.stopLeScan()
    }


    fun connectAndBlinkNode(
        macAddress: String,
        charUUID: String?,
        serviceUUID: String?,
        data: ByteArray?,
        connectionCallback: NetworkConnectionHandler
    ) {
        // Both UUID strings must parse. UUID.fromString throws on null or malformed input before
        // any connection work is done.
        val service = UUID.fromString(serviceUUID)
        val characteristicUUID = UUID.fromString(charUUID)
        // The node that the device with this address, as the proxy scans saw it, identifies itself as.
        val node = connectableDevices.find { it.address == macAddress }?.let { bluetoothMesh.connectableDeviceHelper.findNode(it) }
        // If the connected device is already the requested node, data is written directly.
        // Otherwise it is disconnected and a known node is reached through connectionManager; with no
        // known node it stays connected and the caller is told that the device could not be reached.
        connectableDevice?.let {
            if (it.isConnected) {
                val nodeToSendData =
                    bluetoothMesh.connectableDeviceHelper.findNode(it)
                if (node != null && nodeToSendData?.uuid.contentEquals(node.uuid)) {
                    connectionCallback.connected()
                    it.writeData(service,
                        characteristicUUID,
                        data,
                        object : ConnectableDeviceWriteCallback {
                            override fun onWrite(
                                serviceUUID: UUID?,
                                characteristicUUID: UUID?
                            ) {
                                Timber.d("Blink success... " + data!!.toList())
                            }

                            override fun onFailed(
                                serviceUUID: UUID?,
                                characteristicUUID: UUID?
                            ) {
                                Timber.d("Blink failed... " + data!!.toList())
                            }
                        })
                    return
                }
                if (node == null) {
                    connectionCallback.connectionErrorMessage(ErrorType(ErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE))
                    return
                }
                connectionManager.disconnect()
                connectToNodeAndBlink(node, charUUID, serviceUUID, data, connectionCallback)
                return
            }
        }
        // This path is reached when no device is connected. A node is then reached through
        // connectionManager, and with no node found nothing happens and connectionCallback is not
        // called.
        node?.let {
            connectToNodeAndBlink(it, charUUID, serviceUUID, data, connectionCallback)
        }
    }

    /**
     * Registers a one-shot listener on connectionManager and then asks it to connect to the node.
     * The data is written when the listener hears connected().
     */
    private fun connectToNodeAndBlink(
        givenNode: Node,
        charUUID: String?,
        serviceUUID: String?,
        data: ByteArray?,
        connectionCallback: NetworkConnectionHandler
    ) {
        val service = UUID.fromString(serviceUUID)
        val characteristic = UUID.fromString(charUUID)
        connectionManager.addListener(object : NetworkConnectionListener {
            override fun connected() {
                // Each blink writes once: its listener leaves once connected or failed.
                connectionManager.removeListener(this)
                connectionCallback.connected()
                // The write goes to connectableDevice, the device the client holds at the moment
                // connected() fires. The write result is only logged.
                connectableDevice!!.writeData(service, characteristic, data,
                    object : ConnectableDeviceWriteCallback {
                        override fun onWrite(serviceUUID: UUID?, characteristicUUID: UUID?) {
                            Timber.d("Blink success... " + data!!.toList())
                        }

                        override fun onFailed(serviceUUID: UUID?, characteristicUUID: UUID?) {
                            Timber.d("Blink failed... " + data!!.toList())
                        }
                    })
            }

            override fun connecting() {
            }


            // A disconnect is forwarded to the caller, but the listener stays registered until a
            // later connect or error.
            override fun disconnected() {
                connectionCallback.disconnected()
            }

            override fun proxyConnected() {
            }

            // On a connection error the listener is removed without telling connectionCallback.
            override fun connectionErrorMessage(error: ErrorType) {
                connectionManager.removeListener(this)
            }

            override fun connectionMessage(messageType: NetworkConnectionListener.MESSAGE_TYPE) {
            }

        })
        connectionManager.connect(givenNode)

    }

    /**
     * macAddress must be a key in listOfScannedDevices from the last scan. Otherwise the !! lookup
     * throws NullPointerException.
     */
    override fun connect(
        macAddress: String?,
        connectionCallback: DeviceConnectionStreamHandler
    ) {
        val result = listOfScannedDevices[macAddress]!!

        // The handler is tagged with the address before any branch, so every path below reports
        // under it.
        connectionCallback.macAddress = macAddress
        connectableDevice?.run {
            if (isConnected) {
                // A different device is connected: it is disconnected and replaced, and the new
                // connection is started after 2000 ms instead of the 1000 ms used below.
                if (address != macAddress) {
                    disconnect()
                    val newConnectableDevice =
                        BluetoothConnectableDevice(context, result, bluetoothScanner)

                    this@SiLabsBleMeshClient.connectableDevice = newConnectableDevice
                    newConnectableDevice.addConnectionListener(connectionCallback)
                    Handler().postDelayed(connectRunnable(), 2000)
                    return
                }
            }
        }

        connectableDevice?.run {
            if (isConnected) {
                // The requested device is already connected, so only its connected event is raised
                // again and no new connection is made.
                if (address == macAddress) {
                    onConnected()
                    return
                }
            }
        }

        val newConnectableDevice =
            BluetoothConnectableDevice(context, result, bluetoothScanner)
        connectableDevice = newConnectableDevice
        connectableDevice!!.addConnectionListener(connectionCallback)
        Handler().postDelayed(connectRunnable(), 1000)
    }

    /**
     * Runs on the main looper after the delay. It moves the current device to index 0 of
     * connectableDevices, removing any earlier copy so the list holds no duplicates, and then
     * connects it.
     */
    private fun connectRunnable() = Runnable {
        connectableDevices.apply { remove(connectableDevice!!); add(0, connectableDevice!!) }
        connectableDevice!!.connect()
    }

    override fun disconnectDevice() {
        connectableDevice?.run {
            if (isConnected) {
                connectableDevice?.disconnect()
            }
        }
    }

    /**
     * True only when the held device is connected and its address equals macAddress. A null
     * address matches only a device whose address is also null.
     */
    override fun isConnected(macAddress: String?): Boolean {
        connectableDevice?.run {
            if (isConnected) {
                if (connectableDevice?.address == macAddress) {
                    return true
                }
            }
        }
        return false

    }

    /**
     * Sorts scan results into the two maps. Results whose first service UUID is the identifier
     * UUID give only a name. Other results are kept as devices when their scan record bytes, in
     * Converter.getHexValue form, contain the fixed pattern.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // Results without a scan record or without service UUIDs are ignored entirely.
            if (result?.scanRecord != null && result.scanRecord!!.serviceUuids != null) {
                if (result.scanRecord!!.serviceUuids.isNotEmpty()) {
                    Timber.d(
                        "Scan data: " + "{" + result.device.name + " : " + result.device.address + " = " + result.scanRecord!!.serviceUuids.toString() + "}" + " = " + result.scanRecord!!.bytes + " = " + result.scanRecord
                    )
                    // Only the first advertised service UUID is compared, so a device listing the
                    // identifier second falls into the other branch.
                    if (osbIndentifierUUID == result.scanRecord!!.serviceUuids.first().toString()) {
                        if (result.device.name != null) {
                            // putIfAbsent keeps the first name seen for an address, and results
                            // that carry no name are skipped.
                            listOfScannedDevicesName.putIfAbsent(
                                result.device.address,
                                result.device.name
                            )
                        }
                    } else {
                        val dataString = Converter.getHexValue(result.scanRecord?.bytes)
                        val isMatchedDevice = dataString.contains("22 22 11 11",false)
                        if (isMatchedDevice) {
                            // The first matching result per address is stored, and later matching
                            // packets do not replace it.
                            listOfScannedDevices.putIfAbsent(result.device.address, result)
                        }

                        // Once an address is stored, a packet that lacks the pattern overwrites
                        // its entry, so the stored result becomes that latest packet.
                        if (listOfScannedDevices.containsKey(result.device.address) && !isMatchedDevice) {
                            listOfScannedDevices[result.device.address] = result
                            Timber.d(
                                "NOT MATCHED COMPANY DATA : " + result.device.address + " = " + dataString
                            )
                        }
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Timber.d("BleMeshPlugin == onScanFailed")
        }
    }

    /**
     * deviceId is the device address used as the key in listOfScannedDevices. A device that was
     * not seen in the last scan is reported as COULD_NOT_CONNECT_TO_DEVICE.
     */
    override fun provisionDevice(
        newNodeName: String?,
        netKey: String?,
        deviceId: String?,
        authData: ByteArray?,
        asProxy: Boolean?,
        provisionStatusListener: ProvisionStatusListener
    ) {
        Timber.d("provisionDevice : $netKey $deviceId ${listOfScannedDevices[deviceId]}")
        val unprovisionedBluetoothDevice = listOfScannedDevices[deviceId]

        if (unprovisionedBluetoothDevice == null) {
            provisionStatusListener.onProvisionError(
                ProvisioningStatusPropagator.ProvisioningStatus.ErrorDuringProvisioning,
                OSBMeshErrorType(OSBMeshErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE)
            )
            return
        }

        connectableDevice?.run {
            if (isConnected) {
                // The old device's connection callbacks are removed before it is disconnected, and
                // it is then replaced by a device built from the scan result.
                removeAllDeviceConnectionCallbacks()
                disconnect()
            }
        }

        connectableDevice = BluetoothConnectableDevice(
            context,
            unprovisionedBluetoothDevice,
            bluetoothScanner
        )
        val provisioningManager = ProvisioningManager(this, provisionStatusListener)
        val deviceDescription = DeviceDescription()
        // The new node takes newNodeName when one is given and otherwise the device's own name.
        // authData is stored both in the description and passed to provisioning.
        deviceDescription.device_name = newNodeName ?: connectableDevice?.name
        deviceDescription.device_address = connectableDevice?.address
        deviceDescription.connectable_device = connectableDevice
        deviceDescription.authData = authData
        provisioningManager.setSelectedDevice(deviceDescription)


        // ProvisioningManager checks the selected description against existing nodes. A device
        // already added is reported as DEVICE_ALREADY_PROVISIONED and is not provisioned again.
        if (!provisioningManager.checkIfSelectedDeviceAlreadyAdded()) {
            connectableDevice?.let {
                // The node goes into currentSubnet, which must already be selected. A null asProxy
                // counts as false.
                provisioningManager.provisionDevice(
                    it, currentSubnet, authData, asProxy ?: false
                )

            }
        } else {
            provisionStatusListener.onProvisionError(
                ProvisioningStatusPropagator.ProvisioningStatus.DeviceAlreadyAdded,
                OSBMeshErrorType(OSBMeshErrorType.TYPE.DEVICE_ALREADY_PROVISIONED)
            )
        }

    }

    override fun removeNodeFromNetwork(
        subnetName: String,
        netKey: String,
        deviceUUID: String,
        removeNodeStatusListener: RemoveNodeStatusListener
    ) {
        // Nodes match when the name-based UUID built from their uuid bytes with
        // UUID.nameUUIDFromBytes equals deviceUUID in string form. The loop does not stop, so
        // every matching node is handled.
        for (node in currentSubnet.nodes) {
            if (UUID.nameUUIDFromBytes(node.uuid)
                    .toString() == deviceUUID
            ) {
                val nodeControl = NodeControl(node)
                // The removal is chained: the node is added to currentSubnet first, and only when
                // that succeeds is it removed from it. A failure at either step calls
                // onRemoveFailed.
                nodeControl.addTo(currentSubnet, object : NodeControlCallback {
                    override fun succeed() {
                        nodeControl.removeFrom(currentSubnet, object : NodeControlCallback {
                            override fun succeed() {
                                removeNodeStatusListener.onRemoveSuccess()
                            }

                            override fun error(error: ErrorType?) {
                                removeNodeStatusListener.onRemoveFailed()
                            }
                        })
                    }

                    override fun error(error: ErrorType?) {
                        removeNodeStatusListener.onRemoveFailed()
                    }
                })
            }
        }
    }

    override fun deleteSubNetwork(
        netKey: String,
        removeSubnetStatusListener: RemoveSubnetStatusListener
    ) {
        // currentNetwork must be set, or !! throws. Only the first subnet whose hex net key
        // matches is removed, and with no match the listener is never called.
        for (subnet in currentNetwork!!.subnets) {
            if (Converter.getHexValueNoSpace(subnet.netKey.key) == netKey) {
                subnet.removeSubnet(object :
                    SubnetRemovalCallback {
                    override fun error(
                        subnet: Subnet?,
                        result: SubnetRemovalResult?,
                        error: ErrorType?
                    ) {
                        removeSubnetStatusListener.onRemoveFailed(error)
                    }

                    override fun success(subnet: Subnet?) {
                        removeSubnetStatusListener.onRemoveSuccess()
                    }

                })
                break
            }
        }
    }


    override fun getGroups(): List<Group>? {
        return currentSubnet.groups?.toList()
    }

    override fun getGroupInfo(groupId: Int): Group? {
        // groups!! throws if the subnet has no group collection. The first group with the given
        // address is returned.
        for (group in currentSubnet.groups!!) {
            if (group.address == groupId) {
                return group
            }
        }
        return null
    }

    override fun createGroup(groupName: String): Group? {
        var appKey: AppKey? = null
        // A new group reuses the app key of the first existing group. In an empty subnet, null is
        // passed and the key is left to the library.
        if (currentSubnet.groups!!.isNotEmpty()) {
            appKey = currentSubnet.groups!!.first().appKey
        }
        try {
            return currentSubnet.createGroup(groupName, appKey, null)
        } catch (e: GroupCreationException) {
            return null
        }
    }

    /**
     * nodeUUID must be the node uuid in Converter.getHexValueNoSpace form. The search covers
     * currentSubnet only.
     */
    override fun getNodeInfo(nodeUUID: String): Node? {
        for (node in currentSubnet.nodes) {
            if (Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                return node
            }
        }
        return null
    }

    /**
     * A non-null group takes priority and node is then ignored. The handler ends up as the only
     * registered listener.
     */
    override fun initiateNetworkConnection(group: Group?, node: Node?): NetworkConnectionManager {
        /* Remove all old listeners to avoid having duplicates */
        connectionManager.clearAllNetworkConnectionListeners()
        connectionManager.addListener(networkConnectionHandler)
        if (group != null) {
            connectionManager.connectGroup(group)
        } else {
            connectionManager.connect(node)
        }
        return connectionManager
    }

    /* Alias method used after provisioning */
    fun initiateNetworkConnectionAfterProvision(node: Node?): NetworkConnectionManager {
        connectionManager.addListener(networkConnectionHandler)
        connectionManager.connect(node)
        return connectionManager
    }


    override fun disconnectNetworkConnection() {
        // No disconnect is attempted before any subnet has been selected.
        if (this::currentSubnet.isInitialized) {
            connectionManager.disconnect()
        }
    }

    override fun deleteNode(
        netKey: String,
        nodeUUID: String,
        isLocallyDelete: Boolean,
        callback: FactoryResetCallback
    ) {
        // The search covers every subnet of the first network. If there are no networks, first()
        // throws NoSuchElementException.
        var deviceToDelete: Node? = null
        for(subnet in bluetoothMesh.networks.first().subnets){
            for (node in subnet.nodes) {
                if (Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                    deviceToDelete = node
                    // break only leaves the inner loop, so a later subnet holding the same uuid
                    // sets the same or another match again.
                    break
                }
            }
        }

        if (isLocallyDelete) {
            //delete from local
            if (deviceToDelete != null) {
                // Local deletion only changes the local structure and reports success at once. If
                // no node is found, the error carries a null node and UNKNOWN.
                deviceToDelete.removeOnlyFromLocalStructure()
                callback.success(deviceToDelete)
            } else {
                callback.error(deviceToDelete, ErrorType(ErrorType.TYPE.UNKNOWN))
            }

        } else {
            //Remotely delete the node.

            var isResultPosted = false
            // Times out after 30000 ms, and the 15000 ms ticks do nothing.
            val countDownTimer = object : CountDownTimer(30000, 15000) {
                override fun onFinish() {
                    if (!isResultPosted) {
                        isResultPosted = true
                        callback.error(
                            null, ErrorType(ErrorType.TYPE.TIMEOUT)
                        )
                    }
                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }
            val configControl = ConfigurationControl(deviceToDelete)
            countDownTimer.start()
            configControl.factoryReset(
                object : FactoryResetCallback {
                    override fun success(node: Node?) {
                        if (!isResultPosted) {
                            isResultPosted = true
                            countDownTimer.cancel()
                            // After a successful factory reset the network connection is also
                            // closed before the caller is told.
                            connectionManager.disconnect()
                            callback.success(node)
                        }
                    }

                    override fun error(node: Node?, error: ErrorType?) {
                        if (!isResultPosted) {
                            isResultPosted = true
                            countDownTimer.cancel()
                            callback.error(
                                node, error
                            )
                        }
                    }
                }
            )
        }
    }

    override fun deleteGroup(
        groupAddress: Int,
        groupRemovalCallback: GroupRemovalCallback
    ) {
        // Only the first group with the given address is removed. Any exception thrown by
        // removeGroup is turned into an error callback with null result and null error.
        for (group in currentSubnet.groups!!) {
            if (group.address == groupAddress)
            {
                try {
                    group.removeGroup(
                        groupRemovalCallback
                    )
                } catch (e: Exception) {
                    groupRemovalCallback.error(group, null, null)
                }
                break
            }
        }
    }

    /*
    * Delete local DB data of all Real nodes, Network and Group(virtual nodes)
    * */
    override fun clearLocalDB() {
        bluetoothMesh.clearDatabase()
    }

    /**
     * The node is looked up by hex uuid in currentSubnet. With no match, nothing is done and no
     * result is reported.
     */
    override fun enableProxy(nodeUUID: String) {
        for (node in currentSubnet.nodes) {
            if (Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                enableProxy(node)
                break
            }
        }
    }

    override fun enableSNB(nodeUUID: String) {
        for (node in currentSubnet.nodes) {
            if (Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                enableSNB(node)
                break
            }
        }
    }

    /**
     * Chooses the proxy connection. A connected device that is already the wanted node (or any
     * known node, when nodeUUID is null) is reused and reported as connected and proxy-connected.
     * Otherwise the device is dropped and connectionManager connects to the node.
     */
    override fun connectNodeAsProxy(nodeUUID: String?) {
        // An empty subnet cannot provide a proxy: the held device is marked disconnected and an
        // error is reported.
        if (currentSubnet.nodes.isEmpty()) {
            connectableDevice?.onDisconnected()
            networkConnectionHandler.connectionErrorMessage(ErrorType(ErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE))
            return
        }
        if (nodeUUID == null) {
            connectableDevice?.run {
                if (isConnected) {
                    val node = bluetoothMesh.connectableDeviceHelper.findNode(this)
                    if (node != null) {
                        this.onConnected()
                        networkConnectionHandler.connected()
                        networkConnectionHandler.proxyConnected()
                        return
                    }
                }
            }
            // The device is cleared so that the connection manager makes a fresh connection; with
            // a null group and node it picks the target itself.
            connectableDevice = null
            initiateNetworkConnection(null, null)
            return
        }
        connectableDevice?.run {
            if (isConnected) {
                val node = bluetoothMesh.connectableDeviceHelper.findNode(this)
                if (node != null && Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                    this.onConnected()
                    networkConnectionHandler.connected()
                    networkConnectionHandler.proxyConnected()
                    return
                }
                // A connected device that is some other node is disconnected, and the handler
                // hears of it before the search below.
                this.disconnect()
                networkConnectionHandler.disconnected()
                connectableDevice = null

            }
        }

        for (node in currentSubnet.nodes) {

            if (Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                connectableDevice = null
                initiateNetworkConnection(null, node)
                return
            }

        }
        // Reached only when no node in currentSubnet has the given uuid.
        networkConnectionHandler.connectionErrorMessage(ErrorType(ErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE))

    }

    @Throws(Exception::class)
    override fun unbindNodeFromGroup(
        groupId: String,
        nodeUUID: String,
        callBack: NodeControlCallback
    ) {

        // groupId is compared with the group name, not its address. Once a group matches, the
        // method returns even if the node is not in it, and in that case callBack is not called.
        for (group in currentSubnet.groups) {
            if (group.name == groupId) {
                for (node in group.nodes) {
                    if (Converter.getHexValueNoSpace(node.uuid) == nodeUUID) {
                        val nodeControl = NodeControl(node)
                        nodeControl.unbind(group, callBack)
                        break
                    }
                }
                return
            }
        }
        callBack.error(null)

    }


    /**
     * Returns the connected node's uuid in hex form, or null when there is no connection or no
     * connected device info.
     */
    override fun isNetworkConnected(): String? {
        return if (connectionManager.isConnected()) {
            connectionManager.getCurrentConnectedDeviceInfo()?.let {
                Converter.getHexValueNoSpace(it.uuid)
            }
        } else {
            null
        }
    }

    /**
     * Reads the proxy state first and writes only when proxy is off. Node identity is then enabled
     * after the write succeeds, so a node that already has proxy on is left unchanged. Read errors
     * are ignored.
     */
    private fun enableProxy(node: Node?) {
        if (node == null) return
        val configCtrl = ConfigurationControl(node)
        configCtrl.checkProxyStatus(object : CheckNodeBehaviourCallback {
            override fun error(checkedNode: Node?, error: ErrorType?) {

            }

            override fun success(checkedNode: Node?, isProxyEnabled: Boolean) {
                if (!isProxyEnabled) {
                    val configCtrl = ConfigurationControl(node)
                    configCtrl.setProxy(true, object : SetNodeBehaviourCallback {
                        override fun success(node: Node?, enabled: Boolean) {
                            Timber.d("setProxy SUCCESS")
                            enableNodeIdentity(node)
                        }

                        override fun error(node: Node?, error: ErrorType?) {
                            Timber.d("setProxy ERROR $error")
                        }
                    })
                }
            }
        })
    }

    /**
     * Turns the callback read into a suspending Boolean. An error resumes with false, so false
     * means either disabled or not readable.
     */
    suspend fun getSNBStatus(node: Node): Boolean {
        return suspendCoroutine { continuation ->
            val configControl = ConfigurationControl(node)
            configControl.getSecureNetworkBeacon(object : CheckNodeBehaviourCallback {
                override fun error(node: Node?, error: ErrorType?) {
                    continuation.resume(false)
                }

                override fun success(node: Node?, enabled: Boolean) {
                    continuation.resume(enabled)
                }

            })
        }
    }

    /**
     * Like enableProxy, the secure network beacon is written only when reading it reports it off.
     * Both read and write results are only logged.
     */
    private fun enableSNB(node: Node?) {
        if (node == null) return
        val configCtrl = ConfigurationControl(node)
        configCtrl.getSecureNetworkBeacon(object : CheckNodeBehaviourCallback {
            override fun error(checkedNode: Node?, error: ErrorType?) {
                Timber.e("getSecureNetworkBeacon ERROR $error")
            }

            override fun success(checkedNode: Node?, enabled: Boolean) {
                if (!enabled) {
                    val configuration = ConfigurationControl(node)
                    configuration.setSecureNetworkBeacon(true, object : SetNodeBehaviourCallback {
                        override fun success(node: Node?, enabled: Boolean) {
                            Timber.d("enableSNB SUCCESS")
                        }

                        override fun error(node: Node?, error: ErrorType?) {
                            Timber.e("enableSNB ERROR $error")
                        }
                    })
                }
            }
        })
    }

    /**
     * Uses the first subnet of the node. A node with no subnets makes iterator().next() throw
     * NoSuchElementException, and a null node passes a null subnet.
     */
    fun enableNodeIdentity(node: Node?) {
        val configuration = ConfigurationControl(node)
        val subnet = node?.subnets?.iterator()?.next()
        configuration.setNodeIdentity(true, subnet, object : SetNodeBehaviourCallback {
            override fun success(node: Node?, enabled: Boolean) {
                Timber.d("setNodeIdentity ERROR")
            }

            override fun error(node: Node?, error: ErrorType?) {
                Timber.d("setNodeIdentity ERROR $error")
            }
        })

    }

    /**
     * The device is found by address in connectableDevices and passed alone through the library's
     * unprovisioned filter. A non-empty result means unprovisioned, and an unknown address gives
     * false.
     */
    fun isConnectedDeviceUnProvisioned(macAddress: String): Boolean {
        val connectableDeviceList: MutableList<ConnectableDevice> = ArrayList()

        for (device in connectableDevices) {
            if (device.address == macAddress) {
                connectableDeviceList.clear()
                connectableDeviceList.add(device)
                val list = bluetoothMesh.getConnectableDeviceHelper()
                    .filterUnprovisionedDevices(connectableDeviceList)
                return list.isNotEmpty()
            }
        }

        return false
    }

}
