/*
 * Sends pay, refund and trade-query requests to a backend endpoint and reports the results on the
 * thread that created the object. pay, refund and onAliPayQuery each build their content through
 * newContent and call request on a background thread. The reply becomes a Message for
 * myMessageHandler, which closes the wait dialog and then either calls mSureListener.onSure, opens
 * a retry dialog that calls onAliPayQuery(0), or shows an error in a ConfirmDialog. The trade
 * numbers, the amount and the refund flag live in fields shared by these threads; a later call
 * overwrites them, and a query uses the out_trade_no left by the last pay.
 */
package com.taltetro.cloud.pos.weixin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.alipay.AliPayWaitDialog;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 微信支付（经后台 platform/api/clientwxpay/wxpaycommit 转发）
 * WxPayScience selects the operation: "0" pay with the customer's code, "1" refund, "2" create a
 * QR code for the customer to scan, "3" query a trade. The answer carries Code/Message and
 * WxPayResult {trade_state, transaction_id, out_trade_no, total_amount, code_url}.
 * Results reach mSureListener on the main thread; it may be set right after pay() or refund().
 */
public class WxUtil {
	private static final String WEBAPI = "platform/api/clientwxpay/wxpaycommit";

	private static final int MessageWxPaySuccess = 1392779992;
	private static final int MessageWxPayQrCode = 1392779993;
	private static final int MessageWxRefundSuccess = 1392779994;
	private static final int MessageWxPayINPROCESS = 1392779995;

	private Context mContext;
	public OnSureListener mSureListener = null;

	/**
	 * State of the current operation: pay or refund sets it, a successful reply may replace it,
	 * and the handler reads it when it calls onSure.
	 */
	private double total_money = 0.0;
	private String out_trade_no = "";
	private String transaction_id = "";
	private String code_url = "";
	private String out_refund_no = "";
	/**
	 * The main thread writes it through setQueryThreadClose and the polling thread reads it, so it
	 * is volatile.
	 */
	private volatile boolean mWaitQueryTradeRunning = true;
	/**
	 * Lets the timeout case choose between a query retry (payment) and an error message only
	 * (refund).
	 */
	private boolean mRefunding = false;

	/**
	 * The current wait dialog; every handled message dismisses it and clears the reference.
	 */
	private AliPayWaitDialog mWaitDlg = null;

