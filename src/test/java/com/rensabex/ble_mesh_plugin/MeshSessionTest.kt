package com.rensabex.ble_mesh_plugin

import console.Console
import console.Json
import org.junit.Assert.assertTrue
import java.io.ByteArrayOutputStream

/**
 * A console session that plays the Dart side on channel ble_mesh_plugin, as the registrant attaches
 * the plugin, with stand-in mesh nodes put in range; what the tests of the mesh jobs share.
 */
abstract class MeshSessionTest {
    protected val out = ByteArrayOutputStream()
    protected lateinit var session: Console.Session

    protected fun node(address: String, uuid: String, vararg fields: Pair<String, Any>) =
        session.device(mapOf("kind" to "meshNode", "address" to address, "name" to "Lamp $address", "uuid" to uuid) + fields)

    /** The reply's value, or the whole line when it is not a reply. */
    protected fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val line = session.call("ble_mesh_plugin", method, args)
        val prefix = "reply ble_mesh_plugin $method "
        return if (line.startsWith(prefix)) Json.parse(line.removePrefix(prefix)) else line
    }

    protected fun map(method: String, args: Map<String, Any?>? = null) = call(method, args) as Map<*, *>

    /** The events of the channel so far. */
    protected fun events(channel: String) = out.toString().lines().filter { it.startsWith("event $channel {") }
        .map { Json.parse(it.removePrefix("event $channel ")) as Map<*, *> }

    /** The statuses of the channel's events so far. */
    protected fun statuses(channel: String) = events(channel).map { it["status"] }

    protected fun printed(line: String) = assertTrue(line, out.toString().lines().contains(line))

    companion object {
        const val CONFIG = "com.rensabex.mesh/device_config"

        /** The device_config events of DeviceConfigManager's chain after the node is connected: type and result. */
        val CONFIGURATION = listOf("PROXY", "SECURE_BEACON", "DEVICE_COMPOSITION_DATA", "NODE_IDENTITY").flatMap { listOf(it to 0, it to 1) } +
            listOf("RELAY" to 0, "RETRANSMISSION" to 0)
    }
}
