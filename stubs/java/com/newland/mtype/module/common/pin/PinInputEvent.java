/*
 * Stand-in for the terminal SDK's PIN input event: a PIN entered (its length and PIN block), a key
 * step (Enter, Backspace), a failure, or, with nothing of these, a cancelled entry.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEvent;

public class PinInputEvent implements DeviceEvent {
    public enum NotifyStep {
        ENTER, BACKSPACE
    }

    private int pinLength;
    private byte[] pinBlock;
    private NotifyStep notifyStep;
    private Exception exception;

    public PinInputEvent() {
    }

    public PinInputEvent(Exception exception) {
        this.exception = exception;
    }

    public PinInputEvent(NotifyStep notifyStep) {
        this.notifyStep = notifyStep;
    }

    public PinInputEvent(int pinLength, byte[] pinBlock, byte[] ksn) {
        this.pinLength = pinLength;
        this.pinBlock = pinBlock;
    }

    public int getPinLength() {
        return pinLength;
    }

    public byte[] getPinBlock() {
        return pinBlock;
    }

    /** Neither a PIN, a key step nor a failure: the customer cancelled. */
    public boolean isUserCanceled() {
        return pinBlock == null && notifyStep == null && exception == null;
    }
}
