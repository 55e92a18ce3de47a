package com.philips.lighting.easyairble.security.utils

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint
import com.philips.lighting.easyairble.log.FileLogger
import com.philips.lighting.easyairble.security.BLEAuthenticationError
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener
import com.philips.lighting.easyairble.security.communication.BleMessageSender
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Helpers of the AKE messages: hex, TLV framing ([type, length LSB, length MSB, value]), certificates
 * in PEM or DER, secp256r1 keys as 64 bytes X||Y (hex), and the error exit of every security step.
 */
class AkeMessageUtility {

    fun bytesToHex(bytes: ByteArray?): String? =
        bytes?.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    fun hexToBytes(hex: String?): ByteArray? =
        hex?.let { ByteArray(it.length / 2) { i -> it.substring(2 * i, 2 * i + 2).toInt(16).toByte() } }

    /** DER or PEM; null when the bytes hold no certificate. */
    fun getCertificateFromFileContent(content: ByteArray?): X509Certificate? = try {
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(content)) as X509Certificate
    } catch (e: Exception) {
        FileLogger.e(TAG, "Not a certificate: ${e.message}")
        null
    }

    /** True when issuer is the named issuer of subject and its key verifies subject's signature. */
    fun validateCertificate(issuer: X509Certificate?, subject: X509Certificate?): Boolean = try {
        subject!!.issuerX500Principal == issuer!!.subjectX500Principal && run { subject.verify(issuer.publicKey); true }
    } catch (e: Exception) {
        FileLogger.e(TAG, "Certificate not issued by ${issuer?.subjectX500Principal}: ${e.message}")
        false
    }

    fun generatePublicKeyFrom64ByteContent(hex: String?): ECPublicKey {
        val xy = hexToBytes(hex)!!
        require(xy.size == 64) { "Not a 64-byte public key" }
        val point = ECPoint(BigInteger(1, xy.copyOfRange(0, 32)), BigInteger(1, xy.copyOfRange(32, 64)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, secp256r1())) as ECPublicKey
    }

    fun generate64ByteContentFromPublicKey(publicKey: PublicKey): String {
        val w = (publicKey as ECPublicKey).w
        return bytesToHex(unsigned32(w.affineX) + unsigned32(w.affineY))!!
    }

    /** A PKCS#8 PEM ("BEGIN PRIVATE KEY"); null when it holds no EC key. */
    fun getPrivateKey(pem: String?): ECPrivateKey? = try {
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(convertStringToDerEncoded(pem))) as ECPrivateKey
    } catch (e: Exception) {
        FileLogger.e(TAG, "Not an EC private key: ${e.message}")
        null
    }

    fun getCertInDerFormat(certificate: X509Certificate): ByteArray = certificate.encoded

    fun createTLV(type: Byte, value: ByteArray): ByteArray =
        byteArrayOf(type, value.size.toByte(), (value.size shr 8).toByte()) + value

    fun composeMessage(opcode: Byte, vararg tlvs: ByteArray): ByteArray =
        createTLV(opcode, tlvs.fold(ByteArray(0)) { all, tlv -> all + tlv })

    /** The DER bytes of a PEM text (its header and footer lines, if any, are skipped). */
    fun convertStringToDerEncoded(pem: String?): ByteArray =
        Base64.getMimeDecoder().decode(pem!!.lines().filterNot { it.startsWith("-----") }.joinToString(""))

    fun convertDerEncodedFormToString(der: ByteArray?): String =
        if (der == null) "" else "-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END CERTIFICATE-----\n"

    /** Ends a failed security step: drops the link and reports the code to the listener. */
    fun disconnectAndSendError(
        accessPoint: AccessPoint?, bleMessageSender: BleMessageSender?, errorCode: Int,
        listener: BluetoothAuthenticationListener?
    ) {
        FileLogger.e(TAG, "BLE security error $errorCode, disconnecting: $accessPoint")
        bleMessageSender?.cancelTimer()
        accessPoint?.disconnect()
        listener?.onError(BLEAuthenticationError(errorCode))
    }

    private fun unsigned32(value: BigInteger): ByteArray =
        value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun secp256r1(): ECParameterSpec = AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)

    companion object {
        private const val TAG = "AkeMessageUtility"
    }
}
