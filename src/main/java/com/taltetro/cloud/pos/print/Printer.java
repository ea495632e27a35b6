/*
 * Chooses and drives the receipt, kitchen, recharge, report and table-change printers from system
 * parameters read through DbSQLite. The constructor loads either the bill or the kitchen printer
 * settings and sets a type back to 0 when its address is blank. Each print method then builds a
 * PrintFunc (WifiPrinter for type 1, BluetoothPrinter for types 2 and 800) and hands it the data.
 * Kitchen orders can fan out to up to four network printers by each item's printNo, one ticket per
 * item when OneDishKit is Y. Failures come back as false, with a message appended to the caller's
 * errMsg.
 */
package com.taltetro.cloud.pos.print;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taltetro.cloud.pos.constant.Constants;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * 打印机
 *
 */
public class Printer {
	private static final String TAG = Printer.class.getSimpleName();

	/**
	 * Bill printer kind: 1 is network, 2 and 800 are Bluetooth, 0 means none configured; it stays
	 * 0 when the instance is built for kitchen bills.
	 */
	public int printerType = 0;
	/**
	 * Kitchen printer kind, read only when built for kitchen bills and reset to 0 when its IP or
	 * port is blank; it is only reported by getKPrinterType, because the kitchen print paths
	 * always build a WifiPrinter.
	 */
	private int kitPrinterType = 0;

	/**
	 * 清空找零信息数据
	 */
	private boolean flagSaveChangeAmtData;

	/**
	 * Set by the set*Test methods; printBill goes by its own isTest parameter instead.
	 */
	private boolean isTest;

	/**
	 * Last PrintFunc built by printBill, checkPrint or printTableChangeBill, shared between them,
	 * so checkPrint's printer replaces the one printBill made.
	 */
	private PrintFunc printer = null;


	private String mPrinterIp = "";
	private String mPrinterPort = "";

	/**
	 * Loaded from KitPrinterIp1 and KitPrinterPort1, then overwritten by checkPrint with the slot
	 * it served last, so later kitchen prints on the same instance go to that slot.
	 */
	private String mKitPrinterIp = "";
	private String mKitPrinterPort = "";

	/**
	 * Bluetooth link handed to each BluetoothPrinter; the print methods replace it with the
	 * caller's object, and ConnectBluetoothPrinterHander may create a new one.
	 */
	public BluetoothCommunication mBluetoothPrinter = null;

	/**
	 * Read from BluePrinterAddress whatever isKitBill is; an empty value makes
	 * ConnectBluetoothPrinterHander return at once.
	 */
	private String bluetoothAddress = "";
	/**
	 * Kept, together with flagSaveChangeAmtData, so that checkPrint can pass printBill's flags to
	 * each slot's printer.
	 */
	private boolean flagPrintAgainText;


	/**
	 * isKitBill picks which settings are loaded, and the other type stays 0. Example:
	 * BillPrinterType 1 with a blank PrinterIp gives printerType 0, so the bill print methods find
	 * no printer.
	 */
	public Printer(Context ctx, boolean isKitBill) {
		if (isKitBill) {
				kitPrinterType = ExtFunc.ParseInt(DbSQLite.GetSysParam("KitBillPrinterType", "1"));
				mKitPrinterIp = DbSQLite.GetSysParam("KitPrinterIp1", "");
				mKitPrinterPort = DbSQLite.GetSysParam("KitPrinterPort1", "9100");
		} else {
			printerType = ExtFunc.ParseInt(DbSQLite.GetSysParam("BillPrinterType", "1"));
			mPrinterIp = DbSQLite.GetSysParam("PrinterIp", "");
			mPrinterPort = DbSQLite.GetSysParam("PrinterPort", "9100");
		}
		if (printerType == 1 && (mPrinterIp.trim().length() == 0 || mPrinterPort.trim().length() == 0)) {
			printerType = 0;
		}
		if (kitPrinterType == 1 && (mKitPrinterIp.trim().length() == 0 || mKitPrinterPort.trim().length() == 0)) {
			kitPrinterType = 0;
		}
		bluetoothAddress = DbSQLite.GetSysParam("BluePrinterAddress", "");
		// Type 2 without a stored Bluetooth address counts as no printer.
		if (printerType == 2 && bluetoothAddress.trim().length() == 0) {
			printerType = 0;
		}

		// The Bluetooth handler reads this context when it shows toasts.
		mContext = ctx;
	}

