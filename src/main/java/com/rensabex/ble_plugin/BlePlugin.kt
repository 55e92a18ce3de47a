/*
 * Connects Flutter to the native BLE code: attaching to the engine opens the "ble_plugin" method
 * channel and hands every incoming call to a PluginController kept in the companion object.
 * Activity attach and reattach pass the activity to that controller, register this object for
 * permission results and may ask for storage permission. onAttachedToEngine must run first,
 * because the controller is lateinit and every other callback reads it. The channel's handler is a
 * separate BlePlugin instance, but it reaches the same controller through the companion.
 */
package com.rensabex.ble_plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import timber.log.Timber

class BlePlugin : FlutterPlugin,
    MethodCallHandler, ActivityAware,PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set by checkPermission and by onRequestPermissionsResult on this instance; it stays false
     * until a check or grant succeeds.
     */
    private var permissionGranted: Boolean = false
    /**
     * Sent with the permission request; onRequestPermissionsResult claims only results that carry
     * this code.
     */
    private val myPermissionCode: Int = 12

    companion object {

        /**
         * Shared by every BlePlugin instance, so the channel handler and the activity-aware
         * instance see the same activity.
         */
        private var activity: Activity? = null
        /**
         * Reading this before initializePlugin has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var pluginController: PluginController

        @JvmStatic
        private fun initializePlugin(messenger: BinaryMessenger, context: Context) {

            val channel = MethodChannel(messenger, "ble_plugin")
            channel.setMethodCallHandler(BlePlugin())
            // Each engine attach replaces the controller, so later calls go to the newest one.
            pluginController = PluginController()
            pluginController.initialize(messenger, context)
        }

        private fun initTimber () {
            if (Timber.treeCount() > 0) {
                return
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = flutterPluginBinding.binaryMessenger
        val context = flutterPluginBinding.applicationContext
         initializePlugin(messenger, context)

    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        pluginController.execute(call, result)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
       pluginController.onDetach()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Same steps as onAttachedToActivity, so the controller gets the recreated activity after
        // a configuration change.
        pluginController.setActivity(activity)
        binding.addRequestPermissionsResultListener(this);
        checkPermission(activity)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        pluginController.setActivity(activity)
        binding.addRequestPermissionsResultListener(this);
        checkPermission(activity)
    }
    override fun onDetachedFromActivity() {
    }
    override fun onDetachedFromActivityForConfigChanges() {
        // Clears only the companion reference; the controller keeps the activity it was last
        // given.
        activity = null
    }


    // Storage permission is only requested when logging is enabled in the activity preferences
    private fun checkPermission(currentActivity: Activity?) {
        // Reads the companion activity rather than the parameter; both callers set the two to the
        // same object first.
        var preferences = activity?.getPreferences(Context.MODE_PRIVATE)

        // With no activity there are no preferences, and the elvis returns without checking
        // anything.
        val isLogEnabled = preferences?.getBoolean("isLogEnabled",false)?:return

        if(isLogEnabled.not()) return

        val permissionCheck = currentActivity?.let {
            ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // With no activity, permissionCheck is null and the permission counts as not granted.
        permissionGranted = permissionCheck?.equals(PackageManager.PERMISSION_GRANTED) ?: false

        if(!permissionGranted) {
            activity?.let {
                // The user's answer comes back through onRequestPermissionsResult with
                // myPermissionCode.
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    myPermissionCode
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        when (requestCode) {
            myPermissionCode -> {
                // An empty grantResults, as when the request is cancelled, counts as denied; only
                // the first entry matters because one permission was asked for.
                permissionGranted = grantResults.count() > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED

                // Returning true marks the result as handled by this listener.
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Always false, so no activity result is claimed here.
        return false
    }
}
