/*
 * Collects a money amount for one payment method, in one of two modes chosen by type. Type 0 is a
 * recharge: the send field is shown, and a nonzero amount is passed together with the send amount
 * to customRecharge. Any other type is a payment: the field is prefilled with the amount still due
 * and must be above 0 and not above it, then onSure receives cashMoney unchanged plus the amount.
 * On a valid entry the dialog dismisses before calling sureListener.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

/**
 *功能：自定义支付输入弹框
 */
public class CustomPayDialog extends Dialog {
    private Context context;
    private TextView tv_cancel,tv_ok,tv_title;
    private String title;
    private EditText et_money_pay,et_money_send;
    private int width;
    private LinearLayout ll_money_send;
    private double waitPayMoney; //待支付金额
    private double cashMoney; //现金支付 需要减去 现金几点这部分金额
    private int type; //0：充值 1：消费

    public CustomPayDialog(Context context, int width, Payment payment, double waitPayMoney, int type,double cashMoney) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.width = width;
        // Only the payment's Name is kept, and it is used as the dialog title.
        this.title = payment.Name;
        this.waitPayMoney = waitPayMoney;
        this.type = type;
        this.cashMoney = cashMoney;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_custom);
        setCanceledOnTouchOutside(false);
        //获取窗口对象
        LinearLayout form = (LinearLayout) findViewById(R.id.dialog_pay_custom);
        //获取窗口布局参数
        ViewGroup.LayoutParams params = form.getLayoutParams();
        params.width = width;//设置窗口的宽
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;//设置窗口高
        form.setLayoutParams(params);//重新设置窗口布局参数
        initView();
        initData();
    }

    private void initView() {
        ll_money_send = (LinearLayout) findViewById(R.id.ll_money_send);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        et_money_pay = (EditText) findViewById(R.id.et_money_pay);
        et_money_send = (EditText) findViewById(R.id.et_money_send);
    }

    private void initData() {
        tv_title.setText(title);
        // Type 0 shows the send field and does not prefill the amount. Every other value hides it
        // and prefills the full waiting amount with the cursor at the end, so confirming without
        // edits pays it all.
        if (type==0){
            ll_money_send.setVisibility(View.VISIBLE);
        }else {
            et_money_pay.setText(ExtFunc.CutLastZero(waitPayMoney));
            et_money_pay.setSelection(et_money_pay.length());
            ll_money_send.setVisibility(View.GONE);
        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type==0){
                    //充值金额
                    String strMoneyPay = et_money_pay.getText().toString().trim();
                    // Both fields are parsed before validation, but the empty check below tests
                    // the raw text, so an empty entry gets its own message instead of the zero
                    // one.
                    double moneyPay = ExtFunc.parseDouble(strMoneyPay);
                    //赠送的金额
                    String strMoneySend = et_money_send.getText().toString().trim();
                    double moneySend = ExtFunc.parseDouble(strMoneySend);
                    if(TextUtils.isEmpty(strMoneyPay)){
                        Toast.makeText(context, "请输入充值金额", Toast.LENGTH_SHORT).show();
                    }else if(moneyPay==0){
                        Toast.makeText(context, "充值金额不能为0", Toast.LENGTH_SHORT).show();
                    }else {
                        dismiss();
                        if (sureListener!=null){
                            sureListener.customRecharge(moneyPay,moneySend);
                        }
                    }
                }else {
                    double moneyPay = ExtFunc.parseDouble(et_money_pay.getText().toString().trim());
                    // Example: with waitPayMoney 50, entering 60 shows the limit message, 0 shows
                    // the must-be-positive message, and 30 dismisses and calls onSure(cashMoney,
                    // 30).
                    if (moneyPay<=0){
                        Toast.makeText(context, "付款金额必须大于0", Toast.LENGTH_SHORT).show();
                    }else if (moneyPay>waitPayMoney){
                        Toast.makeText(context, "付款金额不能大于"+ ExtFunc.CutLastZero(waitPayMoney), Toast.LENGTH_SHORT).show();
                    }else {
                        dismiss();
                        if (sureListener!=null){
                            // cashMoney comes back exactly as it was given to the constructor;
                            // this dialog never reads it.
                            sureListener.onSure(cashMoney,moneyPay);
                        }
                    }
                }
            }
        });
    }

    /**
     * Both methods must be implemented, although a given type only ever triggers one of them.
     */
    public SureListener sureListener = null;

    public interface SureListener {
        void onSure(double cashMoney,double moneyPay);
        void customRecharge(double moneyPay,double moneySend);
    }
}
