/*
 * Holds one TCP connection to a network printer. connectToServer opens it, socketSend writes raw
 * bytes to it and close releases it, so calls must come in that order.
 */
package com.taltetro.cloud.pos.print;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 网口打印socket
 *
 */
public class SocketClient {

	/**
	 * Send and receive buffer size requested on the socket, in bytes.
	 */
	private final int BufferSize = 1024;

	private Socket socket = null;
	private OutputStream out = null;

	public SocketClient() {

	}

	/**
	 * The connect waits up to 5 s, and reads then time out after 20 s. An unknown host or an I/O
	 * error is logged and gives false, while a non-numeric port throws from Integer.valueOf before
	 * the try.
	 */
	public boolean connectToServer(String host, String port) throws Exception {
		InetSocketAddress isa = null;
		boolean flag = false;
		int nPort = Integer.valueOf(port);

		try {
			socket = new Socket();
			isa = new InetSocketAddress(host, nPort);
			socket.connect(isa, 5 * 1000);
			socket.setSendBufferSize(BufferSize);
			socket.setReceiveBufferSize(BufferSize);
			socket.setSoTimeout(20 * 1000);
			out = socket.getOutputStream();

			flag = true;

			Log.v("TAG", "connected To Server!");

		} catch (UnknownHostException ex) {
			Log.v("UnknownHostException", "connectToServer", ex);
		} catch (IOException ex2) {
			Log.v("IOException", "connectToServer", ex2);
		}

		return flag;
	}

	public void close() {

		// Each close has its own try, so the socket is still closed when closing the stream fails.
		try {
			out.close();
		} catch (Exception ex) {
			Log.v("Exception", "close", ex);
		}

		try {
			socket.close();
		} catch (Exception ex) {
			Log.v("Exception", "close", ex);
		}

		Log.v("TAG", "disconnected To Server!");
	}

	/**
	 * 发送数据
	 */
	public boolean socketSend(byte[] msg, int timeOutNun) throws Exception {
		try {
			if (!socket.isConnected()) { //未连接
				return false;
			}

			// Write errors are logged and rethrown to the caller.
			out.write(msg);
			out.flush();

			Log.v("TAG", "socketSend 发送完成!");

			return true;

		} catch (Exception ex) {
			Log.v("Exception", "sendmsg", ex);
			throw ex;
		}
	}
}
