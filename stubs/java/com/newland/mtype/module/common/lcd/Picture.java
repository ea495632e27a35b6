/*
 * Stand-in for the terminal SDK's picture drawn on the LCD.
 */
package com.newland.mtype.module.common.lcd;

public abstract class Picture {
}
