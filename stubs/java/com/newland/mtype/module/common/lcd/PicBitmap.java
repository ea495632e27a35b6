/*
 * Stand-in for the terminal SDK's PicBitmap picture.
 */
package com.newland.mtype.module.common.lcd;

public class PicBitmap extends Picture {
}
