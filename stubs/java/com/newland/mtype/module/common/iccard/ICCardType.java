/*
 * Stand-in for the terminal SDK's IC card types.
 */
package com.newland.mtype.module.common.iccard;

public enum ICCardType {
    CPUCARD
}
