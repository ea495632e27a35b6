/*
 * Stand-in for the terminal SDK's unchecked DeviceInvokeException.
 */
package com.newland.mtype;

public class DeviceInvokeException extends RuntimeException {
    public DeviceInvokeException(String message) {
        super(message);
    }
}
