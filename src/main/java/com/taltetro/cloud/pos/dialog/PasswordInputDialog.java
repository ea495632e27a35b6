/*
 * Asks for a member's stored-value payment password, checks it with the server on a background
 * thread, and on success records the payments on SettleAccountActivity. Pressing OK shows
 * waitDialog and starts a thread. That thread starts with the session fields from putProtocol,
 * adds the member id in hex, the encrypted password and payMoney, and sends the request. A
 * non-null response posts CHECK_VALUE_CARD_PASSWORD to memberQueryHandler. The handler closes
 * waitDialog and this dialog, records any cashMoney as a cash payment, and then records payMoney
 * against the stored-value payment method. Messages 1001 and 1002, which carry text in obj, are
 * shown as alerts.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordInputDialog extends Dialog {

    /**
     * Code posted after the server accepts the password; it differs from the 1001 and 1002 codes
     * that the handler shows as alerts.
     */
    private static final int CHECK_VALUE_CARD_PASSWORD = 14; //验证会员储值支付密码

    private EditText et_password; //密码
    private TextView tv_cancel;
    private TextView tv_ok;

    private MemberInfo memberInfo; //会员详情
    private double payMoney; //储值支付金额
    /**
     * The part of the bill paid in cash; when it is above zero it is recorded before the
     * stored-value amount.
     */
    private double cashMoney;

    private Context context;
    private int width;
    private int height;

    private WaitDialog waitDialog;
    private CloudUtil mUtil;

    private SettleAccountActivity settleAccount;

    public PwdCancelListener cancelListener = null;

    public interface PwdCancelListener {
        /**
         * 取消
         */
        void onCancel();
    }

    /**
     * settleAccount receives the payment records, and context supplies strings, HTTP calls and
     * alerts.
     */
    public PasswordInputDialog(SettleAccountActivity settleAccount,Context context, int width, int height, MemberInfo memberInfo, double payMoney,double cashMoney) {
        super(context, R.style.BottomDialog);
        this.settleAccount = settleAccount;
        this.context = context;
        this.width = width;
        this.height = height;
        this.memberInfo = memberInfo;
        this.payMoney = payMoney;
        this.cashMoney = cashMoney;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pwd);
        setCanceledOnTouchOutside(false);
        // With this set, Back cannot close the dialog either, so only the cancel button or a
        // successful check closes it.
        setCancelable(false);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.dialog_password);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = width;
        params.height = height;
        layout.setLayoutParams(params);
        initView();
        initData();
    }

    private void initView() {
        // waitDialog and mUtil are created here, before any OK click can reach confirmValue, which
        // uses both.
        waitDialog = new WaitDialog(context);
        mUtil = new CloudUtil(context);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
    }

    private void initData() {
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null){
                    cancelListener.onCancel();
                }
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmValue();
            }
        });
    }

    /**
     * 验证支付密码
     */
    private void confirmValue(){
        if (waitDialog != null){
            waitDialog.putMessage(context.getString(R.string.tip_wait));
            waitDialog.show();
        }
        Thread queryThread = new Thread(){
            public void run()
            {
                // If memberInfo is null, the id stays 0 and is sent as hex "0".
                long memberId = 0;
                String password = et_password.getText().toString().trim();
                if (memberInfo != null){
                    memberId = memberInfo.Id;
                }
                try
                {
                    JSONObject param=putProtocol();
                    // Long.toHexString gives lowercase, unsigned hex, e.g. id 255 is sent as "ff".
                    param.put("HexMemberId", Long.toHexString(memberId));
                    param.put("IsCheckScore", false);
                    param.put("Password", mUtil.UsrEncrypt(password));
                    // The amount is sent as text built by concatenation, e.g. 12.5 becomes "12.5";
                    // PayScore and SaleWay are fixed strings.
                    param.put("PayAmount", "" + payMoney);
                    param.put("PayScore", "0");
                    param.put("SaleWay", "0");
                    // This call blocks the worker thread. memberQueryHandler is passed to
                    // HttpHelper, and only a non-null response leads to the success message below.
                    JSONObject memberGetResponse = HttpHelper.RequestWithReturn(context, "api/clientmember/MemberSavingPayCheck", param, memberQueryHandler, 1);
                    if(memberGetResponse != null){
                        Message msg = memberQueryHandler.obtainMessage();
                        msg.what = CHECK_VALUE_CARD_PASSWORD;
                        memberQueryHandler.sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        };
        queryThread.start();
    }
    /**
     * The handler takes the looper of the thread that constructs the dialog, so payment recording
     * and alerts run there and not on the worker thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler memberQueryHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message, success or error, closes the wait indicator first.
            if(waitDialog != null && waitDialog.isShowing()){
                waitDialog.dismiss();
            }
            switch(msg.what) {
                case CHECK_VALUE_CARD_PASSWORD:
                    try
                    {
                        // The password dialog is closed before the payments are recorded on the
                        // activity.
                        dismiss();
                        // The cash portion is recorded before the stored-value portion. A failure
                        // inside this inner try is only logged and does not stop the stored-value
                        // step.
                        if (cashMoney > 0){
                            try
                            {
                                /*1.添加现金支付方式*/
                                Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
                                // If no cash payment method is stored locally, a default cash
                                // method built from fixed values is used.
                                if (payment == null){
                                    payment = new Payment();
                                    payment.Id = 1;
                                    payment.TenantId = 0;
                                    payment.Code = "CAS";
                                    payment.Name = "现金";
                                    payment.CurrencyId = 1;
                                    payment.CurrencyCode = "RMB";
                                    payment.CurrencyName = "人民币";
                                    payment.CurrencyRate = 1;
                                }
                                /*2.添加支付信息*/
                                settleAccount.doPayMoneyWithPayWay(payment,cashMoney,"","", 0);

                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        /*3.添加储值支付方式*/
                        Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.ValueCard.getValue());
                        // Throwing here sends control to the outer catch, which shows the alert
                        // with this message.
                        if (payment == null){
                            throw new IllegalStateException("未找到储值支付方式");
                        }
                        /*4.添加支付信息*/
                        settleAccount.doPayMoneyWithPayWay(payment,payMoney,"","", 0);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // Any failure while recording the stored-value payment is shown as an
                        // alert with the exception's message; the dialog is already dismissed at
                        // this point.
                        ShowAlertMessage.showMessageDialog(context, "储值支付记录失败：" + ex.getMessage());
                    }
                    break;
                case 1001:
                case 1002:
                    // For these codes the text in msg.obj is shown as it is.
                    ShowAlertMessage.showMessageDialog(context, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 协议
     *
     * @return 协议内容
     * @throws JSONException
     */
    private JSONObject putProtocol() throws JSONException {
        // Builds the fields every request shares (app name, PKV, tenant code and session key from
        // CloudUtil); callers add their own fields to the returned object.
        JSONObject param = new JSONObject();
        param.put("AppName",mUtil.AppName());
        param.put("PKV",mUtil.PKV());
        param.put("TenantCode",mUtil.RequestTenantCode());
        param.put("SessionKey", mUtil.RequestSessionKey());
        return param;
    }
}
