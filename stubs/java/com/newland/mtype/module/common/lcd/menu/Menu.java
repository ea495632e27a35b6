/*
 * Stand-in for the terminal SDK's LCD menu entry.
 */
package com.newland.mtype.module.common.lcd.menu;

public class Menu {
}
