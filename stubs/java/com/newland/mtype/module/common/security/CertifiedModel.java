/*
 * Stand-in for the terminal SDK's certification models.
 */
package com.newland.mtype.module.common.security;

public enum CertifiedModel {
}
