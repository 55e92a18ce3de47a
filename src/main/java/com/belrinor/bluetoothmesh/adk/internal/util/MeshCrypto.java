package com.belrinor.bluetoothmesh.adk.internal.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The mesh security toolbox functions that tell proxy advertisements apart: the network ID (k3),
 * the identity key (k1 with an s1 salt) and the node identity hash.
 */
public class MeshCrypto {
    public static final byte[] ID128 = {'i', 'd', '1', '2', '8', 0x01};

    public static byte[] cmac(byte[] key, byte[] message) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(message, 0, message.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    public static byte[] s1(String text) {
        return cmac(new byte[16], text.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] k1(byte[] n, byte[] salt, byte[] p) {
        return cmac(cmac(salt, n), p);
    }

    /**
     * The 8-byte network ID of a network key.
     */
    public static byte[] networkId(byte[] netKey) {
        byte[] t = cmac(s1("smk3"), netKey);
        return Arrays.copyOfRange(cmac(t, new byte[]{'i', 'd', '6', '4', 0x01}), 8, 16);
    }

    /**
     * The 8-byte hash a node advertises as its node identity: AES of six zero bytes, the 8-byte
     * random and the node's address under the identity key, last 8 bytes.
     */
    public static byte[] nodeIdentityHash(byte[] netKey, byte[] random, int address) {
        byte[] plain = new byte[16];
        System.arraycopy(random, 0, plain, 6, 8);
        plain[14] = (byte) (address >> 8);
        plain[15] = (byte) address;
        BlockCipher aes = AESEngine.newInstance();
        aes.init(true, new KeyParameter(k1(netKey, s1("nkik"), ID128)));
        byte[] out = new byte[16];
        aes.processBlock(plain, 0, out, 0);
        return Arrays.copyOfRange(out, 8, 16);
    }
}
