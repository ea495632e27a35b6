/*
 * Stand-in for the terminal SDK's working key types.
 */
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
}
