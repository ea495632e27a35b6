/*
 * Stand-in for the terminal SDK's printer results.
 */
package com.newland.mtype.module.common.printer;

public enum PrinterResult {
    SUCCESS, GENERAL_ERROR
}
