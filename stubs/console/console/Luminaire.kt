// Stand-in for a BLE luminaire (stubs/), on Robolectric's Bluetooth shadows. A console line
// `device {"kind":"luminaire",...}` puts one in range (fields in README.md): it advertises, takes GATT
// connections, serves its services (reads, writes kept, notifications when asked), and plays the
// device's side of the security protocol as the app's message classes define it: certificate query,
// AKE (ECDH on secp256r1, the SHA-256 key derivation, HMAC tags), AES-CCM on the session, the
// GATT-database characteristic, and provisioning of an operational certificate under a site root.
package console

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Builds its GATT services from the fields and adds the security service, then uses Robolectric
 * shadows to make the device scannable and to catch connections. connected swaps the app's
 * callback for Link, which encrypts reads, decrypts and stores writes, and tracks subscriptions.
 * Complete security messages are answered later on the main looper, and replies go through send
 * and indicate, which drop anything on an unsubscribed characteristic. sessionKey is set only by a
 * matching AKE-3 tag and cleared on each connect and disconnect; while it is null, frames pass in
 * plain text. Message 4 is framed before the key is set, so it also goes out in plain text.
 */
class Luminaire(fields: Map<*, *>, adapter: BluetoothAdapter, private val print: (String) -> Unit) {
    val address = fields["address"] as String
    private val name = fields["name"] as String? ?: "Luminaire"
    private val type = fields["type"] as String? ?: "2718"
    private val cid = fields["cid"] as String? ?: "FF06"

    /** The device's own values (plaintext), by characteristic. */
    private val values = HashMap<UUID, ByteArray>()
    private val services = ArrayList<BluetoothGattService>()

    private val key = (fields["privateKey"] as String?)?.let { readKey(File(it).readText()) }
    private val certificate = (fields["certificate"] as String?)?.let { readCertificate(File(it).readBytes()) }
    private val intermediate = (fields["intermediate"] as String?)?.let { readCertificate(File(it).readBytes()) }
    var operationalCertificate = (fields["operationalCertificate"] as String?)?.let { readCertificate(File(it).readBytes()) }
    private var siteRoot = (fields["siteRoot"] as String?)?.let { readCertificate(File(it).readBytes()) }

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val subscribed = HashSet<UUID>()
    private val incoming = HashMap<UUID, ByteArrayOutputStream>()
    private val main = Handler(Looper.getMainLooper())

    private var akeType = 0
    private var ephemeral: KeyPair? = null
    private var sessionKey: ByteArray? = null
    private var sessionNonce = ByteArray(8)
    private var rxCounter = 0
    private var txCounter = 0

    /** The line the console prints. */
    val line: String

