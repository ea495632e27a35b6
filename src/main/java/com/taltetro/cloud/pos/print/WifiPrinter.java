/*
 * Sends print jobs to a network printer over one reusable socket. Each print method returns early
 * when no printer address is set, connects unless ConnectPrinter already did, hands the job to the
 * PrintFunc superclass, and closes the socket in a finally block. SendData writes bytes to that
 * socket. isConnected is the state shared by these methods: ConnectPrinter sets it and
 * ClosePrinter clears it.
 */
package com.taltetro.cloud.pos.print;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class WifiPrinter extends PrintFunc {
	private final static String TAG = "WifiPrinter";
	/**
	 * True only between a successful ConnectPrinter and the next ClosePrinter; while true, print
	 * methods skip their own connect.
	 */
	private boolean isConnected = false;
	/**
	 * One client object is reused for every job; it is closed after each job and reopened by the
	 * next one.
	 */
	private SocketClient sockPrint = new SocketClient();
	private String printerIp;
	private String printerPort;

	/**
	 * The port stays a string and is passed unchanged to connectToServer; bKitType is only
	 * forwarded to the superclass.
	 */
	public WifiPrinter(Context context, String hostName, String hostPort, boolean bKitType) {
		super(context, bKitType);
		printerIp = hostName;
		printerPort = hostPort;
		Log.d(TAG, "WifiPrinter");
	}

	// 门店账单打印
	@Override
	public void printBill(BillInfo billInfo, ArrayList<SaleFlow> listSaleFlow, ArrayList<PayFlow> listPayFlow)
			throws Exception {
		try {
			// A null or empty address makes the job a silent no-op, but the finally block still
			// runs ClosePrinter.
			if (printerIp == null || printerIp.equalsIgnoreCase(""))
				return;

			if (!isConnected) {
				if (!sockPrint.connectToServer(printerIp, printerPort))
					throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));
			}

			super.printBill(billInfo, listSaleFlow, listPayFlow);
		} catch (Exception e) {
			// Rethrown unchanged so the caller sees the failure while the finally block still
			// releases the socket.
			throw (e);
		} finally {
			// Closing here means a connection made by ConnectPrinter serves one job only; the next
			// job reconnects.
			ClosePrinter();
		}

	}

	// 厨房单打印
	@Override
	public void printKitBill(int billNumber, BillInfo billInfo, ArrayList<SaleFlow> listSaleFlow,
			boolean bPrintTotal, boolean bTest, Handler handler) throws Exception {
		try {
			// Same guard, connect and close sequence as printBill.
			if (printerIp == null || printerIp.equalsIgnoreCase(""))
				return;

			if (!isConnected) {
				if (!sockPrint.connectToServer(printerIp, printerPort))
					throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));
			}

			super.printKitBill(billNumber, billInfo, listSaleFlow, bPrintTotal, bTest, handler);
		} catch (Exception e) {
			throw (e);
		} finally {
			ClosePrinter();
		}
	}

	// 充值小票打印
	@Override
	public void printRechargeBill(String paymentCode, MemberInfo memberInfo, String rechargeAmt, String payeedAmt,
			int rechargeScore) throws Exception {
		try {
			if (printerIp == null || printerIp.equalsIgnoreCase(""))
				return;

			if (!isConnected) {
				if (!sockPrint.connectToServer(printerIp, printerPort))
					throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));
			}

			super.printRechargeBill(paymentCode, memberInfo, rechargeAmt, payeedAmt, rechargeScore);
		} catch (Exception e) {
			throw (e);
		} finally {
			ClosePrinter();
		}
	}

	// 换桌单打印
	@Override
	public void printTableChangeBill(BillInfo billInfo, ArrayList<TablesInfo> outTableList,
			ArrayList<TablesInfo> inTableList) throws Exception {
		try {
			if (printerIp == null || printerIp.equalsIgnoreCase(""))
				return;

			if (!isConnected) {
				if (!sockPrint.connectToServer(printerIp, printerPort))
					throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));
			}

			super.printTableChangeBill(billInfo, outTableList, inTableList);
		} catch (Exception e) {
			throw (e);
		} finally {
			ClosePrinter();
		}
	}

	@Override
	public boolean PrintReport(ArrayList<String> lstString, StringBuilder errorMsg) {
		boolean bSuccess = false;

		try {
			// Unlike the void print methods, a missing address counts as success, so callers get
			// true with nothing printed.
			if (printerIp == null || printerIp.equalsIgnoreCase(""))
				return (true);

			// Reuses a socket opened earlier by ConnectPrinter, otherwise opens a new connection.
			if (!isConnected && !sockPrint.connectToServer(printerIp, printerPort)) {
				// Failures are reported through errorMsg and the return value instead of being
				// thrown.
				errorMsg.append(mContext.getString(R.string.PrinterBasePrintBillFailed7));
				return (bSuccess);
			}

			bSuccess = super.PrintReport(lstString, errorMsg);

		} catch (Exception e) {
			String message = mContext.getString(R.string.PrinterBasePrintBillFailed);
			// Concatenation turns a null exception message into the text "null" after the prefix.
			errorMsg.append(message + e.getMessage());
			return (bSuccess);
		} finally {
			ClosePrinter();
		}

		return (bSuccess);
	}

	/**
	 * Socket errors are logged and rethrown, so a write failure partway through reaches the caller.
	 */
	@Override
	protected void SendData(byte[] bytesData) {
		try {
			// The whole array is sent in a single call using its full length.
			sockPrint.socketSend(bytesData, bytesData.length);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean ConnectPrinter() {
		boolean isSuccessful = false;
		// Any earlier socket is closed first, so repeated calls start from a fresh connection.
		ClosePrinter();

		try {
			if (printerIp == null || printerIp.equalsIgnoreCase(""))
				return (false);

			isConnected = sockPrint.connectToServer(printerIp, printerPort);
			isSuccessful = isConnected;

		} catch (Exception e) {
		}

		return (isSuccessful);
	}

	@Override
	public void ClosePrinter() {
		Log.d(TAG, "ClosePrinter");
		try {
			sockPrint.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when close threw, so the next job always attempts a new connection.
		isConnected = false;
	}
}
