/*
 * Stand-in for the terminal SDK's serial port module interface.
 */
package com.newland.mtype.module.common.serialport;

import com.newland.mtype.Module;

/**
 * Declares port calls only; most answer an int code.
 */
public interface SerialModule extends Module {
    int open();

    int close();

    int setconfig(int baudrate, int parity, byte[] mode);

    int write(byte[] buffer, int offset, int length);

    int read(byte[] buffer, int offset, int length);

    int ioctl(int cmd, byte[] data);

    boolean isBufferEmpty(boolean isEmpty);

    boolean clearInputBuffer(byte[] buffer);

    String getVersion();
}
