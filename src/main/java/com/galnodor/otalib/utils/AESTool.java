package com.galnodor.otalib.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode without padding, on hex text: data and key are hex, so is the result.
 */
public class AESTool {
    /**
     * The data encrypted with the key, as hex; null when either is missing or not hex.
     */
    public static String encrypt(String data, String key) {
        try {
            // With no padding, data that isn't whole 16-byte blocks makes doFinal throw, which
            // gives null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexString.hexToBytes(key), "AES"));
            return HexString.bytesToHex(cipher.doFinal(HexString.hexToBytes(data)));
        } catch (Exception e) {
            return null;
        }
    }
}
