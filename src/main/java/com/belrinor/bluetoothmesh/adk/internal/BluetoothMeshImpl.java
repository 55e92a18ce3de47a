/*
 * Holds the SDK's single shared instance, which owns the native Mesh and a Database record of
 * every network. initialize builds the stack from the configuration's limits and vendor models;
 * loadDatabase then reads the JSON file, relinks each network and pushes the initialized network
 * into the stack. getInstance returns null until then. Switching networks runs unloadFromStack on
 * the old keys and then loadIntoStack on the new ones. Mutating calls save afterwards, and while a
 * network is initialized, saveDatabase first copies the stack's IV index and sequence number into
 * the record.
 */
package com.belrinor.bluetoothmesh.adk.internal;

import android.content.Context;

import com.belrinor.bluetoothmesh.adk.BluetoothMesh;
import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfiguration;
import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfigurationLimits;
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceHelper;
import com.belrinor.bluetoothmesh.adk.connectable_device.ProxyConnection;
import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkCreationException;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkDeletionException;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkInitializeException;
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackLocalModels;
import com.belrinor.bluetoothmesh.adk.internal.connectable_device.MeshBluetoothAdapter;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.network.NetworkImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.MemoryConfig;
import com.belrinor.bluetoothmesh.adk_low.Mesh;
import com.belrinor.bluetoothmesh.adk_low.MessageQueueCallback;
import com.belrinor.bluetoothmesh.adk_low.Stack;
import com.belrinor.bluetoothmesh.adk_low.StorageCallback;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's state: the native stack and the networks, saved with Gson to a file in the app's
 * files folder. The stack holds the keys of one network at a time, the initialized one.
 */
public class BluetoothMeshImpl extends BluetoothMesh implements StorageCallback, MessageQueueCallback {
    private static final String TAG = "BluetoothMesh";
    static final String DATABASE_FILE = "bluetooth_mesh.json";
    /**
     * Set only by initialize; each call replaces it with a new instance and a new Mesh.
     */
    private static BluetoothMeshImpl instance;

    private final File databaseFile;
    private final BluetoothMeshConfiguration configuration;
    private final Mesh mesh;
    private final ConnectableDeviceHelper connectableDeviceHelper = new ConnectableDeviceHelper();
    /**
     * Returned as is by getActiveConnections, so callers change it in place.
     */
    private final Set<ProxyConnection> activeConnections = new LinkedHashSet<>();
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Fields marked @Exclude are neither written to nor read from the database file.
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();
    /**
     * Not final, because loadDatabase and clearDatabase replace it as a whole.
     */
    private Database database = new Database();

    /**
     * What the database file holds.
     */
    private static class Database {
        /**
         * Insertion order is kept, and getNetworks shows it.
         */
        Set<NetworkImpl> networks = new LinkedHashSet<>();
        /**
         * Null when no network is initialized. It is resolved through find, so a UUID with no
         * matching network also counts as none.
         */
        UUID initializedNetwork;
        /**
         * The last saved counters: each save refreshes them from the stack while a network is
         * initialized, and loadIntoStack pushes them back into the stack.
         */
        int ivIndex;
        int sequenceNumber;
    }

    public static void initialize(Context context, BluetoothMeshConfiguration configuration) {
        instance = new BluetoothMeshImpl(context, configuration);
        // instance is assigned before loading, so any code reached from loadDatabase that calls
        // getInstance sees this object.
        instance.loadDatabase();
    }

    public static BluetoothMeshImpl getInstance() {
        return instance;
    }

