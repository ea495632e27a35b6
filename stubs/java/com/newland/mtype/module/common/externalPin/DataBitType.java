/*
 * Stand-in for the terminal SDK's data bits of the external PIN pad's port.
 */
package com.newland.mtype.module.common.externalPin;

public enum DataBitType {
    DATA_BIT_5, DATA_BIT_6, DATA_BIT_7, DATA_BIT_8
}
