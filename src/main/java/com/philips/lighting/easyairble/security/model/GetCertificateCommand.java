/*
 * Builds the 5-byte request for one certificate chain. The layout is: command id, a two-byte
 * parameter length of 2 (low byte first), the chain type given to the constructor, and a bitmask
 * of the wanted certificates. Each requested certificate sets the bit at its position. For
 * example, root plus end-entity sets bits 0 and 2, giving 0b101 = 0x05; requesting none gives
 * 0x00.
 */
package com.philips.lighting.easyairble.security.model;

public class GetCertificateCommand {

    //command ID to query certificate info
    private static final byte CMD_ID_CERTIFICATE_REQUEST = 0x0008;

    /**
     * Values for the constructor's certificateType, written unchanged into byte 3 of the request.
     */
    public static final byte MANUFACTURER_CERTIFICATE_CHAIN = 0x00;
    public static final byte OPERATIONAL_CERTIFICATE_CHAIN = 0x01;

    private final byte certificateType;

    //Certificate Type (bit position in the request mask)
    private static final byte ROOT_CERTIFICATE = 0x00;
    private static final byte INTERMEDIATE_CERTIFICATE = 0x01;
    private static final byte END_ENTITY_CERTIFICATE = 0x02;

    public GetCertificateCommand(byte certificateType) {
        this.certificateType = certificateType;
    }

    /**
     * The order of the flag checks does not matter, because each one only ORs in its own bit.
     */
    public byte[] calculateCertificateReqMessage(boolean requestRoot,boolean requestIntermediate, boolean requestEndEntity) {

        byte[] certificateTypeRequest = new byte[5];

        certificateTypeRequest[0] = CMD_ID_CERTIFICATE_REQUEST;

        //parameter length
        certificateTypeRequest[1] = 0x02;
        certificateTypeRequest[2] =0x00;

        certificateTypeRequest[3] = certificateType;


        byte certificateTypeNeeded = 0b00000000;
        //Set the bit of each requested certificate
        if (requestIntermediate) {
            certificateTypeNeeded = (byte) (certificateTypeNeeded | (1 << INTERMEDIATE_CERTIFICATE));
        }

        if (requestEndEntity) {
            certificateTypeNeeded = (byte) (certificateTypeNeeded | (1 << END_ENTITY_CERTIFICATE));
        }

        if (requestRoot) {
            certificateTypeNeeded = (byte) (certificateTypeNeeded | (1 << ROOT_CERTIFICATE));
        }

        certificateTypeRequest[4] = certificateTypeNeeded;

        return certificateTypeRequest;

    }
}
