/*
 * Stand-in for the terminal SDK's PicLine picture.
 */
package com.newland.mtype.module.common.lcd;

public class PicLine extends Picture {
}
