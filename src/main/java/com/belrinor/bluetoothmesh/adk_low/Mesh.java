package com.belrinor.bluetoothmesh.adk_low;

import android.util.Log;

/**
 * <h1>Main entry point for BT mesh stack</h1>
 * <br><br>
 * <p><b>BT mesh stack</b> consists of:</p>
 * <ul>
 * <li>{@link Pool}</li>
 * <li>{@link Proxy}</li>
 * <li>{@link Stack}</li>
 * <li>{@link Provisioner}</li>
 * </ul>
 * <br><br>
 * <h2>Usage</h2>
 * <ol>
 * <li>Create instance of Mesh</li>
 * <li>Use {@link #add_vendor_models} to set vendor models and {@link Mesh#init_mesh} to load BT Mesh stack</li>
 * <li>Get instance of {@link Pool}, {@link Proxy}, {@link Stack} or {@link Provisioner} from Mesh instance.</li>
 * </ol>
 */
public class Mesh {
    /**
     * Log tag carries the ADK version, and Proxy logs under it too, so every log line from this
     * library names the stack build.
     */
    static public final String TAG = String.format("BTMeshLow(%s)", BuildConfig.ADK_VERSION);
    private static final int UINT16_MAX = 0xFFFF;

    /**
     * Created once per Mesh and returned as-is by the getters; the create* methods below build a
     * new object on every call instead.
     */
    private final Pool pool = new Pool();
    private final Proxy proxy = new Proxy();
    private final Provisioner provisioner = new Provisioner();
    private final Stack stack = new Stack();
    private final ConfigurationClient configurationClient = new ConfigurationClient();
    private final VendorClient vendorClient = new VendorClient();
    private final ProvisionerConfig provisionerConfig = new ProvisionerConfig();

    /**
     * Handle returned by mesh_provisioner_init, kept so deinit_mesh releases the same node; it
     * stays 0 until init_mesh runs.
     */
    private int node_handle;
    private byte[] meshDCD;

    public Mesh(StorageCallback storageCallback, MessageQueueCallback messageQueueCallback) {
        // Both callbacks go to static setters rather than being held by this instance.
        StorageCallbackNative.setStorageCallback(storageCallback);
        MessageQueueCallbackNative.setMessageQueueCallback(messageQueueCallback);
        Log.d(TAG, "API VERSION: " + BuildConfig.VERSION_NAME + " BUILD NUMBER: " + BuildConfig.BUILD_NUMBER);
    }

    /**
     * <h2>Set vendor model information</h2>
     * <br>
     *
     * @param vendor_dcd   - vendor model dcd file
     * @param vendor_count number of vendor models in vendor_dcd
     */
    public void add_vendor_models(byte[] vendor_dcd, int vendor_count) {
        // A null or empty vendor DCD yields the base DCD with a vendor count of 0, whatever
        // vendor_count was passed.
        if (vendor_dcd == null || vendor_dcd.length == 0) {
            meshDCD = createMeshDCD(0);
        } else {
            meshDCD = createMeshDCD(vendor_count);
            // Vendor model data is appended after the base DCD, so the base part always stays at
            // the front.
            byte[] dcd = new byte[meshDCD.length + vendor_dcd.length];

            System.arraycopy(meshDCD, 0, dcd, 0, meshDCD.length);
            System.arraycopy(vendor_dcd, 0, dcd, meshDCD.length, vendor_dcd.length);

            meshDCD = dcd;
        }
    }

    /**
     * <h2>Initialize the BT Mesh stack</h2>
     * <br>
     * Loads the native library, initializes the provisioner and enables proxy functionality.
     * Must be called only once as soon as the application has started
     */
    public void init_mesh() throws ApiException {
        // The native library must be loaded before any native method is called, or the JVM throws
        // UnsatisfiedLinkError.
        System.loadLibrary("ble_mesh_lib");
        // meshDCD is only set by add_vendor_models, so that call must come first, as the usage
        // list in the class comment shows.
        MeshNative.init_mesh_dcd(meshDCD);
        pool.bg_pool_init(pool.bg_pool_object_max());
        pool.bg_pool_init_pool(pool.bg_pool_object_bgbuf(), pool.bg_pool_bgbuf_sz(), UINT16_MAX, 0);
        pool.bgbuf_init();
        proxy.mesh_enable_proxy_gatt_client();
        proxy.mesh_enable_proxy_gatt_server();
        // The provisioner config is read at this point, so ProvisionerConfig setters must be
        // called before init_mesh.
        node_handle = provisioner.mesh_provisioner_init(getProvisionerConfig());
    }

