package com.belrinor.bluetoothmesh.adk.internal.util;

public class MeshAddressUtils {
    public static final int UNICAST_ADDRESS_MAX = 0x7FFF;
    public static final int GROUP_ADDRESS_MIN = 0xC000;
    /**
     * Highest group address a group can be given; above it lie the fixed group addresses.
     */
    public static final int GROUP_ADDRESS_MAX = 0xFEFF;

    public static boolean isGroupAddress(int address) {
        return address >= GROUP_ADDRESS_MIN && address <= 0xFFFF;
    }

    /**
     * A virtual address is given by its 16-byte label UUID.
     */
    public static boolean isVirtualAddressValid(byte[] labelUuid) {
        return labelUuid != null && labelUuid.length == 16;
    }
}
