/*
 * Bridges the Flutter method channel "ble_mesh_plugin" to a PluginController. On engine attach it
 * registers itself as the channel's handler, gets the controller from PluginControllerInitializer
 * and has it initialise its client with the application context and binary messenger. After that
 * every incoming call, with its result object, is passed to the controller unchanged. Detaching
 * from the engine only removes the channel handler, and the activity callbacks do nothing.
 */
package com.rensabex.ble_mesh_plugin

import com.rensabex.ble_mesh_plugin.util.PluginControllerInitializer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import timber.log.Timber

class BleMeshPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel

  /**
   * Stays null until onAttachedToEngine runs; while it is null, onMethodCall does nothing and the
   * result is never answered.
   */
  private var pluginController: PluginController? = null


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    initTimber()
    Timber.d("onAttachedToEngine")
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ble_mesh_plugin")
    channel.setMethodCallHandler(this)
    pluginController = PluginControllerInitializer.getInstance(
        flutterPluginBinding.applicationContext,
        flutterPluginBinding.binaryMessenger
    )
    pluginController?.initializeClient(
        flutterPluginBinding.applicationContext,
        flutterPluginBinding.binaryMessenger
    )
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    pluginController?.execute(call, result)
  }

  /**
   * The controller reference is kept after detach; a later attach replaces it with whatever
   * PluginControllerInitializer returns.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivity() {}


  private fun initTimber() {
    // Only reads how many Timber trees are planted; no tree is planted here, so log output depends
    // on trees planted elsewhere.
    Timber.treeCount()
  }
}