    /**
     * <h2>Deinitialize the BT Mesh stack</h2>
     * <br>
     * Deinitializes the provisioner
     */
    public void deinit_mesh()  throws ApiException {
        provisioner.mesh_provisioner_deinit(node_handle);
    }

    public Pool getPool() {
        return pool;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public Stack getStack() {
        return stack;
    }

    public Provisioner getProvisioner() {
        return provisioner;
    }

    public ConfigurationClient getConfigurationClient() {
        return configurationClient;
    }

    public ConfigurationServer createConfigurationServer(ConfigurationServerCallback callback) {
        return new ConfigurationServer(callback);
    }

    public VendorClient getVendorClient() {
        return vendorClient;
    }

    public DeviceProvisioner createDeviceProvisioner(DeviceProvisionerCallback callback) {
        return new DeviceProvisioner(callback);
    }

    public Connection createConnection(ConnectionCallback callback) {
        return new Connection(callback);
    }

    public Generic createGeneric(GenericCallback callback) {
        return new Generic(callback);
    }

    public SensorClient createSensorClient(SensorCallback callback) {
        return new SensorClient(callback);
    }

    public TimeClient createTimeClient(TimeCallback callback) {
        return new TimeClient(callback);
    }

    public LightControlClient createLightControlClient(LightControlCallback callback) {
        return new LightControlClient(callback);
    }

    public SchedulerClient createSchedulerClient(SchedulerCallback callback) {
        return new SchedulerClient(callback);
    }

    public SceneClient createSceneClient(SceneCallback callback) {
        return new SceneClient(callback);
    }

    public DeviceClient createDeviceClient(DeviceCallback callback) {
        return new DeviceClient(callback);
    }

    public ProvisionerConfig getProvisionerConfig() {
        return provisionerConfig;
    }

    /**
     * <h2>Create DCD buffer</h2>
     * <br>
     * This function creates the DCD buffer using the replay size from
     * {@link #getProvisionerConfig() getProvisionerConfig().getMemoryConfig()} and the given vendor model count.
     *
     * @param vendor_count expected number of vendor models
     * @return dcd buffer
     * @see #init_mesh()
     * @see #getProvisionerConfig()
     */
    private byte[] createMeshDCD(int vendor_count) {
        // Replay size is read when the DCD is built, so memory config changes made after
        // add_vendor_models do not reach the DCD.
        int replay_size = getProvisionerConfig().getMemoryConfig().getReplaySize();
        // Split into little-endian bytes: 300 (0x012C) gives low 0x2C and high 0x01. Above 0xFFFF
        // the byte cast drops the higher bits.
        int lowReplay = replay_size & 0xff;
        int highReplay = replay_size >> 8;

        // vendor_count + 1 is stored in a single byte, so a vendor_count of 255 wraps to 0.
        return new byte[]{(byte) 0xFF, 0x02, (byte) 0xB0, (byte) 0xF0, (byte) 0x34, 0x12, (byte) lowReplay, (byte) highReplay,
                0x01, 0x00,
                0x00, 0x00,

                // SIG model count, vendor model count
                0x15, (byte) (vendor_count + 1),
                //BT Mesh client models
                0x00, 0x00,
                0x01, 0x00,
                0x02, 0x00,
                0x03, 0x00,
                0x01, 0x10,
                0x03, 0x10,
                0x05, 0x10,
                0x08, 0x10,
                0x0B, 0x10,
                0x0D, 0x10,
                0x10, 0x10,
                0x15, 0x10,
                0x02, 0x11,

                0x02, 0x12,
                0x05, 0x12,
                0x08, 0x12,

                0x02, 0x13,
                0x05, 0x13,
                0x09, 0x13,
                0x0E, 0x13,
                0x11, 0x13,

                (byte) 0xFF, 0x02, (byte) 0xCD, (byte) 0xAB};
    }
}
