/*
 * Stand-in for the terminal SDK's printer states.
 */
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {
    NORMAL, BUSY
}