	public WxUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * type 0: pays with the code scanned from the customer (authCode). type 1: asks for a QR code;
	 * onSure then gets the code's text, and onAliPayQuery(1) waits for the payment.
	 */
	public synchronized void pay(final String authCode, double amount, String billNo, final int type) {
		// Cleared so that a timeout during payment offers a query retry instead of the refund
		// message.
		mRefunding = false;
		// Rounded to 2 decimals; zero or a negative amount such as -5 is rejected before any
		// request is sent.
		total_money = ExtFunc.round(amount, 2);
		if (total_money <= 0) {
			String err = mContext.getString(R.string.pospay_Message1011);
			Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog stays up until the handler gets the first message of this operation.
		showWait();
		try {
			String TenantCode = DbSQLite.GetSysParam("TenantCode", "");
			String TenantName = DbSQLite.GetSysParam("TenantName", "");
			String BranchName = DbSQLite.GetSysParam("BranchName", "");
			// The millisecond timestamp makes each attempt's trade number different even for the
			// same bill; for example tenant T01 and bill 123 give T01123 followed by 17 timestamp
			// digits.
			String compactTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			out_trade_no = TenantCode + billNo + compactTime;

			final JSONObject item = newContent();
			item.put("auth_code", authCode);
			item.put("body", "天店POS条码支付-" + TenantName + "-" + BranchName);
			item.put("out_trade_no", out_trade_no);
			item.put("total_amount", total_money + "");
			item.put("operator_id", ((ApplicationExt) mContext.getApplicationContext()).OperatorCode);

			new Thread() {
				public void run() {
					try {
						// Scene "0" pays with the customer's code and "2" creates a QR code; any
						// type other than 0 is sent as "2".
						JSONObject data = request(type == 0 ? "0" : "2", item);
						if (data == null)
							return;
						JSONObject result = data.optJSONObject("WxPayResult");
						// Only Code "0" together with a WxPayResult object counts as an answer;
						// anything else shows the server's Message.
						if (!"0".equals(data.optString("Code")) || result == null) {
							sendMessage(1001, data.optString("Message"));
						} else if (type == 1) {
							// getString throws when code_url is missing, and the catch below turns
							// that into an error dialog.
							code_url = result.getString("code_url");
							sendMessage(MessageWxPayQrCode, null);
						} else {
							// askAgain is true here, so a code payment still waiting for the
							// customer opens the retry dialog.
							onTradeState(result, data, true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						sendMessage(1001, ex.toString());
					}
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			sendMessage(1001, ex.toString());
		}
	}

	/**
	 * Refunds amount (its sign is ignored) of the trade recorded as payCardNo
	 * ("out_trade_no-transaction_id"); newBillNo is the refund's number.
	 */
	public void refund(String payCardNo, String amount, String newBillNo) {
		// Set so that a timeout tells the user to check the refund result instead of offering a
		// payment query.
		mRefunding = true;
		// abs lets a negative return amount such as "-12.5" refund 12.5.
		total_money = Math.abs(ExtFunc.round(ExtFunc.parseDouble(amount), 2));
		if (total_money <= 0) {
			String err = mContext.getString(R.string.pospay_Message1011);
			Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
			return;
		}
		showWait();
		try {
			// Keeps the text before the first '-', the out_trade_no part of the number that a
			// successful payment reports; a number with no '-' is used whole.
			out_trade_no = payCardNo.split("-")[0];
			out_refund_no = newBillNo;
			final JSONObject item = newContent();
			item.put("out_trade_no", out_trade_no);
			item.put("out_refund_no", out_refund_no);
			item.put("refund_amount", total_money + "");

			new Thread() {
				public void run() {
					try {
						JSONObject data = request("1", item);
						if (data == null)
							return;
						// Only Code "0" is checked; no trade state is read for a refund.
						if ("0".equals(data.optString("Code"))) {
							sendMessage(MessageWxRefundSuccess, null);
						} else {
							sendMessage(1001, data.optString("Message"));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						sendMessage(1001, ex.toString());
					}
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			sendMessage(1001, ex.toString());
		}
	}

	/**
	 * Queries the trade of the last pay(). type 1 asks every 500 ms until it is paid or closed, or
	 * until setQueryThreadClose(false); type 0 asks once (the retry dialog), with a wait dialog.
	 */
	public void onAliPayQuery(final int type) {
		// Reset so that a poll started after setQueryThreadClose(false) runs again.
		mWaitQueryTradeRunning = true;
		// Only the one-shot query shows a wait dialog; the polling query runs without one.
		if (type == 0)
			showWait();

		new Thread() {
			public void run() {
				do {
					try {
						JSONObject item = newContent();
						item.put("out_trade_no", out_trade_no);
						JSONObject data = request("3", item);
						if (data == null)
							break;
						JSONObject result = data.optJSONObject("WxPayResult");
						if (!"0".equals(data.optString("Code")) || result == null) {
							sendMessage(1001, data.optString("Message"));
							break;
						}
						String state = result.optString("trade_state");
						// These two states mean the customer has not finished; any other state
						// ends polling.
						boolean waiting = "NOTPAY".equalsIgnoreCase(state) || "USERPAYING".equalsIgnoreCase(state);
						// A one-shot query reports whatever state it got, with askAgain so a
						// waiting trade reopens the retry dialog; polling reports only final
						// states and never asks again.
						if (type == 0 || !waiting) {
							onTradeState(result, data, type == 0);
							break;
						}
						// 500 ms between queries; the loop then checks mWaitQueryTradeRunning, so
						// a request already running finishes but no new one starts after a stop.
						Thread.sleep(500);
					} catch (Exception ex) {
						ex.printStackTrace();
						sendMessage(1001, ex.toString());
						break;
					}
				} while (mWaitQueryTradeRunning);
			}
		}.start();
	}

	/**
	 * The flag means "keep running", so passing false stops the polling loop.
	 */
	public void setQueryThreadClose(boolean close) {
		mWaitQueryTradeRunning = close;
	}

	/**
	 * SUCCESS reports the payment; USERPAYING/NOTPAY asks whether to query again (only when
	 * askAgain); any other state is shown as a failure.
	 */
	private void onTradeState(JSONObject result, JSONObject data, boolean askAgain) throws JSONException {
		String state = result.optString("trade_state");
		if ("SUCCESS".equalsIgnoreCase(state)) {
			// On success the trade numbers and the amount are taken from the reply, so onSure
			// reports the server's total_amount.
			transaction_id = result.getString("transaction_id");
			out_trade_no = result.getString("out_trade_no");
			total_money = ExtFunc.parseDouble(result.getString("total_amount"));
			sendMessage(MessageWxPaySuccess, null);
		} else if ("USERPAYING".equalsIgnoreCase(state) || "NOTPAY".equalsIgnoreCase(state)) {
			// Polling passes false, so waiting states send nothing while it keeps asking.
			if (askAgain)
				sendMessage(MessageWxPayINPROCESS, "等待顾客输入密码确认付款，请提示顾客输入密码");
		} else {
			sendMessage(1001, data.optString("Message"));
		}
	}

	private JSONObject newContent() throws Exception {
		JSONObject item = new JSONObject();
		// Every request carries the sub-merchant id from the system parameters, empty when it is
		// not set.
		item.put("sub_mch_id", DbSQLite.GetSysParam("wx_sub_mch_id", ""));
		return item;
	}

	private JSONObject request(String payScene, JSONObject item) throws Exception {
		JSONObject parm = HttpHelper.getPostJson();
		parm.put("WxPayScience", payScene);
		parm.put("WxPayContent", item);
		// The handler is passed so HttpHelper can post its own messages, such as
		// MSG_HTTPREQUEST_TIMEOUT, which are handled below.
		return HttpHelper.RequestToPlatform(mContext, WEBAPI, parm, myMessageHandler, true);
	}

	private void sendMessage(int what, String text) {
		Message msg = myMessageHandler.obtainMessage();
		msg.what = what;
		msg.obj = text;
		// The handler belongs to the thread that created this object, so listeners and dialogs run
		// there and the worker threads touch no views.
		myMessageHandler.sendMessage(msg);
	}

	private void showWait() {
		// Each call makes a new dialog and drops the reference to any earlier one.
		mWaitDlg = new AliPayWaitDialog(mContext, R.style.MyProgressDialog);
		mWaitDlg.show();
		mWaitDlg.setMsg(mContext.getString(R.string.tip_wait));
	}

	/**
	 * "重试" queries the trade once more; "取消" does nothing.
	 */
	private void show(String str) {
		MessageDialog messageDialog = new MessageDialog(mContext, str, "重试", "取消", 0);
		messageDialog.show();
		messageDialog.listener = new MessageDialog.DialogListener() {
			@Override
			public void sure() {
				// Retries with the one-shot query, using the out_trade_no of the last pay.
				onAliPayQuery(0);
			}

			@Override
			public void cancel() {

			}
		};
	}

	@SuppressLint("HandlerLeak")
	private Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any message ends the wait, errors and timeouts included.
			if (mWaitDlg != null) {
				mWaitDlg.dismiss();
				mWaitDlg = null;
			}

			switch (msg.what) {
				// 支付成功：交易号为 out_trade_no-transaction_id
				case MessageWxPaySuccess:
					// The reported trade number joins out_trade_no and transaction_id with '-',
					// the form refund splits again.
					if (mSureListener != null)
						mSureListener.onSure(total_money, out_trade_no + "-" + transaction_id);
					break;
				// 二维码内容
				case MessageWxPayQrCode:
					if (mSureListener != null)
						mSureListener.onSure(total_money, code_url);
					break;
				case MessageWxRefundSuccess:
					if (mSureListener != null)
						mSureListener.onSure(total_money, out_refund_no);
					break;
				case MessageWxPayINPROCESS:
					// obj holds the prompt text sent by onTradeState.
					show(msg.obj.toString());
					break;
				case 1001:
				case 1002:
					String message = String.valueOf(msg.obj);
					// The error dialog is 76% of the screen width and 28% of its height.
					int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.76);
					int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.28);
					ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, message);
					confirmDialog.show();
					break;
				case HttpHelper.MSG_HTTPREQUEST_TIMEOUT:
					// A refund timeout is turned into an error and posted again, so it comes back
					// through this handler as 1001.
					if (mRefunding) {
						WxUtil.this.sendMessage(1001, "操作超时，请确认退款结果。");
						break;
					}
					// For a payment, a timeout opens the retry dialog, which queries the trade
					// once.
					show("操作超时。如果已经支付请按重试。");
					break;
				default:
					break;
			}
		}
	};

	public interface OnSureListener {
		void onSure(double payAmt, String tradeNo);
	}
}
