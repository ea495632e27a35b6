/*
 * Wraps the UART3 system service as a process-wide singleton and logs each call. Callers open and
 * configure the port, then write, read or flush it, and close it when done.
 */
package com.newland.me.serial;

import android.content.Context;
import android.newland.NLUART3Manager;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;

public class Uart3Port {

	private static volatile Uart3Port instance = null;
	private NLUART3Manager uart3Manager = null;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(Uart3Port.class);

	private Uart3Port(Context context) {
		uart3Manager = (NLUART3Manager) context.getSystemService("uart3_service");
	}

	/**
	 * Double-checked locking on the volatile field creates a single instance. The context is used
	 * only on the first call and ignored afterwards.
	 */
	public static Uart3Port getInstance(Context context) {
		if (instance == null) {
			synchronized (Uart3Port.class) {
				if (instance == null) {
					instance = new Uart3Port(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the negative open code if open fails. Otherwise it returns the setconfig code and
	 * closes the port when that code is nonzero; for example, open 0 and setconfig -1 closes the
	 * port and returns -1.
	 */
	public int openAndConfigure(int baudrate, byte[] mode) {
		int result = uart3Manager.open();
		logger.debug("open:" + result);
		if (result >= 0) {
			result = uart3Manager.setconfig(baudrate, 0, mode);
			logger.debug("setconfig:" + result);
			if (result != 0) {
				int closeResult = uart3Manager.close();
				logger.debug("close:" + closeResult);
			}
		}
		return result;
	}

	public int write(byte[] writeBuf, int timeoutSeconds) {
		logger.debug("write start...");
		int result = uart3Manager.write(writeBuf, writeBuf.length, timeoutSeconds);
		logger.debug("write end...:" + result);
		return result;
	}

	public int read(byte[] readbuf, int readbufLength, int timeoutSeconds) {
		logger.debug("read start...");
		int result = uart3Manager.read(readbuf, readbufLength, timeoutSeconds);
		// The whole buffer is logged, not just the bytes that were read.
		logger.debug("read end...:" + result + " " + ISOUtils.hexString(readbuf));
		return result;
	}

	public void flushInput() {
		logger.debug("tciflush start...");
		if(!uart3Manager.isValid()){
			logger.debug("is not valid");
		}else{
			byte[] readBuf = new byte[1024];
			int readCount = 0;
			// Drains input with a zero timeout in 1024-byte chunks until a read returns less than
			// a full buffer, including zero or a negative code.
			do {
				readCount = uart3Manager.read(readBuf, readBuf.length, 0);
				logger.debug("tciflush read:" + readCount);
			} while (readCount == readBuf.length);
			logger.debug("tciflush end...");
		}
	}

	public void closePort() {
		int result = uart3Manager.close();
		logger.debug("close:" + result);
	}

}
