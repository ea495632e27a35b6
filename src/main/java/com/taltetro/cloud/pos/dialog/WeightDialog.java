/*
 * Dialog for a weighed dish where the cashier enters either a weight or an amount, and the other
 * field is recalculated from the unit price held in price. The two text watchers share that price
 * and the two input fields. Each watcher acts only while its own field has focus, so one field's
 * programmatic update does not write back into the other. On confirm the click handler checks both
 * fields, divides amount by weight to get a per-unit price, hands it to weightListener with the
 * quantity, the passed-in view and originalPrice, and dismisses.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

/**
 * 称重菜品
 */
public class WeightDialog extends Dialog {
    private Context mContext;
    private int mWidth, mHeight;
    private Item item;
    private View view;
    private TextView tv_food_name, tv_money_food;
    private EditText et_weight, et_money;
    private double price;
    private double originalPrice;//未加价前的单价金额
    private RelativeLayout rl_ok;
    /**
     * Assigned by the caller after construction; while it is null, confirming only closes the
     * dialog and reports nothing.
     */
    public WeightListener weightListener;

    public WeightDialog(Context context, int width, int height, Item item, double itemPrice, View view, double originalPrice) {
        super(context);
        this.weightListener = null;
        this.mContext = context;
        mWidth = width;
        mHeight = height;
        this.item = item;
        this.price = itemPrice;
        this.view = view;
        this.originalPrice = originalPrice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_weight_food);
        this.setCanceledOnTouchOutside(true);
        //重置dialog的宽高
        LinearLayout ll_dialog_weight = findViewById(R.id.ll_dialog_weight);
        ViewGroup.LayoutParams lp2 = ll_dialog_weight.getLayoutParams();
        lp2.width = mWidth;
        // Only the width from the constructor is applied here; the height follows the content.
        lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ll_dialog_weight.setLayoutParams(lp2);

        // initView must run first because initData reads and wires the fields it looks up.
        initView();
        initData();
    }

    private void initView() {
        tv_food_name = findViewById(R.id.tv_food_name);
        tv_money_food = findViewById(R.id.tv_money_food);
        et_weight = findViewById(R.id.et_weight);
        et_money = findViewById(R.id.et_money);
        rl_ok = findViewById(R.id.rl_ok);

    }

    private void initData() {
        tv_food_name.setText(item.ItemName);
        String money = "￥" + ExtFunc.round(price, 2);
        tv_money_food.setText(money);
        et_weight.addTextChangedListener(weightWatcher);
        et_money.addTextChangedListener(moneyWatcher);

        rl_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: trailing decimal point, then empty text, then zero.
                // Only text that passes the first two reaches the parse on the zero check.
                if (et_weight.getText().toString().trim().endsWith(".")) {//以小数点结尾，重量未输完整
                    Toast.makeText(mContext, "请输入重量", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(et_weight.getText().toString().trim())) {//输入框内容为空
                    Toast.makeText(mContext, "请输入重量", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (Double.valueOf(et_weight.getText().toString().trim()) == 0) {
                        Toast.makeText(mContext, "数量不能为0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String moneyText = et_money.getText().toString().trim();
                // A lone "." is rejected here because it would fail the Double.valueOf parse
                // below.
                if (TextUtils.isEmpty(moneyText) || ".".equals(moneyText)) {//金额为空或只有小数点
                    Toast.makeText(mContext, "请输入金额", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (weightListener != null) {
                    double money = Double.valueOf(moneyText);
                    double qty = Double.valueOf(et_weight.getText().toString().trim());
                    // The unit price sent out is derived from what was actually entered, so a
                    // hand-edited amount overrides price. Example: amount 25.5 and weight 1.5 give
                    // 17.0 per unit.
                    double perMoney = money / qty;
                    //设计perMoney 为 price
                    weightListener.select(item, perMoney, qty, view, originalPrice);
                }
                // Checked so that dismiss is only called while the dialog is still on screen.
                if (isShowing()) {
                    dismiss();
                }
            }
        });

    }

    /**
     * 重量的文本监听
     */
    private TextWatcher weightWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The focus check means this only fires while the user is typing in the weight field.
            // Its setText on et_money also triggers moneyWatcher, but that field is unfocused, so
            // no loop results. Example: price 12 and weight 1.5 give 18.0 in the amount field.
            if (et_weight.getText().toString().trim().length() > 0 && et_weight.isFocused()) {
                // Entries ending in "." are left untouched until another digit follows, which also
                // covers a lone "." that would not parse.
                if (!editable.toString().trim().endsWith(".")) {
                    double weight = Double.valueOf(et_weight.getText().toString().trim());
                    double afterPrice = price * weight;
                    et_money.setText(String.valueOf(ExtFunc.round(afterPrice, 2)));
                }
            }
            // Clearing the weight also clears the amount, so the two fields never disagree.
            if (TextUtils.isEmpty(et_weight.getText().toString().trim()) && et_weight.isFocused()) {
                et_money.setText(null);
            }
        }
    };
    /**
     * 金额的文本监听
     */
    private TextWatcher moneyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (et_money.getText().toString().trim().length() > 0 && et_money.isFocused()) {
                if (!editable.toString().trim().endsWith(".")) {
                    double inputMoney = Double.valueOf(et_money.getText().toString().trim());
                    // This is the reverse of the weight watcher. Example: amount 30 at price 12
                    // gives a weight of 2.5.
                    double afterWeight = inputMoney / price;
                    et_weight.setText(String.valueOf(ExtFunc.round(afterWeight, 2)));
                }
            }
            if (TextUtils.isEmpty(et_money.getText().toString().trim()) && et_money.isFocused()) {
                et_weight.setText(null);//金额为空时重量也置为空
            }
        }
    };


    /**
     * The price argument receives the per-unit value computed from amount ÷ weight, not the
     * dialog's own price.
     */
    public interface WeightListener {
        public void select(Item item, double price, double weight, View view, double originalPrice);
    }
}
