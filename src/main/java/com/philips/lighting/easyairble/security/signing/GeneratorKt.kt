@file:JvmName("GeneratorKt")

package com.philips.lighting.easyairble.security.signing

import java.util.Locale

private const val HEXADECIMAL_RADIX = 16

/**
 * For example, 10.toHexString(2) gives "0A". padStart never shortens the text, and a negative Int
 * keeps its '-' sign.
 */
internal fun Int.toHexString(minLength: Int = 0): String =
    this.toString(HEXADECIMAL_RADIX).uppercase(Locale.ROOT).padStart(minLength, '0')

/**
 * Going through toUByte keeps negative bytes at two digits, so (-1).toByte() gives "FF".
 */
internal fun ByteArray.toHexString(): String = joinToString("") { it.toUByte().toInt().toHexString(2) }
