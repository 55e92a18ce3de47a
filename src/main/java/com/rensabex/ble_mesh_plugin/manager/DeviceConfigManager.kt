/*
 * Drives a fixed chain of configuration requests against one mesh node, where each request is
 * started from the previous step's success callback. After setNode and addConnectionListener, a
 * connected event unregisters the manager and, one second later, runs proxy, secure beacon,
 * composition data, node identity, relay and retransmission in that order. Each step announces
 * itself through nodeConfigHandler.inProgress. Failures go through configError, which also tells
 * proxyListener, and they stop the chain, except a failed secure beacon, which continues to
 * composition data. A disconnect reports DISCONNECTED_FROM_DEVICE to both listeners.
 */
package com.rensabex.ble_mesh_plugin.manager

import android.os.Handler

import com.rensabex.ble_mesh_plugin.SiLabsBleMeshClient
import com.rensabex.ble_mesh_plugin.handlers.NodeConfigHandler
import com.rensabex.ble_mesh_plugin.listener.NetworkConnectionListener
import com.rensabex.ble_mesh_plugin.listener.ProxyListener
import com.rensabex.ble_mesh_plugin.util.NodeConfigurationType
import com.belrinor.bluetoothmesh.adk.ErrorType
import com.belrinor.bluetoothmesh.adk.configuration_control.ConfigurationControl
import com.belrinor.bluetoothmesh.adk.configuration_control.GetDeviceCompositionDataCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.NodeRetransmissionConfigurationCallback
import com.belrinor.bluetoothmesh.adk.configuration_control.SetNodeBehaviourCallback
import com.belrinor.bluetoothmesh.adk.data_model.dcd.DeviceCompositionData
import com.belrinor.bluetoothmesh.adk.data_model.element.Element
import com.belrinor.bluetoothmesh.adk.data_model.node.Node

import timber.log.Timber

