/*
 * XORs each byte of a buffer with the bytes of a fixed key, cycling through the key by index;
 * since XOR undoes itself, encrypt and decrypt run the same loop and either one reverses the
 * other.
 */
package com.evtevio.spiraapps.utils;

public class EncryptionUtils {

    private static final String PASSWORD = "YOUR_ENCRYPTION_KEY";

    private static final byte[] ENCRYPTION_KEYS = PASSWORD.getBytes(); // Fixed XOR key

    public static byte[] encrypt(byte[] input) {
        try {
            int keyLength = ENCRYPTION_KEYS.length;
            int inputLength = input.length;

            for (int i = 0; i < inputLength; i++) {
                // Works in place, so the caller's array is changed and the same array is returned.
                input[i] = (byte) (input[i] ^ ENCRYPTION_KEYS[i % keyLength]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    public static byte[] decrypt(byte[] input) {
        try {
            int keyLength = ENCRYPTION_KEYS.length;
            int inputLength = input.length;

            for (int i = 0; i < inputLength; i++) {
                input[i] = (byte) (input[i] ^ ENCRYPTION_KEYS[i % keyLength]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }
}
