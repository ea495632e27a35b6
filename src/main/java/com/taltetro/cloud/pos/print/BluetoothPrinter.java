package com.taltetro.cloud.pos.print;

import android.content.Context;
import android.util.Log;

import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * Receipt printer reached over the Bluetooth link of a BluetoothCommunication. The link is opened
 * and closed by its owner (the screen or Printer), so a job only checks that it is connected and
 * leaves it open for the next job.
 */
public class BluetoothPrinter extends PrintFunc {
	private final static String TAG = "BluetoothPrinter";
	private BluetoothCommunication mBluetooth;

	public BluetoothPrinter(Context context, BluetoothCommunication bluetooth) {
		super(context, false);
		mBluetooth = bluetooth;
		Log.d(TAG, "BluetoothPrinter");
	}

	// 门店账单打印
	@Override
	public void printBill(BillInfo billInfo, ArrayList<SaleFlow> listSaleFlow, ArrayList<PayFlow> listPayFlow)
			throws Exception {
		if (!ConnectPrinter())
			throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));

		super.printBill(billInfo, listSaleFlow, listPayFlow);
	}

	// 充值小票打印
	@Override
	public void printRechargeBill(String paymentCode, MemberInfo memberInfo, String rechargeAmt, String payeedAmt,
			int rechargeScore) throws Exception {
		if (!ConnectPrinter())
			throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));

		super.printRechargeBill(paymentCode, memberInfo, rechargeAmt, payeedAmt, rechargeScore);
	}

	// 换桌单打印
	@Override
	public void printTableChangeBill(BillInfo billInfo, ArrayList<TablesInfo> outTableList,
			ArrayList<TablesInfo> inTableList) throws Exception {
		if (!ConnectPrinter())
			throw (new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed7)));

		super.printTableChangeBill(billInfo, outTableList, inTableList);
	}

	@Override
	public boolean PrintReport(ArrayList<String> lstString, StringBuilder errorMsg) {
		if (!ConnectPrinter()) {
			errorMsg.append(mContext.getString(R.string.PrinterBasePrintBillFailed7));
			return (false);
		}

		return super.PrintReport(lstString, errorMsg);
	}

	/**
	 * Write errors are logged and rethrown, as for the Wi-Fi printer.
	 */
	@Override
	protected void SendData(byte[] bytesData) {
		try {
			mBluetooth.write(bytesData);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * True when the Bluetooth link is up (state 3).
	 */
	@Override
	public boolean ConnectPrinter() {
		return mBluetooth != null && mBluetooth.getState() == BluetoothCommunication.STATE_CONNECTED;
	}

	/**
	 * The link stays open for the next job; its owner stops it.
	 */
	@Override
	public void ClosePrinter() {
	}
}
