/*
 * Asks for the amount to pay with one payment type, prefilled with the full amount due. Confirm
 * checks the text: empty, zero, or more than payMoney shows a toast and keeps the dialog open.
 * Otherwise the dialog closes and ScanPayListener.onSure gets the payment type, the entered amount
 * and the cash amount from construction.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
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

@SuppressLint("SetTextI18n")
public class InputPayMoneyDialog extends Dialog {
    //取消确认回调接口
    public ScanPayListener scanPayListener = null;
    private Context context;
    private int width, height;
    private int payType;
    private double payMoney, cashMoney;

    private TextView tv_cancel, tv_sure;
    private EditText et_money_input;

    public InputPayMoneyDialog(Context context, int width, int height, double payMoney, int payType, double cashMoney) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.width = width;
        this.height = height;
        this.payMoney = payMoney;
        this.payType = payType;
        this.cashMoney=cashMoney;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_money_input);
        // Touching outside does not close it; only cancel or a valid confirm does.
        setCanceledOnTouchOutside(false);
        RelativeLayout rl_money_input_dialog = (RelativeLayout) findViewById(R.id.rl_pay_money_input);
        ViewGroup.LayoutParams lp_loading = rl_money_input_dialog.getLayoutParams();
        lp_loading.width = width;
        lp_loading.height = height;
        rl_money_input_dialog.setLayoutParams(lp_loading);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        et_money_input = (EditText) findViewById(R.id.et_money);
        // The amount due is shown through ExtFunc.CutLastZero, and the cursor is placed after it
        // so the user edits from the full amount.
        et_money_input.setText(ExtFunc.CutLastZero(payMoney));
        et_money_input.setSelection(et_money_input.getText().length());//光标移至末尾
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = et_money_input.getText().toString();
                if(TextUtils.isEmpty(input)) {
                    Toast.makeText(context,"请输入付款金额",Toast.LENGTH_SHORT).show();
                } else {
                    // Example with payMoney 50: input 60 is refused, 0 is refused, and 30 closes
                    // the dialog and reports 30.
                    double inputMoney = ExtFunc.parseDouble(et_money_input.getText().toString());
                    if (inputMoney == 0.00) {
                        Toast.makeText(context, "付款金额不能为0", Toast.LENGTH_SHORT).show();
                    } else if(inputMoney > payMoney) {
                        Toast.makeText(context, "付款金额不能大于消费金额", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is dismissed before the callback runs.
                        if (isShowing()) {
                            dismiss();
                        }
                        if (scanPayListener != null) {
                            scanPayListener.onSure(payType, inputMoney,cashMoney);
                        }
                    }
                }
            }
        });
    }

    //点击确认按钮回调接口
    public interface ScanPayListener {
        /**
         * changeMoney receives the entered amount; cashMoney is the constructor value passed
         * through.
         */
        void onSure(int payType, double changeMoney,double cashMoney);
    }
}
