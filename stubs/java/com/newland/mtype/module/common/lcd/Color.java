/*
 * Stand-in for the terminal SDK's LCD colours.
 */
package com.newland.mtype.module.common.lcd;

public enum Color {
}
