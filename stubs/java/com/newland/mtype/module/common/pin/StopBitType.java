/*
 * Stand-in for the terminal SDK's stop bits of the external PIN pad's port.
 */
package com.newland.mtype.module.common.pin;

public enum StopBitType {
    STOP_BIT_ONE, STOP_BIT_ONE_POINT_FIVE, STOP_BIT_TWO
}
