/*
 * Stand-in for the terminal SDK's unchecked device error. Callers pass an error code, which
 * nothing reads, so it is not kept.
 */
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
    public DeviceRTException(int code, String message) {
        super(message);
    }

    public DeviceRTException(int code, String message, Throwable cause) {
        super(message, cause);
    }
}
