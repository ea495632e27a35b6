/*
 * Stand-in for the terminal SDK's working key reference: its index in the PIN pad.
 */
package com.newland.mtype.module.common.pin;

public class WorkingKey {
    private final int index;

    public WorkingKey(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
