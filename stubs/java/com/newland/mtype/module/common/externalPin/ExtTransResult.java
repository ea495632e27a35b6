/*
 * Stand-in for the terminal SDK's result of a transmission to the external PIN pad.
 */
package com.newland.mtype.module.common.externalPin;

public class ExtTransResult {
    private final int responseCode;
    private final byte[] responseData;

    public ExtTransResult(int responseCode, byte[] responseData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
    }
}
