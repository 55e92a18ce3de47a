/*
 * Tests the plugin's secure modes through BleSession, using certificates and keys made by
 * TestCertificates. inRange loads all seven certificate entries, puts each named lamp in range
 * with its own certificate, intermediate and key, and scans. Each test then connects with a
 * secureCommunicationType (2 or 3) and checks the printed lines. The lines show which session was
 * run (claiming or operational), whether the link stayed up, and what the luminaire received in
 * plaintext.
 */
package com.rensabex.ble_plugin

import com.rensabex.ble_plugin.BleSession.Companion.CONNECTION
import com.rensabex.ble_plugin.BleSession.Companion.DIM
import com.rensabex.ble_plugin.TestCertificates.path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BlePluginSecurityTest {
    private val ble = BleSession()

    /**
     * Builds one console line that maps each of the seven keys to an object whose "$file" field
     * holds the path. The ${'$'} writes a literal dollar sign. omit drops the entry with that key,
     * so omit = "SiteRootPrivateKey" leaves six entries. The default "" matches no key, so all
     * seven stay.
     */
    private fun certificates(omit: String = "") = listOf(
        "AppClaimingCertificate" to "app.pem", "AppClaimingPrivateKey" to "app.key",
        "DeviceManufacturerRootCertificate" to "maker-a-root.pem", "SiteRootCertificate" to "site-root.pem",
        "SiteRootPrivateKey" to "site-root.key", "UserOperationalCertificate" to "user.pem",
        "UserOperationalPrivateKey" to "user.key"
    ).filter { it.first != omit }.joinToString(",", "call ble_plugin initSecurityCertificates {", "}") { (key, file) ->
        """"$key":{"${'$'}file":"${path(file)}"}"""
    }

    /** Unclaimed luminaires in range, with their manufacturer's chain, and scanned. */
    private fun inRange(vararg lamps: String) {
        // The certificates line runs before any lamp is added or scanned, so the trust chain is
        // already loaded when a connection starts.
        ble.run("call ble_plugin initBluetoothManager", certificates())
        // lamp-2 alone gets maker-b-ca.pem as its intermediate. Every other lamp gets
        // maker-a-ca.pem, which sits under the configured maker-a-root.pem, so lamp-2 is the one
        // the claiming test expects to be refused.
        lamps.forEach { lamp ->
            ble.luminaire(ADDRESS.getValue(lamp),
                extra = ""","certificate":"${path("$lamp.pem")}","intermediate":"${path(if (lamp == "lamp-2") "maker-b-ca.pem" else "maker-a-ca.pem")}","privateKey":"${path("$lamp.key")}"""")
        }
        // A scan is needed before connecting: BlePluginTest shows that an address no scan saw
        // never connects.
        ble.scanBriefly()
    }

    private fun connected(address: String) = """event $CONNECTION {"isConnected":true,"macAddress":"$address"}"""

    @Test
    fun certificatesAreSetWhenEveryValueIsGiven() {
        // Leaving out a single key makes the whole call fail with UNIDENTIFIED_JSON. The full set
        // then replies true, so the first failure does not block a later complete call.
        assertEquals("error UNIDENTIFIED_JSON JSON data not identified", ble.run(certificates(omit = "SiteRootPrivateKey")).last())
        assertEquals("reply ble_plugin initSecurityCertificates true", ble.run(certificates()).last())
    }

    @Test
    fun claimingAkeAcceptsOnlyALuminaireUnderTheManufacturerRoot() {
        inRange("lamp-1", "lamp-2")
        ble.run("""call ble_plugin enableLogging {"isLogEnabled":true,"logDirectory":"ble"}""")
        // Type 2 on an unclaimed lamp with a valid chain runs the claiming session. connect
        // returns the lines printed during its 3000 ms wait.
        val claimed = ble.connect(ADDRESS.getValue("lamp-1"), 2)
        assertTrue(claimed.containsAll(listOf("luminaire C0:00:00:00:00:11 session claiming", connected("C0:00:00:00:00:11"))))

        val refused = ble.connect(ADDRESS.getValue("lamp-2"), 2)
        // For lamp-2 the link is reported down and the luminaire disconnects. No session line for
        // its address is printed, so the handshake never got that far.
        assertTrue(refused.contains("""event $CONNECTION {"isConnected":false,"macAddress":"C0:00:00:00:00:12"}"""))
        assertTrue(refused.contains("luminaire C0:00:00:00:00:12 disconnected"))
        assertTrue(refused.none { it.contains("C0:00:00:00:00:12 session") })
        // The wait gives the file logger time to write before the log folder is read. The folder
        // must hold exactly one file, and that file must contain the security error code.
        ble.run("wait 400")
        val log = File(ble.console.context.getExternalFilesDirs("Documents")[0], "ble").listFiles()!!.single()
        assertTrue(log.readText().contains("BLE security error 7005"))
    }

    @Test
    fun secureWritesAndReadsCarryPlaintextOverTheSession() {
        inRange("lamp-1")
        ble.connect(ADDRESS.getValue("lamp-1"), 2)
        val written = ble.write("C0:00:00:00:00:11", DIM, "3fa0")
        assertTrue(written.contains("luminaire C0:00:00:00:00:11 got $DIM 3fa0"))
        // The write event reports the bytes that went over the air: the encrypted frame.
        assertFalse(written.single { it.startsWith("event") }.contains("\"3fa0\""))
        assertTrue(ble.read("C0:00:00:00:00:11", DIM).single { it.startsWith("event") }.endsWith(""""value":{"${'$'}bytes":"3fa0"}}"""))
    }

    @Test
    fun provisioningClaimsTheLuminaireForTheSiteAndOperationalAkeFollows() {
        inRange("lamp-3")
        val provisioned = ble.connect(ADDRESS.getValue("lamp-3"), 3)
        assertTrue(provisioned.contains(connected("C0:00:00:00:00:13")))
        val issuer = ble.console.luminaires.getValue("C0:00:00:00:00:13").operationalCertificate!!.issuerX500Principal.name
        assertEquals("CN=Site Root,O=Site", issuer)
        // Connecting again with type 2 now runs the operational session rather than claiming,
        // because the lamp holds a site-issued certificate.
        val again = ble.connect(ADDRESS.getValue("lamp-3"), 2)
        assertTrue(again.containsAll(listOf("luminaire C0:00:00:00:00:13 session operational", connected("C0:00:00:00:00:13"))))
    }

    companion object {
        /**
         * Lamp names double as the file stems of their certificates and keys. getValue throws on a
         * name that is not listed here.
         */
        private val ADDRESS = mapOf(
            "lamp-1" to "C0:00:00:00:00:11", "lamp-2" to "C0:00:00:00:00:12",
            "lamp-3" to "C0:00:00:00:00:13"
        )
    }
}
