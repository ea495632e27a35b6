/*
 * Stand-in for the terminal SDK's LCD font size, in dots.
 */
package com.newland.mtype.module.common.lcd;

public class FontSize {
    private final int width;
    private final int height;

    public FontSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
