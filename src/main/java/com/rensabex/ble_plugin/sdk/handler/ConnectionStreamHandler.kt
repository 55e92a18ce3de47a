/*
 * Drives one BLE connection or disconnection per Flutter event-stream subscription and reports the
 * outcome on that stream as a map of macAddress and isConnected. onListen reads the security mode,
 * connection priority and target MAC, and disconnects any access point already held by the shared
 * client. It then connects to the scan result for that MAC, with this object as listener.
 * onConnected either reports success at once or authenticates first with the stored certificates.
 * Errors and completed disconnects report isConnected false and clear the client's selected MAC
 * and access point, and every event is posted to the main looper.
 */
package com.rensabex.ble_plugin.sdk.handler

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothConnectionListener
import com.philips.lighting.easyairble.communication.bluetooth.listeners.DeviceDisconnectionListener
import com.philips.lighting.easyairble.security.BLEAuthenticationError
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener.BleAuthenticationState
import com.philips.lighting.easyairble.security.model.ClaimingCertificateStore
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore
import com.philips.lighting.easyairble.security.services.BleSecurityService.SecureCommunicationType
import com.rensabex.ble_plugin.sdk.EasyAirBleSdkClient

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

/*
ConnectionStreamHandler - It handles the success/error callback for various BLE connection operations
*/
class ConnectionStreamHandler(
    private val context: Context, private val easyAirBleSdkClient: EasyAirBleSdkClient
) : BluetoothConnectionListener, DeviceDisconnectionListener, EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel; every emit uses a safe call, so events produced
     * while no listener is attached are dropped.
     */
    private var connectionEventChannelSink: EventChannel.EventSink? = null

    //Secure communication
    var appCertificateStore: ClaimingCertificateStore? = null
    var projectCertificateStore: OperationalCertificateStore? = null
    /**
     * Raw mode from Flutter. It persists across subscriptions because onListen only overwrites it
     * when the key is present, and 0 means no certificates are loaded.
     */
    private var securityMode: Int = 0

    /**
     * Default used by connectionSuccess. A subscription can replace it, while the MTU of 240 below
     * is requested on every successful connection.
     */
    private var connectionPriority: Int = BluetoothGatt.CONNECTION_PRIORITY_HIGH
    private var maxMtuSize: Int = 240

    private val SECURITY_MODE = "secureCommunicationType"

    override fun onConnecting(bluetoothGatt: BluetoothGatt?) {
        Timber.d("ConnectionStreamHandler ==== onConnecting ====")
    }

    override fun onConnected(bluetoothGatt: BluetoothGatt?) {
        Timber.d("ConnectionStreamHandler ==== onConnected ==== ")

        // Modes 1 to 3 map to a type and start authentication. 0 or any other number gives null,
        // so the link is reported as connected straight away; for example, mode 2 authenticates
        // with SECURE.
        val secureCommunicationType = getSecureCommunicationType(securityMode)
        Timber.d("SECURE Communication type: $secureCommunicationType")

        if (bluetoothGatt != null) {

            // Store address of the connected device
            easyAirBleSdkClient.selectedMacAddress = bluetoothGatt.device.address

            if (secureCommunicationType == null) {
                connectionSuccess(bluetoothGatt)
            } else {
                // Authentication reports back through the anonymous listener: only onSuccess leads
                // to the priority and MTU requests and the connected event, while onError clears
                // the selection. The !! expects onListen to have selected an access point before
                // connecting.
                easyAirBleSdkClient.selectedAccessPoint!!.authenticate(
                    secureCommunicationType,
                    projectCertificateStore,
                    appCertificateStore,
                    object : BluetoothAuthenticationListener {
                        override fun onSuccess(state: BleAuthenticationState?) {
                            connectionSuccess(bluetoothGatt)
                        }

                        override fun onProgress(state: BleAuthenticationState?) {}
                        override fun onError(error: BLEAuthenticationError?) {
                            connectionError()
                        }
                    })
            }

        } else {
            // A null GATT is handled the same way as a failed connection.
            connectionError()
        }
    }

    // Connection failed
    override fun onError(errorCode: Int, message: String?) {
        Timber.d("ConnectionStreamHandler ==== onError $errorCode ==== ")

        connectionError()
    }

    private fun connectionError() {
        // The MAC is copied before the fields are cleared below, because the posted block runs
        // later on the main looper and would otherwise read null.
        val macAddress = easyAirBleSdkClient.selectedMacAddress
        Handler(Looper.getMainLooper()).post {
            connectionEventChannelSink?.success(
                mapOf("macAddress" to macAddress, "isConnected" to false)
            )
        }

        easyAirBleSdkClient.selectedMacAddress = null
        easyAirBleSdkClient.selectedAccessPoint = null

    }

    /**
     * Asks the stack for the chosen priority and MTU, then reports isConnected true. The MAC is
     * read when the posted block runs, not when it is queued.
     */
    private fun connectionSuccess(bluetoothGatt: BluetoothGatt) {
        // Requires the BLUETOOTH_CONNECT permission, a runtime permission from Android 12 (API 31)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returning here sends no event, so Flutter gets neither a connected nor a failed
            // result for this connection.
            return
        }
        bluetoothGatt.requestConnectionPriority(connectionPriority)
        bluetoothGatt.requestMtu(maxMtuSize)
        Handler(Looper.getMainLooper()).post {
            connectionEventChannelSink?.success(
                mapOf("macAddress" to easyAirBleSdkClient.selectedMacAddress, "isConnected" to true)
            )
        }

    }

    /**
     * Each subscription is one command: a map with macAddress connects to that device, and a map
     * without it disconnects the current one. Null or non-map arguments change nothing except the
     * sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (events != null) {
            connectionEventChannelSink = events
        }
        if (arguments != null && arguments is Map<*, *>) {
            if (arguments[SECURITY_MODE] != null) {
                // The cast throws if Flutter sends a value that is not an integer.
                securityMode = arguments[SECURITY_MODE] as Int
            }

            // Certificates are taken from the client at this point, so they must be set on it
            // before subscribing.
            if (securityMode != 0) {
            projectCertificateStore = easyAirBleSdkClient.projectCertificate
            appCertificateStore = easyAirBleSdkClient.appCertificate
            }

            if (arguments["macAddress"] != null) {
                easyAirBleSdkClient.selectedMacAddress = arguments["macAddress"] as String

                if (arguments["priority"] != null) {
                    connectionPriority = arguments["priority"] as Int

                    // Validation
                    if (!arrayListOf(
                            BluetoothGatt.CONNECTION_PRIORITY_BALANCED,
                            BluetoothGatt.CONNECTION_PRIORITY_HIGH,
                            BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                        ).contains(connectionPriority)
                    ) {
                        // Any value that is not one of the three GATT constants, say 7, falls back
                        // to HIGH. A missing key keeps the previous subscription's priority.
                        connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    }
                }

                // Disconnect the previous access point before connecting again
                if (easyAirBleSdkClient.selectedAccessPoint != null) {
                    // Disconnect is called without a listener, so no disconnected event is sent
                    // for the old device. The one-second delay separates that disconnect from the
                    // new connect.
                    easyAirBleSdkClient.selectedAccessPoint?.disconnect()

                    Handler(Looper.getMainLooper()).postDelayed({

                        // If the MAC is not in the last scan results, the lookup yields null,
                        // connect() does nothing, and no event is emitted.
                        easyAirBleSdkClient.selectedAccessPoint =
                            (easyAirBleSdkClient.lastScanResults)[easyAirBleSdkClient.selectedMacAddress]

                        connect()

                    }, 1000)
                } else {
                    easyAirBleSdkClient.selectedAccessPoint =
                        (easyAirBleSdkClient.lastScanResults)[easyAirBleSdkClient.selectedMacAddress]
                    connect()
                }

            } else {
                if (easyAirBleSdkClient.selectedAccessPoint != null) {
                    // Passing this as listener makes onSuccess emit isConnected false and clear
                    // the selection.
                    easyAirBleSdkClient.selectedAccessPoint?.disconnect(this)
                } else {
                    //return the default "no-mac" when nothing is connected
                    Handler(Looper.getMainLooper()).post {
                        connectionEventChannelSink?.success(
                            mapOf("macAddress" to "", "isConnected" to false)
                        )
                    }
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        connectionEventChannelSink = null
    }

    /**
     * Disconnect completion mirrors connectionError: it reports the released MAC before the
     * selection is cleared.
     */
    override fun onSuccess() {
        Timber.d("ConnectionStreamHandler Disconnect ==== onSuccess ====")

        val macAddress = easyAirBleSdkClient.selectedMacAddress
        Handler(Looper.getMainLooper()).post {
            connectionEventChannelSink?.success(
                mapOf("macAddress" to macAddress, "isConnected" to false)
            )
        }

        // Release the MAC and the access point
        easyAirBleSdkClient.selectedMacAddress = null
        easyAirBleSdkClient.selectedAccessPoint = null
    }

    override fun onDisconnecting() {
        Timber.d("ConnectionStreamHandler ==== disconnecting ==== ")
    }

    //***** Utils */

    private fun connect() {
        // Uses the client's activity and this object as connection listener, so results come back
        // through onConnected and onError. It does nothing when no access point is selected.
        easyAirBleSdkClient.selectedAccessPoint?.connect(easyAirBleSdkClient.activity, this)
    }

    fun isConnected(
        call: MethodCall, result: MethodChannel.Result, isConnectedCheckTimer: CountDownTimer
    ): Boolean {
        // Connection state comes only from whether an access point is selected, which
        // connectionError and onSuccess reset to null.
        return easyAirBleSdkClient.selectedAccessPoint != null
    }

    /**
     * Translates the SECURE_COMMUNICATION_TYPE in its ENUM.
     *
     *
     * @param type Type int.
     */
    private fun getSecureCommunicationType(type: Int): SecureCommunicationType? {
        Timber.d("getSecureCommunicationType == $type ==")

        return when (type) {
            1 -> {
                SecureCommunicationType.NO_SECURE
            }
            2 -> {
                SecureCommunicationType.SECURE
            }
            3 -> {
                SecureCommunicationType.SECURE_AND_LOCK
            }
            else -> {
                null
            }
        }
    }

    /**
     * The listener is this, so a completed disconnect reaches onSuccess and is reported on the
     * connection stream.
     */
    fun disconnect() {
        easyAirBleSdkClient.selectedAccessPoint?.disconnect(this)
    }
}
