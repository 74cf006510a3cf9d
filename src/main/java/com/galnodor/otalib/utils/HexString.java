package com.galnodor.otalib.utils;

/**
 * Conversions between bytes and hex text, as the commands are written.
 */
public class HexString {
    // One byte as two hex digits: 3 gives "03"
    public static String int2ByteString(int value) {
        // The cast keeps the low 8 bits: 256 gives "00" and -1 gives "FF".
        return bytesToHex(new byte[]{(byte) value});
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Upper-case, so compare it only with upper-case hex.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // Null when hex is null, of odd length or not hex
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit gives -1 for a non-hex character, so "0G" gives null.
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
