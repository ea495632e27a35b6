/*
 * Shows a cashier's reconciliation report for a chosen time range and prints it. A search sends
 * the begin and end times to a server report endpoint on a worker thread. That thread builds two
 * results at once: the printable text lines in mDataArray and one CheckMoneyData row per payment
 * method. A Handler on the UI thread then updates the views, and printing later reads the same
 * mDataArray. Pressing logout saves the current time in shared preferences, and that time becomes
 * the next session's default begin time.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.adapter.CheckMoneyAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.CheckMoneyData;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.print.LklPrinter;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ProgressBarUtil;
import com.taltetro.cloud.pos.view.DatePicker;
import com.taltetro.cloud.pos.view.TimePicker;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for querying and printing the cashier report. The worker threads in onQuery and onPrint
 * reach the UI only through myMessageHandler. The WaitDialog field shows that a query or print is
 * running.
 */
public class CheckMoneyActivity extends BaseActivity implements View.OnClickListener {
    private Printer printer;
    private Context mContext;
    /**
     * Lines of the printable report, one string per printed line. onQuery's worker thread refills
     * it, onPrint sends it to the printer, and a failed query empties it so that stale text is not
     * printed.
     */
    private final ArrayList<String> mDataArray = new ArrayList<String>();
    private TextView tvBeginTime, tvEndTime;
    /**
     * Backing list of the on-screen adapter. Only the UI thread changes it, in the 1000 message
     * case.
     */
    private List<CheckMoneyData> list = new ArrayList<CheckMoneyData>();
    /**
     * Rows built by the latest query's worker thread. The thread swaps in a new list before
     * posting message 1000, and the handler then copies those rows into list.
     */
    private List<CheckMoneyData> loadedRows = new ArrayList<CheckMoneyData>();
    private Calendar calendar;
    private ListView listView;
    private CheckMoneyAdapter mAdapter = null;

    /**
     * Running totals of rows classed as recharge in the latest query. The worker resets both at
     * the start of each report build.
     */
    private int chargeNo = 0;
    private int chargeMo = 0;
    private int saleNo = 0;
    private int returnNo = 0;
    int x = 0;
    int y = 0;
    double xm = 0.0;
    double ym = 0.0;

