package com.belrinor.bluetoothmesh.adk.internal.util;

/**
 * Takes bit fields off a value, lowest bits first.
 */
public class BitsCutter {
    private int value;

    public BitsCutter(int value) {
        this.value = value;
    }

    public int cut(int bits) {
        int field = value & ((1 << bits) - 1);
        value >>>= bits;
        return field;
    }
}
