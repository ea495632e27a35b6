package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.taltetro.cloud.pos.alipay.AliUtil;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.SelectDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.scan.CreateCodeTask;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.MyPayFlowList;
import com.taltetro.cloud.pos.util.SxPayUtil;
import com.taltetro.cloud.pos.weixin.WxUtil;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.Observer;
import org.json.JSONObject;

public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback,
		View.OnClickListener, Observer {

	private int CHECK_COUNT = 1;
	private LinearLayout ll_back;// 返回
	private FrameLayout activity_settle_account; //布局文件
	private RelativeLayout rl_sure;// 确定结算按钮
	private EditText et_money_input;// 用户输入金额框
	private RelativeLayout rl_sure_recharge; //确定充值按钮
	private LinearLayout ll_cash;   // 现金
	private LinearLayout ll_wechat, ll_qrcode; // 微信支付栏目
	private TextView tv_zfb, tv_wx, tvMyCode; // 选择创建二维码
	private TextView tv_money_codepay; // 支付金额
	private TextView tv_all_bill_discount;  //整单折扣
	private TextView tv_scan;
	private Context mContext;
	private Payment payment;
	private WxUtil wxUtil;
	private AliUtil aliUtil;
	private SxPayUtil sxUtil;
	private CreateCodeTask mCreateCodeTask;
	private BillInfo billInfo;
	private int type;
	private int payType;
	private ArrayList<SaleFlow> saleFlowList;
	public final ArrayList<PayFlow> mListPayFlow = new MyPayFlowList<PayFlow>();
	private boolean hasMember;
	public double mTotalNeedPay;// 总共需要支付的钱
	public double mCurrentPay; // 本次支付
	public double mTotalPaiedAmt; // 已经支付的金额
	/**
	 * Runs the bill check on a new thread so the network call stays off the UI thread; each call
	 * adds one to CHECK_COUNT. A "Bill" in the reply counts as committed, using its OperDate. A
	 * reply without one posts 1002. A null reply or an exception posts nothing from here.
	 */
	private void checkConsumeByBillNo(final String billNo) {
		Log.d("CheckBillByBillNo", "CHECK_COUNT = " + CHECK_COUNT + "===查询单据号---->" + billNo);
		new Thread() {
			@Override
			public void run() {

				try {
					CHECK_COUNT++;
					JSONObject data = HttpHelper.getPostJson();
					data.put("BillNo", billNo);
					JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,
							"api/clientbill/billcheckquery", data, myMessageHandler, 1);

					if (jsonResponse != null) {
						Log.d("单据查询ByBillNo----> ", jsonResponse.toString());
						if (!jsonResponse.isNull("Bill")) {
							JSONObject BillObj = jsonResponse.getJSONObject("Bill");
							billCommitSuc(BillObj.getString("OperDate"));
						} else {
							myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1002, " "));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 结账之后如果有桌台，进行处理
	private void tableOperation() {
		try {
			TablesInfo tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);

			// A merged table, or a table with at most one bill (including none), hands the table
			// to the handler as 109. Only a table with other open bills is updated here.
			if (tablesInfo.MainTableId != 0) {
				Message msg = myMessageHandler.obtainMessage();
				msg.what = 109;
				msg.obj = tablesInfo;
				myMessageHandler.sendMessage(msg);
			} else {
				ArrayList<BillInfo> billList = new ArrayList<>();
				DbSQLite.getBillInfoByCardNo(billList, billInfo.CardNo);
				if (billList.size() <= 1) {
					Message msg = myMessageHandler.obtainMessage();
					msg.what = 109;
					msg.obj = tablesInfo;
					myMessageHandler.sendMessage(msg);
				} else {
					// The bill is deleted before the second count, so "bills" holds only what is
					// still open. More than one left keeps the table at UseStatus 2, otherwise 0.
					DbSQLite.deleteSuspendedBill(billInfo.BillNo);
					ArrayList<BillInfo> bills = new ArrayList<>();
					DbSQLite.getBillInfoByCardNo(bills, tablesInfo.Name);
					if (bills.size() > 1) {
						tablesInfo.UseStatus = 2; //还有账单未结
					} else {
						tablesInfo.UseStatus = 0;   //未开台
					}
					// Seats never go negative: 3 seats with custNum 5 gives 0, not -2.
					if (tablesInfo.CurrentSeats - billInfo.custNum < 0) {
						tablesInfo.CurrentSeats = 0;
					} else {
						tablesInfo.CurrentSeats -= billInfo.custNum;
					}
					DbSQLite.updateTablesInfo(tablesInfo);
					tableSyncOperation(tablesInfo);
					updateBillDataSync();
					Message msg = myMessageHandler.obtainMessage();
					msg.what = 107;
					myMessageHandler.sendMessage(msg);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Message msg = myMessageHandler.obtainMessage();
			msg.what = 107;
			myMessageHandler.sendMessage(msg);
		}
	}

	/**
	 * Guards the dismiss listener so table cleanup runs once. sure() and cancel() set it first, so
	 * even if they throw, onDismiss does not repeat the work.
	 */
	boolean isSelectCleanTable;

	private void showSelectDialog(final TablesInfo tablesInfo) {
		final int width = (int) (0.76 * activity_settle_account.getWidth());
		final int height = (int) (0.26 * activity_settle_account.getHeight());
		final SelectDialog selectDialog = new SelectDialog(mContext, width, height, R.style.BottomDialog, "是否马上清台?", "否", "是");
		selectDialog.show();
		selectDialog.setCancelable(false);
		selectDialog.selectListener = new SelectDialog.SelectListener() {
			@Override
			public void sure() {
				try {
					isSelectCleanTable = true;
					ArrayList<BillInfo> tableBillList = new ArrayList<>();
					ArrayList<TablesInfo> tablesList = new ArrayList<>();
					DbSQLite.getBillInfoByCardNo(tableBillList, billInfo.CardNo);
					// Tables change only when this is the last bill on the table. For a merged
					// table, every table under the same MainTableId is cleared.
					if (tableBillList.size() == 1) {
						if (tablesInfo.MainTableId != 0) {//清除所有的子台板
							DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
							for (int i = 0; i < tablesList.size(); i++) {
								cleanTable(tablesList.get(i));
								tableSyncOperation(tablesList.get(i));
							}
						} else {    //清台
							cleanTable(tablesInfo);
							tableSyncOperation(tablesInfo);
						}
					}
					DbSQLite.deleteSuspendedBill(billInfo.BillNo);
					updateBillDataSync();
					toSettleSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void cancel() {
				isSelectCleanTable = true;
				ArrayList<BillInfo> tableBillList = new ArrayList<>();
				ArrayList<TablesInfo> tablesList = new ArrayList<>();
				try {
					DbSQLite.getBillInfoByCardNo(tableBillList, billInfo.CardNo);
					if (tableBillList.size() == 1) {
						// Re-reads the table by CardNo instead of using the argument. It zeroes
						// seats and sets Status 2, but keeps OpenDate, MainTableId and UseStatus.
						TablesInfo tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);
						if (tablesInfo.MainTableId != 0) {
							DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
							for (int i = 0; i < tablesList.size(); i++) {
								TablesInfo tables = tablesList.get(i);
								tables.CurrentSeats = 0;
								tables.Status = 2;
								tables.Memo = "";
								DbSQLite.updateTablesInfo(tables);
								tableSyncOperation(tables);
							}
						} else {
							tablesInfo.CurrentSeats = 0;
							tablesInfo.Status = 2;
							tablesInfo.Memo = "";
							DbSQLite.updateTablesInfo(tablesInfo);
							tableSyncOperation(tablesInfo);
						}
					}

					DbSQLite.deleteSuspendedBill(billInfo.BillNo);
					updateBillDataSync();
					toSettleSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing without a choice does the same as "是": the table is cleared.
				if (!isSelectCleanTable) {
					try {
						isSelectCleanTable = true;
						ArrayList<BillInfo> tableBillList = new ArrayList<>();
						ArrayList<TablesInfo> tablesList = new ArrayList<>();
						DbSQLite.getBillInfoByCardNo(tableBillList, billInfo.CardNo);
						if (tableBillList.size() == 1) {
							if (tablesInfo.MainTableId != 0) {//清除所有的子台板
								DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
								for (int i = 0; i < tablesList.size(); i++) {
									cleanTable(tablesList.get(i));
									tableSyncOperation(tablesList.get(i));
								}
							} else {    //清台
								cleanTable(tablesInfo);
								tableSyncOperation(tablesInfo);
							}
						}
						DbSQLite.deleteSuspendedBill(billInfo.BillNo);
						updateBillDataSync();
						toSettleSuccess();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The in-memory fields are reset before the write. A failed database update leaves the object
	 * changed but the row unchanged, and the error is swallowed.
	 */
	private void cleanTable(TablesInfo tablesInfo) {
		tablesInfo.CurrentSeats = 0;
		tablesInfo.Status = 0;
		tablesInfo.MainTableId = 0;
		tablesInfo.OpenDate = "";
		tablesInfo.UseStatus = 0;
		tablesInfo.Memo = "";
		try {
			DbSQLite.updateTablesInfo(tablesInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void tableSyncOperation(TablesInfo tablesInfo) {
		// Table changes go to the local service only in CashierMode "1"; a missing parameter
		// defaults to "0".
		String cashMode = DbSQLite.GetSysParam("CashierMode", "0");
		if ("1".equals(cashMode)) {    //同步操作
			LocalServiceData.updateTable(tablesInfo, myMessageHandler);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myMessageHandler;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				// type 0 always leaves at once. Otherwise a return bill or a bill with started
				// payments asks for confirmation first.
				if (type != 0) {
					if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
						int width = (int) (0.78 * activity_settle_account.getWidth());
						int height = (int) (0.28 * activity_settle_account.getHeight());
						ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "该订单已发起了支付，是否退出支付？");
						confirmDialog.show();
						confirmDialog.sureListener = new ConfirmDialog.SureListener() {
							@Override
							public void sure() {
								try {
									cancelPayFlow();
									// Undoes the return: pay flows are cancelled, sale lines
									// deleted, and the cleared bill written back before leaving.
									DbSQLite.deleteSaleFlowByBillNo(billInfo.BillNo);
									clearBill();
									DbSQLite.updateBillInfoByBillNo(billInfo, billInfo.BillNo);
									// Calls the superclass finish directly, skipping any finish
									// override in this class.
									SettleAccountActivity.super.finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
					} else if (mListPayFlow.size() > 0) {
						int width = (int) (0.78 * activity_settle_account.getWidth());
						int height = (int) (0.28 * activity_settle_account.getHeight());
						ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "该订单已发起了支付，是否退出支付？");
						confirmDialog.show();
						confirmDialog.sureListener = new ConfirmDialog.SureListener() {
							@Override
							public void sure() {
								for (PayFlow pay : mListPayFlow) {
									if (PosEnumPayWay.ValueCard.getValue().equals(pay.PaymentCode)) {
										// hasMember makes the member rollback run once, even when
										// several ValueCard flows exist.
										if (!hasMember) {
											backUpMemberBill();
											clearMember();
											updateSaleMoney();
											cancelPayFlow();
											hasMember = true;
										}
									}
								}
								if (type == 1) {
									// -1 is Activity.RESULT_OK.
									setResult(-1);
								}
								SettleAccountActivity.super.finish();
							}
						};
					} else {
						if (type == 1) {
							setResult(-1);
						}
						this.finish();
					}
				} else {
					if (type == 1) {
						setResult(-1);
					}
					this.finish();
				}

				break;

			case R.id.rl_sure://确认按钮结账
				if (billInfo == null) return;

				String moneyInput = et_money_input.getText().toString().trim();
				// Once the bill is fully paid, the typed amount is ignored. A zero-total bill
				// first gets a free pay flow so that a payment record exists.
				if (mTotalPaiedAmt >= mTotalNeedPay) {
					if (mTotalNeedPay == 0) {
						makeFreePayFlow();
					}
					doCashPay(0);
				} else {
					// Empty input and the exact text "0" are rejected; "0.0" passes this check.
					if (!TextUtils.isEmpty(moneyInput) && !"0".equals(moneyInput)) {
						if (!TextUtils.isEmpty(moneyInput) && !"0".equals(moneyInput)) {
							double moneyPay = Double.valueOf(moneyInput);
							doCashPay(moneyPay);
						}
					} else {
						showMessageDialog(getResources().getString(R.string.pay_error));
					}
				}
				break;

			case R.id.rl_sure_recharge:// 充值确认按钮
				doRecharge();
				break;

			case R.id.tvMyCode:// 二维码按钮
				showQRCode();
				break;
			case R.id.tv_all_bill_discount://整单折扣
				allBillDiscount();
				break;

			case R.id.tv_scan: //扫码支付
				showScan();
				break;

			case R.id.tv_wx: //微信扫码
				showSxPayQRCode(2);
				break;

			case R.id.tv_zfb: //支付宝扫码
				showSxPayQRCode(1);
				break;

			default:
				break;
		}
	}

	// 显示二维码
	private void showQRCode() {
		ll_cash.setVisibility(View.GONE);
		ll_wechat.setVisibility(View.GONE);
		ll_qrcode.setVisibility(View.VISIBLE);
		tv_money_codepay.setText(ExtFunc.CutLastZero(mCurrentPay));
		// payType 0 means WeChat and 1 means Alipay. Any other value shows the panel without a
		// code.
		if (payType == 0) {
			wxQRCode();
		} else if (payType == 1) {
			aliQRCode();
		}
	}

	// 显示二维码，type：1支付宝，2微信
	private void showSxPayQRCode(int type) {
		ll_cash.setVisibility(View.GONE);
		ll_wechat.setVisibility(View.GONE);
		ll_qrcode.setVisibility(View.VISIBLE);
		tv_money_codepay.setText(ExtFunc.CutLastZero(mCurrentPay));
		sxQRCode(type);
	}


	private void wxQRCode() {
		wxUtil = new WxUtil(mContext);
		wxUtil.pay("", mCurrentPay, "", 1);
		wxUtil.mSureListener = new WxUtil.OnSureListener() {
			@Override
			public void onSure(double payAmt, String tradeNo) {
				// The first callback only draws the QR image from tradeNo. It then starts polling,
				// which swaps in the result listener.
				mCreateCodeTask = new CreateCodeTask(mContext, tradeNo);
				mCreateCodeTask.createCodeImg();
				wxQueryPay();
			}
		};
	}

	private void sxQRCode(int wxOrZfb) {
		sxUtil = new SxPayUtil(mContext);
		sxUtil.pay("", mCurrentPay, saleFlowList, wxOrZfb);
		sxUtil.mSureListener = new SxPayUtil.OnSureListener() {
			@Override
			public void onSure(double payamt, String tradeNo) {
				mCreateCodeTask = new CreateCodeTask(mContext, tradeNo);
				mCreateCodeTask.createCodeImg();
				sxQueryPay();
			}
		};

	}

	/**
	 * 支付宝扫码支付，生成二维码图片
	 */
	private void aliQRCode() {
		try {
			aliUtil = new AliUtil(mContext);
			// The listener is set before pay() so that the first callback creates the code image.
			aliUtil.onSureListener = new AliUtil.OnSureListener() {
				@Override
				public void onSure(double payAmt, String tradeNo) {
					mCreateCodeTask = new CreateCodeTask(mContext, tradeNo);
					mCreateCodeTask.createCodeImg();
					aliQueryPay();
				}
			};
			aliUtil.pay("", mCurrentPay, getCurrentTime(), "", PosEnumSellWay.SALE, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 微信扫描支付，点击生成一个二维码图片
	 * 之后调用回调接口，获取扫码之后的微信支付成功返回单据编号
	 */
	private void wxQueryPay() {
		// Replaces the code-creation listener, so the next onSure is read as the payment result.
		// type 0 settles through pay(tradeNo). Other types record a pay flow with the amount the
		// gateway reports.
		wxUtil.mSureListener = new WxUtil.OnSureListener() {
			@Override
			public void onSure(double payAmt, String tradeNo) {
				try {
					if (type == 0) {
						pay(tradeNo);
					} else {
						Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.WxPay.getValue());
						doPayMoneyWithPayWay(payment, payAmt, tradeNo, "", 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		wxUtil.onAliPayQuery(1);
	}

	private void aliQueryPay() {
		// Same switch as wxQueryPay: after the code is shown, onSure carries the settled payment.
		aliUtil.onSureListener = new AliUtil.OnSureListener() {
			@Override
			public void onSure(double payAmt, String tradeNo) {
				try {
					if (type == 0) {
						pay(tradeNo);
					} else {
						Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.AliPay.getValue());
						doPayMoneyWithPayWay(payment, payAmt, tradeNo, "", 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		aliUtil.aliPayQuery();
	}
}