	public int getPrinterType() {
		return printerType;
	}

	public int getKPrinterType() {
		return kitPrinterType;
	}

	/**
	 * Points the bill printer at the given network address for a test print.
	 */
	public void setWifiTest(String ip, String port) {
		printerType = 1;
		mPrinterIp = ip;
		mPrinterPort = port;
		isTest = true;
	}

	public void setKitWifiTest(String ip, String port) {
		kitPrinterType = 1;
		mKitPrinterIp = ip;
		mKitPrinterPort = port;
		isTest = true;
	}

	/**
	 * Switches to Bluetooth for a test, using the caller's connection object.
	 */
	public void setBluetoothTest(String address,BluetoothCommunication blueTooth) {
		bluetoothAddress = address;
		printerType = 2;
		isTest = true;
		mBluetoothPrinter=blueTooth;
	}

	/**
	 * Routes one order to the total kitchen printer, to per-slot or per-item kitchen printers, to
	 * the single kitchen printer, or to the bill printer chosen by printerType. needAmount reaches
	 * the kitchen printers only, as its absolute value. Any exception, including checkPrint's slot
	 * errors, is caught and its message appended to errMsg, and the method returns false; slots
	 * printed before the failure stay printed.
	 */
	public boolean printBill(Context ctx,BluetoothCommunication AiyaPrinter, double needAmount,
							 boolean flagSaveChangeAmtData, boolean flagPrintAgainText, BillInfo bill, ArrayList<SaleFlow> listSaleFlow, ArrayList<PayFlow> listPayFlow, StringBuilder errMsg, boolean isKitBill,
							 boolean isTotalKBillPrint,boolean isTest, Handler printDialogHandler) {
		mBluetoothPrinter =AiyaPrinter;
		try {
			if (isTotalKBillPrint) {
				// The settings screen's test ticket goes to the address it set; an order's goes to the total printer.
				printer = isTest ? new WifiPrinter(ctx, mKitPrinterIp, mKitPrinterPort, true) : new WifiPrinter(ctx,
						DbSQLite.GetSysParam(Constants.KIT_PRINTER_TOTAL_IP, ""), DbSQLite.GetSysParam(Constants.KIT_PRINTER_TOTAL_PORT, "9100"), true);
				printer.needAmount = Math.abs(needAmount);
				printer.flagSaveChangeAmtData = flagSaveChangeAmtData;
				printer.showPrintAgainText = flagPrintAgainText;
				printer.printKitBill(0, bill, listSaleFlow,isTotalKBillPrint,isTest,printDialogHandler);
			}else{
				// Settings-screen tests skip the split settings and go to the single kitchen
				// printer below.
				if (isKitBill&&isTest==false) {
					// 查看参数中的设置，是否为一盘一打印
					String OneDishKit = DbSQLite.GetSysParam("OneDishKit", "N");
					// 是否为多档打印
					String MoreKitPrinter = DbSQLite.GetSysParam("MoreKitPrinter", "N");
					// MoreKitPrinter takes precedence when both settings are Y; per-item printing
					// then happens inside checkPrint.
					if ("Y".equals(OneDishKit) || "Y".equals(MoreKitPrinter)) {
						// 多档打印机打印
						if ("Y".equals(MoreKitPrinter)) {
							ArrayList<SaleFlow> listSaleFlow1 = null;
							ArrayList<SaleFlow> listSaleFlow2 = null;
							ArrayList<SaleFlow> listSaleFlow3 = null;
							ArrayList<SaleFlow> listSaleFlow4 = null;
							// 循环数据，进行厨打档位区分
							for (SaleFlow saleFlow : listSaleFlow) {
								if ("1".equals(saleFlow.printNo)) {// 为打印机1
									if (listSaleFlow1 == null) {
										listSaleFlow1 = new ArrayList<SaleFlow>();
									}
									listSaleFlow1.add(saleFlow);
									continue;
								}
								if ("2".equals(saleFlow.printNo)) {// 为打印机2
									if (listSaleFlow2 == null) {
										listSaleFlow2 = new ArrayList<SaleFlow>();
									}
									listSaleFlow2.add(saleFlow);
									continue;
								}
								if ("3".equals(saleFlow.printNo)) {// 为打印机3
									if (listSaleFlow3 == null) {
										listSaleFlow3 = new ArrayList<SaleFlow>();
									}
									listSaleFlow3.add(saleFlow);
									continue;
								}
								if ("4".equals(saleFlow.printNo)) {// 为打印机4
									if (listSaleFlow4 == null) {
										listSaleFlow4 = new ArrayList<SaleFlow>();
									}
									listSaleFlow4.add(saleFlow);
									continue;
								}
							}

							// checkPrint reads these fields rather than parameters, so they must
							// be set before the slot calls.
							this.flagSaveChangeAmtData = flagSaveChangeAmtData;
							this.flagPrintAgainText = flagPrintAgainText;
							// Slots print in the order 1 to 4; an exception from one slot stops
							// the later ones.
							if (listSaleFlow1 != null) {
								checkPrint(ctx, 1, bill, listSaleFlow1, needAmount, isTotalKBillPrint, isTest, printDialogHandler);
							}
							if (listSaleFlow2 != null) {
								checkPrint(ctx, 2, bill, listSaleFlow2, needAmount, isTotalKBillPrint, isTest, printDialogHandler);
							}
							if (listSaleFlow3 != null) {
								checkPrint(ctx, 3, bill, listSaleFlow3, needAmount, isTotalKBillPrint, isTest, printDialogHandler);
							}
							if (listSaleFlow4 != null) {
								checkPrint(ctx, 4, bill, listSaleFlow4, needAmount, isTotalKBillPrint, isTest, printDialogHandler);
							}
							// 一盘一打打印，一盘一打
						} else if(!"Y".equals(MoreKitPrinter) && "Y".equals(OneDishKit)){
							// One ticket per item: the list is cleared and refilled with a clone
							// on each pass, and a new WifiPrinter is built each time. Example:
							// three items give three printKitBill calls, each with a one-item
							// list.
							ArrayList<SaleFlow> oneDishList = new ArrayList<SaleFlow>();
							for(int i = 0; i < listSaleFlow.size(); i++) {
								oneDishList.clear();
								SaleFlow saleFlow = listSaleFlow.get(i).clone();
								oneDishList.add(saleFlow);
								printer = new WifiPrinter(ctx, mKitPrinterIp, mKitPrinterPort, true);
								printer.needAmount = Math.abs(needAmount);
								printer.flagSaveChangeAmtData = flagSaveChangeAmtData;
								printer.showPrintAgainText = flagPrintAgainText;
								printer.printKitBill(0, bill, oneDishList, isTotalKBillPrint,isTest,printDialogHandler);
							}
						}
					} else {
						printer = new WifiPrinter(ctx, mKitPrinterIp, mKitPrinterPort, true);
						printer.needAmount = Math.abs(needAmount);
						printer.flagSaveChangeAmtData = flagSaveChangeAmtData;
						printer.showPrintAgainText = flagPrintAgainText;
						printer.printKitBill(0, bill, listSaleFlow, isTotalKBillPrint,isTest,printDialogHandler);
					}
				}else if(isKitBill){
					printer = new WifiPrinter(ctx, mKitPrinterIp, mKitPrinterPort, true);
					printer.needAmount = Math.abs(needAmount);
					printer.flagSaveChangeAmtData = flagSaveChangeAmtData;
					printer.showPrintAgainText = flagPrintAgainText;
					printer.printKitBill(0, bill, listSaleFlow, isTotalKBillPrint,isTest,printDialogHandler);
				}else {
					// Bill receipts go by printerType; types 2 and 800 both print over
					// mBluetoothPrinter.
					switch (printerType) {
						case 1:
							printer = new WifiPrinter(ctx, mPrinterIp, mPrinterPort, false);
							break;
						case 2:
							printer = new BluetoothPrinter(ctx, mBluetoothPrinter);
							break;
						case 800:
							printer = new BluetoothPrinter(ctx, mBluetoothPrinter);
							break;
						default:
							break;
					}

					if (printer == null)
						return false;
					printer.showPrintAgainText = flagPrintAgainText;
					printer.printBill(bill, listSaleFlow, listPayFlow);
				}
			}
		} catch (Exception ex) {
			// An exception message that is the literal text null is reported the same way as a
			// missing message.
			if (ex.getMessage() != null) {
				errMsg.append(ex.getMessage().equalsIgnoreCase("null") ? ctx.getString(R.string.BillQueryMessageNoPrinter) : ex.getMessage());
			} else {
				errMsg.append(ctx.getString(R.string.BillQueryMessageNoPrinter));
			}
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 检测多档打印机
	 */
	private void checkPrint(Context ctx, int i, BillInfo bill, ArrayList<SaleFlow> listSaleFlow, double needAmount, boolean isTotalKBillPrint,boolean isTest, Handler printDialogHandler) throws Exception {
		// Prints one slot's items to the network printer stored under KitPrinterIp<i> and
		// KitPrinterPort<i>. Example: i=3 reads KitPrinterIp3 and KitPrinterPort3, and the port
		// default here is empty, not 9100. Missing settings or a failed ConnectPrinter throw an
		// exception that names the slot, which printBill turns into errMsg.
		try {
			mKitPrinterIp = DbSQLite.GetSysParam("KitPrinterIp" + i, "");
			mKitPrinterPort = DbSQLite.GetSysParam("KitPrinterPort" + i, "");
			if (TextUtils.isEmpty(mKitPrinterIp) || TextUtils.isEmpty(mKitPrinterPort)) {
				// Only i from 1 to 4 throws; for any other i, blank settings end the method
				// without printing.
				switch (i) {
					case 1:
						throw new Exception("打印机一未正确设置，请检查！");
					case 2:
						throw new Exception("打印机二未正确设置，请检查！");
					case 3:
						throw new Exception("打印机三未正确设置，请检查！");
					case 4:
						throw new Exception("打印机四未正确设置，请检查！");
				}
			} else {
				printer = new WifiPrinter(ctx, mKitPrinterIp, mKitPrinterPort, true);
				printer.needAmount = Math.abs(needAmount);
				// These are the instance fields, which printBill sets from its own flags before
				// calling here.
				printer.flagSaveChangeAmtData = flagSaveChangeAmtData;
				printer.showPrintAgainText = flagPrintAgainText;
				// The connection is opened before printKitBill, so a slot that cannot be reached
				// fails before any of its items goes out.
				if (!printer.ConnectPrinter()) {
					switch (i) {
						case 1:
							throw new Exception("打印机一连接失败，请重试或检查ip和端口号");
						case 2:
							throw new Exception("打印机二连接失败，请重试或检查ip和端口号");
						case 3:
							throw new Exception("打印机三连接失败，请重试或检查ip和端口号");
						case 4:
							throw new Exception("打印机四连接失败，请重试或检查ip和端口号");
					}
				} else {
					String OneDishKit = DbSQLite.GetSysParam("OneDishKit", "N");
					// 一盘一打打印，一盘一打
					if ("Y".equals(OneDishKit)) {
						ArrayList<SaleFlow> oneDishList = new ArrayList<SaleFlow>();
						for(int j = 0; j < listSaleFlow.size(); j++) {
							oneDishList.clear();
							oneDishList.add(listSaleFlow.get(j).clone());
							printer.printKitBill(i, bill, oneDishList, isTotalKBillPrint,isTest,printDialogHandler);
						}
					} else {
						printer.printKitBill(i, bill, listSaleFlow, isTotalKBillPrint,isTest,printDialogHandler);
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			// Rethrown after logging so that printBill's catch fills errMsg.
			throw e;
		}
	}

	/**
	 * Set by the constructor; used for toasts and for new Bluetooth connections.
	 */
	private Context mContext;// 上下文

	/**
	 * 蓝牙打印机连接提示
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mBluetoothPrinterHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler runs on the Looper of the thread that built the instance.
			// what 4 with arg1 0 or 3 shows a fixed message, what 6 shows the text in the toast
			// extra, and other values are ignored.
			switch (msg.what) {
				case 4:
					switch (msg.arg1) {
						case 0:
							Toast.makeText(mContext, mContext.getString(R.string.posmain_Message0018), Toast.LENGTH_SHORT).show();
							break;
						case 3:
							Toast.makeText(mContext, mContext.getString(R.string.posmain_Message0017), Toast.LENGTH_SHORT).show();
							break;
					}
					break;
				case 6:
					Toast.makeText(mContext, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * 连接蓝牙打印机，已连接时不再重复连接
	 */
	public boolean ConnectBluetoothPrinterHander() {
		try {
			// No stored address counts as success, so setups without Bluetooth pass through.
			if (bluetoothAddress.length() == 0) return true;

			if (mBluetoothPrinter != null && mBluetoothPrinter.getState() == BluetoothCommunication.STATE_CONNECTED)
				return true;

			// A missing or disabled adapter, or an unknown device, only posts a toast and the
			// method still returns true; PrintStringArray therefore checks the connection state
			// itself.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Message msg = mBluetoothPrinterHander.obtainMessage(6);
				Bundle bundle = new Bundle();
				bundle.putString("toast", mContext.getString(R.string.posmain_Message0015));
				msg.setData(bundle);
				mBluetoothPrinterHander.sendMessage(msg);
			} else if (!mBluetoothAdapter.isEnabled()) {
				Message msg = mBluetoothPrinterHander.obtainMessage(6);
				Bundle bundle = new Bundle();
				bundle.putString("toast", mContext.getString(R.string.posmain_Message0016));
				msg.setData(bundle);
				mBluetoothPrinterHander.sendMessage(msg);
			} else {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
				if (device == null) {
					Message msg = mBluetoothPrinterHander.obtainMessage(6);
					Bundle bundle = new Bundle();
					bundle.putString("toast", mContext.getString(R.string.posmain_Message0019));
					msg.setData(bundle);
					mBluetoothPrinterHander.sendMessage(msg);
				} else {
					// A new connection object replaces the shared one and reports to this handler;
					// PrintStringArray polls its state afterwards.
					mBluetoothPrinter = new BluetoothCommunication(mContext, mBluetoothPrinterHander);

					mBluetoothPrinter.setmDevice(device);
					mBluetoothPrinter.startConnect();
				}
			}
		} catch (Exception ex) {
			Log.v("ConnectBluetoothPrinter", "连接蓝牙打印机失败");
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 打印充值单据
	 */
	public boolean printRechargeBill(Context ctx,BluetoothCommunication blueTooth, String paymentCode, MemberInfo memberInfo, String recharge, String payMoney, int score, StringBuilder errMsg) {
		// This local printer shadows the field, so a recharge receipt leaves the shared printer
		// untouched; a printerType with no match returns false.
		mBluetoothPrinter=blueTooth;
		PrintFunc printer = null;
		try {
			switch (printerType) {
				case 1:
					printer = new WifiPrinter(ctx, mPrinterIp, mPrinterPort, false);
					break;
				case 2:
					printer = new BluetoothPrinter(ctx, mBluetoothPrinter);
					break;
				case 800:
					printer = new BluetoothPrinter(ctx, mBluetoothPrinter);
					break;
				default:
					break;
			}

			if (printer == null) return false;

			printer.printRechargeBill(paymentCode, memberInfo, recharge, payMoney, score);

		} catch (Exception ex) {
			errMsg.append(ex != null && ex.getMessage() != null && !ex.getMessage().equalsIgnoreCase("null") ? ex.getMessage() : ctx.getString(R.string.BillQueryMessageNoPrinter));
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	/**
	 * 打印报表
	 */
	public boolean PrintStringArray(Context ctx, ArrayList<String> textData, StringBuilder errMsg) {
		// Bluetooth types need a live link first: connect when there is none or it is idle, then
		// poll every 100 ms up to 50 times (about 5 s) for STATE_CONNECTED, and fail with a
		// message otherwise.
		if ((printerType == 2 ||
				printerType == 800)) {
			if (mBluetoothPrinter == null ||
					mBluetoothPrinter.getState() == BluetoothCommunication.STATE_NONE) {
				ConnectBluetoothPrinterHander();
			}
			// 等待蓝牙连接，最多约5秒
			for(int i = 0; i <50; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupted sleep is logged and polling goes on.
					e.printStackTrace();
				}
				if (mBluetoothPrinter != null && mBluetoothPrinter.getState() == BluetoothCommunication.STATE_CONNECTED) {
					break;
				}
			}
			if (mBluetoothPrinter == null || mBluetoothPrinter.getState() != BluetoothCommunication.STATE_CONNECTED) {
				errMsg.append("未连接成功");
				return false;
			}
		}

		boolean result = false;
		try{
			PrintFunc printer = null;
			switch (printerType) {
				case 1:
					printer = new WifiPrinter(ctx, mPrinterIp, mPrinterPort, false);
					break;
				case 2:
					printer = new BluetoothPrinter(ctx, mBluetoothPrinter);
					break;
				case 800:
					printer = new BluetoothPrinter(ctx, mBluetoothPrinter);
					break;
				default:
					break;
			}
			if(printer != null) {
				result = printer.PrintReport(textData, errMsg);
			}
		} catch(Exception ex) {
			// On an exception result stays false and the exception's message is appended.
			errMsg.append(ex.getMessage());
		}
		return result;
	}

	/**
	 * 打印换台信息
	 */
	public boolean printTableChangeBill(Context context, BillInfo bill, ArrayList<TablesInfo> oldTableList, ArrayList<TablesInfo> newTableList, BluetoothCommunication blueTooth, StringBuilder errMsg, Handler printDialogHandler, boolean isKitBill) {
		mBluetoothPrinter = blueTooth;
		try {
			// Kitchen table changes go to the kitchen printer address, which may be the slot
			// checkPrint used last.
			if (isKitBill) {
					printer = new WifiPrinter(context, mKitPrinterIp, mKitPrinterPort, true);
				printer.printTableChangeBill(bill, oldTableList, newTableList);
			} else {
				switch (printerType) {
					case 1:
						printer = new WifiPrinter(context, mPrinterIp, mPrinterPort, false);
						break;
					case 2:
						// Here the caller's blueTooth is used directly.
						printer = new BluetoothPrinter(context, blueTooth);
						break;
					case 800:
						printer = new BluetoothPrinter(context, blueTooth);
						break;
					default:
						break;
				}

				if (printer == null) return false;

				printer.printTableChangeBill(bill, oldTableList, newTableList);
			}
		} catch (Exception ex) {
			errMsg.append(ex.getMessage() == null ? context.getString(R.string.BillQueryMessageNoPrinter) : ex.getMessage().equalsIgnoreCase("null") ? context.getString(R.string.BillQueryMessageNoPrinter) : ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
