/*
 * Pairs a network key index with its key bytes, the form in which StackKeys.addNetKey hands a
 * network key to the stack.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.keys;

import com.belrinor.bluetoothmesh.adk.data_model.key.NetKey;


public class NetKeyImpl implements NetKey {
    private final int keyIndex;
    private final byte[] key;

    public NetKeyImpl(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public int getKeyIndex() {
        return keyIndex;
    }

}
