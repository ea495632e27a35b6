/*
 * Collects a recharge amount and a bonus amount for a recharge method the caller chooses, and
 * returns them through rechargeListener. The caller's width and height override the root layout's
 * size. type is passed back unchanged, so one listener can handle several methods. OK checks only
 * the recharge amount; Cancel closes with no callback, and touching outside does not close the
 * dialog.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

/**
 * 充值金额dialog
 */
public class RechargeMoneyDialog extends Dialog {

    private EditText et_recharge_money; //充值金额
    private EditText et_send_money; //赠送金额
    private TextView tv_cancel;
    private TextView tv_sure;

    private Context context;

    private int width;
    private int height;
    /**
     * The dialog never reads this value; it only hands it back in onRecharge.
     */
    private int type; //充值方式

    /**
     * The caller sets this; if it is null, a valid OK only closes the dialog.
     */
    public RechargeListener rechargeListener = null;

    public interface RechargeListener {
        /**
         * 充值回调方法
         * @param rechargeMoney 充值金额
         * @param sendMoney 赠送金额
         * @param type 充值方式
         */
        void onRecharge(double rechargeMoney, double sendMoney,int type);
    }

    public RechargeMoneyDialog(Context context,int width,int height,int type) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recharge_money);
        setCanceledOnTouchOutside(false);
        // The caller's pixel size overrides the RelativeLayout's size from the layout XML.
        RelativeLayout rlRecharge = (RelativeLayout) findViewById(R.id.rl_recharge);
        ViewGroup.LayoutParams params = rlRecharge.getLayoutParams();
        params.width = width;
        params.height = height;
        rlRecharge.setLayoutParams(params);
        initView();
        initData();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        et_recharge_money = (EditText) findViewById(R.id.et_recharge_money);
        et_send_money = (EditText) findViewById(R.id.et_send_money);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_sure = (TextView) findViewById(R.id.tv_sure);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String etRecharge = et_recharge_money.getText().toString().trim();
                // Both fields are parsed before the checks; the bonus amount is never checked.
                double etRechargeMoney = ExtFunc.parseDouble(etRecharge);
                String etSend = et_send_money.getText().toString().trim();
                double send = ExtFunc.parseDouble(etSend);
                // Empty text is rejected first, then a parsed value of exactly 0, e.g. "0.00"
                // parses to 0 and is refused. A negative amount passes both checks.
                if (TextUtils.isEmpty(etRecharge)){
                    Toast.makeText(context,"请输入充值金额",Toast.LENGTH_SHORT).show();
                }else if (etRechargeMoney == 0){
                    Toast.makeText(context,"充值金额不能为0",Toast.LENGTH_SHORT).show();
                }else {
                    // The dialog is dismissed before the callback, so the listener runs with the
                    // dialog already closed.
                    dismiss();
                    if (rechargeListener != null){
                        rechargeListener.onRecharge(etRechargeMoney,send,type);
                    }
                }
            }
        });
    }
}
