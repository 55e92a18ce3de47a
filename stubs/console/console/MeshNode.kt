// Stand-in for a Bluetooth mesh node (stubs/), on Robolectric's Bluetooth shadows. A console line
// `device {"kind":"meshNode",...}` puts one in range (fields in README.md). It advertises every
// 100 ms to the scans that are running, while no GATT connection is up. Unprovisioned, it
// advertises the app's identifier service with its name, and the provisioning service with its
// device UUID and the manufacturer data the app's scan looks for; it offers the provisioning
// service and plays the device's side of provisioning (the PDUs of MeshNativeGatt, the stand-in
// stack). Provisioned, it advertises its node identity (or network ID) on the proxy service,
// offers the proxy service and sends its secure network beacon when the proxy client subscribes.
// Its own service has a writable characteristic whose writes it prints.
package console

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.belrinor.bluetoothmesh.adk.internal.util.MeshCrypto
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback.CONNECTION_SERVICE
import console.MeshNativeGatt.BEACON
import console.MeshNativeGatt.PROVISIONING
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

class MeshNode(fields: Map<*, *>, private val adapter: BluetoothAdapter, private val print: (String) -> Unit) {
    val address = fields["address"] as String
    val name = fields["name"] as String? ?: "Mesh node"
    val uuid = Json.hexToBytes(fields["uuid"] as String)
    val elements = fields["elements"] as Int? ?: 1
    private val staticOob = (fields["staticOob"] as String?)?.let { Json.hexToBytes(it).copyOf(16) }
    private val manufacturerData = Json.hexToBytes(fields["manufacturerData"] as String? ?: "0F0622221111")
    private var subscribeFailures = fields["subscribeFailures"] as Int? ?: 0
    private val rssi = fields["rssi"] as Int? ?: -60

    /** What provisioning gave the node (or the device line, for one provisioned before). */
    var netKey = (fields["netKey"] as String?)?.let { Json.hexToBytes(it) }
    var keyIndex = fields["keyIndex"] as Int? ?: 0
    var unicastAddress = fields["unicastAddress"] as Int? ?: 0
    var ivIndex = fields["ivIndex"] as Int? ?: 0
    var deviceKey: ByteArray? = null

    /** Advertises its node identity, else its network ID. */
    var nodeIdentity = true

    private val device = adapter.getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val ownService = service(
        (fields["service"] as String?)?.let { UUID.fromString(it) } ?: CONNECTION_SERVICE.uuid16(IDENTIFIER),
        BluetoothGattCharacteristic(UUID.fromString(fields["characteristic"] as String? ?: OWN_CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    )
    private val provisioningService = meshService(CONNECTION_SERVICE.PROVISIONING)
    private val proxyService = meshService(CONNECTION_SERVICE.PROXY)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val subscribed = HashSet<UUID>()
    private var incoming = MeshNativeGatt.Reassembly()
    private var adverts = 0

    /** The device's side of a provisioning run. */
    private var authMethod = 0
    private var confirmation: ByteArray? = null
    private val random = ByteArray(16)

    /** The line the console prints. */
    val line: String

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        main.post(::advertise)
        line = "meshNode $address $name ${state()}"
    }

    fun state() = netKey?.let { "node $unicastAddress of network ${Json.bytesToHex(MeshCrypto.networkId(it))}" }
        ?: "unprovisioned ${Json.bytesToHex(uuid)}"

    private fun advertise() {
        val scanner = adapter.bluetoothLeScanner
        if (scanner != null && gatt.let { it == null || shadowOf(it).isClosed }) {
            val result = ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos())
            shadowOf(scanner).activeScans.toList()
                .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
        main.postDelayed(::advertise, ADVERTISING_INTERVAL_MS)
    }

    /** Advertising data: flags, 16-bit service UUIDs, then service data, manufacturer data or the name. */
    private fun advert(): ByteArray {
        val flags = ad(0x01, byteArrayOf(0x06))
        val key = netKey
        if (key != null) {
            val identity = if (nodeIdentity) {
                val r = ByteArray(8).also { MeshNativeGatt.random.nextBytes(it) }
                byteArrayOf(1) + MeshCrypto.nodeIdentityHash(key, r, unicastAddress) + r
            } else byteArrayOf(0) + MeshCrypto.networkId(key)
            return flags + ad(0x03, uuid16(PROXY)) + ad(0x16, uuid16(PROXY) + identity)
        }
        return if (adverts++ % 2 == 0) flags + ad(0x03, uuid16(IDENTIFIER)) + ad(0x09, name.toByteArray())
        else flags + ad(0x03, uuid16(UNPROVISIONED) + uuid16(IDENTIFIER)) +
            ad(0x16, uuid16(UNPROVISIONED) + uuid + byteArrayOf(0, 0)) + ad(0xFF, manufacturerData)
    }

    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        app = shadow.gattCallback
        this.gatt = gatt
        subscribed.clear()
        incoming = MeshNativeGatt.Reassembly()
        offer(ownService)
        offer(if (netKey == null) provisioningService else proxyService)
        shadow.setGattCallback(Link(app!!))
        main.post { shadow.notifyConnection(address) }
    }

