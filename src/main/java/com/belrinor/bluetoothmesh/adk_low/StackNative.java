/*
 * Static native functions behind Stack, with the same names. Key types arrive as int ordinals of
 * Stack.MESH_CRYPTO_KEY_TYPE rather than as the enum. The getters for element address, IV index,
 * IV update state, IV recovery and sequence number declare no exception. The other functions
 * report failure by throwing ApiException.
 */
package com.belrinor.bluetoothmesh.adk_low;

class StackNative {
    static native void mesh_stack_net_key_add(int index, byte[] key) throws ApiException;

    static native void mesh_stack_app_key_add(int index, int netKeyIndex, byte[] key) throws ApiException;

    /**
     * The type is the ordinal Stack passes: 0 for NET, 1 for APP, 2 for DEV.
     */
    static native void mesh_stack_key_delete(int type, int index) throws ApiException;

    static native int mesh_stack_key_count(int type) throws ApiException;

    static native int mesh_stack_element_addr(int elementIndex);

    static native void mesh_stack_set_address(int address) throws ApiException;

    static native int mesh_stack_iv_index_get();

    static native void mesh_stack_iv_index_set(int ivIndex) throws ApiException;

    static native void mesh_stack_iv_update_request() throws ApiException;

    static native int mesh_stack_iv_update_state();

    static native void mesh_stack_iv_test_mode_set(boolean enabled) throws ApiException;

    static native void mesh_stack_iv_recovery_set(boolean enabled) throws ApiException;

    static native boolean mesh_stack_iv_recovery_get();

    static native int mesh_stack_seq_get();

    static native void mesh_stack_seq_set(int sequenceNumber) throws ApiException;

    static native void mesh_stack_model_bind_appkey(Model model, int appKeyIndex) throws ApiException;

    static native void mesh_stack_model_subscription_add(Model model, int address, byte[] labelUuid) throws ApiException;

    static native void mesh_stack_model_subscription_del(Model model, int address, byte[] labelUuid) throws ApiException;
}
