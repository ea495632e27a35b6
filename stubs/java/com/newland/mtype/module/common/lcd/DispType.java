/*
 * Stand-in for the terminal SDK's LCD display types.
 */
package com.newland.mtype.module.common.lcd;

public enum DispType {
}
