// Stand-in for the GATT side of the native mesh stack ble_mesh_lib (stubs/): Robolectric shadows
// of the adk_low ConnectionNative, DeviceProvisionerNative, ProxyNative, ConfigurationClientNative
// and VendorClientNative classes. Over the platform's bearer (ConnectionCallback: connect, send,
// close, MTU) it runs what a real stack runs there: proxy PDUs with segmentation, provisioning
// (PB-GATT), the proxy connection and the messages to the nodes through it. The PDUs are the
// bearer's own (SAR and type byte, provisioning PDU types, secure network beacons); provisioning
// leaves out the public key exchange and the encryption of its data, and carries the device key in
// its data, an agreement with the stand-in MeshNode. So do network PDUs: unencrypted, they carry
// the network key index, source, destination and application key index (DEVICE_KEY for the device
// key), little-endian, then the access message (opcode, parameters).
package console;

import android.os.Handler;
import android.os.Looper;

import com.belrinor.bluetoothmesh.adk.internal.util.MeshCrypto;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.ConfigurationClientCallback;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback.CONNECTION_SERVICE;
import com.belrinor.bluetoothmesh.adk_low.DeviceProvisionerCallback;
import com.belrinor.bluetoothmesh.adk_low.Model;
import com.belrinor.bluetoothmesh.adk_low.callback.ProxyConnectCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * All state is static and shared by the shadow classes, and reset clears the maps and callbacks
 * between runs. setConnectionCallback has to come first, because every connect, send and close
 * goes through platform. mesh_prov_provision and mesh_proxy_gatt_connect attach work to the
 * Session for a GATT handle and post a connect. Incoming data is joined by Reassembly and routed
 * by received: provisioning PDUs drive the provisioner steps, the first authentic beacon opens a
 * proxy handle, and device-key messages to this node reach the configuration client. Outgoing
 * messages take the first open proxy and are cut by segments; with an MTU of 23, a 45-byte message
 * gives parts of 19, 19 and 7 bytes.
 */
public class MeshNativeGatt {
    /** Proxy PDU types. */
    static final int NETWORK = 0, BEACON = 1, PROVISIONING = 3;
    /** Provisioning PDU types. */
    static final int INVITE = 0, CAPABILITIES = 1, START = 2, CONFIRMATION = 5, RANDOM = 6, DATA = 7, COMPLETE = 8, FAILED = 9;
    static final int SECURE_NETWORK_BEACON = 1;
    static final int DEVICE_KEY = 0xFFFF;
    static final SecureRandom random = new SecureRandom();

    static ConnectionCallback platform;
    static ConfigurationClientCallback configurationClient;
    /** The bearer connections, by GATT handle. */
    static final Map<Integer, Session> sessions = new HashMap<>();
    /** GATT handles of the open proxies, by proxy handle. */
    static final Map<Long, Integer> proxies = new HashMap<>();
    static long lastProxyHandle;

    static void reset() {
        platform = null;
        configurationClient = null;
        sessions.clear();
        proxies.clear();
    }

    /** One GATT bearer connection and what runs on it. */
    static class Session {
        final int handle;
        final Reassembly incoming = new Reassembly();
        Provisioning provisioning;
        ProxyConnectCallback proxyCallback;
        long proxyHandle = -1;

        Session(int handle) {
            this.handle = handle;
        }
    }

    static class Provisioning {
        final byte[] uuid;
        final int netKeyIndex;
        final DeviceProvisionerCallback callback;
        final byte[] random = new byte[16];
        byte[] authValue;
        int elements;
        int address;
        byte[] deviceKey;

        Provisioning(byte[] uuid, int netKeyIndex, DeviceProvisionerCallback callback) {
            this.uuid = uuid;
            this.netKeyIndex = netKeyIndex;
            this.callback = callback;
            MeshNativeGatt.random.nextBytes(random);
        }
    }

