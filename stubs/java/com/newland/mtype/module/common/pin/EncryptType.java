/*
 * Stand-in for the terminal SDK's PIN pad encryption modes.
 */
package com.newland.mtype.module.common.pin;

public enum EncryptType {
    ENCRYPT_ECB
}
