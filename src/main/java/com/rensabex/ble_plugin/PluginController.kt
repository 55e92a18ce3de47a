/*
 * Bridges the Flutter side to the BLE SDK client. initialize builds the client and the scan,
 * connection, read and write stream handlers, then binds each of them, and the client itself, to
 * its event channel. execute looks up each incoming method name in a table of handlers, and each
 * handler answers through the MethodChannel.Result it is given. The scanner and connection
 * handlers are kept as fields because later calls such as stopScan and disconnect act on them; the
 * read and write handlers live only in their channels. onDetach stops any scan and tears the
 * client down only if initBluetoothManager has run.
 */
package com.rensabex.ble_plugin

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import com.philips.lighting.easyairble.log.FileLogger
import com.philips.lighting.easyairble.log.LogMode
import com.philips.lighting.easyairble.security.model.ClaimingCertificateStore
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore
import com.rensabex.ble_plugin.sdk.EasyAirBleSdkClient
import com.rensabex.ble_plugin.sdk.handler.BluetoothScannerStreamHandler
import com.rensabex.ble_plugin.sdk.handler.ConnectionStreamHandler
import com.rensabex.ble_plugin.sdk.handler.ReadStreamHandler
import com.rensabex.ble_plugin.sdk.handler.WriteStreamHandler
import com.rensabex.ble_plugin.sdk.utils.PluginErrorCode
import com.rensabex.ble_plugin.sdk.utils.PluginKeys
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Holds the SDK client and the four stream handlers, registers their event channels and routes the
 * "ble_plugin" method calls. The lateinit members are set by initialize, which BlePlugin calls on
 * every engine attach before any call is routed.
 */
class PluginController {

    private lateinit var context: Context
    private lateinit var sdkClient: EasyAirBleSdkClient
    private lateinit var scanner: BluetoothScannerStreamHandler
    private lateinit var connection: ConnectionStreamHandler
    private var activity: Activity? = null
    /**
     * Set by initBluetoothManager; onDetach calls sdkClient.destroy only when this is true.
     */
    private var isBluetoothManagerInitialized = false

    /**
     * These are the event channel names, and the Dart side must listen on exactly these strings.
     */
    private val channelBluetoothState = "com.rensabex.ble/bluetooth_state"
    private val channelScan = "com.rensabex.ble/scan"
    private val channelConnection = "com.rensabex.ble/connection"
    private val channelRead = "com.rensabex.ble/read"
    private val channelWrite = "com.rensabex.ble/write"

    /** Read with the PluginKeys certificate values; ProvisioningCertificateAction signs with it. */
    private val keySiteRootPrivateKey = "SiteRootPrivateKey"

    fun initialize(messenger: BinaryMessenger, context: Context) {
        this.context = context
        // The client is built first because each handler below takes it in its constructor.
        sdkClient = EasyAirBleSdkClient(context)
        scanner = BluetoothScannerStreamHandler(context, sdkClient)
        connection = ConnectionStreamHandler(context, sdkClient)
        // The client is its own stream handler for Bluetooth state events.
        EventChannel(messenger, channelBluetoothState).setStreamHandler(sdkClient)
        EventChannel(messenger, channelScan).setStreamHandler(scanner)
        EventChannel(messenger, channelConnection).setStreamHandler(connection)
        EventChannel(messenger, channelRead).setStreamHandler(ReadStreamHandler(context, sdkClient))
        EventChannel(messenger, channelWrite).setStreamHandler(WriteStreamHandler(context, sdkClient))
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
        // The client is handed the same activity, null included.
        sdkClient.setCurrentActivity(activity)
    }

    fun onDetach() {
        scanner.stopLeScan()
        if (isBluetoothManagerInitialized) sdkClient.destroy()
    }

    /** Must run before the first scan: the scanner uses the client's BluetoothManager. */
    internal fun initBluetoothManager(call: MethodCall, result: MethodChannel.Result) {
        sdkClient.initBluetoothManager()
        isBluetoothManagerInitialized = true
        result.success(true)
    }

