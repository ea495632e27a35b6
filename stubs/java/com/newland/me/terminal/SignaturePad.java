/*
 * Stand-in terminal part: the signature pad, when it is plugged into the serial line UART3. It
 * holds the signature the customer signed on it. Frames in: STX, length (2 bytes), command, data,
 * ETX, LRC; frames out: STX, length, answer, LRC (the XOR of length and answer). Answers:
 * A0 handshake: B0 01; A2 sign: B2 and the signature; A3 end: B3; F2, F3, F7, F8 settings: the
 * command and 00.
 */
package com.newland.me.terminal;

import android.newland.NLUART3Manager;

public class SignaturePad implements NLUART3Manager.Peripheral {
    private byte[] signature = new byte[0];

    public synchronized void sign(byte[] signature) {
        this.signature = signature.clone();
    }

    @Override
    public synchronized byte[] answer(byte[] frame) {
        byte cmd = frame[3];
        byte[] reply;
        switch (cmd & 0xff) {
            case 0xA0:
                reply = new byte[]{(byte) 0xB0, 1};
                break;
            case 0xA2:
                reply = new byte[signature.length + 1];
                reply[0] = (byte) 0xB2;
                System.arraycopy(signature, 0, reply, 1, signature.length);
                break;
            case 0xA3:
                reply = new byte[]{(byte) 0xB3};
                break;
            default:
                reply = new byte[]{cmd, 0};
                break;
        }
        byte[] f = new byte[reply.length + 4];
        f[0] = 0x02;
        f[1] = (byte) (reply.length >> 8);
        f[2] = (byte) reply.length;
        System.arraycopy(reply, 0, f, 3, reply.length);
        byte lrc = f[1];
        for (int i = 2; i < reply.length + 3; i++) {
            lrc ^= f[i];
        }
        f[reply.length + 3] = lrc;
        return f;
    }
}
