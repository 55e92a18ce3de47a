/*
 * Parses a device's AKE message 2 (an optional intermediate certificate, a static certificate and
 * an ephemeral public key, each in a type-length-value block) as soon as the object is built,
 * keeping the static certificate's common name and both public keys for callers. Any parse failure
 * is caught and only recorded in isValid. Callers therefore call validateAkeMessage, which returns
 * false at once for unparsed input and otherwise checks the certificate chain against a supplied
 * root certificate. Decoding of certificates, hex and keys is done by AkeMessageUtility.
 */
package com.philips.lighting.easyairble.security.model;

import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * AKE Message 2 class, used for parsing devices AKE Message 2
 */
public class AkeMessage2 {

    public static final byte OPCODE = 2;

    private static final String CERTIFICATE_COMMON_NAME = "CN";
    /**
     * The message header is opcode plus two length bytes, and each TLV header is type plus two
     * length bytes; the header's own length field is never read by the parser.
     */
    private static final int LENGTH_AKE_MESSAGE_HEADER = 3;
    private static final int LENGTH_TLV_HEADER = 3;
    private static final String TAG = "AkeMessage2";

    private final AkeMessageUtility akeMessageUtility;

    private PublicKey ephemeralPublicU;
    private PublicKey staticPublicU;
    private String idU;
    private X509Certificate deviceCertificate;
    private X509Certificate deviceStaticCertificate;
    private X509Certificate deviceStaticIntermediateCertificate;

    /**
     * Set false by any parse failure and overwritten by each validation, so once false, every
     * later validateAkeMessage call returns false without checking again.
     */
    private boolean isValid;
    /**
     * Only the value 0x00 means an intermediate certificate TLV is present; any other value means
     * the static certificate TLV starts right after the message header.
     */
    private final byte intermediateCertificateByte;

    public AkeMessage2(byte[] value, byte intermediateCertificateByte)
    {
        this.isValid = true;
        this.akeMessageUtility = new AkeMessageUtility();
        this.intermediateCertificateByte = intermediateCertificateByte;

        // Any exception, including an array index error when a TLV length points past the end of
        // value, only marks the object invalid; fields set before the failure keep their values.
        try {
            parseAkeMessage2(value);
        } catch (Exception e) {
            this.isValid = false;
        }
    }

    /**
     * AKE MESSAGE 2 : Generated on device
     * ===============================================================
     * | OPCODE (1) | length (2)
     * | optional intermediate certificate TLV: TYPE (1) | Length (2) | Certificate
     * | static certificate TLV: TYPE (1) | Length (2) | Certificate
     * | ephemeral public key TLV: TYPE (1) | Length (2) | Public Key
     */
    private void parseAkeMessage2(byte[] value) {
        // Stays 0 without an intermediate, so the static TLV starts at offset 3.
        int endIndexIntermediate = 0;

        if (isIntermediateIncluded()) {
            //intermediate certificate length
            int lengthIntermidate = BleUtil.convertByteArrayToInt(new byte[]{value[4], value[5], 0x00, 0x00}, ByteOrder.LITTLE_ENDIAN);

            //intermediate certificate buffer
            byte[] intermediateCert = new byte[lengthIntermidate + LENGTH_TLV_HEADER];
            System.arraycopy(value, LENGTH_AKE_MESSAGE_HEADER, intermediateCert, 0, intermediateCert.length);
            endIndexIntermediate = intermediateCert.length;

            //offset 3 bytes
            byte[] certificate = new byte[intermediateCert.length - LENGTH_TLV_HEADER];
            System.arraycopy(intermediateCert, LENGTH_TLV_HEADER, certificate, 0, certificate.length);

            deviceStaticIntermediateCertificate = akeMessageUtility.getCertificateFromFileContent(certificate);
        }

        // Example without intermediate: static TLV at 3 with length bytes 0x20 0x01 gives 0x0120 =
        // 288, so staticCert holds 291 bytes and the ephemeral TLV starts at 3 + 291 = 294.
        int startIndexStatic = endIndexIntermediate + LENGTH_AKE_MESSAGE_HEADER;

        int lengthStaticCert = BleUtil.convertByteArrayToInt(new byte[]{value[startIndexStatic + 1], value[startIndexStatic + 2], 0x00, 0x00}, ByteOrder.LITTLE_ENDIAN);
        byte[] staticCert = new byte[lengthStaticCert + LENGTH_TLV_HEADER];

        System.arraycopy(value, startIndexStatic, staticCert, 0, staticCert.length);

        //offset static certificate
        byte[] fileContent = new byte[staticCert.length - LENGTH_TLV_HEADER];
        System.arraycopy(staticCert, LENGTH_TLV_HEADER, fileContent, 0, fileContent.length);

        deviceStaticCertificate = akeMessageUtility.getCertificateFromFileContent(fileContent);
        // The device certificate is always the static certificate here, and its common name
        // becomes idU.
        deviceCertificate = deviceStaticCertificate;

        setIdU(certificateSubject(getDeviceCertificate(), CERTIFICATE_COMMON_NAME));

        setStaticPublicU(deviceStaticCertificate.getPublicKey());

        int totalOffsetStatic = startIndexStatic + staticCert.length;

        // Continuing the example, length bytes 0x40 0x00 give 64, so the key is value[297] to
        // value[360].
        int lengthOfEphemeralPubKey = BleUtil.convertByteArrayToInt(new byte[]{value[totalOffsetStatic + 1], value[totalOffsetStatic + 2], 0x00, 0x00}, ByteOrder.LITTLE_ENDIAN);
        byte[] ePuk = new byte[lengthOfEphemeralPubKey + LENGTH_TLV_HEADER];
        System.arraycopy(value, totalOffsetStatic, ePuk, 0, ePuk.length);

        //offset ephemeral
        byte[] ePukKey = new byte[ePuk.length - LENGTH_TLV_HEADER];
        System.arraycopy(ePuk, LENGTH_TLV_HEADER, ePukKey, 0, ePukKey.length);

        // The raw key bytes are passed on as a hex string, which the key builder expects.
        String hexString = akeMessageUtility.bytesToHex(ePukKey);
        setEphemeralPublicU(akeMessageUtility.generatePublicKeyFrom64ByteContent(hexString));
    }

