// Stand-in for a Bluetooth mesh node (stubs/), on Robolectric's Bluetooth shadows. A console line
// `device {"kind":"meshNode",...}` puts one in range (fields in README.md). It advertises every
// 100 ms to the scans that are running, while no GATT connection is up. Unprovisioned, it
// advertises the app's identifier service with its name, and the provisioning service with its
// device UUID and the manufacturer data the app's scan looks for; it offers the provisioning
// service and plays the device's side of provisioning (the PDUs of MeshNativeGatt, the stand-in
// stack). Provisioned, it advertises its node identity (or network ID) on the proxy service,
// offers the proxy service and sends its secure network beacon when the proxy client subscribes.
// As the proxy, it puts the app's network PDUs on the air to every node in range (itself too) and
// brings their answers back. Each node keeps what a real one keeps: network and application keys,
// proxy, beacon, node identity, relay and transmit states, and one vendor model (company 1551,
// model 0x1111, on its primary element) with its key bindings, publication and subscriptions; its
// configuration server answers from that state (the mesh profile's messages), a reset makes it an
// unprovisioned device again, and it prints each vendor message that one of its models takes.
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
import console.MeshNativeGatt.DEVICE_KEY
import console.MeshNativeGatt.NETWORK
import console.MeshNativeGatt.PROVISIONING
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

    /** What provisioning gave the node (or the device line, for one provisioned before): network keys by index. */
    val netKeys = LinkedHashMap<Int, ByteArray>()
    val netKey get() = netKeys.values.firstOrNull()
    var unicastAddress = fields["unicastAddress"] as Int? ?: 0
    var ivIndex = fields["ivIndex"] as Int? ?: 0
    var deviceKey: ByteArray? = null

    /** Advertises its node identity, else its network ID. */
    var nodeIdentity = true

    /** Configuration states: GATT proxy, secure network beacon, relay and its retransmission, network transmit. */
    var proxy = 1
    var beacon = 0
    private var relay = 0
    private var relayRetransmit = 0
    private var networkTransmit = 0

    /** Application keys by index: the index of their network key, and the key. */
    val appKeys = HashMap<Int, Pair<Int, ByteArray>>()
    val models = listOf(Model(0, COMPANY, MODEL))

    class Model(val element: Int, val company: Int, val id: Int) {
        val appKeys = HashSet<Int>()
        /** Publish address, application key index and credential flag, TTL, period, retransmission. */
        var publication = ByteArray(7)
        val subscriptions = LinkedHashSet<Int>()
    }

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
        (fields["netKey"] as String?)?.let { netKeys[fields["keyIndex"] as Int? ?: 0] = Json.hexToBytes(it) }
        (fields["netKeys"] as Map<*, *>?)?.forEach { (index, key) -> netKeys[(index as String).toInt()] = Json.hexToBytes(key as String) }
        inRange += this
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
        if (service === proxyService && type == NETWORK && ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).short.toInt() in netKeys) {
            inRange.toList().forEach { it.heard(message) }
        }
    }

    /** A network PDU on the air: this node takes it if it has the keys and is addressed. */
    private fun heard(pdu: ByteArray) {
        val header = ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN)
        val netKeyIndex = header.short.toInt()
        val source = header.short.toInt()
        val destination = header.short.toInt() and 0xFFFF
        val appKeyIndex = header.short.toInt() and 0xFFFF
        val access = pdu.copyOfRange(8, pdu.size)
        if (netKeyIndex !in netKeys) return
        if (appKeyIndex == DEVICE_KEY && destination == unicastAddress) configuration(netKeyIndex, source, access)
        if (appKeyIndex in appKeys && access.size >= 3 && access[0].toInt() and 0xC0 == 0xC0) {
            val company = (access[1].toInt() and 0xFF) or (access[2].toInt() and 0xFF shl 8)
            if (models.any { it.company == company && appKeyIndex in it.appKeys && (destination == unicastAddress + it.element || destination in it.subscriptions) }) {
                val payload = access.copyOfRange(3, access.size)
                print("meshNode $address vendor message to %04x: opcode %02x company $company".format(destination, access[0].toInt() and 0x3F) +
                    if (payload.isEmpty()) "" else " payload ${Json.bytesToHex(payload)}")
            }
        }
    }

    /** The configuration server: each message changes or reads the node's state, and is answered with its status. */
    private fun configuration(key: Int, source: Int, m: ByteArray) {
        val long = m[0].toInt() and 0x80 != 0
        val opcode = if (long) (m[0].toInt() and 0xFF shl 8) or (m[1].toInt() and 0xFF) else m[0].toInt()
        val p = ByteBuffer.wrap(m, if (long) 2 else 1, m.size - if (long) 2 else 1).slice().order(ByteOrder.LITTLE_ENDIAN)
        val modelId = m.copyOfRange(maxOf(0, m.size - 4), m.size)
        fun reply(statusOpcode: Int, vararg parameters: Byte) = answer(key, source, statusOpcode, parameters)
        fun model(element: Int) = models.find {
            unicastAddress + it.element == element && modelId.contentEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(it.company.toShort()).putShort(it.id.toShort()).array())
        }
        when (opcode) {
            0x8009, 0x800A -> { if (opcode == 0x800A) beacon = p.get().toInt(); reply(0x800B, beacon.toByte()) }
            0x8012, 0x8013 -> { if (opcode == 0x8013) proxy = p.get().toInt(); reply(0x8014, proxy.toByte()) }
            0x8026, 0x8027 -> {
                if (opcode == 0x8027) { relay = p.get().toInt(); relayRetransmit = p.get().toInt() }
                reply(0x8028, relay.toByte(), relayRetransmit.toByte())
            }
            0x8023, 0x8024 -> { if (opcode == 0x8024) networkTransmit = p.get().toInt(); reply(0x8025, networkTransmit.toByte()) }
            0x8008 -> reply(0x02, *compositionData())
            0x8047 -> {
                val index = p.short.toInt()
                if (index in netKeys) nodeIdentity = p.get().toInt() == 1
                reply(0x8048, (if (index in netKeys) 0 else INVALID_NETKEY).toByte(), *u16(index), if (nodeIdentity) 1 else 0)
            }
            0x8049 -> { reply(0x804A); main.postDelayed(::reset, 100) }
            0x00, 0x8000 -> {
                val indexes = ByteArray(3).also { p.get(it) }
                val net = (indexes[0].toInt() and 0xFF) or (indexes[1].toInt() and 0x0F shl 8)
                val app = (indexes[1].toInt() and 0xFF shr 4) or (indexes[2].toInt() and 0xFF shl 4)
                val appKey = if (opcode == 0x00) ByteArray(16).also { p.get(it) } else null
                val status = when {
                    net !in netKeys -> INVALID_NETKEY
                    appKey != null && appKeys[app]?.second?.contentEquals(appKey) == false -> KEY_INDEX_ALREADY_STORED
                    appKey != null -> { appKeys[app] = net to appKey; 0 }
                    else -> { appKeys.remove(app); models.forEach { it.appKeys -= app }; 0 }
                }
                reply(0x8003, status.toByte(), *indexes)
            }
            0x8040, 0x8041 -> {
                val index = p.short.toInt()
                val status = when {
                    opcode == 0x8040 -> { netKeys[index] = ByteArray(16).also { p.get(it) }; 0 }
                    index !in netKeys -> 0
                    netKeys.size == 1 -> CANNOT_REMOVE
                    else -> {
                        netKeys.remove(index)
                        appKeys.entries.removeIf { it.value.first == index }
                        models.forEach { it.appKeys.retainAll(appKeys.keys) }
                        0
                    }
                }
                reply(0x8044, status.toByte(), *u16(index))
            }
            0x803D, 0x803F -> {
                val model = model(p.short.toInt())
                val app = p.short.toInt()
                val status = when {
                    model == null -> INVALID_MODEL
                    app !in appKeys -> INVALID_APPKEY
                    opcode == 0x803D -> { model.appKeys += app; 0 }
                    else -> { model.appKeys -= app; 0 }
                }
                reply(0x803E, status.toByte(), *m.copyOfRange(2, m.size))
            }
            0x03 -> {
                val element = p.short.toInt()
                val settings = ByteArray(7).also { p.get(it) }
                val model = model(element)
                val publishTo = ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN).getShort(0).toInt()
                val status = when {
                    model == null -> INVALID_MODEL
                    publishTo != 0 && (ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN).getShort(2).toInt() and 0xFFF) !in appKeys -> INVALID_APPKEY
                    else -> { model.publication = if (publishTo == 0) ByteArray(7) else settings; 0 }
                }
                reply(0x8019, status.toByte(), *u16(element), *(model?.publication ?: settings), *modelId)
            }
            0x801B, 0x801C, 0x801D -> {
                val element = p.short.toInt()
                val group = if (opcode == 0x801D) 0 else p.short.toInt() and 0xFFFF
                val model = model(element)
                when (opcode) {
                    0x801B -> model?.subscriptions?.add(group)
                    0x801C -> model?.subscriptions?.remove(group)
                    else -> model?.subscriptions?.clear()
                }
                reply(0x801F, (if (model == null) INVALID_MODEL else 0).toByte(), *u16(element), *u16(group), *modelId)
            }
        }
    }

    /** A status message to the app, through the node that is its proxy, under the network key of the request. */
    private fun answer(key: Int, destination: Int, opcode: Int, parameters: ByteArray) {
        val access = (if (opcode < 0x80) byteArrayOf(opcode.toByte()) else byteArrayOf((opcode shr 8).toByte(), opcode.toByte())) + parameters
        val proxyNode = inRange.firstOrNull { it.gatt != null && key in it.netKeys } ?: return
        proxyNode.send(proxyNode.proxyService, NETWORK, MeshNativeGatt.networkPdu(key, unicastAddress, destination, DEVICE_KEY, access))
    }

    /**
     * Page 0: company, product, version, replay list size, features (relay, proxy), then each
     * element: location, SIG models (the configuration server on the primary one), vendor models.
     */
    private fun compositionData(): ByteArray {
        val data = ByteBuffer.allocate(11 + elements * 4 + 2 + models.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        data.put(0).putShort(COMPANY.toShort()).putShort(0).putShort(0).putShort(8).putShort(0x0003)
        for (element in 0 until elements) {
            val own = models.filter { it.element == element }
            data.putShort(0).put(if (element == 0) 1 else 0).put(own.size.toByte())
            if (element == 0) data.putShort(0)
            own.forEach { data.putShort(it.company.toShort()).putShort(it.id.toShort()) }
        }
        return data.array().copyOf(data.position())
    }

    /** A factory reset: the node forgets its network and is an unprovisioned device again. */
    private fun reset() {
        netKeys.clear()
        appKeys.clear()
        unicastAddress = 0
        deviceKey = null
        nodeIdentity = true
        proxy = 1
        beacon = 0
        relay = 0
        relayRetransmit = 0
        networkTransmit = 0
        models.forEach { it.appKeys.clear(); it.publication = ByteArray(7); it.subscriptions.clear() }
        print("meshNode $address reset: ${state()}")
        gatt?.let {
            shadowOf(it).removeDiscoverableService(proxyService)
            offer(provisioningService)
            shadowOf(it).notifyDisconnection(address)
        }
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
                val keyIndex = data.short.toInt()
                data.get()
                ivIndex = data.int
                unicastAddress = data.short.toInt()
                deviceKey = ByteArray(16).also { data.get(it) }
                send(provisioningService, PROVISIONING, byteArrayOf(MeshNativeGatt.COMPLETE.toByte()))
                netKeys[keyIndex] = key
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
        private const val COMPANY = 1551
        private const val MODEL = 0x1111
        /** Status codes of the configuration server. */
        private const val INVALID_MODEL = 0x02
        private const val INVALID_APPKEY = 0x03
        private const val INVALID_NETKEY = 0x04
        private const val KEY_INDEX_ALREADY_STORED = 0x06
        private const val CANNOT_REMOVE = 0x0C

        /** The nodes in range: the air between them. */
        @JvmField
        val inRange = ArrayList<MeshNode>()
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

        private fun uuid16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

        /** 16 bits, little-endian. */
        private fun u16(value: Int) = uuid16(value)
    }
}