    /** Every value is required; a missing one is named in the error's details. */
    internal fun initSecurityCertificates(call: MethodCall, result: MethodChannel.Result) {
        // There are seven argument names, and associateWith maps each one to its String argument,
        // or to null when it is absent.
        val keys = listOf(
            PluginKeys.KEY_APP_CLAIMING_CERTIFICATE, PluginKeys.KEY_APP_CLAIMING_PRIVATE_KEY,
            PluginKeys.KEY_DEVICE_MANUFACTURE_ROOT_CERTIFICATE, PluginKeys.KEY_SITE_ROOT_CERTIFICATE,
            keySiteRootPrivateKey, PluginKeys.KEY_USER_OPERATIONAL_CERTIFICATE,
            PluginKeys.KEY_USER_OPERATIONAL_PRIVATE_KEY
        )
        val values = keys.associateWith { call.argument<String>(it) }
        // For example, if both claiming values are absent, missing holds those two names and the
        // error details show them joined by a comma and a space.
        val missing = values.filterValues { it == null }.keys
        if (missing.isNotEmpty()) {
            return result.error(
                PluginErrorCode.UNIDENTIFIED_JSON.toString(), PluginErrorCode.UNIDENTIFIED_JSON.message,
                missing.joinToString()
            )
        }
        // The operational store takes the map values as they are; the claiming store below asserts
        // them with !!, which cannot fail after the check above.
        val operational = OperationalCertificateStore().apply {
            siteRootCertificate = values[PluginKeys.KEY_SITE_ROOT_CERTIFICATE]
            siteRootPrivateKey = values[keySiteRootPrivateKey]
            userOperationalCertificate = values[PluginKeys.KEY_USER_OPERATIONAL_CERTIFICATE]
            userOperationalPrivateKey = values[PluginKeys.KEY_USER_OPERATIONAL_PRIVATE_KEY]
        }
        val claiming = ClaimingCertificateStore().apply {
            appClaimingCertificate = values[PluginKeys.KEY_APP_CLAIMING_CERTIFICATE]!!
            appClaimingPrivateKey = values[PluginKeys.KEY_APP_CLAIMING_PRIVATE_KEY]!!
            deviceManufacturerRootCertificate = values[PluginKeys.KEY_DEVICE_MANUFACTURE_ROOT_CERTIFICATE]!!
        }
        // The certificates reach the SDK only when every value is present; a missing value returns
        // before this point and nothing is set.
        sdkClient.initSecurityCertificates(operational, claiming)
        result.success(true)
    }

    internal fun stopScan(call: MethodCall, result: MethodChannel.Result) {
        scanner.stopLeScan()
        result.success(true)
    }

    internal fun isScanning(call: MethodCall, result: MethodChannel.Result) =
        result.success(scanner.isLeScanStarted())

    /** The disconnected event comes on the connection channel. */
    internal fun disconnect(call: MethodCall, result: MethodChannel.Result) {
        connection.disconnect()
        result.success(true)
    }

    internal fun isConnected(call: MethodCall, result: MethodChannel.Result) {
        val isConnectedCheckTimer = object : CountDownTimer(0, 1) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {}
        }
        // The reply is whatever connection.isConnected returns for this call.
        result.success(connection.isConnected(call, result, isConnectedCheckTimer))
    }

    /**
     * Both arguments are required: an absent MAC address or MTU fails the !! before the client is
     * called.
     */
    internal fun requestMtu(call: MethodCall, result: MethodChannel.Result) = result.success(
        sdkClient.requestMTU(call.argument<String>(PluginKeys.KEY_MAC_ADDRESS)!!, call.argument<Int>(PluginKeys.KEY_MTU)!!)
    )

    /**
     * The SDK's FileLogger: on, it writes <logDirectory>/<logDirectory>Log<date>.txt in the app's
     * external Documents folder; off, it stops. The choice is kept in the activity's preferences,
     * where BlePlugin reads it to ask for the storage permission.
     */
    internal fun enableLogging(call: MethodCall, result: MethodChannel.Result) {
        // An absent flag counts as off.
        val isLogEnabled = call.argument<Boolean>(PluginKeys.KEY_IS_LOG_ENABLED) ?: false
        val directory = call.argument<String>(PluginKeys.KEY_LOG_DIRECTORY)
        // A directory is required only to switch logging on; switching off accepts none.
        if (isLogEnabled && directory.isNullOrEmpty()) {
            return result.error(
                PluginErrorCode.UNIDENTIFIED_JSON.toString(), PluginErrorCode.UNIDENTIFIED_JSON.message,
                PluginKeys.KEY_LOG_DIRECTORY
            )
        }
        // Without an activity the preference is not written, but the logger is still switched.
        activity?.getPreferences(Context.MODE_PRIVATE)?.edit()?.putBoolean(PluginKeys.KEY_IS_LOG_ENABLED, isLogEnabled)?.apply()
        // A new FileLogger is built on each call, and its directory may be null when logging is
        // switched off.
        val fileLogger = FileLogger(LogMode.FILE, directory, context)
        if (isLogEnabled) fileLogger.enableFileLogger() else fileLogger.disableFileLogger()
        result.success(true)
    }

    /** Keys are the method names the Dart side sends. */
    private val pluginMethods: Map<String, (MethodCall, MethodChannel.Result) -> Unit> = mapOf(
        "initBluetoothManager" to ::initBluetoothManager,
        "initSecurityCertificates" to ::initSecurityCertificates,
        "stopScan" to ::stopScan,
        "isScanning" to ::isScanning,
        "disconnect" to ::disconnect,
        "isConnected" to ::isConnected,
        "requestMtu" to ::requestMtu,
        "enableLogging" to ::enableLogging
    )

    fun execute(call: MethodCall, result: MethodChannel.Result) {
        // A method name not in the table gets notImplemented. invoke returns Unit, so the elvis
        // branch runs only when the lookup gives null.
        pluginMethods[call.method]?.invoke(call, result) ?: result.notImplemented()
    }
}
