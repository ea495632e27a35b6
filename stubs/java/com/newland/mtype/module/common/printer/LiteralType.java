/*
 * Stand-in for the terminal SDK's printer literal types.
 */
package com.newland.mtype.module.common.printer;

public enum LiteralType {
}
