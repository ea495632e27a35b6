/*
 * Stand-in for the terminal SDK's PIN entry with or without the card number in the PIN block.
 */
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    USE_ACCOUNT, UNUSE_ACCOUNT
}
