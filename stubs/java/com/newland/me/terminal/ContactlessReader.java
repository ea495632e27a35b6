/*
 * Stand-in terminal part: the contactless card reader on the serial line UART3, with the card put
 * on it. Frames both ways are STX, length (2 bytes), data, LRC, ETX. The data asks:
 * 32 24 + 2 timeout bytes: power the card on; nothing: power it off; else a 3-byte head and an
 * APDU for the card. The answer starts with the reader's status, 00 00 done, 00 01 no card
 * powered, and for an APDU goes on with the card's answer (data, then status word). The APDUs are
 * the usual ones of contactless readers: FF CA (card serial number), FF 82 (load a key),
 * FF 86 (authenticate a block with the loaded key A), FF B0 (read a block of 16 bytes).
 */
package com.newland.me.terminal;

import android.newland.NLUART3Manager;

import java.util.Arrays;

public class ContactlessReader implements NLUART3Manager.Peripheral {
    private static final byte[] DONE = {0, 0};
    private static final byte[] NO_CARD = {0, 1};
    private static final byte[] SW_OK = {(byte) 0x90, 0};
    private static final byte[] SW_AUTH_FAILED = {0x63, 0};
    private static final byte[] SW_NOT_AUTHENTICATED = {0x69, (byte) 0x82};
    private static final byte[] SW_NOT_SUPPORTED = {0x6D, 0};

    private MifareCard card;
    private boolean powered;
    private byte[] loadedKey;
    private int authenticatedSector = -1;

    public synchronized void putCard(MifareCard card) {
        this.card = card;
        powered = false;
    }

    public synchronized MifareCard takeCard() {
        MifareCard taken = card;
        card = null;
        powered = false;
        return taken;
    }

    @Override
    public synchronized byte[] answer(byte[] frame) {
        int len = ((frame[1] & 0xff) << 8) + (frame[2] & 0xff);
        byte[] data = Arrays.copyOfRange(frame, 3, 3 + len);
        byte[] reply;
        if (data.length == 0) {
            powered = false;
            reply = DONE;
        } else if (data.length == 4 && data[0] == 0x32 && data[1] == 0x24) {
            powered = card != null;
            authenticatedSector = -1;
            reply = powered ? DONE : NO_CARD;
        } else if (!powered) {
            reply = NO_CARD;
        } else {
            reply = join(DONE, apdu(Arrays.copyOfRange(data, 3, data.length)));
        }
        return frame(reply);
    }

    private byte[] apdu(byte[] apdu) {
        int ins = apdu[1] & 0xff;
        if (ins == 0xCA) {
            return join(card.getUid(), SW_OK);
        }
        if (ins == 0x82) {
            loadedKey = Arrays.copyOfRange(apdu, 5, 11);
            return SW_OK;
        }
        if (ins == 0x86) {
            int block = apdu[7] & 0xff;
            boolean keyA = (apdu[8] & 0xff) == 0x60;
            if (keyA && loadedKey != null && card.keyAOpens(block, loadedKey)) {
                authenticatedSector = block / 4;
                return SW_OK;
            }
            authenticatedSector = -1;
            return SW_AUTH_FAILED;
        }
        if (ins == 0xB0) {
            int block = apdu[3] & 0xff;
            if (block / 4 != authenticatedSector) {
                return SW_NOT_AUTHENTICATED;
            }
            return join(card.readBlock(block), SW_OK);
        }
        return SW_NOT_SUPPORTED;
    }

    private static byte[] frame(byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = 0x02;
        f[1] = (byte) (data.length >> 8);
        f[2] = (byte) data.length;
        System.arraycopy(data, 0, f, 3, data.length);
        byte lrc = 0;
        for (byte b : data) {
            lrc ^= b;
        }
        f[data.length + 3] = lrc;
        f[data.length + 4] = 0x03;
        return f;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] j = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, j, a.length, b.length);
        return j;
    }
}
