/*
 * Shows the change due after a settlement, counts down five seconds on screen and then closes
 * itself. When it is created it also asks AtyContainer to finish its tracked activities and order
 * activities. The amount arrives as the "ChangeAmt" extra and is shown as an absolute value.
 * Leaving early through either button still cancels the timer in onDestroy.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

import java.text.DecimalFormat;

/**
 * 结算成功界面
 */
public class SettleSuccessActivity extends AutoLayoutActivity implements View.OnClickListener{
    private TextView tv_chg_price;
    private TextView tv_second_value;
    private TextView tv_check_bill;
    private TextView tv_back_main;

    private double changeAmt = 0;
    private CountDownTimer countDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_success);
        initView();
        initData();
        clickListener();
    }

    private void initView() {
        tv_chg_price = (TextView) findViewById(R.id.tv_chg_price);
        tv_second_value = (TextView) findViewById(R.id.tv_second_value);
        tv_check_bill = (TextView) findViewById(R.id.tv_check_bill);
        tv_back_main = (TextView) findViewById(R.id.tv_back_main);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getDouble yields 0.0 when the key is absent, so a missing extra shows "0.00".
            this.changeAmt = bundle.getDouble("ChangeAmt");
        }
        DecimalFormat df = new DecimalFormat();
        String style = "#,##0.00";
        df.applyPattern(style);
        // Pattern "#,##0.00" with Math.abs shows -1234.5 as "1,234.50", so the sign of the amount
        // is never shown.
        tv_chg_price.setText(df.format(Math.abs(changeAmt)));

        //设置自动跳转的秒数
        int second = 5;
        // Total 5000 ms with a 1000 ms tick interval; onTick gets the remaining milliseconds, and
        // the integer division truncates them, so 3999 shows as 3.
        countDownTimer = new CountDownTimer(second * 1000, 1000) {
            @Override
            public void onTick(long l) {
                tv_second_value.setText(String.valueOf(l / 1000));
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        countDownTimer.start();
        // These run once, from onCreate through initData, after the timer has started.
        AtyContainer.getInstance().finishAllActivity();
        AtyContainer.getInstance().finishAllOrderActivity();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending onTick or onFinish from touching this activity after a button
        // has already finished it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void clickListener() {
        tv_check_bill.setOnClickListener(this);
        tv_back_main.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_check_bill:
                // Opens the bill screen and closes this one, which also ends the countdown through
                // onDestroy.
                Intent intent1 = new Intent(SettleSuccessActivity.this, CheckBillActivity.class);
                startActivity(intent1);
                finish();
                break;
            case R.id.tv_back_main:
                finish();
                break;
        }
    }
}
