/*
 * Converts between hex text and byte arrays, two hex digits per byte.
 */
package com.taltetro.cloud.pos.util;

/**
 * 十六进制文本与字节数组互转（读 M1 卡用）。
 */
public class StringByteUtils {

    /**
     * "ffffffffffff" 转成 6 个字节，大小写都可以。
     */
    public static byte[] hexStringToBytes(String hexString) {
        // An odd last digit is ignored; non-hex text throws NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 每个字节两位小写十六进制。
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF keeps negative bytes positive, so -1 gives "ff", and a single
            // digit such as "a" is padded to "0a".
            String hv = Integer.toHexString(b & 0xFF);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }
}
