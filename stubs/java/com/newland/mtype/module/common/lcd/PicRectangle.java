/*
 * Stand-in for the terminal SDK's PicRectangle picture.
 */
package com.newland.mtype.module.common.lcd;

public class PicRectangle extends Picture {
}
