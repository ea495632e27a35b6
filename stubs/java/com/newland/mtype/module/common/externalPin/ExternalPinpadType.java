/*
 * Stand-in for the terminal SDK's external PIN pad models.
 */
package com.newland.mtype.module.common.externalPin;

public enum ExternalPinpadType {
    PP60, SP10
}
