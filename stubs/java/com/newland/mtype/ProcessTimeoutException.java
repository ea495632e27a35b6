/*
 * Stand-in for the terminal SDK's unchecked ProcessTimeoutException.
 */
package com.newland.mtype;

public class ProcessTimeoutException extends RuntimeException {
    public ProcessTimeoutException(String message) {
        super(message);
    }
}