    private BluetoothMeshImpl(Context context, BluetoothMeshConfiguration configuration) {
        this.databaseFile = new File(context.getFilesDir(), DATABASE_FILE);
        this.configuration = configuration;
        mesh = new Mesh(this, this);
        BluetoothMeshConfigurationLimits limits = configuration.getLimits();
        MemoryConfig memory = mesh.getProvisionerConfig().getMemoryConfig();
        // Net key slots follow the network limit, and app key slots follow the group limit.
        memory.setMaxNetKeys(limits.getNetworks());
        memory.setMaxAppKeys(limits.getGroups());
        memory.setReplaySize(limits.getRplSize());
        // Vendor model entries of the composition data: company identifier, then model identifier.
        List<LocalVendorModel> models = configuration.getLocalVendorModels();
        // Four bytes per model, little-endian: company 0x1234 with model 0x0001 gives 34 12 01 00.
        // Values above 0xFFFF lose their high bits in the short cast.
        ByteBuffer vendorDcd = ByteBuffer.allocate(4 * models.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (LocalVendorModel model : models) {
            vendorDcd.putShort((short) model.getVendorCompanyIdentifier()).putShort((short) model.getAssignedModelIdentifier());
        }
        mesh.add_vendor_models(vendorDcd.array(), models.size());
        // Vendor models are registered before init_mesh runs. An init failure is only logged, so
        // construction still completes.
        try {
            mesh.init_mesh();
        } catch (ApiException e) {
            Logger.e(TAG, "init_mesh: " + e.getMessage());
        }
        MeshBluetoothAdapter.getInstance().start(mesh);
    }

    public Mesh getMesh() {
        return mesh;
    }

    @Override
    public BluetoothMeshConfiguration getBluetoothMeshConfiguration() {
        return configuration;
    }

    @Override
    public ConnectableDeviceHelper getConnectableDeviceHelper() {
        return connectableDeviceHelper;
    }

    public Set<ProxyConnection> getActiveConnections() {
        return activeConnections;
    }

    @Override
    public Set<Network> getNetworks() {
        // A read-only view of the current set. After clearDatabase replaces the record, a view
        // taken earlier keeps showing the old set.
        return Collections.unmodifiableSet(database.networks);
    }

    public NetworkImpl getInitializedNetwork() {
        return find(database.initializedNetwork);
    }

    private NetworkImpl find(UUID uuid) {
        for (NetworkImpl network : database.networks) {
            // A null uuid matches nothing, since equals(null) is false.
            if (network.getUuid().equals(uuid)) {
                return network;
            }
        }
        return null;
    }

    @Override
    public Network createNetwork(String name) throws NetworkCreationException {
        // Each new network gets a random UUID, which find uses for all later lookups.
        NetworkImpl network = new NetworkImpl(UUID.randomUUID(), name);
        database.networks.add(network);
        // With no network in the stack, the stack takes this one's keys as they are made.
        if (getInitializedNetwork() == null) {
            database.initializedNetwork = network.getUuid();
        }
        try {
            saveDatabase();
        } catch (DatabaseException e) {
            // If the save fails, the network is taken out of the set again before the cause is
            // wrapped.
            database.networks.remove(network);
            throw new NetworkCreationException(e);
        }
        return network;
    }

    /**
     * Adds a network made outside the SDK, such as an imported one.
     */
    public void addNetwork(NetworkImpl network) throws DatabaseException {
        // Unlike createNetwork, this never makes the network the initialized one, and the network
        // stays in the set even if the save throws.
        database.networks.add(network);
        saveDatabase();
    }

    @Override
    public void initializeNetwork(Network network, int address, int ivIndex) throws NetworkInitializeException {
        // Lookup is by UUID, so the caller's object need not be the stored one. Null or unknown
        // networks fail before the stack is touched.
        NetworkImpl networkImpl = network == null ? null : find(network.getUuid());
        if (networkImpl == null) {
            throw new NetworkInitializeException("Unknown network");
        }
        // The old network's keys leave the stack first, even when the same network is initialized
        // again.
        unloadFromStack();
        // Zero keeps the stored value: initializeNetwork(n, 0, 5) keeps n's address and sets the
        // IV index to 5.
        if (address != 0) {
            networkImpl.setProvisionerAddress(address);
        }
        database.initializedNetwork = networkImpl.getUuid();
        if (ivIndex != 0) {
            database.ivIndex = ivIndex;
        }
        try {
            // If loadIntoStack throws, the save is skipped, although initializedNetwork in memory
            // already names this network.
            loadIntoStack(networkImpl);
            saveDatabase();
        } catch (ApiException | DatabaseException e) {
            throw new NetworkInitializeException(e);
        }
    }

    @Override
    public void removeNetwork(Network network) throws NetworkDeletionException {
        NetworkImpl networkImpl = network == null ? null : find(network.getUuid());
        if (networkImpl == null) {
            throw new NetworkDeletionException("Unknown network");
        }
        // Only the initialized network's keys are in the stack, so only in that case are they
        // removed and the pointer cleared.
        if (networkImpl.isInitialized()) {
            unloadFromStack();
            database.initializedNetwork = null;
        }
        database.networks.remove(networkImpl);
        try {
            saveDatabase();
        } catch (DatabaseException e) {
            throw new NetworkDeletionException(e);
        }
    }

    @Override
    public void clearDatabase() {
        // Unloading reads the old record to find the keys, so it must run before the record is
        // replaced.
        unloadFromStack();
        database = new Database();
        try {
            // The stack counters go back to zero to match the fresh record's defaults. With no
            // network initialized, the save that follows keeps those zeros.
            mesh.getStack().mesh_stack_iv_index_set(0);
            mesh.getStack().mesh_stack_seq_set(0);
        } catch (ApiException e) {
            Logger.e(TAG, "clearDatabase: " + e.getMessage());
        }
        saveDatabaseOrLog();
    }

    @Override
    public int getSequenceNumber() {
        // Read from the stack, not from the saved record.
        return mesh.getStack().mesh_stack_seq_get();
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        try {
            mesh.getStack().mesh_stack_seq_set(sequenceNumber);
        } catch (ApiException e) {
            Logger.e(TAG, "setSequenceNumber: " + e.getMessage());
        }
        // Stored even if the stack refused it. While a network is initialized, the save right
        // after overwrites it with the stack's own value.
        database.sequenceNumber = sequenceNumber;
        saveDatabaseOrLog();
    }

    /**
     * Gives the stack the network's keys, this device's address, the IV index and the sequence
     * number, and binds the local models to the application keys.
     */
    private void loadIntoStack(NetworkImpl network) throws ApiException {
        Stack stack = mesh.getStack();
        // The address and counters go in first, then net keys before app keys, since each app key
        // is added with its subnet's net key index.
        stack.mesh_stack_set_address(network.getProvisionerAddress());
        stack.mesh_stack_iv_index_set(database.ivIndex);
        stack.mesh_stack_seq_set(database.sequenceNumber);
        for (SubnetImpl subnet : network.getSubnetsImpl()) {
            stack.mesh_stack_net_key_add(subnet.getNetKey().getKeyIndex(), subnet.getNetKey().getKey());
        }
        Set<Integer> appKeys = new HashSet<>();
        for (GroupImpl group : network.getGroupsImpl()) {
            // Groups may share an app key, and add returns false for an index already seen. So
            // three groups on key 0 give one key add and one bind, both for the first of those
            // groups.
            if (appKeys.add(group.getAppKey().getKeyIndex())) {
                stack.mesh_stack_app_key_add(group.getAppKey().getKeyIndex(),
                        group.getSubnetImpl().getNetKey().getKeyIndex(), group.getAppKey().getKey());
                new StackLocalModels().bindToGroup(group);
            }
        }
    }

    /**
     * Takes the initialized network's keys out of the stack.
     */
    private void unloadFromStack() {
        NetworkImpl network = getInitializedNetwork();
        if (network == null) {
            return;
        }
        // App keys are deleted before net keys, the reverse of loading, and each app key index is
        // deleted once.
        Set<Integer> appKeys = new HashSet<>();
        for (GroupImpl group : network.getGroupsImpl()) {
            if (appKeys.add(group.getAppKey().getKeyIndex())) {
                deleteKey(Stack.MESH_CRYPTO_KEY_TYPE.APP, group.getAppKey().getKeyIndex());
            }
        }
        for (SubnetImpl subnet : network.getSubnetsImpl()) {
            deleteKey(Stack.MESH_CRYPTO_KEY_TYPE.NET, subnet.getNetKey().getKeyIndex());
        }
    }

    private void deleteKey(Stack.MESH_CRYPTO_KEY_TYPE type, int index) {
        try {
            mesh.getStack().mesh_stack_key_delete(type, index);
        } catch (ApiException e) {
            // Failures are only logged at debug level, so one missing key does not stop the rest.
            Logger.d(TAG, "key " + type + " " + index + ": " + e.getMessage());
        }
    }

    private void loadDatabase() {
        // With no file, an empty file, or a read or parse error, the record already in place stays
        // in use.
        if (databaseFile.exists()) {
            try (Reader reader = new FileReader(databaseFile)) {
                Database loaded = gson.fromJson(reader, Database.class);
                if (loaded != null) {
                    database = loaded;
                }
            } catch (IOException | JsonParseException e) {
                Logger.e(TAG, "Cannot read " + databaseFile + ": " + e.getMessage());
            }
        }
        // Every network is relinked before any of them is pushed into the stack.
        for (NetworkImpl network : database.networks) {
            network.relink();
        }
        NetworkImpl network = getInitializedNetwork();
        if (network != null) {
            // Stack errors at startup are logged, not thrown, so the loaded record stays in use.
            try {
                loadIntoStack(network);
            } catch (ApiException e) {
                Logger.e(TAG, "loadIntoStack: " + e.getMessage());
            }
        }
    }

    public void saveDatabase() throws DatabaseException {
        // Without an initialized network, the stored counters stay as they are, for example a
        // value given to setSequenceNumber.
        if (getInitializedNetwork() != null) {
            database.ivIndex = mesh.getStack().mesh_stack_iv_index_get();
            database.sequenceNumber = mesh.getStack().mesh_stack_seq_get();
        }
        for (NetworkImpl network : database.networks) {
            // prepareForSave runs on each network before Gson writes it.
            network.prepareForSave();
        }
        // The whole file is rewritten on each save. Gson's write errors are JsonParseException
        // subtypes and, like IOException, become a DatabaseException.
        try (Writer writer = new FileWriter(databaseFile)) {
            gson.toJson(database, writer);
        } catch (IOException | JsonParseException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * For changes whose callers have no error path: a failed save is logged.
     */
    public void saveDatabaseOrLog() {
        try {
            saveDatabase();
        } catch (DatabaseException e) {
            Logger.e(TAG, "saveDatabase: " + e.getMessage());
        }
    }
}
