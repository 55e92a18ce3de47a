/*
 * Builds the third message of the key exchange for the V side and derives the session secrets from
 * it. generateAkeMessage runs two ECDH agreements (ephemeral and static) and joins their results
 * into Z. It hashes Z with a FixedInfo block through a SHA-256 counter KDF to get 72 bytes, which
 * are cut into a MAC key, a session key and a nonce. It HMACs two label-prefixed transcripts,
 * sends V's tag in a TLV message with the certificate and ephemeral key, and stores U's tag and
 * the session values for the getters. parseAndValidateAKEMessage3 separately re-reads such a
 * message and checks that its parts parse.
 */
package com.philips.lighting.easyairble.security.model;

import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AkeMessage3 {

    private static final String TAG = "AkeMessage3";

    private static final int LENGTH_AKE_MESSAGE_HEADER = 3;
    private static final int LENGTH_TLV_HEADER = 3;
    /**
     * In bits, not bytes; calculateDerivedKey rejects any length that is not a multiple of 8.
     */
    private static final int DERIVED_KEYING_MATERIAL_LENGTH = 576;
    private static final String CERTIFICATE_COMMON_NAME = "CN";
    private static final String KC_2_U = "KC_2_U";
    private static final String KC_2_V = "KC_2_V";

    public static final byte OPCODE = 3;
    /**
     * These three are set only by the five-argument constructor and stay null after the
     * no-argument one.
     */
    private PublicKey ephemeralPublicU;
    private PublicKey staticPublicU;
    private String idU;

    private final AkeMessageUtility akeMessageUtility = new AkeMessageUtility();
    /**
     * Generated once per instance, so repeated generateAkeMessage calls on one object reuse the
     * same ephemeral pair; null if key generation failed.
     */
    private final KeyPair appEphemeralKeyPairV;

    private String staticSecretVFileContent;
    private String staticCertVFileContent;

    /**
     * Both stay null until generateAkeMessage has run.
     */
    private String akeSessionKey;
    private String akeNonce;

    /**
     * Empty until generateAkeMessage computes the hex HMAC over the KC_2_U transcript.
     */
    private String macTagU = "";

    /**
     * Type codes of the three TLVs, in the order composeMessage receives them.
     */
    private static final byte TLV_CERTIFICATE = 1;
    private static final byte TLV_EPHEMERAL_PUBLIC_KEY = 2;
    private static final byte TLV_MAC_TAG = 3;

    public AkeMessage3() {
        appEphemeralKeyPairV = generateEphemeralKeypairV();
    }

    public AkeMessage3(PublicKey ephemeralPublicU, PublicKey staticPublicU, String idU, String certFileContent, String secretFileContent) {
        this();
        this.ephemeralPublicU = ephemeralPublicU;
        this.staticPublicU = staticPublicU;
        this.idU = idU;
        this.staticSecretVFileContent = secretFileContent;
        this.staticCertVFileContent = certFileContent;
    }


    public byte[] generateAkeMessage() {
        byte[] message3;
        String zU;
        String zU1;

        // Ephemeral secret first, then static; swapping them changes Z and so every derived byte.
        zU = getZU(getEphemenralZV(), getStaticZV());
        //These parts are mostly common of MAC and FixedInfo therefore collected at one place
        String c2C = staticCertVFileContent;

        byte[] certAsBytes = c2C.getBytes(StandardCharsets.UTF_8);
        X509Certificate x509Cert = akeMessageUtility.getCertificateFromFileContent(certAsBytes);
        // The common name goes into both FixedInfo and the MAC data, so both must use this one
        // value.
        String cName = certificateSubject(x509Cert);

        String ePKu = akeMessageUtility.generate64ByteContentFromPublicKey(ephemeralPublicU);
        String sPKu = akeMessageUtility.generate64ByteContentFromPublicKey(staticPublicU);
        String ePKv = akeMessageUtility.generate64ByteContentFromPublicKey(appEphemeralKeyPairV.getPublic());
        // V's static key is read from its certificate, not from the secret file.
        String sPKv = akeMessageUtility.generate64ByteContentFromPublicKey(x509Cert.getPublicKey());

        //Generate Keying Material
        String fixedInfoV = getFixedInfo(idU, cName, ePKu, sPKu, ePKv, sPKv);
        //Derive keying material from Zu and FixedInfo
        zU1 = getDerivedKeyingMaterial(zU, fixedInfoV);
        // Slices of the 72-byte KDF output: bytes 0–31 are the MAC key, 32–63 the session key,
        // 64–71 the nonce.
        String macKey = getMacKey(zU1);
        akeSessionKey = getAkeSessionKeyFromDerivedKeyingMaterial(zU1);
        akeNonce = getAkeNonce(zU1);
        //Computing mac-tag using mac key
        String macDataV = getMacDataV(idU, cName, ePKu, ePKv);
        String macDataU = getMacDataU(idU, cName, ePKu, ePKv);

        // Both tags use the same MAC key and differ only in the KC_2_V or KC_2_U label at the
        // front of the data.
        String macTagV = computeMacTag(macKey, macDataV);
        macTagU = computeMacTag(macKey, macDataU);


        byte[] certInOCS = akeMessageUtility.getCertInDerFormat(x509Cert);
        byte[] certificateTLV = akeMessageUtility.createTLV(TLV_CERTIFICATE, certInOCS);
        // Same hex as ePKv above; decoded to raw bytes for the TLV value.
        String ePKvInOCS = akeMessageUtility.generate64ByteContentFromPublicKey(appEphemeralKeyPairV.getPublic());
        byte[] ePKvInOCSBytes = akeMessageUtility.hexToBytes(ePKvInOCS);
        byte[] ePKvTLV = akeMessageUtility.createTLV(TLV_EPHEMERAL_PUBLIC_KEY, ePKvInOCSBytes);

        byte[] macTagVBytes = akeMessageUtility.hexToBytes(macTagV);
        byte[] macV = akeMessageUtility.createTLV(TLV_MAC_TAG, macTagVBytes);

        // Opcode, then certificate, ephemeral key and MAC-tag TLVs in that order.
        message3 = akeMessageUtility.composeMessage(OPCODE, certificateTLV, ePKvTLV, macV);

        return message3;
    }

    /**
     * Decodes the hex key and hex input, runs HMAC-SHA256 and returns the 32-byte tag as hex; any
     * exception is logged and null is returned.
     */
    public String computeMacTag(String accessKeyHex, String macinput) {
        String tag = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // 256 bit key in hex is converted into byte array
            byte[] accessKeyBytes = akeMessageUtility.hexToBytes(accessKeyHex);
            sha256_HMAC.init(new SecretKeySpec(accessKeyBytes, "HmacSHA256"));
            byte[] macinputBytes = akeMessageUtility.hexToBytes(macinput);
            byte[] rawHmac = sha256_HMAC.doFinal(
                    //message
                    macinputBytes
            );
            tag = akeMessageUtility.bytesToHex(rawHmac);
        } catch (Exception e) {
            FileLogger.e(TAG, e.getMessage());
        }
        return tag;
    }

    public String getMacDataU(String idU, String cName, String ePKu, String ePKv) {
        return getMacData(KC_2_U, idU, cName, ePKu, ePKv);
    }

    public String getMacDataV(String idU, String cName, String ePKu, String ePKv) {
        return getMacData(KC_2_V, idU, cName, ePKu, ePKv);
    }

    /**
     * Labels, ids and names are hex-encoded with the platform default charset and the key strings
     * are already hex, so the result is one hex string: label, idU, cName, ePKu, ePKv.
     */
    public String getMacData(String kc2, String idU, String cName, String ePKu, String ePKv) {
        kc2 = akeMessageUtility.bytesToHex(kc2.getBytes());
        idU = akeMessageUtility.bytesToHex(idU.getBytes());
        cName = akeMessageUtility.bytesToHex(cName.getBytes());
        return kc2 + idU + cName + ePKu + ePKv;
    }

    public String getMacKey(String derivedKeyingMaterial) {
        String macKey;
        // 256 / 8 = 32 bytes; arraycopy throws if the decoded material is shorter.
        byte[] macKeyBytes = new byte[(256 / 8)];
        System.arraycopy(akeMessageUtility.hexToBytes(derivedKeyingMaterial), 0, macKeyBytes, 0, macKeyBytes.length);
        macKey = akeMessageUtility.bytesToHex(macKeyBytes);
        return macKey;
    }

    public String getAkeSessionKeyFromDerivedKeyingMaterial(String derivedKeyingMaterial) {
        String sessionKey;
        byte[] akeSessionKeyBytes = new byte[(256 / 8)];
        // Source offset 32 skips the MAC key bytes.
        System.arraycopy(akeMessageUtility.hexToBytes(derivedKeyingMaterial), 32, akeSessionKeyBytes, 0, akeSessionKeyBytes.length);
        sessionKey = akeMessageUtility.bytesToHex(akeSessionKeyBytes);
        return sessionKey;
    }

    public String getAkeNonce(String derivedKeyingMaterial) {
        String nonce;
        int nL = 64;
        // nL is in bits: 64 / 8 = 8 bytes, copied from offset 64, after the MAC and session keys.
        byte[] nonceBytes = new byte[nL / 8];
        System.arraycopy(akeMessageUtility.hexToBytes(derivedKeyingMaterial), 64, nonceBytes, 0, nonceBytes.length);
        nonce = akeMessageUtility.bytesToHex(nonceBytes);
        return nonce;
    }

    public String getDerivedKeyingMaterial(String zU, String fixedInfo) {
        String derivedKeyingMaterial;
        byte[] zUb = akeMessageUtility.hexToBytes(zU);
        //32 byte for mac-key + 32 byte for AKE session key + 8 byte nonce = 576/8 = 72 byte
        int L = DERIVED_KEYING_MATERIAL_LENGTH;
        byte[] fixedInfoBytes = akeMessageUtility.hexToBytes(fixedInfo);
        derivedKeyingMaterial = calculateDerivedKey(zUb, L, fixedInfoBytes);
        return derivedKeyingMaterial;
    }

    /**
     * Plain hex concatenation; an empty static part leaves Z as only the ephemeral secret.
     */
    public String getZU(String zUe, String zUs) {
        String zU;
        zU = zUe + zUs;
        return zU;
    }

    public String getEphemenralZV() {
        String zVe;
        PrivateKey ephemeralPrivateV = appEphemeralKeyPairV.getPrivate();
        zVe = deriveSharedSecret(ephemeralPublicU, ephemeralPrivateV);
        return zVe;
    }

    /**
     * Returns an empty string when the secret file yields no key or no scalar, and no agreement is
     * attempted.
     */
    public String getStaticZV() {
        String zVs = "";
        ECPrivateKey staticPrivateV = akeMessageUtility.getPrivateKey(staticSecretVFileContent);
        if (staticPrivateV != null && staticPrivateV.getS() != null) {
            zVs = deriveSharedSecret(this.staticPublicU, staticPrivateV);
        }
        return zVs;
    }

    /**
     * Creates a P-256 key pair with a fresh SecureRandom; logs and returns null on any failure.
     */
    public KeyPair generateEphemeralKeypairV() {
        KeyPair keyPairV;
        String curveName = "secp256r1";
        String algorithmName = "EC";
        ECGenParameterSpec spec = new ECGenParameterSpec(curveName);
        KeyPairGenerator g = null;
        try {
            g = KeyPairGenerator.getInstance(algorithmName);
            g.initialize(spec, new SecureRandom());
            keyPairV = g.genKeyPair();
        } catch (Exception e) {
            FileLogger.e(TAG, e.getMessage());
            keyPairV = null;
        }

        return keyPairV;
    }


    /**
     * Interprets the bytes as an unsigned big-endian scalar on secp256r1 and builds the key
     * through KeyFactory; logs and returns null on the listed exceptions.
     */
    public ECPrivateKey getPrivateKey(byte[] secret) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            ECGenParameterSpec curveName = new ECGenParameterSpec("secp256r1");
            parameters.init(curveName);
            ECParameterSpec params = parameters.getParameterSpec(ECParameterSpec.class);
            ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(new BigInteger(1, secret), params);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            return (ECPrivateKey) keyFactory.generatePrivate(privateKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidParameterSpecException e) {
            FileLogger.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Single-phase ECDH; for P-256, generateSecret gives the 32-byte x-coordinate of the shared
     * point, returned as hex. Init or doPhase failures return an empty string, but generateSecret
     * is outside the try block, so its exceptions propagate.
     */
    public String deriveSharedSecret(PublicKey publicU, PrivateKey privateV) {
        KeyAgreement ka;
        try {
            ka = KeyAgreement.getInstance("ECDH");
            ka.init(privateV);
            ka.doPhase(publicU, true);
        } catch (Exception e) {
            FileLogger.e(TAG, e.getMessage());
            return "";
        }
        byte[] sharedSecret = ka.generateSecret();
        return akeMessageUtility.bytesToHex(sharedSecret);
    }

    /**
     * Lays out a 4-byte 0x00000001, the algorithm byte, then each field as a 4-byte big-endian
     * length followed by its bytes: OI, cName, the misc length value, ePKu, sPKu, ePKv and sPKv.
     * The result is hex, or null after a logged exception.
     */
    public String getFixedInfo(String OI, String cName, String ePKu, String sPKu, String ePKv, String sPKv) {
        String fixedInfo;
        try {
            byte[] oIByte = OI.getBytes(StandardCharsets.US_ASCII);
            byte[] cNameByte = cName.getBytes(StandardCharsets.US_ASCII);
            ArrayList<Byte> fixedInfoByteLst = new ArrayList<>();

            addToListRev(fixedInfoByteLst, 0x01);

            // mandatory field block start
            byte algorithmCodeID = 0x31;  //The SHA-256 hash function
            fixedInfoByteLst.add(algorithmCodeID);

            //OI
            addToListRev(fixedInfoByteLst, oIByte.length);
            addToList(fixedInfoByteLst, oIByte);  //with ASCII encoding

            // Common name receiver as provisioner
            addToListRev(fixedInfoByteLst, cNameByte.length);
            addToList(fixedInfoByteLst, cNameByte);//with ASCII encoding

            //Miscellaneous fields
            // total length of the miscellaneous fields
            int lMisc = 0x0110;    //((16 bit)Decimal representation 272 bit = 34 bytes

            // A fixed value written regardless of the actual key lengths that follow.
            addToListRev(fixedInfoByteLst, lMisc);  //4 byte 0x00000110
            //misc fields

            //ePKu(Ephemeral Public Key)
            addToListRev(fixedInfoByteLst, ePKu.length() / 2);
            addToList(fixedInfoByteLst, akeMessageUtility.hexToBytes(ePKu));

            //sPKu(Static Public Key)
            addToListRev(fixedInfoByteLst, sPKu.length() / 2);
            addToList(fixedInfoByteLst, akeMessageUtility.hexToBytes(sPKu));

            //ePKv
            addToListRev(fixedInfoByteLst, ePKv.length() / 2);
            addToList(fixedInfoByteLst, akeMessageUtility.hexToBytes(ePKv));

            //sPKv
            int certificateVuByteLength = sPKv.length() / 2;
            addToListRev(fixedInfoByteLst, certificateVuByteLength);

            byte[] certificateVuByteRev = akeMessageUtility.hexToBytes(sPKv);
            addToList(fixedInfoByteLst, certificateVuByteRev);

            byte[] fixedInfoByte = new byte[fixedInfoByteLst.size()];
            for (int i = 0; i < fixedInfoByteLst.size(); i++) {
                fixedInfoByte[i] = fixedInfoByteLst.get(i);
            }

            fixedInfo = akeMessageUtility.bytesToHex(fixedInfoByte);

        } catch (Exception e) {
            FileLogger.e(TAG, e.getMessage());
            return null;
        }
        return fixedInfo;
    }

    /**
     * Counter-mode KDF: block i is SHA-256(counter big-endian || Z || fixedInfo), and blocks are
     * concatenated until the requested bits are covered. For 576 bits, reps = ceil(576 / 256) = 3,
     * giving 96 bytes, of which the first 72 are returned as hex. Returns null for lengths not
     * divisible by 8, negative lengths or a missing SHA-256.
     */
    public String calculateDerivedKey(byte[] zU, int derivedKeyLength, byte[] fixedInfoHex) {
        if (derivedKeyLength % 8 != 0) {
            return null;
        } else if (derivedKeyLength < 0) {
            return null;
        } else {
            int hashOutputLength = 256;
            // Example: 576 / 256 = 2.25, rounded up to 3 digests.
            int reps = (int) Math.ceil((double) derivedKeyLength / (double) hashOutputLength);

            if (reps > Math.pow(2, 32) - 1) {
                return null;
            }

            List<byte[]> hashBlocks = new ArrayList<>();

            // The empty seed lets each new entry be the previous entry plus one digest, so entry i
            // holds i digests.
            hashBlocks.add(new byte[0]);

            MessageDigest md;
            int counter = 0;

            try {
                md = MessageDigest.getInstance("SHA-256");

                for (int i = 0; i < reps; i++) {
                    // The counter starts at 1, not 0.
                    counter++;
                    //4 byte counter value in reverse (big endian)
                    byte[] counterBytes = BleUtil.convertIntToByteArray(counter, java.nio.ByteOrder.LITTLE_ENDIAN, 4);

                    counterBytes = reverseArray(counterBytes);
                    ArrayList<Byte> digestCandidateByte = new ArrayList<>();

                    addToList(digestCandidateByte, counterBytes);
                    addToList(digestCandidateByte, zU);
                    addToList(digestCandidateByte, fixedInfoHex);

                    byte[] digestCandidate = new byte[digestCandidateByte.size()];
                    for (int j = 0; j < digestCandidateByte.size(); j++) {
                        digestCandidate[j] = digestCandidateByte.get(j);
                    }

                    byte[] digestBytes = md.digest(digestCandidate);

                    ArrayList<Byte> hashBlockCandidate = new ArrayList<>();
                    // Copies the whole previous concatenation each round, so the list grows by 32,
                    // 64, 96 bytes and so on.
                    addToList(hashBlockCandidate, hashBlocks.get(i));
                    addToList(hashBlockCandidate, digestBytes);

                    byte[] hashBlockCandidateBytes = new byte[hashBlockCandidate.size()];
                    for (int j = 0; j < hashBlockCandidate.size(); j++) {
                        hashBlockCandidateBytes[j] = hashBlockCandidate.get(j);
                    }

                    hashBlocks.add(hashBlockCandidateBytes);
                }

                //We created list of bytes to complete the length of 256*n bit but the derivedKeyLength
                // may be smaller. So extract appropriate number of bytes
                int totalBitsToReturn = (derivedKeyLength / 8);
                byte[] uOICU = new byte[totalBitsToReturn];
                // The entry at index reps is the full concatenation; only its first
                // derivedKeyLength / 8 bytes are kept.
                byte[] lastBlock = hashBlocks.get(reps);

                //copying src from lastBlock up to uOICU.length elements starting at position 0.
                System.arraycopy(lastBlock, 0, uOICU, 0, uOICU.length);

                return akeMessageUtility.bytesToHex(uOICU);
            } catch (NoSuchAlgorithmException e) {
                FileLogger.e(TAG, e.getMessage());
                return null;
            }
        }
    }

    //Reverses the array in place by swapping items from both ends towards the middle
    private byte[] reverseArray(byte[] input) {
        for (int i = 0; i < input.length / 2; i++) {
            byte temp = input[i];
            input[i] = input[input.length - i - 1];
            input[input.length - i - 1] = temp;
        }
        return input;
    }

    //add byte array to list
    private void addToList(ArrayList<Byte> iList, byte[] bytesToAdd) {
        for (byte aBytesToAdd : bytesToAdd) {
            iList.add(aBytesToAdd);
        }
    }

    /**
     * Asks for the little-endian bytes and appends them last to first, so the value is written
     * most significant byte first. Example: 0x0110 gives 00 00 01 10.
     */
    private void addToListRev(List<Byte> iList, int integer) {
        byte[] intBytes = BleUtil.convertIntToByteArray(integer, ByteOrder.LITTLE_ENDIAN, 4);
        for (int i = intBytes.length - 1; i >= 0; i--) {
            iList.add(intBytes[i]);
        }
    }

    /**
     * Scans the certificate's toString text split on commas. The last part containing both "CN"
     * and "=" wins, its text after the first "=" is taken, and that text is cut at the first
     * newline. Example: " CN=Lamp01" yields "Lamp01". Returns null when no part matches.
     */
    private static String certificateSubject(X509Certificate cert) {
        String[] part = cert.toString().split(",");
        String givenCn = null;
        for (String s : part) {
            if (s.contains(CERTIFICATE_COMMON_NAME) && s.contains("=")) {
                givenCn = s.split("=")[1];
            }
        }
        if (givenCn != null) {
            givenCn = givenCn.split("\n")[0];
        }
        return givenCn;
    }

    /**
     * Returns true only if the certificate parses as X.509 and the ephemeral key can be rebuilt
     * from its bytes. The array must be at least as long as the declared lengths, because the
     * arraycopy calls sit outside the try blocks and throw on short input.
     */
    public boolean parseAndValidateAKEMessage3(byte[] akeMessage3) {
        boolean isgenerationSucceed = false;
        boolean isValid = false;
        //AKE Message 3 starts with 3 bytes of mandatory header information

        //get TLV certificate length. (1 bytes type,2 bytes length,certificate)
        byte[] certificateLengthBytes = new byte[4];
        // The two length bytes after the TLV type byte are read low byte first and padded with
        // zero high bytes.
        certificateLengthBytes[0] = akeMessage3[LENGTH_AKE_MESSAGE_HEADER + 1];
        certificateLengthBytes[1] = akeMessage3[LENGTH_AKE_MESSAGE_HEADER + 2];
        certificateLengthBytes[2] = 0;
        certificateLengthBytes[3] = 0;

        //Certificate TLV length.
        int certificateTLVLength = BleUtil.convertByteArrayToInt(certificateLengthBytes, java.nio.ByteOrder.LITTLE_ENDIAN);
        // Example: length bytes 0x20 0x01 give 0x0120 = 288, plus 3 = 291.
        certificateTLVLength = certificateTLVLength + LENGTH_TLV_HEADER;

        //Extracting Certificate from AKE Message
        byte[] certificateCutOutTLV = new byte[certificateTLVLength];
        // Copies from offset 6, past the message header and the certificate TLV header.
        System.arraycopy(akeMessage3, LENGTH_AKE_MESSAGE_HEADER + LENGTH_TLV_HEADER, certificateCutOutTLV, 0, certificateTLVLength);

        //Parsing the certificate
        try {

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate provCertificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateCutOutTLV));
            isgenerationSucceed = true;
        } catch (Exception e) {
            FileLogger.e(TAG, e.getMessage());
            isgenerationSucceed = false;
        }

        // With the example above, the ephemeral key TLV starts at 3 + 291 = 294, its length is at
        // 295–296 and its value starts at 297.
        int messageLengthOffset = LENGTH_AKE_MESSAGE_HEADER + certificateTLVLength;

        byte[] ePKvTLV = new byte[4];
        ePKvTLV[0] = akeMessage3[messageLengthOffset + 1];
        ePKvTLV[1] = akeMessage3[messageLengthOffset + 2];
        ePKvTLV[2] = 0;
        ePKvTLV[3] = 0;

        int ePKvTLVLength = BleUtil.convertByteArrayToInt(ePKvTLV, java.nio.ByteOrder.LITTLE_ENDIAN);

        //Extracting Ephemeral Public Key
        byte[] ePKvCutOut = new byte[ePKvTLVLength];
        System.arraycopy(akeMessage3, messageLengthOffset + LENGTH_TLV_HEADER, ePKvCutOut, 0, ePKvTLVLength);

        //get app ephemeral public key
        try {
            ECPublicKey appEphemeralPublicV;
            String appEphemeralPublicVString = akeMessageUtility.bytesToHex(ePKvCutOut);
            appEphemeralPublicV = akeMessageUtility.generatePublicKeyFrom64ByteContent(appEphemeralPublicVString);
            // Reading the affine coordinates here means an invalid key fails inside the try block.
            FileLogger.d(TAG, " >>>> ValidateAKEMessage3 : appEphemeralPublicKey X: " + appEphemeralPublicV.getW().getAffineX());
            FileLogger.d(TAG, " >>>> ValidateAKEMessage3 : appEphemeralPublicKey Y: " + appEphemeralPublicV.getW().getAffineY());
            // The overall result depends on both the certificate parse and this key step
            // succeeding.
            isValid = isgenerationSucceed;
        } catch (Exception e) {
            FileLogger.e(TAG, e.getMessage());
        }

        return isValid;
    }

    /**
     * The three getters return generateAkeMessage results: an empty string or null before that
     * call.
     */
    public String getMacTagU() {
        return this.macTagU;
    }

    public String getAkeSessionKey() {
        return this.akeSessionKey;
    }

    public String getAkeNonce() {
        return this.akeNonce;
    }
}
