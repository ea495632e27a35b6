/*
 * Stand-in for the terminal SDK's paper feed units.
 */
package com.newland.mtype.module.common.printer;

public enum ThrowType {
}
