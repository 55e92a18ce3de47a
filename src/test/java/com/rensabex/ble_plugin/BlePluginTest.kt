package com.rensabex.ble_plugin

import com.rensabex.ble_plugin.BleSession.Companion.CONNECTION
import com.rensabex.ble_plugin.BleSession.Companion.DIM
import com.rensabex.ble_plugin.BleSession.Companion.ON_OFF
import com.rensabex.ble_plugin.BleSession.Companion.READ
import com.rensabex.ble_plugin.BleSession.Companion.SCAN
import com.rensabex.ble_plugin.BleSession.Companion.STATE
import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import console.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BlePluginTest {

    @Test
    fun bluetoothStateEventsFollowTheAdapter() {
        val ble = BleSession()
        // Each event line's last word is its JSON payload. Init emits "Initialized", switching off
        // emits "poweringOff" then "poweredOff", and switching on emits "poweredOn" and then
        // "Initialized" again.
        val events = ble.run("listen $STATE", "call ble_plugin initBluetoothManager", "bluetooth off", "bluetooth on")
            .filter { it.startsWith("event") }.map { it.substringAfterLast(' ') }
        assertEquals(listOf("\"Initialized\"", "\"poweringOff\"", "\"poweredOff\"", "\"poweredOn\"", "\"Initialized\""), events)
        // With the LE feature removed, init's first printed line is the BleNotSupported state
        // event, not a reply.
        shadowOf(ble.console.context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        assertEquals("event $STATE \"BleNotSupported\"", ble.run("call ble_plugin initBluetoothManager").first())
    }

    @Test
    fun scanReportsTheLuminairesWhoseAdvertItKeeps() {
        val ble = BleSession()
        // Three adverts: the default type 2718, type 2818 with a cid and rssi -70, and type 0A18.
        // The scan keeps only the first two, even though its filter lists three UUIDs.
        ble.luminaire("C0:00:00:00:00:01")
        ble.luminaire("C0:00:00:00:00:02", "2818", ""","cid":"1628","rssi":-70""")
        ble.luminaire("C0:00:00:00:00:03", "0A18")
        ble.run("call ble_plugin initBluetoothManager")
        val running = ble.run("""listen $SCAN {"uuidList":["00001827-0000-1000-8000-00805f9b34fb","00001828-0000-1000-8000-00805f9b34fb","0000180a-0000-1000-8000-00805f9b34fb"]}""", "call ble_plugin isScanning")
        assertEquals("reply ble_plugin isScanning true", running.last())
        // The scan event comes only after a long wait, and once 21 s of clock have passed
        // isScanning reports false. The scan has therefore stopped on its own.
        val event = ble.run("wait 21000").first { it.startsWith("event $SCAN") }
        val found = (Json.parse(event.substringAfter("event $SCAN ")) as List<*>).map { it as Map<*, *> }
        assertEquals(setOf("C0:00:00:00:00:01", "C0:00:00:00:00:02"), found.map { it["macAddress"] }.toSet())
        assertEquals(-70, found.first { it["macAddress"] == "C0:00:00:00:00:02" }["rssi"])
        assertEquals("Lamp", found.first()["name"])
        assertEquals("reply ble_plugin isScanning false", ble.run("call ble_plugin isScanning").last())
    }

    @Test
    fun connectsWithoutSecurityThenDisconnects() {
        val ble = BleSession()
        // ble.connected adds, scans and connects with type 0, so no security session runs.
        assertTrue(ble.connected("C0:00:00:00:00:01").contains("""event $CONNECTION {"isConnected":true,"macAddress":"C0:00:00:00:00:01"}"""))
        assertEquals("reply ble_plugin isConnected true", ble.run("call ble_plugin isConnected").last())
        assertTrue(ble.run("call ble_plugin disconnect", "wait 100").contains("""event $CONNECTION {"isConnected":false,"macAddress":"C0:00:00:00:00:01"}"""))
        assertEquals("reply ble_plugin isConnected false", ble.run("call ble_plugin isConnected").last())
        // An address that no scan saw: nothing connects and no event comes.
        assertTrue(ble.connect("C0:00:00:00:00:77").none { it.startsWith("event") })
        // A link that comes up with error status 133 is dropped and reported.
        shadowOf(ble.console.adapter.getRemoteDevice("C0:00:00:00:00:01")).setGattConnectionInterceptor { gatt ->
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED) }
        }
        // The link is reported as not connected even though the callback gives STATE_CONNECTED,
        // because its status is 133.
        assertTrue(ble.connect("C0:00:00:00:00:01").contains("""event $CONNECTION {"isConnected":false,"macAddress":"C0:00:00:00:00:01"}"""))
        // A link that never comes up: reported when the connection times out (12 s), and its GATT client is closed.
        var pending: BluetoothGatt? = null
        // The interceptor keeps the GATT client and never calls back, so only the connection
        // timeout can end the attempt.
        shadowOf(ble.console.adapter.getRemoteDevice("C0:00:00:00:00:01")).setGattConnectionInterceptor { pending = it }
        ble.connect("C0:00:00:00:00:01")
        // 22 s of clock passes the 12 s timeout, after which the failure event is printed.
        assertTrue(ble.run("wait 22000").contains("""event $CONNECTION {"isConnected":false,"macAddress":"C0:00:00:00:00:01"}"""))
        assertTrue(shadowOf(pending).isClosed)
    }

    @Test
    fun readsAValueAndNotifiesUntilUnregistered() {
        val ble = BleSession()
        ble.connected("C0:00:00:00:00:01")
        assertTrue(ble.read("C0:00:00:00:00:01", DIM).single { it.startsWith("event") }.endsWith(""""value":{"${'$'}bytes":"80"}}"""))
        // After this registration, each "notify" line pushes a value. The test keeps the first two
        // hex digits after the last :" of each read event, giving 00 then 01.
        ble.read("C0:00:00:00:00:01", ON_OFF, ""","isNotify":true""")
        val notified = ble.run("notify C0:00:00:00:00:01 $ON_OFF 00", "notify C0:00:00:00:00:01 $ON_OFF 01")
        assertEquals(listOf("00", "01"), notified.filter { it.startsWith("event $READ") }.map { it.substringAfterLast(":\"").take(2) })
        // Once unregistered, a further notify produces no event at all.
        ble.read("C0:00:00:00:00:01", ON_OFF, ""","unRegisterNotification":true""")
        assertTrue(ble.run("notify C0:00:00:00:00:01 $ON_OFF 00").none { it.startsWith("event") })
    }

    @Test
    fun aWrittenPacketReachesTheLuminaireAndReadsBack() {
        val ble = BleSession()
        ble.connected("C0:00:00:00:00:01")
        val written = ble.write("C0:00:00:00:00:01", DIM, "3fa0")
        assertTrue(written.contains("luminaire C0:00:00:00:00:01 got $DIM 3fa0"))
        // Without security the write event echoes the plaintext bytes, unlike the secure test
        // where it carries the encrypted frame.
        assertTrue(written.single { it.startsWith("event") }.endsWith(""""value":{"${'$'}bytes":"3fa0"}}"""))
        assertTrue(ble.read("C0:00:00:00:00:01", DIM).single { it.startsWith("event") }.endsWith(""""value":{"${'$'}bytes":"3fa0"}}"""))
    }

    @Test
    fun requestsAnMtuOnAConnectedLuminaire() {
        val ble = BleSession()
        ble.connected("C0:00:00:00:00:01")
        // 185 is the MTU the test requests; the plugin replies true on a connected luminaire.
        assertEquals("reply ble_plugin requestMtu true", ble.run("""call ble_plugin requestMtu {"macAddress":"C0:00:00:00:00:01","mtu":185}""").last())
    }

    @Test
    fun theFileLoggerWritesOnlyWhileLoggingIsOn() {
        val ble = BleSession()
        // From Android 11 the app's own folder needs no storage permission, and from Android 13 it is never granted.
        shadowOf(ble.console.context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ble.luminaire("C0:00:00:00:00:01")
        ble.run("""call ble_plugin enableLogging {"isLogEnabled":true,"logDirectory":"ble"}""")
        ble.scanBriefly()
        ble.run("wait 400")
        val folder = File(ble.console.context.getExternalFilesDirs("Documents")[0], "ble")
        // The log is picked by its bleLog prefix, so other files in the folder do not break
        // single().
        val log = folder.listFiles()!!.single { it.name.startsWith("bleLog") }
        // The length is taken while logging is on and checked only after the second scan, which
        // shows the first scan's lines were written.
        val length = log.length()
        assertTrue(log.readText().contains("BluetoothLEScanner"))
        ble.run("""call ble_plugin enableLogging {"isLogEnabled":false}""", "wait 400")
        // The length after disabling is the baseline: the second scan must not add to it.
        val stopped = log.length()
        ble.scanBriefly()
        ble.run("wait 400")
        assertTrue(length > 0)
        assertEquals(stopped, log.length())
    }

    @Test
    fun missingArgumentsGiveTheErrorsTheHandlersCheckFor() {
        val ble = BleSession()
        ble.run("call ble_plugin initBluetoothManager")
        // No address: there is nothing to connect to or disconnect from.
        assertTrue(ble.run("listen $CONNECTION {}").contains("""event $CONNECTION {"isConnected":false,"macAddress":""}"""))
        // With no arguments at all, the read stream reports error 01 through the sink.
        assertTrue(ble.run("listen $READ").contains("""event $READ error 01 Read data failed "Invalid access point""""))
        // The session never added or connected this address, so the write fails the same way as a
        // read without an access point.
        assertTrue(ble.write("C0:00:00:00:00:01", DIM, "3fa0").single { it.startsWith("event") }.endsWith("\"Invalid access point\""))
        // Enabling logging without a logDirectory is refused as unidentified JSON.
        assertTrue(ble.run("""call ble_plugin enableLogging {"isLogEnabled":true}""").contains("error UNIDENTIFIED_JSON JSON data not identified"))
        // A method the plugin does not handle comes back as notImplemented.
        assertEquals("notImplemented", ble.run("call ble_plugin initialise").last())
    }
}
