/*
 * Stand-in for the terminal SDK's LCD menu tree.
 */
package com.newland.mtype.module.common.lcd.menu;

public class MenuRoot {
}
