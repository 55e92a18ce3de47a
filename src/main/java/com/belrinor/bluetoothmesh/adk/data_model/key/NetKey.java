/*
 * A network key's bytes together with its key index.
 */
package com.belrinor.bluetoothmesh.adk.data_model.key;

public interface NetKey {
    byte[] getKey();

    int getKeyIndex();
}
