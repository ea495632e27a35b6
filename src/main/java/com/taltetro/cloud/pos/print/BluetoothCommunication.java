/*
 * getMatchBluetooths fills the list that setmDevice(int) indexes. startConnect connects mDevice on
 * its own thread. connected stores the socket and output stream and starts a thread whose only job
 * is to notice the link dropping. write sends through the stored stream. The socket, stream, state
 * and mConnectId are guarded by this object's monitor. Each connect attempt carries the mConnectId
 * value current at its start, so an attempt that finishes late, or a reader for a replaced socket,
 * leaves newer state alone.
 */
package com.taltetro.cloud.pos.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 蓝牙打印机连接（SPP）
 * Connects to one paired device over RFCOMM on a background thread and reports each state change
 * to the handler as what 4 with the new state in arg1. When the link comes up it also sends what 3
 * (the device is the one to remember). Printing writes through write(byte[]).
 */
public class BluetoothCommunication {
	private final static String TAG = "BluetoothCommunication";
	// 串口服务（SPP）的标准 UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 连接状态
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// 发给 Handler 的消息
	public static final int MESSAGE_DEVICE_CONNECTED = 3;
	public static final int MESSAGE_STATE_CHANGE = 4;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private BluetoothDevice mDevice;
	/**
	 * Filled only by getMatchBluetooths. setmDevice(int) before that call, or with an index beyond
	 * its size, throws IndexOutOfBoundsException.
	 */
	private ArrayList<BluetoothDevice> mMatchDevices = new ArrayList<BluetoothDevice>();
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private int mState = STATE_NONE;
	// 每次开始连接或断开时递增，过期的连接尝试据此放弃
	private int mConnectId = 0;

	public BluetoothCommunication(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	/**
	 * 已配对设备的名称，顺序与 setmDevice(int) 的序号一致
	 */
	public String[] getMatchBluetooths() {
		// Cleared and refilled in one pass, so index i here matches names[i]. For example, with
		// two bonded devices, setmDevice(1) picks the device named by names[1].
		mMatchDevices.clear();
		if (mAdapter != null && mAdapter.getBondedDevices() != null) {
			mMatchDevices.addAll(mAdapter.getBondedDevices());
		}
		String[] names = new String[mMatchDevices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mMatchDevices.get(i).getName();
		}
		return names;
	}

	public void setmDevice(int index) {
		mDevice = mMatchDevices.get(index);
	}

	public void setmDevice(BluetoothDevice device) {
		mDevice = device;
	}

	public BluetoothDevice getmDevice() {
		return mDevice;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// The new state goes in arg1 and arg2 is always -1. The message is sent from whatever
		// thread changes the state, while it holds the lock.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * 在后台线程中连接 mDevice，之前的连接先断开
	 */
	public synchronized void startConnect() {
		closeSocket();
		// Compared again after connect() returns. For example, startConnect takes id 1, then
		// stop() raises mConnectId to 2, so the finished socket is closed and the state stays
		// STATE_NONE.
		final int id = ++mConnectId;
		setState(STATE_CONNECTING);
		// Captured now, so a later setmDevice does not change the device this attempt connects to.
		final BluetoothDevice device = mDevice;
		new Thread() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					mAdapter.cancelDiscovery();
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// connect() blocks and runs outside the lock, so getState, stop and write are
					// not held up meanwhile.
					socket.connect();
					synchronized (BluetoothCommunication.this) {
						if (id != mConnectId) {
							socket.close();
							return;
						}
						// The id check and storing the socket happen under one lock, so a stop()
						// cannot slip between them.
						connected(socket, device);
					}
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e2) {
						Log.e(TAG, "close failed", e2);
					}
					// Only the attempt that is still current resets the state; a stale failure
					// sends no message.
					synchronized (BluetoothCommunication.this) {
						if (id == mConnectId)
							setState(STATE_NONE);
					}
				}
			}
		}.start();
	}

	private synchronized void connected(final BluetoothSocket socket, BluetoothDevice device) throws IOException {
		mSocket = socket;
		mOutStream = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		// MESSAGE_DEVICE_CONNECTED, with the device name as obj, is sent before the state change.
		// If either stream getter throws, startConnect's catch closes the socket and sets
		// STATE_NONE.
		mHandler.obtainMessage(MESSAGE_DEVICE_CONNECTED, device.getName()).sendToTarget();
		setState(STATE_CONNECTED);

		// 读取线程：连接断开时读取失败，状态回到 0
		new Thread() {
			public void run() {
				byte[] buffer = new byte[256];
				try {
					// Anything the printer sends is read and discarded. The loop ends at end of
					// stream or on an exception.
					while (in.read(buffer) >= 0) {
					}
				} catch (IOException e) {
					Log.i(TAG, "disconnected");
				}
				synchronized (BluetoothCommunication.this) {
					// Checked against this thread's own socket, so the reader of a replaced
					// connection cannot close the newer one.
					if (mSocket == socket) {
						closeSocket();
						setState(STATE_NONE);
					}
				}
			}
		}.start();
	}

	/**
	 * 发送数据到打印机
	 */
	public void write(byte[] data) throws IOException {
		OutputStream out;
		// The stream is taken under the lock but written outside it, so a slow write does not
		// block state changes.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				throw new IOException("not connected");
			out = mOutStream;
		}
		out.write(data);
		out.flush();
	}

	public synchronized void stop() {
		// Raising the id makes any connect still in flight close its socket instead of storing it.
		mConnectId++;
		closeSocket();
		setState(STATE_NONE);
	}

	/**
	 * Called only while the lock is held. A failed close is logged, and both fields are still
	 * cleared.
	 */
	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
		mSocket = null;
		mOutStream = null;
	}
}
