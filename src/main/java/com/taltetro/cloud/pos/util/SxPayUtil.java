/*
 * Builds payment, refund and trade-status requests for a remote payment service and turns the
 * replies into UI events. pay and refund read tenant and branch settings from DbSQLite, build the
 * JSON body in postParam and post it on a worker thread. Each reply is parsed on that thread and
 * reduced to a Message for myMessageHandler. The handler closes the wait dialog and either alerts,
 * offers a retry or calls mSureListener. The query methods resend whatever postParam the last pay
 * or refund built, so one of those must run first.
 */
package com.taltetro.cloud.pos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.alipay.AliPayWaitDialog;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.taltetro.cloud.pos.weixin.LibUtil;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one transaction at a time, because every field below is
 * overwritten by each pay or refund call and read later by the worker threads and the handler.
 */
public class SxPayUtil {
    private ApplicationExt mAppcts;

    /**
     * Holds the customer auth code in pay and the source bill number in refund; sent as auth_code
     * in both requests.
     */
    private String cardNo;
    /**
     * Holds the amount after rounding to three decimals; it is sent as text and handed back to
     * mSureListener on success.
     */
    double payAmount;
    public SxPayUtil(Context context){
        mContext = context;
    }
    /**
     * Request body shared by the send thread and both query methods; it is replaced on each pay or
     * refund call.
     */
    JSONObject postParam;
    private Context mContext;
    /**
     * Selects the request: 0 is barcode payment, where success returns tradeNo, and 1 or 2 request
     * a QR code for ALI or WX, where success returns qrCode.
     */
    private int type;
    /**
     * The constant values are arbitrary distinct handler codes; they only need to differ from each
     * other and from 1001 and 1002.
     */
    private static final int MessageSxPayINPROCESS = 123457;
    private static final int MessageSxPaySuccess = 123456;
    private static final int MessageSxPayFailed = 123458;
    private static final int MessageSxPayQuerying = 123459;

    /**
     * Non-null while a transaction is in progress, and pay and refund do nothing while it is set.
     * Each handler branch below clears it, which is what permits the next call.
     */
    private AliPayWaitDialog mWaitDlg = null;
    /**
     * For pay this is a generated order number; for refund it is the caller's source bill number.
     */
    private String tradeNo;
    /**
     * Filled from the qr_code field of a QR request reply and passed to mSureListener when type is
     * not 0.
     */
    private String qrCode = "";

