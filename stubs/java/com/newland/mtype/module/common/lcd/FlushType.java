/*
 * Stand-in for the terminal SDK's LCD flush types.
 */
package com.newland.mtype.module.common.lcd;

public enum FlushType {
}
