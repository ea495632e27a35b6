/*
 * Shows a bill lookup screen with two tabs: unsettled (suspended) bills read from the local
 * database through DbSQLite, and settled bills fetched from the server on a background thread. The
 * isUnSettle flag records which tab is active, and the date picker, the search box, onRestart and
 * the result handler all branch on it. Both bill lists are refilled in place and their adapters
 * are then notified. Server results return to the main thread through mMessageHandler, which
 * dismisses the wait dialog and fills the settled list. A "get_bill_finish" broadcast reloads the
 * unsettled list; its receiver is registered in initData and unregistered in onDestroy.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.SettleAdapter;
import com.taltetro.cloud.pos.adapter.UnSettleAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.view.TimePickerView;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to the activity itself. It is used as the context for the adapters, the wait dialog, the
     * grant dialog and the HTTP request.
     */
    private Context mContext = this;

    /**
     * SettleBillDetailActivity跳转请求码
     */
    private final int SettleBillRequestCode = 100;
    private LinearLayout ll_back, activity_check_bill;
    private TextView tv_date;
    private TextView tv_settle_not, tv_settle_not_num, tv_settle_not_bracket;
    private RelativeLayout rl_settle_not;
    private TextView tv_line_settle_not;
    private TextView tv_settle, tv_settle_num, tv_settle_bracket, tv_line_settle, tv_no_sale_record, tv_bracket_open;
    private RelativeLayout rl_settle;
    private ListView lv_settle_not, lv_settle;
    /**
     * Filled in place by DbSQLite calls or by clear/add, then unSettleAdapter is notified. Click
     * positions index straight into this list.
     */
    private ArrayList<BillInfo> billUnSettleList = new ArrayList<>();
    /**
     * Refilled only on the main thread, in mMessageHandler, from the list the worker thread
     * builds.
     */
    private ArrayList<BillInfo> billSettleList = new ArrayList<>();
    private UnSettleAdapter unSettleAdapter;
    private SettleAdapter settleAdapter;
    /**
     * True while the unsettled tab is active. It becomes false only in showSettleView and true
     * again only when rl_settle_not is clicked.
     */
    private boolean isUnSettle = true;
    /**
     * Set by the date picker, or reset to today when the settled tab is clicked. Both are full
     * date-time strings that bound the settled-bill query.
     */
    private String mBeginDate, mEndDate;
    private TimePickerView mTimePickerView;
    private EditText et_bill_search;//搜索

    //应用上下文（含操作员权限）
    private ApplicationExt mAppcts;
    /**
     * Created in initData, shown by queryBill and dismissed by the 1000 and 1002 branches of
     * mMessageHandler.
     */
    WaitDialog waitDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bill);
        // The application context must be an ApplicationExt, because the cast fails otherwise. Its
        // PosGrant is read later for the settled-tab permission check.
        mAppcts = (ApplicationExt) getApplicationContext();
        // initView must run before initData and clickListener, because both of them use the views
        // it looks up.
        initView();
        initData();
        clickListener();
    }

    /*
     * 子控件初始化
     */
    private void initView() {
        // Any lookup failure is only printed, so later fields can stay null.
        try {
            ll_back = (LinearLayout) findViewById(R.id.ll_back);
            activity_check_bill = (LinearLayout) findViewById(R.id.activity_check_bill);
            tv_date = (TextView) findViewById(R.id.tv_date);
            tv_settle_not = (TextView) findViewById(R.id.tv_settle_not);
            tv_settle_not_num = (TextView) findViewById(R.id.tv_settle_not_num);
            tv_settle_not_bracket = (TextView) findViewById(R.id.tv_settle_not_bracket);
            tv_line_settle_not = (TextView) findViewById(R.id.tv_line_settle_not);
            tv_settle = (TextView) findViewById(R.id.tv_settle);
            tv_settle_num = (TextView) findViewById(R.id.tv_settle_num);
            tv_settle_bracket = (TextView) findViewById(R.id.tv_settle_bracket);
            tv_line_settle = (TextView) findViewById(R.id.tv_line_settle);
            tv_no_sale_record = (TextView) findViewById(R.id.tv_no_sale_record);
            tv_bracket_open = (TextView) findViewById(R.id.tv_bracket_open);
            et_bill_search = (EditText) findViewById(R.id.et_bill_search);
            rl_settle_not = (RelativeLayout) findViewById(R.id.rl_settle_not);
            rl_settle = (RelativeLayout) findViewById(R.id.rl_settle);
            lv_settle_not = (ListView) findViewById(R.id.lv_settle_not);
            lv_settle = (ListView) findViewById(R.id.lv_settle);
            //控制软键盘不会自动弹出
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Year-month-day picker. selectTime sets its listener each time before showing it.
            mTimePickerView = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /*
     * 数据初始化操作
     */
    private void initData() {
        try {
            // Initial load: getAllSuspendedBills fills the list it is given, and the adapter is
            // then built over that list.
            DbSQLite.getAllSuspendedBills(billUnSettleList);
            unSettleAdapter = new UnSettleAdapter(mContext, billUnSettleList);
            lv_settle_not.setAdapter(unSettleAdapter);
            settleAdapter = new SettleAdapter(mContext, billSettleList);
            lv_settle.setAdapter(settleAdapter);
            // The unsettled count is written only when there are bills. Otherwise the label keeps
            // its layout text.
            if (billUnSettleList.size() > 0) {
                tv_settle_not_num.setText(String.valueOf(billUnSettleList.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created outside the try block, so the dialog exists even if the list load throws.
        waitDialog = new WaitDialog(mContext);
        // Closes the other activities the container tracks as order screens, then registers this
        // one so it can be removed in onDestroy.
        AtyContainer.getInstance().finishAllOrderActivity();
        AtyContainer.getInstance().addActivity(this);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("get_bill_finish");
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(updateBillReceiver, filter2);
    }

    /*
     * 组件监听
     */
    private void clickListener() {
        //订单查询
        rl_settle_not.setOnClickListener(this);
        //销售查询
        rl_settle.setOnClickListener(this);
        //返回
        ll_back.setOnClickListener(this);
        //日期时间
        tv_date.setOnClickListener(this);
        //未结算listview
        lv_settle_not.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly into billUnSettleList, the list the adapter displays.
                BillInfo bill = billUnSettleList.get(position);
                String billNo = bill.BillNo;
                Intent intent = new Intent(CheckBillActivity.this,
                        BillDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("BillNo", billNo);
                Log.v("CheckBill---BillNo", billNo);
                intent.putExtras(bundle);
                // A plain start. On return, onRestart reloads the active tab.
                startActivity(intent);
            }
        });
        //已结算listview
        lv_settle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                BillInfo bill = billSettleList.get(position);
                String billNo = bill.BillNo;
                Intent intent = new Intent(CheckBillActivity.this, SettleBillDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("BillNo", billNo);
                intent.putExtras(bundle);
                // Started for a result, so onActivityResult can show the detail screen's
                // ResultMsg.
                startActivityForResult(intent, SettleBillRequestCode);
            }
        });
        //搜索框 edittext 监听
        et_bill_search.setOnKeyListener(new android.view.View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacts only to the Enter key's down event, so one press (down plus up) runs one
                // search.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String billNo = et_bill_search.getText().toString().trim();
                    // Blank input is ignored and the current list stays as it is.
                    if (!TextUtils.isEmpty(billNo)) {
                        if (isUnSettle) {
                            //未结算的情况下，通过单号精确查找数据，并显示到控件的list中。
                            try {
                                // An exact lookup in the local database. A returned bill with an
                                // empty BillNo is treated as "not found".
                                BillInfo billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
                                // A match replaces the whole list with that single bill and sets
                                // the count to 1. No match empties the list, sets the count to 0
                                // and shows a message.
                                if (!TextUtils.isEmpty(billInfo.BillNo)) {
                                    billUnSettleList.clear();
                                    billUnSettleList.add(billInfo);
                                    tv_settle_not_num.setText(String.valueOf(1));
                                } else {
                                    tv_settle_not_num.setText(String.valueOf(0));
                                    billUnSettleList.clear();
                                    showMessageDialog("没有对应的订单!");
                                }
                                // Notified in both branches, so the list view reflects either the
                                // single hit or the empty list.
                                unSettleAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On the settled tab the bill number goes to the server together with
                            // the current date range.
                            queryBill(billNo, mBeginDate, mEndDate);
                        }
                    }
                }
                // Returns false so the EditText still handles the key itself.
                return false;
            }
        });
    }

    /*
     * 时间设置器的调用，结束回调设置-----回调函数
     */
    public void selectTime() {
        try {
            // Each call replaces the previous listener, so only the newest one responds.
            mTimePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(String beginTime, String endTime) {
                    // The first chosen day is stretched to its start and the last to its end. The
                    // range therefore includes both whole days, and picking the same day twice
                    // covers 00:00:00 to 23:59:59 of that day.
                    mBeginDate = String.format("%s 00:00:00", beginTime);
                    mEndDate = String.format("%s 23:59:59", endTime);
                    Log.d("CheckBillActivity", "beginTime = " + mBeginDate + ", endTime = " + mEndDate);
                    // The picked range applies to whichever tab is active.
                    if (isUnSettle) {
                        searchUnSettle(mBeginDate, mEndDate);
                    } else {
                        searchSettle(mBeginDate, mEndDate);
                    }
                }
            });
            mTimePickerView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * 未结算信息搜索
     */
    private void searchUnSettle(String beginTime, String endTime) {
        try {
            // searchBillByTime refills the list for the range. An empty result sets the count to 0
            // and shows a message; otherwise the count shows the size.
            DbSQLite.searchBillByTime(billUnSettleList, beginTime, endTime);
            if (billUnSettleList.size() == 0) {
                showMessageDialog("没有对应的订单信息!");
                tv_settle_not_num.setText(String.valueOf(0));
            } else {
                tv_settle_not_num.setText(String.valueOf(billUnSettleList.size()));
            }
            unSettleAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 已结算信息查询
     */
    private void doTransactionQuery(boolean isGranted) {
        // Without a network only a message is shown, and neither the grant check nor the query
        // runs.
        if (!APNUtil.tipNetWorkAvailable(this)) {
            showMessageDialog("未检查到可用网络，请先检查您的网络连接");
        } else {
            if (!isGranted) {
                // Sizes the grant dialog from the root layout: 84% of its width and 36% of its
                // height. For a 1000x600 root, that gives 840x216.
                int width = (int) (activity_check_bill.getWidth() * 0.84);
                int height = (int) (activity_check_bill.getHeight() * 0.36);
                ExtFunc.grantOperation(mContext, mContext.getString(R.string.grant_title_012),
                        100, PosEnumOperatorGrant.Refund,
                        new DialogPosGrantCheck.OnSureListener() {
                            @Override
                            public void onSure() {
                                // Once the dialog confirms, this re-enters with isGranted true and
                                // runs the branch below.
                                doTransactionQuery(true);
                            }
                        },
                        width,
                        height);
            } else {
                // 切换到结算的相关界面
                showSettleView();
                // Uses the search text as the bill number filter, with the dates set just before
                // on the tab click (or the stored dates when coming from onRestart).
                queryBill(et_bill_search.getText().toString(), mBeginDate, mEndDate);
            }
        }
    }

    /*
     * 已结算信息查询
     */
    private void searchSettle(String beginTime, String endTime) {
        // The date-picker path for the settled tab. It keeps the current search text as the bill
        // number filter.
        queryBill(et_bill_search.getText().toString().trim(), beginTime, endTime);
    }

    /*
     * 向服务器查询已结算订单
     */

    private synchronized void queryBill(final String billNo, final String beginDate, final String endDate) {
        // Shown on the calling (UI) thread before the worker starts, and dismissed by the handler.
        waitDialog.putMessage(getResources().getString(R.string.search_and_wait));
        waitDialog.show();//显示
        new Thread() {
            @Override
            public void run() {
                try {
                    // HttpHelper supplies the base request object, and the three query fields are
                    // added to it.
                    JSONObject jsonObject = HttpHelper.getPostJson();
                    jsonObject.put("BillNo", billNo);
                    jsonObject.put("BeginDate", beginDate);
                    jsonObject.put("EndDate", endDate);
                    JSONObject jResponse = HttpHelper.RequestWithReturn(mContext,
                            "api/clientbill/QueryBillMasters",
                            jsonObject, mMessageHandler, 1);
                    if (jResponse != null) {
                        // If reading "Code" throws, code stays 0 and the response goes down the
                        // success path.
                        int code = 0;
                        try {
                            code = jResponse.getInt("Code");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (code == 0) {
                            // 请求成功
                            JSONArray array = jResponse.getJSONArray("Bills");
                            // An empty Bills array is reported as what 1000 with a null obj. The
                            // handler treats that as "no sales records".
                            if (array.length() == 0) {
                                Message msg = Message.obtain();
                                msg.what = 1000;
                                msg.arg1 = 1;
                                msg.obj = null;
                                mMessageHandler.sendMessage(msg);
                            } else {
                                List<BillInfo> billInfoList = new ArrayList<>();
                                // Each array element is mapped to a BillInfo. A missing or
                                // mistyped field throws, which lands in the outer catch and sends
                                // a 1002 message instead, so no partial list is delivered.
                                for (int i = 0; i < array.length(); i++) {
                                    BillInfo billInfo = new BillInfo();
                                    JSONObject subObj;
                                    subObj = array.getJSONObject(i);
                                    billInfo.BillNo = subObj.getString("BillNo");
                                    billInfo.OperDate = subObj.getString("OperDate");
                                    billInfo.saleStatus = subObj.getInt("SaleStatus");
                                    billInfo.OperatorCode = subObj.getString("OperatorCode");
                                    billInfo.SaleMoney = subObj.getDouble("SaleMoney");
                                    billInfoList.add(billInfo);
                                }
                                Message msg = new Message();
                                msg.what = 1000;
                                msg.arg1 = 1;
                                // The list is handed to the main thread as obj, where the handler
                                // copies its items into billSettleList.
                                msg.obj = billInfoList;
                                mMessageHandler.sendMessage(msg);
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in building, sending or parsing is reported as what 1002 with a
                    // text the handler shows.
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = "请求异常";
                    mMessageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics tracking. Each onResume call is paired with the onPause call below.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onRestart() {
        // Runs when coming back from a detail screen and refreshes the active tab. The unsettled
        // tab reloads from the database.
        if (isUnSettle) {
            // 未结算状态下查询数据
            try {
                DbSQLite.getAllSuspendedBills(billUnSettleList);
                unSettleAdapter.notifyDataSetChanged();
                tv_settle_not_num.setText(String.valueOf(billUnSettleList.size()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Passes true to skip the grant dialog, because reaching the settled tab already
            // required the grant. It re-queries with the stored dates and the current search text.
            doTransactionQuery(true);
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The container entry is removed and the receiver unregistered before super.onDestroy
        // tears the activity down.
        AtyContainer.getInstance().removeActivity(this);
        unregisterReceiver(updateBillReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SettleBillRequestCode:
                // Only the settled-detail request code is handled. Its message is shown only for
                // RESULT_OK with data present.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String msg = data.getStringExtra("ResultMsg");
                    showMessageDialog(msg);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open date picker. Only when no picker is showing does it leave the
        // screen.
        if (mTimePickerView != null && mTimePickerView.isShowing()) {
            mTimePickerView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_back:
                // Fast repeated taps are ignored, so a double tap does not finish twice.
                if (!ButtonUtil.isFastDoubleClick()) {
                    finish();
                }
                break;
            case R.id.rl_settle:
                // Each click on the settled tab resets the range to the whole of today before the
                // permission check.
                mBeginDate = DateUtil.dateOfToday(Calendar.getInstance()) + " 00:00:00";
                mEndDate = DateUtil.dateOfToday(Calendar.getInstance()) + " 23:59:59";
                // If the operator's PosGrant contains QueryBill, the query runs at once. Otherwise
                // the grant dialog opens first.
                doTransactionQuery(ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.QueryBill.getValue()));
                break;
            case R.id.rl_settle_not:
                // Switching back only restyles the tabs. The unsettled list keeps whatever the
                // last search or date filter left in it.
                isUnSettle = true;
                // 切换到未结算的相关界面
                tv_no_sale_record.setVisibility(View.GONE);
                tv_settle_not.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                tv_settle_not_num.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                tv_settle_not_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                tv_line_settle_not.setVisibility(View.VISIBLE);
                lv_settle_not.setVisibility(View.VISIBLE);
                tv_settle.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
                tv_bracket_open.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
                tv_settle_num.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
                tv_settle_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
                tv_line_settle.setVisibility(View.GONE);
                lv_settle.setVisibility(View.GONE);
                break;
            case R.id.tv_date:
                selectTime();
                break;
        }
    }

    /*
     * 显示结算界面
     */
    private void showSettleView() {
        // The flag is set before the query's result arrives, so the handler will show that result.
        isUnSettle = false;
        // Shows the current settled list, which may be from an earlier query, until the new result
        // replaces it.
        if (billSettleList.size() == 0) {
            lv_settle.setVisibility(View.GONE);
            tv_no_sale_record.setVisibility(View.VISIBLE);
        } else {
            lv_settle.setVisibility(View.VISIBLE);
            settleAdapter.notifyDataSetChanged();
            tv_no_sale_record.setVisibility(View.GONE);
        }
        tv_settle.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_settle_num.setVisibility(View.VISIBLE);
        tv_bracket_open.setVisibility(View.VISIBLE);
        tv_settle_bracket.setVisibility(View.VISIBLE);
        tv_settle_num.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_bracket_open.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_settle_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_line_settle.setVisibility(View.VISIBLE);
        tv_settle_not.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
        tv_settle_not_num.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
        tv_settle_not_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackTip));
        tv_line_settle_not.setVisibility(View.GONE);
        lv_settle_not.setVisibility(View.GONE);
    }

    /*
     * 处理查询结果消息
     */
    @SuppressLint("HandlerLeak")
    private Handler mMessageHandler = new Handler() {
        // Created on the main thread during field initialisation, so this runs on the UI thread
        // and can touch views and billSettleList.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // 请求成功后处理
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // arg1 is always 1 in the messages queryBill sends. Any other value only
                    // dismisses the dialog.
                    if (msg.arg1 == 1) {
                        // A null obj means the server returned no bills. The list is cleared and
                        // the count set to 0. The message and the empty-state text appear only if
                        // the settled tab is showing.
                        if (msg.obj == null) {
                            billSettleList.clear();
                            if (!isUnSettle) {
                                showMessageDialog("还没有销售记录");
                                settleAdapter.notifyDataSetChanged();
                                tv_no_sale_record.setVisibility(View.VISIBLE);
                            }
                            tv_settle_num.setText(String.valueOf(billSettleList.size()));
                            // Returns early, so super.handleMessage is skipped for this case.
                            return;
                        } else {
                            billSettleList.clear();
                            billSettleList.addAll((List<BillInfo>) msg.obj);
                            // If the user switched back to the unsettled tab while the request
                            // ran, the results are stored but kept hidden.
                            if (isUnSettle) {
                                lv_settle.setVisibility(View.GONE);
                            } else {
                                lv_settle.setVisibility(View.VISIBLE);
                                settleAdapter.notifyDataSetChanged();
                                tv_no_sale_record.setVisibility(View.GONE);
                            }
                            tv_settle_num.setText(String.valueOf(billSettleList.size()));
                        }
                    }
                    break;
                case 1002:
                    // 请求失败后处理
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // obj holds the error text set by the worker thread's catch block.
                    showMessageDialog(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /*
     * 接受getBill广播，更新"订单"列表.(相当于一个fresh)
     */
    public BroadcastReceiver updateBillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 判断获取订单完成的广播
            if ("get_bill_finish".equals(action)) {
                Log.d("CheckBillActivity", "接收GetBillFinish广播");
                try {
                    // Does the same reload as onRestart's unsettled branch: refill, notify, then
                    // update the count.
                    DbSQLite.getAllSuspendedBills(billUnSettleList);
                    unSettleAdapter.notifyDataSetChanged();
                    tv_settle_not_num.setText(String.valueOf(billUnSettleList.size()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