    private fun offer(service: BluetoothGattService) {
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
    }

    /** Sits between the app's GATT callback and the link, as the node's side of each operation. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt === this@MeshNode.gatt) this@MeshNode.gatt = null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            written(c, c.value)
            app.onCharacteristicWrite(gatt, c, status)
        }

        /** Enabling notifications fails as often as the device line says; the proxy then sends its beacon. */
        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val enable = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            val ok = !enable || subscribeFailures-- <= 0
            if (ok && enable) subscribed += d.characteristic.uuid else subscribed -= d.characteristic.uuid
            if (ok && enable && d.characteristic.service === proxyService) main.post { beacon() }
            app.onDescriptorWrite(gatt, d, if (ok) status else BluetoothGatt.GATT_FAILURE)
        }
    }

    private fun written(c: BluetoothGattCharacteristic, value: ByteArray) {
        if (c.service === ownService) return print("meshNode $address got ${c.uuid} ${Json.bytesToHex(value)}")
        val message = incoming.add(value) ?: return
        val type = incoming.type
        main.post { received(c.service, type, message) }
    }

    private fun received(service: BluetoothGattService, type: Int, message: ByteArray) {
        if (service === provisioningService && type == PROVISIONING && netKey == null) provisioning(message)
    }

    /** The device's side: capabilities, confirmation, then the check of the provisioner's random. */
    private fun provisioning(m: ByteArray) {
        when (m[0].toInt()) {
            MeshNativeGatt.INVITE -> send(provisioningService, PROVISIONING,
                byteArrayOf(MeshNativeGatt.CAPABILITIES.toByte(), elements.toByte(), 0, 1, 0, if (staticOob != null) 1 else 0, 0, 0, 0, 0, 0, 0))
            MeshNativeGatt.START -> authMethod = m[3].toInt()
            MeshNativeGatt.CONFIRMATION -> {
                confirmation = m.copyOfRange(1, 17)
                MeshNativeGatt.random.nextBytes(random)
                send(provisioningService, PROVISIONING, MeshNativeGatt.pdu(MeshNativeGatt.CONFIRMATION, MeshCrypto.cmac(authValue(), random)))
            }
            MeshNativeGatt.RANDOM -> if (MeshCrypto.cmac(authValue(), m.copyOfRange(1, 17)).contentEquals(confirmation)) {
                send(provisioningService, PROVISIONING, MeshNativeGatt.pdu(MeshNativeGatt.RANDOM, random))
            } else {
                print("meshNode $address provisioning failed: confirmation")
                send(provisioningService, PROVISIONING, byteArrayOf(MeshNativeGatt.FAILED.toByte(), 0x04))
            }
            MeshNativeGatt.DATA -> {
                val data = ByteBuffer.wrap(m, 1, 41)
                val key = ByteArray(16).also { data.get(it) }
                keyIndex = data.short.toInt()
                data.get()
                ivIndex = data.int
                unicastAddress = data.short.toInt()
                deviceKey = ByteArray(16).also { data.get(it) }
                send(provisioningService, PROVISIONING, byteArrayOf(MeshNativeGatt.COMPLETE.toByte()))
                netKey = key
                shadowOf(gatt).removeDiscoverableService(provisioningService)
                offer(proxyService)
                print("meshNode $address provisioned: ${state()}")
            }
        }
    }

    private fun authValue() = if (authMethod == 1) staticOob ?: ByteArray(16) else ByteArray(16)

    private fun beacon() {
        val key = netKey ?: return
        send(proxyService, BEACON, MeshNativeGatt.secureNetworkBeacon(key, 0, ivIndex))
    }

    /** Notifies the message on the service's data out, in proxy PDUs, if the app has subscribed. */
    private fun send(service: BluetoothGattService, type: Int, message: ByteArray) {
        val dataOut = service.characteristics[1]
        if (dataOut.uuid !in subscribed) return
        MeshNativeGatt.segments(type, message, MTU).forEach { app!!.onCharacteristicChanged(gatt!!, dataOut, it) }
    }

    private fun meshService(s: CONNECTION_SERVICE) = service(
        s.service,
        BluetoothGattCharacteristic(s.dataIn, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE),
        BluetoothGattCharacteristic(s.dataOut, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
    )

    private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    companion object {
        private const val ADVERTISING_INTERVAL_MS = 100L
        private const val MTU = 23
        private const val IDENTIFIER = 0x1829
        private const val UNPROVISIONED = 0x1827
        private const val PROXY = 0x1828
        private const val OWN_CHARACTERISTIC = "0000ff01-0000-1000-8000-00805f9b34fb"
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

        private fun uuid16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())
    }
}
