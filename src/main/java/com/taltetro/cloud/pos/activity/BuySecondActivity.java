/*
 * Lets the user confirm and pay for a renewal of the branches passed in the launching Intent.
 * getData asks the server for a price, order creates the order, and then the WeChat or Alipay SDK
 * takes the payment before checkPay asks the server for the order's status. Each network call runs
 * on a new thread and reports back by posting a message code to a Handler, which updates the views
 * or starts the next step on the main thread. The steps share state through instance fields:
 * getData fills allAmt, order fills the payment fields and orderNo, and checkPay sends orderNo,
 * which stays empty until a createorder reply arrives. payByWeChat, set by the two payment
 * buttons, picks both the PayType sent and the SDK used.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.taltetro.cloud.pos.adapter.BranchCAdapter;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.Branch;
import com.taltetro.cloud.pos.entity.RedBag;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.taltetro.cloud.rpos.mobile.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认付款
 */
public class BuySecondActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The adapter is built on the same listBranch object that getData and order read, so both
     * requests use the branch years the adapter shows.
     */
    private BranchCAdapter adapter;
    /**
     * Both lists come from the Intent extras "list" and "red" in initView; listRedBag is read only
     * when redbagAmout parses to a positive integer.
     */
    private List<Branch> listBranch;
    private List<RedBag> listRedBag;
    /**
     * Holds the one progress dialog that closeProgressBar can dismiss; showProgressBar replaces it
     * on every call.
     */
    private WaitDialog mWaitDialog = null;
    private TextView tvAllYear, tvAllAmout, tvDiscount;
    /**
     * allAmt is filled from the quote's "Amount" and sent back as RealAmount; redbagAmout comes
     * from the extra "amout" and must parse as an integer in order().
     */
    private String allAmt, discountAmt, redbagAmout;//付款价格，优惠，红包金额
    /**
     * Taken from the extra "year" and only used for the total-years label.
     */
    private int year = 0;
    private Context mContext;
    private CloudUtil mUtil;
    private LinearLayout llWx, llAli;
    private String orderNo = "";
    private ListView lvBranch;
    /**
     * Starts as true, so WeChat is used until llAli is tapped.
     */
    private Boolean payByWeChat = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buysecond);
        initView();
        getData();
    }

    /**
     * The WeChat api must be created and registered here, before wxPay can send a PayReq.
     * getExtras() must return a bundle, because every extra is read from it without a null check.
     */
    private void initView() {
        mContext = this;
        mUtil = new CloudUtil();
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.registerApp(APP_ID);
        tvAllYear = (TextView) findViewById(R.id.tvAllYear);
        tvAllAmout = (TextView) findViewById(R.id.tvAllAmout);
        tvDiscount = (TextView) findViewById(R.id.tvDiscount);
        findViewById(R.id.rlSure).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        llWx = (LinearLayout) findViewById(R.id.llWx);
        llAli = (LinearLayout) findViewById(R.id.llAli);
        llWx.setOnClickListener(this);
        llAli.setOnClickListener(this);
        //处理数据
        Bundle bundle = getIntent().getExtras();
        lvBranch = (ListView) findViewById(R.id.lvBranch);
        listBranch = (List<Branch>) bundle.getSerializable("list");
        listRedBag = (List<RedBag>) bundle.getSerializable("red");
        adapter = new BranchCAdapter(listBranch, mContext);
        lvBranch.setAdapter(adapter);
        redbagAmout = bundle.getString("amout");
        year = bundle.getInt("year");
    }

    /**
     * Asks mergeagent for a price for the branches being renewed. A reply that is not null stores
     * Amount and PreferentialedAmount and posts 5588 so the labels are filled. Any exception is
     * posted as 1002 with its message.
     */
    public void getData() {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = putProtocol();
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < listBranch.size(); i++) {
                        Branch b = listBranch.get(i);
                        // Branches with zero years are left out of the quote. For example, with
                        // years 0, 1 and 2 only two entries are sent.
                        if (b.years == 0) continue;
                        JSONObject j = new JSONObject();
                        j.put("BranchId", b.Id);
                        j.put("BranchName", b.name);
                        // Status is fixed at 1 for the quote, while order() sends each branch's
                        // time field instead.
                        j.put("Status", 1);
                        j.put("BuyYears", b.years);
                        list.put(j);
                    }
                    param.put("BranchPayments", list);
                    param.put("RedEnvelopeAmountSum", redbagAmout);
                    param.put("ProductEdition", 2);
                    //请求数据
                    JSONObject j = HttpHelper.RequestWithReturn(mContext, "api/clientcloudservice/mergeagent", param, myMessageHandler, 1);
                    if (j != null) {
                        allAmt = j.optString("Amount");
                        discountAmt = j.optString("PreferentialedAmount");
                        // 5588 is handled by myMessageHandler, which closes the progress dialog
                        // and writes the totals.
                        Message msg = myMessageHandler.obtainMessage(5588);
                        myMessageHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = e.getMessage();
                    myMessageHandler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * Creates the order. It keeps the WeChat or Alipay payment fields from the reply, then posts
     * 6688 to start the payment chosen by payByWeChat.
     */
    private void order() {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = putProtocol();
                    JSONArray list = new JSONArray();
                    // Unlike getData, this sends every branch, including those with zero years.
                    for (int i = 0; i < listBranch.size(); i++) {
                        Branch b = listBranch.get(i);
                        JSONObject j = new JSONObject();
                        j.put("BranchId", b.Id);
                        j.put("BranchName", b.name);
                        j.put("Status", b.time);
                        j.put("BuyYears", b.years);
                        list.put(j);
                    }
                    param.put("BranchPayments", list);
                    param.put("ProductEdition", 2);
                    param.put("RealAmount", "" + allAmt);
                    param.put("IsReceipt", 0);
                    // PayType 2 selects WeChat and 1 selects Alipay, matching the SDK that message
                    // 6688 starts.
                    if (payByWeChat) {
                        param.put("PayType", 2);
                    } else {
                        param.put("PayType", 1);
                    }
                    //传送红包
                    if (Integer.parseInt(redbagAmout) > 0) {
                        JSONArray red = new JSONArray();
                        for (int re = 0; re < listRedBag.size(); re++) {
                            RedBag bag = listRedBag.get(re);
                            // Only envelopes marked as chosen are sent, each one by its id alone.
                            if (bag.isChoose) {
                                JSONObject bagJ = new JSONObject();
                                bagJ.put("Id", bag.id);
                                red.put(bagJ);
                            }
                        }
                        param.put("UsedRedEnvelopeList", red);
                    }
                    //请求数据
                    JSONObject u = HttpHelper.RequestWithReturn(mContext, "api/clientcloudservice/createorder", param, myMessageHandler, 1);
                    if (u != null) {
                        if (payByWeChat) {
                            WeixinPartnerId = u.optString("WeixinPartnerId");
                            sign = u.optString("WeixinPaySign");
                            WeixinPayNoncestr = u.optString("WeixinPayNoncestr");
                            WeixinPayTimestamp = u.optString("WeixinPayTimestamp");
                            prepayId = u.optString("WeixinPrepayId");
                        } else {
                            orderInfo = u.optString("AlipayOrderString");

                        }
                        // orderNo is stored for either payment type because checkPay needs it to
                        // query the order.
                        orderNo = u.optString("OrderNo");
                        Message msg = myMessageHandler.obtainMessage(6688);
                        myMessageHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = e.getMessage();
                    myMessageHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Closes the progress dialog before its switch, so every message, even one with an unhandled
     * code, ends the wait.
     */
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            closeProgressBar();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000://无数据刷新
                    adapter.notifyDataSetChanged();
                    break;
                case 1001:
                case 1002:
                    // 显示错误信息
                    if (msg.obj != null) {
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                case 5588://初始化
                    tvAllAmout.setText("¥" + allAmt);
                    tvAllYear.setText(year + "年");
                    tvDiscount.setText("¥" + redbagAmout);
                    break;
                case 6688://开始支付
                    // The payment fields read here were set on the order thread before it posted
                    // 6688.
                    if (payByWeChat) {
                        wxPay();
                    } else {
                        aliPay(orderInfo);
                    }
                    break;
            }
        }
    };
    /**************************公共*******************/

    private JSONObject putProtocol() throws JSONException {
        JSONObject param = new JSONObject();
        param.put("AppName", "cloud.pos.cy.android");
        param.put("PKV", mUtil.PKV());
        param.put("TenantCode", mUtil.RequestTenantCode());
        param.put("SessionKey", mUtil.RequestSessionKey());
        return param;
    }

    /**
     * Synchronized on the activity, as closeProgressBar is, so the field is not swapped while it
     * is being dismissed.
     */
    private synchronized void showProgressBar(String message) {
        mWaitDialog = new WaitDialog(mContext);
        mWaitDialog.show();
        mWaitDialog.putMessage(message);
    }

    /**
     * The field is cleared only when the dialog is still showing.
     */
    private synchronized void closeProgressBar() {
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
    }

    /**
     * The button has no action beyond closing the dialog.
     */
    @Override
    public void showMessageDialog(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("购买续费");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    //微信支付
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    private String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * These five fields are filled by order() from the createorder reply and read only by wxPay.
     */
    private String WeixinPartnerId;// 商家向财付通申请的商家id
    private String WeixinPayNoncestr;// 随机串，防重发
    private String WeixinPayTimestamp;// 时间戳，防重发
    private String sign; // 商家根据财付通文档填写的数据和签名
    private String prepayId; //预支付交易会话ID
    /**
     * Set from AlipayOrderString and passed unchanged to payV2.
     */
    private String orderInfo = "";

    /**
     * Builds the PayReq from the stored order fields with the fixed package value "Sign=WXPay".
     * When sendReq returns true, it waits one second and then queries the order. It is called from
     * myMessageHandler, so the wait runs on the main thread.
     */
    private void wxPay() {
        // Replacing mUtil here means later putProtocol calls, including checkPay's, use a
        // CloudUtil built with the context.
        mUtil = new CloudUtil(mContext);
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = WeixinPartnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = WeixinPayNoncestr;
        req.timeStamp = WeixinPayTimestamp;
        req.sign = sign;
        Boolean sentReq = api.sendReq(req); // 发起调用
        if (sentReq) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 查询支付结果
            checkPay();
        }
    }

    /**
     * alipay
     */
    private void aliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BuySecondActivity.this);
                // The true argument lets the SDK show its own loading view. The result map is
                // posted to mHandler as message 0.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Handles checkPay's outcome. 1001 offers to query again, 7788 confirms payment, and 1002
     * shows an error when it has a message.
     */
    @SuppressLint("HandlerLeak")
    private Handler checkHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            closeProgressBar();
            switch (msg.what) {
                case 1001:
                    //未查询到支付，询问是否重新查询
                    MessageDialog dialog1 = new MessageDialog(mContext, "未查询到支付，是否重新查询", "查询", "取消", 0);
                    dialog1.listener = new MessageDialog.DialogListener() {
                        @Override
                        public void sure() {
                            checkPay();
                        }

                        @Override
                        public void cancel() {

                        }
                    };
                    dialog1.show();
                    break;
                case 7788://支付成功
                    MessageDialog dialog = new MessageDialog(mContext, "支付成功");
                    dialog.listener = new MessageDialog.DialogListener() {
                        @Override
                        public void sure() {
                            // Result code 2 tells the launching activity that the payment went
                            // through.
                            setResult(2);
                            finish();
                        }

                        @Override
                        public void cancel() {

                        }
                    };

                    dialog.show();
                    break;
                case 1002:
                    if (msg.obj != null) {
                        MessageDialog dialog2 = new MessageDialog(mContext, msg.obj.toString());
                        dialog2.show();
                    }
                    break;
            }
        }
    };

    /**
     * Any reply that is not null from querytenantorder is taken as paid and posted as 7788. Errors
     * go to checkHander, whose 1001 case lets the user retry.
     */
    public void checkPay() {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = putProtocol();
                    param.put("OrderNo", orderNo);
                    //请求数据
                    JSONObject result = HttpHelper.RequestWithReturn(mContext, "api/ClientCloudService/querytenantorder", param, checkHander, 1);
                    if (result != null) {
                        Message msg = checkHander.obtainMessage(7788);
                        checkHander.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = e.getMessage();
                    checkHander.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Receives the payV2 result map from aliPay's thread. Status 9000 and status 8000 both send
     * the final word to checkPay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, String> result = (Map<String, String>) msg.obj;
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            String resultStatus = result.get("resultStatus");
            if (TextUtils.equals(resultStatus, "9000")) {
                checkPay();
            } else {
                // 判断resultStatus 为非"9000"则代表可能支付失败
                // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                if (TextUtils.equals(resultStatus, "8000")) {
                    checkPay();
                } else {
                    // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                    Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Result code 58 starts an order query, whatever the request code is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 58) {
            checkPay();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // payByWeChat is read when the request thread builds the order, so it decides both the
            // PayType sent and which payment flow runs afterwards.
            case R.id.rlSure:
                order();
                break;
            case R.id.ll_back:
                finish();
                break;
            // The two backgrounds are swapped so only the chosen payment method shows the pressed
            // style.
            case R.id.llWx:
                payByWeChat = true;
                llAli.setBackgroundResource(R.drawable.bg_pay);
                llWx.setBackgroundResource(R.drawable.bg_pay_press);
                break;
            case R.id.llAli:
                payByWeChat = false;
                llWx.setBackgroundResource(R.drawable.bg_pay);
                llAli.setBackgroundResource(R.drawable.bg_pay_press);

                break;
        }
    }

}
