/*
 * Stand-in for the terminal SDK's results of loading a menu onto the LCD.
 */
package com.newland.mtype.module.common.lcd;

public enum LoadMenuResult {
    SUCCESS
}
