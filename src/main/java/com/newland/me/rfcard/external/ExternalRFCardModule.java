/*
 * Drives an external contactless card reader over a serial port with a framed protocol. Every
 * command goes through exchangeFrame, which opens the port at 115200 baud and sends a frame from
 * buildFrame (STX, two-byte big-endian length, payload, XOR checksum, ETX). It then reads the
 * reply frame, closes the port, and returns the reply payload or null on failure. communicate,
 * powerOn and powerOff read the first two reply bytes as a status where 00 00 means success, while
 * getVersion returns the payload unchanged.
 */
package com.newland.me.rfcard.external;

import android.content.Context;

import com.newland.me.serial.Uart3Port;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractExModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExternalRFCardModule extends AbstractExModule implements ExternalRFCard {

	/**
	 * 线路收发器
	 */
	private Uart3Port serialChannel;

	/**
	 * 帧头
	 */
	private final static byte STX = 0x02;
	/**
	 * 帧尾
	 */
	private final static byte ETX = 0x03;

	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(ExternalRFCardModule.class);

	public ExternalRFCardModule(AbstractDevice device) {
		// Leaves the serial channel null; only the Context constructor sets it, and exchangeFrame
		// uses it.
		super(device);
	}

	public ExternalRFCardModule(AbstractDevice device, Context context) {
		super(device);
		serialChannel = Uart3Port.getInstance(context);
	}

	/**
	 * 计算异或
	 *
	 * @param src
	 *            异或的字节数组
	 * @param off
	 *            异或起始的offset
	 * @param len
	 *            异或结束的下标（包含）
	 * @return 异或结果
	 */
	private final byte xorChecksum(byte[] src, int off, int len) {
		logger.debug("" + (src == null ? "null" : ISOUtils.hexString(src)));
		byte temp = 0;
		// len is an inclusive end index, so buildFrame passes src.length - 1. The & binds before
		// ^, and for an empty array the loop never runs and 0 is returned.
		for (int i = off; i <= len; i++) {
			temp = (byte) (temp ^ src[i] & 0xff);
		}
		return temp;
	}

	/**
	 * 通过字节长度，得到字节高两字节
	 *
	 * @param length 长度
	 * @return 两字节数组
	 */
	private final byte[] lengthBytes(int length) {
		// Big-endian, keeping only the low 16 bits: e.g. 300 becomes 0x01 0x2C.
		return new byte[]{(byte) (length >> 8 & 0xff),
				(byte) (length & 0xff)};
	}

	/**
	 * 下发数据，并且收返回数据，若返回数据 NULL 则为超时或者其他错误
	 *
	 * @param data
	 *            下发数据
	 * @return  返回数据
	 */
	private byte[] exchangeFrame(byte[] data) {
		byte[] buffer = null;

		// The port is opened for each exchange and closed before every return inside the try
		// below.
		int ret = serialChannel.openAndConfigure(115200, "".getBytes());
		logger.debug(ret + "");
		try {
			// Drops stale input so the STX found next belongs to this reply.
			serialChannel.flushInput();
			data = buildFrame(data);
			logger.debug("send:" + ISOUtils.hexString(data));
			serialChannel.write(data,0);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readCount = 0;
			int time = 0;
			while (true) {
				// 读一个字节
				byte[] b = new byte[1];
				// Reads single bytes and discards anything that is not STX. Once more than 60
				// reads have been made without one, it returns null.
				readCount = serialChannel.read(b, 1, 1);
				time++;
				if (time > 60) {
					logger.debug("read timeout");
					serialChannel.closePort();
					return null;
				}
				if (readCount < 0 || readCount != 1 || b[0] != STX) {
					continue;
				}
				try {
					bos.write(b);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialChannel.closePort();
					return null;
				}
				break;
			}
			// 读两个字节的长度字节
			byte[] lenByte = new byte[2];
			readCount = serialChannel.read(lenByte, 2, 60);
			if (readCount != 2) {
				serialChannel.closePort();
				return null;
			}
			try {
				bos.write(lenByte);
			} catch (IOException e) {
				logger.error("bos write excetion", e);
				serialChannel.closePort();
				return null;
			}
			// Bytes 0x00 0x05 give a length of 5, so the loop below reads 6 bytes, the payload
			// plus one trailing byte, in chunks of at most 1024.
			int len = ((lenByte[0] & 0xff) << 8) + (lenByte[1] & 0xff);
			// 将数据中以及ETX的数据读出来
			int offset = 0;
			int LENGTH = 1024;
			while (offset < len + 1) {
				int readLen = len + 1 - offset >= LENGTH ? LENGTH : len + 1
						- offset;
				byte[] dataTemp = new byte[readLen];
				int realTempLen = serialChannel.read(dataTemp, readLen, 60);
				if (realTempLen != readLen) {
					serialChannel.closePort();
					return null;
				}
				try {
					bos.write(dataTemp);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialChannel.closePort();
					return null;
				}
				offset += LENGTH;
			}
			buffer = bos.toByteArray();
			if (buffer == null) {
				serialChannel.closePort();
				return null;
			}
			logger.debug("recv:" + ISOUtils.hexString(buffer));
			int b_index = 0;
			for (; b_index < buffer.length; b_index++) {
				if (buffer[b_index] == STX)
					break;
			}
			// The buffer always starts with STX here, so b_index is 0. For length 5 the buffer
			// holds 1 + 2 + 6 = 9 bytes, which passes the bound check below.
			if (b_index + 2 + 1 > buffer.length) {
				serialChannel.closePort();
				return null;
			}
			int frameLen = ((buffer[b_index + 1] & 0xff) << 8)
					+ (buffer[b_index + 2] & 0xff);
			if (b_index + 2 + frameLen + 1 + 1 > buffer.length) {
				serialChannel.closePort();
				return null;
			}
			data = new byte[frameLen];
			// Copies the payload from offset 3, past STX and the two length bytes; the trailing
			// checksum byte is left out.
			System.arraycopy(buffer, b_index + 2 + 1, data, 0, frameLen);
			serialChannel.closePort();
			return data;
		} catch (Exception e) {

			e.printStackTrace();
			serialChannel.closePort();
		}
		return null;
	}

	/**
	 * 将传入的数据做处理，处理成相应的格式，其中包括以下要素 STX 数据长度 数据 LRC ETX
	 *
	 * @param src
	 *            需要处理的字节数组
	 * @return 合成后的字节数据
	 * @throws Exception
	 */
	public byte[] buildFrame(byte[] src) throws Exception {
		// The frame is five bytes longer than the payload. For a 4-byte payload it is 9 bytes,
		// with 0x00 0x04 at indexes 1-2, the checksum at 7 and ETX at 8. An empty payload gives a
		// 5-byte frame with checksum 0.
		byte[] dest = new byte[src.length + 1 + 2 + 1 + 1];
		dest[0] = STX;
		System.arraycopy(lengthBytes(src.length), 0, dest, 1, 2);
		System.arraycopy(src, 0, dest, 3, src.length);
		byte LRC = xorChecksum(src, 0, src.length - 1);
		dest[src.length + 3] = LRC;
		dest[src.length + 3 + 1] = ETX;
		logger.debug("" + (dest == null ? "Null" : ISOUtils.hexString(dest)));
		return dest;
	}

	@Override
	public byte[] communicate(byte[] bytes) {
		if (bytes == null) {
			throw new DeviceInvokeException("apdu should not be null!");
		}

		// cmdHead is empty, so the first three bytes of buf stay zero and the APDU starts at index
		// 3; a 5-byte APDU gives an 8-byte request.
		byte[] cmdHead = new byte[] {};
		byte[] buf = new byte[cmdHead.length + 3 + bytes.length];
		System.arraycopy(cmdHead, 0, buf, 0, cmdHead.length);
		System.arraycopy(bytes, 0, buf, 3, bytes.length);

		byte[] rspData = exchangeFrame(buf);

		logger.debug("--------------communicate:"
				+ (rspData == null ? "null" : ISOUtils.hexString(rspData)));
		// A reply starting 00 00 is success and has those two bytes stripped. Any other reply of
		// two or more bytes is cut to its two status bytes, and a missing or shorter reply gives
		// null.
		if (rspData != null
				&& rspData.length >= 2
				&& Arrays.equals(new byte[] { 0, 0 }, new byte[] { rspData[0],
						rspData[1] })) {
			byte[] rspByte = new byte[rspData.length - 2];
			System.arraycopy(rspData, 2, rspByte, 0, rspData.length - 2);
			rspData = rspByte;
			logger.debug("--------------communicate rspData:"
					+ (rspData == null ? "null" : ISOUtils.hexString(rspData)));
		} else {
			rspData = rspData != null && rspData.length >= 2 ? new byte[] {
					rspData[0], rspData[1] } : null;
		}
		return rspData;
	}

	@Override
	public String getExModuleType() {
		return "RFCARD";
	}

	@Override
	public ModuleType getStandardModuleType() {
		return null;
	}

	@Override
	public byte[] getVersion() {
		byte[] bytes = new byte[] {};
		byte[] rspData = exchangeFrame(bytes);
		logger.debug("_--------------getVersion:"
				+ (rspData == null ? "null" : ISOUtils.hexString(rspData)));
		return rspData;
	}

	@Override
	public boolean isStandardModule() {
		return false;
	}

	@Override
	public boolean powerOff() {
		byte[] bytes = new byte[] {};
		byte[] rspData = exchangeFrame(bytes);
		logger.debug("--------------poweroff:"
				+ (rspData == null ? "null" : ISOUtils.hexString(rspData)));
		// Succeeds only when the whole reply is exactly 00 00.
		return rspData != null && Arrays.equals(rspData, new byte[] { 0, 0 });
	}

	@Override
	public boolean powerOn(byte[] bytes) {
		// The two caller bytes follow the fixed two-byte command, making a four-byte request.
		if (bytes == null || bytes.length != 2) {
			throw new DeviceInvokeException(
					"timeout should not be null and timeout.length shoul be two");
		}
		byte[] cmd = new byte[] { 0x32, 0x24 };
		byte[] buf_apdu = new byte[4];
		System.arraycopy(cmd, 0, buf_apdu, 0, cmd.length);
		System.arraycopy(bytes, 0, buf_apdu, 2, bytes.length);
		byte[] rspData = exchangeFrame(buf_apdu);
		logger.debug("--------------poweron result:"
				+ (rspData == null ? "null" : ISOUtils.hexString(rspData)));
		boolean result = false;
		// No reply, or fewer than two bytes, yields false rather than an exception; true needs a
		// reply starting 00 00.
		if (rspData == null || rspData.length < 2)
			return result;

		if (Arrays.equals(new byte[] { 0, 0 }, new byte[] { rspData[0],
				rspData[1] })) {
			result = true;
		} else if (rspData != null && rspData.length >= 2
				&& Arrays.equals(new byte[] {}, new byte[] { rspData[0],
				rspData[1] })) {
			throw new ProcessTimeoutException("非接寻卡上电超时");
		}

		return result;
	}
}
