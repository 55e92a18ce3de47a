// The console: the stand-in for the Dart side of the app (stubs/). Run under Robolectric (the
// Android host here), it launches MainActivity, whose FlutterActivity registers the plugins on the
// stand-in engine, then plays a script file of lines (see README.md) against the plugins' channels.
// Output: one line per line run, and one per event as it arrives.
package console

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import com.rensabex.osb.osb_app.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Console {

    @Test
    fun run() {
        val script = System.getProperty("console.script") ?: error("no -Dconsole.script=<file>")
        Session(System.out).run(File(script).readLines())
    }

    /** One run of the program with the Dart side played from lines; tests use it too. */
    class Session(private val out: PrintStream) {
        val context: Application = RuntimeEnvironment.getApplication()
        val adapter: BluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        lateinit var activity: MainActivity
        private lateinit var messenger: DartExecutor
        private val streams = HashMap<String, EventChannel.StreamHandler>()
        var replyLimitMs = 20_000L
        val luminaires = HashMap<String, Luminaire>()

        /** Grants what a user would grant, then launches MainActivity. */
        fun start(): Session {
            shadowOf(context).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            messenger = activity.flutterEngine.dartExecutor
            return this
        }

        fun run(lines: List<String>) {
            start()
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                try {
                    runLine(line)
                } catch (e: Exception) {
                    print("error ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            idle(0)
        }

        fun runLine(line: String) {
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "bluetooth" -> bluetooth(words.getOrNull(1) == "on")
                "call" -> print(call(words[1], words[2], Json.parse(words.getOrNull(3))))
                "listen" -> listen(words[1], Json.parse(line.split(Regex("\\s+"), limit = 3).getOrNull(2)))
                "cancel" -> cancel(words[1])
                "wait" -> { idle(words[1].toLong()); print("waited ${words[1]}") }
                "device" -> print(device(Json.parse(line.substringAfter("device")) as Map<*, *>))
                "notify" -> {
                    print(luminaires[words[1]]?.notify(words[2], Json.hexToBytes(words[3])) ?: "error no luminaire ${words[1]}")
                    idle(0)
                }
                else -> print("error unknown line: $line")
            }
        }

        /** Puts a stand-in device of the line's "kind" in range; the line to print. */
        fun device(fields: Map<*, *>): String = when (fields["kind"]) {
            "meshNode" -> MeshNode(fields, adapter, ::print).line
            "luminaire" -> Luminaire(fields, adapter, ::print).also { luminaires[it.address] = it }.line
            else -> "error unknown device kind: ${fields["kind"]}"
        }

        fun print(line: String) = synchronized(out) { out.println(line); out.flush() }

        /** Sets the adapter's state and sends the state broadcasts the system would send. */
        fun bluetooth(on: Boolean) {
            val states = if (on) listOf(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON)
            else listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)
            var previous = adapter.state
            for (state in states) {
                shadowOf(adapter).setState(state)
                context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous))
                previous = state
                idle(0)
            }
            print("bluetooth ${if (on) "on" else "off"}")
        }

        /** Sends a method call and waits for its reply while the clock advances; the reply's line. */
        fun call(channel: String, method: String, arguments: Any?): String {
            val handler = messenger.getHandler(channel) as? MethodChannel.MethodCallHandler
                ?: return "noHandler $channel"
            var reply: String? = null
            // A Flutter engine passes arguments from Dart through the channel's codec. Here the
            // handler is called directly, with the value the console parsed from the script line.
            handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "reply $channel $method ${Json.write(result)}" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode $errorMessage"
                }
                override fun notImplemented() { reply = "notImplemented" }
            })
            var waited = 0L
            // A Dart caller awaits its reply without a deadline. Here the call blocks, advancing
            // the looper in 10 ms steps, and after replyLimitMs (20 s by default) gives "noReply".
            while (reply == null && waited < replyLimitMs) {
                idle(STEP_MS)
                waited += STEP_MS
            }
            return reply ?: "noReply"
        }

        fun listen(channel: String, arguments: Any?) {
            val handler = messenger.getHandler(channel) as? EventChannel.StreamHandler
                ?: return print("noHandler $channel")
            streams[channel] = handler
            print("listen $channel")
            handler.onListen(arguments, object : EventChannel.EventSink {
                override fun success(event: Any?) = print("event $channel ${Json.write(event)}")
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                    print("event $channel error $errorCode $errorMessage ${Json.write(errorDetails)}")
                override fun endOfStream() = print("event $channel endOfStream")
            })
            idle(0)
        }

        fun cancel(channel: String) {
            val handler = streams.remove(channel) ?: return print("noStream $channel")
            handler.onCancel(null)
            print("cancel $channel")
            idle(0)
        }

        /** Runs what is due on the main looper, advancing its clock by ms while other threads run. */
        fun idle(ms: Long) {
            val looper = shadowOf(Looper.getMainLooper())
            looper.idle()
            var left = ms
            while (left > 0) {
                val step = minOf(STEP_MS, left)
                Thread.sleep(step / 2)
                looper.idleFor(Duration.ofMillis(step))
                left -= step
            }
        }
    }

    companion object {
        const val STEP_MS = 10L
    }
}
