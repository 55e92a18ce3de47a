/*
 * Pairs an application key index with its key bytes; groups are compared by this index.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.keys;

import com.belrinor.bluetoothmesh.adk.data_model.key.AppKey;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;

import java.util.Set;

public class AppKeyImpl implements AppKey {
    private final int keyIndex;
    private final byte[] key;

    public AppKeyImpl(int keyIndex, byte[] key) {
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

    /**
     * True when more than one of the groups uses this key.
     */
    public boolean isSharedBetweenGroups(Set<GroupImpl> groups) {
        // Counts by index, not by key bytes or object identity. For example, groups on indexes 1,
        // 1 and 2 give two users of index 1 (true) and one of index 2 (false). An empty set gives
        // false.
        int users = 0;
        for (GroupImpl group : groups) {
            if (group.getAppKey().getKeyIndex() == keyIndex) {
                users++;
            }
        }
        return users > 1;
    }
}
