/*
 * Wraps the native stack's key calls for network and application keys. The stack is looked up
 * afresh through BluetoothMeshImpl on every call, so no stack reference is kept here. Adding and
 * removing turn the stack's ApiException into BluetoothMeshException, while counting turns it into
 * null. Removal of either kind goes through one private helper that passes the key type to the
 * stack.
 */
package com.belrinor.bluetoothmesh.adk.internal.adapters;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey;
import com.belrinor.bluetoothmesh.adk.data_model.key.NetKey;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.Stack;

/**
 * The keys of the network the stack runs, as the stack holds them.
 */
public class StackKeys {
    private static final StackKeys instance = new StackKeys();

    public static StackKeys getInstance() {
        return instance;
    }

    private Stack stack() {
        return BluetoothMeshImpl.getInstance().getMesh().getStack();
    }

    /**
     * @return the number of keys of the type in the stack, or null when the stack cannot tell
     */
    public Long getNumberOfKeys(Stack.MESH_CRYPTO_KEY_TYPE type) {
        try {
            // The stack's count is widened to long. A failed query yields null rather than 0, so
            // callers can tell "unknown" from "none".
            return (long) stack().mesh_stack_key_count(type);
        } catch (ApiException e) {
            return null;
        }
    }

    public void addNetKey(NetKey key) throws BluetoothMeshException {
        try {
            stack().mesh_stack_net_key_add(key.getKeyIndex(), key.getKey());
        } catch (ApiException e) {
            throw new BluetoothMeshException(e);
        }
    }

    public void addAppKey(AppKey key, int netKeyIndex) throws BluetoothMeshException {
        try {
            // The network key index comes from the caller, not from the AppKey, and is passed to
            // the stack together with the key's own index.
            stack().mesh_stack_app_key_add(key.getKeyIndex(), netKeyIndex, key.getKey());
        } catch (ApiException e) {
            throw new BluetoothMeshException(e);
        }
    }

    public void removeNetKey(int keyIndex) throws BluetoothMeshException {
        remove(Stack.MESH_CRYPTO_KEY_TYPE.NET, keyIndex);
    }

    public void removeAppKey(int keyIndex) throws BluetoothMeshException {
        remove(Stack.MESH_CRYPTO_KEY_TYPE.APP, keyIndex);
    }

    private void remove(Stack.MESH_CRYPTO_KEY_TYPE type, int keyIndex) throws BluetoothMeshException {
        try {
            stack().mesh_stack_key_delete(type, keyIndex);
        } catch (ApiException e) {
            throw new BluetoothMeshException(e);
        }
    }
}