    static Session session(int handle) {
        return sessions.computeIfAbsent(handle, Session::new);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A message as proxy PDUs of at most MTU - 3 bytes: SAR and type, then a part of the message. */
    static List<byte[]> segments(int type, byte[] message, int mtu) {
        int size = mtu - 4;
        int count = Math.max(1, (message.length + size - 1) / size);
        List<byte[]> pdus = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int sar = count == 1 ? 0 : i == 0 ? 1 : i == count - 1 ? 3 : 2;
            byte[] part = Arrays.copyOfRange(message, i * size, Math.min(message.length, (i + 1) * size));
            pdus.add(ByteBuffer.allocate(part.length + 1).put((byte) (sar << 6 | type)).put(part).array());
        }
        return pdus;
    }

    /** Joins proxy PDUs into messages. */
    static class Reassembly {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int type;

        /** The message this PDU completes, else null. */
        byte[] add(byte[] pdu) {
            int sar = (pdu[0] & 0xFF) >> 6;
            type = pdu[0] & 0x3F;
            if (sar <= 1) {
                buffer.reset();
            }
            buffer.write(pdu, 1, pdu.length - 1);
            return sar == 0 || sar == 3 ? buffer.toByteArray() : null;
        }
    }

    /**
     * The secure network beacon of a network key: flags, network ID, IV index, then the first 8
     * bytes of their CMAC under the beacon key.
     */
    static byte[] secureNetworkBeacon(byte[] netKey, int flags, int ivIndex) {
        byte[] signed = ByteBuffer.allocate(13).put((byte) flags).put(MeshCrypto.networkId(netKey)).putInt(ivIndex).array();
        return ByteBuffer.allocate(22).put((byte) SECURE_NETWORK_BEACON).put(signed)
                .put(MeshCrypto.cmac(MeshCrypto.k1(netKey, MeshCrypto.s1("nkbk"), MeshCrypto.ID128), signed), 0, 8).array();
    }

    static void send(Session session, int type, byte[] message) {
        for (byte[] pdu : segments(type, message, platform.mesh_platform_gatt_mtu(session.handle))) {
            platform.mesh_platform_gatt_send(session.handle, pdu);
        }
    }

    static void received(Session session, int type, byte[] message) {
        if (type == PROVISIONING && session.provisioning != null) {
            provisioning(session, session.provisioning, message);
        } else if (type == BEACON && session.proxyCallback != null && message[0] == SECURE_NETWORK_BEACON) {
            beacon(session, message);
        } else if (type == NETWORK && session.proxyHandle >= 0) {
            ByteBuffer pdu = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            if (MeshNativeStack.netKeys.containsKey((int) pdu.getShort(0)) && pdu.getShort(4) == MeshNativeStack.address
                    && (pdu.getShort(6) & 0xFFFF) == DEVICE_KEY && configurationClient != null) {
                configurationClient.status(pdu.getShort(2), Arrays.copyOfRange(message, 8, message.length));
            }
        }
    }

