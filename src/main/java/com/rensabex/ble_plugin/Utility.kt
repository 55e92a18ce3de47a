/*
 * Converts between hex strings and byte arrays, two hex characters per byte, for the rest of the
 * plugin.
 */
package com.rensabex.ble_plugin

class Utility {
    companion object {
        private val hexArray = "0123456789ABCDEF".toCharArray()
        /**
         * Pairs are parsed from the left, and an odd trailing character is dropped: "ABC" gives
         * one byte, 0xAB. A non-hex pair throws NumberFormatException from toInt(16); "FF" gives
         * 255, stored as byte -1.
         */
        fun hexToByteData(hex: String): ByteArray {
            val len = hex.length
            val data = ByteArray(len / 2)
            run {
                var i = 0
                var j = 0
                while (i < hex.length - 1) {
                    data[j] = ((hex.substring(i, i + 2).toInt(16)) and 0xFF).toByte()
                    j += 1
                    i = i + 2
                }
            }

            return data
        }
        /**
         * Output is upper case and twice the input length: byte -1 masks to 255, its high nibble
         * 15 and low nibble 15 both map to 'F', giving "FF".
         */
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                val v = (bytes[j].toInt() and 0xFF)
                hexChars[j * 2] = hexArray[v ushr 4]
                hexChars[j * 2 + 1] = hexArray[v and 0x0F]
            }
            return String(hexChars)
        }
    }
}
