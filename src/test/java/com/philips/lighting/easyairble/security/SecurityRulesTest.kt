/*
 * Checks the building blocks of the security layer under Robolectric, using certificates and keys
 * read from TestCertificates. It covers certificate chain validation, composing and parsing the
 * TLV messages of the key exchange, fragmenting long messages, AES-CCM frames with their counters
 * and replay floor, and re-signing a device certificate under a site root. The shared
 * AkeMessageUtility parses certificates and converts hex for every test.
 */
package com.philips.lighting.easyairble.security

import com.philips.lighting.easyairble.security.communication.BleMessageSender
import com.philips.lighting.easyairble.security.communication.FragmentationUtils
import com.philips.lighting.easyairble.security.model.AkeMessage2
import com.philips.lighting.easyairble.security.model.AkeMessage4
import com.philips.lighting.easyairble.security.services.BleSecurityService
import com.philips.lighting.easyairble.security.signing.CertificateFactories
import com.philips.lighting.easyairble.security.signing.SecurityOperations
import com.philips.lighting.easyairble.security.signing.SigningInfo
import com.philips.lighting.easyairble.security.utils.AeadEncryptionDecryption
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility
import com.rensabex.ble_plugin.TestCertificates
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

/** The rules the secure jobs rest on: chain checks, TLV messages, fragments, AES-CCM frames. */
@RunWith(RobolectricTestRunner::class)
class SecurityRulesTest {
    private val utility = AkeMessageUtility()

    /**
     * Fails the test at once with a NullPointerException if the named file does not parse as a
     * certificate.
     */
    private fun certificate(name: String) = utility.getCertificateFromFileContent(TestCertificates.text(name).toByteArray())!!

    @Test
    fun aCertificateChainsOnlyToItsOwnIssuer() {
        val root = certificate("maker-a-root.pem")
        val ca = certificate("maker-a-ca.pem")
        val lamp = certificate("lamp-1.pem")
        assertTrue(utility.validateCertificate(root, ca))
        assertTrue(utility.validateCertificate(ca, lamp))
        // The root signed the CA, not the lamp, so a single check from root to lamp fails. A null
        // issuer fails too.
        assertFalse(utility.validateCertificate(root, lamp))
        assertFalse(utility.validateCertificate(certificate("maker-b-ca.pem"), lamp))
        assertFalse(utility.validateCertificate(null, lamp))
    }

    @Test
    fun composedTlvMessagesParseAsTheAkeMessagesReadThem() {
        val ca = certificate("maker-a-ca.pem")
        val lamp = certificate("lamp-1.pem")
        val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public
        val xy = utility.generate64ByteContentFromPublicKey(ephemeral)
        // Message 2 carries the CA and the device certificate under tag 1, and the ephemeral key's
        // 64-byte X and Y under tag 2.
        val message2 = utility.composeMessage(
            AkeMessage2.OPCODE, utility.createTLV(1, ca.encoded), utility.createTLV(1, lamp.encoded),
            utility.createTLV(2, utility.hexToBytes(xy)!!)
        )
        // Byte 0 is the opcode, and bytes 1 and 2 hold the length of the rest, low byte first. For
        // 600 bytes of TLVs, byte 1 would be 0x58 and byte 2 would be 0x02.
        assertEquals(message2.size - 3, (message2[1].toInt() and 0xFF) or (message2[2].toInt() and 0xFF shl 8))
        val parsed = AkeMessage2(message2, 0)
        assertTrue(parsed.validateAkeMessage(TestCertificates.text("maker-a-root.pem")))
        assertEquals(lamp, parsed.deviceCertificate)
        assertEquals("lamp-1", parsed.idU)
        assertEquals(xy, utility.generate64ByteContentFromPublicKey(parsed.ephemeralPublicU))
        // A fresh parse is checked against the other root file, which the lamp's chain does not
        // reach.
        assertFalse(AkeMessage2(message2, 0).validateAkeMessage(TestCertificates.text("maker-b-root.pem")))

        val tag = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF"
        // Message 4 carries the 32-byte tag under TLV tag 3 and validates against the same hex.
        assertTrue(AkeMessage4(utility.composeMessage(AkeMessage4.OPCODE, utility.createTLV(3, utility.hexToBytes(tag)!!))).validate(tag))
    }

