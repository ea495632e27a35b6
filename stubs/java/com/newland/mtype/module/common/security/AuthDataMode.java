/*
 * Stand-in for the terminal SDK's authentication data modes.
 */
package com.newland.mtype.module.common.security;

public enum AuthDataMode {
}
