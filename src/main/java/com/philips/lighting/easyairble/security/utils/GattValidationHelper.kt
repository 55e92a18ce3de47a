package com.philips.lighting.easyairble.security.utils

import android.bluetooth.BluetoothGattService
import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint
import com.philips.lighting.easyairble.communication.bluetooth.BLEConstants
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothReadListener
import com.philips.lighting.easyairble.security.communication.BleMessageSender
import java.security.MessageDigest

/**
 * The last step of an AKE: reads the device's GATT-database characteristic over the new session and
 * checks it against the services discovered on this link. The device serves, encrypted, the SHA-256
 * of its "service/characteristic" UUID pairs (lower case, sorted, joined by '\n'), so a wrong session
 * key or a GATT table that is not the device's own fails the check.
 */
class GattValidationHelper {

    fun interface GattValidationListener {
        fun onValidated(isGattValidated: Boolean)
    }

    fun validate(accessPoint: AccessPoint, bleMessageSender: BleMessageSender, listener: GattValidationListener) {
        accessPoint.readValue(SERVICE, CHARACTERISTICS_UUID_GATT_DB, object : BluetoothReadListener {
            override fun onDataReceived(data: ByteArray?) {
                val gattDb = data?.let { bleMessageSender.getDecryptedData(it, SERVICE, CHARACTERISTICS_UUID_GATT_DB) }
                listener.onValidated(gattDb != null && MessageDigest.isEqual(gattDb, digest(accessPoint.existingServiceList)))
            }

            override fun onError(errorCode: Int, errorMessage: String?) = listener.onValidated(false)
        })
    }

    private fun digest(services: List<BluetoothGattService>): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(
            services.flatMap { s -> s.characteristics.map { "${s.uuid}/${it.uuid}" } }.sorted()
                .joinToString("\n").toByteArray()
        )

    companion object {
        private const val SERVICE = BLEConstants.SECURITY_SERVICE_UUID
        private const val CHARACTERISTICS_UUID_GATT_DB = "340826A1-0002-4884-BCA0-8211D8508034"
    }
}
