/*
 * Stand-in for the terminal SDK's printer font types.
 */
package com.newland.mtype.module.common.printer;

public enum FontType {
}
