/*
 * Stand-in for the terminal SDK's authentication types.
 */
package com.newland.mtype.module.common.security;

public enum AuthenticationType {
}
