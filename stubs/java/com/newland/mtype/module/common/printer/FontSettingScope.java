/*
 * Stand-in for the terminal SDK's printer font setting scopes.
 */
package com.newland.mtype.module.common.printer;

public enum FontSettingScope {
}