    static byte[] networkPdu(int netKeyIndex, int source, int destination, int appKeyIndex, byte[] access) {
        return ByteBuffer.allocate(8 + access.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) netKeyIndex)
                .putShort((short) source).putShort((short) destination).putShort((short) appKeyIndex).put(access).array();
    }

    /** A message from this device, through the open proxy; each counts in the sequence number. */
    static void network(int netKeyIndex, int destination, int appKeyIndex, byte[] access) throws ApiException {
        MeshNativeStack.check(MeshNativeStack.netKeys.containsKey(netKeyIndex), MeshNativeStack.NOT_FOUND, "No network key " + netKeyIndex);
        Session session = proxies.values().stream().map(sessions::get).findFirst().orElse(null);
        MeshNativeStack.check(session != null, MeshNativeStack.NOT_FOUND, "No proxy connection");
        MeshNativeStack.sequenceNumber++;
        byte[] pdu = networkPdu(netKeyIndex, MeshNativeStack.address, destination, appKeyIndex, access);
        post(() -> send(session, NETWORK, pdu));
    }

    /** The provisioner's side, one step per PDU from the device. */
    static void provisioning(Session session, Provisioning p, byte[] m) {
        switch (m[0]) {
            case CAPABILITIES:
                p.elements = m[1];
                if (m[5] != 0) {
                    p.callback.staticOobRequest(session.handle, p.uuid);
                }
                send(session, PROVISIONING, new byte[]{START, 0, 0, (byte) (p.authValue != null ? 1 : 0), 0, 0});
                send(session, PROVISIONING, pdu(CONFIRMATION, MeshCrypto.cmac(authValue(p.authValue), p.random)));
                break;
            case CONFIRMATION:
                send(session, PROVISIONING, pdu(RANDOM, p.random));
                break;
            case RANDOM:
                p.address = p.callback.addressRequest(session.handle, p.uuid, p.elements);
                if (p.address == 0) {
                    ended(session, () -> p.callback.failed(session.handle, p.uuid, 0x08));
                    return;
                }
                p.deviceKey = new byte[16];
                random.nextBytes(p.deviceKey);
                int flags = MeshNativeStack.ivUpdateState == 1 ? 0x02 : 0;
                send(session, PROVISIONING, pdu(DATA, ByteBuffer.allocate(41).put(MeshNativeStack.netKeys.get(p.netKeyIndex))
                        .putShort((short) p.netKeyIndex).put((byte) flags).putInt(MeshNativeStack.ivIndex)
                        .putShort((short) p.address).put(p.deviceKey).array()));
                break;
            case COMPLETE:
                ended(session, () -> p.callback.provisioned(session.handle, p.uuid, p.address, p.elements, p.deviceKey));
                break;
            case FAILED:
                ended(session, () -> p.callback.failed(session.handle, p.uuid, m[1]));
                break;
            default:
                break;
        }
    }

    /** Provisioning is over: the stack says so, then closes the bearer. */
    static void ended(Session session, Runnable report) {
        session.provisioning = null;
        report.run();
        platform.mesh_platform_gatt_close(session.handle);
    }

    static byte[] authValue(byte[] authValue) {
        return authValue != null ? authValue : new byte[16];
    }

    static byte[] pdu(int type, byte[] parameters) {
        return ByteBuffer.allocate(parameters.length + 1).put((byte) type).put(parameters).array();
    }

    /**
     * A proxy's beacon: the first of a known, authentic network opens the proxy; one the stack
     * cannot read fails it.
     */
    static void beacon(Session session, byte[] m) {
        ByteBuffer beacon = ByteBuffer.wrap(m);
        int flags = m[1];
        int ivIndex = beacon.getInt(10);
        for (Map.Entry<Integer, byte[]> key : MeshNativeStack.netKeys.entrySet()) {
            if (Arrays.equals(m, secureNetworkBeacon(key.getValue(), flags, ivIndex))) {
                if (session.proxyHandle < 0) {
                    session.proxyHandle = ++lastProxyHandle;
                    proxies.put(session.proxyHandle, session.handle);
                    session.proxyCallback.connected(session.handle, session.proxyHandle);
                }
                session.proxyCallback.beacon(session.proxyHandle, key.getKey(), (flags & 1) != 0, (flags & 2) != 0, ivIndex);
                return;
            }
        }
        if (session.proxyHandle < 0) {
            ProxyConnectCallback callback = session.proxyCallback;
            session.proxyCallback = null;
            callback.failed(session.handle, MeshNativeStack.NOT_FOUND);
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.ConnectionNative", isInAndroidSdk = false)
    public static class ShadowConnectionNative {
        @Implementation
        protected static void setConnectionCallback(ConnectionCallback callback) {
            platform = callback;
        }

        /** The bearer is open: provisioning begins with its invite; a proxy sends its beacon first. */
        @Implementation
        protected static void mesh_connection_opened(int handle) {
            Session session = session(handle);
            post(() -> {
                if (session.provisioning != null) {
                    send(session, PROVISIONING, new byte[]{INVITE, 0});
                }
            });
        }

        @Implementation
        protected static void mesh_connection_closed(int handle) {
            Session session = sessions.remove(handle);
            if (session != null) {
                proxies.remove(session.proxyHandle);
                Provisioning p = session.provisioning;
                if (p != null) {
                    post(() -> p.callback.failed(handle, p.uuid, 0x07));
                }
            }
        }

        @Implementation
        protected static void mesh_connection_data_received(int handle, byte[] data) {
            Session session = sessions.get(handle);
            byte[] message = session == null ? null : session.incoming.add(data);
            if (message != null) {
                int type = session.incoming.type;
                post(() -> received(session, type, message));
            }
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.DeviceProvisionerNative", isInAndroidSdk = false)
    public static class ShadowDeviceProvisionerNative {
        @Implementation
        protected static void mesh_prov_provision(int handle, byte[] uuid, int netKeyIndex, DeviceProvisionerCallback callback)
                throws ApiException {
            MeshNativeStack.check(MeshNativeStack.netKeys.containsKey(netKeyIndex), MeshNativeStack.NOT_FOUND, "No network key " + netKeyIndex);
            MeshNativeStack.check(uuid != null && uuid.length == 16, MeshNativeStack.INVALID_PARAMETER, "A device UUID has 16 bytes");
            session(handle).provisioning = new Provisioning(uuid, netKeyIndex, callback);
            post(() -> platform.mesh_platform_gatt_connect(handle, CONNECTION_SERVICE.PROVISIONING));
        }

        /** Static OOB data: up to 16 bytes, zero-padded to the authentication value. */
        @Implementation
        protected static void mesh_prov_auth_data(int handle, byte[] authData) throws ApiException {
            Session session = sessions.get(handle);
            MeshNativeStack.check(session != null && session.provisioning != null, MeshNativeStack.NOT_FOUND, "No provisioning on " + handle);
            MeshNativeStack.check(authData.length <= 16, MeshNativeStack.INVALID_PARAMETER, "Static OOB data has at most 16 bytes");
            session.provisioning.authValue = Arrays.copyOf(authData, 16);
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.ProxyNative", isInAndroidSdk = false)
    public static class ShadowProxyNative {
        @Implementation
        protected static void mesh_proxy_gatt_connect(int handle, ProxyConnectCallback callback) {
            session(handle).proxyCallback = callback;
            post(() -> platform.mesh_platform_gatt_connect(handle, CONNECTION_SERVICE.PROXY));
        }

        @Implementation
        protected static void mesh_proxy_gatt_close(long proxyHandle) throws ApiException {
            Integer handle = proxies.remove(proxyHandle);
            MeshNativeStack.check(handle != null, MeshNativeStack.NOT_FOUND, "No proxy " + proxyHandle);
            post(() -> platform.mesh_platform_gatt_close(handle));
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.ConfigurationClientNative", isInAndroidSdk = false)
    public static class ShadowConfigurationClientNative {
        @Implementation
        protected static void setCallback(ConfigurationClientCallback callback) {
            configurationClient = callback;
        }

        @Implementation
        protected static void mesh_config_client_send(int netKeyIndex, int address, byte[] message) throws ApiException {
            network(netKeyIndex, address, DEVICE_KEY, message);
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.VendorClientNative", isInAndroidSdk = false)
    public static class ShadowVendorClientNative {
        @Implementation
        protected static void mesh_vendor_model_send(Model model, int address, int appKeyIndex, byte[] message) throws ApiException {
            MeshNativeStack.check(MeshNativeStack.modelAppKeys.getOrDefault(MeshNativeStack.key(model), new HashSet<>()).contains(appKeyIndex),
                    MeshNativeStack.NOT_FOUND, "The model is not bound to application key " + appKeyIndex);
            network(MeshNativeStack.appKeyNetKey.get(appKeyIndex), address, appKeyIndex, message);
        }
    }
}
