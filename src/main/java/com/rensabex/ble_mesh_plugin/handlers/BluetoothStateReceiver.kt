/*
 * Turns Android Bluetooth adapter state broadcasts into an on/off boolean and sends it two ways:
 * as a map with key "status" on a Flutter event stream, once onListen has provided a sink, and to
 * every registered BluetoothStateListener. The listener list is guarded by a lock on itself for
 * add, remove and notify. States other than on, off, turning off and error produce no event.
 */
package com.rensabex.ble_mesh_plugin.handlers

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.EventChannel
import timber.log.Timber

class BluetoothStateReceiver : BroadcastReceiver(), EventChannel.StreamHandler {

    private val TAG = javaClass.canonicalName!!
    /**
     * One map is reused for every event; only its "status" entry is overwritten.
     */
    private val status = mutableMapOf<String, Any>()
    private var bluetoothStateEventSink: EventChannel.EventSink? = null
    private val listeners = ArrayList<BluetoothStateListener>()


    fun addListener(bluetoothStateListener: BluetoothStateListener) {
        synchronized(listeners) {
            listeners.add(bluetoothStateListener)
        }
    }

    fun removeListener(bluetoothStateListener: BluetoothStateListener) {
        synchronized(listeners) {
            listeners.remove(bluetoothStateListener)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        // A null intent or action makes the nullable equals return false, so such broadcasts are
        // ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing EXTRA_STATE defaults to ERROR, so it is reported as Bluetooth off.
            val bleState = intent?.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
            )
            // ERROR, STATE_TURNING_OFF and STATE_OFF all map to false; STATE_TURNING_ON matches
            // neither branch and sends nothing.
            if ((bleState != null && bleState == BluetoothAdapter.ERROR) || (bleState != null && bleState == BluetoothAdapter.STATE_TURNING_OFF) || (bleState != null && bleState == BluetoothAdapter.STATE_OFF)) {
                status["status"] = false
                bluetoothStateEventSink?.success(status)
                notifyListeners(false)
            } else if (bleState != null && bleState == BluetoothAdapter.STATE_ON) {
                status["status"] = true
                bluetoothStateEventSink?.success(status)
                notifyListeners(true)
            }
        }

    }

    private fun notifyListeners(bluetoothState: Boolean) {
        // Listeners run while the lock is held, over a copy of the list, so a callback may add or
        // remove a listener.
        synchronized(listeners) {
            listeners.toList().forEach { bluetoothStateListener ->
                Timber.tag(TAG).d("onBluetoothStateChanged=" + bluetoothState)
                bluetoothStateListener.onBluetoothStateChanged(
                        bluetoothState
                )
            }
        }
    }

    /**
     * A null sink is ignored, so any sink set earlier stays in place.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events?.let {
            bluetoothStateEventSink = it
        }
    }

    override fun onCancel(arguments: Any?) {
        bluetoothStateEventSink = null
    }

    interface BluetoothStateListener {
        fun onBluetoothStateChanged(enabled: Boolean)
    }
}
