/*
 * Stand-in for the native EMV level-2 kernel behind the SDK's level-2 module, on the stand-in
 * terminal. It keeps the data elements of the transaction by tag: those the terminal sets, and,
 * once a transaction starts, those of the chip card in the terminal's IC card slot.
 */
package com.newland.me.module.emv;

import com.newland.me.K21Driver;
import com.newland.me.terminal.ChipCard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EmvJni {
    private final K21Driver terminal;
    private final Map<Integer, byte[]> data = new HashMap<Integer, byte[]>();

    public EmvJni(K21Driver terminal) {
        this.terminal = terminal;
    }

    /** Sets a data element; an empty one removes it. */
    public synchronized int jniemvsetdata(int tag, byte[] value, int len) {
        if (len == 0) {
            data.remove(tag);
        } else {
            data.put(tag, Arrays.copyOf(value, len));
        }
        return 0;
    }

    public synchronized int jniemvWriteNLTagData(int tag, byte[] value, int len) {
        return jniemvsetdata(tag, value, len);
    }

    /** 0 and the element in out (its length in len[0]); -1 when there is none or it does not fit. */
    public synchronized int jniemvICCGetDataByTagName(int tag, byte[] out, int[] len) {
        byte[] value = data.get(tag);
        if (value == null || value.length > out.length) {
            return -1;
        }
        System.arraycopy(value, 0, out, 0, value.length);
        len[0] = value.length;
        return 0;
    }

    /** The stand-in kernel runs no state machine of its own, so there is nothing to pause. */
    public synchronized int jniemvSuspend(int state) {
        return 0;
    }

    /** Reads the chip card in the slot into the transaction: 0, or -1 when the slot is empty. */
    public synchronized int jniemvStartTrans() {
        ChipCard card = terminal.getChipCard();
        if (card == null) {
            return -1;
        }
        data.putAll(card.getTags());
        return 0;
    }

    /** Ends the transaction: its data elements are dropped. */
    public synchronized void jniemvEndTrans() {
        data.clear();
    }
}
