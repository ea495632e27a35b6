/*
 * Shows one settled bill, loaded from the server by its bill number, and lets the operator reprint
 * it or refund some or all of its items. queryBillDetail parses the server JSON on a worker thread
 * and posts a 1000 message. The main-thread handler then fills the views, folds package child rows
 * under their package with changeData, builds billReturnList from the returnable lines and
 * preloads returnBill. A refund goes from the refund button through the grant check to
 * showReturnSelectDialog, where per-unit +/- presses fill returnSaleList. goReturn then builds the
 * return pay and sale lines, and showRefundDialog starts any online refunds or calls commitBill at
 * once. A commit posts the negated bill, then the handlers log the returned items, print a return
 * receipt and reload. mBillInfo, the flow lists, returnBill and commitBillInfo are written from
 * both worker threads and the main thread.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.BillReturnAdapter;
import com.taltetro.cloud.pos.adapter.ReturnInfoAdapter;
import com.taltetro.cloud.pos.adapter.SettleBillDetailAdapter;
import com.taltetro.cloud.pos.alipay.AliUtil;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.RefundInputDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.Member;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.ReturnBillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.SxPayUtil;
import com.taltetro.cloud.pos.weixin.WxUtil;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited Bluetooth printing members (blueComm, initBluePrint,
 * connectBluetoothPrinterHandler) for printer types 2 and 800; the other printer types do not
 * touch them.
 */
