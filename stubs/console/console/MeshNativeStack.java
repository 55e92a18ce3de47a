// Stand-in for the native mesh stack ble_mesh_lib (stubs/): Robolectric shadows of the adk_low
// *Native classes (adk_low is in instrumentedPackages, see robolectric.properties), which keep the
// stack's state in memory as the library would: its network and application key tables, this
// device's address, the IV index and IV update state, the sequence number, and the application
// keys of the local models. Natives not shadowed here do nothing.
package console;

import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.MemoryConfig;
import com.belrinor.bluetoothmesh.adk_low.Model;
import com.belrinor.bluetoothmesh.adk_low.ProvisionerConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MeshNativeStack {
    static final int INVALID_PARAMETER = 0x0180;
    static final int NOT_FOUND = 0x0181;
    static final int ALREADY_EXISTS = 0x0182;
    static final int NO_MEMORY = 0x0183;
    static final int BUSY = 0x0184;
    static final int NET = 0;

    static MemoryConfig memory = new MemoryConfig();
    static final Map<Integer, byte[]> netKeys = new TreeMap<>();
    static final Map<Integer, byte[]> appKeys = new TreeMap<>();
    /** Application key index to the index of the network key it is bound to. */
    static final Map<Integer, Integer> appKeyNetKey = new HashMap<>();
    /** Local model ("element/vendor/model") to its application key indexes. */
    static final Map<String, Set<Integer>> modelAppKeys = new HashMap<>();
    static int address;
    static int ivIndex;
    /** 0 normal operation, 1 IV update in progress. */
    static int ivUpdateState;
    static boolean ivTestMode;
    static boolean ivRecovery;
    static int sequenceNumber;

    /** The stack starts empty, as the library does when it is loaded. */
    static void reset() {
        memory = new MemoryConfig();
        netKeys.clear();
        appKeys.clear();
        appKeyNetKey.clear();
        modelAppKeys.clear();
        address = 0;
        ivIndex = 0;
        ivUpdateState = 0;
        ivTestMode = false;
        ivRecovery = false;
        sequenceNumber = 0;
        MeshNativeGatt.reset();
        MeshNode.inRange.clear();
    }

    static String key(Model model) {
        return model.getElementIndex() + "/" + model.getVendorId() + "/" + model.getModelId();
    }

    static void check(boolean ok, int code, String message) throws ApiException {
        if (!ok) {
            throw new ApiException(code, message);
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.MeshNative", isInAndroidSdk = false)
    public static class ShadowMeshNative {
        @Implementation
        protected static void init_mesh_dcd(byte[] dcd) {
            reset();
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.ProvisionerNative", isInAndroidSdk = false)
    public static class ShadowProvisionerNative {
        @Implementation
        protected static int mesh_provisioner_init(ProvisionerConfig config) {
            memory = config.getMemoryConfig();
            address = 1;
            return 1;
        }
    }

    @Implements(className = "com.belrinor.bluetoothmesh.adk_low.StackNative", isInAndroidSdk = false)
    public static class ShadowStackNative {
        @Implementation
        protected static void mesh_stack_net_key_add(int index, byte[] key) throws ApiException {
            check(key != null && key.length == 16, INVALID_PARAMETER, "A key has 16 bytes");
            check(!netKeys.containsKey(index), ALREADY_EXISTS, "Network key " + index + " exists");
            check(netKeys.size() < memory.getMaxNetKeys(), NO_MEMORY, "No room for another network key");
            netKeys.put(index, key);
        }

        @Implementation
        protected static void mesh_stack_app_key_add(int index, int netKeyIndex, byte[] key) throws ApiException {
            check(key != null && key.length == 16, INVALID_PARAMETER, "A key has 16 bytes");
            check(netKeys.containsKey(netKeyIndex), NOT_FOUND, "No network key " + netKeyIndex);
            check(!appKeys.containsKey(index), ALREADY_EXISTS, "Application key " + index + " exists");
            check(appKeys.size() < memory.getMaxAppKeys(), NO_MEMORY, "No room for another application key");
            appKeys.put(index, key);
            appKeyNetKey.put(index, netKeyIndex);
        }

        /** Deleting a network key deletes the application keys bound to it. */
        @Implementation
        protected static void mesh_stack_key_delete(int type, int index) throws ApiException {
            if (type == NET) {
                check(netKeys.remove(index) != null, NOT_FOUND, "No network key " + index);
                appKeyNetKey.entrySet().removeIf(e -> e.getValue() == index && appKeys.remove(e.getKey()) != null);
            } else {
                check(appKeys.remove(index) != null, NOT_FOUND, "No application key " + index);
                appKeyNetKey.remove(index);
            }
            for (Set<Integer> keys : modelAppKeys.values()) {
                keys.retainAll(appKeys.keySet());
            }
        }

        @Implementation
        protected static int mesh_stack_key_count(int type) {
            return type == NET ? netKeys.size() : appKeys.size();
        }

        @Implementation
        protected static int mesh_stack_element_addr(int elementIndex) {
            return address + elementIndex;
        }

        @Implementation
        protected static void mesh_stack_set_address(int unicastAddress) throws ApiException {
            check(unicastAddress > 0 && unicastAddress <= 0x7FFF, INVALID_PARAMETER, "Not a unicast address: " + unicastAddress);
            address = unicastAddress;
        }

        @Implementation
        protected static int mesh_stack_iv_index_get() {
            return ivIndex;
        }

        @Implementation
        protected static void mesh_stack_iv_index_set(int index) {
            ivIndex = index;
            ivUpdateState = 0;
        }

        /** A new IV update waits for the running one to end; in test mode it ends at once. */
        @Implementation
        protected static void mesh_stack_iv_update_request() throws ApiException {
            check(ivUpdateState == 0, BUSY, "An IV update is in progress");
            ivIndex++;
            ivUpdateState = ivTestMode ? 0 : 1;
        }

        @Implementation
        protected static int mesh_stack_iv_update_state() {
            return ivUpdateState;
        }

        @Implementation
        protected static void mesh_stack_iv_test_mode_set(boolean enabled) {
            ivTestMode = enabled;
        }

        @Implementation
        protected static void mesh_stack_iv_recovery_set(boolean enabled) {
            ivRecovery = enabled;
        }

        @Implementation
        protected static boolean mesh_stack_iv_recovery_get() {
            return ivRecovery;
        }

        @Implementation
        protected static int mesh_stack_seq_get() {
            return sequenceNumber;
        }

        @Implementation
        protected static void mesh_stack_seq_set(int sequence) throws ApiException {
            check(sequence >= 0 && sequence <= 0xFFFFFF, INVALID_PARAMETER, "Sequence numbers have 24 bits");
            sequenceNumber = sequence;
        }

        @Implementation
        protected static void mesh_stack_model_bind_appkey(Model model, int appKeyIndex) throws ApiException {
            check(appKeys.containsKey(appKeyIndex), NOT_FOUND, "No application key " + appKeyIndex);
            modelAppKeys.computeIfAbsent(key(model), k -> new HashSet<>()).add(appKeyIndex);
        }
    }
}
