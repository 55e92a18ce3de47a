/*
 * Byte-level helpers for the key exchange: random values from SecureRandom, assembly of the first
 * AKE message, and a 16-byte key taken from a SHA-1 digest.
 */
package com.philips.lighting.easyairble.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class SecurityWrapper {

    public byte[] generateNonces(int lengthInBits) {
        return getRandomValue(lengthInBits);
    }

    public byte[] generateRandomKey(int lengthInBits) {
        return getRandomValue(lengthInBits);
    }

    private byte[] getRandomValue(int lengthInBits) {
        final SecureRandom random = new SecureRandom();
        // The length is given in bits and rounded down to whole bytes, so 128 gives 16 bytes, 100
        // gives 12, and 0 gives an empty array.
        byte[] randomBytes = new byte[lengthInBits / 8];
        random.nextBytes(randomBytes);
        return randomBytes;
    }

    public byte[] generateAKEMessage1(byte[] big1, byte[] big2, byte[] nonce, byte[] certificate) {

        // big1 must be 4 bytes and big2 16 bytes, or IllegalArgumentException is thrown; nonce and
        // certificate may be any length.
        if (big1.length != 4) {
            throw new IllegalArgumentException();
        }

        if (big2.length != 16) {
            throw new IllegalArgumentException();
        }

        byte[] message1 = new byte[big1.length + big2.length + nonce.length + certificate.length];

        // big2 comes first, then big1: big2 fills 0-15, big1 fills 16-19 and the nonce starts at
        // 20, so a 16-byte nonce puts the certificate at 36.
        System.arraycopy(big2, 0, message1, 0, big2.length);
        System.arraycopy(big1, 0, message1, big2.length, big1.length);
        System.arraycopy(nonce, 0, message1, big2.length + big1.length, nonce.length);
        System.arraycopy(certificate, 0, message1, big2.length + big1.length + nonce.length, certificate.length);
        return message1;
    }

    public byte[] generate128BitsHashKey(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] bytes128 = messageDigest.digest(bytes);
        // SHA-1 yields 20 bytes, and keeping the first 16 gives the 128-bit key.
        bytes128 = Arrays.copyOf(bytes128, 16);
        return bytes128;
    }
}
