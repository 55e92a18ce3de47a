package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import java.util.ArrayList;
import java.util.List;

/**
 * A Generic Property list status: 16-bit property IDs.
 */
public abstract class GenericPropertyList {
    protected List<Integer> propertyIds = new ArrayList<>();

    /**
     * @return false when the data is not a list of 16-bit IDs
     */
    protected boolean updateModel(byte[] data) {
        if (data == null || data.length % 2 != 0) {
            return false;
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) {
            ids.add((data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8);
        }
        propertyIds = ids;
        return true;
    }
}
