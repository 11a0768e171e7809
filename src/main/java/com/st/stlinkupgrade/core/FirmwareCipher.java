package com.st.stlinkupgrade.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 16-byte block cipher of the firmware and of the transfers: AES-128 in ECB mode. Whole blocks
 * are ciphered; a tail shorter than a block is copied as it is.
 */
final class FirmwareCipher {

    private FirmwareCipher() {
    }

    /**
     * The key is the first 16 characters of the text, padded with zeros.
     */
    static void makeKey(String text, byte[] key) {
        // Characters that are not ASCII become '?' in US-ASCII.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The key array needs at least 16 bytes. Zero-filling it first pads shorter texts.
        Arrays.fill(key, (byte) 0);
        System.arraycopy(bytes, 0, key, 0, Math.min(bytes.length, 16));
    }

    static void encrypt(byte[] in, byte[] out, byte[] key, int length) {
        apply(Cipher.ENCRYPT_MODE, in, out, key, length);
    }

    static void decrypt(byte[] in, byte[] out, byte[] key, int length) {
        apply(Cipher.DECRYPT_MODE, in, out, key, length);
    }

    private static void apply(int mode, byte[] in, byte[] out, byte[] key, int length) {
        // Example: a length of 3070 ciphers 3056 bytes and copies the last 14 unchanged.
        int whole = length - length % 16;
        try {
            // With NoPadding the input is a whole number of blocks, so the output has exactly the
            // same length.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            cipher.doFinal(in, 0, whole, out, 0);
        } catch (GeneralSecurityException e) {
            // AES is part of every JDK
            throw new IllegalStateException(e);
        }
        // out must hold at least length bytes.
        System.arraycopy(in, whole, out, whole, length - whole);
    }
}
