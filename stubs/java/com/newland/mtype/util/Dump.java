/*
 * Stand-in for the terminal SDK's dump helper: bytes as hex text for logs.
 */
package com.newland.mtype.util;

public class Dump {
    public static String getHexDump(byte[] b) {
        return b == null ? "null" : ISOUtils.hexString(b);
    }
}
