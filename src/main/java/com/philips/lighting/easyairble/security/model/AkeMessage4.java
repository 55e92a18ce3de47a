/*
 * Holds the MAC tag taken from a fourth-message byte array and compares it with an expected hex
 * tag. The constructor treats every byte after the first six as the tag. validate compares the two
 * hex strings with MessageDigest.isEqual.
 */
package com.philips.lighting.easyairble.security.model;

import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AkeMessage4 {


    private static final String TAG = "AkeMessage4";

    public static final byte OPCODE = 0x04;

    private final AkeMessageUtility akeMessageUtility;

    private String receivedMacTagU;

    public AkeMessage4(byte[] akeMessage4) {

        this.akeMessageUtility = new AkeMessageUtility();
        parseAkeMessage4(akeMessage4);

    }

    /**
     * The array must hold at least 6 bytes; a shorter one makes the new array size negative and
     * throws.
     */
    private void parseAkeMessage4(byte[] akeMessage4) {

        // Get MAC TAG U

        byte[] macTagU = new byte[akeMessage4.length - 6];
        System.arraycopy(akeMessage4, 6, macTagU, 0, akeMessage4.length - 6);

        receivedMacTagU = akeMessageUtility.bytesToHex(macTagU);
    }


    /**
     * Returns false if either tag is null; otherwise compares the UTF-8 bytes of the hex strings,
     * so both sides must use the same hex letter case.
     */
    public boolean validate(String macTagU) {
        if (receivedMacTagU != null && macTagU != null) {
            return MessageDigest.isEqual(receivedMacTagU.getBytes(StandardCharsets.UTF_8),
                    macTagU.getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
    }
}
