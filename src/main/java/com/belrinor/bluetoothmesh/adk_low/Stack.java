/*
 * Wrapper over StackNative for the local node's keys, element address, IV index, sequence number,
 * and model bindings and subscriptions. Each method forwards its arguments unchanged, except that
 * key types are turned into their ordinal. The NET, APP, DEV order is therefore what the native
 * side receives as 0, 1 and 2. Setters and key operations report failure as ApiException. The
 * getters for element address, IV index, IV update state, IV recovery and sequence number return
 * plain values and declare no exception.
 */
package com.belrinor.bluetoothmesh.adk_low;

/**
 * Keys, addresses, IV index, sequence number and local models of the native stack.
 */
public class Stack {
    /**
     * Key types; the native calls take the ordinal.
     */
    public enum MESH_CRYPTO_KEY_TYPE {
        /**
         * Reordering or inserting constants changes the ints sent to the native calls: NET is 0,
         * APP is 1 and DEV is 2.
         */
        NET, APP, DEV
    }

    Stack() {
    }

    public void mesh_stack_net_key_add(int index, byte[] key) throws ApiException {
        StackNative.mesh_stack_net_key_add(index, key);
    }

    public void mesh_stack_app_key_add(int index, int netKeyIndex, byte[] key) throws ApiException {
        StackNative.mesh_stack_app_key_add(index, netKeyIndex, key);
    }

    /**
     * For example, deleting application key 3 passes type 1 (the ordinal of APP) and index 3.
     */
    public void mesh_stack_key_delete(MESH_CRYPTO_KEY_TYPE type, int index) throws ApiException {
        StackNative.mesh_stack_key_delete(type.ordinal(), index);
    }

    /**
     * The type is converted the same way as for deletion, so asking about NET sends 0.
     */
    public int mesh_stack_key_count(MESH_CRYPTO_KEY_TYPE type) throws ApiException {
        return StackNative.mesh_stack_key_count(type.ordinal());
    }

    public int mesh_stack_element_addr(int elementIndex) {
        return StackNative.mesh_stack_element_addr(elementIndex);
    }

    public void mesh_stack_set_address(int address) throws ApiException {
        StackNative.mesh_stack_set_address(address);
    }

    /**
     * The value comes back in a signed Java int, so a native value with the top bit set reads as
     * negative here; mask it with 0xFFFFFFFFL to get the unsigned value.
     */
    public int mesh_stack_iv_index_get() {
        return StackNative.mesh_stack_iv_index_get();
    }

    public void mesh_stack_iv_index_set(int ivIndex) throws ApiException {
        StackNative.mesh_stack_iv_index_set(ivIndex);
    }

    public void mesh_stack_iv_update_request() throws ApiException {
        StackNative.mesh_stack_iv_update_request();
    }

    /**
     * @return 0 in normal operation, 1 while an IV update is in progress
     */
    public int mesh_stack_iv_update_state() {
        return StackNative.mesh_stack_iv_update_state();
    }

    public void mesh_stack_iv_test_mode_set(boolean enabled) throws ApiException {
        StackNative.mesh_stack_iv_test_mode_set(enabled);
    }

    public void mesh_stack_iv_recovery_set(boolean enabled) throws ApiException {
        StackNative.mesh_stack_iv_recovery_set(enabled);
    }

    public boolean mesh_stack_iv_recovery_get() {
        return StackNative.mesh_stack_iv_recovery_get();
    }

    public int mesh_stack_seq_get() {
        return StackNative.mesh_stack_seq_get();
    }

    /**
     * The int is passed as given; no range is checked on the Java side.
     */
    public void mesh_stack_seq_set(int sequenceNumber) throws ApiException {
        StackNative.mesh_stack_seq_set(sequenceNumber);
    }

    public void mesh_stack_model_bind_appkey(Model model, int appKeyIndex) throws ApiException {
        StackNative.mesh_stack_model_bind_appkey(model, appKeyIndex);
    }

    public void mesh_stack_model_subscription_add(Model model, int address, byte[] labelUuid) throws ApiException {
        StackNative.mesh_stack_model_subscription_add(model, address, labelUuid);
    }

    public void mesh_stack_model_subscription_del(Model model, int address, byte[] labelUuid) throws ApiException {
        StackNative.mesh_stack_model_subscription_del(model, address, labelUuid);
    }
}
