/*
 * Wraps raw sensor descriptor bytes so that two descriptors are equal, and hash alike, exactly
 * when their byte contents match.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.model;

import java.util.Arrays;

/**
 * An 8-byte sensor descriptor.
 */
public class DescriptorImpl {
    private final byte[] data;

    public DescriptorImpl(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DescriptorImpl && Arrays.equals(data, ((DescriptorImpl) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