    @Test
    fun longMessagesGoInFragmentsMarkedFirstAndLast() {
        val message = ByteArray(600) { it.toByte() }
        val fragments = FragmentationUtils().fragmentMessage(message, 233)
        // Each fragment holds one header byte and up to 232 bytes, so 600 bytes split into 232,
        // 232 and 136. The headers are 0x40 for the first fragment, 0x01 for index 1, and 0x82,
        // which is the last flag 0x80 plus index 2.
        assertEquals(listOf(0x40, 0x01, 0x82), fragments.map { it[0].toInt() and 0xFF })
        assertArrayEquals(message, fragments.flatMap { it.drop(1) }.toByteArray())
        // A message that fills its fragments exactly ends on a full last fragment.
        assertEquals(listOf(0x40, 0x81), FragmentationUtils().fragmentMessage(ByteArray(464), 233).map { it[0].toInt() and 0xFF })
        // One byte fits in one fragment, which is first and last at once: 0x40 plus 0x80.
        assertEquals(listOf(0xC0), FragmentationUtils().fragmentMessage(ByteArray(1), 233).map { it[0].toInt() and 0xFF })
    }

    @Test
    fun aeadFramesRoundTripAndAWrongTagFails() {
        BleSecurityService() // installs the provider of AES/CCM, as every secure connection does
        val aead = AeadEncryptionDecryption()
        val key = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F"
        val nonce = "A0A1A2A3A4A5A6A7"
        val service = "340826A1-0000-4884-BCA0-8211D8508034"
        val characteristic = "932c32bd-0003-47a2-835a-a8d455b859dd"
        val frame = aead.createEncryptedMessage(5, key, nonce, "3FA0", service, characteristic, 0)
        // The hex frame is 13 bytes: 3 ahead of the two-byte payload 3FA0 and 8 after it.
        assertEquals(3 + 2 + 8, frame.length / 2)
        // The counter bytes taken from the frame read back as the 5 it was built with.
        assertEquals(5, aead.calculateCounter(aead.getCounterBytes(utility.hexToBytes(frame))))
        assertEquals("3FA0", aead.createDecryptedMessage(key, nonce, frame, service, characteristic, 0))
        // Changing the last byte of the frame breaks its tag, so decryption gives null.
        val wrongTag = frame.dropLast(2) + (if (frame.endsWith("00")) "01" else "00")
        assertNull(aead.createDecryptedMessage(key, nonce, wrongTag, service, characteristic, 0))
        // The other direction's nonce does not open the frame either.
        assertNull(aead.createDecryptedMessage(key, nonce, frame, service, characteristic, 1))

        // The session's replay floor: a frame that fails its tag does not raise it; a repeated counter is refused.
        val sender = BleMessageSender(null).apply { akeSessionKey = key; akeNonce = nonce }
        val reply = utility.hexToBytes(aead.createEncryptedMessage(5, key, nonce, "3FA0", service, characteristic, 1))!!
        // This frame is built with another nonce, so it fails its tag despite its high counter of
        // 0x0F0000.
        val forged = utility.hexToBytes(aead.createEncryptedMessage(0x0F0000, key, "B0B1B2B3B4B5B6B7", "3FA0", service, characteristic, 1))!!
        assertNull(sender.getDecryptedData(forged, service, characteristic))
        // The genuine reply with counter 5 is still accepted, which shows the forged frame did not
        // raise the floor. The same reply sent a second time is refused.
        assertEquals("3FA0", utility.bytesToHex(sender.getDecryptedData(reply, service, characteristic)))
        assertNull(sender.getDecryptedData(reply, service, characteristic))
    }

    @Test
    fun reSigningForTheSiteDropsTheOldKeyIdentifiersAndTakesACertificateWithoutExtensions() {
        val site = SigningInfo(certificate("site-root.pem"), utility.getPrivateKey(TestCertificates.text("site-root.key"))!!)
        val lamp = certificate("lamp-1.pem")
        val device = CertificateFactories.device(SecurityOperations(), lamp, site)
        assertTrue(utility.validateCertificate(site.certificate, device))
        assertNotNull(lamp.getExtensionValue("2.5.29.35"))
        assertNull(device.getExtensionValue("2.5.29.35"))
        // lamp-5's certificate is version 1.
        assertTrue(utility.validateCertificate(site.certificate, CertificateFactories.device(SecurityOperations(), certificate("lamp-5.pem"), site)))
    }
}
