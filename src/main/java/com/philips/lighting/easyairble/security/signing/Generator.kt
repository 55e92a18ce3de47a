package com.philips.lighting.easyairble.security.signing

import java.security.SecureRandom

object Generator {

    /**
     * 1 shl 20 = 1048576, so device ids run from 2 to 1048575 inclusive.
     */
    private const val DEVICE_ID_MAX_VALUE = 1 shl 20

    /**
     * Each thread gets its own SecureRandom instance.
     */
    private val threadLocal = object : ThreadLocal<SecureRandom>() {
        override fun initialValue(): SecureRandom = SecureRandom()
    }

    private val random: SecureRandom
        get() = requireNotNull(threadLocal.get())
    /**
     * The upper bound is exclusive, and max must be greater than min or nextInt throws.
     */
    private fun SecureRandom.nextInt(min: Int, max: Int): Int = min + nextInt(max - min)
    private fun randomIntInRange(min: Int, max: Int): Int = random.nextInt(min, max)

    internal fun deviceId(): Int = randomIntInRange(2, DEVICE_ID_MAX_VALUE)

}
