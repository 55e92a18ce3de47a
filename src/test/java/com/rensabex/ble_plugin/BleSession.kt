package com.rensabex.ble_plugin

import console.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Test helper: the program driven as the console drives it (MainActivity, BlePlugin as registered). */
class BleSession {
    private val out = ByteArrayOutputStream()
    val console: Console.Session = Console.Session(PrintStream(out, true)).start()

    /** Runs the lines; the output lines they printed. */
    fun run(vararg lines: String): List<String> {
        val from = out.size()
        lines.forEach { console.runLine(it) }
        return out.toString().substring(from).lines().filter { it.isNotEmpty() }
    }

    /** Puts a luminaire in range with one lighting service. */
    fun luminaire(address: String, type: String = "2718", extra: String = "") = run(
        """device {"kind":"luminaire","address":"$address","name":"Lamp","type":"$type","services":""" +
            """{"$SERVICE":{"$ON_OFF":"01","$DIM":"80"}}$extra}"""
    )

    /** A short scan, stopped once the luminaires in range are known. */
    fun scanBriefly() = run("call ble_plugin initBluetoothManager", """listen $SCAN {"uuidList":$UUIDS}""", "wait 400", "call ble_plugin stopScan")

    fun connect(address: String, type: Int = 0) =
        run("""listen $CONNECTION {"macAddress":"$address","secureCommunicationType":$type}""", "wait 3000")

    /** A luminaire in range, scanned and connected without security. */
    fun connected(address: String): List<String> {
        luminaire(address)
        scanBriefly()
        return connect(address)
    }

    fun read(address: String, characteristic: String, extra: String = "") =
        run("""listen $READ {"macAddress":"$address","serviceUUID":"$SERVICE","charUUID":"$characteristic"$extra}""", "wait 100")

    fun write(address: String, characteristic: String, packet: String) =
        run("""listen $WRITE {"macAddress":"$address","serviceUUID":"$SERVICE","charUUID":"$characteristic","packet":"$packet"}""", "wait 100")

    companion object {
        const val STATE = "com.rensabex.ble/bluetooth_state"
        const val SCAN = "com.rensabex.ble/scan"
        const val CONNECTION = "com.rensabex.ble/connection"
        const val READ = "com.rensabex.ble/read"
        const val WRITE = "com.rensabex.ble/write"
        const val UUIDS = """["00001827-0000-1000-8000-00805f9b34fb","00001828-0000-1000-8000-00805f9b34fb"]"""
        const val SERVICE = "0000fe4b-0000-1000-8000-00805f9b34fb"
        const val ON_OFF = "932c32bd-0002-47a2-835a-a8d455b859dd"
        const val DIM = "932c32bd-0003-47a2-835a-a8d455b859dd"
    }
}