    /**
     * Validates the AKE Message 2's certificate, completely including the intermediate if available
     *
     * @param rootCertString raw certificate String to verify signature
     * @return true if signature is valid
     */
    public boolean validateAkeMessage(String rootCertString) {

        if (!isValid) {
            return isValid;
        }

        // The chain is checked in two steps: the intermediate with the static certificate, then
        // the root with the intermediate; if the first step fails, the root is never parsed.
        if (isIntermediateIncluded()) {
            //validate intermediate
            isValid = akeMessageUtility.validateCertificate(deviceStaticIntermediateCertificate, deviceStaticCertificate);

            if(!isValid){
                return isValid;
            }

            // The root string is taken as certificate file content encoded in UTF-8, and it is
            // parsed again on each call.
            byte[] rootCert = rootCertString.getBytes(StandardCharsets.UTF_8);
            X509Certificate rootCertificate = akeMessageUtility.getCertificateFromFileContent(rootCert);

            //validate root
            isValid = akeMessageUtility.validateCertificate(rootCertificate, deviceStaticIntermediateCertificate);
        }
        else {
            byte[] rootCert = rootCertString.getBytes(StandardCharsets.UTF_8);
            X509Certificate rootCertificate = akeMessageUtility.getCertificateFromFileContent(rootCert);
            isValid = akeMessageUtility.validateCertificate(rootCertificate, deviceStaticCertificate);
        }

        return isValid;
    }

    /**
     * validate intermediate certificate is exists or not
     *
     * @return Intermediate certificate exist or not
     */
    private boolean isIntermediateIncluded() {
        return intermediateCertificateByte == 0x00;
    }

    /**
     * Extracts Certificate Common Name from the certificate field in AKE Message 2
     *
     * @param cert          The certificate from which to extract the Common Name
     * @param commonNameKey The key for the common name field
     * @return The common name field value
     */
    private static String certificateSubject(X509Certificate cert, String commonNameKey) {
        // Returns null when no piece of the certificate text contains both "CN" and "=".
        String commonName = null;
        String certString = cert.toString();

        // Example: the piece " CN=Lamp01" gives "Lamp01" after the first '='; when several pieces
        // match, the last one wins, and text after a newline is cut off below.
        String[] temp = certString.split(",");
        for (String s : temp) {
            if (s.contains(commonNameKey) && s.contains("=")) {
                commonName = s.split("=")[1];
            }
        }

        if (commonName != null) {
            commonName = commonName.split("\n")[0];
        }
        return commonName;
    }

    public PublicKey getEphemeralPublicU() {
        return ephemeralPublicU;
    }

    public void setEphemeralPublicU(PublicKey ephemeralPublicU) {
        this.ephemeralPublicU = ephemeralPublicU;
    }

    public PublicKey getStaticPublicU() {
        return staticPublicU;
    }

    public void setStaticPublicU(PublicKey staticPublicU) {
        this.staticPublicU = staticPublicU;
    }

    public String getIdU() {
        return idU;
    }

    public void setIdU(String idU) {
        this.idU = idU;
    }

    public X509Certificate getDeviceCertificate() {
        return deviceCertificate;
    }
}
