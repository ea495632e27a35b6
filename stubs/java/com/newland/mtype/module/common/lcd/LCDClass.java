/*
 * Stand-in for the terminal SDK's LCD classes.
 */
package com.newland.mtype.module.common.lcd;

public enum LCDClass {
    COLOR
}
