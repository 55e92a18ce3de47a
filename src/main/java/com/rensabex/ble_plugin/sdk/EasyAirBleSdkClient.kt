/*
 * Wraps the easyairble BluetoothManager and reports Bluetooth availability and adapter state to
 * Flutter as InitState strings through an event sink. The sink is set in onListen and cleared in
 * onCancel; while it is null, every report is dropped by the safe calls. initBluetoothManager
 * creates the manager once and registers this object as its monitor listener, so adapter changes
 * then arrive in onStateChanged. onActivityResult reports how the enable-Bluetooth request ended,
 * and access points are found by MAC address either in lastScanResults or through the manager.
 */
package com.rensabex.ble_plugin.sdk

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint
import com.philips.lighting.easyairble.communication.bluetooth.BluetoothManager
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothMonitorListener
import com.philips.lighting.easyairble.security.model.ClaimingCertificateStore
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore
import com.rensabex.ble_plugin.sdk.utils.InitState
import com.rensabex.ble_plugin.sdk.utils.SingletonHolder

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.PluginRegistry

import timber.log.Timber

class EasyAirBleSdkClient(private val context: Context):
    BluetoothMonitorListener, EventChannel.StreamHandler,
    PluginRegistry.ActivityResultListener {
    /**
     * lateinit: destroy and getAccessPointFromMacAddress throw if initBluetoothManager has not
     * run.
     */
    lateinit var bluetoothManager: BluetoothManager
    lateinit var projectCertificate: OperationalCertificateStore
    lateinit var appCertificate: ClaimingCertificateStore
    private var initEventChannelSink: EventSink? = null
    var activity: Activity? = null


    fun initBluetoothManager() {

        // The guard keeps repeated calls from creating a second manager or registering the
        // receiver twice.
        if (!::bluetoothManager.isInitialized) {
            bluetoothManager = BluetoothManager()
            this.bluetoothManager.registerReceiver(
                this@EasyAirBleSdkClient.context,
                this
            )
        }

        // On a device without BLE this reports BLE_NOT_SUPPORTED and returns before any other
        // state is sent.
        if (!BluetoothManager.isBLESupported(this@EasyAirBleSdkClient.context)) {
            this.initEventChannelSink?.success(
                InitState.BLE_NOT_SUPPORTED.state
            )
            return
        }

        val bleSupported =
            BluetoothManager.isBLESupported(this@EasyAirBleSdkClient.context)
        if (!bleSupported) {
            this.initEventChannelSink?.success(
                InitState.BLE_NOT_SUPPORTED.state
            )

        }else{
            // Only a BLE-capable device reaches this point, so INITIALIZED is the state sent here.
            this.initEventChannelSink?.success(
                InitState.INITIALIZED.state
            )
        }


    }

    /**
     * Stores the stores only; both fields stay uninitialized until this is called.
     */
    fun initSecurityCertificates(projectCertificateStore: OperationalCertificateStore, appCertificateStore: ClaimingCertificateStore) {
        this.projectCertificate = projectCertificateStore
        this.appCertificate = appCertificateStore
    }

    /**
     * Keyed by MAC address; LinkedHashMap keeps entries in insertion order.
     */
    var lastScanResults: LinkedHashMap<String, AccessPoint> = LinkedHashMap()

    var selectedAccessPoint: AccessPoint? = null
    var selectedMacAddress: String? = null
    private fun getAccessPointByMacAddress(macAddress: String?): AccessPoint? {
        // A null or unknown address returns null.
        return lastScanResults[macAddress]
    }

    /**
     * The instance is built through SingletonHolder from the constructor reference, with an
     * Activity as the Context.
     */
    companion object : SingletonHolder<EasyAirBleSdkClient, Activity>(::EasyAirBleSdkClient)


    fun setCurrentActivity(currentActivity: Activity?) {
        this.activity = currentActivity
    }

    fun destroy() {
        // Unregisters the receiver registered in initBluetoothManager, with the same context.
        bluetoothManager.unregisterReceiver(context)
    }

    fun getAccessPointFromMacAddress(macAddress: String?):AccessPoint {
        // Asks the manager directly, without consulting lastScanResults.
        return bluetoothManager.getAccessPointFromMacAddress(context, macAddress)
    }

    override fun onError(code: Int, errorMessage: String?) {}

    override fun onStateChanged(state: Int) {
        updateBleState(state)
    }
    private fun updateBleState(state: Int) {

        // Any adapter code outside the four known states is reported as BLE_NOT_SUPPORTED.
        when (state) {
            BluetoothAdapter.STATE_OFF -> this.initEventChannelSink?.success(InitState.POWER_OFF.state)
            BluetoothAdapter.STATE_TURNING_ON -> this.initEventChannelSink?.success(InitState.POWERING_ON.state)
            BluetoothAdapter.STATE_ON ->this.initEventChannelSink?.success(InitState.INITIALIZED.state)
            BluetoothAdapter.STATE_TURNING_OFF -> this.initEventChannelSink?.success(InitState.POWERING_OFF.state)
            else -> this.initEventChannelSink?.success(InitState.BLE_NOT_SUPPORTED.state)
        }
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        // A null sink leaves the previous one in place.
        if (events != null) {
            this.initEventChannelSink = events
        }
    }
    override fun onCancel(arguments: Any?) {
        this.initEventChannelSink = null
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Timber.d("onActivityResult BLUETOOTH status == " + requestCode.toString())
        // 100 is the request code used when asking the user to enable Bluetooth
        if (requestCode == 100) {
            // Without a listener this falls through to POWER_OFF, which is dropped too. With one,
            // INITIALIZED is sent once the user has turned Bluetooth on; a refusal sends POWER_OFF.
            if (this.initEventChannelSink != null && resultCode == Activity.RESULT_OK) {


                this.initEventChannelSink?.success(InitState.INITIALIZED.state)
                return true
            }
        } else {
            // Results for other request codes are left to the other listeners.
            return false
        }
        // Reached for request code 100 when there is no sink or the user did not return RESULT_OK.
        this.initEventChannelSink?.success(InitState.POWER_OFF.state)
        return true
    }

    fun requestMTU(macAddress: String, mtu: Int):Boolean {
       // False when the address is not in lastScanResults.
       return  getAccessPointByMacAddress(macAddress)?.requestMTU(mtu) ?: false
    }

}
