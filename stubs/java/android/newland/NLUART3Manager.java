/*
 * Stand-in for the terminal framework's UART3 serial service ("uart3_service"): one serial line
 * with one peripheral plugged into it. A frame written to the line goes to the peripheral, and
 * the peripheral's answer waits on the line until it is read.
 */
package android.newland;

import java.util.Arrays;

public class NLUART3Manager {

    /** A device on the serial line: answers each frame it is sent. */
    public interface Peripheral {
        byte[] answer(byte[] frame);
    }

    private static final int FIONREAD = 0x541B;
    private static final int TCFLSH = 0x540B;
    private Peripheral peripheral;
    private byte[] input = new byte[0];

    public NLUART3Manager(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    /** Unplugs what is on the line and plugs in another peripheral. */
    public synchronized void plug(Peripheral peripheral) {
        this.peripheral = peripheral;
        input = new byte[0];
    }

    public int open() {
        return 0;
    }

    public int setconfig(int baudrate, int parity, byte[] mode) {
        return 0;
    }

    public int close() {
        return 0;
    }

    public boolean isValid() {
        return true;
    }

    public String getVersion() {
        return "1.0";
    }

    /** FIONREAD answers the count of bytes waiting; TCFLSH drops them. */
    public synchronized int ioctl(int cmd, byte[] data) {
        if (cmd == FIONREAD) {
            return input.length;
        }
        if (cmd == TCFLSH) {
            input = new byte[0];
            return 0;
        }
        return -1;
    }

    public synchronized int write(byte[] buffer, int length, int timeoutSeconds) {
        byte[] answer = peripheral.answer(Arrays.copyOf(buffer, length));
        byte[] joined = Arrays.copyOf(input, input.length + answer.length);
        System.arraycopy(answer, 0, joined, input.length, answer.length);
        input = joined;
        return length;
    }

    /** Returns the count of bytes read, 0 when nothing is waiting. */
    public synchronized int read(byte[] buffer, int length, int timeoutSeconds) {
        int n = Math.min(length, input.length);
        System.arraycopy(input, 0, buffer, 0, n);
        input = Arrays.copyOfRange(input, n, input.length);
        return n;
    }
}
