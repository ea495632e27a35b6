/*
 * Stand-in for the terminal SDK's IC card slots.
 */
package com.newland.mtype.module.common.iccard;

public enum ICCardSlot {
    IC1
}
