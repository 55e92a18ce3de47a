package com.philips.lighting.easyairble.security.model;

/**
 * AKE Message 1 class, used for forming the AKE Message 1 which kicks off the Authentication and Key Exchange handshake
 */
public class AkeMessage1 {

    public static final byte AKE_MESSAGE_1 = 1;

    /**
     * This methods forms the first AKE message with vendor and model ID.
     *
     * @param vendorId Vendor ID byte of the device from where confidential data has to be send.
     * @param modelId  Model ID byte of the device from where confidential data has to be send.
     * @return byte[] {Operation code, Length, Vendor ID, Model ID}
     */

    public byte[] composeAkeMessage1(byte vendorId, byte modelId) {
        // Three header bytes plus a two-byte body holding the vendor and model ID.
        byte[] akeMessage1 = new byte[5];

        int index = 0;

        /* Message header */
        akeMessage1[index++] = AKE_MESSAGE_1;       // Operation Code
        // The length counts only the body, 2 bytes, and is stored least significant byte first.
        akeMessage1[index++] = 0x02;                // Length LSB
        akeMessage1[index++] = 0x00;                // Length MSB

        /* Message body */
        akeMessage1[index++] = vendorId;
        akeMessage1[index] = modelId;

        return akeMessage1;
    }
}
