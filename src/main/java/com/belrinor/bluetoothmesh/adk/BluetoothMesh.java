package com.belrinor.bluetoothmesh.adk;

import android.content.Context;

import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfiguration;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDeviceHelper;
import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkCreationException;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkDeletionException;
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkInitializeException;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;

import java.util.Set;

/**
 * Entry point of the mesh SDK: the networks this device manages, kept in the app's files folder.
 */
public abstract class BluetoothMesh {

    /**
     * Starts the native stack with the configuration and loads the saved networks. Call it once,
     * before getInstance.
     */
    public static void initialize(Context context, BluetoothMeshConfiguration configuration) {
        BluetoothMeshImpl.initialize(context, configuration);
    }

    public static BluetoothMesh getInstance() {
        return BluetoothMeshImpl.getInstance();
    }

    public abstract Set<Network> getNetworks();

    /**
     * Makes the network the one the stack runs: its keys go to the stack, with this device's
     * unicast address and the IV index (0 keeps the current one of each).
     */
    public abstract void initializeNetwork(Network network, int address, int ivIndex) throws NetworkInitializeException;

    public abstract Network createNetwork(String name) throws NetworkCreationException;

    public abstract void removeNetwork(Network network) throws NetworkDeletionException;

    /**
     * Removes every network, with its keys, from the stack and the database.
     */
    public abstract void clearDatabase();

    public abstract int getSequenceNumber();

    public abstract void setSequenceNumber(int sequenceNumber);

    public abstract ConnectableDeviceHelper getConnectableDeviceHelper();

    public abstract BluetoothMeshConfiguration getBluetoothMeshConfiguration();
}
