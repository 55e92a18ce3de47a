package com.rensabex.ble_mesh_plugin.util

import java.util.UUID

/**
 * Hex and UUID text as the channel carries keys, node UUIDs and network UUIDs.
 */
object Converter {
    fun hexStringToByteArray(hex: String): ByteArray {
        val digits = hex.replace(" ", "")
        require(digits.length % 2 == 0) { "Odd number of hex digits: $hex" }
        return ByteArray(digits.length / 2) { digits.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    fun hexToBytes(hex: String): ByteArray = hexStringToByteArray(hex)

    /**
     * Upper-case hex without spaces, "" for null.
     */
    fun getHexValueNoSpace(bytes: ByteArray?): String = bytes?.joinToString("") { "%02X".format(it) } ?: ""

    /**
     * Upper-case hex with a space between bytes, as in "22 22 11 11".
     */
    fun getHexValue(bytes: ByteArray?): String = bytes?.joinToString(" ") { "%02X".format(it) } ?: ""

    /**
     * Null for text that is not a UUID.
     */
    fun stringToUuid(value: String): UUID? = runCatching { UUID.fromString(value) }.getOrNull()

    fun uuidToString(uuid: UUID): String = uuid.toString()
}
