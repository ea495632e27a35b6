/*
 * Stand-in for the terminal SDK's authentication result.
 */
package com.newland.mtype.module.common.security;

/**
 * Keeps a code and data; the three-argument constructor drops extraData.
 */
public class AuthenticationResult {
    public enum ResultCode {
        SUCCESS, FAILED
    }

    private final ResultCode resultCode;
    private final byte[] authData;

    public AuthenticationResult(ResultCode resultCode, byte[] authData) {
        this.resultCode = resultCode;
        this.authData = authData;
    }

    public AuthenticationResult(ResultCode resultCode, byte[] authData, byte[] extraData) {
        this(resultCode, authData);
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
