/*
 * Stand-in for the terminal SDK's printer character sets.
 */
package com.newland.mtype.module.common.printer;

public enum WordStockType {
}