class DeviceConfigManager(
    private val siLabsBleMeshClient: SiLabsBleMeshClient
) : NetworkConnectionListener {

    /**
     * Both lateinit fields are set only by setNode; any step run before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var osbMeshNode: Node
    private lateinit var configurationControl: ConfigurationControl
    private var proxyListener: ProxyListener? = null
    /**
     * Starts as NodeConfigHandler itself; setNode nulls it and sets it back. Every call uses ?. so
     * a null value silences stage reports.
     */
    var nodeConfigHandler: NodeConfigHandler? = NodeConfigHandler

    /**
     * Used for both the relay setting and the retransmission setting, so the two requests always
     * send the same pair of values.
     */
    private val retransmissionCount = 3
    private val retransmissionIntervalSteps = 30

    /**
     * Rebuilds configurationControl for the new node; it must run before enableProxyNodeIdentity
     * or any later step.
     */
    fun setNode(node: Node) {
        removeNodeConfigHandler()
        osbMeshNode = node
        setNodeConfigHandler()
        configurationControl = ConfigurationControl(osbMeshNode)
    }

    private fun setNodeConfigHandler() {
        nodeConfigHandler = NodeConfigHandler
    }

    private fun removeNodeConfigHandler() {
        nodeConfigHandler = null
    }

    fun setProxyListener(proxyListener: ProxyListener?) {
        this.proxyListener = proxyListener
    }

    fun removeProxyListener() {
        proxyListener = null
    }

    private fun isConnectedToProxyDevice(): Boolean {
        // True only when the connection manager's current device equals the configured node; no
        // current device gives false.
        return siLabsBleMeshClient.connectionManager.getCurrentConnectedDeviceInfo()?.let { it == osbMeshNode }
                ?: false
    }

    /**
     * Shared failure path: the error goes to the stage handler and to the proxy listener, and the
     * chain ends because no next step is started.
     */
    fun configError(node: Node?, error: ErrorType?) {
        nodeConfigHandler?.error(node, error)
        proxyListener?.onError(error)
    }

    /**
     * Arms a single run. connected() removes this registration, so a second connected event needs
     * another call.
     */
    fun addConnectionListener() {
        siLabsBleMeshClient.connectionManager.addListener(this)
    }

    private fun removeConnectionListener() {
        siLabsBleMeshClient.connectionManager.removeListener(this)
    }

    /**
     * Unregisters first so a repeated connected event cannot start a second chain, then posts the
     * proxy step with a delay of 1000 ms on the calling thread's Looper.
     */
    override fun connected() {
        val runnable = Runnable { enableProxyNodeIdentity() }
        removeConnectionListener()
        Handler().postDelayed(runnable, 1000)
    }

    /**
     * First step of the chain; on success it continues with the secure beacon.
     */
    fun enableProxyNodeIdentity() {
        nodeConfigHandler?.inProgress(NodeConfigurationType.PROXY)
        configurationControl.setProxy(true, object : SetNodeBehaviourCallback {
            override fun success(node: Node?, enabled: Boolean) {
                nodeConfigHandler?.success(node, enabled)
                enableSecureBeacon()
            }

            override fun error(node: Node?, errorType: ErrorType?) {
                configError(node, errorType)
            }
        })
    }

    /**
     * The returned dcd and elements are discarded, and success only moves the chain on to node
     * identity.
     */
    private fun getDeviceCompositionData() {
        nodeConfigHandler?.inProgress(NodeConfigurationType.DEVICE_COMPOSITION_DATA)
        configurationControl.getDeviceCompositionData(
            0, object : GetDeviceCompositionDataCallback {
                override fun success(
                    node: Node?,
                    dcd: DeviceCompositionData?,
                    elements: Array<Element?>?
                ) {
                    nodeConfigHandler?.success(node, true)
                    enableNodeIdentity()
                }

                override fun error(node: Node?, errorType: ErrorType?) {
                    configError(node, errorType)
                }
            })
    }

    /**
     * Reads currentSubnet at call time. proxyListener.onSuccess fires here, before relay and
     * retransmission, so a later relay failure still reaches proxyListener.onError after that
     * success.
     */
    fun enableNodeIdentity() {
        nodeConfigHandler?.inProgress(NodeConfigurationType.NODE_IDENTITY)
        configurationControl.setNodeIdentity(
            true, this@DeviceConfigManager.siLabsBleMeshClient.currentSubnet,
            object : SetNodeBehaviourCallback {
                override fun success(node: Node?, enabled: Boolean) {
                    nodeConfigHandler?.success(node, enabled)
                    proxyListener?.onSuccess()
                    enableRelay()
                }

                override fun error(node: Node?, errorType: ErrorType?) {
                    configError(node, errorType)
                }
            })
    }

    fun enableSecureBeacon() {
        nodeConfigHandler?.inProgress(NodeConfigurationType.SECURE_BEACON)
        configurationControl.setSecureNetworkBeacon(true, object : SetNodeBehaviourCallback {

            override fun success(node: Node?, enabled: Boolean) {
                nodeConfigHandler?.success(node, enabled)
                // Recovery mode is set on the client's ivIndexControl rather than on this node.
                setIvIndexRecoveryMode(true)

                getDeviceCompositionData()
            }

            // A failed secure beacon setting does not stop the configuration chain
            override fun error(node: Node?, errorType: ErrorType?) {
                // This path reports nothing to nodeConfigHandler or proxyListener.
                getDeviceCompositionData()
            }
        })

    }

    private fun setIvIndexRecoveryMode(isRecoveryModeEnabled: Boolean) {
        // Any exception from the recovery-mode call is printed and swallowed, so the chain still
        // reaches composition data.
        try {
            this@DeviceConfigManager.siLabsBleMeshClient.ivIndexControl
                .setRecoveryModeEnabled(isRecoveryModeEnabled)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun enableRelay() {
        nodeConfigHandler?.inProgress(NodeConfigurationType.RELAY)
        configurationControl.setRelay(
            true, retransmissionCount, retransmissionIntervalSteps, object : SetNodeBehaviourCallback {
                // No success is reported for RELAY; the next event the handler sees is the
                // RETRANSMISSION stage.
                override fun success(node: Node?, enabled: Boolean) {
                    Timber.d("NodeConfigurationType.RELAY success")

                    setRetransmissionConfiguration()
                }

                override fun error(node: Node?, errorType: ErrorType?) {
                    configError(node, errorType)
                }
            })
    }

    /**
     * Final step. Only its success marks the node as configured, and its error is only logged and
     * reaches neither listener.
     */
    private fun setRetransmissionConfiguration() {
        nodeConfigHandler?.inProgress(NodeConfigurationType.RETRANSMISSION)
        configurationControl.setRetransmissionConfiguration(
            retransmissionCount,
            retransmissionIntervalSteps,
            object : NodeRetransmissionConfigurationCallback {
                override fun success(
                    node: Node?,
                    newRetransmissionCount: Int,
                    newRetransmissionIntervalSteps: Int,
                ) {
                    Timber.d("NodeConfigurationType RetransmissionConfiguration Success")
                    // If the callback passes a null node, nothing is marked.
                    node?.nodeSettings?.setConfigComplete(true)
                }

                override fun error(node: Node?, errorType: ErrorType?) {
                    Timber.d("NodeConfigurationType RetransmissionConfiguration ERROR")
                }
            })
    }

    /**
     * These overrides ignore their events; only connected and disconnected act.
     */
    override fun connectionErrorMessage(error: ErrorType) {
    }

    override fun connectionMessage(messageType: NetworkConnectionListener.MESSAGE_TYPE) {
    }

    /**
     * The event carries no node, so null is passed, and both listeners get the same
     * DISCONNECTED_FROM_DEVICE type.
     */
    override fun disconnected() {
        nodeConfigHandler?.error(
            null, ErrorType(ErrorType.TYPE.DISCONNECTED_FROM_DEVICE)
        )
        proxyListener?.onError(
            ErrorType(ErrorType.TYPE.DISCONNECTED_FROM_DEVICE)
        )
    }

    override fun proxyConnected() {
    }

    override fun connecting() {
    }
}
