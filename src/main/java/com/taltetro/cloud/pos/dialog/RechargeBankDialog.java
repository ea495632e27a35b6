/*
 * Collects a bank-card recharge in a bottom-styled dialog: a recharge amount, a bonus amount and a
 * card number. OK checks the input in a fixed order. If the checks pass, it dismisses the dialog
 * and gives the parsed amounts and the card number to rechargeBankListener. Cancel only dismisses,
 * with no callback, and touching outside does not close the dialog.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

public class RechargeBankDialog extends Dialog {

    private EditText et_money_pay; //充值金额
    private EditText et_money_send; //赠送金额
    private EditText et_pay_card_no; //充值银行卡号

    private TextView tv_cancel;
    private TextView tv_ok;

    private Context context;

    /**
     * The caller sets this; if it is null, a valid OK still closes the dialog but the entered
     * values go nowhere.
     */
    public RechargeBankListener rechargeBankListener = null;

    public interface RechargeBankListener {
        /**
         * 确定
         * @param payMoney 充值金额
         * @param sendMoney 赠送金额
         * @param bankCard 卡号
         */
        void bankRecharge(double payMoney, double sendMoney,String bankCard);
    }

    public RechargeBankDialog(Context context) {
        super(context, R.style.BottomDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recharge_bank);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        et_money_pay = (EditText) findViewById(R.id.et_money_pay);
        et_money_send = (EditText) findViewById(R.id.et_money_send);
        et_pay_card_no = (EditText) findViewById(R.id.et_pay_card_no);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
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
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String etMoneyPay = et_money_pay.getText().toString().trim();
                // Both amounts are parsed before any check runs. The bonus field is never checked,
                // so empty bonus text yields whatever ExtFunc.parseDouble returns for it.
                double moneyPay = ExtFunc.parseDouble(etMoneyPay);
                String etMoneySend = et_money_send.getText().toString().trim();
                double moneySend = ExtFunc.parseDouble(etMoneySend);
                String etCardNo = et_pay_card_no.getText().toString().trim();
                // The checks run in order: empty amount, empty card number, then an amount of
                // exactly 0. Only the first failing check shows a toast, and the dialog stays
                // open. A negative amount such as -50 passes all three.
                if (TextUtils.isEmpty(etMoneyPay)){
                    Toast.makeText(context,"请输入充值金额",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(etCardNo)){
                    Toast.makeText(context,"请输入充值银行卡号",Toast.LENGTH_SHORT).show();
                }else if (moneyPay == 0){
                    Toast.makeText(context,"充值金额不能为0",Toast.LENGTH_SHORT).show();
                }else {
                    // The dialog is dismissed before the callback runs, so the listener works with
                    // the dialog already closed.
                    dismiss();
                    if (rechargeBankListener != null){
                        rechargeBankListener.bankRecharge(moneyPay, moneySend,etCardNo);
                    }
                }
            }
        });
    }
}
