/*
 * Stand-in for the terminal SDK's PIN pad key management schemes.
 */
package com.newland.mtype.module.common.pin;

public enum KeyManageType {
    MKSK
}
