/*
 * Manages a Bluetooth mesh proxy connection. It scans for devices advertising the mesh proxy
 * service and picks one that matches the requested node, a member of the requested group, or any
 * proxy-capable node of the current subnet. It then opens a ProxyConnection to that device one
 * second later on the main thread. connect or connectGroup sets the target and starts the scan,
 * and disconnect detaches the scan callbacks, cancels the pending delayed connect and closes the
 * proxy link. Each state change passes through setCurrentState, which cancels the scan timeout and
 * posts the new state to every listener on the main looper.
 */
package com.rensabex.ble_mesh_plugin.manager

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.listener.NetworkConnectionListener
import com.rensabex.ble_mesh_plugin.listener.NetworkConnectionListener.MESSAGE_TYPE
import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice
import com.rensabex.ble_mesh_plugin.model.BluetoothConnectableDevice.DeviceConnectionCallback
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceHelper
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectionCallback
import com.belrinor.bluetoothmesh.adk.connectable_device.DisconnectionCallback
import com.belrinor.bluetoothmesh.adk.connectable_device.ProxyConnection
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.node.Node
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet
import java.util.concurrent.CopyOnWriteArrayList
import timber.log.Timber

/**
 * When connectableDeviceHelper is null, neither scan callback can ever match a device, so a
 * connection attempt ends only through the 50 s scan timeout.
 */
