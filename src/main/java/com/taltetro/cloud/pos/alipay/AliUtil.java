/*
 * Runs Alipay barcode payments, QR precreate payments (type 1), refunds and trade-status queries
 * for the POS. Each operation posts JSON to one platform endpoint from a background thread and
 * reports back through myMessageHandler on the thread that built the object. pay() saves the
 * amount, bill numbers and sale way, then its worker creates a trade number, builds a request with
 * one of the trans* builders and turns the reply into a message code. The handler dismisses any
 * wait dialog, then either calls onSureListener or shows an error or retry dialog. requestData,
 * out_trade_no, trade_no, total_money, qt and type are shared between worker threads and the
 * handler, and both query methods reuse the requestData left by the latest pay().
 */
package com.taltetro.cloud.pos.alipay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AliUtil {

	/**
	 * Swapped by getWxUtilInstance; worker threads started earlier read whichever context is
	 * current when they run.
	 */
	private Context mContext;
	private String mBillNo;
	private String mSourceBillNo;
	/**
	 * Read by the handler so that a refund timeout is not offered a status-query retry.
	 */
	private PosEnumSellWay mSaleWay;
	/**
	 * Set to the rounded amount; a value of zero or less cancels the payment with a toast.
	 */
	private double mNeedPay = 0;
	/**
	 * pay() does nothing at all while this is null, and the success branch of the handler calls it
	 * without a null check.
	 */
	public OnSureListener onSureListener = null;

	private AliPayInfo mPayInfo= null;
	private boolean mWaitQueryTradeStatus = false;
	/**
	 * Loop flag for aliPayQuery's polling thread, written from other threads through
	 * setQueryThreadClose; volatile makes those writes visible to the worker.
	 */
	private volatile boolean mWaitQueryTradeRunning = true;

	// 支付失败
	private static final int MessageAliPayClosed = 1392778996;
	private static final int MessageAliPayCanceled = 1392778998;
	/**
	 * INPROCESS opens the retry dialog, and Success ends in onSureListener; the literals 1001 and
	 * 1002 carry an error text in obj.
	 */
	private static final int MessageAliPayINPROCESS = 1392778995;
	private static final int MessageAliPaySuccess = 1392778992;
	/**
	 * Holds the Alipay trade number after a sale or query succeeds, or the source bill number for
	 * a refund; it is the second half of the reference passed to onSure.
	 */
	private String trade_no;

	/**
	 * Created by pay() and onAliPayQuery, and dismissed and cleared by the first message the
	 * handler receives.
	 */
	private AliPayWaitDialog mWaitDlg = null;
	private ApplicationExt mAppcts;
	/**
	 * 0 selects barcode pay and 1 selects QR precreate; it decides the request builder, the
	 * AlipayScience value and which string onSure gets.
	 */
	private int type = 0;

	public AliUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * Created on the first getWxUtilInstance call; later callers get the same object, so its
	 * listener and trade fields carry over between them.
	 */
	private static AliUtil util = null;
    /**
     * Returns the shared instance, bound to the context of the latest call.
     */
    public static AliUtil getWxUtilInstance(Context context){
    	if(util==null)
    		util = new AliUtil(context);
    	else
    		util.mContext = context;
    	return util;
    }

    /**
     * Starts as the number from createAliPayTradeNo and is replaced by the server's out_trade_no
     * when a sale or query succeeds.
     */
    private String out_trade_no = "";
    /**
     * Passed to onSure: first the requested amount, then the server's total_amount when a sale or
     * query succeeds.
     */
    private double total_money = 0.0;
    /**
     * Filled on pay()'s worker thread. If no pay() has run, the query builders throw a
     * NullPointerException, which is caught and shown as a 1001 error.
     */
    private AliPayData requestData = null;

    /**
     * The lock only covers the setup on the caller's thread, because the network work runs on a
     * new thread after pay() returns.
     */
    public synchronized void pay(String auth_code,
    		double strAmount,
    		String billNo,
    		String sourceBillNo,
			PosEnumSellWay saleWay, final int type) {
    	
    	this.type = type;
    	total_money = strAmount;
    	mSourceBillNo = sourceBillNo;
		mSaleWay = saleWay;
    	
    	if(onSureListener!=null) {
    		try {
    			
				// The string form of this rounded value becomes the total, discountable and refund
				// amounts sent to the server.
				double payAmount = ExtFunc.round(strAmount, 2);
				mNeedPay = payAmount;
				
				// A zero or negative amount ends here with a toast and sends no request.
				if (mNeedPay <= 0) {
					String err = mContext.getString(R.string.pospay_Message1011);
					Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
				} else if (mNeedPay < payAmount) {
					String err = mContext.getString(R.string.pospay_Message1012);
					Toast.makeText(mContext, String.format(err, mNeedPay), Toast.LENGTH_SHORT).show();
				} else {

					mWaitDlg = new AliPayWaitDialog(mContext, R.style.MyProgressDialog);
					// The cancel callback is empty, so closing the dialog does not stop the
					// request thread.
					mWaitDlg.mCancelListener = new AliPayWaitDialog.OnCancelListener() {
						@Override
						public void onCancel() {
						}
					};
					mWaitDlg.show();
					mWaitDlg.setMsg(mContext.getString(R.string.tip_wait));
					// 启动线程进行支付
	    			Thread thread = new Thread() {
	    				public void run() {
	    					try {
								// Supplies the AppName, PKV, tenant code and session key that
								// every builder puts at the top level.
								CloudUtil util = new CloudUtil(mContext);

								mAppcts = new ApplicationExt();
								// Both names default to empty when the system parameter is
								// missing; they only feed the body and subject text.
								String TenantName = DbSQLite.GetSysParam("TenantName", "");
								String BranchName = DbSQLite.GetSysParam("BranchName", "");

								// This also saves the number to system params before any request
								// is sent, so a failed request still uses up its suffix.
								String flow_no =  createAliPayTradeNo(billNo);

								out_trade_no = flow_no;
								JSONObject para = null;
								requestData= new AliPayData();
								// Any sale way other than SALE is sent as a refund of
								// sourceBillNo.
								if (saleWay == PosEnumSellWay.SALE) {
									requestData.auth_code = auth_code;
									requestData.body = "天店POS条码支付-" + TenantName + "-" + BranchName;
									requestData.operator_id = mAppcts.OperatorCode;
									requestData.out_trade_no = flow_no;
									requestData.subject = "天店POS条码支付-" + TenantName + "-" + BranchName;
									requestData.timeout_express = "5m";
									requestData.discountable_amount = payAmount + "";
									requestData.undiscountable_amount = "0";
									requestData.total_amount = payAmount + "";
									para = transAliPayRequest(util, mContext, requestData);

								} else {
									// 退款申请; its callback pairs the refund request number with
									// the refunded trade, not with an earlier sale's.
									trade_no = sourceBillNo;
									requestData.refund_amount = payAmount+"";
									requestData.out_request_no = flow_no;
									requestData.out_trade_no = sourceBillNo;
									para = transAliRefundRequest(util, mContext, requestData);
								}

								// For type 1 the request just built is replaced by a precreate
								// request that reads the same requestData fields.
								if(type==1)
									para = transAliPayFRequest(util, mContext, requestData);

								// 发起支付请求
								JSONObject data = HttpHelper.RequestToPlatform(mContext, "platform/api/clientalipay/alipaycommit", para, myMessageHandler,true);
					            if (data == null) {
					                return;
					            }

					            // A precreate reply is read from AlipayF2FPrecreateResult; if that
					            // object is missing, the top-level Message text is shown as an
					            // error.
					            if(type==1){
									JSONObject alipayResult =  data.optJSONObject("AlipayF2FPrecreateResult");
									if (alipayResult == null) {
										Message msg = new Message();
										msg.what = 1001;
										msg.obj = data.getString("Message");
										myMessageHandler.sendMessage(msg);
									}else
										getData(alipayResult);
								} else {
									JSONObject alipayResult = null;
									if (saleWay == PosEnumSellWay.SALE)
										alipayResult = data.optJSONObject("AlipayF2FPayResult");
									else
										alipayResult = data.optJSONObject("AlipayF2FRefundResult");
									if (alipayResult == null) {
										Message msg = new Message();
										msg.what = 1001;
										msg.obj = data.getString("Message");
										myMessageHandler.sendMessage(msg);
									}
									else {
										JSONObject response = alipayResult.optJSONObject("response");

										// Code is read from the outer reply, not from
										// alipayResult. 0 means success, 1 shows Message, and any
										// other code posts nothing.
										int code = data.optInt("Code");
										if (code == 0) {

											// Only sales parse the trade body, so a refund reports
											// out_trade_no as the generated request number,
											// trade_no as the source bill and the requested
											// amount.
											if (saleWay == PosEnumSellWay.SALE) {

												// Body is a JSON document stored as a string inside
												// response, so it is parsed a second time.
												String bodyText = response.getString("Body");

												JSONObject body = new JSONObject(bodyText);
												JSONObject trade = body.getJSONObject("alipay_trade_pay_response");

												trade_no = trade.getString("trade_no");
												out_trade_no = trade.getString("out_trade_no");
												total_money = ExtFunc.parseDouble(trade.getString("total_amount"));

											}

											Message msg = myMessageHandler.obtainMessage();
											msg.what = MessageAliPaySuccess;
											myMessageHandler.sendMessage(msg);
										} else if (code == 1) {
											String reason = data.getString("Message").trim();
											Message msg = myMessageHandler.obtainMessage();
											msg.what = 1001;
											msg.obj = reason;
											myMessageHandler.sendMessage(msg);
										}
									}
								}
	    					}catch(Exception ex){
								ex.printStackTrace();
								Message msg = myMessageHandler.obtainMessage();
								msg.what = 1001;
								msg.obj = ex.toString();
								myMessageHandler.sendMessage(msg);
	    					}
	    				}
	    			};
	    			thread.start();
	    		}
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    		MessageDialog dialog = new MessageDialog(mContext,  ex.getMessage());
				dialog.show();
	    	}
    	}
    }

	private String qt = "";

	/**
	 * Reads "response" as a string and extracts QrCode into qt, which the success handler passes
	 * on for type 1. A parsing failure is printed and reported as an error message.
	 */
	private void getData(JSONObject alipayResult) {
		try {
			String response = alipayResult.getString("response");
			JSONObject jsonObject = new JSONObject(response);
			qt = jsonObject.getString("QrCode");
			JSONObject jsonResponse = alipayResult.getJSONObject("response");
			Message msg = myMessageHandler.obtainMessage();
			msg.what = MessageAliPaySuccess;
			myMessageHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = myMessageHandler.obtainMessage();
			msg.what = 1001;
			msg.obj = e.toString();
			myMessageHandler.sendMessage(msg);
		}

	}



	/**
	 * Adds a two-digit counter to billNo, based on the last number stored. For example, with
	 * billNo B100 and stored B10007 it returns B10008; after B10099 it returns B10001; and if the
	 * stored number has a different prefix it returns B10001. A suffix that is not numeric makes
	 * parseInt throw.
	 */
	private String createAliPayTradeNo(String billNo) throws Exception{
		String tradeNo = billNo;

		String lastNo = DbSQLite.GetSysParam( "AliPayTradeNo", "");

		if (!lastNo.startsWith(billNo))
			tradeNo += "01";
		else {
			// 流水号自动加:billNo + 01 -> billNo + 02
			String numb = lastNo.substring(billNo.length());

			int flow = Integer.parseInt(numb);
			if (flow < 99)
				flow++;
			else
				flow = 1;

			// The number is padded with a leading zero and the last two digits kept, so 8 becomes
			// "08" and 12 becomes "12".
			numb = "0" + String.valueOf(flow);
			tradeNo += numb.substring(numb.length() - 2);
		}

		DbSQLite.SetSysParam("AliPayTradeNo", tradeNo);

		return tradeNo;
	}

	 /**
	  * AlipayScience is 0 for barcode pay and 2 for precreate, matching the query (3) and refund
	  * (1) builders. It is "2" here whenever type is not 0.
	  */
	 public JSONObject transAliPayRequest(CloudUtil libUtil, Context context, AliPayData request) throws JSONException {
	        JSONObject parm = new JSONObject();               
	        parm.put("AppName", libUtil.AppName());
	        parm.put("PKV", libUtil.PKV());
	        parm.put("TenantCode", libUtil.RequestTenantCode());
	        parm.put("SessionKey", libUtil.RequestSessionKey());
	        if(type == 0)
	        	parm.put("AlipayScience", "0");
	        else
	        	parm.put("AlipayScience", "2");

	        JSONObject item = new JSONObject();
	        item.put("auth_code", request.auth_code);
	        item.put("body", request.body);
	        item.put("discountable_amount", request.discountable_amount);
	        item.put("operator_id", request.operator_id);
	        item.put("out_trade_no", request.out_trade_no);
	        item.put("scene", "bar_code");
	        item.put("subject", request.subject);
	        item.put("timeout_express", request.timeout_express);
	        item.put("total_amount", request.total_amount);
	        item.put("undiscountable_amount", request.undiscountable_amount);
	        item.put("store_id", "");
	        // In org.json, putting null removes the key, so goods_detail is left out of the
	        // request.
	        item.put("goods_detail", null);

	        parm.put("AlipayTradePayContentBuilder", item);
	        return parm;
	    }
	
	 /**
	  * Uses the same fields as the barcode request, but under the precreate key with AlipayScience
	  * fixed at 2.
	  */
	 public JSONObject transAliPayFRequest(CloudUtil libUtil, Context context, AliPayData request) throws JSONException {
	        JSONObject parm = new JSONObject();               
	        parm.put("AppName", libUtil.AppName());
	        parm.put("PKV", libUtil.PKV());
	        parm.put("TenantCode", libUtil.RequestTenantCode());
	        parm.put("SessionKey", libUtil.RequestSessionKey());
	        parm.put("AlipayScience", "2");
	        
	        JSONObject item = new JSONObject();
	        item.put("auth_code", request.auth_code);
	        item.put("body", request.body);
	        item.put("discountable_amount", request.discountable_amount);
	        item.put("operator_id", request.operator_id);
	        item.put("out_trade_no", request.out_trade_no);
	        item.put("scene", "bar_code");
	        item.put("subject", request.subject);
	        item.put("timeout_express", request.timeout_express);
	        item.put("total_amount", request.total_amount);
	        item.put("undiscountable_amount", request.undiscountable_amount);
	        item.put("store_id", "");
	        item.put("goods_detail", null);
	        
	        parm.put("AlipayTradePrecreateContentBuilder", item);
	        return parm;
	    }
	 
	 /**
	  * Repeats the payment fields under the query key; out_trade_no is the field that identifies
	  * the trade being checked.
	  */
	 public static JSONObject transAliQueryRequest(CloudUtil libUtil, Context context, AliPayData request) throws JSONException {
	        JSONObject parm = new JSONObject();               
	        parm.put("AppName", libUtil.AppName());
	        parm.put("PKV", libUtil.PKV());
	        parm.put("TenantCode", libUtil.RequestTenantCode());
	        parm.put("SessionKey", libUtil.RequestSessionKey());
	        parm.put("AlipayScience", "3");
	        
	        JSONObject item = new JSONObject();
	        item.put("auth_code", request.auth_code);
	        item.put("body", request.body);
	        item.put("discountable_amount", request.discountable_amount);
	        item.put("operator_id", request.operator_id);
	        item.put("out_trade_no", request.out_trade_no);
	        item.put("scene", "bar_code");
	        item.put("subject", request.subject);
	        item.put("timeout_express", request.timeout_express);
	        item.put("total_amount", request.total_amount);
	        item.put("undiscountable_amount", request.undiscountable_amount);
	        item.put("store_id", "");
	        item.put("goods_detail", null);
	        
	        parm.put("AlipayTradeQueryContentBuilder", item);
	        return parm;
	    }

	/**
	 * out_trade_no here is the refunded trade (the source bill), and out_request_no is the new
	 * number from createAliPayTradeNo.
	 */
	public static JSONObject transAliRefundRequest(CloudUtil libUtil, Context context, AliPayData request) throws JSONException {
		JSONObject parm = new JSONObject();               
	   parm.put("AppName", libUtil.AppName());
	   parm.put("PKV", libUtil.PKV());
	   parm.put("TenantCode", libUtil.RequestTenantCode());
	   parm.put("SessionKey", libUtil.RequestSessionKey());
	   parm.put("AlipayScience", "1");
	   
	   JSONObject item = new JSONObject();
	   item.put("out_trade_no",  request.out_trade_no);
	   item.put("out_request_no",  request.out_request_no);
	   item.put("refund_amount",  request.refund_amount);
	   item.put("refund_reason",  "老子就是要退 管你屁事");
	   
	   parm.put("AlipayTradeRefundContentBuilder", item);
	        return parm;
	    }

	/**
	 * Confirming runs one onAliPayQuery status check and cancelling does nothing; the listener is
	 * attached after show().
	 */
	private void show(String str) {
		MessageDialog messageDialog  = new MessageDialog(mContext, str, "重试", "取消", 0);
		messageDialog.show();
		messageDialog.listener = new MessageDialog.DialogListener() {
			@Override
			public void sure() {
				onAliPayQuery();
			}

			@Override
			public void cancel() {

			}
		};
	}

	/**
	 * Polls the trade status every 500 ms using the request built by the last pay() call, so pay()
	 * must have run first. TRADE_SUCCESS, TRADE_CLOSED, an exception, a null response or
	 * setQueryThreadClose(false) ends the loop; TRADE_CLOSED and exceptions report an error first.
	 */
	public void aliPayQuery(){
		// The flag is set back to true so that a stop requested for an earlier loop does not end
		// this one at once.
		mWaitQueryTradeRunning = true;

		Thread thread = new Thread(){
			public void run(){
				do{
					try{
						CloudUtil util = new CloudUtil(mContext);
						JSONObject para = transAliQueryRequest(util, mContext, requestData);
						JSONObject data = HttpHelper.RequestToPlatform(mContext, "platform/api/clientalipay/alipaycommit", para, myMessageHandler,true);
						// A null reply ends the loop but leaves the flag true.
						if(data==null) break;
						
						JSONObject response = data.getJSONObject("AlipayF2FQueryResult").getJSONObject("response");
						String status = response.getString("TradeStatus");
						if(status.equalsIgnoreCase("TRADE_SUCCESS")){
							String bodyText = response.getString("Body");
							JSONObject trade = new JSONObject(bodyText).getJSONObject("alipay_trade_query_response");
							
							trade_no = trade.getString("trade_no");
							out_trade_no = trade.getString("out_trade_no");
							total_money = ExtFunc.parseDouble(trade.getString("total_amount"));
							// the paid trade is reported as out_trade_no-trade_no, not as the QR code
							type = 0;
							
							Message msg = myMessageHandler.obtainMessage();
							msg.what = MessageAliPaySuccess;
							myMessageHandler.sendMessage(msg);
							
							mWaitQueryTradeRunning = false;
						}
						else if(status.equalsIgnoreCase("TRADE_CLOSED")){
							String reason = data.getString("Message").trim();
							Message msg = myMessageHandler.obtainMessage();
							msg.what = 1001;
							msg.obj = reason;
							myMessageHandler.sendMessage(msg);
							mWaitQueryTradeRunning = false;
						}else if(status.equalsIgnoreCase("WAIT_BUYER_PAY")){
						}

						if(!mWaitQueryTradeRunning) 
							break;
						// Polls about twice a second plus request time, so a one-minute wait sends
						// roughly 120 queries.
						Thread.sleep(500);
					}catch(Exception ex){
						ex.printStackTrace();
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 1001;
						msg.obj = ex.toString();
						myMessageHandler.sendMessage(msg);
						// Clearing the flag makes the while condition end the loop after one error
						// message.
						mWaitQueryTradeRunning = false;
					}
				}while(mWaitQueryTradeRunning);
			}
		};
	thread.start();
	}

	

	/**
	 * Runs a single status query behind a new wait dialog; this is what the retry button triggers.
	 */
	private void onAliPayQuery(){
		mWaitDlg = new AliPayWaitDialog(mContext, R.style.MyProgressDialog);
		mWaitDlg.show();
		mWaitDlg.setMsg(mContext.getString(R.string.tip_wait));
		
		// 启动新线程查询交易状态
		Thread thread = new Thread(){
			public void run(){
				try{
					CloudUtil util = new CloudUtil(mContext);
					JSONObject para = transAliQueryRequest(util, mContext, requestData);
					JSONObject data = HttpHelper.RequestToPlatform(mContext, "platform/api/clientalipay/alipaycommit", para, myMessageHandler);
					if(data==null) return;
					
					JSONObject response = data.getJSONObject("AlipayF2FQueryResult").getJSONObject("response");					
					String status = response.getString("TradeStatus");
					if(status.equalsIgnoreCase("TRADE_SUCCESS")){
						String bodyText = response.getString("Body");
						JSONObject trade = new JSONObject(bodyText).getJSONObject("alipay_trade_query_response");
						
						trade_no = trade.getString("trade_no");
						out_trade_no = trade.getString("out_trade_no");
						total_money = ExtFunc.parseDouble(trade.getString("total_amount"));
						type = 0;
						
						Message msg = myMessageHandler.obtainMessage();
						msg.what = MessageAliPaySuccess;
						myMessageHandler.sendMessage(msg);
					}
					else if(status.equalsIgnoreCase("TRADE_CLOSED")){
						String reason = data.getString("Message").trim();
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 1001;
						msg.obj = reason;
						myMessageHandler.sendMessage(msg);
					}else if(status.equalsIgnoreCase("WAIT_BUYER_PAY")){
						String reason = "等待顾客输入密码确认付款，请提示顾客输入密码";
						Message msg = myMessageHandler.obtainMessage();
						msg.what = MessageAliPayINPROCESS;
						msg.obj = reason;
						myMessageHandler.sendMessage(msg);						
					}
				}catch(Exception ex){
					ex.printStackTrace();
					Message msg = myMessageHandler.obtainMessage();
					msg.what = 1001;
					msg.obj = ex.toString();
					myMessageHandler.sendMessage(msg);
				}
			}
		};
	thread.start();
	}

	/**
	 * Despite its name, passing false stops the polling loop after its current round, and passing
	 * true lets it continue.
	 */
	public void setQueryThreadClose(boolean close) {
		mWaitQueryTradeRunning = close;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so an
	 * AliUtil must be built on a thread that has one, such as the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message dismisses the wait dialog first, whatever its code.
			if(mWaitDlg!=null){
				mWaitDlg.dismiss();
				mWaitDlg = null;
			}

			final int what = msg.what;
			switch (what) {
				// 支付成功
				case MessageAliPaySuccess:
					mWaitQueryTradeStatus = false;
					Log.i("MessageAliPaySuccess", "will dismiss");
					try{
						Thread.sleep(20);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					// Type 1 reports the QR code; otherwise the reference is out_trade_no, a dash,
					// then trade_no, for example "B10008-T1".
					if(type==1){
						onSureListener.onSure(total_money, qt);
					}else
						onSureListener.onSure(total_money, out_trade_no + "-" + trade_no);
					break;
				case MessageAliPayINPROCESS://按操作轮询
					String msgProcess = msg.obj.toString();
					show(msgProcess);
					break;
				// Shows the obj text in a plain MessageDialog.
				case MessageAliPayClosed:
					mWaitQueryTradeStatus = false;
					MessageDialog dialog = new MessageDialog(mContext, msg.obj.toString());
					dialog.show();
					break;
				case 1001:
				case 1002:
					String message = msg.obj.toString();
					// The casts truncate, so a 1080x1920 screen gives an 820x537 dialog.
					int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.76);
					int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.28);
					ConfirmDialog confirmDialog = new ConfirmDialog(mContext,
							width, height,
							R.style.BottomDialog,
							message
					);
					confirmDialog.show();
					break;
				// Retry in this dialog runs one status query through onAliPayQuery; it does not
				// resend the payment. A refund's timeout offers no retry, as that query would
				// find the original payment.
				case HttpHelper.MSG_HTTPREQUEST_TIMEOUT:
					if (mSaleWay == PosEnumSellWay.RETURN) {
						// Posts the handler back to itself so the message goes through the 1001
						// ConfirmDialog branch.
						sendMessage(obtainMessage(1001, "操作超时，请确认退款结果。"));
						break;
					}
					show("操作超时。如果已经支付请按重试。");
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Receives the settled amount and the reference string: the QR code for type 1, or
	 * out_trade_no-trade_no otherwise.
	 */
	public interface OnSureListener {
		void onSure(double payAmount, String err);
	}
}