public class SettleBillDetailActivity extends BluetoothPrintActivity {
    private ApplicationExt mAppcts;
    private Context mContext = this;
    private LinearLayout activity_settle_bill_detail;
    private ListView lv_bill, lv_return_bill;
    private TextView tv_operator_code, tv_discount_price, tv_still_owing_price,
            tv_actually_price, tv_bill_no, tv_total_price,
            tv_people_counting, tv_time, tv_member_no, tv_member_type,
            tv_table_no, tv_table_type, tv_remark_content, tv_pay_detail,
            tv_no_copy, tv_member_discount_value;
    private LinearLayout ll_back, ll_member_content;
    private RelativeLayout rl_print, rl_refund;
    private Dialog returnSelectDialog;
    private SettleBillDetailAdapter billDetailAdapter;
    private BillReturnAdapter billReturnAdapter;
    private ReturnInfoAdapter returnInfoAdapter;
    /**
     * The two *_AGAIN codes report a reprint of the original bill, and a failure reopens
     * printFailure. PRINT_SUCCESS and PRINT_FAILURE report the return receipt, and a failure opens
     * returnBillPrintFail. All four are posted to mMessageHandler from the print threads.
     */
    private final int PRINT_SUCCESS_AGAIN = 995;
    private final int PRINT_FAILURE_AGAIN = 994;
    private final int PRINT_SUCCESS = 993;
    private final int PRINT_FAILURE = 992;
    /**
     * Taken from the "BillNo" intent extra; every reload after a refund queries this same number
     * again, and an empty value blocks refunding.
     */
    private String billNo;
    private WaitDialog waitDialog;
    /**
     * Set only by the 1000/arg1 0 handler branch on the main thread, so it stays null until the
     * first query result arrives; the refund, print and commit paths all read it.
     */
    private BillInfo mBillInfo;
    /**
     * Reused for every refund from this page: doReturnBill fills its header, goReturn clears and
     * refills its pay and sale lists, and commitBill negates the same object in place before
     * sending it.
     */
    private BillInfo returnBill = new BillInfo();
    /**
     * Clones of displayed lines that still have quantity left to return and are not package rows
     * of type "3" or "2". It backs the refund dialog's list, and after a successful refund its
     * quantities shrink or its rows are removed.
     */
    private ArrayList<SaleFlow> billReturnList = new ArrayList<SaleFlow>();
    /**
     * Earlier return records parsed from the "ReturnBillInfos" array of the query response; this
     * list is filled on the query thread and shown through returnInfoAdapter.
     */
    private ArrayList<ReturnBillInfo> returnBillInfos = new ArrayList<ReturnBillInfo>();
    /**
     * The displayed sale lines. After changeData, each package child appears twice: as a copy
     * inside its package's PackageDetails and again appended at the end of this list with
     * packageType "2".
     */
    private ArrayList<SaleFlow> saleFlowList = new ArrayList<SaleFlow>();
    /**
     * The lines picked in the refund dialog, each holding the quantity and amount to return. It is
     * cleared on every press of the refund button and read by goReturn when the return lines are
     * built.
     */
    ArrayList<SaleFlow> returnSaleList = new ArrayList<SaleFlow>();
    /**
     * Receives clones of the original pay lines, except small-change and odd lines, each time
     * doReturnBill runs.
     */
    ArrayList<PayFlow> returnPayList = new ArrayList<PayFlow>();
    /**
     * Read from the "BillPrinterType" system parameter. 0 means no printer is set; 1 prints
     * through Printer with no Bluetooth link; 2 and 800 print over Bluetooth; 900 prints through
     * NewLandPrinter. An unparsable value falls back to 0.
     */
    private int printerType = 0;
    private CloudUtil mUtil;
    /**
     * Points at the same object that was passed to commitBill, after its values have been negated.
     * The refund-log commit and the return-receipt print read it; it is null until the first
     * commit.
     */
    private BillInfo commitBillInfo;
    /**
     * Reset before each refund dispatch and set as soon as any pay line starts an online refund.
     * If it is still false after the loop, the bill is committed directly.
     */
    boolean hasCommit = false;
    // The index of the last pay line that is refunded online; its callback commits the return bill.
    int lastRefundLine;
    /**
     * Runs on the main thread. It dismisses the wait dialog before handling any message, so every
     * worker result, success or failure, ends the spinner that its caller showed.
     */
    @SuppressLint("HandlerLeak")
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (msg.what) {
                // Code 1000 carries two outcomes told apart by arg1: 0 means a freshly queried
                // bill is in msg.obj, and 200 means a refund commit succeeded with the return
                // reason in msg.obj.
                case 1000:
                    if (msg.arg1 == 0) {
                        mBillInfo = (BillInfo) msg.obj;
                        tv_bill_no.setText(mBillInfo.BillNo);
                        tv_time.setText(mBillInfo.OperDate);

                        // A nonzero MemberId, derived in queryBillDetail from the hex member id,
                        // opens the member block; otherwise the whole block is hidden.
                        if (mBillInfo.MemberInfo.MemberId != 0) {
                            ll_member_content.setVisibility(View.VISIBLE);
                            // A member code is shown only when it is non-empty and not the text
                            // "null"; otherwise the field keeps its previous text.
                            if (!TextUtils.isEmpty(mBillInfo.MemberInfo.MemberCode) && !"null".equals(mBillInfo.MemberInfo.MemberCode)) {
                                tv_member_no.setText(mBillInfo.MemberInfo.MemberCode);
                            }
                            tv_member_type.setText(mBillInfo.MemberInfo.MemberName);
                            // The discount rate is shown as its raw number followed by the
                            // discount suffix character.
                            String discount = mBillInfo.MemberInfo.DiscountRate + "折";
                            tv_member_discount_value.setText(discount);
                        } else {
                            ll_member_content.setVisibility(View.GONE);
                        }
                        // The card number is split on ':' and the second part is shown as the
                        // table number. For example, "A:12" shows "12", "A:12:3" also shows "12",
                        // and a value with no colon is shown whole. An empty value or the text
                        // "null" clears the field.
                        if (!TextUtils.isEmpty(mBillInfo.CardNo) && !"null".equals(mBillInfo.CardNo)) {
                            try {
                                String[] cardNoArray = mBillInfo.CardNo.split(":");
                                if (cardNoArray.length > 1) {
                                    String tableNo = cardNoArray[1];
                                    tv_table_no.setText(tableNo);
                                } else {
                                    tv_table_no.setText(mBillInfo.CardNo);
                                }
                            } catch (Exception e) {
                                tv_table_no.setText(mBillInfo.CardNo);
                            }
                        } else {
                            tv_table_no.setText("");
                        }
                        tv_people_counting.setText(String.valueOf(mBillInfo.custNum));
                        tv_operator_code.setText(mBillInfo.OperatorCode);
                        if (mBillInfo.billType.getValue() == PosEnumBillType.FASTFOOD.getValue()) {
                            tv_table_type.setText(mContext.getString(R.string.shop_sign_2));
                        } else {
                            tv_table_type.setText(mContext.getString(R.string.card));
                        }
                        // The list is refilled in place rather than replaced, because the detail
                        // adapter was constructed over this very ArrayList instance in initData.
                        saleFlowList.clear();
                        saleFlowList.addAll(mBillInfo.saleFlowList);
                        changeData();
                        // billReturnList is rebuilt from the folded list after changeData. Package
                        // children (type "2") and type "3" rows are excluded, so a package is
                        // returned through its package row.
                        billReturnList.clear();
                        for (SaleFlow sale : saleFlowList) {
                            // Remaining quantity is rounded to two decimals before the zero test.
                            // For example, Qty 3 with ReturnQty 3 is skipped, while Qty 3 with
                            // ReturnQty 1 stays. Clones keep the dialog's edits from touching the
                            // displayed rows.
                            if (ExtFunc.round(sale.Qty - sale.ReturnQty, 2) != 0 && !"3".equals(sale.packageType) && !"2".equals(sale.packageType)) {
                                billReturnList.add(sale.clone());
                            }
                        }
                        billDetailAdapter.notifyDataSetChanged();
                        setListViewHeightBaseOnChildren(lv_bill);
                        returnInfoAdapter.notifyDataSetChanged();
                        setListViewHeightBaseOnChildren(lv_return_bill);
                        // Discount is the sum of (OriginalPrice − Price) × Qty over non-child
                        // rows. For example, a line priced 12 and sold at 10 with Qty 2 adds 4.
                        // Child rows are skipped because changeData appends them again after their
                        // package.
                        double discountValue = 0.0;
                        double actuallyValue = 0.0;
                        for (SaleFlow saleFlow : saleFlowList) {
                            if (!"2".equals(saleFlow.packageType)) {
                                discountValue += ((saleFlow.OriginalPrice - saleFlow.Price) * saleFlow.Qty);
                            }
                        }
                        double stillOwingPrice = 0.0;
                        List<PayFlow> payFlowList = mBillInfo.payFlowList;
                        StringBuilder sbEachPay = new StringBuilder();
                        // 支付明细
                        sbEachPay.append("(");
                        // Each pay line is sorted by PayFlag. Flag 2 is relabelled as change, flag
                        // 1 sets the still-owing amount (the last such line wins), and flag 0 is
                        // summed into the amount actually paid. Every line, whatever its flag, is
                        // also appended to the detail text.
                        for (int i = 0; i < payFlowList.size(); i++) {

                            if (payFlowList.get(i).PayFlag == 2) {
                                payFlowList.get(i).PaymentName = "找零";
                            } else if (payFlowList.get(i).PayFlag == 1) {
                                //应收（欠收）
                                stillOwingPrice = payFlowList.get(i).PayAmt;
                            } else if (payFlowList.get(i).PayFlag == 0) {
                                actuallyValue += payFlowList.get(i).PayAmt;
                            }
                            // Amounts are written as absolute values, two spaces apart, inside
                            // parentheses. For example, a cash line of 50 followed by a change
                            // line of −2 reads "(Cash:¥50.0  change label:¥2.0)".
                            sbEachPay.append(payFlowList.get(i).PaymentName).append(":¥").append(Math.abs(payFlowList.get(i).PayAmt));
                            if (i < payFlowList.size() - 1) {
                                sbEachPay.append("  ");
                            }
                        }
                        sbEachPay.append(")");

                        // CutLastZero formats the stored totals for display; the total comes from
                        // the server's SaleMoney, while the paid and discount figures are the sums
                        // computed above.
                        tv_total_price.setText(ExtFunc.CutLastZero(mBillInfo.SaleMoney));
                        tv_still_owing_price.setText(ExtFunc.CutLastZero(stillOwingPrice));
                        tv_pay_detail.setText(sbEachPay.toString());
                        tv_actually_price.setText(ExtFunc.CutLastZero(actuallyValue));
                        tv_discount_price.setText(ExtFunc.CutLastZero(discountValue));

                        // A memo that is empty or the literal text "null" hides the remark view.
                        if ("null".equals(mBillInfo.memo) || TextUtils.isEmpty(mBillInfo.memo)) {
                            tv_remark_content.setVisibility(View.GONE);
                        } else {
                            tv_remark_content.setVisibility(View.VISIBLE);
                            tv_remark_content.setText(mBillInfo.memo);
                        }
                        //加载退款必要信息，用于退单
                        doReturnBill();

                    } else if (msg.arg1 == 200) {
                        // Reached only after the server answered Code "0" to the commit in
                        // commitBill.
                        Toast.makeText(mContext, "退款成功", Toast.LENGTH_SHORT).show();
                        try {
                            // The returned number is not used here; only the helper's own effects
                            // matter, and a failure is just logged.
                            ExtFunc.getNewBillNo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Shrinks the dialog's source list by what was just returned, matching
                        // rows on flag and RowNo. The difference is truncated to int: a Qty of 3
                        // with 1 returned leaves 2, and a line that reaches 0 is removed, with j
                        // and size stepped back so the next row is not skipped.
                        for (int i = 0; i < returnSaleList.size(); i++) {
                            int size = billReturnList.size();
                            for (int j = 0; j < size; j++) {
                                if (billReturnList.get(j).flag == returnSaleList.get(i).flag && billReturnList.get(j).RowNo == returnSaleList.get(i).RowNo) {
                                    int num = (int) (billReturnList.get(j).Qty - Math.abs(returnSaleList.get(i).Qty));
                                    if (num == 0) {
                                        billReturnList.remove(j);
                                        j--;
                                        size--;
                                    } else {
                                        billReturnList.get(j).Qty = num;
                                    }
                                }
                            }
                        }
                        // Only billReturnAdapter is refreshed here; the detail list is refreshed
                        // by the reload that follows.
                        billReturnAdapter.notifyDataSetChanged();
                        // With a complete committed bill, the returned-item log is sent first, and
                        // mHandler then prints and reloads. Otherwise printing (when a printer is
                        // set) and the reload happen here directly.
                        if (commitBillInfo != null && commitBillInfo.saleFlowList != null && commitBillInfo.payFlowList != null) {
                            commitRefundData(msg.obj.toString());
                        } else {
                            if (printerType != 0) {
                                checkPrinterAndPrint();
                            }
                            queryBillDetail(billNo);
                        }
                    }
                    break;
                case PRINT_SUCCESS_AGAIN:
                    Toast.makeText(mContext, "打印成功", Toast.LENGTH_SHORT).show();
                    break;
                case PRINT_FAILURE_AGAIN:
                    printFailure();
                    break;
                case PRINT_SUCCESS:
                    Toast.makeText(mContext, "打印成功", Toast.LENGTH_SHORT).show();
                    break;
                case PRINT_FAILURE:
                    returnBillPrintFail();
                    break;
                // 1002 is posted by queryBillDetail when parsing fails; both codes close the page
                // and hand the message text back to the caller as "ResultMsg".
                case 1001:
                case 1002:
                    Intent intent = new Intent();
                    intent.putExtra("ResultMsg", msg.obj.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }


    };
    /**
     * Receives the outcome of commitRefundData: 8 on a response, and 1002 on no response or a JSON
     * error (with a toast). Either way, the return receipt is printed when a printer is set and
     * the bill is reloaded, so a failed log does not block the rest.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (msg.what) {
                case 8:
                    if (printerType != 0) {
                        checkPrinterAndPrint();
                    }
                    queryBillDetail(billNo);
                    break;
                case 1002:
                    Toast.makeText(mContext, "提交退菜日志失败", Toast.LENGTH_SHORT).show();
                    if (printerType != 0) {
                        checkPrinterAndPrint();
                    }
                    queryBillDetail(billNo);
                    break;
            }
        }


    };

    /**
     * Views must be bound before initData, which reads lv_bill and the root layout. The query
     * started there runs on a thread and posts back through the message queue, so its result is
     * handled only after onCreate has created the adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_bill_detail);
        initView();
        initData();
        clickListener();
    }

    private void initView() {
        tv_operator_code = (TextView) findViewById(R.id.tv_operator_code);
        tv_discount_price = (TextView) findViewById(R.id.tv_discount_price);
        tv_still_owing_price = (TextView) findViewById(R.id.tv_still_owing_price);
        tv_actually_price = (TextView) findViewById(R.id.tv_actually_price);
        tv_pay_detail = (TextView) findViewById(R.id.tv_pay_detail);
        tv_bill_no = (TextView) findViewById(R.id.tv_bill_no);
        tv_no_copy = (TextView) findViewById(R.id.tv_no_copy);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_member_no = (TextView) findViewById(R.id.tv_member_no);
        tv_member_type = (TextView) findViewById(R.id.tv_member_type);
        tv_member_discount_value = (TextView) findViewById(R.id.tv_member_discount_value);
        tv_table_no = (TextView) findViewById(R.id.tv_table_no);
        tv_people_counting = (TextView) findViewById(R.id.tv_people_counting);
        tv_operator_code = (TextView) findViewById(R.id.tv_operator_code);
        tv_remark_content = (TextView) findViewById(R.id.tv_remark_content);
        tv_total_price = (TextView) findViewById(R.id.tv_total_price);
        tv_table_type = (TextView) findViewById(R.id.tv_table_type);
        lv_bill = (ListView) findViewById(R.id.lv_bill);
        lv_return_bill = (ListView) findViewById(R.id.lv_return_bill);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        activity_settle_bill_detail = (LinearLayout) findViewById(R.id.activity_settle_bill_detail);
        ll_member_content = (LinearLayout) findViewById(R.id.ll_member_content);
        rl_print = (RelativeLayout) findViewById(R.id.rl_print);
        rl_refund = (RelativeLayout) findViewById(R.id.rl_refund);
        // One wait dialog is shared by queries, prints, commits and log submission; whichever
        // handler message arrives first dismisses it.
        waitDialog = new WaitDialog(mContext);
        mAppcts = (ApplicationExt) getApplicationContext();
        mUtil = new CloudUtil(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 加载数据并初始化控件
    private void initData() {
        // Without extras, billNo stays null and the page shows the no-detail message instead of
        // querying.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            billNo = bundle.getString("BillNo");
        }
        if (!TextUtils.isEmpty(billNo)) {
            queryBillDetail(billNo);
        } else {
            showMessageDialog(getResources().getString(
                    R.string.no_bill_detail));
        }
        // The adapters wrap the field lists themselves, so refilling those lists and calling
        // notifyDataSetChanged is how the views are updated.
        billDetailAdapter = new SettleBillDetailAdapter(mContext, saleFlowList);
        lv_bill.setAdapter(billDetailAdapter);
        billReturnAdapter = new BillReturnAdapter(mContext, billReturnList);
        returnInfoAdapter = new ReturnInfoAdapter(mContext, returnBillInfos);
        lv_return_bill.setAdapter(returnInfoAdapter);
        // A non-numeric "BillPrinterType" value is logged and treated as 0, which later makes the
        // print button ask for a printer to be set up.
        try {
            printerType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            printerType = 0;
        }
        // Bluetooth printing is set up once here for printer types 2 and 800; the print threads
        // reconnect if the link has dropped.
        if (printerType == 2 || printerType == 800) {//初始化蓝牙打印
            initBluePrint();
        }
    }

    // 控件的点击事件集合
    private void clickListener() {
        ll_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isFastDoubleClick filters a second tap that comes too soon, so a double tap does
                // not finish the page twice.
                if (!ButtonUtil.isFastDoubleClick())
                    finish();
            }
        });
        rl_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no printer type set, the print button only shows a message; otherwise it
                // starts a reprint of the original bill.
                if (printerType == 0) {
                    showMessageDialog("检测到未设置打印机，请先设置打印机!");
                } else {
                    billPrintAgain();
                }
            }
        });
        rl_refund.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press drops any earlier dialog selection. The bill must be loaded, must be
                // a sale (SaleWay value 0) and must still have returnable lines before the grant
                // check runs.
                returnSaleList.clear();
                if (!TextUtils.isEmpty(billNo)) {
                    if (mBillInfo.SaleWay.getValue() != 0) {
                        showMessageDialog("非销售单，不能进行退款操作!");
                    } else {
                        if (billReturnList != null && billReturnList.size() != 0) {
                            // checkGrant tells whether the logged-in operator already holds the
                            // return-by-bill grant; if not, doTransReturnLimitQuery asks for
                            // authorisation first.
                            doTransReturnLimitQuery(ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.ReturnByBill.getValue()));
                        } else {
                            showMessageDialog("该订单所有菜品均已退款，无可退菜品");
                        }
                    }
                } else {
                    showMessageDialog("订单号为空,请重新进入查询!");
                }

            }
        });
        tv_no_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the bill number shown on this page to the system clipboard and confirms
                // with a toast.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(billNo);
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        tv_no_copy.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * 显示选择退单类型（按菜品还是按单据退单）
     */
    private void showReturnSelectDialog() {
        // Builds a bottom sheet that spans the full screen width. It lists billReturnList through
        // billReturnAdapter, offers a whole-bill refund button, and offers a refund-selected
        // button that uses returnSaleList.
        returnSelectDialog = new Dialog(mContext, R.style.TableStateDialog);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View convertView = inflater.inflate(
                R.layout.dialog_refund_select, null);
        ListView lv_bill_return = (ListView) convertView
                .findViewById(R.id.lv_bill_return);
        lv_bill_return.setAdapter(billReturnAdapter);
        TextView tv_refund_bill = (TextView) convertView
                .findViewById(R.id.tv_refund_bill);
        LinearLayout ll_refund = (LinearLayout) convertView
                .findViewById(R.id.ll_refund);
        returnSelectDialog.setContentView(convertView);
        returnSelectDialog.setCanceledOnTouchOutside(true);
        // The inflated view's layout params are widened to the display width after setContentView;
        // WRAP_CONTENT keeps the height sized to the list.
        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        convertView.setLayoutParams(layoutParams);
        if (returnSelectDialog.getWindow() != null) {
            returnSelectDialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        returnSelectDialog.show();
        // 整单退款按钮
        tv_refund_bill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole-bill path is refused once the bill already has a refund (saleStatus
                // 1), because it would return every line again.
                if (returnSelectDialog != null && returnSelectDialog.isShowing())
                    returnSelectDialog.dismiss();

                if (mBillInfo.saleStatus == 1) {
                    showMessageDialog("已有退款,不能进行整单退款操作!");
                } else {
                    goReturn(true);
                }
            }
        });
        // Replaces the adapter's quantity listener each time the dialog opens, so the +/- buttons
        // act on this dialog's total view and on returnSaleList.
        billReturnAdapter.refundNumListener = new BillReturnAdapter.RefundNumListener() {

            @Override
            public void onAdd(final int pos, final View view) {
                // Adds one unit, or for a weighted item the whole quantity, to the return
                // selection of row pos. It updates the row's count text, the matching entry in
                // returnSaleList and the running total.
                final SaleFlow sale = billReturnList.get(pos);
                final TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
                final TextView tv_money = (TextView) convertView
                        .findViewById(R.id.tv_money);
                // The running total is kept only as the text of tv_money and is re-parsed on every
                // press; unparsable text counts as 0.
                Double returnMoney = getReturnMoney(tv_money);
                //退单数量
                double selectNum = getSelectNum(tvNum);
                //可退单数量
                double canReturnQty = Math.abs(sale.Qty) - Math.abs(sale.ReturnQty);
                // The count is compared after rounding to two decimals against |Qty| −
                // |ReturnQty|. For example, 3 sold with 1 already returned allows at most 2.
                if (Math.abs(ExtFunc.round(selectNum, 2)) >= ExtFunc.round(canReturnQty, 2)) {
                    Toast.makeText(mContext, "退单数量不能大于菜品数量", Toast.LENGTH_SHORT).show();
                } else {
                    // A weighted item cannot be split: the first press selects its full quantity
                    // and its full amount plus flavor and ingredient add-ons, and any further
                    // press is refused.
                    if ("Y".equals(sale.Weighted)) {
                        if (selectNum == 0) {
                            selectNum = sale.Qty;
                            tvNum.setText(String.valueOf(ExtFunc.round(selectNum, 2)));
                            //如果当前菜品为称重才，包括加价配料价格
                            returnMoney += sale.Amount + sale.FlavorAddAmount + sale.IngredientAmount;
                            SaleFlow flow = new SaleFlow();
                            addReturnSale(flow, sale, 0, true);
                            dealFlavorAndIngredient(flow, sale, true);
                            returnSaleList.add(flow);
                        } else {
                            Toast.makeText(mContext, "退单数量不能大于菜品数量", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Counted items step by one unit, and the new count decides whether a
                        // return row is created or an existing one grows.
                        selectNum++;
                        tvNum.setText(String.valueOf(ExtFunc.round(selectNum, 2)));
                        // First unit for this line: create the return row. If only one unit is
                        // returnable, that unit's share of the line amount plus add-ons is added.
                        // Otherwise one unit price is added.
                        if (selectNum == 1) {//新加一条数据
                            // A new return row starts at one unit with its per-unit amount. When
                            // only one unit is returnable, the add-ons come with it; for example,
                            // Amount 20 over Qty 2 with ingredient 2 and flavor 1 adds 13.
                            SaleFlow flow1;
                            SaleFlow flow = new SaleFlow();
                            addReturnSale(flow, sale, 0, false);
                            if (canReturnQty == 1) {
                                //判断是否当前菜品全部退单 增加所有的加价包括包装的配料金额
                                returnMoney += sale.Amount / sale.Qty + sale.IngredientAmount + sale.FlavorAddAmount;
                            } else {
                                // When more than one unit can be returned, the first unit adds
                                // only its unit price; the add-ons are added once the last
                                // returnable unit is selected.
                                returnMoney += sale.Price * 1.0;
                            }
                            //judge whether need add ingredient and flavor
                            dealFlavorAndIngredient(flow, sale, canReturnQty == 1);
                            // Each package child gets its own return row holding its per-package
                            // quantity. For example, a child Qty of 4 under a package Qty of 2
                            // gives 2. When this single unit empties the line, the child's add-ons
                            // are added to the total too.
                            if (sale.PackageDetails != null && sale.PackageDetails.size() > 0) {
                                for (SaleFlow saleFlow : sale.PackageDetails) {
                                    flow1 = new SaleFlow();
                                    addReturnSale(flow1, saleFlow, sale.Qty, false);
                                    dealFlavorAndIngredient(flow1, saleFlow, canReturnQty == 1);
                                    if (canReturnQty == 1) {
                                        returnMoney += saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                                    }
                                    if (flow.PackageDetails == null) {
                                        flow.PackageDetails = new ArrayList<SaleFlow>();
                                    }
                                    flow.PackageDetails.add(flow1);
                                }
                            }
                            returnSaleList.add(flow);
                        } else {//数量增加，修改
                            // Finds the existing return row by flag, RowNo and ItemId and raises
                            // it by one unit, recomputing Amount as Price × Qty.
                            for (SaleFlow flow : returnSaleList) {
                                if (flow.flag == sale.flag && flow.RowNo == sale.RowNo && flow.ItemId == sale.ItemId) {
                                    flow.Qty++;
                                    flow.Amount = flow.Price * flow.Qty;
                                    returnMoney += flow.Price;
                                    // Add-ons are attached and charged only when the selected
                                    // quantity reaches everything still returnable; below that
                                    // they stay cleared.
                                    if (Math.abs(flow.Qty) == canReturnQty) {
                                        dealFlavorAndIngredient(flow, sale, true);
                                        returnMoney += flow.FlavorAddAmount + flow.IngredientAmount;
                                    } else {
                                        dealFlavorAndIngredient(flow, sale, false);
                                    }
                                }
                                if (flow.flag == sale.flag && flow.RowNo == sale.RowNo && flow.ItemId == sale.ItemId
                                        && flow.PackageDetails != null && flow.PackageDetails.size() > 0 && sale.PackageDetails != null) {
                                    // Child quantities are rescaled from n−1 packages to n
                                    // packages. For example, 2 for one package becomes 2 / 1 × 2 =
                                    // 4. At the full quantity each child, matched on flag and
                                    // ItemId, also takes its add-ons.
                                    if (Math.abs(flow.Qty) == canReturnQty) {
                                        for (SaleFlow packageSaleFlow : flow.PackageDetails) {
                                            for (SaleFlow sale1 : sale.PackageDetails) {
                                                if (sale1.flag == packageSaleFlow.flag && sale1.ItemId == packageSaleFlow.ItemId) {
                                                    dealFlavorAndIngredient(packageSaleFlow, sale1, true);
                                                    returnMoney += packageSaleFlow.FlavorAddAmount + packageSaleFlow.IngredientAmount;
                                                    packageSaleFlow.Qty = packageSaleFlow.Qty / (flow.Qty - 1) * flow.Qty;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Below the full quantity the children's add-ons stay
                                        // cleared; a false flag clears them whatever source row is
                                        // passed.
                                        for (SaleFlow saleFlow : flow.PackageDetails) {
                                            dealFlavorAndIngredient(saleFlow, sale, false);
                                            saleFlow.Qty = saleFlow.Qty / (flow.Qty - 1) * flow.Qty;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //单品合计
                    tv_money.setText(String.valueOf(ExtFunc.round(returnMoney, 2)));
                    // The adapter is refreshed so the row reflects the change.
                    billReturnAdapter.notifyDataSetChanged();
                }
            }

            // Removes one unit, or for a weighted item the whole line, from the selection of row
            // pos. It reverses the money that onAdd added and keeps returnSaleList in step.
            @Override
            public void onDec(final int pos, final View view) {
                // Reads the row's current count and the running total from their text views,
                // exactly as onAdd does.
                final SaleFlow sale = billReturnList.get(pos);
                final TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
                final TextView tv_money = (TextView) convertView
                        .findViewById(R.id.tv_money);
                double selectNum = getSelectNum(tvNum);
                Double returnMoney = getReturnMoney(tv_money);
                //可退单数量
                double canReturnQty = Math.abs(sale.Qty) - Math.abs(sale.ReturnQty);
                // A count already at or below zero is refused with a toast.
                if (selectNum <= 0) {
                    Toast.makeText(mContext, "退单数量不能小于0", Toast.LENGTH_SHORT).show();
                } else {
                    // A weighted line is dropped at once: the count goes to 0, its full amount
                    // with add-ons is subtracted, and its return row is removed by flag and RowNo.
                    if ("Y".equals(sale.Weighted)) {//如果已经等于0则不再操作
                        if (selectNum > 0) {
                            selectNum = 0;
                            tvNum.setText(String.valueOf(ExtFunc.round(selectNum, 2)));
                            tv_money.setText(String.valueOf(ExtFunc.round(returnMoney - (sale.Amount + sale.FlavorAddAmount + sale.IngredientAmount), 2)));
                            billReturnAdapter.notifyDataSetChanged();
                            for (int i = 0; i < returnSaleList.size(); i++) {
                                if (sale.flag == returnSaleList.get(i).flag && sale.RowNo == returnSaleList.get(i).RowNo) {
                                    returnSaleList.remove(i);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Counted items step down by one unit.
                        selectNum--;
                        tvNum.setText(String.valueOf(ExtFunc.round(selectNum, 2)));
                        //如果原来为全部退单，减去所有的配料加价包括包装的
                        if (ExtFunc.round(selectNum, 1) == ExtFunc.round(canReturnQty - 1, 1)) {
                            // Leaving the full selection also takes back the add-ons that were
                            // charged when it was reached, including each package child's. For
                            // example, with 3 returnable units, going from 3 to 2 subtracts Price
                            // plus all add-ons.
                            returnMoney = returnMoney - (sale.Price + sale.IngredientAmount + sale.FlavorAddAmount);
                            if (sale.PackageDetails != null && sale.PackageDetails.size() > 0) {
                                for (SaleFlow saleFlow : sale.PackageDetails) {
                                    returnMoney = returnMoney - (saleFlow.FlavorAddAmount + saleFlow.IngredientAmount);
                                }
                            }
                        } else {
                            // Below the full selection only one unit price is subtracted.
                            returnMoney = returnMoney - sale.Price;
                        }
                        billReturnAdapter.notifyDataSetChanged();
                        // At zero units the return row is removed, so goReturn never sees an empty
                        // line.
                        if (selectNum == 0) {
                            for (int i = 0; i < returnSaleList.size(); i++) {
                                if (sale.flag == returnSaleList.get(i).flag && sale.RowNo == returnSaleList.get(i).RowNo) {
                                    returnSaleList.remove(i);
                                    break;
                                }
                            }
                        } else {//数量减少，修改
                            // The matching row loses one unit, its Amount is recomputed, and its
                            // add-ons are cleared because it is no longer a full return.
                            for (SaleFlow flow : returnSaleList) {
                                if (flow.flag == sale.flag && flow.RowNo == sale.RowNo) {
                                    flow.Qty--;
                                    flow.Amount = flow.Price * flow.Qty;
                                    dealFlavorAndIngredient(flow, sale, false);
                                    if (flow.PackageDetails != null && flow.PackageDetails.size() > 0) {
                                        for (SaleFlow saleFlow : flow.PackageDetails) {
                                            dealFlavorAndIngredient(saleFlow, flow, false);
                                            // Child quantities are rescaled from n+1 packages to
                                            // n. For example, 4 for two packages becomes 4 / 2 × 1
                                            // = 2.
                                            saleFlow.Qty = saleFlow.Qty / (flow.Qty + 1) * flow.Qty;
                                        }
                                    }
                                }
                            }
                        }
                        // Writes the new running total back into tv_money, where both listeners
                        // read it.
                        tv_money.setText(String.valueOf(ExtFunc.round(returnMoney, 2)));
                    }
                }
            }
        };
        // A partial refund with nothing selected just closes the dialog; otherwise goReturn builds
        // the return from returnSaleList.
        ll_refund.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (returnSelectDialog != null && returnSelectDialog.isShowing())
                    returnSelectDialog.dismiss();
                if (returnSaleList == null || returnSaleList.size() == 0) {
                    return;
                } else {
                    goReturn(false);
                }
            }
        });
    }

    /**
     * Parses the count text with ExtFunc.parseDouble; a NumberFormatException is logged and read
     * as 0.
     */
    private double getSelectNum(TextView tvNum) {
        double num;
        try {
            num = ExtFunc.parseDouble(tvNum.getText().toString());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            num = 0;
        }
        return num;
    }

    /**
     * Double.valueOf on the total text; text that cannot be parsed is read as 0.0, which resets
     * the running total.
     */
    private double getReturnMoney(TextView tv_money) {
        Double returnMoney;
        try {
            returnMoney = Double.valueOf(tv_money.getText().toString());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            returnMoney = 0.0;
        }
        return returnMoney;
    }

    //验证授权
    private void doTransReturnLimitQuery(boolean bAllowed) {
        // Gates the refund dialog on the return-by-bill grant. Without it, a grant dialog sized to
        // 84% × 34% of the root layout asks for authorisation, and its confirm calls this method
        // again with true, which then opens the dialog.
        final int width = (int) (activity_settle_bill_detail.getWidth() * 0.84);
        final int height = (int) (activity_settle_bill_detail.getHeight() * 0.34);
        if (!bAllowed) {
            ExtFunc.grantOperation(mContext, mContext.getString(R.string.grant_title_016), 100, PosEnumOperatorGrant.ReturnByBill,
                    new DialogPosGrantCheck.OnSureListener() {
                        @Override
                        public void onSure() {
                            doTransReturnLimitQuery(true);
                        }
                    }, width, height);
        } else {
            showReturnSelectDialog();
        }
    }


    /**
     * Both lists are cleared before being refilled, because returnBill is reused for every refund
     * made from this page.
     */
    private void goReturn(boolean isAllBillReturn) {

        if (returnBill.payFlowList == null) {
            returnBill.payFlowList = new ArrayList<PayFlow>();
        }
        returnBill.payFlowList.clear();
        if (returnBill.saleFlowList == null) {
            returnBill.saleFlowList = new ArrayList<SaleFlow>();
        }
        returnBill.saleFlowList.clear();
        // Confirmation dialogs are sized from the root layout, so this relies on the layout having
        // been measured, which it has by the time a user can tap.
        final int width = (int) (activity_settle_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_settle_bill_detail.getHeight() * 0.28);
        // A partial refund first counts the pay lines that are neither small change nor odd
        // amounts; the count chooses how the money goes back.
        if (!isAllBillReturn) {
            int num = 0;
            if (mBillInfo != null && mBillInfo.payFlowList != null) {
                for (PayFlow pay : mBillInfo.payFlowList) {
                    // PayFlag is compared with the enum ordinals here and set with getValue below,
                    // so both must keep the same numbering.
                    if (pay.PayFlag != PosEnumPayFlag.SmallChange.ordinal()
                            && pay.PayFlag != PosEnumPayFlag.Odd.ordinal()) {
                        num += 1;
                    }
                }
            }
            if (num > 1) {
                // With several real payment lines, the operator confirms a single cash refund, and
                // the return then carries one cash pay line.
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "检测到该订单有多种付款方式，是否以现金的方式退回？");
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        PayFlow payFlow = new PayFlow();
                        try {
                            // The cash payment's id, currency and names come from the local
                            // payment table. An exception is logged and the refund dialog still
                            // opens with whatever lines were added.
                            Payment paymentCash = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
                            payFlow.RowNo = 0;
                            payFlow.PaymentId = paymentCash.Id;
                            payFlow.CurrencyId = paymentCash.CurrencyId;
                            payFlow.PayFlag = PosEnumPayFlag.Pay.getValue();
                            payFlow.CurrencyName = paymentCash.CurrencyName;
                            payFlow.CurrencyCode = paymentCash.CurrencyCode;
                            payFlow.PaymentCode = paymentCash.Code;
                            payFlow.PaymentName = paymentCash.Name;
                            payFlow.CurrencyRate = paymentCash.CurrencyRate;
                            for (int i = 0; i < returnSaleList.size(); i++) {
                                SaleFlow flow = returnSaleList.get(i);
                                // Each selected line adds −(|Amount| + |flavor| + |ingredient|);
                                // package lines ("1"), which take no add-ons of their own, add
                                // −|Amount| and their children's add-ons, as SaleMoney counts them.
                                // Example: Amount 10, flavor 1, ingredient 2 gives −13.
                                if ("1".equals(flow.packageType)) {
                                    // Uses the same amount rule as the existing comment above. For
                                    // example, a package line of Amount 30 whose child has
                                    // ingredient 1 gives −31.
                                    payFlow.PayAmt += Math.abs(flow.Amount) * -1;
                                } else {
                                    payFlow.PayAmt += Math.abs(flow.Amount) * -1 + Math.abs(flow.FlavorAddAmount) * -1 + Math.abs(flow.IngredientAmount) * -1;
                                }
                                if ("1".equals(flow.packageType) && flow.PackageDetails != null) {
                                    for (SaleFlow sale : flow.PackageDetails) {
                                        payFlow.PayAmt += Math.abs(sale.FlavorAddAmount) * -1 + Math.abs(sale.IngredientAmount) * -1;
                                    }
                                }
                            }
                            // The cash line and the selected return rows are added together only
                            // after the total is complete.
                            returnBill.payFlowList.add(payFlow);
                            returnBill.saleFlowList.addAll(returnSaleList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        showRefundDialog(returnBill, false);
                    }
                };
            } else if (num == 1) {
                // With exactly one real payment line, its clone is the template for the return.
                // The loop keeps the last matching line, which is the only one.
                PayFlow currentPay = new PayFlow();
                for (PayFlow pay : mBillInfo.payFlowList) {
                    if (pay.PayFlag != PosEnumPayFlag.SmallChange.ordinal()
                            && pay.PayFlag != PosEnumPayFlag.Odd.ordinal()) {
                        currentPay = pay.clone();
                    }
                }
                //非微信、支付宝、收钱吧、银行卡付款时按原付款方式退回，否则以现金退回
                if (!currentPay.PaymentCode.equals(PosEnumPayWay.WxPay.getValue()) && !currentPay.PaymentCode.equals(PosEnumPayWay.AliPay.getValue())
                        && !currentPay.PaymentCode.equals(PosEnumPayWay.SissPay.getValue()) && !currentPay.PaymentCode.equals(PosEnumPayWay.SXP_WX.getValue())
                        && !currentPay.PaymentCode.equals(PosEnumPayWay.SXP_ALI.getValue()) && !currentPay.PaymentCode.equals(PosEnumPayWay.BankCard.getValue())) {
                    // A payment that is not WeChat, Alipay, the SXP/Siss kinds or a bank card is
                    // refunded through the same payment. The clone keeps its code, card number and
                    // flags, and only PayAmt is replaced by the negative total of the selection.
                    returnBill.saleFlowList.addAll(returnSaleList);
                    currentPay.PayAmt = 0;
                    for (int i = 0; i < returnSaleList.size(); i++) {
                        SaleFlow flow = returnSaleList.get(i);
                        if ("1".equals(flow.packageType)) {
                            currentPay.PayAmt += Math.abs(flow.Amount) * -1;
                        } else {
                            currentPay.PayAmt += Math.abs(flow.Amount) * -1 + Math.abs(flow.FlavorAddAmount) * -1 + Math.abs(flow.IngredientAmount) * -1;
                        }
                        if ("1".equals(flow.packageType) && flow.PackageDetails != null) {
                            for (SaleFlow sale : flow.PackageDetails) {
                                currentPay.PayAmt += Math.abs(sale.FlavorAddAmount) * -1 + Math.abs(sale.IngredientAmount) * -1;
                            }
                        }
                    }
                    returnBill.payFlowList.add(currentPay);
                } else {
                    // Online and bank-card payments are refunded as cash for a partial return,
                    // using the same amount rule as the multi-payment case.
                    PayFlow payFlow = new PayFlow();
                    try {
                        Payment paymentCash = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
                        payFlow.RowNo = 0;
                        payFlow.PaymentId = paymentCash.Id;
                        payFlow.CurrencyId = paymentCash.CurrencyId;
                        payFlow.PayFlag = PosEnumPayFlag.Pay.getValue();
                        payFlow.CurrencyName = paymentCash.CurrencyName;
                        payFlow.CurrencyCode = paymentCash.CurrencyCode;
                        payFlow.PaymentCode = paymentCash.Code;
                        payFlow.PaymentName = paymentCash.Name;
                        payFlow.CurrencyRate = paymentCash.CurrencyRate;
                        for (int i = 0; i < returnSaleList.size(); i++) {
                            SaleFlow flow = returnSaleList.get(i);
                            if ("1".equals(flow.packageType)) {
                                payFlow.PayAmt += Math.abs(flow.Amount) * -1;
                            } else {
                                payFlow.PayAmt += Math.abs(flow.Amount) * -1 + Math.abs(flow.FlavorAddAmount) * -1 + Math.abs(flow.IngredientAmount) * -1;
                            }
                            if ("1".equals(flow.packageType) && flow.PackageDetails != null) {
                                for (SaleFlow sale : flow.PackageDetails) {
                                    payFlow.PayAmt += Math.abs(sale.FlavorAddAmount) * -1 + Math.abs(sale.IngredientAmount) * -1;
                                }
                            }
                        }
                        returnBill.payFlowList.add(payFlow);
                        returnBill.saleFlowList.addAll(returnSaleList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showRefundDialog(returnBill, false);
            } else {
                // With no real payment lines, the bill data is treated as inconsistent and no
                // refund starts.
                ShowAlertMessage.showMessageDialog(mContext, "交易信息错误，请重新进入查询");
            }
        } else {
            // A whole-bill return clones every original pay line, change included, and every
            // displayed sale row. commitBill later negates the pay amounts and skips the appended
            // child rows of type "2".
            for (PayFlow pay : mBillInfo.payFlowList) {
                returnBill.payFlowList.add(pay.clone());
            }
            for (SaleFlow flow : saleFlowList) {
                returnBill.saleFlowList.add(flow.clone());
            }
            showRefundDialog(returnBill, true);
        }
    }

    /**
     * Opens the reason dialog. Its confirm dispatches refunds for the pay lines of billInfo and
     * arranges for commitBill to run exactly once, from the last online callback or directly.
     */
    private void showRefundDialog(BillInfo billInfo, final boolean isAllBillReturn) {

        //显示退款对话框
        final int width2 = (int) (activity_settle_bill_detail.getWidth() * 0.80);
        final int height2 = (int) (activity_settle_bill_detail.getHeight() * 0.34);
        // The dialog is 80% × 34% of the root layout; the true argument is passed through to
        // RefundInputDialog unchanged.
        RefundInputDialog refundInputDialog = new RefundInputDialog(mContext, width2, height2, R.style.BottomDialog, true);
        refundInputDialog.show();

        refundInputDialog.sureListener = new RefundInputDialog.SureListener() {
            @Override
            public void sure(final String refundContent) {
                // The wait dialog stays up until the next mMessageHandler message after the
                // commit.
                waitDialog.putMessage(mContext.getString(R.string.tip_wait));
                waitDialog.show();
                String newBillNo = "";
                // The return's own bill number is the stored "LastBillNo" system value, or a new
                // one when that is empty or "null". Any failure is logged and leaves an empty
                // number.
                try {
                    newBillNo = DbSQLite.GetSysParam("LastBillNo", "");
                    if (TextUtils.isEmpty(newBillNo) || "null".equals(newBillNo)) {
                        newBillNo = ExtFunc.getNewBillNo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The flag is reset for this dispatch, so an earlier refund cannot suppress the
                // direct commit.
                hasCommit = false;
                // Pay lines are visited in order. Each WeChat, Alipay or SXP/Siss line starts its
                // own refund for its own amount and card number and records itself as the latest
                // online line; other lines need no call here.
                for (int i = 0; i < billInfo.payFlowList.size(); i++) {
                    PayFlow payFlow = billInfo.payFlowList.get(i);
                    final int j = i;
                    Log.i("--ReturnBillOperation--", payFlow.toString());
                    if (payFlow.PaymentCode.equals(PosEnumPayWay.WxPay.getValue())) {
                        WxUtil wxUtil = new WxUtil(mContext);
                        // The refund is keyed by the original PayCardNo, the line amount as text,
                        // and the new return bill number.
                        wxUtil.refund(payFlow.PayCardNo, payFlow.PayAmt + "", newBillNo);
                        final String finalNewBillNo = newBillNo;
                        hasCommit = true;
                        lastRefundLine = j;
                        wxUtil.mSureListener = new WxUtil.OnSureListener() {
                            @Override
                            public void onSure(double payAmt, String tradeNo) {
                                // The bill is committed only from the confirm callback that
                                // belongs to the last pay line refunded online (j is that line's
                                // index). Callbacks for earlier pay lines do nothing.
                                if (j == lastRefundLine) {
                                    commitBill(finalNewBillNo, billInfo, refundContent, isAllBillReturn);
                                }
                            }
                        };

                    } else if (payFlow.PaymentCode.equals(PosEnumPayWay.AliPay.getValue())) {
                        AliUtil aliUtil = new AliUtil(mContext);
                        final String finalNewBillNo = newBillNo;
                        hasCommit = true;
                        lastRefundLine = j;
                        aliUtil.onSureListener = new AliUtil.OnSureListener() {
                            @Override
                            public void onSure(double payAmt, String tradeNo) {
                                if (j == lastRefundLine) {
                                    commitBill(finalNewBillNo, billInfo, refundContent, isAllBillReturn);
                                }
                            }
                        };
                        // Alipay goes through pay with the RETURN sell way, the original bill
                        // number and the part of PayCardNo before the first '-'.
                        aliUtil.pay("", payFlow.PayAmt, mBillInfo.BillNo, payFlow.PayCardNo.split("-")[0], PosEnumSellWay.RETURN, 0);
                    } else if (payFlow.PaymentCode.equals(PosEnumPayWay.SissPay.getValue()) || payFlow.PaymentCode.equals(PosEnumPayWay.SXP_ALI.getValue()) || payFlow.PaymentCode.equals(PosEnumPayWay.SXP_WX.getValue())) {
                        SxPayUtil sxPayUtil = new SxPayUtil(mContext);
                        final String finalNewBillNo = newBillNo;
                        // The SXP/Siss refund receives the current time as yyyy-MM-dd HH:mm:ss and
                        // the dialog selection returnSaleList.
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        String date = sDateFormat.format(new Date());
                        sxPayUtil.refund(payFlow.PayCardNo, payFlow.PayAmt + "", returnSaleList, date);
                        hasCommit = true;
                        lastRefundLine = j;
                        sxPayUtil.mSureListener = new SxPayUtil.OnSureListener() {
                            @Override
                            public void onSure(double payamt, String tradeNo) {
                                if (j == lastRefundLine) {
                                    commitBill(finalNewBillNo, billInfo, refundContent, isAllBillReturn);
                                }
                            }
                        };
                    }
                }
                // With no online pay lines, nothing needs confirming and the return is committed
                // at once.
                if (!hasCommit) {
                    commitBill(newBillNo, billInfo, refundContent, isAllBillReturn);
                }
            }
        };
    }

    /**
     * 生成服务器所需数据结构，并开启线程提交退款至服务器
     *
     * @param billInfo 退款的账单
     */
    private void commitBill(final String currentBillNo, final BillInfo billInfo, final String returnReason, final boolean isAllBillReturn) {
        // Converts billInfo into a negative return bill and posts it to the commit API on a worker
        // thread. On Code "0" it posts 1000/200 with the reason, and mMessageHandler then takes
        // over the log, print and reload steps.
        Log.i("RefundBill", "退款原因：" + returnReason);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The shared object is changed in place; commitBillInfo and returnBill are the
                // same instance from here on.
                commitBillInfo = billInfo;
                commitBillInfo.BillNo = currentBillNo;
                commitBillInfo.returnReason = returnReason;
                // The return points back to the source bill through hexSourceBillId = the original
                // hexId, and takes the new bill number, the RETURN sell way and the current
                // operator.
                commitBillInfo.hexSourceBillId = commitBillInfo.hexId;
                commitBillInfo.SaleWay = PosEnumSellWay.RETURN;
                commitBillInfo.OperatorCode = mAppcts.OperatorCode;
                // The date and time parts, taken in the GMT+08:00 zone, are joined with a space.
                String[] date = DateUtil.nowOfCalendarTimeZone("GMT+08:00");
                commitBillInfo.OperDate = date[0] + " " + date[1];
                int i;
                double saleMoney = 0.0d;
                for (i = 0; i < commitBillInfo.saleFlowList.size(); i++) {
                    SaleFlow saleFlow = commitBillInfo.saleFlowList.get(i);
                    // Qty, Amount and the add-ons are forced negative and Price positive via abs,
                    // so values that are already negative stay negative and nothing flips twice.
                    commitBillInfo.saleFlowList.get(i).Qty = Math.abs(saleFlow.Qty) * -1;
                    commitBillInfo.saleFlowList.get(i).Amount = Math.abs(saleFlow.Amount) * -1;
                    commitBillInfo.saleFlowList.get(i).Price = Math.abs(saleFlow.Price);
                    commitBillInfo.saleFlowList.get(i).FlavorAddAmount = Math.abs(saleFlow.FlavorAddAmount) * -1;
                    commitBillInfo.saleFlowList.get(i).IngredientAmount = Math.abs(saleFlow.IngredientAmount) * -1;
                    // SaleMoney is the negative total of line amounts plus add-ons. Example:
                    // Amount 10, flavor 1, ingredient 2, and a package child ingredient 0.5 give
                    // −13.5. A child row ("2") that also stands in the flat list counts only
                    // through its package.
                    if (!"2".equals(saleFlow.packageType))
                        saleMoney += Math.abs(saleFlow.Amount) * -1 + Math.abs(saleFlow.FlavorAddAmount) * -1 + Math.abs(saleFlow.IngredientAmount) * -1;
                    // Package children get the same sign rules, and their add-ons count toward
                    // SaleMoney because the package line's own total excludes them.
                    if (saleFlow.PackageDetails != null && saleFlow.PackageDetails.size() > 0) {
                        for (SaleFlow flow : saleFlow.PackageDetails) {
                            flow.IngredientAmount = Math.abs(flow.IngredientAmount) * -1;
                            flow.FlavorAddAmount = Math.abs(flow.FlavorAddAmount) * -1;
                            flow.Qty = Math.abs(flow.Qty) * -1;
                            flow.Price = Math.abs(flow.Price);
                            flow.Amount = Math.abs(flow.Amount) * -1;
                            saleMoney += flow.IngredientAmount + flow.FlavorAddAmount;
                        }
                    }
                }
                // The server receives the recomputed negative total rather than the original
                // SaleMoney.
                commitBillInfo.SaleMoney = saleMoney;
                //整单退款时，付款金额取反
                if (isAllBillReturn) {
                    // Whole-bill pay lines are clones of the originals, so flipping turns a
                    // payment of 50 into −50. Partial-return lines were built negative already, so
                    // they are left alone.
                    for (PayFlow pay : commitBillInfo.payFlowList) {
                        pay.PayAmt *= -1;
                    }
                }

                // The request holds the app and session fields from CloudUtil, plus a "Bill"
                // object with header, SaleFlows and PayFlows.
                JSONObject param = new JSONObject();
                JSONObject billObject = new JSONObject();
                JSONArray saleFlowArray = new JSONArray();
                JSONArray payFlowArray = new JSONArray();
                int payFlowSize;
                try {
                    JSONObject payFlowObject;
                    JSONObject saleFlowObject;
                    SaleFlow saleFlow;
                    param.put("AppName", mUtil.AppName());
                    param.put("PKV", mUtil.PKV());
                    param.put("TenantCode", mUtil.RequestTenantCode());
                    param.put("SessionKey", mUtil.RequestSessionKey());
                    billObject.put("BillNo", commitBillInfo.BillNo);
                    billObject.put("HexSourceBillId", commitBillInfo.hexSourceBillId);
                    billObject.put("HexId", commitBillInfo.hexId);
                    billObject.put("ClientCode", DbSQLite.GetSysParam("ClientCode", ""));
                    billObject.put("SaleWay", commitBillInfo.SaleWay.ordinal());
                    billObject.put("SaleMoney", commitBillInfo.SaleMoney);
                    billObject.put("HexMemberId", commitBillInfo.MemberInfo.hexMemberId);
                    billObject.put("MemberCode", commitBillInfo.MemberInfo.MemberCode);
                    billObject.put("CardNo", commitBillInfo.CardNo);
                    billObject.put("RemainScore", commitBillInfo.MemberInfo.remainScore);
                    billObject.put("SavingRemainAmt", commitBillInfo.MemberInfo.remainValue);
                    billObject.put("IsTakeAway", commitBillInfo.IsTakeAway);
                    billObject.put("OperatorCode", commitBillInfo.OperatorCode);
                    billObject.put("OperDate", commitBillInfo.OperDate);
                    billObject.put("Memo", commitBillInfo.memo);
                    billObject.put("SaleStatus", commitBillInfo.saleStatus);
                    billObject.put("ReturnReason", commitBillInfo.returnReason);
                    billObject.put("CustNum", commitBillInfo.custNum);


                    // One JSON object is built per sale row. Rows of type "2" reach the continue
                    // below and are never put into the array, so children travel only inside their
                    // package's PackageDetails.
                    for (i = 0; i < commitBillInfo.saleFlowList.size(); i++) {
                        saleFlowObject = new JSONObject();
                        saleFlow = commitBillInfo.saleFlowList.get(i);
                        saleFlowObject.put("HexId", saleFlow.hexId);
                        saleFlowObject.put("RowNo", saleFlow.RowNo);
                        saleFlowObject.put("HexItemId", saleFlow.hexItemId);
                        saleFlowObject.put("OriginalPrice", saleFlow.OriginalPrice);
                        saleFlowObject.put("Price", saleFlow.Price);
                        saleFlowObject.put("Qty", saleFlow.Qty);
                        saleFlowObject.put("ReturnQty", saleFlow.ReturnQty);
                        saleFlowObject.put("FlavorAddAmount", saleFlow.FlavorAddAmount);
                        JSONArray flavorsArray = new JSONArray();
                        if (saleFlow.FlavorList != null && saleFlow.FlavorList.size() > 0) {
                            JSONObject f;
                            for (Flavors flavors : saleFlow.FlavorList) {
                                f = new JSONObject();
                                f.put("HexId", Long.toHexString(flavors.Id));
                                f.put("Name", flavors.Name);
                                f.put("Price", flavors.price);
                                flavorsArray.put(f);
                            }
                        }
                        // JSONObject.put with a null value removes the key, so lines without
                        // flavors carry no FlavorList key at all.
                        if (flavorsArray.length() == 0) {
                            saleFlowObject.put("FlavorList", null);
                        } else {
                            saleFlowObject.put("FlavorList", flavorsArray);
                        }
                        saleFlowObject.put("PackageItemId", saleFlow.packageItemId);
                        saleFlowObject.put("Amount", saleFlow.Amount);
                        saleFlowObject.put("DiscountType", saleFlow.DiscountType.ordinal());
                        saleFlowObject.put("ItemSaleType", saleFlow.packageType);
                        saleFlowObject.put("ItemCode", saleFlow.ItemCode);
                        saleFlowObject.put("ItemName", saleFlow.ItemName);
                        saleFlowObject.put("CategoryId", saleFlow.CategoryId);
                        saleFlowObject.put("IngredientAmount", saleFlow.IngredientAmount);
                        saleFlowObject.put("SaleFlowIngredient", saleFlow.ingredient);
                        saleFlowObject.put("ItemSpecName", saleFlow.itemSpecName);
                        saleFlowObject.put("Flag", saleFlow.flag);
                        // A package row serialises each child through setSaleFlowObject into
                        // "PackageDetails". Afterwards the in-memory row is left with an empty
                        // child list.
                        if ("1".equals(saleFlow.packageType)) {
                            JSONArray packageDetailArray = new JSONArray();
                            JSONObject saleFlowObject2;
                            ArrayList<SaleFlow> PackageDetailList = new ArrayList<SaleFlow>();
                            saleFlow = commitBillInfo.saleFlowList.get(i);
                            for (SaleFlow saleFlow2 : saleFlow.PackageDetails) {
                                saleFlowObject2 = setSaleFlowObject(saleFlow2);
                                packageDetailArray.put(saleFlowObject2);
                            }
                            saleFlowObject.put("PackageDetails", packageDetailArray);
                            commitBillInfo.saleFlowList.get(i).PackageDetails = PackageDetailList;
                        } else if ("2".equals(saleFlow.packageType)) {
                            continue;
                        }
                        saleFlowArray.put(saleFlowObject);
                    }
                    // The type "2" rows are removed from commitBillInfo, so the refund log and the
                    // return receipt see only top-level rows.
                    ArrayList<SaleFlow> tempSaleFlowList = new ArrayList<SaleFlow>();
                    for (i = 0; i < commitBillInfo.saleFlowList.size(); i++) {
                        SaleFlow saleFlow1 = commitBillInfo.saleFlowList.get(i);
                        if (!"2".equals(saleFlow1.packageType)) {
                            tempSaleFlowList.add(saleFlow1);
                        }
                    }
                    commitBillInfo.saleFlowList.clear();
                    commitBillInfo.saleFlowList.addAll(tempSaleFlowList);

                    billObject.put("SaleFlows", saleFlowArray);


                    // Each pay line is written with its negative amount. The later "PaymentCode"
                    // put replaces the earlier one, so the key carries the code string while the
                    // id goes under "PaymentId".
                    payFlowSize = commitBillInfo.payFlowList.size();
                    for (i = 0; i < payFlowSize; i++) {
                        payFlowObject = new JSONObject();
                        PayFlow payFlow = commitBillInfo.payFlowList.get(i);

                        payFlowObject.put("RowNo", payFlow.RowNo);
                        payFlowObject.put("PayFlag", payFlow.PayFlag);
                        payFlowObject.put("PaymentCode", payFlow.PaymentId);
                        payFlowObject.put("CurrencyId", payFlow.CurrencyId);
                        payFlowObject.put("CurrencyRate", payFlow.CurrencyRate);
                        payFlowObject.put("PayAmt", payFlow.PayAmt);
                        payFlowObject.put("PayCardNo", payFlow.PayCardNo);
                        payFlowObject.put("PayScore", payFlow.payScore);
                        payFlowObject.put("PaymentCode", payFlow.PaymentCode);
                        payFlowObject.put("PaymentName", payFlow.PaymentName);
                        payFlowObject.put("CurrencyName", payFlow.CurrencyName);
                        payFlowObject.put("PaymentId", payFlow.PaymentId);
                        payFlowArray.put(payFlowObject);
                    }
                    billObject.put("PayFlows", payFlowArray);
                    param.put("Bill", billObject);
                    // The handler and the 1 are handed to HttpHelper along with the request. Only
                    // a non-null response whose "Code" is "0" posts the success message from this
                    // method.
                    JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientbill/commit",
                            param, mMessageHandler, 1);
                    Log.i("RefundBill", "===jsonResponse = " + jsonResponse);
                    if (jsonResponse != null) {
                        String code = jsonResponse.getString("Code");
                        if ("0".equals(code)) {
                            Log.i("RefundBill", "退款成功");
                            Message msg = Message.obtain();
                            msg.arg1 = 200;
                            msg.obj = returnReason;
                            msg.what = 1000;
                            mMessageHandler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Serialises one package child with the line fields the server takes for children. Unlike
     * top-level rows, it writes no ReturnQty, ItemSpecName, Flag or nested details, and an empty
     * flavor list drops the FlavorList key.
     */
    private JSONObject setSaleFlowObject(final SaleFlow saleFlow) throws JSONException {
        JSONObject saleFlowObject = new JSONObject();
        saleFlowObject.put("HexId", saleFlow.hexId);
        saleFlowObject.put("RowNo", saleFlow.RowNo);
        saleFlowObject.put("HexItemId", saleFlow.hexItemId);
        saleFlowObject.put("OriginalPrice", saleFlow.OriginalPrice);
        saleFlowObject.put("Price", saleFlow.Price);
        saleFlowObject.put("Qty", saleFlow.Qty);

        saleFlowObject.put("FlavorAddAmount", saleFlow.FlavorAddAmount);
        JSONArray flavorsArray = new JSONArray();
        if (saleFlow.FlavorList != null && saleFlow.FlavorList.size() > 0) {
            JSONObject f;
            for (Flavors flavors : saleFlow.FlavorList) {
                f = new JSONObject();
                f.put("HexId", Long.toHexString(flavors.Id));
                f.put("Name", flavors.Name);
                f.put("Price", flavors.price);
                flavorsArray.put(f);
            }
        }
        if (flavorsArray.length() == 0) {
            saleFlowObject.put("FlavorList", null);
        } else {
            saleFlowObject.put("FlavorList", flavorsArray);
        }

        saleFlowObject.put("PackageItemId", saleFlow.packageItemId);
        saleFlowObject.put("Amount", saleFlow.Amount);
        saleFlowObject.put("DiscountType", saleFlow.DiscountType.ordinal());

        saleFlowObject.put("ItemSaleType", saleFlow.packageType);
        saleFlowObject.put("ItemCode", saleFlow.ItemCode);
        saleFlowObject.put("ItemName", saleFlow.ItemName);
        saleFlowObject.put("CategoryId", saleFlow.CategoryId);
        saleFlowObject.put("IngredientAmount", saleFlow.IngredientAmount);
        saleFlowObject.put("SaleFlowIngredient", saleFlow.ingredient);

        return saleFlowObject;
    }

    // 获取订单详单
    private void queryBillDetail(final String billNo) {
        // Fetches the bill by number on a worker thread and builds a BillInfo plus its sale, pay
        // and return-history lists. A blank number does nothing, and any exception while parsing
        // posts 1002, which closes the page.
        if (!TextUtils.isEmpty(billNo)) {
            waitDialog.putMessage(getResources().getString(
                    R.string.search_and_wait));
            waitDialog.show();
            new Thread() {
                public void run() {

                    try {
                        JSONObject param = HttpHelper.getPostJson();
                        param.put("BillNo", billNo);
                        // Only a response with Code 0 is parsed. A null or non-zero response posts
                        // nothing from here, so the wait dialog then depends on HttpHelper's own
                        // use of the handler.
                        JSONObject result = HttpHelper.RequestWithReturn(mContext, "api/clientbill/query", param, mMessageHandler, 1);
                        if (result != null) {
                            int code = result.getInt("Code");
                            if (code == 0) {
                                JSONObject billObject = result.optJSONObject("Bill");
                                BillInfo bill = new BillInfo();
                                bill.hexId = billObject.optString("HexId");
                                bill.BillNo = billObject.optString("BillNo");
                                // SaleWay and SaleMoney are parsed strictly from text, so a
                                // missing or non-numeric value throws and ends in the 1002 path.
                                bill.SaleWay = PosEnumSellWay.getEnum(Integer.parseInt(billObject.optString("SaleWay")));
                                bill.SaleMoney = Double.parseDouble(billObject.optString("SaleMoney"));
                                Member memberInfo = new Member();
                                memberInfo.hexMemberId = billObject.optString("HexMemberId");
                                // The numeric member id is derived from its hex string; the
                                // display code treats 0 as no member.
                                memberInfo.MemberId = ExtFunc.hexStr2Int(memberInfo.hexMemberId);
                                memberInfo.MemberCode = billObject.optString("MemberCode");
                                // RemainScore goes through Integer.parseInt, so a missing score
                                // also ends the load through the catch.
                                memberInfo.remainScore = Integer.parseInt(billObject.optString("RemainScore"));
                                memberInfo.remainValue = billObject.optString("SavingRemainAmt");
                                memberInfo.CategoryName = billObject.optString("MemberCategoryName");
                                memberInfo.DiscountRate = (short) billObject.optInt("DiscountRate");
                                bill.MemberInfo = memberInfo;
                                bill.CardNo = billObject.optString("CardNo");
                                bill.IsTakeAway = billObject.optBoolean("IsTakeAway");
                                bill.OperatorCode = billObject.optString("OperatorCode");
                                bill.OperDate = billObject.optString("OperDate");
                                bill.memo = billObject.optString("Memo");
                                bill.saleStatus = billObject.optInt("SaleStatus");
                                bill.returnReason = billObject.optString("ReturnReason");
                                // CustNum that is empty or the text "null" becomes 0 instead of
                                // throwing.
                                String num = billObject.optString("CustNum");
                                if ("null".equals(num) || TextUtils.isEmpty(num)) {
                                    bill.custNum = 0;
                                } else {
                                    bill.custNum = Integer.parseInt(num);
                                }
                                int j;
                                // SaleFlows
                                JSONArray saleFlowArray = billObject.optJSONArray("SaleFlows");
                                // Each line's hex item id is converted to ItemId, which is used
                                // both to match return rows and to look up the local item.
                                JSONObject saleFlowObject;
                                List<SaleFlow> saleFlows = new ArrayList<SaleFlow>();
                                bill.saleFlowList = new ArrayList<SaleFlow>();
                                SaleFlow saleFlow;
                                for (j = 0; j < saleFlowArray.length(); j++) {
                                    saleFlow = new SaleFlow();
                                    saleFlowObject = saleFlowArray.optJSONObject(j);
                                    saleFlow.RowNo = saleFlowObject.optInt("RowNo");
                                    saleFlow.hexId = saleFlowObject.optString("HexId");
                                    saleFlow.hexItemId = saleFlowObject.optString("HexItemId");
                                    saleFlow.ItemId = ExtFunc.hexStr2Int(saleFlow.hexItemId);
                                    saleFlow.OriginalPrice = saleFlowObject.optDouble("OriginalPrice");
                                    saleFlow.Price = saleFlowObject.optDouble("Price");
                                    saleFlow.Qty = saleFlowObject.optDouble("Qty");
                                    saleFlow.FlavorAddAmount = saleFlowObject.optDouble("FlavorAddAmount");
                                    saleFlow.Amount = saleFlowObject.optDouble("Amount");
                                    // DiscountType is picked by ordinal index, so an index past
                                    // the enum's length throws and ends in the 1002 path.
                                    saleFlow.DiscountType = PosEnumDiscountType
                                            .values()[saleFlowObject
                                            .optInt("DiscountType")];
                                    saleFlow.ReturnQty = saleFlowObject.optDouble("ReturnQty");
                                    saleFlow.packageType = saleFlowObject.optString("ItemSaleType");
                                    saleFlow.packageItemId = saleFlowObject.optLong("PackageItemId");
                                    saleFlow.itemSpecName = saleFlowObject.optString("ItemSpecName");
                                    saleFlow.ingredient = saleFlowObject.optString("SaleFlowIngredient");
                                    saleFlow.IngredientAmount = saleFlowObject.optDouble("IngredientAmount");
                                    saleFlow.flag = saleFlowObject.optLong("Flag");
                                    // The Weighted flag is not in the response; it is read from
                                    // the local item table and decides whether the refund dialog
                                    // returns the line whole.
                                    if (saleFlow.ItemId != 0) {
                                        Item item = DbSQLite.getItem(saleFlow.ItemId);
                                        saleFlow.Weighted = item.Weighted;
                                    }
                                    // FlavorList
                                    JSONArray flavorArray = saleFlowObject.optJSONArray("FlavorList");
                                    // Flavors are read with name and price only; their ids are not
                                    // kept, so a later commit writes the hex form of Flavors.Id's
                                    // default value.
                                    saleFlow.FlavorAddAmount = saleFlowObject.optDouble("FlavorAddAmount");
                                    if (flavorArray != null) {
                                        saleFlow.FlavorList = new ArrayList<Flavors>();
                                        JSONObject flavorObject;
                                        Flavors flavor;
                                        for (int k = 0; k < flavorArray.length(); k++) {
                                            flavor = new Flavors();
                                            flavorObject = flavorArray.optJSONObject(k);
                                            flavor.Name = flavorObject.optString("Name");
                                            flavor.price = flavorObject.optDouble("Price");
                                            saleFlow.FlavorList.add(flavor);
                                        }
                                    }

                                    saleFlow.ItemCode = saleFlowObject.optString("ItemCode");
                                    saleFlow.ItemName = saleFlowObject.optString("ItemName");
                                    saleFlow.CategoryId = saleFlowObject.optLong("CategoryId");
                                    // DiscountPrice is read only for discounted lines; others keep
                                    // the SaleFlow default.
                                    if (saleFlow.DiscountType.getValue() != 0)
                                        saleFlow.DiscountPrice = saleFlowObject.optDouble("DiscountPrice");
                                    saleFlows.add(saleFlow);
                                }
                                bill.saleFlowList.addAll(saleFlows);
                                JSONArray payFlowArray = billObject.optJSONArray("PayFlows");
                                bill.payFlowList = new ArrayList<PayFlow>();
                                JSONObject payFlowObject;
                                PayFlow payFlow;
                                for (j = 0; j < payFlowArray.length(); j++) {
                                    payFlow = new PayFlow();
                                    payFlowObject = payFlowArray.optJSONObject(j);
                                    payFlow.RowNo = payFlowObject.optInt("RowNo");
                                    payFlow.PayFlag = payFlowObject.optInt("PayFlag");
                                    payFlow.PaymentId = payFlowObject.optLong("PaymentId");
                                    payFlow.CurrencyId = payFlowObject.optLong("CurrencyId");
                                    payFlow.CurrencyRate = payFlowObject.optDouble("CurrencyRate");
                                    payFlow.PayAmt = payFlowObject.optDouble("PayAmt");
                                    payFlow.PayCardNo = payFlowObject.optString("PayCardNo");
                                    payFlow.payScore = payFlowObject.optInt("PayScore");
                                    payFlow.PaymentCode = payFlowObject.optString("PaymentCode");
                                    payFlow.PaymentName = payFlowObject.optString("PaymentName");
                                    payFlow.CurrencyName = payFlowObject.optString("CurrencyName");
                                    bill.payFlowList.add(payFlow);
                                }
                                //ReturnBillInfos
                                JSONArray returnBillArray = billObject.optJSONArray("ReturnBillInfos");
                                // The history list is refilled only when the response carries the
                                // array, so a response without it leaves earlier records in place.
                                if (returnBillArray != null) {
                                    returnBillInfos.clear();
                                    ReturnBillInfo returnBillInfo;
                                    JSONObject returnBillObject;
                                    for (j = 0; j < returnBillArray.length(); j++) {
                                        returnBillInfo = new ReturnBillInfo();
                                        returnBillObject = returnBillArray.optJSONObject(j);
                                        returnBillInfo.Amt = returnBillObject.optDouble("Amt");
                                        returnBillInfo.ItemName = returnBillObject.optString("ItemName");
                                        returnBillInfo.OperatorCode = returnBillObject.optString("OperCode");
                                        returnBillInfo.OperDate = returnBillObject.optString("OperDate");
                                        returnBillInfo.Qty = returnBillObject.optDouble("Qty");
                                        returnBillInfo.Reason = returnBillObject.optString("Reason");
                                        returnBillInfos.add(returnBillInfo);
                                    }
                                }

                                // The finished bill goes to the main thread, which alone updates
                                // views and mBillInfo.
                                Message msg = new Message();
                                msg.what = 1000;
                                msg.arg1 = 0;
                                msg.obj = bill;
                                mMessageHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure closes the page, and the caller receives this message as
                        // "ResultMsg".
                        Message msg = new Message();
                        msg.what = 1002;
                        msg.obj = "订单数据异常，请重新进入查询";
                        mMessageHandler.sendMessage(msg);
                    }

                }

            }.start();
        }
    }

    /**
     * Reprints the original bill on a worker thread with the printer chosen by printerType, then
     * posts PRINT_SUCCESS_AGAIN or PRINT_FAILURE_AGAIN.
     */
    private void billPrintAgain() {
        waitDialog.putMessage("正在打印，请稍候...");
        waitDialog.show();
        final Printer prn = new Printer(mContext, false);
        final Thread billPrintThread = new Thread() {
            public void run() {
                try {
                    Message msg = mMessageHandler.obtainMessage();
                    boolean printReturn = false;
                    StringBuilder errMessage = new StringBuilder();
                    if (printerType == 2 || printerType == 800) {
                        // A missing or idle Bluetooth link is reconnected, then polled every 100
                        // ms for up to 50 tries (about 5 seconds). If it is still not connected,
                        // the reprint is reported as failed without printing.
                        if (blueComm == null || blueComm.getState() == BluetoothCommunication.STATE_NONE) {
                            connectBluetoothPrinterHandler();
                        }
                        // 等待连接 最长等待5秒
                        for (int i = 0; i < 50; i++) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (blueComm.getState() == BluetoothCommunication.STATE_CONNECTED) {
                                break;
                            }
                        }
                        if (blueComm.getState() != BluetoothCommunication.STATE_CONNECTED) {
                            msg.what = PRINT_FAILURE_AGAIN;
                            mMessageHandler.sendMessage(msg);
                            return;
                        }
                        // The reprint passes the original bill, the folded saleFlowList and the
                        // original pay lines; its flag pair is the reverse of the one used for the
                        // return receipt.
                        printReturn = prn.printBill(mContext, blueComm, mBillInfo.SaleMoney, false, true,
                                mBillInfo, saleFlowList, mBillInfo.payFlowList, errMessage, false, false, false, mMessageHandler);
                    } else if (printerType == 1) {

                        printReturn = prn.printBill(mContext, null, mBillInfo.SaleMoney, false, true,
                                mBillInfo, saleFlowList, mBillInfo.payFlowList, errMessage, false, false, false, mMessageHandler);
                    } else if (printerType == 900) {
                        // The NewLand path is asked to show its reprint marker.
                        printReturn = NewLandPrint(mBillInfo, saleFlowList, mBillInfo.payFlowList, errMessage, true);
                    }
                    // The error text collected by the printer call goes into the failure message,
                    // and its handler opens a retry dialog.
                    if (!printReturn) {
                        Message msg2 = mMessageHandler.obtainMessage();
                        msg2.what = PRINT_FAILURE_AGAIN;
                        msg2.obj = "打印失败\n" + errMessage.toString();
                        mMessageHandler.sendMessage(msg2);
                    } else {
                        Message msg2 = mMessageHandler.obtainMessage();
                        msg2.what = PRINT_SUCCESS_AGAIN;
                        msg2.obj = "打印成功";
                        mMessageHandler.sendMessage(msg2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        billPrintThread.start();
    }

    // 重打印失败时再次弹出确认对话框
    private void printFailure() {
        // Asks whether to retry a failed reprint; confirming simply starts billPrintAgain again,
        // so retries can repeat without limit.
        final int width = (int) (activity_settle_bill_detail.getWidth() * 0.76);
        final int height = (int) (activity_settle_bill_detail.getHeight() * 0.26);
        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "重打印失败\n是否重新打印");
        confirmDialog.show();
        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
            @Override
            public void sure() {
                billPrintAgain();
            }
        };
    }

    /**
     * Prints through the NewLand printer and returns true only if initialisation succeeds, the
     * status text does not report paper out, and printBill does not throw. Each failure appends
     * its reason to errMessage.
     */
    private boolean NewLandPrint(BillInfo bill, ArrayList<SaleFlow> saleFlowList, ArrayList<PayFlow> payFlowList, StringBuilder errMessage, boolean isShowPrintAgain) {
        boolean z = false;
        NewLandPrinter print = new NewLandPrinter(mContext);
        try {
            print.myInitPrint();
        } catch (Exception e) {
            errMessage.append(e.getMessage());
            return z;
        }
        if (print.getStatus().contains("缺纸")) {
            errMessage.append("打印机缺纸");
        } else {
            try {
                print.showPrintAgainText = isShowPrintAgain;
                print.printBill(bill, saleFlowList, payFlowList);
                z = true;
            } catch (Exception e) {
                errMessage.append(e.getMessage());
            }
        }
        return z;
    }

    //校验打印机连接并打印退款小票
    private void checkPrinterAndPrint() {
        // Prints the return receipt for commitBillInfo on a worker thread and posts PRINT_SUCCESS
        // or PRINT_FAILURE.
        waitDialog.putMessage("正在打印退款小票，请稍候...");
        waitDialog.show();
        final Printer prn = new Printer(mContext, false);
        Thread returnBillPrint = new Thread() {
            @Override
            public void run() {
                try {
                    StringBuilder errMessage = new StringBuilder();
                    boolean printReturn = false;
                    if (printerType == 2 || printerType == 800) {
                        // The Bluetooth wait matches the reprint's 5-second poll, but here
                        // printing is attempted even if the link never reports connected.
                        if (blueComm == null || blueComm.getState() == BluetoothCommunication.STATE_NONE) {
                            connectBluetoothPrinterHandler();
                        }
                        // 等待连接 最长等待5秒
                        for (int i = 0; i < 50; i++) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (blueComm.getState() == BluetoothCommunication.STATE_CONNECTED) {
                                break;
                            }
                        }
                        // The receipt uses the negated committed bill, with package children
                        // already dropped from its sale list.
                        printReturn = prn.printBill(mContext, blueComm, commitBillInfo.SaleMoney, true, false, commitBillInfo, commitBillInfo.saleFlowList, commitBillInfo.payFlowList, errMessage, false, false, false, mMessageHandler);
                    } else if (printerType == 1) {
                        printReturn = prn.printBill(mContext, null, commitBillInfo.SaleMoney, true, false, commitBillInfo, commitBillInfo.saleFlowList, commitBillInfo.payFlowList, errMessage, false, false, false, mMessageHandler);
                    } else if (printerType == 900) {
                        printReturn = NewLandPrint(commitBillInfo, commitBillInfo.saleFlowList, commitBillInfo.payFlowList, errMessage, false);
                    }
                    if (!printReturn) {
                        Message msg2 = mMessageHandler.obtainMessage();
                        msg2.what = PRINT_FAILURE;
                        msg2.obj = "打印失败\n" + errMessage.toString();
                        mMessageHandler.sendMessage(msg2);
                    } else {
                        Message msg2 = mMessageHandler.obtainMessage();
                        msg2.what = PRINT_SUCCESS;
                        msg2.obj = "打印成功";
                        mMessageHandler.sendMessage(msg2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        returnBillPrint.start();

    }

    /**
     * Asks whether to retry a failed return receipt; confirming runs checkPrinterAndPrint again
     * for the same commitBillInfo.
     */
    private void returnBillPrintFail() {
        final int width = (int) (activity_settle_bill_detail.getWidth() * 0.76);
        final int height = (int) (activity_settle_bill_detail.getHeight() * 0.26);
        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "退款小票打印失败\n是否重新打印？");
        confirmDialog.show();
        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
            @Override
            public void sure() {
                checkPrinterAndPrint();
            }
        };
    }

    /**
     * 提交已退款菜品日志
     */
    private void commitRefundData(final String refundData) {
        // Sends one returned-item log entry per committed sale row on a worker thread. A null
        // response or a JSON error posts 1002 to mHandler, and any response posts 8.
        if (waitDialog != null) {
            waitDialog.putMessage("正在提交退菜日志，请稍候...");
            waitDialog.show();
        }
        Thread refundThread = new Thread() {
            @Override
            public void run() {

                try {
                    JSONObject param = new JSONObject();
                    param.put("AppName", mUtil.AppName());
                    param.put("PKV", mUtil.PKV());
                    param.put("TenantCode", mUtil.RequestTenantCode());
                    param.put("SessionKey", mUtil.RequestSessionKey());
                    //原销售单退款退菜信息
                    long currentTime = System.currentTimeMillis();
                    // All entries share one timestamp in yyyy-MM-dd HH:mm:ss format.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    String date = sDateFormat.format(currentTime);
                    JSONArray jsonArray = new JSONArray();

                    JSONObject object4;
                    // Each entry carries the return bill number, IsPaid "Y", the item id, price,
                    // the negative quantity from commitBill and the refund reason passed in.
                    for (SaleFlow flow : commitBillInfo.saleFlowList) {
                        object4 = new JSONObject();
                        object4.put("BillNo", commitBillInfo.BillNo);
                        object4.put("IsPaid", "Y");
                        object4.put("ItemId", flow.ItemId);
                        object4.put("OperDate", date);
                        object4.put("Price", flow.Price);
                        object4.put("Qty", flow.Qty);
                        object4.put("Reason", refundData);
                        jsonArray.put(object4);
                    }
                    param.put("Datas", jsonArray);
                    //调用服务端接口 记录退款信息
                    JSONObject refundGetResponse = HttpHelper.RequestWithReturn(mContext,
                            "api/clientlog/commitreturnitemlog", param, mHandler, 1);
                    if (refundGetResponse == null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 1002;
                        msg.obj = "提交退菜记录失败";
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 8;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error is reported the same way as a missing response, so mHandler
                    // still prints and reloads.
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    msg.obj = "提交退菜记录失败";
                    mHandler.sendMessage(msg);
                }
            }

        };
        refundThread.start();
    }

    /**
     * Folds package children under their packages, then lists them again after all rows. For
     * example, [P(flag 5), C(flag 5, "2"), X] becomes [P{C'}, X, C'].
     */
    private void changeData() {
        int size = saleFlowList.size();
        for (int i = 0; i < size; i++) {
            SaleFlow sale = saleFlowList.get(i);
            // Children are found by sharing the package's flag and carrying packageType "2". Each
            // is copied into PackageDetails and removed from the flat list, with j and size
            // stepped back so the next row is not skipped.
            if ("1".equals(sale.packageType)) {
                try {
                    if (sale.PackageDetails == null) {
                        sale.PackageDetails = new ArrayList<SaleFlow>();
                    }
                    for (int j = 0; j < size; j++) {
                        if (saleFlowList.get(j).flag == sale.flag && "2".equals(saleFlowList.get(j).packageType)) {
                            SaleFlow flow = new SaleFlow();
                            backPackageSaleFlow(flow, saleFlowList.get(j));
                            sale.PackageDetails.add(flow);
                            saleFlowList.remove(j);
                            j--;
                            size--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The loop bound grows as children are appended, but appended rows are type "2", so they
        // are never expanded again.
        for (int i = 0; i < saleFlowList.size(); i++) {
            SaleFlow flow = saleFlowList.get(i);
            if ("1".equals(flow.packageType) && flow.PackageDetails != null && flow.PackageDetails.size() > 0) {
                for (SaleFlow sale : flow.PackageDetails) {
                    saleFlowList.add(sale);
                }
            }
        }
    }

    /**
     * 加载退单必要已经数据
     */
    private void doReturnBill() {
        // Copies the loaded bill's header and member fields into returnBill on a worker thread,
        // and collects clones of its pay lines, except small change and odd amounts, into
        // returnPayList.
        Thread thread = new Thread() {
            @Override
            public void run() {

                returnBill.BillNo = mBillInfo.BillNo;
                returnBill.hexId = mBillInfo.hexId;
                returnBill.hexSourceBillId = mBillInfo.hexSourceBillId;
                returnBill.SaleWay = PosEnumSellWay.RETURN;
                returnBill.SaleMoney = mBillInfo.SaleMoney;
                returnBill.OperatorCode = mBillInfo.OperatorCode;
                returnBill.OperDate = mBillInfo.OperDate;
                returnBill.hexSourceBillId = mBillInfo.hexSourceBillId;
                returnBill.hexId = mBillInfo.hexId;
                returnBill.MemberInfo.hexMemberId = mBillInfo.MemberInfo.hexMemberId;
                returnBill.MemberInfo.MemberCode = mBillInfo.MemberInfo.MemberCode;
                returnBill.MemberInfo.remainScore = mBillInfo.MemberInfo.remainScore;
                returnBill.MemberInfo.remainValue = mBillInfo.MemberInfo.remainValue;
                returnBill.CardNo = mBillInfo.CardNo;
                returnBill.IsTakeAway = mBillInfo.IsTakeAway;
                returnBill.billType = mBillInfo.billType;
                returnBill.custNum = mBillInfo.custNum;
                returnBill.DiscountType = mBillInfo.DiscountType;
                // The pay list is created if missing, so goReturn can clear and fill it.
                if (returnBill.payFlowList == null) {
                    returnBill.payFlowList = new ArrayList<PayFlow>();
                }
                for (int i = 0; i < mBillInfo.payFlowList.size(); i++) {
                    if (mBillInfo.payFlowList.get(i).PayFlag != PosEnumPayFlag.SmallChange.ordinal()
                            && mBillInfo.payFlowList.get(i).PayFlag != PosEnumPayFlag.Odd.ordinal()) {
                        returnPayList.add(mBillInfo.payFlowList.get(i).clone());
                    }

                }

            }

        };
        thread.start();
    }

    /**
     * Makes a package-child copy of sale with every line field carried over, except that
     * DiscountType becomes None, packageType is forced to "2" and type to 0. The flavor list is
     * shared, not copied.
     */
    private void backPackageSaleFlow(SaleFlow flow, SaleFlow sale) {
        flow.Amount = sale.Amount;
        flow.BakDiscountType = sale.BakDiscountType;
        flow.BakDiscountType2 = sale.BakDiscountType2;
        flow.BakFlavorAddAmount = sale.BakFlavorAddAmount;
        flow.BakSaleMoney = sale.BakSaleMoney;
        flow.BakSaleMoney2 = sale.BakSaleMoney2;
        flow.BakSalePrice = sale.BakSalePrice;
        flow.BakSalePrice2 = sale.BakSalePrice2;
        flow.BillNo = sale.BillNo;
        flow.CategoryId = sale.CategoryId;
        flow.CurrentReturnQty = sale.CurrentReturnQty;
        flow.DataFlag = sale.DataFlag;
        flow.DiscountType = PosEnumDiscountType.None;
        flow.DeductType = sale.DeductType;
        flow.DeductValue = sale.DeductValue;
        flow.FlavorsIds = sale.FlavorsIds;
        flow.FlavorAddAmount = sale.FlavorAddAmount;
        flow.FlavorList = sale.FlavorList;
        flow.flag = sale.flag;
        flow.hexId = sale.hexId;
        flow.hexItemId = sale.hexItemId;
        flow.ItemId = sale.ItemId;
        flow.ItemCode = sale.ItemCode;
        flow.ItemName = sale.ItemName;
        flow.itemSpecName = sale.itemSpecName;
        flow.isEstimateCleared = sale.isEstimateCleared;
        flow.isLabelPrint = sale.isLabelPrint;
        flow.ischangePrice = sale.ischangePrice;
        flow.isDiscounted = sale.isDiscounted;
        flow.isFetch = sale.isFetch;
        flow.isPrint = sale.isPrint;
        flow.isPrintKitBill = sale.isPrintKitBill;
        flow.num = sale.num;
        flow.OriginalPrice = sale.OriginalPrice;
        flow.Price = sale.Price;
        flow.Pic = sale.Pic;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = "2";
        flow.position = sale.position;
        flow.Qty = sale.Qty;
        flow.ReturnQty = sale.ReturnQty;
        flow.RowNo = sale.RowNo;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = 0;
        flow.ingredient = sale.ingredient;
        flow.IngredientAmount = sale.IngredientAmount;
        flow.BakIngredientAmount = sale.BakIngredientAmount;
    }

    /**
     * Starts a return row from sale. A weighted row takes the whole Amount and Qty. Otherwise
     * amounts become per unit (Amount 30 over Qty 3 gives 10), and Qty is 1 for a top-level line
     * or sale.Qty / qty for a child (4 under a package Qty of 2 gives 2).
     */
    private void addReturnSale(SaleFlow flow, SaleFlow sale, double qty, boolean isWeight) {
        if (isWeight) {
            flow.Amount = sale.Amount;
            flow.BakSaleMoney = sale.BakSaleMoney;
            flow.BakSaleMoney2 = sale.BakSaleMoney2;
            flow.Qty = sale.Qty;
        } else {
            flow.Amount = sale.Amount / sale.Qty;
            flow.BakSaleMoney = sale.BakSaleMoney / sale.Qty;
            flow.BakSaleMoney2 = sale.BakSaleMoney2 / sale.Qty;
            if (qty > 0) {
                flow.Qty = sale.Qty / qty;
            } else {
                flow.Qty = 1;
            }
        }
        flow.BakDiscountType = sale.BakDiscountType;
        flow.BakDiscountType2 = sale.BakDiscountType2;
        flow.BakFlavorAddAmount = sale.BakFlavorAddAmount;
        flow.BakSalePrice = sale.BakSalePrice;
        flow.BakSalePrice2 = sale.BakSalePrice2;
        flow.BillNo = sale.BillNo;
        flow.CategoryId = sale.CategoryId;
        flow.CurrentReturnQty = sale.CurrentReturnQty;
        flow.DataFlag = sale.DataFlag;
        // The return row drops any discount type and starts with ReturnQty 0. Flavors and
        // ingredients are left for dealFlavorAndIngredient.
        flow.DiscountType = PosEnumDiscountType.None;
        flow.DeductType = sale.DeductType;
        flow.DeductValue = sale.DeductValue;
        flow.flag = sale.flag;
        flow.hexId = sale.hexId;
        flow.hexItemId = sale.hexItemId;
        flow.ItemId = sale.ItemId;
        flow.ItemCode = sale.ItemCode;
        flow.ItemName = sale.ItemName;
        flow.itemSpecName = sale.itemSpecName;
        flow.isEstimateCleared = sale.isEstimateCleared;
        flow.isLabelPrint = sale.isLabelPrint;
        flow.ischangePrice = sale.ischangePrice;
        flow.isDiscounted = sale.isDiscounted;
        flow.isFetch = sale.isFetch;
        flow.isPrint = sale.isPrint;
        flow.isPrintKitBill = sale.isPrintKitBill;
        flow.num = sale.num;
        flow.OriginalPrice = sale.OriginalPrice;
        flow.Price = sale.Price;
        flow.Pic = sale.Pic;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = sale.packageType;
        flow.position = sale.position;
        flow.ReturnQty = 0;
        flow.RowNo = sale.RowNo;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = sale.type;
    }

    /**
     * Gives a return row its add-ons only for a full return of the line. A partial return clears
     * the amounts, the ingredient text and the flavors, so they are charged once, with the last
     * returnable unit.
     */
    private void dealFlavorAndIngredient(SaleFlow flow, SaleFlow sale, boolean isAllReturn) {
        if (isAllReturn) {
            flow.FlavorAddAmount = sale.FlavorAddAmount;
            flow.IngredientAmount = sale.IngredientAmount;
            flow.BakIngredientAmount = sale.BakIngredientAmount;
            if (!TextUtils.isEmpty(sale.ingredient)) {
                // The ingredient text is rebuilt with each ingredient at Qty 1 and Money = Price.
                // For example, an ingredient priced 2 gets Money 2, whatever quantity it had.
                ArrayList<Ingredient> ingredients = IngredientUtils.getIngredientList(sale.ingredient);
                for (Ingredient ingredient : ingredients) {
                    ingredient.Qty = 1;
                    ingredient.Money = ingredient.Price * ingredient.Qty;
                }
                flow.ingredient = IngredientUtils.getIngredientString(ingredients);
            } else {
                flow.ingredient = sale.ingredient;
            }
            flow.FlavorsIds = sale.FlavorsIds;
            flow.FlavorList = sale.FlavorList;
        } else {
            flow.FlavorAddAmount = 0;
            flow.IngredientAmount = 0;
            flow.BakIngredientAmount = 0;
            flow.ingredient = "";
            flow.FlavorsIds = "";
            flow.FlavorList = new ArrayList<Flavors>();
        }
    }
}
