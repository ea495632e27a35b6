/*
 * Stand-in for the terminal SDK's PIN pad MAC algorithms.
 */
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
    MAC_X99, MAC_ECB
}
