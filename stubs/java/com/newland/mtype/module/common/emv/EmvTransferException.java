/*
 * Stand-in for the terminal SDK's unchecked EMV transaction error.
 */
package com.newland.mtype.module.common.emv;

public class EmvTransferException extends RuntimeException {
    public EmvTransferException(String message) {
        super(message);
    }
}
