/*
 * Stand-in for the terminal SDK's byte helpers: hex text, left padding and packed BCD.
 */
package com.newland.mtype.util;

public class ISOUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** {0x12, 0x3A} gives "123A". */
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
        }
        return sb.toString();
    }

    /** "123A" gives {0x12, 0x3A}. */
    public static byte[] hex2byte(String s) {
        byte[] d = new byte[s.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return d;
    }

    /** ("384", 4, '0') gives "0384". */
    public static String padleft(String s, int len, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    /**
     * Packs decimal digits two to a byte: "0384" gives {0x03, 0x84}. An odd count gets a 0 nibble
     * on the left when padLeft, else on the right.
     */
    public static byte[] str2bcd(String s, boolean padLeft) {
        if (s.length() % 2 != 0) {
            s = padLeft ? "0" + s : s + "0";
        }
        return hex2byte(s);
    }
}
