/*
 * Converts between hexadecimal text and byte arrays; WriteStreamHandler uses hexToByteData to turn
 * a packet string into the bytes it writes.
 */
package com.rensabex.ble_plugin.sdk.utils

public class Utility {
    companion object {
        private val hexArray = "0123456789ABCDEF".toCharArray()
        /**
         * Parses two characters per byte, so "0AFF" gives [0x0A, 0xFF]. An odd trailing character
         * is ignored ("ABC" gives [0xAB]), and an empty string gives an empty array.
         */
        public fun hexToByteData(hex: String): ByteArray {
            try {
                val bytes = ByteArray(hex.length / 2)
                var i = 0
                var index = 0
                while (i < hex.length- 1) {
                    val byteValue = hex.substring(i, i + 2).toInt(16).toByte()
                    bytes[index++] = byteValue
                    i += 2
                }
                return bytes
            }
            catch (ex: NumberFormatException){
                // Input is not hex: fall back to its raw UTF-8 bytes
                return hex.toByteArray()
            }
        }

        public fun bytesToHex(bytes: ByteArray): String {
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                // Masking with 0xFF makes a negative byte such as -1 index as 255, giving "FF";
                // the output is always uppercase.
                val v: Int = bytes[j].toInt() and 0xFF
                hexChars[j * 2] = hexArray[v ushr 4]
                hexChars[j * 2 + 1] = hexArray[v and 0x0F]
            }
            return String(hexChars)
        }
    }

}
