/*
 * Stand-in for the terminal framework's analog serial service ("AnalogSerial_service"): the
 * serial port, with a loopback plug in it, so that what is written comes back to be read.
 */
package android.newland;

import java.util.Arrays;

public class AnalogSerialManager {
    private static final int FIONREAD = 0x541B;
    private static final int TCFLSH = 0x540B;
    private byte[] input = new byte[0];

    public int open() {
        return 0;
    }

    public int setconfig(int baudrate, int parity, byte[] mode) {
        return 0;
    }

    public int close() {
        return 0;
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

    public synchronized int write(byte[] buffer, int offset, int length) {
        byte[] joined = Arrays.copyOf(input, input.length + length);
        System.arraycopy(buffer, offset, joined, input.length, length);
        input = joined;
        return length;
    }

    /** Returns the count of bytes read, 0 when nothing is waiting. */
    public synchronized int read(byte[] buffer, int offset, int length) {
        int n = Math.min(length, input.length);
        System.arraycopy(input, 0, buffer, offset, n);
        input = Arrays.copyOfRange(input, n, input.length);
        return n;
    }
}
