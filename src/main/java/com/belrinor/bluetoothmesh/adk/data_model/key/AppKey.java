/*
 * An application key's bytes together with its key index.
 */
package com.belrinor.bluetoothmesh.adk.data_model.key;

public interface AppKey {
    byte[] getKey();

    int getKeyIndex();
}
