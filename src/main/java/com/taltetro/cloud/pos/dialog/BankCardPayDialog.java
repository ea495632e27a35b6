/*
 * Dialog for taking a bank card payment during settlement. Its root layout is sized to the width
 * and height the caller passes, and the amount field is prefilled with the amount due. On OK it
 * checks the entered amount, looks up the bank card payment method, and reports the payments back
 * to the SettleAccountActivity through doPayMoneyWithPayWay. When cashMoney is positive, a cash
 * payment is recorded before the card payment.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;

public class BankCardPayDialog extends Dialog {

    private SettleAccountActivity settleAccount;
    private Context mContext;

    private TextView tv_ok, tv_cancel;
    private EditText et_pay_card_no;
    private EditText et_pay_money;

    private int width;
    private int height;
    /**
     * payMoney is both the prefilled amount and the upper limit for the card amount; cashMoney, if
     * above zero, is paid as cash at the same time.
     */
    private double payMoney;
    private double cashMoney;


    public BankCardPayDialog(SettleAccountActivity settleAccount,Context context, int width, int height, int theme,
                                double payMoney, double cashMoney) {
        super(context, theme);
        this.settleAccount = settleAccount;
        this.mContext = context;
        this.width = width;
        this.height = height;
        this.payMoney = payMoney;
        this.cashMoney = cashMoney;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bank_pay);
        // A touch outside the dialog does not close it, so a half-typed card number is not lost.
        setCanceledOnTouchOutside(false);

        // The caller's width and height, in pixels, replace the size given in the layout file.
        RelativeLayout ll_dialog_bank_pay = (RelativeLayout) findViewById(R.id.ll_bank_pay);
        ViewGroup.LayoutParams params = ll_dialog_bank_pay.getLayoutParams();
        params.width = width;
        params.height = height;
        ll_dialog_bank_pay.setLayoutParams(params);

        // initView must run first, because initData uses the views it finds.
        initView();

        initData();
    }

    private void initView() {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);

        tv_ok = (TextView) findViewById(R.id.tv_ok);

        et_pay_card_no = (EditText) findViewById(R.id.et_pay_card_no);
        et_pay_money = (EditText) findViewById(R.id.et_money_pay);
    }

    private void initData() {

        et_pay_money.setHint(ExtFunc.CutLastZero(payMoney));
        et_pay_money.setText(ExtFunc.CutLastZero(payMoney));
        // Moves the cursor to the end of the prefilled amount so it can be edited straight away.
        et_pay_money.setSelection(et_pay_money.length());
        et_pay_card_no.setText("");


        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With payMoney 50, an entry of 60 or of 0 shows a message and leaves the dialog
                // open, while 30 goes on to payment.
                double money = ExtFunc.parseDouble(et_pay_money.getText().toString());

                if (money > payMoney) {
                    ShowAlertMessage.showMessageDialog(mContext,"付款金额不能大于" + payMoney);
                } else if (money == 0) {
                    ShowAlertMessage.showMessageDialog(mContext,"付款金额必须大于0");
                } else {
                    // The card payment is looked up before the dialog closes, and a failure below
                    // shows a message to the user.
                    try {
                        Payment bankPayment = DbSQLite.queryPaymentByCode(PosEnumPayWay.BankCard.getValue());
                        // If the lookup fails, the dialog stays open with the user's entries
                        // intact.
                        if (bankPayment == null) {
                            ShowAlertMessage.showMessageDialog(mContext,"未找到银行卡付款方式");
                            return;
                        }
                        // The dialog closes before the payments are recorded, so any error message
                        // below appears after it has gone.
                        dismiss();
                        if (cashMoney > 0) {
                            Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
                            // With no stored cash method, a cash payment is built in code with id
                            // 1, code CAS and an exchange rate of 1.0.
                            if (payment == null) {
                                payment = new Payment();
                                payment.Id = 1;
                                payment.TenantId = 0;
                                payment.Code = "CAS";
                                payment.Name = "现金";
                                payment.CurrencyId = 1;
                                payment.CurrencyCode = "RMB";
                                payment.CurrencyName = "人民币";
                                payment.CurrencyRate = 1.0;
                            }
                            // The cash payment is recorded first, with no card number and empty
                            // values for the other fields.
                            settleAccount.doPayMoneyWithPayWay(payment,cashMoney,"","",0);
                        }
                        // The card payment records the amount entered and the card number typed
                        // in.
                        settleAccount.doPayMoneyWithPayWay(bankPayment,money,et_pay_card_no.getText().toString(),"11",0);

                    } catch (Exception e) {
                        // This catches exceptions from either lookup or either payment call; a
                        // failure in the cash payment means the card payment is never recorded.
                        e.printStackTrace();
                        ShowAlertMessage.showMessageDialog(mContext,"付款失败");
                    }

                }
            }
        });
    }
}
