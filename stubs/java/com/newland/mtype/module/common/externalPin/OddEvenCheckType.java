/*
 * Stand-in for the terminal SDK's parity of the external PIN pad's port.
 */
package com.newland.mtype.module.common.externalPin;

public enum OddEvenCheckType {
    NO_CHECK, EVEN, ODD
}