    /**
     * Non-null while a wait dialog is on screen. onQuery uses this to refuse a second query while
     * one is running.
     */
    private WaitDialog mWaitDialog = null;
    private final int MSG_PRRINT_MESSAGE = 10;
    /**
     * Message codes sent by the print thread when a print ends in success or failure.
     */
    private final int MSG_PRRINT_SUCCESS = 11;
    private final int MSG_PRRINT_FAILURE = 12;
    private final int MSG_PRRINT_MESSAGE_NOTNET = 158;
    private TextView tvStoreName, tvCashier;
    /**
     * Runs on the main thread the activity is created on, so worker threads post Messages here
     * instead of touching views. 1000 is a finished query, 1001/1002 are errors, 11/12 are print
     * results.
     */
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message that arrives ends the current wait, so the dialog is dismissed before
            // the message is handled.
            closeProgressBar();
            switch (msg.what) {
                // msg.obj is the report's optional SaleSummery array and may be null. In that case
                // the summary rows keep their previous visibility and values, and only the list is
                // refreshed.
                case 1000:
                    if (msg.obj != null) {
                        try {
                            JSONArray summeryArray = (JSONArray) msg.obj;
                            if (summeryArray.length() > 0) {
                                ll_recharge.setVisibility(View.VISIBLE);
                                ll_cut_zero.setVisibility(View.VISIBLE);
                                ll_discount.setVisibility(View.VISIBLE);
                                ll_send.setVisibility(View.VISIBLE);
                                ll_free.setVisibility(View.VISIBLE);
                                for (int i = 0; i < summeryArray.length(); i++) {
                                    JSONObject object = summeryArray.getJSONObject(i);
                                    int saleType = object.optInt("SaleType");
                                    double Amount = object.optDouble("Amount");
                                    int count = object.optInt("Count");
                                    // SaleType 0 to 4 fill recharge-gift, rounding-off, discount,
                                    // send and free rows, as on the printout. Any other value is ignored.
                                    switch (saleType) {
                                        case 0:
                                            tv_recharge_send_num.setText(String.valueOf(count));
                                            tv_recharge_money.setText(ExtFunc.CutLastZero(Amount));
                                            break;
                                        case 1:
                                            tv_zero_cut_num.setText(String.valueOf(count));
                                            tv_zero_cut_money.setText(ExtFunc.CutLastZero(Amount));
                                            break;
                                        case 2:
                                            tv_discount_num.setText(String.valueOf(count));
                                            tv_discount_money.setText(ExtFunc.CutLastZero(Amount));
                                            break;
                                        case 3:
                                            tv_send_num.setText(String.valueOf(count));
                                            tv_send_money.setText(ExtFunc.CutLastZero(Amount));
                                            break;
                                        case 4:
                                            tv_free_num.setText(String.valueOf(count));
                                            tv_free_money.setText(ExtFunc.CutLastZero(Amount));
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The rows built on the worker thread replace list here. The height is
                    // recalculated after the refresh so the ListView is as tall as all its rows.
                    list.clear();
                    list.addAll(loadedRows);
                    mAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(listView);
                    break;

                // Query error. The print text is emptied so that onPrint reports no data, and the
                // server or parse message is shown to the user.
                case 1001:
                case 1002:
                    mDataArray.clear();
                    mAdapter.notifyDataSetChanged();
                    showMessageDialog(String.valueOf(msg.obj));
                    break;

                case MSG_PRRINT_SUCCESS:
                    Toast.makeText(mContext, "打印成功", Toast.LENGTH_SHORT).show();
                    break;

                // obj holds the error text that the printer call collected, or the exception
                // string.
                case MSG_PRRINT_FAILURE:
                    showMessageDialog(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Views must be bound in initView before initData fills them. initView also sets mContext,
     * which the adapter and preferences need.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkmoney);
        initView();
        initData();
    }

    /**
     * Fills the header from stored system parameters and attaches the adapter. It also sets the
     * default query range, which runs from the last logout time (or midnight today) to now.
     */
    private void initData() {
        String BranchName = DbSQLite.GetSysParam("BranchName", "");
        tvStoreName.setText("营业门店: " + BranchName);
        String CashierCode = DbSQLite.GetSysParam("OperatorCode", "");
        String CashierName = DbSQLite.GetSysParam("OperatorName", "");
        tvCashier.setText("收 银 员: " + CashierCode + "      " + CashierName);
        calendar = Calendar.getInstance();

        listView = (ListView) findViewById(R.id.lvItem);

        mAdapter = new CheckMoneyAdapter(list, mContext);
        listView.setAdapter(mAdapter);

        // Month is 0-based in Calendar, so 1 is added. Parts are not zero-padded, so single-digit
        // months and days stay one digit.
        selectDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        // The same preference file and key that logOut writes. After a logout, the next session
        // starts its range where the last one ended.
        SharedPreferences share = mContext.getSharedPreferences("lastchecktime", Context.MODE_PRIVATE);
        String time = share.getString("time", "");
        if (TextUtils.isEmpty(time)) {
            tvBeginTime.setText(selectDate + " 00:00");
        } else {
            tvBeginTime.setText(time);
        }
        // Hour and minute are not padded here, so 9:05 displays as 9:5. The picker pads minutes
        // but not hours.
        tvEndTime.setText(selectDate + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }

    private void initView() {
        // Set first because initData builds the adapter and reads preferences through mContext.
        mContext = this;
        tvStoreName = (TextView) findViewById(R.id.tvStoreName);
        tvCashier = (TextView) findViewById(R.id.tvCashier);
        tvBeginTime = (TextView) findViewById(R.id.tvBegin);
        tvEndTime = (TextView) findViewById(R.id.tvEnd);
        //其他
        tv_recharge_send_num = (TextView) findViewById(R.id.tv_recharge_send_num);
        tv_zero_cut_num = (TextView) findViewById(R.id.tv_zero_cut_num);
        tv_discount_num = (TextView) findViewById(R.id.tv_discount_num);
        tv_send_num = (TextView) findViewById(R.id.tv_send_num);
        tv_free_num = (TextView) findViewById(R.id.tv_free_num);
        tv_recharge_money = (TextView) findViewById(R.id.tv_recharge_money);
        tv_zero_cut_money = (TextView) findViewById(R.id.tv_zero_cut_money);
        tv_discount_money = (TextView) findViewById(R.id.tv_discount_money);
        tv_send_money = (TextView) findViewById(R.id.tv_send_money);
        tv_free_money = (TextView) findViewById(R.id.tv_free_money);
        ll_recharge = (LinearLayout) findViewById(R.id.ll_recharge);
        ll_cut_zero = (LinearLayout) findViewById(R.id.ll_cut_zero);
        ll_discount = (LinearLayout) findViewById(R.id.ll_discount);
        ll_send = (LinearLayout) findViewById(R.id.ll_send);
        ll_free = (LinearLayout) findViewById(R.id.ll_free);

        tvBeginTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);

        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.tvPrint).setOnClickListener(this);
        findViewById(R.id.tvLogout).setOnClickListener(this);
    }

    //查询
    private synchronized void onQuery() {
        // Skips the query while a progress bar from ProgressBarUtil is up. That field is shared
        // across screens.
        if (ProgressBarUtil.progressBar != null) {
            return;
        }

        // The time strings go to the server exactly as shown, in the yyyy-M-d H:mm style the
        // pickers produce.
        final String QueryBeginTime = tvBeginTime.getText().toString().trim();
        String QueryEndTime = tvEndTime.getText().toString().trim();

        if (QueryBeginTime.equals("")) {
            showMessageDialog("请输入开始时间");
            return;
        }
        if (QueryEndTime.equals("")) {
            showMessageDialog("请输入结束时间");
            return;
        }

        // a query is already running
        if (mWaitDialog != null) {
            return;
        }

        // The wait dialog created here stays up until the handler receives the thread's result
        // message.
        showProgressBar(getString(R.string.tip_wait));
        final String finalQueryEndTime = QueryEndTime;
        // Network and JSON parsing run off the UI thread. All view updates go back through
        // myMessageHandler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    CloudUtil util = new CloudUtil(mContext);
                    JSONObject param = new JSONObject();
                    param.put("AppName", util.AppName());
                    param.put("PKV", util.PKV());
                    param.put("TenantCode", util.RequestTenantCode());
                    param.put("SessionKey", util.RequestSessionKey());
                    param.put("BeginTime", QueryBeginTime);
                    param.put("EndTime", finalQueryEndTime);

                    // The handler and the code 1 are passed to HttpHelper. This thread builds the
                    // report only when the response is non-null, and otherwise sends no message of
                    // its own.
                    JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/CashierReport", param, myMessageHandler, 1);
                    if (jsonResponse != null) {
                        mDataArray.clear();
                        JSONObject report = jsonResponse.getJSONObject("Report");
                        // Paper width in characters, default 32. Values of 30 or less are raised
                        // to 30, and posType "500" forces 24 whatever the setting. For the
                        // default, the separator line is 32 dashes.
                        int paperLength = ExtFunc.ParseInt(DbSQLite.GetSysParam("xp_prt_len", "32"));
                        if (paperLength <= 30) {
                            paperLength = 30;
                        }
                        String posType = DbSQLite.GetSysParam("posType", "0");
                        if (posType.equals("500")) {
                            paperLength = 24;
                        }

                        StringBuilder sbLine = new StringBuilder();
                        for (int i = 0; i < paperLength; i++) {
                            sbLine.append('-');
                        }

                        Resources rs = mContext.getResources();

                        // A full-width space rather than an empty string, probably so the printer
                        // still outputs a blank line.
                        mDataArray.add("　");
                        String reportTitle = rs.getString(R.string.CashReportTitle);
                        // Centred by UTF-8 byte count, and each CJK character takes three bytes. A
                        // 12-byte title on 32-column paper gets (32-12)/2 = 10 leading spaces.
                        // When the title is wider than the paper the count is negative and no
                        // spaces are added.
                        byte[] bytesTemp = EncodingUtils.getBytes(reportTitle, "UTF-8");
                        int spaceLength = (paperLength - bytesTemp.length) / 2;
                        for (int j = 0; j < spaceLength; j++) {
                            reportTitle = " " + reportTitle;
                        }
                        mDataArray.add(reportTitle);

                        mDataArray.add(sbLine.toString());
                        String BranchInfo = rs.getString(R.string.CashReportBranch);
                        BranchInfo += "[" + report.getString("BranchCode") + "]" + report.getString("BranchName");
                        mDataArray.add(BranchInfo);

                        String CashierInfo = rs.getString(R.string.CashReportCashier);
                        CashierInfo += "[" + report.getString("CashierCode") + "]" + report.getString("CashierName");
                        mDataArray.add(CashierInfo);

                        String ReportDate = rs.getString(R.string.CashReportDate);
                        ReportDate += report.getString("ReportDate");
                        mDataArray.add(ReportDate);

                        String FirstTime = rs.getString(R.string.CashReportFirstTime);
                        FirstTime += report.getString("FirstTime");
                        mDataArray.add(FirstTime);

                        String EndTime = rs.getString(R.string.CashReportEndTime);
                        EndTime += report.getString("EndTime");
                        mDataArray.add(EndTime);

                        mDataArray.add(sbLine.toString());
                        // One entry per payment method. Each has a name, a code and a Totals array
                        // split by SaleWay and PayFlag.
                        JSONArray jsonArray = report.getJSONArray("Summeries");
                        final int length = jsonArray.length();

                        final String AmountName = rs.getString(R.string.CashReportAmount);
                        // Totals for the whole report across all payment methods. The per-payment
                        // sums for the on-screen rows are declared inside the loop.
                        chargeNo = 0;
                        chargeMo = 0;
                        int incomeCount = 0, outcomeCount = 0;
                        double incomeMoney = 0, outcomeMoney = 0;
                        int rechargeCount = 0;
                        double rechargeMoney = 0;

                        int countIncome = 0, countExpenses = 0;
                        double sumIncome = 0.00, sumExpenses = 0.00;
                        double returnSum = 0.00;

                        double sumCurrency = 0f;

                        // Built locally and handed over whole through loadedRows, so the UI list
                        // never sees a half-built set.
                        final List<CheckMoneyData> rows = new ArrayList<CheckMoneyData>();

                        // Each payment adds its name line, then one line per Totals entry, and
                        // ends as one CheckMoneyData row.
                        for (int index = 0; index < length; index++) {
                            CheckMoneyData data = new CheckMoneyData();
                            JSONObject payment = jsonArray.getJSONObject(index);
                            String PaymentCode = payment.getString("PaymentCode");
                            mDataArray.add(payment.getString("PaymentName"));
                            JSONArray jsonArraySum = payment.getJSONArray("Totals");
                            int sumLength = jsonArraySum.length();
                            double allMoney = 0;
                            // Per-payment sums for the screen row: all, return (r), recharge (c)
                            // and sale (s) counts and amounts.
                            int allNum = 0, rNum = 0, cNum = 0, sNum = 0;
                            double rAmount = 0, cAmount = 0, sAmount = 0;
                            String name = payment.optString("PaymentName");
                            for (int idx = 0; idx < sumLength; idx++) {
                                JSONObject paysum = jsonArraySum.getJSONObject(idx);
                                int SaleWay = paysum.getInt("SaleWay");
                                int PayFlag = paysum.getInt("PayFlag");
                                int sumCount = paysum.getInt("Count");
                                double sumAmount = paysum.getDouble("Amount");

                                // SaleWay 0, 2 and 3 count as money received and all other ways as
                                // money refunded. Every entry's count adds to allNum whatever its
                                // type.
                                allNum += sumCount;
                                if (SaleWay == 0 || SaleWay == 3 || SaleWay == 2) {
                                    incomeMoney += sumAmount;
                                    incomeCount += sumCount;
                                } else {
                                    outcomeCount += sumCount;
                                    outcomeMoney += sumAmount;
                                }

                                // SaleWay 3 entries also feed the separate recharge total line in
                                // the summary.
                                if (SaleWay == 3) {
                                    rechargeCount += sumCount;
                                    rechargeMoney += sumAmount;
                                }


                                // Net amount for the payment. For SaleWay 0 or 3, change given out
                                // is subtracted, and the change added to incomeMoney above is
                                // removed again. A sale of 100 plus change of 5 gives allMoney 95
                                // and incomeMoney 100. SaleWay 1 subtracts, and other ways leave
                                // allMoney unchanged.
                                if (SaleWay == 0 || SaleWay == 3) {
                                    if (PayFlag == PosEnumPayFlag.SmallChange.ordinal()) {
                                        allMoney -= sumAmount;
                                        incomeMoney -= sumAmount;
                                    } else {
                                        allMoney += sumAmount;
                                    }
                                } else if (SaleWay == 1) {
                                    allMoney -= sumAmount;
                                }

                                String SaleWayLine;
                                // Conditions are tested in order and the first match picks the
                                // line label and the totals it feeds. Sale and return match only
                                // with PayFlag Pay, so an Odd entry on a sale falls to the Odd
                                // branch instead.
                                if (PayFlag == PosEnumPayFlag.Pay.ordinal() && SaleWay == PosEnumSellWay.SALE.getValue()) {//销售
                                    SaleWayLine = rs.getString(R.string.CashReportSaleCount);
                                    countIncome += sumCount;
                                    sumIncome += sumAmount;

                                    sNum += sumCount;
                                    sAmount += sumAmount;
                                } else if (PayFlag == PosEnumPayFlag.Pay.ordinal() && SaleWay == PosEnumSellWay.RETURN.getValue()) {//退货
                                    SaleWayLine = rs.getString(R.string.CashReportReturnCount);
                                    countExpenses += sumCount;
                                    returnSum += sumAmount;

                                    rNum += sumCount;
                                    rAmount += sumAmount;
                                } else if (PayFlag == 0 && SaleWay == PosEnumSellWay.GIFT.getValue()) {//赠送
                                    SaleWayLine = rs.getString(R.string.CashReportGiftCount);
                                } else if (PayFlag == PosEnumPayFlag.Odd.ordinal()) {//抹零
                                    if (SaleWay == PosEnumSellWay.SALE.getValue()) {
                                        SaleWayLine = rs.getString(R.string.CashReportSaleCount);
                                    } else {
                                        SaleWayLine = rs.getString(R.string.CashReportReturnCount);
                                    }
                                } else if (PayFlag == PosEnumPayFlag.SmallChange.ordinal()) {//找零
                                    SaleWayLine = rs.getString(R.string.CashReportChangeCount);

                                    countExpenses += sumCount;
                                    sumExpenses += sumAmount;
                                } else {     //充值
                                    // Reached by every SaleWay/PayFlag pair the earlier branches
                                    // miss, so such pairs are all counted as recharge. A CAS
                                    // payment code also adds the amount to the cash total.
                                    SaleWayLine = rs.getString(R.string.CashReportRechargecount);
                                    chargeNo += sumCount;
                                    chargeMo += sumAmount;

                                    cNum += sumCount;
                                    cAmount += sumAmount;

                                    if (PaymentCode.equalsIgnoreCase("CAS")) {
                                        sumCurrency += sumAmount;
                                    }
                                }

                                // Running cash-in-drawer total: change and cash returns subtract,
                                // cash sales add, and other sale ways leave it unchanged.
                                if (PaymentCode.equalsIgnoreCase(PosEnumPayWay.Cash.getValue())) {
                                    if (PayFlag == PosEnumPayFlag.SmallChange.ordinal()) {
                                        sumCurrency -= sumAmount;
                                    } else {
                                        if (SaleWay == PosEnumSellWay.SALE.getValue()) {
                                            sumCurrency += sumAmount;
                                        }
                                        else if (SaleWay == PosEnumSellWay.RETURN.getValue()) {
                                            sumCurrency -= sumAmount;
                                        }
                                    }
                                }

                                SaleWayLine = "  " + SaleWayLine + String.valueOf(sumCount);
                                bytesTemp = EncodingUtils.getBytes(SaleWayLine, "UTF-8");
                                // Pads the label and count with spaces to half the paper width in
                                // bytes, so the amounts line up in a column. On 32 columns, a
                                // 10-byte label part gets 6 spaces. Wider labels get none.
                                spaceLength = paperLength / 2 - bytesTemp.length;
                                for (int j = 0; j < spaceLength; j++) {
                                    SaleWayLine += " ";
                                }
                                SaleWayLine += AmountName;
                                SaleWayLine += String.format("%.2f", sumAmount);
                                mDataArray.add(SaleWayLine);
                            }

                            // AllMoney drops trailing zeros through CutLastZero, but the other
                            // amounts use plain double-to-string, so zero shows as "0.0".
                            data.name = name;
                            data.AllMoney = ExtFunc.CutLastZero(allMoney);
                            data.AllNum = allNum;
                            data.ReturnMoney = rAmount + "";
                            data.ReturnNum = rNum;
                            data.ChargeMoney = cAmount + "";
                            data.ChargeNum = cNum;
                            data.SaleMoney = sAmount + "";
                            data.SaleNum = sNum;
                            rows.add(data);
                        }

                        mDataArray.add(sbLine.toString());
                        JSONArray summeryArray = report.optJSONArray("SaleSummery");
                        // The SaleSummery block and its closing separator are printed only when
                        // the server sends a non-empty array. SaleType values outside 0–4 print
                        // nothing.
                        if (summeryArray != null && summeryArray.length() > 0) {
                            for (int i = 0; i < summeryArray.length(); i++) {
                                JSONObject object = summeryArray.getJSONObject(i);
                                int saleType = object.optInt("SaleType");
                                double Amount = object.optDouble("Amount");
                                int count = object.optInt("Count");
                                switch (saleType) {
                                    case 0:
                                        mDataArray.add("充值赠送：" + count + "笔  " + ExtFunc.CutLastZero(Amount) + "元");
                                        break;
                                    case 1:
                                        mDataArray.add("抹    零：" + count + "笔  " + ExtFunc.CutLastZero(Amount) + "元");
                                        break;
                                    case 2:
                                        mDataArray.add("折    扣：" + count + "笔  " + ExtFunc.CutLastZero(Amount) + "元");
                                        break;
                                    case 3:
                                        mDataArray.add("赠    送：" + count + "笔  " + ExtFunc.CutLastZero(Amount) + "元");
                                        break;
                                    case 4:
                                        mDataArray.add("免    单：" + count + "笔  " + ExtFunc.CutLastZero(Amount) + "元");
                                        break;
                                }
                            }
                            mDataArray.add(sbLine.toString());
                        }
                        mDataArray.add("合计");

                        // Amounts use default double formatting, for example 100.0, unlike the
                        // two-decimal lines above.
                        String CashTotalInfo = "收款：" + incomeCount + "笔  " + incomeMoney + "元";
                        mDataArray.add(CashTotalInfo);

                        // returnNo also includes change-given counts, because countExpenses grows
                        // in both the return and the change branches.
                        saleNo = countIncome;
                        returnNo = countExpenses;
                        double totalMoney;
                        int totalCount;
                        if (chargeMo > 0) {
                            totalMoney = sumIncome + chargeMo;
                            totalCount = countIncome + chargeNo;
                        } else {
                            totalMoney = sumExpenses - chargeMo;
                            totalCount = countExpenses + chargeNo;
                        }

                        CashTotalInfo = "退款：" + outcomeCount + "笔  " + outcomeMoney + "元";
                        mDataArray.add(CashTotalInfo);

                        CashTotalInfo = "充值：" + rechargeCount + "笔  " + rechargeMoney + "元";
                        mDataArray.add(CashTotalInfo);

                        mDataArray.add(" ");
                        CashTotalInfo = "  " + rs.getString(R.string.CashReportTotalRMBAmt);
                        CashTotalInfo += String.format("%.2f", sumCurrency);
                        mDataArray.add(CashTotalInfo);

                        mDataArray.add(sbLine.toString());
                        // Footer centred by byte length in the same way as the title.
                        String release = rs.getString(R.string.CashReportEnd);
                        bytesTemp = EncodingUtils.getBytes(release, "UTF-8");
                        spaceLength = (paperLength - bytesTemp.length) / 2;
                        for (int j = 0; j < spaceLength; j++) {
                            release = " " + release;
                        }
                        mDataArray.add(release);
                        mDataArray.add("　");
                        mDataArray.add("　");

                        // Rows are published before the message is sent. The handler reads
                        // loadedRows when it processes code 1000.
                        loadedRows = rows;
                        Message msg = new Message();
                        msg.what = 1000;
                        msg.obj = summeryArray;
                        myMessageHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    // JSON and other failures both post code 1002 with the exception message,
                    // which dismisses the wait dialog and shows the error.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = e.getMessage();
                    myMessageHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = e.getMessage();
                    myMessageHandler.sendMessage(msg);
                }
            }
        };
        thread.start();
    }

    /**
     * Sets the list's height to the sum of its rows so that every row shows without the list
     * scrolling. measure(0, 0) measures each row unconstrained in both directions. Nothing happens
     * when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0); //计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Divider height is added once per gap between rows. Three 40px rows with a 1px
            // divider give 120 + 2 = 122.
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));  //listView.getDividerHeight()获取子项间分隔符高度
            listView.setLayoutParams(params);
        }
    }

    /**
     * chooseView records which time field opened the picker, so its OK button writes back to that
     * field. 0 is the begin time and 1 is the end time.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                onQuery();
                break;
            case R.id.rl_back:
                finish();
                break;
            case R.id.tvBegin:
                chooseView = 0;
                showTime(v);
                break;
            case R.id.tvEnd:
                chooseView = 1;
                showTime(v);
                break;
            case R.id.tvLogout:
                logOut();
                break;
            case R.id.tvPrint:
                onPrint();
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized with closeProgressBar and the guarded onQuery/onPrint. This replaces
     * mWaitDialog without closing any earlier one.
     */
    private synchronized void showProgressBar(String message) {
        mWaitDialog = new WaitDialog(mContext);
        mWaitDialog.show();

        mWaitDialog.putMessage(message);
    }

    /**
     * Clears the field only when the dialog was showing, so a dialog that is not showing leaves
     * mWaitDialog set.
     */
    private synchronized void closeProgressBar() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }

    /**
     * A single-button alert titled for the cash check. The button only closes it.
     */
    @Override
    public void showMessageDialog(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("收银对账");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Saves now as the next default begin time, then returns to MainActivity and closes this
     * screen. commit writes synchronously before the activity switch.
     */
    private void logOut() {
        SharedPreferences share = mContext.getSharedPreferences("lastchecktime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        try {
            editor.putString("time", getCurrentTime());
            editor.commit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        mContext.startActivity(intent);
        finish();
    }

    /**
     * Minute precision in the same style that initData shows as the begin time.
     */
    @SuppressLint("SimpleDateFormat")
    public String getCurrentTime() throws ParseException {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sDateFormat.format(new Date());
    }

    /**
     * Prints the last report built. An empty mDataArray, meaning no query yet or a failed one,
     * stops here with a message.
     */
    private synchronized void onPrint() {
        if (mDataArray.size() <= 0) {
            showMessageDialog("打印数据为空");
            return;
        }

        // BillPrinterType selects the driver: 0 means no printer set, 900 and 80 have their own
        // drivers, and any other value uses the generic Printer.
        int printerType = ExtFunc.ParseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
        if (printerType == 0) {
            showMessageDialog("当前未设置打印机");
            return;
        }

        showProgressBar("正在打印对账单，请稍候...");

        // Created on the UI thread before the worker starts. Only the generic branch uses it.
        printer = new Printer(mContext, false);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    StringBuilder errMessage = new StringBuilder();

                    boolean success;
                    // The NewLand path checks paper status before printing. Its result goes
                    // through the same success and failure codes.
                    if (printerType == 900) {
                        success = NewLandPrint(errMessage);
                        if (!success) {
                            Message msg = new Message();
                            msg.what = MSG_PRRINT_FAILURE;
                            msg.obj = errMessage.toString();
                            myMessageHandler.sendMessage(msg);
                        }
                        else {
                            Message msg = new Message();
                            msg.what = MSG_PRRINT_SUCCESS;
                            msg.obj = errMessage.toString();
                            myMessageHandler.sendMessage(msg);
                        }

                        return;

                    }
                    else if (printerType == 80) {
                        // The Lkl printer is a shared instance and takes the report lines
                        // directly.
                        LklPrinter print = LklPrinter.getInstance(mContext);
                        success = print.PrintReport(mDataArray, errMessage);
                        Message msg = new Message();
                        msg.what = success ? MSG_PRRINT_SUCCESS : MSG_PRRINT_FAILURE;
                        msg.obj = errMessage.toString();
                        myMessageHandler.sendMessage(msg);
                    }
                    else {
                        // PrintStringArray fills errMessage on failure, and that text becomes the
                        // failure dialog's message.
                        success = printer.PrintStringArray(mContext, mDataArray, errMessage);
                        if (!success) {
                            Message msg = new Message();
                            msg.what = MSG_PRRINT_FAILURE;
                            msg.obj = errMessage.toString();
                            myMessageHandler.sendMessage(msg);

                        }
                        else {
                            Message msg = new Message();
                            msg.what = MSG_PRRINT_SUCCESS;
                            msg.obj = errMessage.toString();
                            myMessageHandler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                    // Any exception from a driver becomes a print failure message, so the wait
                    // dialog still closes.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = MSG_PRRINT_FAILURE;
                    msg.obj = String.valueOf(e);
                    myMessageHandler.sendMessage(msg);
                }
            }
        };
        thread.start();
    }

    /**
     * Returns true only when the printer is not out of paper and PrintReport succeeds. An init
     * exception is logged and status is still read.
     */
    private boolean NewLandPrint(StringBuilder errMessage) {
        boolean success = false;
        NewLandPrinter print = new NewLandPrinter(mContext);
        //初始化打印
        try {
            print.myInitPrint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "缺纸" is the out-of-paper status text. In that case nothing is printed and only the error
        // is recorded.
        String status = print.getStatus();
        if (status.contains("缺纸")) {
            errMessage.append("打印机缺纸");
        }
        else {
            try {
                success = print.PrintReport(mDataArray, errMessage);
            }catch(Exception e) {
                errMessage.append(e.getMessage());
            }
        }
        return success;
    }

    /**
     * Picker state. The listeners and showTime update these fields, and the OK button reads them.
     */
    private String selectDate, selectTime;
    private PopupWindow pw;
    DatePicker.OnChangeListener dp_onchanghelistener = new DatePicker.OnChangeListener() {

        // Stores the date exactly as the picker gives it, without padding. The OK button combines
        // it with selectTime.
        @Override
        public void onChange(int year, int month, int day) {
            selectDay = day;
            selectDate = year + "-" + month + "-" + day;
        }
    };

    TimePicker.OnChangeListener tp_onchanghelistener = new TimePicker.OnChangeListener() {
        // Pads minutes to two digits and leaves the hour unpadded, for example 9:05.
        @Override
        public void onChange(int hour, int minute) {
            selectTime = hour + ":" + (minute < 10 ? "0" + minute : minute);
            selectHour = hour;
            selectMinute = 0;
        }

    };

    private DatePicker dp_test;
    private TimePicker tp_test;
    private int currentDay, currentMinute, currentHour;
    private int selectHour, selectMinute, selectDay;
    private TextView tv_ok, tv_cancel;
    private int chooseView;

    /**
     * Opens a bottom popup with date and time pickers. The defaults come from the calendar
     * captured in initData, not the current clock, and are reset each time the popup opens.
     */
    private void showTime(View v) {
        View view = View.inflate(mContext, R.layout.dialog_select_time, null);
        int month = ExtFunc.ParseInt(calendar.get(Calendar.MONTH) + "") + 1;
        selectDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        selectDay = currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectMinute = currentMinute = calendar.get(Calendar.MINUTE);
        selectHour = currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectTime = currentHour + ":" + (currentMinute < 10 ? "0" + currentMinute : currentMinute);

        dp_test = (DatePicker) view.findViewById(R.id.dp_test);
        tp_test = (TimePicker) view.findViewById(R.id.tp_test);
        tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        dp_test.setOnChangeListener(dp_onchanghelistener);
        tp_test.setOnChangeListener(tp_onchanghelistener);
        getWindowManager();
        // The popup is focusable and 190dp tall, and it takes its width from its content.
        pw = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ExtFunc.dip2px(mContext, 190), true);
        pw.setTouchable(true);
        // 点击外边popupwindow消失
        // 此时必须要给popupwindow弄一个背景，否则点击外面无法消失
        pw.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Below API 24 it uses the NO_GRAVITY placement. From API 24 it is anchored to the bottom
        // and raised by the navigation bar height so it sits above the bar.
        if (Build.VERSION.SDK_INT < 24)
            pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, Gravity.END);
        else {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            int h = ExtFunc.getNavigationBarHeight(mContext);
            pw.showAtLocation(v, Gravity.BOTTOM, 0, h + 0);
        }

        // Writes the chosen date and time into the field named by chooseView. A picker left
        // untouched writes the defaults set in showTime.
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chooseView == 0)
                    tvBeginTime.setText(selectDate + " " + selectTime);
                else
                    tvEndTime.setText(selectDate + " " + selectTime);
                pw.dismiss();
            }
        });

        // Closes the popup and leaves both time fields as they were.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });

    }

    /**
     * Containers for the five extra summary rows. The handler makes them visible only after a
     * query returns a non-empty SaleSummery.
     */
    private LinearLayout ll_recharge, ll_cut_zero, ll_discount, ll_send, ll_free;
    // 其他 充值赠送、抹零、折扣、赠送、免单
    private TextView tv_recharge_send_num, tv_recharge_money;
    private TextView tv_zero_cut_num, tv_zero_cut_money;
    private TextView tv_discount_num, tv_discount_money;
    private TextView tv_send_num, tv_send_money;
    private TextView tv_free_num, tv_free_money;
}
