/*
 * Drives an external signature pad over a serial port with a framed request/reply protocol. Each
 * public operation builds a payload and sends it through sendCommand, then checks that the reply's
 * first byte is the expected code before reading its status byte. sendCommand opens and configures
 * the shared Uart3Port for each exchange and writes a frame built by buildFrame. It reads back
 * STX, a two-byte length, the body and an LRC, then validates the LRC and closes the port before
 * every return. A short read, a bad LRC or a stream error makes sendCommand return null, which
 * checkResponse treats as failure.
 */
package com.newland.me.signature;

import android.content.Context;

import com.newland.me.serial.Uart3Port;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalsignature.ExternalSignature;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DeviceSignatureModule extends AbstractModule implements ExternalSignature {
    /**
     * Request frames are STX, a 2-byte big-endian length, the command byte, the data, ETX and an
     * LRC byte.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte CMD_HANDSHAKE = (byte) 0xa0;
    private static final byte CMD_HANDSHAKE_RESP = (byte) 0xb0;
    private static final byte CMD_SIGN_INPUT = (byte) 0xa2;
    private static final byte CMD_SIGN_INPUT_RESP = (byte) 0xb2;
    private static final byte CMD_SIGN_STATUS = (byte) 0xc2;
    private static final byte CMD_SIGN_END = (byte) 0xa3;
    private static final byte CMD_SIGN_END_RESP = (byte) 0xb3;
    private static final byte CMD_SIGN_RESULT = (byte) 0xa1;
    private static final byte CMD_SIGN_RESULT_RESP = (byte) 0xb1;
    private static final byte CMD_SIGN_CHECK = (byte) 0xf1;
    private static final byte CMD_SET_LED = (byte) 0xf2;
    private static final byte CMD_SET_MODE = (byte) 0xf3;
    private static final byte CMD_SET_MODE_ALT = (byte) 0xf3;
    /**
     * Largest number of bytes requested from the port in one read while collecting a reply body.
     */
    private static final int MAX_FRAME_DATA = 1024;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(DeviceSignatureModule.class);
    private Uart3Port port;

    public DeviceSignatureModule(DeviceManager deviceManager, Context context) {
        super(deviceManager);
        // The port comes from Uart3Port.getInstance once here and is reused by every sendCommand
        // call.
        port = Uart3Port.getInstance(context);
    }

    /**
     * 1 计算lrc
     *
     * @param data  数据
     * @param start 开始位
     * @param end   结束位
     */
    private static final byte calculateLrc(byte[] data, int start, int end) {
        // XOR of every byte from start to end inclusive; e.g. bytes 0x01 0x02 0x04 give 0x07. The
        // final mask leaves the byte value unchanged.
        byte lrc = data[start];
        for (int i = start + 1; i <= end; i++) {
            lrc = (byte) (lrc ^ data[i]);
        }
        return (byte) (lrc & 0xff);
    }

    /**
     * 2 检查响应
     *
     * @param cmd     指令
     * @param data    返回结果集
     * @param minSize 最小长度
     */
    private boolean checkResponse(byte cmd, byte[] data, int minSize) {
        if (data == null || data.length == 0) {
            return false;
        }
        // A payload starts with the response code, and minSize counts the bytes after it, hence
        // the + 1; e.g. minSize 1 needs at least 2 bytes, so callers may read data[1].
        if (data[0] != cmd) {
            return false;
        }
        if (data.length < minSize + 1) {
            return false;
        }
        return true;
    }

    /**
     * 3 发送命令
     *
     * @param cmd  命令
     * @param data 内容
     */
    private byte[] sendCommand(byte cmd, byte[] data) {
        // The port is opened at 115200 baud for each exchange and closed again before sendCommand
        // returns.
        port.openAndConfigure(115200, "".getBytes());

        byte[] frame = buildFrame(cmd, data);
        logger.debug("send:" + ISOUtils.hexString(frame));
        // Discarding pending input before the write keeps bytes left from an earlier exchange from
        // being taken as this reply's STX.
        port.flushInput();
        port.write(frame, 0);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count = 0;
        byte[] stx;
        int read;
        // Hunts one byte at a time for STX and discards anything else; after 60 reads without a
        // success the exchange fails with null.
        do {
            stx = new byte[1];
            read = port.read(stx, 1, 1);
            if (++count > 60) {
                logger.debug("read timeout");
                port.closePort();
                return null;
            }
        } while (read < 0 || read != 1 || stx[0] != STX);
        try {
            bos.write(stx);
        } catch (IOException e) {
            logger.debug("bos write excetion", e);
            port.closePort();
            return null;
        }

        byte[] lenData = new byte[2];
        // The reply's two length bytes are big-endian; the 60 passed to port.read is its wait
        // limit for them.
        int len = port.read(lenData, 2, 60);
        if (len != 2) {
            port.closePort();
            return null;
        }
        try {
            bos.write(lenData);
        } catch (IOException e) {
            logger.debug("bos write excetion", e);
            port.closePort();
            return null;
        }
        // What remains is the body plus one LRC byte; e.g. length bytes 0x00 0x05 give packLen 5,
        // so 6 more bytes are read.
        int packLen = ((lenData[0] & 0xff) << 8) + (lenData[1] & 0xff);
        int offset = 0;
        while (offset < packLen + 1) {
            int chunk = 0;
            // Reads in chunks of at most MAX_FRAME_DATA; e.g. packLen 1500 means 1501 bytes, read
            // as 1024 then 477. Adding the full MAX_FRAME_DATA to offset still ends the loop after
            // the last short chunk.
            if (packLen + 1 - offset >= MAX_FRAME_DATA) {
                chunk = MAX_FRAME_DATA;
            } else
                chunk = packLen + 1 - offset;
            byte[] pack = new byte[chunk];
            len = port.read(pack, chunk, 60);
            if (len != chunk) {
                port.closePort();
                return null;
            }
            try {
                bos.write(pack);
                offset += MAX_FRAME_DATA;
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                port.closePort();
                return null;
            }
        }
        byte[] recv = bos.toByteArray();
        if (recv == null) {
            port.closePort();
            return null;
        }
        logger.debug("recv:" + ISOUtils.hexString(recv));
        int index = 0;
        // recv already begins with the STX just read, so index is 0 here; the checks below derive
        // the length again from the buffer.
        while (index < recv.length && recv[index] != STX) {
            index++;
        }
        if (index + 2 + 1 > recv.length) {
            port.closePort();
            return null;
        }
        len = ((recv[index + 1] & 0xff) << 8) + (recv[index + 2] & 0xff);
        // The buffer needs STX, two length bytes, len body bytes and the trailing LRC byte.
        if (index + 2 + len + 1 + 1 > recv.length) {
            port.closePort();
            return null;
        }
        // The LRC spans the length bytes and the body, the same range buildFrame covers on the
        // sending side.
        byte lrc = calculateLrc(recv, index + 1, index + 2 + len);
        if (lrc != recv[index + 2 + len + 1]) {
            logger.debug("lrc not equal:" + lrc + " " + recv[index + 2 + len + 1]);
            port.closePort();
            return null;
        }
        byte[] result = new byte[len];
        // Only the body is returned; it starts with the reply's command byte, which checkResponse
        // compares.
        System.arraycopy(recv, index + 2 + 1, result, 0, len);
        port.closePort();
        return result;
    }

    /**
     * 拼2字节
     */
    private static final byte[] toTwoBytes(int num) {
        // Big-endian split of the low 16 bits; e.g. 300 gives 0x01 0x2c.
        return new byte[]{(byte) ((num >> 8) & 0xff), (byte) (num & 0xff)};
    }

    /**
     * 构建框架格式
     *
     * @param cmd  命令
     * @param data 内容
     */
    private byte[] buildFrame(byte cmd, byte[] data) {
        // Size is STX, 2 length bytes, command, data, ETX and LRC; the length field is data.length
        // + 2 for the command and ETX. E.g. the empty handshake frame is 02 00 02 a0 03 a1, with
        // a1 = 00^02^a0^03.
        byte[] packet = new byte[1 + 2 + 1 + data.length + 1 + 1];
        packet[0] = STX;
        byte[] len = toTwoBytes(data.length + 2);
        System.arraycopy(len, 0, packet, 1, 2);
        packet[1 + 2] = cmd;
        System.arraycopy(data, 0, packet, 1 + 2 + 1, data.length);
        packet[1 + 2 + 1 + data.length] = ETX;
        byte lrc = calculateLrc(packet, 1, 1 + 2 + 1 + data.length);
        packet[1 + 2 + 1 + data.length + 1] = lrc;
        return packet;
    }

    @Override
    public String getExModuleType() {
        return "SIGNATURE";
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public boolean handShake() {
        boolean success = false;
        byte[] resp = sendCommand(CMD_HANDSHAKE, new byte[0]);
        if (checkResponse(CMD_HANDSHAKE_RESP, resp, 1)) {
            // For the handshake, status byte 1 means success, whereas the setters below treat 0 as
            // success.
            if (resp[1] == 1) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public boolean setBordLedBl(boolean on) {
        boolean success = false;
        byte[] data = new byte[]{(byte) (on ? 1 : 0)};
        byte[] resp = sendCommand(CMD_SET_LED, data);
        // Unlike the handshake, the LED and mode replies are matched against the request code
        // itself, not a separate response code.
        if (checkResponse(CMD_SET_LED, resp, 1)) {
            if (resp[1] != 0) {
                logger.error("setBoardLedBl resp fail:" + resp[1]);
            } else {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean setBordMode(boolean singleMode) {
        boolean success = false;
        byte[] data = new byte[]{(byte) (singleMode ? 1 : 0)};
        byte[] resp = sendCommand(CMD_SET_MODE, data);
        if (checkResponse(CMD_SET_MODE, resp, 1)) {
            if (resp[1] != 0) {
                logger.error("setBoardLedBl resp fail:" + resp[1]);
            } else {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean setBordReSignTimes(int times) {
        boolean success = false;
        // The count travels as a single unsigned byte, hence the 0 to 255 range.
        if (times < 0 || times > 255) {
            throw new IllegalArgumentException("times between 0 and 255 !");
        }
        byte[] resp = sendCommand((byte) 0xf8, new byte[]{(byte) times});
        if (checkResponse((byte) 0xf8, resp, 1)) {
            if (resp[1] == 0) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean setBordTimeout(int timeout) {
        boolean success = false;
        // The value is sent multiplied by 10 in two bytes, so 6553 * 10 = 65530 fits in 16 bits
        // while 6554 would give 65540; e.g. 30 is sent as 300, bytes 0x01 0x2c.
        if (timeout <= 0 || timeout > 6553) {
            throw new IllegalArgumentException("timeout between 1 and 6553 !");
        }
        byte[] data = toTwoBytes(timeout * 10);
        byte[] resp = sendCommand((byte) 0xf7, data);
        if (checkResponse((byte) 0xf7, resp, 1)) {
            if (resp[1] == 0) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean signEnd() {
        byte[] resp = sendCommand(CMD_SIGN_END, new byte[0]);
        // minSize 0 means any reply starting with CMD_SIGN_END_RESP counts as success; no status
        // byte is read.
        return checkResponse(CMD_SIGN_END_RESP, resp, 0);
    }

    @Override
    public byte[] signInput(String pruseMessage) {
        // The message is cut or zero-padded to exactly 8 bytes in the platform default charset;
        // e.g. "ABC" becomes ABC followed by five zero bytes. A null message throws
        // NullPointerException.
        byte[] request = pruseMessage.getBytes();
        byte[] data = new byte[8];
        System.arraycopy(request, 0, data, 0, Math.min(request.length, data.length));
        byte[] resp = sendCommand(CMD_SIGN_INPUT, data);
        byte[] mac = null;
        if (!checkResponse(CMD_SIGN_INPUT_RESP, resp, 1)) {
            mac = null;
        } else {
            // The result is every byte after the response code; mac stays null when the exchange
            // or the check fails.
            mac = new byte[resp.length - 1];
            System.arraycopy(resp, 1, mac, 0, resp.length - 1);
        }
        return mac;
    }
}
