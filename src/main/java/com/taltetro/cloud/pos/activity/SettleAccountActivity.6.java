package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.alipay.AliUtil;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.scan.BeepManager;
import com.taltetro.cloud.pos.scan.CameraManager;
import com.taltetro.cloud.pos.scan.CaptureActivityHandler;
import com.taltetro.cloud.pos.scan.InactivityTimer;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.DataObservable;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.MyPayFlowList;
import com.taltetro.cloud.pos.weixin.WxUtil;
import com.taltetro.cloud.rpos.mobile.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback,
                                                                    View.OnClickListener, Observer {
	//region 变量
	public final ArrayList<PayFlow> mListPayFlow = new MyPayFlowList<PayFlow>();// 每一笔支付方式存入一条记录
	//页面参数集合
	Intent intent;
	//打印失败弹窗中选择重试时为 true
	boolean flag;
	private Context mContext;
	private ApplicationExt mAppctx;
	private int type;

	private ArrayList<SaleFlow> saleFlowList;

	private WaitDialog waitDialog;

	private double changeAmt;//实际找零
	private boolean hasMember;


	//打印使用的数据对象
	private BillInfo mPrintBillInfo;
	private ArrayList<SaleFlow> mPrintSaleFlow;
	private ArrayList<PayFlow> mPrintPayFlow;

	//支付通用
	private AliUtil aliUtil;//支付宝
	private WxUtil wxUtil;//微信
	private CloudUtil mUtil;

	private BillInfo billInfo;

	private FrameLayout activity_settle_account;
	//提示音及二维码扫描
	private BeepManager beepManager;
	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private InactivityTimer inactivityTimer;
	private SurfaceView scanPreview;
	private boolean isHasSurface;

	private boolean isReturn;

	private int printType;//1-无蓝牙打印 2/800-蓝牙打印 900-新大陆打印
	//endregion
	//region 函数

	@SuppressLint("HandlerLeak")
	private Handler myMessageHandler;

	@SuppressLint("HandlerLeak")
	private Handler mHandler;

	@SuppressLint("HandlerLeak")
	private Handler synchronizeHandler;


	private void doBillPrint() {
		Printer prn = new Printer(mContext, false);
		if (waitDialog != null) {
			waitDialog.putMessage("正在打印小票，请稍候...");
			waitDialog.show();
		}

		Thread billPrintThread = new Thread() {
			@Override
			public void run() {

				// Each later send obtains a fresh Message, because a Message that has been sent is
				// not sent again.
				Message msg = myMessageHandler.obtainMessage();
				try {
					boolean printReturn = false;
					StringBuilder errMessage = new StringBuilder();

					// Marks this receipt as a normal settlement bill, not an advance-payment bill,
					// before every print or retry.
					mPrintBillInfo.IsPrintAdvancePayBill = "N";//预收键打印

					if (printType == 2 || printType == 800) {
						printReturn = false;
						if (blueComm == null || blueComm.getState() == 0) {//未连接时先预连接一下
							connectBluetoothPrinterHandler();
						}
						// Polls up to 50 times at 100 ms, so it waits at most 5 seconds for the
						// Bluetooth link to reach state 3 before giving up.
						for (int i = 0; i < 50; i++) {//最多等待5秒，直到蓝牙连接成功
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (blueComm != null && blueComm.getState() == 3) {
								break;
							}
						}
						// Reports failure as message 102 and returns without printing.
						if (blueComm != null && blueComm.getState() != 3) {
							msg.what = 102;
							msg.obj = "连接蓝牙打印机失败";
							myMessageHandler.sendMessage(msg);
							return;
						}

						mPrintBillInfo.OperatorCode = mAppctx.OperatorCode;
						printReturn = prn.printBill(mContext, blueComm, mPrintBillInfo.SaleMoney, false, false,
								mPrintBillInfo, mPrintSaleFlow, mPrintPayFlow, errMessage, false, false, false, myMessageHandler);
					} else if (printType == 1) {
						printReturn = prn.printBill(mContext, null, mPrintBillInfo.SaleMoney, false, false,
								mPrintBillInfo, mPrintSaleFlow, mPrintPayFlow, errMessage, false, false, false, myMessageHandler);
					} else if (printType == 900) {
						printReturn = NewLandPrint(errMessage);//新大陆打印小票
					}


					// Result codes for myMessageHandler are 101 on success and 102 on failure,
					// with errMessage as the text.
					if (printReturn == false) {
						msg = myMessageHandler.obtainMessage();
						msg.what = 102;
						msg.obj = errMessage.toString();
						myMessageHandler.sendMessage(msg);
					} else {//打印成功
						msg = myMessageHandler.obtainMessage();
						msg.what = 101;
						msg.obj = "打印成功";
						myMessageHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg = myMessageHandler.obtainMessage();
					msg.what = 102;
					msg.obj = e.getMessage();
					myMessageHandler.sendMessage(msg);
				}

			}
		};
		billPrintThread.start();
	}




	/**
	 * Asks whether to retry the receipt. Choosing retry sets flag before the dialog closes, so
	 * onDismiss skips billOperation and the retry's own result decides what happens next. Closing
	 * without retry goes on with bill processing.
	 */
	private void billPrintFail(String msg) {


		// The dialog is sized from the root layout: 76% of its width and 26% of its height, so a
		// 1000x1600 layout gives a 760x416 dialog.
		int width = (int) (activity_settle_account.getWidth() * 0.76);
		int height = (int) (activity_settle_account.getHeight() * 0.26);
		// Cleared before showing, so flag reflects only this dialog's choice.
		flag = false;
		if (!TextUtils.isEmpty(msg)) {
			msg = msg + "\n";
		} else {
			msg = "";
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height,
				R.style.BottomDialog, "结算成功，但小票打印失败\n" + msg + "是否重试打印？");

		confirmDialog.show();

		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				flag = true;
				doBillPrint();
			}
		};

		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!flag) {
					flag = false;
					billOperation();
				}
			}
		});

	}

	/**
	 * Prints the kitchen slip with an empty payment list. Results are 103 or 104 (success or
	 * failure) for a single slip, and 106 or 105 for the total slip.
	 */
	private void doKitPrint(final boolean isTotalKitBill) {
		if (waitDialog != null) {
			if (isTotalKitBill) {
				waitDialog.putMessage("正在打印厨打总单，请稍候...");
			} else {
				waitDialog.putMessage("正在打印厨打单，请稍候...");
			}
			waitDialog.show();
		}

		final Printer prn = new Printer(mContext, true);
		Thread kitPrintThread = new Thread() {
			@Override
			public void run() {

				try {
					boolean printReturn = false;
					ArrayList<PayFlow> theArrayPayFlow = new ArrayList<PayFlow>();
					StringBuilder errMessage = new StringBuilder();
					Message msg = null;
					printReturn = prn.printBill(mContext, null, mPrintBillInfo.SaleMoney, false, false,
							mPrintBillInfo, mPrintSaleFlow, theArrayPayFlow, errMessage, true, isTotalKitBill, false, myMessageHandler);
					if (printReturn == false) {
						msg = myMessageHandler.obtainMessage();
						if (isTotalKitBill) {
							msg.what = 105;
						} else {
							msg.what = 104;
						}
						msg.obj = errMessage.toString();
						myMessageHandler.sendMessage(msg);
					} else {// 打印成功
						msg = myMessageHandler.obtainMessage();
						if (isTotalKitBill) {
							msg.what = 106;
						} else {
							msg.what = 103;
						}
						msg.obj = "打印成功";
						myMessageHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		kitPrintThread.start();
	}


	/**
	 * Retry or continue works the same way as billPrintFail, but retrying repeats the same kind of
	 * kitchen slip.
	 */
	private void kitBillPrintFail(final boolean isTotalKitBill, String msg) {
		int width = (int) (activity_settle_account.getWidth() * 0.76);
		int height = (int) (activity_settle_account.getHeight() * 0.26);
		flag = false;
		if (!TextUtils.isEmpty(msg)) {
			msg = msg + "\n";
		} else {
			msg = "";
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height,
				R.style.BottomDialog, "结算成功，但厨打单打印失败\n" + msg + "是否重试打印？");

		confirmDialog.show();

		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				flag = true;
				doKitPrint(isTotalKitBill);
			}
		};

		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!flag) {
					flag = false;
					billOperation();
				}
			}
		});
	}

	/**
	 * Returns false, with a reason appended to errMessage, when init throws, when the status
	 * reports paper out ("缺纸"), or when printing throws.
	 */
	private boolean NewLandPrint(StringBuilder errMessage) {
		boolean result = false;
		NewLandPrinter print = new NewLandPrinter(mContext);
		try {
			print.myInitPrint();
		} catch (Exception e) {
			errMessage.append(e.getMessage());
			return result;
		}
		if (print.getStatus().contains("缺纸")) {
			errMessage.append("打印机缺纸");
		} else {
			try {
				print.printBill(mPrintBillInfo, mPrintSaleFlow, mPrintPayFlow);//结算
				result = true;
			} catch (Exception e) {
				errMessage.append(e.getMessage());
			}
		}

		return result;
	}


	/**
	 * Finishes the bill off the UI thread. The print lists are cleared first, so a later print
	 * cannot reuse this bill's lines.
	 */
	private void billOperation() {

		if (waitDialog != null) {
			waitDialog.putMessage("正在处理订单信息，请稍候...");
			waitDialog.show();
		}

		Thread billThread = new Thread() {
			@Override
			public void run() {
				mPrintSaleFlow.clear();
				mPrintPayFlow.clear();

				// A card number that is empty or the literal text "null" counts as absent. Only
				// table bills with a card number take the table path.
				if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)
						&& billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) {
					tableOperation();
				} else {
					try {
						// Deletes the suspended copy, then syncs. Success sends 107 and any
						// exception sends 108.
						DbSQLite.deleteSuspendedBill(billInfo.BillNo);
						updateBillDataSync();
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 107;
						myMessageHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 108;
						myMessageHandler.sendMessage(msg);
					}
				}
			}
		};
		billThread.start();
	}

	/**
	 * 结算成功后跳转到成功页面并传入找零金额
	 * 在进行退菜时，需要提交退菜日志
	 */
	private void toSettleSuccess() {
		// For type 1 with isReturn, a new bill number is generated and the refund log is committed
		// instead of opening the success page.
		if (type == 1 && isReturn) {
			try {
				ExtFunc.getNewBillNo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			commitRefundData();
		} else {
			Intent intent = new Intent(this, SettleSuccessActivity.class);
			intent.putExtra("ChangeAmt", changeAmt);
			startActivity(intent);
		}
	}


	/**
	 * 提交退菜数据-RequestWithReturn
	 */
	private void commitRefundData() {
		if (waitDialog != null) {
			waitDialog.putMessage("正在提交退菜日志，请稍候...");
			waitDialog.show();
		}

		Thread refundThread = new Thread() {
			@Override
			public void run() {
				JSONObject param = new JSONObject();
				try {
					param.put("AppName", mUtil.AppName());
					param.put("PKV", mUtil.PKV());
					param.put("TenantCode", mUtil.RequestTenantCode());
					param.put("SessionKey", mUtil.RequestSessionKey());
					long currentTime = System.currentTimeMillis();
					// All rows share one OperDate, formatted with Locale.CHINA.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					String date = sDateFormat.format(currentTime);
					JSONArray jsonArray = new JSONArray();
					for (SaleFlow flow : saleFlowList) {
						JSONObject flowObj = new JSONObject();
						flowObj.put("BillNo", billInfo.BillNo);
						flowObj.put("IsPaid", "Y");
						flowObj.put("ItemId", flow.ItemId);
						flowObj.put("OperDate", date);
						flowObj.put("Price", flow.Price);
						flowObj.put("Qty", flow.Qty);
						flowObj.put("Reason", "");
						jsonArray.put(flowObj);
					}
					param.put("Datas", jsonArray);
					// A null response is treated as failure (1002 with text). Otherwise 8 is sent
					// to mHandler.
					JSONObject refundGetResponse = HttpHelper.RequestWithReturn(mContext, "api/clientlog/commitreturnitemlog", param, mHandler, 1);

					if (refundGetResponse == null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1002;
						msg.obj = "提交退菜记录失败";
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = 8;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = 1002;
					msg.obj = "提交退菜记录失败";
					mHandler.sendMessage(msg);
				}
			}
		};
		refundThread.start();
	}

	private void updateBillDataSync() {
		// Runs only when CashierMode is "1"; the default is "0". The bill's sale lines are
		// replaced by saleFlowList before the DELETE update is sent.
		String strCashierMode = DbSQLite.GetSysParam("CashierMode", "0");
		if ("1".equals(strCashierMode)) {
			if (billInfo.saleFlowList == null) {
				billInfo.saleFlowList = new ArrayList<SaleFlow>();
			}
			billInfo.saleFlowList.clear();
			billInfo.saleFlowList.addAll(saleFlowList);
			LocalServiceData.updateOrder(billInfo, PosEnumOperType.DELETE, synchronizeHandler);
		}
	}

	//endregion

	@Override
	protected void onResume() {
		super.onResume();
		initPreScan();
	}

	/**
	 * 初始化二维码扫描预览
	 */
	private void initPreScan() {
		// handler is reset so a fresh one is created once the camera starts.
		cameraManager = new CameraManager(((Activity) mContext).getApplication());
		handler = null;

		// If the surface already exists, the camera starts now. Otherwise it starts from
		// surfaceCreated.
		if (isHasSurface) {
			// The activity was paused but not stopped, so the surface still exists.
			// Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(scanPreview.getHolder());
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			scanPreview.getHolder().addCallback(this);
		}

		inactivityTimer.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanPause();
	}

	/**
	 * 释放二维码扫描相关资源
	 */
	private void scanPause() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		beepManager.close();
		cameraManager.closeDriver();

		// The callback is removed only while no surface exists, which matches the case in
		// initPreScan where it was added.
		if (!isHasSurface) {
			scanPreview.getHolder().removeCallback(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops receiving DataObservable updates once the screen is no longer visible.
		DataObservable.getInstance().deleteObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (aliUtil != null) {//支付宝支付
			aliUtil.setQueryThreadClose(false);
		}
		if (wxUtil != null) {//微信支付
			wxUtil.setQueryThreadClose(false);
		}
		//非会员单据中存在储值卡支付时，撤销会员及支付流水
		if (mListPayFlow.size() > 0) {
			if (!hasMember) {
				boolean hasValueCardPay = false;
				for (PayFlow pay : mListPayFlow) {
					if (PosEnumPayWay.ValueCard.getValue().equals(pay.PaymentCode)) {
						hasValueCardPay = true;
						break;
					}
				}
				if (hasValueCardPay) {//若是存在储值卡等支付，则需要清空
					backUpMemberBill();//将会员备份
					clearMember();//清除会员
					updateSaleMoney();
					cancelPayFlow();
				}
			}
		}
		// Removes every observer from the shared DataObservable instance, not only this activity.
		DataObservable.getInstance().deleteObservers();
		AtyContainer.getInstance().removeActivity(this);
	}
}
