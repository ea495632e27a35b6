/*
 * Stand-in for the terminal SDK's result of writing a file.
 */
package com.newland.mtype.module.common.storage;

public class WriteFileResult {
    public enum WriteFileResultCode {
        SUCCESS, CMD_WRITE_FAILED
    }

    private final WriteFileResultCode resultCode;

    public WriteFileResult(WriteFileResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public WriteFileResultCode getResultCode() {
        return resultCode;
    }
}
