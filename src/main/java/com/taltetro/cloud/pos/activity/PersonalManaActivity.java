/*
 * Shows the signed-in operator's settings menu: operator, branch and tenant labels, account
 * validity, and rows that open other screens. Every row click passes through
 * ButtonUtil.isFastDoubleClick first. The screen joins AtyContainer's home group in initData and
 * leaves it in onDestroy; logging out finishes this screen and then the whole group. The account
 * row checks the CashierReport grant and, if it is missing, asks for authorization before retrying
 * as granted.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PersonalManaActivity extends AutoLayoutActivity implements View.OnClickListener {

    private LinearLayout activity_personal_management;
    private RelativeLayout rl_print_bill, rl_print_kitbill, rl_data_sync, rl_phone_bind, rl_password_change, rl_app_about, rl_logout, rl_back, rl_account;
    private Context mContext;

    private TextView tv_username, tv_name_merchants, tv_waiter, tvBuy, tvDay;
    private ApplicationExt appcxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_management);
        initView();
        initData();
        clickListener();
        touchListener();
    }

    private void initView() {
        rl_print_bill = (RelativeLayout) findViewById(R.id.rl_print_bill);
        rl_print_kitbill = (RelativeLayout) findViewById(R.id.rl_print_kitbill);
        rl_data_sync = (RelativeLayout) findViewById(R.id.rl_data_sync);
        rl_phone_bind = (RelativeLayout) findViewById(R.id.rl_phone_bind);
        rl_password_change = (RelativeLayout) findViewById(R.id.rl_password_change);
        rl_app_about = (RelativeLayout) findViewById(R.id.rl_app_about);
        rl_logout = (RelativeLayout) findViewById(R.id.rl_logout);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_account = (RelativeLayout) findViewById(R.id.rl_account);
        activity_personal_management = (LinearLayout) findViewById(R.id.activity_personal_management);
        tvBuy = (TextView) findViewById(R.id.tvBuy);
        tvDay = (TextView) findViewById(R.id.tvDay);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_name_merchants = (TextView) findViewById(R.id.tv_name_merchants);
        tv_waiter = (TextView) findViewById(R.id.tv_waiter);

        // When isTry is "false", the renew label and the stored expiry date are shown. Any other
        // value shows the buy label and the days remaining from getValidInterval.
        String day = DbSQLite.GetSysParam("ValidDate", "");
        int myDay = PersonalManaActivity.getValidInterval(day);
        if (DbSQLite.GetSysParam("isTry", "true").equals("false")) {
            tvBuy.setText("续费");
            tvDay.setText("账号有效期 :" + day);
        } else {
            tvBuy.setText("购买");
            tvDay.setText("剩余试用期 :" + myDay + "天");
        }
        // Buy and renew both open the same purchase screen.
        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalManaActivity.this, BuyFirstActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the whole days from now until midnight of ValidDate (yyyy-MM-dd), rounding up. An
     * exact multiple of a day is kept as is; otherwise the quotient plus one is cut to an int. An
     * unparsable date leaves end at 0 and returns 0.
     */
    public static int getValidInterval(String ValidDate) {
        Calendar calendar = DateUtil.getClientCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long now = calendar.getTimeInMillis();
        long end = 0;
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(ValidDate));
            end = calendar.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int days = 0;
        if (end != 0) {
            long totalS = end - now;
            double oneDayS = 24 * 60 * 60 * 1000f;
            // For 1.5 days left, 1.5 + 1 = 2.5 becomes 2, and exactly 2 days gives 2. For a date
            // half a day past, -0.5 + 1 = 0.5 becomes 0, and for 2.5 days past the result is -1.
            days = (int) (totalS % oneDayS == 0 ? totalS / oneDayS : totalS / oneDayS + 1);
        }
        return days;
    }

    private void initData() {
        String operatorName = DbSQLite.GetSysParam("OperatorName", "");
        // Each label is overwritten only when its parameter is non-empty; otherwise the layout's
        // text stays.
        if (!TextUtils.isEmpty(operatorName)) {
            tv_username.setText(operatorName);
        }
        String branchName = DbSQLite.GetSysParam("BranchName", "");
        if (!TextUtils.isEmpty(branchName)) {
            tv_name_merchants.setText(branchName);
        }
        String operator = DbSQLite.GetSysParam("TenantCode", "");
        if (!TextUtils.isEmpty(operator)) {
            tv_waiter.setText("商户ID：" + operator);
        }
        // Paired with removeHomeActivity in onDestroy so the group never holds a destroyed screen.
        // mContext is only set here, so anything using it must run after initData.
        AtyContainer.getInstance().addHomeActivity(this);
        mContext = this;
        // The application object supplies PosGrant, which the account row checks.
        appcxt = (ApplicationExt) mContext.getApplicationContext();
    }

    private void clickListener() {
        rl_print_bill.setOnClickListener(this);
        rl_print_kitbill.setOnClickListener(this);
        rl_data_sync.setOnClickListener(this);
        rl_phone_bind.setOnClickListener(this);
        rl_password_change.setOnClickListener(this);
        rl_app_about.setOnClickListener(this);
        rl_logout.setOnClickListener(this);
        rl_account.setOnClickListener(this);
        rl_back.setOnClickListener(this);
    }

    private void touchListener() {
        // rl_account and rl_back get no touch listener.
        rl_print_bill.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_print_kitbill.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_data_sync.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_phone_bind.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_password_change.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_app_about.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_logout.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    @Override
    protected void onDestroy() {
        // Leaves the home group before the activity is torn down.
        AtyContainer.getInstance().removeHomeActivity(this);
        super.onDestroy();
    }

    /**
     * Without the grant, it opens an authorization dialog sized to 84% by 36% of the root layout.
     * Its onSure calls back here with true, and that call opens CheckMoneyActivity.
     */
    private void doCheckMoneyQuery(boolean isGranted) {
        if (!isGranted) {
            int width = (int) (activity_personal_management.getWidth() * 0.84);
            int height = (int) (activity_personal_management.getHeight() * 0.36);
            ExtFunc.grantOperation(mContext, mContext.getString(R.string.grant_title_005),
                    100.0, PosEnumOperatorGrant.CashierReport, new DialogPosGrantCheck.OnSureListener() {
                        @Override
                        public void onSure() {
                            doCheckMoneyQuery(true);
                        }
                    },width,height);
        } else {
            startActivity(CheckMoneyActivity.class);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_print_bill:
                if (!ButtonUtil.isFastDoubleClick()) {
                    startActivity(BillPrintActivity.class);
                }
                break;

            case R.id.rl_print_kitbill:
                if (!ButtonUtil.isFastDoubleClick()) {
                    startActivity(KitBillActivity.class);
                }
                break;

            case R.id.rl_data_sync:
                if (!ButtonUtil.isFastDoubleClick()) {
                    startActivity(DataSyncActivity.class);
                }
                break;

            case R.id.rl_phone_bind:
                if (!ButtonUtil.isFastDoubleClick()) {
                    String phoneNumber = DbSQLite.GetSysParam("BindPhoneNumber", "");
                    // Both an empty value and the literal string "null" count as no bound phone.
                    // That case opens the bind screen in new-bind mode; otherwise the phone screen
                    // opens.
                    if ("".equals(phoneNumber) || "null".equals(phoneNumber)) {
                        Intent intent = new Intent(this, PhoneBindActivity.class);
                        intent.putExtra("IsChangePhone", false);
                        startActivity(intent);
                    } else {
                        startActivity(PhoneActivity.class);
                    }
                }
                break;

            case R.id.rl_password_change:
                if (!ButtonUtil.isFastDoubleClick()) {
                    startActivity(ChangePasswordActivity.class);
                }
                break;

            case R.id.rl_app_about:
                if (!ButtonUtil.isFastDoubleClick()) {
                    startActivity(AppAboutActivity.class);
                }
                break;
            case R.id.rl_logout:
                if (!ButtonUtil.isFastDoubleClick()) {
                    int width = (int) (activity_personal_management.getWidth() * 0.78);
                    int height = (int) (activity_personal_management.getHeight() * 0.30);
                    // The confirm dialog is 78% of the root width and 30% of its height.
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext,width, height, R.style.BottomDialog,"是否退出登录?");
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            PersonalManaActivity.this.finish();
                            // This screen finishes first, then every activity still registered in
                            // the home group.
                            AtyContainer.getInstance().finishAllHomeActivity();
                        }
                    };
                }
                break;

            case R.id.rl_account:
                if (!ButtonUtil.isFastDoubleClick()) {
                    // The CashierReport grant is tested against the operator's PosGrant stored on
                    // the application object.
                    doCheckMoneyQuery(ExtFunc.checkGrant(appcxt.PosGrant,PosEnumOperatorGrant.CashierReport.getValue()));
                }
                break;

            case R.id.rl_back:
                if (!ButtonUtil.isFastDoubleClick()) {
                    finish();
                }
                break;
        }
    }

    /**
     * Builds an explicit Intent for the given screen class. It overloads
     * Activity.startActivity(Intent), which it then calls.
     */
    private void startActivity(Class turnClass) {
        Intent intent = new Intent(this, turnClass);
        startActivity(intent);
    }
}
