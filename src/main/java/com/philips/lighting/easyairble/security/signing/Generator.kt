/*
 * Supplies random device identifiers from a per-thread SecureRandom, plus hex-formatting helpers
 * for ints and byte arrays.
 */
package com.philips.lighting.easyairble.security.signing

import java.security.SecureRandom
import java.util.Locale

object Generator {

    private const val DEVICE_ID_MAX_VALUE = 1 shl 20

    private val threadLocal = object : ThreadLocal<SecureRandom>() {
        override fun initialValue(): SecureRandom = SecureRandom()
    }

    private val random: SecureRandom
        get() = requireNotNull(threadLocal.get())
    /**
     * The result lies in [min, max), because nextInt(bound) yields 0 to bound − 1; for deviceId
     * that means 2 through 2^20 − 1, which is 1048575.
     */
    private fun SecureRandom.nextInt(min: Int, max: Int): Int = min + nextInt(max - min)
    private fun randomIntInRange(min: Int, max: Int): Int = random.nextInt(min, max)

    internal fun deviceId(): Int = randomIntInRange(2, DEVICE_ID_MAX_VALUE)

}

private const val HEXADECIMAL_RADIX = 16

internal fun Int.toHexString(minLength: Int = 0): String =
    this.toString(HEXADECIMAL_RADIX).uppercase(Locale.ROOT).padStart(minLength, '0')

/**
 * Each byte becomes two uppercase digits, and toUByte avoids sign extension, so -1 gives FF rather
 * than FFFFFFFF.
 */
internal fun ByteArray.toHexString(): String = joinToString("") { it.toUByte().toInt().toHexString(2) }