class NetworkConnectionManager(
    private val context: Context,
    internal val bleMeshSdk: SiLabsBleMeshClient,
    private val connectableDeviceHelper: ConnectableDeviceHelper?,
) : DeviceConnectionCallback {
    /**
     * CONNECTED comes from the device-level link callback, and PROXY_CONNECTED comes from
     * ProxyConnection success; isConnected treats only PROXY_CONNECTED as connected.
     */
    enum class CONNECTION_STATE {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        PROXY_CONNECTED,
    }

    /**
     * Listener notifications, the delayed proxy connect and the scan timeout all run on the main
     * looper through this handler.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    internal val TAG = this.javaClass.canonicalName!!

    /**
     * Notifications read this field when the posted block runs, not when it is posted, so two
     * quick changes can deliver the later state twice.
     */
    private var currentState = CONNECTION_STATE.DISCONNECTED

    private var proxyConnection: ProxyConnection? = null

    /**
     * Copy-on-write lets the main-thread loops iterate while other threads add or remove
     * listeners.
     */
    private val listeners: CopyOnWriteArrayList<NetworkConnectionListener> = CopyOnWriteArrayList()

    var bluetoothConnectableDevice: BluetoothConnectableDevice? = null

    /**
     * Target of the current attempt: connectGroup sets groupInfo and clears nodeInfo, and connect
     * sets nodeInfo, where null means any proxy-capable node of the subnet.
     */
    private var networkInfo: Subnet? = null
    private var groupInfo: Group? = null
    private var nodeInfo: Node? = null

    fun connect(node: Node?) {
        synchronized(this) {
            Timber.tag(TAG).d(" ==== Connecting to node ===== ")

            setCurrentState(CONNECTION_STATE.CONNECTING)

            // Snapshot of the subnet that startScan checks; if it is null, startScan returns
            // without scanning or arming the timeout.
            networkInfo = bleMeshSdk.currentSubnet
            groupInfo = null
            nodeInfo = node

            // The callback is registered before the scan starts so that results from the new scan
            // reach it.
            bleMeshSdk.bluetoothScanner.addScanCallback(scanCallback)
            startScan()
        }
    }

    fun connectGroup(group: Group) {
        synchronized(this) {
            Timber.tag(TAG).d("Connecting to Group")

            setCurrentState(CONNECTION_STATE.CONNECTING)

            networkInfo = bleMeshSdk.currentSubnet
            groupInfo = group
            nodeInfo = null

            // The node scan of an earlier connect would take any proxy node now that nodeInfo is null.
            bleMeshSdk.bluetoothScanner.removeScanCallback(scanCallback)
            bleMeshSdk.bluetoothScanner.addScanCallback(groupScanCallback)
            startScan()
        }
    }

    /**
     * The work is delayed 1000 ms on the main thread, so the proxy connection starts one second
     * after a matching scan result; disconnect() drops it while it waits.
     */
    fun connectToProxy(bluetoothConnectableDevice: BluetoothConnectableDevice) {
        Timber.tag(TAG).d("Connecting to device " + bluetoothConnectableDevice.address)

        // After a scan match the state is usually already CONNECTING, so this call changes nothing
        // and the 50 s timeout keeps running until a proxy callback moves the state on.
        setCurrentState(NetworkConnectionManager.CONNECTION_STATE.CONNECTING)

        uiHandler.postAtTime({
            // The device of an earlier connection no longer tears this one down when it disconnects.
            this.bluetoothConnectableDevice?.removeDeviceConnectionCallback(this)
            this.bluetoothConnectableDevice = bluetoothConnectableDevice
            bluetoothConnectableDevice.addDeviceConnectionCallback(this)

            setCurrentState(CONNECTION_STATE.CONNECTING)

            proxyConnection = ProxyConnection(bluetoothConnectableDevice)
            // The beacon observer is attached before connectToProxy so that beacons received once
            // the link is up are seen.
            proxyConnection!!.observeSecureNetworkBeacon { _, _, ivUpdate, ivIndex ->
                Timber.d("SNB === ivIndex == $ivIndex === IVUpdate == $ivUpdate")
                Timber.i("SNB === ivIndex == $ivIndex === IVUpdate == $ivUpdate")
                // Adopt a higher IV index announced by the secure network beacon
                if (bleMeshSdk.ivIndexControl.value < ivIndex) {
                    // The IV index only moves upward; for example, a stored 5 with a beacon
                    // reporting 6 becomes 6, while a beacon reporting 4 is ignored.
                    bleMeshSdk.ivIndexControl.value = ivIndex
                    Timber.i("SNB === ivIndex updated to $ivIndex")
                }
            }

            try {
                // Failures here are printed and swallowed, so the proxy connection attempt still
                // goes ahead.
                bleMeshSdk.ivIndexControl.setRecoveryModeEnabled(true)
            } catch (e:Exception) {
                e.printStackTrace()
            }

            proxyConnection!!.connectToProxy(object : ConnectionCallback {
                override fun success(device: ConnectableDevice) {
                    Timber.tag(TAG).d("ConnectionCallback success " + device.getName())
                    // On success, the SDK's current device is set to this proxy before listeners
                    // hear PROXY_CONNECTED.
                    bleMeshSdk.connectableDevice = bluetoothConnectableDevice
                    setCurrentState(CONNECTION_STATE.PROXY_CONNECTED)
                }

                override fun error(device: ConnectableDevice, error: ErrorType) {
                    Timber.tag(TAG).d(
                        "ConnectionCallback error = " + error.getErrorCode() + " " + error.getMessage()
                    )
                    // Moving to DISCONNECTED also cancels the scan timeout, so only this error
                    // reaches listeners, not a later TIMEOUT.
                    setCurrentState(CONNECTION_STATE.DISCONNECTED)
                    connectionErrorMessage(error)
                }
            })
        }, this, SystemClock.uptimeMillis() + 1000)
    }

    /**
     * Steps run in this order: stop the scan, cancel a pending delayed connect, detach both scan
     * callbacks and the device callback, then close the proxy. DISCONNECTED is set only when the
     * proxy disconnect succeeds. An error is only logged, and with no proxy connection the state
     * is left as it is.
     */
    fun disconnect() {
        Timber.tag(TAG).d("Disconnecting")
        stopScan()
        uiHandler.removeCallbacksAndMessages(this)
        bleMeshSdk.bluetoothScanner.removeScanCallback(scanCallback)
        bleMeshSdk.bluetoothScanner.removeScanCallback(groupScanCallback)
        if (bluetoothConnectableDevice != null) {
            bluetoothConnectableDevice!!.removeDeviceConnectionCallback(this)
        }
        bluetoothConnectableDevice = null
        if (proxyConnection != null) {
            proxyConnection!!.disconnect(object : DisconnectionCallback {
                override fun success(device: ConnectableDevice?) {
                    setCurrentState(CONNECTION_STATE.DISCONNECTED)
                }

                override fun error(device: ConnectableDevice?, error: ErrorType?) {
                    Timber.tag(TAG).d("Disconnecting error: " + error)
                }
            })
        }
    }

    /**
     * notifyCurrentState posts to every listener, so existing listeners also receive the current
     * state again.
     */
    fun addListener(networkConnectionListener: NetworkConnectionListener) {
        synchronized(listeners) {
            listeners.add(networkConnectionListener)
            notifyCurrentState()
        }
    }

    /**
     * The posted notification runs against the list as it is at that time, so it reaches only
     * listeners added after the clear.
     */
    fun clearAllNetworkConnectionListeners() {
        synchronized(listeners) {
            listeners.clear()
            notifyCurrentState()
        }
    }

    fun removeListener(networkConnectionListener: NetworkConnectionListener) {
        synchronized(listeners) {
            listeners.remove(networkConnectionListener)
        }
    }

    override fun onConnectedToDevice() {
        setCurrentState(CONNECTION_STATE.CONNECTED)
    }

    /**
     * Losing the device link runs the full disconnect, which also detaches this callback from the
     * device.
     */
    override fun onDisconnectedFromDevice() {
        disconnect()
    }

    /**
     * Every result becomes the SDK's current device and joins connectableDevices unless contains
     * already reports it. When nodeInfo is set, a result matches only if the device's subnets
     * include the current subnet and its node UUID equals the requested one. Otherwise, any node
     * of the current subnet whose composition data supports proxy matches. A match stops the scan
     * and starts the delayed proxy connect, but the callback stays registered.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = BluetoothConnectableDevice(context, result, bleMeshSdk.bluetoothScanner)
            Timber.d(
                "=== onScanResult == " + result.getDevice()
                    .getAddress() + " && " + (if (nodeInfo != null) nodeInfo!!.getUuid() else null) + " && " + device.getUUID()
            )
            bleMeshSdk.connectableDevice = device
            if (!bleMeshSdk.connectableDevices.contains(device)) {
                bleMeshSdk.connectableDevices.add(device)
            }
            val subnets: Set<Subnet>? = if (connectableDeviceHelper == null){
                null
            } else {
                connectableDeviceHelper.findSubnets(device)
            }

            if (nodeInfo != null) {
                val foundNode: Node? = if (connectableDeviceHelper == null){
                    null
                } else {
                    connectableDeviceHelper.findNode(device)
                }
                if (subnets != null && subnets.contains(bleMeshSdk.currentSubnet)
                    && foundNode != null
                ) {
                    // nodeInfo was checked non-null above, and contentEquals compares the UUIDs by
                    // content rather than by reference.
                    if ((if (nodeInfo == null) null else nodeInfo!!.getUuid())!!.contentEquals(
                            foundNode.getUuid()
                        )
                    ) {
                        stopScan()
                        connectToProxy(device)
                    }
                }
            } else {
                if (subnets != null && subnets.contains(bleMeshSdk.currentSubnet)) {
                    val foundNode: Node? = if (connectableDeviceHelper == null){
                        null
                    } else {
                        connectableDeviceHelper.findNode(device)
                    }
                    if (foundNode != null && foundNode.getDeviceCompositionData() != null && foundNode.getDeviceCompositionData()
                            .supportsProxy()
                    ) {
                        stopScan()
                        connectToProxy(device)
                    }
                }
            }
        }
    }
    /**
     * A result matches when the helper maps it to a node listed in groupInfo's nodes. Unlike the
     * node scan, this callback does not check the subnet and does not record devices in
     * connectableDevices.
     */
    private val groupScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = BluetoothConnectableDevice(context, result, bleMeshSdk.bluetoothScanner)
            Timber.d(
                "=== onScanResult == " + result.getDevice()
                    .getAddress() + " && " + (if (nodeInfo == null) null else nodeInfo!!.getUuid()) + " && " + device.getUUID()
            )
            val foundNode: Node? = if (connectableDeviceHelper == null){
                null
            } else {
                connectableDeviceHelper.findNode(device)
            }

            if (foundNode != null) {
                // A missing group or a null node list counts as no match, so the scan continues
                // until the timeout.
                val includes: Boolean = if (groupInfo == null || groupInfo!!.getNodes() == null){
                    false
                } else {
                    groupInfo!!.getNodes().contains(foundNode)
                }
                if (includes) {
                    stopScan()
                    connectToProxy(device)
                }
            }
        }
    }

    private fun startScan() {
        // connectableDevices is cleared each time a scan starts, so it holds only results from the
        // current scan.
        bleMeshSdk.connectableDevices.clear()

        if (networkInfo != null) {
            // A subnet with no nodes cannot yield a proxy, so the attempt fails immediately with
            // NO_NODE_IN_NETWORK.
            if (networkInfo!!.getNodes().isEmpty()) {
                setCurrentState(CONNECTION_STATE.DISCONNECTED)
                connectionMessage(MESSAGE_TYPE.NO_NODE_IN_NETWORK)
                stopScan()
                return
            }

            val serviceUuids: ArrayList<ParcelUuid> = ArrayList<ParcelUuid>()
            // The scan is filtered to the mesh proxy service UUID, so only proxy-advertising
            // devices reach the callbacks.
            val uuid = ParcelUuid(ProxyConnection.MESH_PROXY_SERVICE)
            serviceUuids.add(uuid)
            if (bleMeshSdk.bluetoothScanner.startLeScan(serviceUuids)) {
                // Removing the old timeout first keeps exactly one timeout pending, 50000 ms after
                // the latest successful scan start.
                uiHandler.removeCallbacks(connectionTimeoutRunnable)
                uiHandler.postDelayed(
                    connectionTimeoutRunnable,
                    50000
                )
            } else {
                // When the scanner refuses to start, listeners get DISCONNECTED and then
                // PROXY_SERVICE_NOT_FOUND.
                setCurrentState(CONNECTION_STATE.DISCONNECTED)
                connectionMessage(MESSAGE_TYPE.PROXY_SERVICE_NOT_FOUND)
                stopScan()
            }
        }
    }

    private fun stopScan() {
        bleMeshSdk.bluetoothScanner.stopLeScan()
    }

    private val connectionTimeoutRunnable = Runnable {
        scanTimeout()
    }

    /**
     * Runs when no matching device led to a state change within 50 s. It stops the scan, reports
     * DISCONNECTED and sends a TIMEOUT error.
     */
    private fun scanTimeout() {
        Timber.e("NetworkConnectionManager == scanTimeout timed out")
        stopScan()
        setCurrentState(CONNECTION_STATE.DISCONNECTED)
        val error: ErrorType = ErrorType(ErrorType.TYPE.TIMEOUT)
        connectionErrorMessage(error)
    }

    fun isConnected(): Boolean {
        synchronized(this) {
            return currentState == CONNECTION_STATE.PROXY_CONNECTED
        }
    }

    /**
     * Setting the same state again returns early, with no notification and no timeout cancel. Any
     * real change, for example CONNECTING to PROXY_CONNECTED, cancels the scan timeout. Listeners
     * are then notified outside the lock.
     */
    internal fun setCurrentState(currentState: CONNECTION_STATE) {
        Timber.tag(TAG).d("setCurrentState: $currentState")
        synchronized(this) {
            if (this.currentState == currentState) {
                return
            }

            uiHandler.removeCallbacks(connectionTimeoutRunnable)
            this.currentState = currentState
        }

        notifyCurrentState()
    }

    /**
     * Posting to the main looper means callers on any thread return immediately, and listeners are
     * always called on the main thread.
     */
    private fun notifyCurrentState() {
        synchronized(listeners) {
            uiHandler.post {
                if (currentState == CONNECTION_STATE.DISCONNECTED) {
                    for (networkConnectionListener in listeners) {
                        networkConnectionListener.disconnected()
                    }
                } else if (currentState == CONNECTION_STATE.CONNECTING) {
                    for (networkConnectionListener in listeners) {
                        networkConnectionListener.connecting()
                    }
                } else if (currentState == CONNECTION_STATE.CONNECTED) {
                    for (networkConnectionListener in listeners) {
                        networkConnectionListener.connected()
                    }
                } else if (currentState == CONNECTION_STATE.PROXY_CONNECTED) {
                    for (networkConnectionListener in listeners) {
                        networkConnectionListener.proxyConnected()
                    }
                }
            }
        }
    }

    /**
     * Messages are posted after any state notification queued earlier, so listeners see
     * DISCONNECTED before the reason.
     */
    private fun connectionMessage(message: MESSAGE_TYPE) {
        synchronized(listeners) {
            uiHandler.post {
                for (networkConnectionListener in listeners) {
                    networkConnectionListener.connectionMessage(message)
                }
            }
        }
    }

    internal fun connectionErrorMessage(error: ErrorType) {
        synchronized(listeners) {
            uiHandler.post {
                for (networkConnectionListener in listeners) {
                    networkConnectionListener.connectionErrorMessage(error)
                }
            }
        }
    }

    /**
     * Returns null when there is no helper or no current device, and any exception from findNode
     * also becomes null.
     */
    fun getCurrentConnectedDeviceInfo(): Node? {
        try {
            return this.connectableDeviceHelper?.findNode(bluetoothConnectableDevice)
        } catch (e: Exception) {
            return null;
        }
    }
}