    init {
        (fields["services"] as Map<*, *>? ?: emptyMap<Any, Any>()).forEach { (service, characteristics) ->
            services += service(UUID.fromString(service as String), (characteristics as Map<*, *>).map { (uuid, value) ->
                characteristic(UUID.fromString(uuid as String), PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY or PROPERTY_INDICATE)
                    .also { values[it.uuid] = Json.hexToBytes(value as String) }
            })
        }
        services += service(SECURITY, listOf(characteristic(GATT_DB, PROPERTY_READ)) +
            listOf(PROVISIONING, CERTIFICATE, AUTHENTICATE).map { characteristic(it, PROPERTY_WRITE or PROPERTY_INDICATE) })

        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        // Flags, the 16-bit service UUID (the type field), then manufacturer data: cid, name.
        val advert = Json.hexToBytes("020106" + "0303" + type + "0F" + cid + "000000") +
            name.toByteArray().copyOf(10)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advert), (fields["rssi"] as Int?) ?: -60, System.nanoTime())
        )
        line = "luminaire $address $name type $type ${if (operationalCertificate != null) "claimed" else "unclaimed"}"
    }

    /** The console's `notify` line: sends the value if the app has subscribed to it. */
    fun notify(uuid: String, value: ByteArray): String {
        val c = characteristic(UUID.fromString(uuid))
        values[c.uuid] = value
        if (c.uuid !in subscribed) return "luminaire $address $uuid not subscribed"
        indicate(c, encrypted(c, value))
        return "luminaire $address notified $uuid"
    }

    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        app = shadow.gattCallback
        this.gatt = gatt
        subscribed.clear()
        sessionKey = null
        services.forEach { s -> shadow.addDiscoverableService(s); s.characteristics.forEach { shadow.allowCharacteristicNotification(it) } }
        shadow.setGattCallback(Link(app!!))
        main.post { shadow.notifyConnection(address) }
    }

    /** Sits between the app's GATT callback and the link, as the device's side of each operation. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sessionKey = null
                print("luminaire $address disconnected")
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            @Suppress("DEPRECATION")
            c.value = encrypted(c, if (c.uuid == GATT_DB) gattDatabase() else values[c.uuid] ?: ByteArray(0))
            @Suppress("DEPRECATION")
            app.onCharacteristicRead(gatt, c, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicWrite(gatt, c, if (written(c, c.value)) status else BluetoothGatt.GATT_FAILURE)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) subscribed -= d.characteristic.uuid
            else subscribed += d.characteristic.uuid
            app.onDescriptorWrite(gatt, d, status)
        }
    }

    /** False when the bytes do not decrypt on the session: the write fails. */
    private fun written(c: BluetoothGattCharacteristic, bytes: ByteArray): Boolean {
        val value = if (sessionKey == null) bytes else decrypt(c, bytes) ?: return false
        if (c.service.uuid != SECURITY) {
            values[c.uuid] = value
            print("luminaire $address got ${c.uuid} ${Json.bytesToHex(value)}")
            return true
        }
        // Security messages come in fragments: header bit 7 last, bit 6 first, then the data.
        val buffer = if (value[0].toInt() and 0x40 != 0) ByteArrayOutputStream().also { incoming[c.uuid] = it } else incoming[c.uuid]
        buffer?.write(value, 1, value.size - 1)
        if (buffer != null && value[0].toInt() and 0x80 != 0) {
            val message = buffer.toByteArray()
            main.post { answer(c, message) }
        }
        return true
    }

    private fun answer(c: BluetoothGattCharacteristic, message: ByteArray) {
        when (message[0].toInt()) {
            GET_CERTIFICATE -> send(c, compose(0x09, operationalCertificate?.let { tlv(1, siteRoot!!.encoded) + tlv(1, it.encoded) } ?: ByteArray(0)))
            AKE_1 -> send(c, akeMessage2(message[3].toInt(), message[4].toInt() == 0))
            AKE_3 -> akeMessage4(tlvs(message))
            PROVISION -> send(c, compose(0xF0, byteArrayOf(provisioned(tlvList(message).map { it.second }))))
        }
    }

    private fun akeMessage2(type: Int, withIntermediate: Boolean): ByteArray {
        akeType = type
        val static = (if (type == 0) certificate else operationalCertificate) ?: return compose(0, ByteArray(0))
        ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val chain = if (withIntermediate) tlv(1, intermediate!!.encoded) else ByteArray(0)
        return compose(2, chain + tlv(1, static.encoded) + tlv(2, xy(ephemeral!!.public)))
    }

    /** Checks the app's tag (and, on a claimed device, that the app's certificate is the site's). */
    private fun akeMessage4(tlvs: Map<Int, ByteArray>) {
        val c = characteristic(AUTHENTICATE)
        val appCertificate = readCertificate(tlvs[1]!!)
        if (akeType == 1 && runCatching { appCertificate.verify(siteRoot!!.publicKey) }.isFailure) return send(c, compose(0, ByteArray(0)))
        val static = if (akeType == 0) certificate!! else operationalCertificate!!
        val appEphemeral = tlvs[2]!!
        val z = ecdh(ephemeral!!.private, publicKey(appEphemeral)) + ecdh(key!!, appCertificate.publicKey)
        val idU = commonName(static).toByteArray()
        val cName = commonName(appCertificate).toByteArray()
        val ePKu = xy(ephemeral!!.public)
        val fixedInfo = int(1) + byteArrayOf(0x31) + int(idU.size) + idU + int(cName.size) + cName + int(0x110) +
            listOf(ePKu, xy(static.publicKey), appEphemeral, xy(appCertificate.publicKey)).fold(ByteArray(0)) { all, k -> all + int(k.size) + k }
        val keying = (1..3).fold(ByteArray(0)) { all, i -> all + sha256(int(i) + z + fixedInfo) }
        val macKey = keying.copyOfRange(0, 32)
        val macData = idU + cName + ePKu + appEphemeral
        if (!MessageDigest.isEqual(hmac(macKey, "KC_2_V".toByteArray() + macData), tlvs[3])) return send(c, compose(0, ByteArray(0)))
        send(c, compose(4, tlv(3, hmac(macKey, "KC_2_U".toByteArray() + macData))))
        sessionKey = keying.copyOfRange(32, 64)
        sessionNonce = keying.copyOfRange(64, 72)
        rxCounter = 0
        txCounter = 0
        print("luminaire $address session ${if (akeType == 0) "claiming" else "operational"}")
    }

    /** 0 when the new certificate is signed by the given site root and holds this device's key. */
    private fun provisioned(tlvs: List<ByteArray>): Byte {
        val root = readCertificate(tlvs[0])
        val device = readCertificate(tlvs[1])
        if (runCatching { device.verify(root.publicKey) }.isFailure || !device.publicKey.encoded.contentEquals(certificate!!.publicKey.encoded)) return 1
        siteRoot = root
        operationalCertificate = device
        print("luminaire $address claimed: ${device.subjectX500Principal} by ${root.subjectX500Principal}")
        return 0
    }

    private fun send(c: BluetoothGattCharacteristic, message: ByteArray) {
        val chunks = message.toList().chunked(FRAGMENT - 1)
        chunks.forEachIndexed { i, chunk ->
            val header = i % 64 or (if (i == 0) 0x40 else 0) or (if (i == chunks.size - 1) 0x80 else 0)
            indicate(c, encrypted(c, byteArrayOf(header.toByte()) + chunk.toByteArray()))
        }
    }

    /** Sent as the radio would: after the current GATT operation has returned. */
    private fun indicate(c: BluetoothGattCharacteristic, bytes: ByteArray) {
        if (c.uuid !in subscribed) return
        val (gatt, app) = gatt!! to app!!
        main.post {
            @Suppress("DEPRECATION")
            c.value = bytes
            @Suppress("DEPRECATION")
            app.onCharacteristicChanged(gatt, c)
        }
    }

    /** AES-CCM with a 64-bit tag; the frame is a 3-byte counter, then ciphertext and tag. */
    private fun encrypted(c: BluetoothGattCharacteristic, plain: ByteArray): ByteArray {
        val key = sessionKey ?: return plain
        val counter = ++txCounter
        return ccm(true, key, nonce(0x80, counter), ad(c), plain)!!.let { byteArrayOf((counter shr 16).toByte(), (counter shr 8).toByte(), counter.toByte()) + it }
    }

    private fun decrypt(c: BluetoothGattCharacteristic, frame: ByteArray): ByteArray? {
        val counter = (frame[0].toInt() and 0x0F shl 16) or (frame[1].toInt() and 0xFF shl 8) or (frame[2].toInt() and 0xFF)
        if (counter <= rxCounter) return null
        return ccm(false, sessionKey!!, nonce(0, counter), ad(c), frame.copyOfRange(3, frame.size))?.also { rxCounter = counter }
    }

    private fun nonce(direction: Int, counter: Int) =
        sessionNonce + byteArrayOf(direction.toByte(), 0, (counter shr 16).toByte(), (counter shr 8).toByte(), counter.toByte())

    private fun ad(c: BluetoothGattCharacteristic) = uuidBytes(c.service.uuid) + byteArrayOf(0) + uuidBytes(c.uuid) + byteArrayOf(0)

    private fun ccm(encrypt: Boolean, key: ByteArray, nonce: ByteArray, ad: ByteArray, data: ByteArray): ByteArray? = try {
        val cipher = CCMBlockCipher.newInstance(AESEngine.newInstance())
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 64, nonce, ad))
        val out = ByteArray(cipher.getOutputSize(data.size))
        cipher.doFinal(out, cipher.processBytes(data, 0, data.size, out, 0))
        out
    } catch (e: Exception) {
        null
    }

    private fun gattDatabase() = sha256(
        services.flatMap { s -> s.characteristics.map { "${s.uuid}/${it.uuid}" } }.sorted().joinToString("\n").toByteArray()
    )

    private fun characteristic(uuid: UUID) = services.flatMap { it.characteristics }.first { it.uuid == uuid }

    private fun service(uuid: UUID, characteristics: List<BluetoothGattCharacteristic>) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, 0).apply {
            @Suppress("DEPRECATION")
            value = ByteArray(0)
            if (properties and PROPERTY_INDICATE != 0) addDescriptor(BluetoothGattDescriptor(CCCD, 0))
        }

    private fun publicKey(xy: ByteArray): PublicKey = KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(ECPoint(xy.copyOfRange(0, 32).toBigInteger(), xy.copyOfRange(32, 64).toBigInteger()), (key as ECPrivateKey).params)
    )

    private fun ByteArray.toBigInteger() = java.math.BigInteger(1, this)

    companion object {
        private val SECURITY = UUID.fromString("340826A1-0000-4884-BCA0-8211D8508034")
        private val GATT_DB = UUID.fromString("340826A1-0002-4884-BCA0-8211D8508034")
        private val PROVISIONING = UUID.fromString("340826A1-0003-4884-BCA0-8211D8508034")
        private val CERTIFICATE = UUID.fromString("340826A1-0004-4884-BCA0-8211D8508034")
        private val AUTHENTICATE = UUID.fromString("340826A1-1003-4884-BCA0-8211D8508034")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val GET_CERTIFICATE = 0x08
        private const val AKE_1 = 1
        private const val AKE_3 = 3
        private const val PROVISION = 7
        private const val FRAGMENT = 233

        fun readCertificate(bytes: ByteArray) =
            CertificateFactory.getInstance("X.509").generateCertificate(bytes.inputStream()) as X509Certificate

        fun readKey(pem: String): PrivateKey = KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString("")))
        )

        private fun commonName(certificate: X509Certificate) =
            Regex("CN=([^,]+)").find(certificate.subjectX500Principal.getName("RFC2253"))!!.groupValues[1]

        private fun xy(key: PublicKey) = (key as ECPublicKey).w.let { unsigned32(it.affineX) + unsigned32(it.affineY) }

        private fun unsigned32(n: java.math.BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private fun ecdh(private: PrivateKey, public: PublicKey) =
            KeyAgreement.getInstance("ECDH").apply { init(private); doPhase(public, true) }.generateSecret()

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun hmac(key: ByteArray, data: ByteArray) =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        private fun int(n: Int) = ByteBuffer.allocate(4).putInt(n).array()

        private fun uuidBytes(uuid: UUID) = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

        private fun tlv(type: Int, value: ByteArray) = byteArrayOf(type.toByte(), value.size.toByte(), (value.size shr 8).toByte()) + value

        private fun compose(opcode: Int, body: ByteArray) = tlv(opcode, body)

        /** The TLVs after a message's 3-byte header, by type (the last of a type wins). */
        private fun tlvList(message: ByteArray): List<Pair<Int, ByteArray>> {
            val list = ArrayList<Pair<Int, ByteArray>>()
            var i = 3
            while (i + 3 <= message.size) {
                val length = (message[i + 1].toInt() and 0xFF) or (message[i + 2].toInt() and 0xFF shl 8)
                list += message[i].toInt() to message.copyOfRange(i + 3, i + 3 + length)
                i += 3 + length
            }
            return list
        }

        private fun tlvs(message: ByteArray) = tlvList(message).toMap()
    }
}
