/*
 * Wraps AES-CCM authenticated encryption for the BLE link, with keys, nonces, data and results
 * passed as hex strings. Sending builds a 13-byte nonce from an 8-byte base nonce, a direction bit
 * and a 3-byte message counter. It then builds associated data from two hex parts, encrypts with a
 * 64-bit tag and puts the counter in front of the ciphertext. Receiving reads the counter from the
 * first three bytes, rebuilds the same nonce and associated data, and decrypts the rest. Both
 * sides must use the same key, base nonce, associated data and direction value for the tag to
 * verify.
 */
package com.philips.lighting.easyairble.security.utils;

import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;

import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AeadEncryptionDecryption {

    private final String TAG = "AeadEncryptionDecryption";
    private AkeMessageUtility akeMessageUtility = new AkeMessageUtility();
    public static final byte DIRECTION_PHONE_TO_DEVICE = 0;
    public static final byte DIRECTION_DEVICE_TO_PHONE = 1;
    public static final int NONCE_LENGTH = 13;
    /**
     * With 64 bits, CCM appends an 8-byte tag to every ciphertext.
     */
    public int TAG_SIZE_64_bits = 64;
    /**
     * The counter code reads and writes indexes 0 to 2 directly, so this has to stay 3.
     */
    public int COUNTER_SIZE_IN_BYTES = 3;

    /**
    This function is used to create an encrypted message
    according to the CCM AEAD encryption scheme.
    */
    public String createEncryptedMessage(int theCurrentCounterNumber, String theSessionKey, String theNonce,
                                String thePlainText, String the1stAD, String the2ndAD, byte theDIRECTION)
    {
        // Calculate counter from current counter number
        byte[] lCounter = calculateCounter(theCurrentCounterNumber);

        // Calculate associated data
        // Create one array from First Associated Data and Second Associated Data
        byte[] lAd = calculateAd(the1stAD, the2ndAD);
        String lAd_text = akeMessageUtility.bytesToHex(lAd);

        // Calculate nonce for encryption
        byte[] lNonce = calculateNonce(theCurrentCounterNumber, akeMessageUtility.hexToBytes(theNonce), theDIRECTION);
        String lNonce_text = akeMessageUtility.bytesToHex(lNonce);

        // An encrypt operation takes base 16 string and outputs string in base16
        String lEnc = encrypt(theSessionKey, lNonce_text, thePlainText, lAd_text);

        // Get the encrypted bytes and concat the counter
        byte[] lEnc_bytes = akeMessageUtility.hexToBytes(lEnc);
        // The output is 3 counter bytes, then the ciphertext and tag, e.g. 16 plaintext bytes give
        // 27 bytes. lCounter is little-endian, so the next lines reverse it and the counter goes
        // out most significant byte first: 0x010203 is sent as 01 02 03.
        byte[] lResult_bytes = new byte[lCounter.length + lEnc_bytes.length];
        // First the counter, then encrypted text
        lResult_bytes[0] = lCounter[2];
        lResult_bytes[1] = lCounter[1];
        lResult_bytes[2] = lCounter[0];
        System.arraycopy(lEnc_bytes, 0, lResult_bytes, lCounter.length, lEnc_bytes.length);

        String result = akeMessageUtility.bytesToHex(lResult_bytes);

        return result;
    }

    /**
     * theSessionKey from the caller is the key here. Any exception is swallowed, and null is
     * returned.
     */
    public String encrypt(String B16_KEY, String B16_IV, String B16_PlainText, String B16_ad)
    {
        String result = null;

        try {
            // The 64-bit tag length and the nonce reach CCM through a GCMParameterSpec; if the
            // provider rejects it, the catch returns null.
            Cipher c = Cipher.getInstance("AES/CCM/NoPadding");;

            GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_SIZE_64_bits, akeMessageUtility.hexToBytes(B16_IV));
            SecretKeySpec key = new SecretKeySpec(akeMessageUtility.hexToBytes(B16_KEY), "AES");

            c.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            // Associated data must be given before doFinal; it is authenticated but not part of
            // the output.
            c.updateAAD(akeMessageUtility.hexToBytes(B16_ad));
            byte[] encrypted = c.doFinal(akeMessageUtility.hexToBytes(B16_PlainText));
            result = akeMessageUtility.bytesToHex(encrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public String createDecryptedMessage(String theSessionKey, String theNonce, String theEncryptedMessage, String the1stAD,
                                         String the2ndAD, byte theDIRECTION)
    {
        // Extract counter
        byte[] lEncryptedData_bytes = akeMessageUtility.hexToBytes(theEncryptedMessage);
        // The nonce is rebuilt from the counter the sender put in front, not from any local count.
        byte[] lCounter_bytes = getCounterBytes(lEncryptedData_bytes);
        int lRcv_counter = calculateCounter(lCounter_bytes);

        // Calculate associated data
        byte[] lAd = calculateAd(the1stAD, the2ndAD);
        String lAd_text = akeMessageUtility.bytesToHex(lAd);

        // Calculate nonce for encryption
        byte[] lNonce = calculateNonce(lRcv_counter, akeMessageUtility.hexToBytes(theNonce), theDIRECTION);
        String lNonce_text = akeMessageUtility.bytesToHex(lNonce);

        // Get the encrypted message part (without counter)
        byte[] lEncryptedPayload_bytes = getEncryptedMessageBytes(akeMessageUtility.hexToBytes(theEncryptedMessage));
        String lEncryptedPayload_text = akeMessageUtility.bytesToHex(lEncryptedPayload_bytes);

        // An decrypt operation takes base 16 string and outputs string in base 16
        String lDec = decrypt(theSessionKey, lNonce_text, lEncryptedPayload_text, lAd_text);
        // lDec is null when the tag fails to verify, because decrypt catches that exception like
        // any other.
        byte[] lResult_bytes = akeMessageUtility.hexToBytes(lDec);
        String lResult = akeMessageUtility.bytesToHex(lResult_bytes);

        return lResult;
    }


    /**
     * Input shorter than three bytes gives a negative array size and throws.
     */
    private byte[] getEncryptedMessageBytes(byte [] lEncryptedData)
    {
        byte[] result = new byte[lEncryptedData.length - COUNTER_SIZE_IN_BYTES];

        int index = 0;
        for (int i = COUNTER_SIZE_IN_BYTES ; i < lEncryptedData.length; i++)
        {
            result[index] = lEncryptedData[i];
            index++;
        }
        return result;
    }

    /**
     * Input shorter than three bytes throws ArrayIndexOutOfBoundsException.
     */
    public byte [] getCounterBytes(byte [] lEncryptedData)
    {
        byte[] result = new byte[COUNTER_SIZE_IN_BYTES];

        int index = 0;
        for (int i = 0 ; i < COUNTER_SIZE_IN_BYTES; i++)
        {
            result[index] = lEncryptedData[i];
            index++;
        }
        return result;
    }


    public String decrypt(String B16_KEY, String B16_IV, String B16_Message, String B16_ad)
    {
        String result = null;

        try {
            Cipher c = Cipher.getInstance("AES/CCM/NoPadding");
            GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_SIZE_64_bits, akeMessageUtility.hexToBytes(B16_IV));
            SecretKeySpec key = new SecretKeySpec(akeMessageUtility.hexToBytes(B16_KEY), "AES");

            c.init(Cipher.DECRYPT_MODE, key, paramSpec);
            c.updateAAD(akeMessageUtility.hexToBytes(B16_ad));
            byte[] decrypted = c.doFinal(akeMessageUtility.hexToBytes(B16_Message));
            result = akeMessageUtility.bytesToHex(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Hyphens are removed before hex decoding, and each part gets one zero byte after it. For
     * example, AD1 "01-02" and AD2 "03" give 01 02 00 03 00. The zero bytes are the new array's
     * defaults, since each copy stops one short of the part's slot.
     */
    public byte[] calculateAd(String the1stAD, String the2ndAD)
    {
        // remove "-" characters
        byte[] lAD1_array = akeMessageUtility.hexToBytes(the1stAD.replace("-", ""));
        byte[] lAD2_array = akeMessageUtility.hexToBytes(the2ndAD.replace("-", ""));

        // each part is followed by one extra zero byte
        int ad1_length = lAD1_array.length + 1;
        int ad2_length = lAD2_array.length + 1;

        int lTotalAd_length = ad2_length + ad1_length;
        byte[] lAd = new byte[lTotalAd_length];

        System.arraycopy(lAD1_array, 0, lAd, 0, ad1_length - 1);
        System.arraycopy(lAD2_array, 0, lAd, ad1_length, ad2_length - 1);

        return lAd;
    }


    /**
     * Bytes 0 to 7 come from the base nonce, byte 8 holds the direction in its top bit, byte 9
     * stays zero, and bytes 10 to 12 hold the counter with its high byte first. For example,
     * counter 0x010203 with DIRECTION_DEVICE_TO_PHONE gives byte 8 = 0x80 and bytes 10 to 12 = 01
     * 02 03. The base nonce needs at least 8 bytes.
     */
    public byte[] calculateNonce(int theCurrentCounterNumber, byte[] theBaseNonce, byte theDirection)
    {
        byte[] lCounter = calculateCounter(theCurrentCounterNumber);

        byte[] lNonce = new byte[NONCE_LENGTH];
        byte lDir_mask = theDirection;
        int lNonce_idx = 8;
        int lBase_nonce_length = 8;

        System.arraycopy(theBaseNonce, 0, lNonce, 0, lBase_nonce_length);

        // Add last 3 byte counter to nonce
        lNonce[lNonce.length - 1] = lCounter[0];
        lNonce[lNonce.length - 2] = lCounter[1];
        lNonce[lNonce.length - 3] = lCounter[2];

        // Add direction mask to nonce
        lDir_mask = (byte)(lDir_mask << 7);
        lNonce[lNonce_idx] |= lDir_mask;

        return lNonce;
    }


    /**
    Return 3 bytes long byte array
    */
    public byte[] calculateCounter(int theCurrentCounterNumber)
    {
        byte[] lCounter = new byte[COUNTER_SIZE_IN_BYTES];
        byte[] lCounter_full = BleUtil.convertIntToByteArray(theCurrentCounterNumber, ByteOrder.LITTLE_ENDIAN, 4);
        // The int's highest byte is dropped, so 0x01000005 yields 05 00 00, the same as 5.
        lCounter[0] = lCounter_full[0];
        lCounter[1] = lCounter_full[1];
        lCounter[2] = lCounter_full[2];
        return lCounter;
    }


    /**
    Return the int presenter of the given byte array
    */
    public int calculateCounter(byte[] theCountetBytes)
    {
        // A wrong length gives 0 rather than an error; getCounterBytes always returns three bytes,
        // so createDecryptedMessage never takes this branch.
        if (theCountetBytes.length != COUNTER_SIZE_IN_BYTES)
        {
            // counter has the wrong size
            return 0;
        }
        else
        {
            // The first byte counts as most significant, matching the order createEncryptedMessage
            // writes: 01 02 03 becomes 0x010203.
            return (theCountetBytes[2] & 0xff) | (theCountetBytes[1] & 0xff) << 8 | (theCountetBytes[0] & 0x0f) << 16;
        }
    }

}