    /**
     * Issues a refund for sourceBillNo and sends the result to the handler asynchronously. The
     * amount text is parsed and rounded, and a value of zero or less only shows a toast. Otherwise
     * the method shows the wait dialog, builds postParam with one goods_detail entry per SaleFlow
     * and posts it on a new thread. The date argument is the original trade time; when it is null
     * or empty the current time is sent instead.
     */
    public void refund(String sourceBillNo, String amount,List<SaleFlow> list,String date) {
        cardNo = sourceBillNo;
        if (mWaitDlg == null) {
            String strAmount = amount;
            // A refund always reports success through the type 0 branch of the handler, so the
            // listener receives tradeNo, which equals sourceBillNo.
            type = 0;
            // For example, "12.3456" is parsed to 12.3456 and then rounded to three places by
            // ExtFunc.round before it is compared with zero.
            payAmount =ExtFunc.round(ExtFunc.parseDouble(strAmount), 3);
            if (payAmount<=0)
            {
                String err = mContext.getString(R.string.pospay_Message1011);
                Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
            }
            else
            {
                mWaitDlg = new AliPayWaitDialog(mContext, R.style.MyProgressDialog);
                mWaitDlg.mCancelListener = new AliPayWaitDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                };
                mWaitDlg.show();
                mWaitDlg.setMsg(mContext.getString(R.string.tip_wait));
                try {
                    CloudUtil util = new CloudUtil(mContext);

                    LibUtil libUtil=new LibUtil();
                    String separator="[sp]";
                    postParam = new JSONObject();
                    mAppcts = (ApplicationExt) mContext.getApplicationContext();
                    String TenantCode = DbSQLite.GetSysParam("TenantCode", "");
                    String TenantName = DbSQLite.GetSysParam("TenantName", "");
                    String BranchName = DbSQLite.GetSysParam("BranchName", "");
                    String BranchCode = DbSQLite.GetSysParam("BranchCode", "");
                    String SissPayCode = DbSQLite.GetSysParam("SissPayCode", "");
                    // The compact 14-digit timestamp makes each out_request_no unique per second
                    // for a tenant.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//格式化时间
                    String compactTime = sdf.format(new Date());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//格式化时间
                    String dates = dateFormat.format(new Date());
                    tradeNo = sourceBillNo;
                    try {
                        // Only the first character decides the channel: "1..." maps to ALI with
                        // prefix "10000000". Any other value, including null or a one-character
                        // number, maps to WX with prefix "00000000".
                        if (tradeNo != null && tradeNo.length()>=2) {
                            String paytype = tradeNo.substring(0, 1); //截取
                            if("1".equals(paytype)){
                                postParam.put("pay_way","ALI");
                                postParam.put("out_request_no","10000000"+TenantCode+compactTime);
                            }else{
                                postParam.put("pay_way","WX");
                                postParam.put("out_request_no","00000000"+TenantCode+compactTime);
                            }
                        } else {
                            postParam.put("pay_way","WX");
                            postParam.put("out_request_no","00000000"+TenantCode+compactTime);
                        }
                        if(date==null||"".equals(date)){
                            date=dates;
                        }
                        // The encrypted payload is SissPayCode, empty, bill number, empty, amount
                        // and amount, joined by "[sp]". For 12.5 it becomes
                        // "P[sp][sp]B[sp][sp]12.5[sp]12.5", where P and B stand for the pay code
                        // and the bill number.
                        String rawRequestData =SissPayCode
                                +separator+""
                                +separator+sourceBillNo
                                +separator+""
                                +separator+payAmount+""
                                +separator+payAmount+"";

                        String cryptRequestData = libUtil.RsaAlipayEncrypt(rawRequestData);
                        postParam.put("siss_pay_id", SissPayCode);
                        postParam.put("app_name","天店餐饮");//--天店餐饮
                        postParam.put("softdog_id",TenantCode);//--软件狗号
                        postParam.put("branch_no",BranchCode);//--分店代码
                        postParam.put("app_ver",getAPPVersionName(mContext));
                        postParam.put("auth_code",cardNo);
                        postParam.put("branch_name",BranchName);//--店铺名称
                        postParam.put("total_amount",payAmount+"");//--交易总金额
                        postParam.put("discountable_amoun",payAmount+"");//--可优惠金额
                        postParam.put("undiscountable_amount","0");//--不可优惠金额
                        postParam.put("order_title","条码支付-pos-"+TenantName+"-"+BranchName);//--交易标题
                        postParam.put("version",util.AlipayVersion());//--api版本号
                        postParam.put("request_data", cryptRequestData);//--拼接后进行rsa加密
                        postParam.put("OrgTradeTime",date);//--原交易的支付时间
                        postParam.put("siss_posid", getAPPVersionCode(mContext));
                        postParam.put("siss_oper_id",BranchCode);//--门店代码
                        postParam.put("siss_oper_name",BranchName);//--门店名称
                        postParam.put("refund_ amount",payAmount+"");//--退款金额
                        postParam.put("out_trade_no",sourceBillNo);//--原交易的单号

                        int index=0;
                        JSONArray detailArray = new JSONArray();
                        // Entry order matches the list order because index counts up from 0; an
                        // empty list sends an empty goods_detail array.
                        for (SaleFlow saleFlow :list)
                        {
                            JSONObject goodsObject = new JSONObject();
                            goodsObject.put("goods_id", ""+saleFlow.ItemCode);
                            goodsObject.put("goods_name", saleFlow.ItemName);
                            goodsObject.put("price", saleFlow.Price+"");
                            goodsObject.put("quantity", saleFlow.Qty+"");
                            detailArray.put(index, goodsObject);
                            index++;
                        }
                        postParam.put("goods_detail", detailArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ProgressBarUtil.dismissBar(mContext);
                        ShowAlertMessage.ShowAlertDialog(mContext, "将参数转换成JSON对象失败");
                        return;
                    }

                    // Runs the network call off the calling thread. Its only way back to the UI is
                    // through myMessageHandler, and a null reply sends nothing from here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String temp = postParam.toString();
                            String webapi="http://pay.example:18111/pay/traderefund";
                            String sXresponse = HttpHelper.AliPayRequest(webapi, temp, myMessageHandler);
                            if (sXresponse != null) {
                                Log.e("sXresponse",sXresponse);
                                onSxPayForRefund(sXresponse);
                            }
                        }
                    }).start();

                }catch (Exception ex) {
                    ex.printStackTrace();
                    ShowAlertMessage.ShowAlertDialog(mContext, ex.getMessage());
                }
            }
        }

    }
    /**
     * Maps a refund reply to a handler message. Code SUCCESS becomes MessageSxPaySuccess and any
     * other code becomes MessageSxPayFailed with the server msg, or a default text when msg is
     * empty. A reply without code or msg throws JSONException, which is reported as code 1002.
     */
    private void onSxPayForRefund(String sXresponse) {
        try {
            JSONObject sxResult = new JSONObject(sXresponse);
            String code = sxResult.getString("code");
            if ("SUCCESS".equals(code)) {
                Message msg = myMessageHandler.obtainMessage();
                msg.what = MessageSxPaySuccess;
                msg.obj = "交易成功";
                myMessageHandler.sendMessage(msg);
            }else{
                Message msg = myMessageHandler.obtainMessage();
                msg.what = MessageSxPayFailed;
                if ("".equals(sxResult.getString("msg"))) {
                    msg.obj = "交易失败!";
                } else {
                    msg.obj = sxResult.getString("msg");
                }
                myMessageHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = myMessageHandler.obtainMessage();
            msg.what = 1002;
            msg.obj = "交易失败!";
            myMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Starts a barcode payment when type is 0, or a QR-code request when type is 1 or 2. The
     * method sets the shared fields, picks the channel and order number, builds postParam and
     * posts it on a worker thread. That thread calls onSxPayForSale for barcode replies or getData
     * for QR replies. A rounded amount of zero or less only shows a toast.
     */
    public synchronized void pay(String strAuthCode, double strAmount, ArrayList<SaleFlow> list, int type) {
        if (mWaitDlg == null) {
            cardNo = strAuthCode;
            this.type = type;
            payAmount = ExtFunc.round(strAmount, 3);
            if (payAmount <= 0) {
                String err = mContext.getString(R.string.pospay_Message1011);
                Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
            } else {
                if (mWaitDlg == null) {
                    mWaitDlg = new AliPayWaitDialog(mContext, R.style.MyProgressDialog);
                }
                mWaitDlg.mCancelListener = new AliPayWaitDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                };
                mWaitDlg.show();
                mWaitDlg.setMsg(mContext.getString(R.string.tip_wait));
                try {
                    CloudUtil util = new CloudUtil(mContext);
                    LibUtil libUtil = new LibUtil();
                    String separator = "[sp]";
                    postParam = new JSONObject();
                    mAppcts = (ApplicationExt) mContext.getApplicationContext();
                    String TenantCode = DbSQLite.GetSysParam("TenantCode", "");
                    String TenantName = DbSQLite.GetSysParam("TenantName", "");
                    String BranchName = DbSQLite.GetSysParam("BranchName", "");
                    String BranchCode = DbSQLite.GetSysParam("BranchCode", "");
                    String SissPayCode = DbSQLite.GetSysParam("SissPayCode", "");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//格式化时间
                    String compactTime = sdf.format(new Date());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//格式化时间
                    String dates = dateFormat.format(new Date());
                    // Saves this order time under sxOrderDate, in the same format that is sent as
                    // OrgTradeTime.
                    DbSQLite.SetSysParam("sxOrderDate",dates);
                    try {
                        // The channel comes from the first two characters of the auth code:
                        // "28..." gives ALI and "10000000", while anything else, or a code shorter
                        // than two characters, gives WX and "00000000". With the 14-digit
                        // timestamp, tradeNo is 22 characters plus the length of TenantCode.
                        if (cardNo != null && cardNo.length() >= 2) {
                            String paytype = cardNo.substring(0, 2); //截取
                            if ("28".equals(paytype)) {
                                postParam.put("pay_way", "ALI");
                                tradeNo = "10000000"+TenantCode+compactTime;
                            } else {
                                postParam.put("pay_way", "WX");
                                tradeNo = "00000000"+TenantCode+compactTime;
                            }
                        } else {
                            postParam.put("pay_way", "WX");
                            tradeNo = "00000000"+TenantCode+compactTime;
                        }
                        //付款二维码
                        if (type == 1) {
                            postParam.put("pay_way","ALI");
                            tradeNo = "10000000"+TenantCode+compactTime;
                        }else if (type == 2) {
                            postParam.put("pay_way","WX");
                            tradeNo = "00000000"+TenantCode+compactTime;
                        }

                        // The payload is pay code, auth code, order number, empty, amount and "0",
                        // joined by "[sp]". For auth code "28A", order "T" and amount 12.5 it
                        // becomes "P[sp]28A[sp]T[sp][sp]12.5[sp]0".
                        String rawRequestData = SissPayCode + separator + cardNo + separator + tradeNo + separator + "" + separator + payAmount + separator + "0";

                        String cryptRequestData = libUtil.RsaAlipayEncrypt(rawRequestData);
                        postParam.put("siss_pay_id", SissPayCode);
                        postParam.put("app_name", "天店餐饮");//--天店餐饮
                        postParam.put("softdog_id", TenantCode);//--软件狗号
                        postParam.put("branch_no", BranchCode);//--分店代码
                        postParam.put("app_ver", getAPPVersionName(mContext));
                        postParam.put("auth_code", cardNo);//--付款码信息
                        postParam.put("branch_name", BranchName);//--店铺名称
                        postParam.put("total_amount", payAmount + "");//--交易总金额
                        postParam.put("discountable_amoun", payAmount + "");//--可优惠金额
                        postParam.put("undiscountable_amount", "0");//--不可优惠金额
                        postParam.put("order_title", "条码支付-pos-" + TenantName + "-" + BranchName);//--交易标题
                        postParam.put("version", util.AlipayVersion());//--api版本号
                        postParam.put("request_data", cryptRequestData);//--拼接后进行rsa加密
                        postParam.put("OrgTradeTime", dates);
                        postParam.put("siss_posid", getAPPVersionCode(mContext));
                        postParam.put("siss_oper_id", BranchCode);//--门店代码
                        postParam.put("siss_oper_name", BranchName);//--门店名称
                        postParam.put("out_trade_no", tradeNo);
                        int index = 0;
                        JSONArray detailArray = new JSONArray();
                        for (SaleFlow saleFlow : list) {
                            JSONObject goodsObject = new JSONObject();
                            goodsObject.put("goods_id", "" + saleFlow.ItemCode);
                            goodsObject.put("goods_name", saleFlow.ItemName);
                            goodsObject.put("price", saleFlow.Price + "");
                            goodsObject.put("quantity", saleFlow.Qty + "");
                            detailArray.put(index, goodsObject);
                            index++;
                        }
                        postParam.put("goods_detail", detailArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ProgressBarUtil.dismissBar(mContext);
                        ShowAlertMessage.ShowAlertDialog(mContext, "将参数转换成JSON对象失败");
                        return;
                    }

                    // The thread reads the type field when it runs rather than when it is created.
                    // Its value picks both the endpoint, tradepay for 0 and tradeprecreate
                    // otherwise, and the reply parser.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String temp = postParam.toString();
                            String webapi;
                            if(type==0) {//条码支付
                                webapi="http://pay.example:18111/pay/tradepay";
                            }else{
                                webapi="http://pay.example:18111/pay/tradeprecreate";
                            }
                            String sXresponse = HttpHelper.AliPayRequest(webapi, temp, myMessageHandler);
                            if (sXresponse != null) {
                                Log.e("sXresponse",sXresponse);
                                if(type==0) {//条码支付
                                    onSxPayForSale(sXresponse);
                                }else{
                                    getData(sXresponse);
                                }

                            }
                        }
                    }).start();

                }catch (Exception ex) {
                    ex.printStackTrace();
                    ShowAlertMessage.ShowAlertDialog(mContext, ex.getMessage());
                }
            }
        }
    }

    /**
     * Maps a barcode payment reply to a handler message. SUCCESS means paid. WAIT_BUYER_PAY opens
     * the retry dialog through MessageSxPayINPROCESS. FAIL and any other code are shown as errors
     * with the server msg under code 1002.
     */
    private void onSxPayForSale(String sXresponse) {
        try {
            JSONObject sxResult = new JSONObject(sXresponse);
            String code = sxResult.getString("code");
            if ("SUCCESS".equals(code)) {
                Message msg = myMessageHandler.obtainMessage();
                msg.what = MessageSxPaySuccess;
                msg.obj = "交易成功";
                myMessageHandler.sendMessage(msg);
            }else if("FAIL".equals(code)){
                Message msg = myMessageHandler.obtainMessage();
                msg.what = 1002;
                msg.obj = sxResult.getString("msg");
                myMessageHandler.sendMessage(msg);
            }else if ("WAIT_BUYER_PAY".equals(code)) {
                Message msg = myMessageHandler.obtainMessage();
                msg.what = MessageSxPayINPROCESS;
                if ("".equals(sxResult.getString("msg"))) {
                    msg.obj = "支付失败,请重试!";
                } else {
                    msg.obj = sxResult.getString("msg");
                }
                myMessageHandler.sendMessage(msg);
            } else {
                Message msg = myMessageHandler.obtainMessage();
                msg.what = 1002;
                msg.obj = sxResult.getString("msg");
                myMessageHandler.sendMessage(msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = myMessageHandler.obtainMessage();
            msg.what = 1002;
            msg.obj = e.getMessage();
            myMessageHandler.sendMessage(msg);
        }
    }
    /**
     * Sends a single trade query using the current postParam and passes the reply to
     * onSearchResult. If no pay or refund has built postParam yet, toString throws and the catch
     * reports code 1002.
     */
    private void onSxPayQuery()
    {
        Thread thdQuery = new Thread()
        {
            @Override
            public void run()
            {
                Log.i("onAliPayQuery","Query thread working......");
                try
                {
                    String temp = postParam.toString();
                    String webapi="http://pay.example:18111/pay/tradequery";
                    String sXresponse = HttpHelper.AliPayRequest(webapi, temp, myMessageHandler);
                    if (sXresponse != null) {
                        onSearchResult(sXresponse);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    Message msg2 = myMessageHandler.obtainMessage();
                    msg2.what = 1002;
                    msg2.obj = ex.getMessage();
                    myMessageHandler.sendMessage(msg2);
                }

                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                Log.i("onAliPayQuery","Trade status query thread exited.");
            }
        };
        thdQuery.start();//开启线程执行查询操作

    }
    /**
     * Polls the trade status every 500 ms until the reply settles it. TRADE_SUCCESS stops the loop
     * and reports success, and any other status except WAIT_BUYER_PAY stops it and reports
     * failure. An exception also stops it and reports code 1002. A null reply or a code other than
     * SUCCESS changes nothing, so polling continues. Calling it again sets the flag back to true,
     * so each call runs its own loop.
     */
    public void onSxPayQuery2()
    {
        mWaitQueryTradeRunning = true;
        Thread thdQuery = new Thread()
        {
            @Override
            public void run()
            {
                do
                {
                    try
                    {
                        String temp = postParam.toString();
                        String webapi="http://pay.example:18111/pay/tradequery";
                        String sXresponse = HttpHelper.AliPayRequest(webapi, temp, myMessageHandler);
                        if(sXresponse!=null){
                            JSONObject sxResult = new JSONObject(sXresponse);
                            String code = sxResult.getString("code");
                            if (code.equals("SUCCESS")) {
                                if(sxResult.getString("trade_status").equals("TRADE_SUCCESS")){
                                    //支付成功
                                    mWaitQueryTradeRunning = false;
                                    // Setting type to 0 makes the success branch of the handler
                                    // pass tradeNo, not qrCode, so after a QR request the listener
                                    // receives the order number once the payment completes.
                                    type=0;
                                    Message msg = myMessageHandler.obtainMessage();
                                    msg.what = MessageSxPaySuccess;
                                    myMessageHandler.sendMessage(msg);
                                }else if ("WAIT_BUYER_PAY".equals(sxResult.getString("trade_status"))) {
                                    //等待用户付款，继续查询
                                }else{
                                    mWaitQueryTradeRunning = false;
                                    Message msg = myMessageHandler.obtainMessage();
                                    msg.what = MessageSxPayFailed;
                                    msg.obj = "交易失败!";
                                    myMessageHandler.sendMessage(msg);
                                }
                            }

                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        mWaitQueryTradeRunning = false;
                        Message msg2 = myMessageHandler.obtainMessage();
                        msg2.what = 1002;
                        msg2.obj = ex.getMessage();
                        myMessageHandler.sendMessage(msg2);

                    }

                    // This break skips the 500 ms sleep once the loop is stopped; the while
                    // condition alone would still sleep one more time first.
                    if (!mWaitQueryTradeRunning) break;

                    //间隔 500ms 再次查询交易状态
                    try {

                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                while (mWaitQueryTradeRunning);
            }
        };
        thdQuery.start();//开启线程执行查询操作
    }
    /**
     * Turns one query reply into a handler message. TRADE_SUCCESS reports success, WAIT_BUYER_PAY
     * reopens the retry dialog, and any other status or non-SUCCESS code reports failure with the
     * server msg or a default text. A reply without the expected keys is reported as code 1002.
     */
    private void onSearchResult(String sXresponse) {
        try {
            JSONObject sxResult = new JSONObject(sXresponse);
            String code = sxResult.getString("code");
            if (code.equals("SUCCESS")) {
                if(sxResult.getString("trade_status").equals("TRADE_SUCCESS")){
                    //支付成功
                    Message msg = myMessageHandler.obtainMessage();
                    msg.what = MessageSxPaySuccess;
                    myMessageHandler.sendMessage(msg);
                }else if ("WAIT_BUYER_PAY".equals(sxResult.getString("trade_status"))) {
                    //等待用户付款
                    Message msg = myMessageHandler.obtainMessage();
                    msg.what = MessageSxPayINPROCESS;
                    if ("".equals(sxResult.getString("msg"))) {
                        msg.obj = "支付失败,请重试!";
                    } else {
                        msg.obj = sxResult.getString("msg");
                    }
                    myMessageHandler.sendMessage(msg);

                } else {
                    Message msg = myMessageHandler.obtainMessage();
                    msg.what = MessageSxPayFailed;
                    if ("".equals(sxResult.getString("msg"))) {
                        msg.obj = "交易失败!";
                    } else {
                        msg.obj = sxResult.getString("msg");
                    }
                    myMessageHandler.sendMessage(msg);

                }
            }else{
                Message msg = myMessageHandler.obtainMessage();
                msg.what = MessageSxPayFailed;
                if ("".equals(sxResult.getString("msg"))) {
                    msg.obj = "交易失败!";
                } else {
                    msg.obj = sxResult.getString("msg");
                }
                myMessageHandler.sendMessage(msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = myMessageHandler.obtainMessage();
            msg.what = 1002;
            msg.obj = e.getMessage();
            myMessageHandler.sendMessage(msg);

        }
    }
    /**
     * 获取版本号
     *
     * @param ctx
     * @return 当前应用的版本号
     */
    public static String getAPPVersionCode(Context ctx) {
        // Falls back to 0 when the package lookup fails, so the method returns "0" rather than
        // throwing.
        int currentVersionCode = 0;
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            String appVersionName = info.versionName; // 版本名
            currentVersionCode = info.versionCode; // 版本号
            System.out.println(currentVersionCode + " " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionCode + "";
    }
    /**
     * 获取版本名
     */
    public static String getAPPVersionName(Context ctx) {

        // Stays empty when the package lookup fails, so the app_ver sent in the request is then
        // "".
        String appVersionName = "";
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            appVersionName = info.versionName; // 版本名
            int currentVersionCode = info.versionCode; // 版本号
            System.out.println(currentVersionCode + " " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }
    /**
     * Loop flag for onSxPayQuery2. It is written on the polling thread and then read there to
     * decide whether to query again.
     */
    private boolean mWaitQueryTradeRunning = true;
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageSxPayQuerying:
                    if (mWaitDlg != null) {
                        mWaitDlg.dismiss();
                        mWaitDlg = null;
                    }

                    ProgressBarUtil.dismissBar();
                    onSxPayQuery();
                    break;
                case MessageSxPaySuccess:
                    if (mWaitDlg != null) {
                        mWaitDlg.dismiss();
                        mWaitDlg = null;
                    }
                    ProgressBarUtil.dismissBar();
                    if (mSureListener != null) {
                        // Type 0 covers barcode payments, refunds and completed polls, and these
                        // pass the order number; QR requests pass the qr_code text from getData.
                        if (type == 0) {
                            mSureListener.onSure(payAmount, tradeNo);
                        } else {
                            mSureListener.onSure(payAmount, qrCode);
                        }
                    }

                    break;

                case MessageSxPayINPROCESS:
                    if (mWaitDlg != null) {
                        mWaitDlg.dismiss();
                        mWaitDlg = null;
                    }

                    ProgressBarUtil.dismissBar();
                    // The button labels are retry and cancel. Retry shows a progress bar and sends
                    // one more query, and a reply that is still WAIT_BUYER_PAY brings this dialog
                    // back, so each retry needs another tap.
                    MessageDialog dialog = new MessageDialog(mContext,msg.obj.toString(),"重试","取消",0);
                    dialog.listener = new MessageDialog.DialogListener() {
                        @Override
                        public void sure() {
                            ProgressBarUtil.showBar(mContext,"正在支付...");
                            onSxPayQuery();
                        }

                        @Override
                        public void cancel() {
                        }
                    };
                    dialog.show();
                    break;
                case MessageSxPayFailed:
                    if (mWaitDlg != null) {
                        mWaitDlg.dismiss();
                        mWaitDlg = null;
                    }

                    ProgressBarUtil.dismissBar();
                    ShowAlertMessage.ShowAlertDialog(mContext, msg.obj.toString());
                    break;

                // Codes 1001 and 1002 are generic error paths that show msg.obj as text after the
                // dialog and progress bar are closed.
                case 1001:
                case 1002:

                    String errMessage = msg.obj.toString();
                    if (mWaitDlg != null) {
                        mWaitDlg.dismiss();
                        mWaitDlg = null;
                    }
                    ProgressBarUtil.dismissBar();

                    ShowAlertMessage.ShowAlertDialog(mContext, errMessage);

                    break;

            }
        }
    };

    /**
     * Called on the handler thread once a transaction succeeds, with the rounded amount and either
     * the order number or the QR code text.
     */
    public interface OnSureListener {
        void onSure(double amount, String code);
    }

    public OnSureListener mSureListener = null;

    /**
     * Handles a QR request reply. It stores qr_code and reports success so the caller can display
     * the code. Any parse failure, including a missing qr_code, is reported as code 1002.
     */
    private void getData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            qrCode = jsonObject.getString("qr_code");
            Message msg = myMessageHandler.obtainMessage();
            msg.what = MessageSxPaySuccess;
            myMessageHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = myMessageHandler.obtainMessage();
            msg.what = 1002;
            msg.obj = "交易失败!";
            myMessageHandler.sendMessage(msg);
        }
    }
}
