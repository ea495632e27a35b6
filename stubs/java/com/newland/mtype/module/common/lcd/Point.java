/*
 * Stand-in for the terminal SDK's LCD point (on the stand-in screen: column and line).
 */
package com.newland.mtype.module.common.lcd;

public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
