/*
 * Calls BluetoothScannerStreamHandler.processDevices directly, with a real EasyAirBleSdkClient on
 * the Robolectric application. seen() wraps a synthetic advert in an AccessPoint. The test checks
 * what adverts of type 2818 and 2918 do to client.lastScanResults. With no entries they add
 * nothing; with entries under the same addresses, the 2918 advert replaces its entry, while the
 * 2818 advert only renames the entry already there.
 */
package com.rensabex.ble_plugin

import android.bluetooth.BluetoothManager
import android.content.Context
import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint
import com.philips.lighting.easyairble.communication.bluetooth.ble.BluetoothLEDelegator
import com.rensabex.ble_plugin.sdk.EasyAirBleSdkClient
import com.rensabex.ble_plugin.sdk.handler.BluetoothScannerStreamHandler
import console.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BluetoothScannerStreamHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val client = EasyAirBleSdkClient(context)
    private val handler = BluetoothScannerStreamHandler(context, client)

    /** An advert with the type field at bytes 5-6, the cid at 8-9 and a 10-byte name at 13-22. */
    private fun seen(address: String, type: String, cid: String, name: String = ""): AccessPoint {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The fixed prefix occupies bytes 0-4, the type bytes 5-6, 0F byte 7, the cid bytes 8-9
        // and the zeros bytes 10-12. copyOf(10) pads or cuts the name to 10 bytes, so "Kitchen"
        // becomes 7 bytes plus 3 zeros and a longer name would be truncated.
        val advert = Json.hexToBytes("0201060303${type}0F${cid}000000") + name.toByteArray().copyOf(10)
        // Every advert gets rssi -50 and a null second argument.
        return AccessPoint(adapter.getRemoteDevice(address), null, -50, advert, BluetoothLEDelegator(context))
    }

    @Test
    fun infoAndIdentifierAdvertsOnlyRenameEntriesTheScanRegistered() {
        handler.processDevices(linkedSetOf(
            seen("C0:00:00:00:00:03", "2818", "FF0F", "Info"),
            seen("C0:00:00:00:00:04", "2918", "FF0F", "Ident")
        ))
        // With nothing registered, neither advert type creates an entry.
        assertTrue(client.lastScanResults.isEmpty())

        // Entries a scan registered (BlePluginTest scans for them).
        val registered = seen("C0:00:00:00:00:02", "2818", "1628")
        // Entry 01 carries the default 2718 type. Entry 02 is a 2818 advert with cid 1628,
        // matching what BlePluginTest's scan keeps.
        client.lastScanResults["C0:00:00:00:00:01"] = seen("C0:00:00:00:00:01", "2718", "FF0F")
        client.lastScanResults["C0:00:00:00:00:02"] = registered
        val identifier = seen("C0:00:00:00:00:01", "2918", "FF0F", "Kitchen")
        val info = seen("C0:00:00:00:00:02", "2818", "FF0F", "Hall")
        // linkedSetOf keeps insertion order, so the identifier advert is processed before the info
        // advert.
        handler.processDevices(linkedSetOf(identifier, info))
        // The identifier advert takes the entry's place; the info advert renames the entry it finds.
        assertSame(identifier, client.lastScanResults["C0:00:00:00:00:01"])
        assertEquals("Kitchen", identifier.deviceName)
        // The info advert leaves the registered object in place. Only its deviceName changes, to
        // the name written into the info advert's bytes.
        assertSame(registered, client.lastScanResults["C0:00:00:00:00:02"])
        assertEquals("Hall", registered.deviceName)
    }
}
