/*
 * Stand-in terminal part: the PIN pad. Holds the digits the customer keyed in and confirmed with
 * Enter; no digits means the customer pressed Cancel.
 */
package com.newland.me.terminal;

public class PinPad {
    private String digits;

    public synchronized void keyIn(String digits) {
        this.digits = digits;
    }

    /** The digits keyed in, once; null when the customer cancelled. */
    public synchronized String take() {
        String taken = digits;
        digits = null;
        return taken;
    }
}
