package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.ConfirmBillItemAdapter;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.CustomerNumDialog;
import com.taltetro.cloud.pos.dialog.OrderSuccessDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The view fields below are bound once in initView and stay null until then, so onCreate runs
 * initView before initData, which both reads and writes them.
 */
public class ConfirmBillActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_remark;
    private LinearLayout ll_back;
    private LinearLayout activity_confirm_bill;
    private LinearLayout ll_customer_num;
    private LinearLayout ll_member_info;
    private TextView tv_table_name;
    private TextView tv_member_name;
    private TextView tv_member_type;
    private TextView tv_discount_number;
    private TextView tv_people;
    private TextView tv_customer_number;
    private TextView tv_customer_num_text;
    private TextView tv_money_dec;
    private TextView tv_sum;
    private TextView tv_money_pay;
    private TextView tv_order_number;
    private TextView tv_waiter_number;
    private TextView tv_remark_content;
    private TextView tv_settle;
    private RelativeLayout rl_member;
    private RelativeLayout rl_account_settle;
    private ListView lv_bill;

    private Context mContext;

    private ConfirmBillItemAdapter billItemAdapter;
    private ApplicationExt mAppcxt;
    private CustomerNumDialog customerNumDialog;
    private WaitDialog waitDialog;

    /**
     * Message codes for mHandler, the member repricing handler; they share numbers with the print
     * codes below, but those are sent to the separate handler field, so the two sets never meet in
     * one switch.
     */
    private final int SALEFLOW_UPDATE_FINISH = 1000;
    private final int SALEFLOW_UPDATING = 999;
    private final int SALEFLOW_NUM_ERROR = 997;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell the
     * remark, table and member screens apart.
     */
    private final int REMARK_REQUEST_CODE = 99;
    private final int TABLE_SELECT_CODE = 100;
    private final int MEMBER_SELECT_CODE = 102;

    /**
     * Result codes for handler; the first four are posted by the kitchen print thread in
     * doKitPrint, and handler is also given to Printer.printBill, so any of these codes can arrive
     * from the printing side.
     */
    private final int PRINT_BILL_SUCCESS = 1000;
    private final int PRINT_BILL_FAILURE = 999;
    private final int PRINT_KIT_BILL_SUCCESS = 998;
    private final int PRINT_KIT_BILL_FAILURE = 997;

    /**
     * Printer one to four configuration failures; handler maps them to printSetFail positions 1 to
     * 4.
     */
    private final int PRINT_SET_FAILURE_ONE = 996;
    private final int PRINT_SET_FAILURE_TWO = 995;
    private final int PRINT_SET_FAILURE_THR = 994;
    private final int PRINT_SET_FAILURE_FOU = 993;

    /**
     * Printer one to four connection failures; handler maps them to printSetFail positions 5 to 8.
     */
    private final int PRINT_CONNECT_WRONG_ONE = 992;
    private final int PRINT_CONNECT_WRONG_TWO = 991;
    private final int PRINT_CONNECT_WRONG_THR = 990;
    private final int PRINT_CONNECT_WRONG_FOU = 989;

    /**
     * Copy of the member that was in effect at the last showMemberInfo call; while updateSaleMoney
     * runs, billInfo already holds the newly chosen member, so passing both to promotionRange
     * compares the new member state with the previous one.
     */
    private BillInfo memberBillInfo = new BillInfo();
    /**
     * Every row shown in the list: the temporary sale rows loaded in initData, premium rows
     * (packageType "3") built by addPremiums, and rows split off or added free during repricing.
     * The adapter holds this same list, so changes need notifyDataSetChanged.
     */
    private ArrayList<SaleFlow> saleFlowArrayList = new ArrayList<>();

    /**
     * Totals rebuilt from scratch by each calculateMoney call; sumMoney is what gets copied into
     * billInfo.SaleMoney after a change.
     */
    private double allOriginalPrice = 0;
    private double sumMoney = 0;
    private double saleMoney = 0;
    private double premiumMoney = 0;
    private double sumQty = 0;
    private double discountMoney;

    /**
     * Bill number, table id and the add-food flag come from the starting Intent; with no extras
     * they keep these defaults and the screen treats the order as a new one with no table.
     */
    String billNo = "";
    int tableId = 0;
    private boolean addFood = false;
    /**
     * True when the screen was opened with a non-zero TableId; in add-food mode this blocks
     * changing tables and decides whether placeAnOrder stamps the tables.
     */
    private boolean hasTable = false;

    /**
     * Tables currently bound to the order; afterTableList is a scratch list filled from the table
     * picker result and copied into tablesList by doTableStateChange.
     */
    private ArrayList<TablesInfo> tablesList = new ArrayList<>();
    private ArrayList<TablesInfo> afterTableList = new ArrayList<>();
    /**
     * billInfo is the bill being confirmed; mBillInfo is only used to reset the current bill in
     * newBillAfterSuspended.
     */
    BillInfo billInfo = new BillInfo();
    BillInfo mBillInfo = new BillInfo();
    private MemberInfo memberInfo = new MemberInfo();
    private long memberId;
    String remarkContent;
    /**
     * Set when the table picker is opened while tables are bound, telling onActivityResult to drop
     * the old premium rows before premiums for the new table are added.
     */
    private boolean hasPremiumItems = false;
    /**
     * Records whether the user chose to retry in the print failure dialog, so its dismiss listener
     * can tell a retry from a plain close.
     */
    boolean flag = false;

    /**
     * Setup runs inside one try, so an exception part way through leaves later steps undone, such
     * as the click listeners, and is only printed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_bill);

        try {
            initView();
            initData();
            clickListener();
            touchListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
        activity_confirm_bill = (LinearLayout) findViewById(R.id.activity_confirm_bill);
        ll_customer_num = (LinearLayout) findViewById(R.id.ll_customer_num);
        ll_member_info = (LinearLayout) findViewById(R.id.ll_member_info);
        tv_table_name = (TextView) findViewById(R.id.tv_table_name);
        tv_people = (TextView) findViewById(R.id.tv_people);
        tv_customer_number = (TextView) findViewById(R.id.tv_customer_number);
        tv_customer_num_text = (TextView) findViewById(R.id.tv_customer_num_text);
        tv_member_name = (TextView) findViewById(R.id.tv_member_name);
        tv_member_type = (TextView) findViewById(R.id.tv_member_type);
        tv_discount_number = (TextView) findViewById(R.id.tv_discount_number);
        tv_money_dec = (TextView) findViewById(R.id.tv_money_dec);
        tv_sum = (TextView) findViewById(R.id.tv_sum);
        tv_money_pay = (TextView) findViewById(R.id.tv_money_pay);
        tv_order_number = (TextView) findViewById(R.id.tv_order_number);
        tv_waiter_number = (TextView) findViewById(R.id.tv_waiter_number);
        tv_remark_content = (TextView) findViewById(R.id.tv_remark_content);
        tv_settle = (TextView) findViewById(R.id.tv_settle);
        rl_member = (RelativeLayout) findViewById(R.id.rl_member);
        rl_account_settle = (RelativeLayout) findViewById(R.id.rl_account_settle);
        lv_bill = (ListView) findViewById(R.id.lv_bill);
    }

    /**
     * Loads the order in a fixed order: rows first, then package links, the bill, tables and table
     * premiums, then the adapter, and only then calculateMoney, so that premium rows already sit
     * in the list when totals are first computed.
     */
    private void initData() {
        mContext = this;
        mAppcxt = (ApplicationExt) getApplicationContext();
        waitDialog = new WaitDialog(mContext);

        // Without extras billNo stays empty and tableId 0, so the table branch below is skipped.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            billNo = bundle.getString("BillNo");
            tableId = bundle.getInt("TableId");
            addFood = bundle.getBoolean("AddFood");
        }

        try {
            // Fills the shared list from the temporary sale table; linkPackageDetails must follow
            // before the adapter and calculateMoney, because both rely on PackageDetails being set
            // on package headers.
            DbSQLite.queryTemporarySaleFlow(saleFlowArrayList);
            linkPackageDetails(saleFlowArrayList);
            // The add-food flag picks the second argument to getBillInfoByBillNo, 1 when adding
            // food to a bill and 0 for a new order.
            if (addFood) {
                billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
            } else {
                billInfo = DbSQLite.getBillInfoByBillNo(billNo, 0);
            }
            if (tableId != 0) {
                // Queries the table by its id into tablesList; a table whose MainTableId is
                // non-zero belongs to a merged group, which is then queried by that main id.
                DbSQLite.getTablesByIdOrMainId(tableId, 0, tablesList);
                if (tablesList.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    if (tablesList.get(0).MainTableId != 0) {
                        DbSQLite.getTablesByIdOrMainId(0, tablesList.get(0).MainTableId, tablesList);
                        // Builds the display name as the joined names, for example tables A1 and
                        // A2 give "A1,A2"; the table whose Id equals its MainTableId is the main
                        // table, and its name becomes the bill's CardNo.
                        for (int i = 0; i < tablesList.size(); i++) {
                            builder.append(tablesList.get(i).Name);
                            if ((i + 1) != tablesList.size()) {
                                builder.append(",");
                            }
                            if(tablesList.get(i).Id == tablesList.get(i).MainTableId){
                                billInfo.CardNo = tablesList.get(i).Name;
                                // Premiums are added only for a new order, so adding food to a
                                // placed bill does not charge the table premium again.
                                if(!addFood){
                                    addTablePremiums(tablesList.get(i));
                                }
                            }
                        }
                        tv_table_name.setText(builder.toString());
                    } else {
                        // A single unmerged table is itself the main one, so its name is the
                        // CardNo.
                        billInfo.CardNo = tablesList.get(0).Name;
                        if(!addFood){
                            addTablePremiums(tablesList.get(0));
                        }
                        tv_table_name.setText(tablesList.get(0).Name);
                    }
                    // For a new order with no guest count yet, the first table's CurrentSeats is
                    // taken as the count and the label swaps from the placeholder to the number.
                    if (!addFood && billInfo.custNum <= 0) {
                        billInfo.custNum = tablesList.get(0).CurrentSeats;
                        tv_customer_number.setText(String.valueOf(billInfo.custNum));
                        tv_customer_num_text.setVisibility(View.VISIBLE);
                        tv_people.setVisibility(View.GONE);
                    }
                }
                hasTable = true;
            } else {
                hasTable = false;
            }

            // The adapter shares saleFlowArrayList, and the list height is fixed from its children
            // because the ListView sits inside another scrolling layout's measured size.
            billItemAdapter = new ConfirmBillItemAdapter(mContext, saleFlowArrayList);
            lv_bill.setAdapter(billItemAdapter);
            setListViewHeightBaseOnChildren(lv_bill);

            calculateMoney();

            tv_remark_content.setText(billInfo.memo);
            tv_order_number.setText(billNo);
            if (billInfo.custNum > 0) {
                tv_customer_number.setText(String.valueOf(billInfo.custNum));
                tv_customer_num_text.setVisibility(View.VISIBLE);
                tv_people.setVisibility(View.GONE);
            }
            // In add-food mode the new rows are added on top of the bill's stored money, for
            // example a bill at 80 with 45 of new rows becomes 125; a new order just takes
            // sumMoney.
            if (addFood) {
                double beforeMoney = billInfo.SaleMoney;
                beforeMoney += sumMoney;
                billInfo.SaleMoney = beforeMoney;
            } else {
                billInfo.SaleMoney = sumMoney;
            }
            showMemberInfo();
            tv_waiter_number.setText(billInfo.OperatorCode);
            // A return bill turns the settle button red with a refund caption; onClick uses the
            // same SaleWay check to pick the return path.
            if (billInfo.SaleWay == PosEnumSellWay.RETURN) {
                rl_account_settle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorRed2));
                tv_settle.setText("退款");
            } else {
                rl_account_settle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorOrange2));
                tv_settle.setText(mContext.getResources().getString(R.string.confirm_bill));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers this screen so that finishAllOrderActivity, called from the success dialog,
        // can close it together with the other order screens; onDestroy removes it again.
        AtyContainer.getInstance().addOrderActivity(this);
    }

    /**
     * Wires every clickable view to onClick, which switches on the view id.
     */
    private void clickListener() {
        ll_back.setOnClickListener(this);
        ll_remark.setOnClickListener(this);
        rl_account_settle.setOnClickListener(this);
        tv_table_name.setOnClickListener(this);
        ll_customer_num.setOnClickListener(this);
        rl_member.setOnClickListener(this);
    }

    /**
     * Shares the application's touch listener across the three pressable areas so they give the
     * same touch feedback.
     */
    private void touchListener() {
        rl_account_settle.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        tv_table_name.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        ll_customer_num.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * Shows the member panel when the bill has a member with a non-zero MemberId, else hides it,
     * and in both cases copies the member fields into memberBillInfo. This runs in initData and
     * again after SALEFLOW_UPDATE_FINISH, so memberBillInfo trails billInfo by one repricing.
     */
    private void showMemberInfo() {
        if (billInfo.MemberInfo != null && billInfo.MemberInfo.MemberId != 0) {
            ll_member_info.setVisibility(View.VISIBLE);
            tv_member_name.setText(billInfo.MemberInfo.MemberName);
            tv_member_type.setText(billInfo.MemberInfo.CategoryName);
            tv_discount_number.setText(String.valueOf(billInfo.MemberInfo.DiscountRate));
            memberBillInfo.MemberInfo.AccountScore = billInfo.MemberInfo.AccountScore;
            memberBillInfo.MemberInfo.Birthday = billInfo.MemberInfo.Birthday;
            memberBillInfo.MemberInfo.CategoryName = billInfo.MemberInfo.CategoryName;
            memberBillInfo.MemberInfo.CategoryCode = billInfo.MemberInfo.CategoryCode;
            memberBillInfo.MemberInfo.DiscountRate = billInfo.MemberInfo.DiscountRate;
            memberBillInfo.MemberInfo.hasPwd = billInfo.MemberInfo.hasPwd;
            memberBillInfo.MemberInfo.isSaving = billInfo.MemberInfo.isSaving;
            memberBillInfo.MemberInfo.IsCountScore = billInfo.MemberInfo.IsCountScore;
            memberBillInfo.MemberInfo.MemberCategoryId = billInfo.MemberInfo.MemberCategoryId;
            memberBillInfo.MemberInfo.MemberCode = billInfo.MemberInfo.MemberCode;
            memberBillInfo.MemberInfo.MemberName = billInfo.MemberInfo.MemberName;
            memberBillInfo.MemberInfo.MemberCardNo = billInfo.MemberInfo.MemberCardNo;
            memberBillInfo.MemberInfo.MemberId = billInfo.MemberInfo.MemberId;
            memberBillInfo.MemberInfo.MemberPhone = billInfo.MemberInfo.MemberPhone;
            memberBillInfo.MemberInfo.remainValue = billInfo.MemberInfo.remainValue;
            memberBillInfo.MemberInfo.remainScore = billInfo.MemberInfo.remainScore;
            memberBillInfo.MemberInfo.Scheme = billInfo.MemberInfo.Scheme;
            memberBillInfo.MemberInfo.Sex = billInfo.MemberInfo.Sex;
            memberBillInfo.MemberInfo.Status = billInfo.MemberInfo.Status;
        } else {
            ll_member_info.setVisibility(View.GONE);
            tv_member_name.setText(null);
            tv_member_type.setText(null);
            tv_discount_number.setText(null);
            memberBillInfo.MemberInfo.AccountScore = 0;
            memberBillInfo.MemberInfo.Birthday = "";
            memberBillInfo.MemberInfo.CategoryCode = "";
            memberBillInfo.MemberInfo.CategoryName = "";
            memberBillInfo.MemberInfo.DiscountRate = 0;
            memberBillInfo.MemberInfo.hasPwd = false;
            memberBillInfo.MemberInfo.isSaving = "N";
            memberBillInfo.MemberInfo.IsCountScore = "N";
            memberBillInfo.MemberInfo.MemberId = 0;
            memberBillInfo.MemberInfo.MemberCode = "";
            memberBillInfo.MemberInfo.MemberCategoryId = 0;
            memberBillInfo.MemberInfo.MemberCardNo = "";
            memberBillInfo.MemberInfo.MemberName = "";
            memberBillInfo.MemberInfo.MemberPhone = "";
            memberBillInfo.MemberInfo.remainValue = "";
            memberBillInfo.MemberInfo.remainScore = 0;
            memberBillInfo.MemberInfo.Scheme = "N";
            memberBillInfo.MemberInfo.Sex = "";
            memberBillInfo.MemberInfo.Status = "0";
        }
    }

    /**
     * Links each package header (packageType "1") to its details: every other row that carries the
     * same flag value. For example a header with flag 55 and two rows with flag 55 gets those two
     * rows as PackageDetails; the detail rows stay in the main list too, and each header walks the
     * whole list.
     */
    private void linkPackageDetails(ArrayList<SaleFlow> saleFlows) {
        for (int i = 0; i < saleFlows.size(); i++) {
            SaleFlow sale = saleFlows.get(i);
            if (sale.packageType != null
                    && !"2".equals(sale.packageType)
                    && sale.packageType.equals("1")
            ) {
                ArrayList<SaleFlow> saleFlows1 = new ArrayList<>();
                for (int j = 0; j < saleFlows.size(); j++) {
                    if (j != i) {
                        SaleFlow sale1 = saleFlows.get(j);
                        if (sale.flag == sale1.flag) {
                            saleFlows1.add(sale1);
                        }
                    }
                }
                sale.PackageDetails = saleFlows1;
            }
        }
    }

    /**
     * Dispatches clicks by view id. The back case closes the guest-count dialog first, because the
     * overridden finish only dismisses that dialog when it is showing and would not leave the
     * screen.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_back:
                if (customerNumDialog != null) {
                    if (customerNumDialog.isShowing()) {
                        customerNumDialog.dismiss();
                    }
                }
                finish();
                break;
            case R.id.ll_customer_num:
                selectCustomerNum();
                break;
            case R.id.ll_remark:
                Intent intent = new Intent(this, RemarkActivity.class);
                intent.putExtra("RemarkContent", billInfo.memo);
                startActivityForResult(intent, REMARK_REQUEST_CODE);
                break;
            case R.id.rl_account_settle:
                // A return bill is marked and stored by updateData, then opened in
                // SettleAccountActivity with type 1; if BillNo is empty no screen opens and this
                // screen stays up.
                if (billInfo.SaleWay == PosEnumSellWay.RETURN) {
                    updateData();
                    Intent intent1 = new Intent(this, SettleAccountActivity.class);
                    Bundle bundle2 = new Bundle();
                    if (!TextUtils.isEmpty(billInfo.BillNo)) {
                        bundle2.putInt("type", 1);
                        bundle2.putString("BillNo", billInfo.BillNo);
                        intent1.putExtras(bundle2);
                        startActivity(intent1);
                        finish();
                    }
                } else {
                    // When both CashierMode and isConnectLocalService equal "1", a dialog offers
                    // to switch this till to stand-alone; confirming writes CashierMode "0" before
                    // checkHasTable, so the order then goes ahead without the sync calls.
                    // Cancelling places no order.
                    String isConnectLocalService = DbSQLite.GetSysParam("isConnectLocalService", "0");
                    String isAsClient = DbSQLite.GetSysParam("CashierMode", "0");
                    if (isAsClient.equals("1")
                            && isConnectLocalService.equals("1")) {
                        // Dialog sizes are fractions of the root layout, for example a 1000 by 600
                        // root gives a 760 by 204 dialog.
                        int width = (int) (activity_confirm_bill.getWidth() * 0.76);
                        int height = (int) (activity_confirm_bill.getHeight() * 0.34);
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height,
                                R.style.BottomDialog, "本机和主收银的网络连接断了，" +
                                "请检查网络。由于当前数据无法同步，副收银暂不可" +
                                "下单或结账，请在主收银操作，或将本机设为单机收银\n" +
                                "是否将本机设为单机收银？");
                        confirmDialog.show();
                        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                            @Override
                            public void sure() {
                                try {
                                    DbSQLite.SetSysParam("CashierMode", "0");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                checkHasTable();
                            }
                        };
                    } else {
                        checkHasTable();
                    }
                }
                break;
            case R.id.rl_member:
                Intent intent3 = new Intent(this, MemberActivity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putBoolean("isConfirmBill", true);
                // The member screen gets the current member id, or 0 when none is set, so it can
                // mark the current choice.
                if (billInfo.MemberInfo.MemberId != 0) {
                    bundle3.putLong("memberId", billInfo.MemberInfo.MemberId);
                } else {
                    bundle3.putLong("memberId", 0);
                }
                intent3.putExtras(bundle3);
                startActivityForResult(intent3, MEMBER_SELECT_CODE);
                break;
            case R.id.tv_table_name:
                // Adding food to a bill that already had a table cannot change the table;
                // otherwise the current names go to the table picker joined by commas.
                if (addFood && hasTable) {
                    showMessageDialog("加菜情况下不允许换桌");
                } else {
                    Intent intent2 = new Intent(this, TableActivity.class);
                    Bundle bundle = new Bundle();
                    StringBuilder sb2 = new StringBuilder();
                    for (int i = 0; i < tablesList.size(); i++) {
                        sb2.append(tablesList.get(i).Name);
                        if (i + 1 != tablesList.size()) {
                            sb2.append(",");
                        }
                        // Any bound table means premium rows may exist, so the flag tells
                        // onActivityResult to clear them before adding premiums for the new
                        // choice.
                        hasPremiumItems = true;
                    }
                    bundle.putString("TableName", sb2.toString());
                    Log.v("ConfirmBill-TableName",sb2.toString());
                    intent2.putExtras(bundle);
                    startActivityForResult(intent2, TABLE_SELECT_CODE);
                }
                break;
        }
    }

    /**
     * Rebuilds every total from the list. Rows with packageType "2" and "3" are left out of the
     * first pass; premium rows are then repriced against that first-pass sum. Example: one dish
     * Qty 1, OriginalPrice 35, Amount 30, FlavorAddAmount 2 gives saleMoney 32 and originals 37; a
     * 10 percent premium adds 3.2, so the bill pays 35.2 and the discount shown is 5.
     */
    private void calculateMoney() {
        sumMoney = 0;
        allOriginalPrice = 0;
        discountMoney = 0;
        sumQty = 0;
        saleMoney = 0;
        premiumMoney = 0;
        for (SaleFlow saleFlow : saleFlowArrayList) {
            // Both tests compare the literal first, so a null packageType is counted as an
            // ordinary row here.
            if (!"3".equals(saleFlow.packageType)&& !"2".equals(saleFlow.packageType)) {

                    // A package header counts its own Amount once, plus the flavour and ingredient
                    // extras of each detail. PackageDetails is filled by linkPackageDetails.
                    if (saleFlow.PackageDetails != null) {
                        // Only the header's own Amount is taken for a package; details count just
                        // their extras, since their base price is inside the header Amount.
                        saleMoney += saleFlow.Amount;
                        allOriginalPrice += saleFlow.OriginalPrice * saleFlow.Qty;
                        for (SaleFlow saleFlow1 : saleFlow.PackageDetails) {
                            saleMoney += saleFlow1.FlavorAddAmount + saleFlow1.IngredientAmount;
                            allOriginalPrice += saleFlow1.FlavorAddAmount + saleFlow1.IngredientAmount;
                        }
                    } else {
                        saleMoney += saleFlow.Amount + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                        allOriginalPrice += (saleFlow.OriginalPrice * saleFlow.Qty) + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                    }
                    // Quantity counts each header or ordinary row once; detail rows never add to
                    // it.
                    sumQty += saleFlow.Qty;
            }
        }

        // packageType 为 "3" 的是桌位/区域附加费行
        for (SaleFlow saleFlow : saleFlowArrayList) {
            // Premium rows are repriced only while a table is bound, and each one uses the premium
            // found by the first table's Id.
            if ("3".equals(saleFlow.packageType)&& tablesList.size()>0) {
                TablesInfo tablesInfo = tablesList.get(0);
                try {
                    PremiumItems premiumItems = DbSQLite.getPremiumItemsById(tablesInfo.Id);
                    double premiumPrice;
                    // PremiumType 2 is a percentage of the dishes, for example 10 on a 200 sum
                    // gives 20; any other type keeps the row's existing Amount.
                    if ( premiumItems.PremiumType == 2) {
                        premiumPrice = saleMoney * premiumItems.PremiumValue / 100;
                    } else {
                        premiumPrice = saleFlow.Amount;
                    }
                    saleFlow.Amount = premiumPrice;
                    saleFlow.OriginalPrice = premiumPrice;
                    allOriginalPrice += premiumPrice;
                    premiumMoney += premiumPrice;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The discount is what the originals would have cost minus what is charged; rounding to
        // two places is applied only to the displayed values.
        sumMoney = saleMoney + premiumMoney;
        discountMoney = allOriginalPrice - sumMoney;
        tv_sum.setText(String.valueOf(ExtFunc.round(sumQty, 2)));
        tv_money_pay.setText(String.valueOf(ExtFunc.round(sumMoney, 2)));
        tv_money_dec.setText(String.valueOf(ExtFunc.round(discountMoney, 2)));
    }

    /**
     * Asks before placing a table-type order that has no table, where CardNo is empty or the
     * literal text "null"; any other bill type, or a bill with a table or card number, places the
     * order at once.
     */
    private void checkHasTable() {
        int width5 = (int) (activity_confirm_bill.getWidth() * 0.76);
        int height5 = (int) (activity_confirm_bill.getHeight() * 0.26);
        if ((tablesList.size() == 0 && (TextUtils.isEmpty(billInfo.CardNo) || "null".equals(billInfo.CardNo)))&&billInfo.billType.getValue()==PosEnumBillType.TABLE.getValue()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width5, height5,
                    R.style.BottomDialog, "该订单还未选择桌位,是否继续下单?");
            confirmDialog.show();
            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                @Override
                public void sure() {
                    placeAnOrder();
                }
            };
        } else {
            placeAnOrder();
        }
    }

    /**
     * Prints kitchen tickets on a new thread and reports back through handler. With isTotalKitBill
     * false it sends PRINT_BILL_SUCCESS or PRINT_BILL_FAILURE, and handler may then call this
     * again with true for the total ticket. If printBill throws, nothing is posted, so the wait
     * dialog shown here stays up.
     */
    private void doKitPrint(boolean isTotalKitBill) {
        if ((waitDialog != null) && (!waitDialog.isShowing())) {
            waitDialog.putMessage("正在打印，请稍候...");
            waitDialog.show();
        }
        // The Printer is built on the calling thread and only used inside the worker.
        final Printer prn = new Printer(mContext, true);
        Thread kitPrintThread = new Thread() {
            @Override
            public void run() {
                try {
                    boolean printReturn = false;
                    ArrayList<PayFlow> theArrayPayFlow = new ArrayList<>();
                    StringBuilder errMessage = new StringBuilder();

                    // An empty pay flow list is passed because nothing has been paid at ordering
                    // time; errMessage collects the printer's reason and is appended to the
                    // failure text.
                    printReturn = prn.printBill(mContext, null,
                            billInfo.SaleMoney, false,
                            false, billInfo,
                            saleFlowArrayList, theArrayPayFlow,
                            errMessage, true, isTotalKitBill,false,handler);
                    if (!printReturn) {
                        if (isTotalKitBill) {
                            Message msg2 = handler.obtainMessage();
                            msg2.what = PRINT_KIT_BILL_FAILURE;
                            msg2.obj = "厨打总单打印失败\n" + errMessage.toString();
                            handler.sendMessage(msg2);
                        } else {
                            Message msg2 = handler.obtainMessage();
                            msg2.what = PRINT_BILL_FAILURE;
                            msg2.obj = "厨打单打印失败\n" + errMessage.toString();
                            handler.sendMessage(msg2);
                        }
                    } else {
                        if (isTotalKitBill) {
                            Message msg3 = handler.obtainMessage();
                            msg3.what = PRINT_KIT_BILL_SUCCESS;
                            msg3.obj = "打印成功";
                            handler.sendMessage(msg3);
                        } else {
                            Message msg3 = handler.obtainMessage();
                            msg3.what = PRINT_BILL_SUCCESS;
                            msg3.obj = "打印成功";
                            handler.sendMessage(msg3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        kitPrintThread.start();
    }

    /**
     * Places the order stamped with the current time. Bill and table writes run only when
     * markSaleFlow returns true; the kitchen printing decision below runs either way, and any
     * exception in the writes is printed and skipped.
     */
    private void placeAnOrder() {
        try {
            long nowTime = System.currentTimeMillis();
            if (DbSQLite.markSaleFlow(billNo, "" + nowTime)) {
                if (addFood) {

                    // In add-food mode tables are stamped only if the bill had none at start but
                    // tables were chosen since; each gets OpenDate from the same nowTime and is
                    // synced.
                    if (!hasTable && tablesList.size() > 0) {
                        billInfo.CardNo = tablesList.get(0).Name;
                        for (int i = 0; i < tablesList.size(); i++) {
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                            tablesList.get(i).OpenDate = sDateFormat.format(new Date(nowTime));
                            DbSQLite.updateTablesInfo(tablesList.get(i));
                            tableSyncOperation(tablesList.get(i));
                            if(tablesList.get(i).Id == tablesList.get(i).MainTableId){
                                billInfo.CardNo = tablesList.get(i).Name;
                            }
                        }
                    }
                    // The add-food bill is saved through updateBillInfo with true, the new rows
                    // are appended to its saleFlowList, and updateBillDataSync pushes the merged
                    // bill when CashierMode is "1".
                    billInfo.IsPrintAdvancePayBill = "N";
                    DbSQLite.updateBillInfo(billInfo, true);
                    if (billInfo.saleFlowList == null) {
                        billInfo.saleFlowList = new ArrayList<>();
                    }
                    billInfo.saleFlowList.addAll(saleFlowArrayList);

                    updateBillDataSync();

                } else {
                    // Premium rows were only built in memory by addPremiums, so a new order writes
                    // them here, stamped with this bill and with nowTime as both flag and time.
                    for (SaleFlow saleFlow : saleFlowArrayList) {
                        if("3".equals(saleFlow.packageType)){
                            saleFlow.DataFlag = 1;
                            saleFlow.BillNo = billNo;
                            saleFlow.flag = nowTime;
                            saleFlow.time = "" + nowTime;
                            DbSQLite.addSaleFlow(saleFlow);
                        }
                    }
                    // Every bound table gets the same OpenDate, for example nowTime 1700000000000
                    // in the device time zone; the main table's name ends up in CardNo, the first
                    // table's name serving when none is main.
                    if (tablesList.size() > 0) {
                        billInfo.CardNo = tablesList.get(0).Name;
                        for (int i = 0; i < tablesList.size(); i++) {
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                            tablesList.get(i).OpenDate = sDateFormat.format(new Date(nowTime));
                            DbSQLite.updateTablesInfo(tablesList.get(i));
                            tableSyncOperation(tablesList.get(i));
                            if(tablesList.get(i).Id == tablesList.get(i).MainTableId){
                                billInfo.CardNo = tablesList.get(i).Name;
                            }
                        }
                    }
                    // A new order is saved as a table bill, and getNewBillNo is called after
                    // marking so that the next order gets a fresh number.
                    billInfo.billType = PosEnumBillType.TABLE;
                    DbSQLite.markBillInfo(billInfo, "" + nowTime);
                    if (billInfo.saleFlowList == null) {
                        billInfo.saleFlowList = new ArrayList<>();
                    }
                    billInfo.saleFlowList.addAll(saleFlowArrayList);

                    ExtFunc.getNewBillNo();
                }

                // In client cashier mode the stored bill is reloaded by number and sent as an ADD;
                // this local variable shadows the field, so the memo is taken from this.billInfo.
                // The check sits after both branches, so it runs in add-food mode as well.
                if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
                    BillInfo billInfo = DbSQLite.getLocalBillInfo(billNo);
                    if (billInfo != null) {
                        billInfo.OperatorCode = mAppcxt.OperatorCode;
                        billInfo.memo = this.billInfo.memo;
                        LocalServiceData.updateOrder(billInfo, PosEnumOperType.ADD, handler);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or non-numeric KitBillPrinterType is read as 0, which skips kitchen printing.
        int printerType = 0;
        try {
            printerType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        // Any row whose printNo is not "0" needs a kitchen ticket; premium rows carry "0" so they
        // never count, and a null printNo does count.
        boolean hasPrintNo = false;
        for (SaleFlow saleFlow : saleFlowArrayList) {
            if (!"0".equals(saleFlow.printNo)) {
                hasPrintNo = true;
                break;
            }
        }
        // With nothing to print the success dialog opens at once; otherwise it opens from handler
        // after printing.
        if (printerType == 0 || !hasPrintNo) {
            showSelect(mContext.getResources().getString(R.string.suspended_bill_success));
        } else {
            doKitPrint(false);
        }
    }

    /**
     * Marks a return bill before it is settled, like placeAnOrder but without printing or sync.
     * Tables are stamped only when more than one is bound; for a single table, a new order only
     * gets that table's premium rows. Premium rows are written with DataFlag 1 and this bill's
     * number.
     */
    private void updateData() {
        try {
            String nowTime = "" + System.currentTimeMillis();
            if (DbSQLite.markSaleFlow(billNo, nowTime)) {
                if (tablesList.size() > 1) {
                    billInfo.CardNo = tablesList.get(0).Name;
                    for (int i = 0; i < tablesList.size(); i++) {
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        tablesList.get(i).OpenDate = sDateFormat.format(new Date(Long.parseLong(nowTime)));
                        DbSQLite.updateTablesInfo(tablesList.get(i));
                        tableSyncOperation(tablesList.get(i));
                        if(tablesList.get(i).Id == tablesList.get(i).MainTableId){
                            billInfo.CardNo = tablesList.get(i).Name;
                            if(!addFood){
                                addTablePremiums(tablesList.get(i));
                            }
                        }
                    }
                } else if(tablesList.size() > 0 && !addFood){
                    addTablePremiums(tablesList.get(0));
                }
                for (SaleFlow saleFlow : saleFlowArrayList) {
                    if("3".equals(saleFlow.packageType)){
                        saleFlow.DataFlag = 1;
                        saleFlow.BillNo = billNo;
                        DbSQLite.addSaleFlow(saleFlow);
                    }
                }
                billInfo.billType = PosEnumBillType.TABLE;
                DbSQLite.markBillInfo(billInfo, nowTime);
                if (billInfo.saleFlowList == null) {
                    billInfo.saleFlowList = new ArrayList<>();
                }
                billInfo.saleFlowList.addAll(saleFlowArrayList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up to two premium rows for a table: one found by the table's Id and one by its AreaId.
     * A premium is used only when its Id is above zero; if the first lookup throws, the second is
     * not tried and both keep fresh PremiumItems objects.
     */
    private void addTablePremiums(TablesInfo tablesInfo) {
        PremiumItems premiumItems1 = new PremiumItems();
        PremiumItems premiumItems2 = new PremiumItems();
        try{
            premiumItems1 = DbSQLite.getPremiumItemsById(tablesInfo.Id);
            premiumItems2 = DbSQLite.getPremiumItemsById(tablesInfo.AreaId);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(premiumItems1.Id > 0){
            addPremiums(premiumItems1);
        }
        if(premiumItems2.Id > 0){
            addPremiums(premiumItems2);
        }
    }
    /**
     * Prices one premium row. RangeType 1 with PremiumType 1 is a fixed amount, 2 a percentage of
     * saleMoney, 3 an amount per guest, for example 5 with 4 guests gives 20; RangeType 2 is a
     * fixed amount and anything else gives 0. In initData this runs before calculateMoney, so a
     * percentage premium starts from saleMoney 0 until calculateMoney reprices it.
     */
    private void addPremiums(PremiumItems premiumItems1) {
        double premiumValue = 0;
        if (premiumItems1.RangeType == 1) {
            if (premiumItems1.PremiumType == 1) {
                premiumValue = premiumItems1.PremiumValue;
            } else if (premiumItems1.PremiumType == 2) {
                premiumValue = saleMoney * premiumItems1.PremiumValue / 100;
            } else if (premiumItems1.PremiumType == 3) {
                premiumValue = ((double)billInfo.custNum) * premiumItems1.PremiumValue;
            }
        } else if (premiumItems1.RangeType == 2) {
            premiumValue = premiumItems1.PremiumValue;
        }
        // The row lives only in memory with DataFlag 0; placeAnOrder or updateData writes it.
        // packageType "3" marks it as a premium and printNo "0" keeps it out of kitchen printing.
        SaleFlow saleFlow1 = new SaleFlow();
        saleFlow1.ItemName = premiumItems1.PremiumName;
        saleFlow1.DataFlag = 0;
        saleFlow1.BillNo = billInfo.BillNo;
        saleFlow1.RowNo = saleFlowArrayList.size();
        saleFlow1.ItemId = premiumItems1.ItemId;
        saleFlow1.Price = premiumValue;
        saleFlow1.OriginalPrice = premiumValue;
        saleFlow1.Qty = 1;
        saleFlow1.Amount = premiumValue;
        saleFlow1.isDiscounted = "N";
        saleFlow1.isLabelPrint = "N";
        saleFlow1.isPrint = "1";
        saleFlow1.FlavorAddAmount = 0;
        saleFlow1.packageType = "3";
        saleFlow1.printNo="0";
        saleFlowArrayList.add(saleFlow1);
    }
    /**
     * Removes every premium row; stepping i and size back keeps the index on the row that shifted
     * into the gap, so for rows A, P, P, B both premiums go and A, B remain.
     */
    private void clearPremiums(){
        for (int i = 0, size = saleFlowArrayList.size(); i < size; i++) {
            if("3".equals(saleFlowArrayList.get(i).packageType)){
                saleFlowArrayList.remove(i);
                size--;
                i--;
            }
        }
    }
    /**
     * Shows the order success dialog and resets the current bill straight away, before the user
     * picks. Checking orders opens CheckBillActivity and leaves this screen open; going back to
     * main finishes this screen and the other registered order screens.
     */
    private void showSelect(String str) {
        int width3 = (int) (activity_confirm_bill.getWidth() * 0.76);
        int height3 = (int) (activity_confirm_bill.getHeight() * 0.26);
        final OrderSuccessDialog orderSuccessDialog = new OrderSuccessDialog(mContext, str, width3, height3);
        orderSuccessDialog.show();
        newBillAfterSuspended();
        orderSuccessDialog.selectListener = new OrderSuccessDialog.SelectListener() {
            @Override
            public void onCheckOrder() {
                if (orderSuccessDialog.isShowing()) {
                    orderSuccessDialog.dismiss();
                }
                Intent intent1 = new Intent(ConfirmBillActivity.this, CheckBillActivity.class);
                startActivity(intent1);
            }

            @Override
            public void onBackMain() {
                if (orderSuccessDialog.isShowing()) {
                    orderSuccessDialog.dismiss();
                }
                finish();
                // finishAllOrderActivity pairs with the addOrderActivity registration made in initData.
                AtyContainer.getInstance().finishAllOrderActivity();
            }
        };
    }

    /**
     * Maps a print problem position to its message: 1 to 4 are printers one to four not set up, 5
     * to 8 are failed connections to them, and any other value falls back to the printer one setup
     * message. The order itself is already placed.
     */
    private void printSetFail(int position) {
        String printMessage;
        switch (position) {
            case 1:
                printMessage = "下单成功，但检测到打印机一未正确设置，打印机一关联的菜品无法打印";
                break;
            case 2:
                printMessage = "下单成功，但检测到打印机二未正确设置，打印机二关联的菜品无法打印";
                break;
            case 3:
                printMessage = "下单成功，但检测到打印机三未正确设置，打印机三关联的菜品无法打印";
                break;
            case 4:
                printMessage = "下单成功，但检测到打印机四未正确设置，打印机四关联的菜品无法打印";
                break;
            case 5:
                printMessage = "下单成功，但检测连接打印机一失败，打印异常";
                break;
            case 6:
                printMessage = "下单成功，但检测连接打印机二失败，打印异常";
                break;
            case 7:
                printMessage = "下单成功，但检测连接打印机三失败，打印异常";
                break;
            case 8:
                printMessage = "下单成功，但检测连接打印机四失败，打印异常";
                break;
            default:
                printMessage = "下单成功，但检测到打印机一未正确设置，打印机一关联的菜品无法打印";
                break;
        }
        showSelect(printMessage);
    }

    /**
     * Offers to retry a failed kitchen print. flag is reset first; sure sets it and reprints with
     * the same isTotalKitPrint, and when the dialog is dismissed with flag still false the order
     * list opens instead.
     */
    private void printFailure(final boolean isTotalKitPrint, String msg) {
        final int width4 = (int) (activity_confirm_bill.getWidth() * 0.76);
        final int height4 = (int) (activity_confirm_bill.getHeight() * 0.26);
        ConfirmDialog confirmDialog;
        flag = false;
        if (isTotalKitPrint) {
            confirmDialog = new ConfirmDialog(mContext, width4, height4,
                    R.style.BottomDialog, "下单成功，" + msg + "\n是否重试打印？");
        } else {
            confirmDialog = new ConfirmDialog(mContext, width4, height4,
                    R.style.BottomDialog, "下单成功，" + msg + "\n是否重试打印？");
        }
        confirmDialog.show();
        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
            @Override
            public void sure() {
                flag = true;
                doKitPrint(isTotalKitPrint);
            }
        };
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!flag){
                    flag = false;
                    Intent intent1 = new Intent(ConfirmBillActivity.this, CheckBillActivity.class);
                    startActivity(intent1);
                }
            }
        });
    }


    /**
     * Frees a table: status, merge link, open date, memo and seats are reset, then the table is
     * saved and synced.
     */
    private void clearTable(TablesInfo tablesInfo) {
        tablesInfo.OpenDate = "";
        tablesInfo.Status = 0;
        tablesInfo.MainTableId = 0;
        tablesInfo.OpenDate = "";
        tablesInfo.UseStatus = 0;
        tablesInfo.Memo = "";
        tablesInfo.CurrentSeats = 0;
        try {
            DbSQLite.updateTablesInfo(tablesInfo);
            tableSyncOperation(tablesInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the guest count dialog. On input the bill is saved with the add-food flag and table
     * seats are updated: every merged table gets the number; a single table gets it when only this
     * bill sits on it, else the sum of all bills' counts there, for example 3 and 4 give 7. A
     * per-guest premium is then repriced and the total saved.
     */
    private void selectCustomerNum() {
        customerNumDialog = new CustomerNumDialog(this);
        customerNumDialog.show();
        customerNumDialog.numInputListener = new CustomerNumDialog.NumInputListener() {
            @Override
            public void numInput(int num) {
                tv_customer_number.setText(String.valueOf(num));
                tv_customer_num_text.setVisibility(View.VISIBLE);
                tv_people.setVisibility(View.GONE);
                billInfo.custNum = num;
                try {
                    if (addFood) {
                        DbSQLite.updateBillInfo(billInfo, true);
                    } else {
                        DbSQLite.updateBillInfo(billInfo, false);
                    }
                    if (tablesList.size() > 1) {
                        for (TablesInfo tablesInfo : tablesList) {
                            tablesInfo.CurrentSeats = num;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        }
                    } else if (tablesList.size() == 1) {
                        TablesInfo tablesInfo1 = tablesList.get(0);
                        ArrayList<BillInfo> billInfoArrayList = new ArrayList<>();
                        // The bill list is read from the database after this bill was saved above,
                        // so the sum already includes the new count.
                        DbSQLite.getBillInfoByCardNo(billInfoArrayList, billInfo.CardNo);
                        if (billInfoArrayList.size() == 1) {
                            tablesInfo1.CurrentSeats = num;
                            DbSQLite.updateTablesInfo(tablesInfo1);
                            tableSyncOperation(tablesInfo1);
                        } else if (billInfoArrayList.size() > 1) {
                            int sumNum = 0;
                            for (BillInfo billInfo1 : billInfoArrayList) {
                                sumNum += billInfo1.custNum;
                            }
                            tablesInfo1.CurrentSeats = sumNum;
                            DbSQLite.updateTablesInfo(tablesInfo1);
                            tableSyncOperation(tablesInfo1);
                        }

                    }
                    // The premium is looked up through the table named by CardNo; if there is none
                    // the lookup can throw, which is printed, and the per-guest repricing is
                    // skipped.
                    TablesInfo tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);
                    PremiumItems premiumItems = DbSQLite.getPremiumItemsById(tablesInfo.Id);
                    // Only PremiumType 3 depends on guests, so only then are premium rows set to
                    // value times count, for example 5 times 6 guests gives 30, and the list and
                    // totals refreshed.
                    if (premiumItems.PremiumType == 3) {
                        for (SaleFlow saleFlow : saleFlowArrayList) {
                            if ("3".equals(saleFlow.packageType)) {
                                saleFlow.Price = premiumItems.PremiumValue;
                                saleFlow.OriginalPrice = premiumItems.PremiumValue;
                                saleFlow.Amount = saleFlow.Price * num;
                            }
                        }
                        billItemAdapter.notifyDataSetChanged();
                        setListViewHeightBaseOnChildren(lv_bill);
                        calculateMoney();
                        billInfo.SaleMoney = sumMoney;
                        DbSQLite.updateBillInfo(billInfo, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Table changes reach the shared service only in client cashier mode; handler receives its
     * replies.
     */
    private void tableSyncOperation(TablesInfo tablesInfo) {
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            LocalServiceData.updateTable(tablesInfo, handler);
        }
    }

    /**
     * Remark and table results apply only on RESULT_OK; a member result applies whenever data is
     * returned, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REMARK_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    remarkContent = data.getStringExtra("RemarkContent");
                    tv_remark_content.setText(remarkContent);
                    billInfo.memo = remarkContent;
                }
                break;
            case TABLE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // The picker returns the chosen names joined by commas; CancelChangeTable true
                    // leaves tables, premiums and totals as they were.
                    String afterTableName = data.getStringExtra("TableName");
                    boolean cancelChange = data.getBooleanExtra("CancelChangeTable", false);
                    if(!TextUtils.isEmpty(afterTableName)){
                        Log.v("ConfirmBill-返回TableName",afterTableName);
                    }
                    if (!cancelChange) {
                        if (!TextUtils.isEmpty(afterTableName) && !"".equals(afterTableName)) {
                            // Each name is resolved to a table record; a name whose lookup throws
                            // is left out, so afterTableList can be shorter than the names shown.
                            String[] afterArray = afterTableName.split(",");

                            afterTableList.clear();
                            for (String aftername : afterArray) {
                                try {
                                    TablesInfo tablesInfo = DbSQLite.getTablesByTableName(aftername);
                                    afterTableList.add(tablesInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            tv_table_name.setText(afterTableName);
                        } else {
                            afterTableList.clear();
                            tv_table_name.setText(null);
                        }

                        // Order matters here: tables are rebound first, old premiums cleared,
                        // premiums for the new first table added (new orders only), then totals
                        // rebuilt and saved before afterTableList is emptied.
                        doTableStateChange();
                        if(hasPremiumItems){
                            clearPremiums();
                            hasPremiumItems = false;
                        }
                        if(afterTableList.size() > 0){
                            if(!addFood){
                                addTablePremiums(afterTableList.get(0));
                            }
                            billInfo.CardNo = afterTableList.get(0).Name;
                        }
                        calculateMoney();
                        billInfo.SaleMoney = sumMoney;
                        try{
                            DbSQLite.updateBillInfo(billInfo,false);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        billItemAdapter.notifyDataSetChanged();
                        setListViewHeightBaseOnChildren(lv_bill);
                        afterTableList.clear();
                    }
                }
                break;
            case MEMBER_SELECT_CODE:
                if (data != null) {
                    try {
                        // A missing, empty or unparseable MemberId becomes 0, which clears the
                        // member instead of applying one.
                        String id = data.getStringExtra("MemberId");
                        if(id == null || TextUtils.isEmpty(id)){
                            memberId = 0;
                        }else{
                            memberId = Long.valueOf(data.getStringExtra("MemberId"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        memberId = 0;
                    }
                    // Repricing changes the rows the list shows, so it runs on the main thread.
                    // mHandler shows the wait dialog first and redraws at the end.
                    runOnUiThread(new Runnable() {
                        // Called from onActivityResult on the main thread, so this runs at once;
                        // the UPDATING and UPDATE_FINISH messages are queued and handled in that
                        // order after repricing returns.
                        @Override
                        public void run() {

                            Message msg = new Message();
                            msg.what = SALEFLOW_UPDATING;
                            mHandler.sendMessage(msg);

                            // If the member lookup throws, the previous memberInfo object is
                            // applied instead.
                            if (memberId != 0) {
                                try {
                                    memberInfo = DbSQLite.queryMemberById(memberId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                useMember(memberInfo);
                            } else {
                                clearMember();
                            }
                        }
                    });
                }
                break;
        }
    }


    /**
     * Receives kitchen print results on the main thread. After the first ticket succeeds,
     * TotalKitPrinter "Y" chains the total kitchen ticket and keeps the wait dialog up; any other
     * value shows the success dialog. Failures offer a retry, and the setup and connection codes
     * dismiss the wait dialog and show their message.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRINT_BILL_SUCCESS:
                    String totalPrint = DbSQLite.GetSysParam("TotalKitPrinter",
                            "N");
                    if ("Y".equals(totalPrint)) {
                        doKitPrint(true);
                    } else {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        Toast.makeText(mContext, "已厨打", Toast.LENGTH_SHORT).show();
                        showSelect(mContext.getResources().getString(R.string.suspended_bill_success));
                    }
                    break;
                case PRINT_KIT_BILL_SUCCESS:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(mContext, "已厨打", Toast.LENGTH_SHORT).show();
                    showSelect(mContext.getResources().getString(R.string.suspended_bill_success));
                    break;
                case PRINT_BILL_FAILURE:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printFailure(false, msg.obj.toString());
                    break;
                case PRINT_KIT_BILL_FAILURE:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printFailure(true, msg.obj.toString());
                    break;
                case PRINT_SET_FAILURE_ONE:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(1);
                    break;
                case PRINT_SET_FAILURE_TWO:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(2);
                    break;
                case PRINT_SET_FAILURE_THR:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(3);
                    break;
                case PRINT_SET_FAILURE_FOU:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(4);
                    break;
                case PRINT_CONNECT_WRONG_ONE:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(5);
                    break;
                case PRINT_CONNECT_WRONG_TWO:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(6);
                    break;
                case PRINT_CONNECT_WRONG_THR:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(7);
                    break;
                case PRINT_CONNECT_WRONG_FOU:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    printSetFail(8);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Drives the member repricing screen state: UPDATING shows the wait dialog, UPDATE_FINISH
     * rebuilds the totals, saves the bill, refreshes the list and then copies the member into
     * memberBillInfo, and NUM_ERROR reports an empty dish list.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case SALEFLOW_UPDATING:
                    waitDialog.putMessage("正在更新会员信息，请稍候...");
                    waitDialog.show();
                    break;
                case SALEFLOW_UPDATE_FINISH:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    calculateMoney();
                    billInfo.SaleMoney = sumMoney;
                    try {
                        DbSQLite.updateBillInfo(billInfo, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    billItemAdapter.notifyDataSetChanged();
                    setListViewHeightBaseOnChildren(lv_bill);
                    // showMemberInfo comes last so memberBillInfo still held the previous member
                    // while updateSaleMoney compared promotion ranges.
                    showMemberInfo();
                    break;
                case SALEFLOW_NUM_ERROR:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog("菜品数据错误，请重新从首页进入点菜");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Drops this screen from the order screen registry made in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AtyContainer.getInstance().removeOrderActivity(this);
    }

    /**
     * While the guest count dialog is showing, finish only closes it, so a back press first closes
     * the dialog; otherwise RESULT_OK goes back to the caller with an empty intent.
     */
    @Override
    public void finish() {
        if (customerNumDialog != null && customerNumDialog.isShowing()) {
            customerNumDialog.dismiss();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            super.finish();
        }
    }

    /**
     * Stores an empty sale as the current bill, clearing the bill number, money, source bill and
     * member, so the next screen starts a new order.
     */
    public void newBillAfterSuspended() {
        try {
            mBillInfo.SaleWay = PosEnumSellWay.SALE;
            mBillInfo.BillNo = "";
            mBillInfo.SaleMoney = 0.0;
            mBillInfo.SourceBillNo = "";

            mBillInfo.MemberInfo.MemberId = 0;
            mBillInfo.MemberInfo.MemberCode = "";
            mBillInfo.MemberInfo.MemberName = "";
            mBillInfo.MemberInfo.MemberCategoryId = 0;
            mBillInfo.MemberInfo.CategoryCode = "";
            mBillInfo.MemberInfo.CategoryName = "";
            mBillInfo.MemberInfo.Scheme = "N";
            mBillInfo.MemberInfo.DiscountRate = 0;
            mBillInfo.MemberInfo.IsCountScore = "N";
            mBillInfo.MemberInfo.AccountScore = 0;

            DbSQLite.setCurrentBillInfo(mBillInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println(ex.toString());
        }
    }

    /**
     * 使用所选会员并重算菜品价格
     */
    private void useMember(MemberInfo memberInfo) {
        // Copies the member and its category into the bill's member; the discount rate, score
        // setting and scheme come from the category, not the member. updateSaleMoney then reprices
        // against it.
        billInfo.MemberInfo.AccountScore = memberInfo.AccountScore;
        billInfo.MemberInfo.Birthday = memberInfo.Birthday;
        billInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
        billInfo.MemberInfo.MemberCode = memberInfo.Code;
        billInfo.MemberInfo.MemberName = memberInfo.Name;
        billInfo.MemberInfo.CategoryName = memberInfo.category.Name;
        billInfo.MemberInfo.CategoryCode = memberInfo.category.Code;
        billInfo.MemberInfo.DiscountRate = memberInfo.category.DiscountRate;
        billInfo.MemberInfo.IsCountScore = memberInfo.category.IsCountScore;
        billInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
        billInfo.MemberInfo.Scheme = memberInfo.category.Scheme;
        billInfo.MemberInfo.MemberId = memberInfo.Id;
        billInfo.MemberInfo.Sex = memberInfo.Sex;
        billInfo.MemberInfo.MemberPhone = memberInfo.Phone;
        billInfo.MemberInfo.remainValue = memberInfo.RemainAmt;
        billInfo.MemberInfo.remainScore = memberInfo.RemainScore;
        billInfo.MemberInfo.hasPwd = memberInfo.hasPwd;
        billInfo.MemberInfo.isSaving = memberInfo.isSaving;
        billInfo.MemberInfo.Status = memberInfo.Status;
        updateSaleMoney();
    }

    /**
     * Reprices each row for the bill's current member in two passes and writes each changed row to
     * the database. An empty list reports SALEFLOW_NUM_ERROR; otherwise SALEFLOW_UPDATE_FINISH is
     * sent at the end so mHandler rebuilds the totals.
     */
    private void updateSaleMoney() {
        if (saleFlowArrayList.size() == 0) {
            Message msg = new Message();
            msg.what = SALEFLOW_NUM_ERROR;
            mHandler.sendMessage(msg);
        } else {
            // Counts rows seen per ItemCode so that, within the even-half promotion, the first,
            // third and later odd rows stay at full price.
            Map<String, Integer> halfFoodNum = new HashMap<>();
            // size is fixed before the loop, so rows appended during it by addSendSaleFlow or
            // addAllPriceSale are not revisited here; only the second pass sees them.
            int size = saleFlowArrayList.size();
            for (int i = 0; i < size; i++) {
                SaleFlow saleFlow = saleFlowArrayList.get(i);
                // Package details, premium rows and presented items keep their prices.
                if (("2".equals(saleFlow.packageType) || "3".equals(saleFlow.packageType)) || saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                    continue;
                }
                boolean isNull = false;
                // A zero price is recorded before any change and handed to every updateSaleFlow
                // call below with the row's prior discount type.
                if (saleFlow.Price == 0) {
                    isNull = true;
                }
                int modeType = 0;
                int nowType = saleFlow.DiscountType.getValue();
                Promotion promotion = null;
                try {
                    promotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (promotion != null) {
                    try {
                        // A non-numeric ModeType is treated as no promotion.
                        modeType = Integer.parseInt(promotion.ModeType);
                    } catch (NumberFormatException nfe) {
                        modeType = 0;
                        nfe.printStackTrace();
                    }
                }
                try {
                    // No member, or a rate outside 0 to 100, prices the row without a member
                    // discount; otherwise the member branch further down applies.
                    if (billInfo.MemberInfo.MemberId == 0 || billInfo.MemberInfo.DiscountRate < 0 || billInfo.MemberInfo.DiscountRate > 100) {
                        if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                            // For buy-one-get-one, promotionRange is asked for the new member
                            // state (billInfo) and the previous one (memberBillInfo); when only
                            // the new one is accepted, a free row is added for the item.
                            if (promotionRange(billInfo, promotion)) {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    if (saleFlow.Price != 0 || saleFlow.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()) {
                                        updateTooferSaleFlow(saleFlow, isNull);
                                    }
                                } else {
                                    if (saleFlow.Price != 0 || saleFlow.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()) {
                                        updateTooferSaleFlow(saleFlow, isNull);
                                    }
                                    // 加一个免费赠品
                                    addSendSaleFlow(saleFlow);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    // When only the previous state is accepted, free rows (Price 0
                                    // and type Toofer) are deleted from the database and the list,
                                    // and stepping i and size back keeps the loop on the next row.
                                    if(saleFlow.Price == 0 && saleFlow.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue()){
                                        DbSQLite.deleteSaleFlow(saleFlow.ItemId,
                                                saleFlow.flag, saleFlow.DiscountType.getValue(),
                                                (saleFlow.Price == 0));
                                        saleFlowArrayList.remove(i);
                                        i--;
                                        size--;
                                    }else{
                                        updateNoneSaleFlow(saleFlow, isNull);
                                    }
                                } else {
                                    updateNoneSaleFlow(saleFlow, isNull);
                                }
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                            int nowForNum;
                            // The count is per ItemCode and includes this row, so the first row of
                            // an item sees 1, the second 2.
                            if (halfFoodNum.containsKey(saleFlow.ItemCode)) {
                                nowForNum = halfFoodNum.get(saleFlow.ItemCode);
                                halfFoodNum.put(saleFlow.ItemCode, ++nowForNum);
                            } else {
                                nowForNum = 1;
                                halfFoodNum.put(saleFlow.ItemCode, nowForNum);
                            }
                            if (promotionRange(billInfo, promotion)) {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    //奇数不打折
                                    if (nowForNum % 2 == 1) {
                                        // Odd rows go back to full price while still tagged as
                                        // even-half.
                                        saleFlow.Price = saleFlow.OriginalPrice;
                                        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
                                        int discountType = saleFlow.DiscountType.getValue();
                                        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isNull);
                                    }
                                } else {
                                    if (!"Y".equals(saleFlow.Weighted)) {
                                        // When the promotion newly applies, a non-weighted row of
                                        // several units is split into single units, each a
                                        // full-price row, and this row becomes one unit. Example:
                                        // Qty 3 at 20 gives this row plus two new rows at 20; the
                                        // second pass then halves the second of them, for a total
                                        // of 20 + 10 + 20 = 50.
                                        if (saleFlow.Qty > 1) {
                                            double extraRows = saleFlow.Qty - 1;
                                            // extraRows is a double, so a fractional remainder still
                                            // yields a whole extra row: Qty 2.5 runs j = 0 and 1,
                                            // giving two rows.
                                            for (int j = 0; j < extraRows; j++) {
                                                addAllPriceSale(saleFlow, false);
                                            }
                                        }
                                        saleFlow.Qty = 1;
                                        saleFlow.Price = saleFlow.OriginalPrice;
                                        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
                                        int discountType = saleFlow.DiscountType.getValue();
                                        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isNull);
                                    } else {
                                        // Weighted rows are not split; they are set to full price
                                        // for their whole quantity.
                                        saleFlow.Price = saleFlow.OriginalPrice;
                                        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
                                        int discountType = saleFlow.DiscountType.getValue();
                                        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isNull);
                                    }
                                }
                            } else {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    //奇数不打折
                                    if (nowForNum % 2 == 1) {
                                        // When the promotion applied only before, odd rows drop
                                        // back to one unit at full price with no discount, and
                                        // even rows are restored by changeHalfForFormer.
                                        if (!"Y".equals(saleFlow.Weighted)) {
                                            saleFlow.Qty = 1;
                                        }
                                        updateNoneSaleFlow(saleFlow, isNull);
                                    } else {
                                        changeHalfForFormer(saleFlow);
                                    }
                                } else {
                                    updateNoneSaleFlow(saleFlow, isNull);
                                }
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                            if (promotionRange(billInfo, promotion)) {
                                try {
                                    // A special price that does not parse leaves Price as it was,
                                    // recomputes Amount from it and still tags the row as special
                                    // price.
                                    double specialPrice = Double.parseDouble(promotion.SpecialPrice);
                                    updateSpecPriceSaleFlow(saleFlow, specialPrice, isNull);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
                                    int discountType = saleFlow.DiscountType.getValue();
                                    saleFlow.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
                                    DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isNull);
                                }
                            } else {
                                updateNoneSaleFlow(saleFlow, isNull);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                            if (promotionRange(billInfo, promotion)) {
                                double specialDiscount;
                                try {
                                    // Discount is a percentage of the original price; one that
                                    // does not parse counts as 100, that is full price. Example:
                                    // 40 at 85 gives 34. The 0.01f float widens to about
                                    // 0.0099999998, so results can sit a hair below the exact
                                    // value.
                                    specialDiscount = Double.parseDouble(promotion.Discount);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    specialDiscount = 100.00;
                                }
                                saleFlow.Price = saleFlow.OriginalPrice * specialDiscount * 0.01f;
                                saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
                                nowType = saleFlow.DiscountType.getValue();
                                saleFlow.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, nowType, isNull);
                            } else {
                                updateNoneSaleFlow(saleFlow, isNull);
                            }
                        } else {
                            // Without a promotion the row returns to its original price, and a
                            // package header's details are reset to their own original prices and
                            // take the header's discount type.
                            updateNoneSaleFlow(saleFlow,isNull);
                            if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null){
                                for (SaleFlow saleFlow1 : saleFlow.PackageDetails) {
                                    saleFlow1.Price = saleFlow1.OriginalPrice;
                                    saleFlow1.Amount = saleFlow1.Price * saleFlow1.Qty;
                                    saleFlow1.DiscountType = saleFlow.DiscountType;
                                    DbSQLite.updateSaleFlow(saleFlow1, saleFlow1.flag);
                                }
                            }
                        }
                    } else {
                        //会员
                        double memberPrice = ExtFunc.round(saleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
                        // Member price is the original times the rate, rounded to two places, for
                        // example 38 at 88 gives 33.44; each promotion below applies whichever of
                        // it and the promotion price the code picks.
                        if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                            if (promotionRange(billInfo, promotion)) {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    if (saleFlow.Price != 0 || saleFlow.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()) {
                                        updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                    }
                                } else {
                                    // When only the new member state is accepted, the row takes
                                    // the member price and also gets a free row.
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                    addSendSaleFlow(saleFlow);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    if (saleFlow.Price == 0 && saleFlow.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue()) {
                                        DbSQLite.deleteSaleFlow(saleFlow.ItemId,
                                                saleFlow.flag, saleFlow.DiscountType.getValue(),
                                                (saleFlow.Price == 0));
                                        saleFlowArrayList.remove(i);
                                        i--;
                                        size--;
                                    } else {
                                        updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                    }
                                } else {
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                }
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                            int nowForNum;
                            if (halfFoodNum.containsKey(saleFlow.ItemCode)) {
                                nowForNum = halfFoodNum.get(saleFlow.ItemCode);
                                halfFoodNum.put(saleFlow.ItemCode, ++nowForNum);
                            } else {
                                nowForNum = 1;
                                halfFoodNum.put(saleFlow.ItemCode, nowForNum);
                            }
                            if (promotionRange(billInfo, promotion)) {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    if (nowForNum % 2 == 1) {
                                        updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                    }
                                } else {
                                    // The member form of the split: extra units become separate
                                    // rows priced for the member by addAllPriceSale, and this row
                                    // is cut to one unit before getting the member price.
                                    if (!"Y".equals(saleFlow.Weighted)) {
                                        if (saleFlow.Qty > 1) {
                                            double extraRows = saleFlow.Qty - 1;
                                            for (int j = 0; j < extraRows; j++) {
                                                addAllPriceSale(saleFlow, true);
                                            }
                                            saleFlow.Qty = 1;
                                            updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                        } else {
                                            updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                        }
                                    } else {
                                        updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                    }
                                }
                            } else {
                                if (promotionRange(memberBillInfo, promotion)) {
                                    if (nowForNum % 2 == 1) {
                                        updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                    } else {
                                        changeHalfForFormer(saleFlow);
                                    }
                                } else {
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                }
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                            if (promotionRange(billInfo, promotion)) {
                                double specialPrice;
                                try {
                                    specialPrice = Double.parseDouble(promotion.SpecialPrice);
                                } catch (NumberFormatException e) {
                                    // A special price that does not parse is read as 1000000, so
                                    // the member price wins the comparison below.
                                    specialPrice = 1000000.00;
                                    e.printStackTrace();
                                }
                                // The lower of member price and special price is charged; a tie
                                // goes to the member price.
                                if (memberPrice <= specialPrice) {
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                } else {
                                    updateSpecPriceSaleFlow(saleFlow, specialPrice, isNull);
                                }
                            } else {
                                updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                            if (promotionRange(billInfo, promotion)) {
                                double specialDiscount;
                                try {
                                    specialDiscount = Double.parseDouble(promotion.Discount);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    specialDiscount = 100.00;
                                }
                                // As above, the member price is charged when it is not higher than
                                // the promotion's discounted price, for example member 33.44
                                // against promotion 34 keeps 33.44.
                                double specialPrice = saleFlow.OriginalPrice * specialDiscount * 0.01f;
                                if (memberPrice <= specialPrice) {
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                } else {
                                    saleFlow.Price = specialPrice;
                                    saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
                                    nowType = saleFlow.DiscountType.getValue();
                                    saleFlow.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
                                    DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, nowType, isNull);
                                }
                            } else {
                                updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                            }
                        } else {
                            // A row with a manual price change or a single-item discount keeps
                            // that price unless the member price is not higher; other rows take
                            // the member price.
                            if (nowType == PosEnumDiscountType.ChangePriceOne.getValue()) {
                                if (memberPrice <= saleFlow.Price) {
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                }
                            } else if (nowType == PosEnumDiscountType.DiscountOne.getValue()) {
                                if (memberPrice <= saleFlow.Price) {
                                    updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                                }
                            } else {
                                updateMemberSaleFlow(saleFlow, memberPrice, isNull);
                            }
                            // Package details are scaled from their current Price by the member
                            // rate, not from OriginalPrice, and take the header's discount type.
                            if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null){
                                for (SaleFlow saleFlow1 : saleFlow.PackageDetails) {
                                    saleFlow1.Price = saleFlow1.Price * billInfo.MemberInfo.DiscountRate * 0.01f;
                                    saleFlow1.Amount = saleFlow1.Price * saleFlow1.Qty;
                                    saleFlow1.DiscountType = saleFlow.DiscountType;
                                    DbSQLite.updateSaleFlow(saleFlow1, saleFlow1.flag);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Second pass, over the whole list including rows added above: for items where
            // promotionRange accepts the new member state but not the previous one, every second
            // row of the same ItemCode is halved. The map holds how many such rows were seen
            // before this one, so an odd count means this row is an even one.
            Map<String, Integer> evenPriceNum = new HashMap<>();
            for (int i = 0; i < saleFlowArrayList.size(); i++) {
                SaleFlow saleFlow = saleFlowArrayList.get(i);
                int modeType = 0;
                Promotion promotion = null;
                try {
                    promotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (promotion != null) {
                    try {
                        modeType = Integer.parseInt(promotion.ModeType);
                    } catch (NumberFormatException nfe) {
                        modeType = 0;
                        nfe.printStackTrace();
                    }
                }
                if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                    if (promotionRange(billInfo, promotion)) {
                        if (!promotionRange(memberBillInfo, promotion)) {
                            if (!evenPriceNum.containsKey(saleFlow.ItemCode)) {
                                evenPriceNum.put(saleFlow.ItemCode, 1);
                            } else {
                                int nowNum = evenPriceNum.get(saleFlow.ItemCode);
                                if (nowNum % 2 == 1) {
                                    changeFormerForHalf(saleFlow);
                                }
                                evenPriceNum.put(saleFlow.ItemCode, ++nowNum);
                            }
                        }
                    }
                }
            }
            Message msg = new Message();
            msg.what = SALEFLOW_UPDATE_FINISH;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Sets the member price and tags the row as MemberPrice; the prior type is read before the
     * overwrite because updateSaleFlow takes it with the flag.
     */
    private void updateMemberSaleFlow(SaleFlow saleFlow, double memberPrice, boolean isNull) {
        saleFlow.Price = memberPrice;
        saleFlow.Amount = saleFlow.Qty * memberPrice;
        int nowType = saleFlow.DiscountType.getValue();
        saleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, nowType, isNull);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row to its original price with no discount; the prior type is kept for
     * updateSaleFlow as above.
     */
    private void updateNoneSaleFlow(SaleFlow saleFlow, boolean isNull) {
        saleFlow.Price = saleFlow.OriginalPrice;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        int nowType = saleFlow.DiscountType.getValue();
        saleFlow.DiscountType = PosEnumDiscountType.None;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, nowType, isNull);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full price tagged as buy-one-get-one; the paired free row is built separately by
     * addSendSaleFlow.
     */
    private void updateTooferSaleFlow(SaleFlow saleFlow, boolean isNull) {
        saleFlow.Price = saleFlow.OriginalPrice;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        int nowType = saleFlow.DiscountType.getValue();
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsToofer;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, nowType, isNull);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Charges the given special price per unit, for example 18 with Qty 2 gives 36.
     */
    private void updateSpecPriceSaleFlow(SaleFlow saleFlow, double specialPrice, boolean isNull) {
        saleFlow.Price = specialPrice;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        int nowType = saleFlow.DiscountType.getValue();
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, nowType, isNull);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the free half of a buy-one-get-one: a copy with Price and Amount 0, the same Qty and
     * the same flag as the paid row, and flavours and ingredients cleared so no extras are
     * charged. RowNo comes from the database row count for the bill; the row goes to both the list
     * and the database.
     */
    private void addSendSaleFlow(SaleFlow saleFlow) {
        SaleFlow saleFlow1 = new SaleFlow();
        int rowNo = 0;
        try {
            rowNo = DbSQLite.querySaleFlowQty(saleFlow.BillNo, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saleFlow1.Amount = 0;
        saleFlow1.BakDiscountType = saleFlow.BakDiscountType;
        saleFlow1.BakDiscountType2 = saleFlow.BakDiscountType2;
        saleFlow1.BakFlavorAddAmount = saleFlow.BakFlavorAddAmount;
        saleFlow1.BakSaleMoney = saleFlow.BakSaleMoney;
        saleFlow1.BakSaleMoney2 = saleFlow.BakSaleMoney2;
        saleFlow1.BakSalePrice = saleFlow.BakSalePrice;
        saleFlow1.BakSalePrice2 = saleFlow.BakSalePrice2;
        saleFlow1.BillNo = saleFlow.BillNo;
        saleFlow1.CategoryId = saleFlow.CategoryId;
        saleFlow1.CurrentReturnQty = saleFlow.CurrentReturnQty;
        saleFlow1.DataFlag = saleFlow.DataFlag;
        saleFlow1.DiscountType = PosEnumDiscountType.PromotionsToofer;
        saleFlow1.DeductType = saleFlow.DeductType;
        saleFlow1.DeductValue = saleFlow.DeductValue;
        saleFlow1.FlavorsIds = "";
        saleFlow1.FlavorAddAmount = 0;
        saleFlow1.FlavorList = null;
        saleFlow1.flag = saleFlow.flag;
        saleFlow1.hexId = saleFlow.hexId;
        saleFlow1.hexItemId = saleFlow.hexItemId;
        saleFlow1.ItemId = saleFlow.ItemId;
        saleFlow1.ItemCode = saleFlow.ItemCode;
        saleFlow1.ItemName = saleFlow.ItemName;
        saleFlow1.itemSpecName = saleFlow.itemSpecName;
        saleFlow1.isEstimateCleared = saleFlow.isEstimateCleared;
        saleFlow1.isLabelPrint = saleFlow.isLabelPrint;
        saleFlow1.ischangePrice = saleFlow.ischangePrice;
        saleFlow1.isDiscounted = saleFlow.isDiscounted;
        saleFlow1.isFetch = saleFlow.isFetch;
        saleFlow1.isPrint = saleFlow.isPrint;
        saleFlow1.isPrintKitBill = saleFlow.isPrintKitBill;
        saleFlow1.num = saleFlow.num;
        saleFlow1.OriginalPrice = saleFlow.OriginalPrice;
        saleFlow1.Price = 0;
        saleFlow1.Pic = saleFlow.Pic;
        saleFlow1.PackageDetailsTotalPrice = saleFlow.PackageDetailsTotalPrice;
        saleFlow1.PackageSaleFlowId = saleFlow.PackageSaleFlowId;
        saleFlow1.packageItemId = saleFlow.packageItemId;
        saleFlow1.printNo = saleFlow.printNo;
        saleFlow1.packageType = saleFlow.packageType;
        saleFlow1.position = saleFlow.position;
        saleFlow1.Qty = saleFlow.Qty;
        saleFlow1.ReturnQty = saleFlow.ReturnQty;
        saleFlow1.RowNo = rowNo;
        saleFlow1.SalesmanAmt = saleFlow.SalesmanAmt;
        saleFlow1.SalesmanId = saleFlow.SalesmanId;
        saleFlow1.SalesmanCode = saleFlow.SalesmanCode;
        saleFlow1.time = saleFlow.time;
        saleFlow1.type = saleFlow.type;
        saleFlow1.ingredient = "";
        saleFlow1.IngredientAmount = 0;
        saleFlow1.BakIngredientAmount = 0;
        saleFlowArrayList.add(saleFlow1);
        try {
            DbSQLite.addSaleFlow(saleFlow1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits one unit off an even-half row, at full price, or at member price when memberPrice is
     * true. The unit gets its own flag from the clock, past every flag on the bill. The member
     * price here is not rounded.
     */
    private void addAllPriceSale(SaleFlow saleFlow, boolean memberPrice) {
        // newFlag is given the whole list so the new flag differs from all existing ones; the row
        // number is the list size before the add.
        long dateFlag = ExtFunc.newFlag(saleFlowArrayList);
        int rowNo = saleFlowArrayList.size();

        SaleFlow saleFlow1 = new SaleFlow();
        saleFlow1.OriginalPrice = saleFlow.OriginalPrice;
        saleFlow1.Qty = 1;
        if (memberPrice) {
            saleFlow1.Price = saleFlow1.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f;
            saleFlow1.Amount = saleFlow1.Price * saleFlow1.Qty;
            saleFlow1.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            saleFlow1.Price = saleFlow1.OriginalPrice;
            saleFlow1.Amount = saleFlow1.Price * saleFlow1.Qty;
            saleFlow1.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
        saleFlow1.BakDiscountType = saleFlow.BakDiscountType;
        saleFlow1.BakDiscountType2 = saleFlow.BakDiscountType2;
        saleFlow1.BakFlavorAddAmount = saleFlow.BakFlavorAddAmount;
        saleFlow1.BakSaleMoney = saleFlow.BakSaleMoney;
        saleFlow1.BakSaleMoney2 = saleFlow.BakSaleMoney2;
        saleFlow1.BakSalePrice = saleFlow.BakSalePrice;
        saleFlow1.BakSalePrice2 = saleFlow.BakSalePrice2;
        saleFlow1.BillNo = saleFlow.BillNo;
        saleFlow1.CategoryId = saleFlow.CategoryId;
        saleFlow1.CurrentReturnQty = saleFlow.CurrentReturnQty;
        saleFlow1.DataFlag = saleFlow.DataFlag;
        saleFlow1.DeductType = saleFlow.DeductType;
        saleFlow1.DeductValue = saleFlow.DeductValue;
        saleFlow1.FlavorsIds = saleFlow.FlavorsIds;
        saleFlow1.FlavorAddAmount = saleFlow.FlavorAddAmount;
        // FlavorList and PackageDetails are shared references with the source row, not copies.
        saleFlow1.FlavorList = saleFlow.FlavorList;
        saleFlow1.flag = dateFlag;
        saleFlow1.hexId = saleFlow.hexId;
        saleFlow1.hexItemId = saleFlow.hexItemId;
        saleFlow1.ItemId = saleFlow.ItemId;
        saleFlow1.ItemCode = saleFlow.ItemCode;
        saleFlow1.ItemName = saleFlow.ItemName;
        saleFlow1.itemSpecName = saleFlow.itemSpecName;
        saleFlow1.isEstimateCleared = saleFlow.isEstimateCleared;
        saleFlow1.isLabelPrint = saleFlow.isLabelPrint;
        saleFlow1.ischangePrice = saleFlow.ischangePrice;
        saleFlow1.isDiscounted = saleFlow.isDiscounted;
        saleFlow1.isFetch = saleFlow.isFetch;
        saleFlow1.isPrint = saleFlow.isPrint;
        saleFlow1.isPrintKitBill = saleFlow.isPrintKitBill;
        saleFlow1.num = saleFlow.num;
        saleFlow1.Pic = saleFlow.Pic;
        saleFlow1.PackageDetails = saleFlow.PackageDetails;
        saleFlow1.PackageDetailsTotalPrice = saleFlow.PackageDetailsTotalPrice;
        saleFlow1.PackageSaleFlowId = saleFlow.PackageSaleFlowId;
        saleFlow1.packageItemId = saleFlow.packageItemId;
        saleFlow1.printNo = saleFlow.printNo;
        saleFlow1.packageType = saleFlow.packageType;
        saleFlow1.position = saleFlow.position;
        saleFlow1.Qty = 1;
        saleFlow1.ReturnQty = saleFlow.ReturnQty;
        saleFlow1.RowNo = rowNo;
        saleFlow1.SalesmanAmt = saleFlow.SalesmanAmt;
        saleFlow1.SalesmanId = saleFlow.SalesmanId;
        saleFlow1.SalesmanCode = saleFlow.SalesmanCode;
        saleFlow1.time = saleFlow.time;
        saleFlow1.type = saleFlow.type;
        saleFlow1.ingredient = saleFlow.ingredient;
        saleFlow1.IngredientAmount = saleFlow.IngredientAmount;
        saleFlow1.BakIngredientAmount = saleFlow.BakIngredientAmount;
        saleFlowArrayList.add(saleFlow1);
        try {
            DbSQLite.addSaleFlow(saleFlow1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Halves a row for the even-half promotion, for example 25 becomes 12.5; a non-weighted row is
     * cut to one unit, a weighted row keeps its quantity.
     */
    private void changeFormerForHalf(SaleFlow saleFlow) {
        if (!"Y".equals(saleFlow.Weighted)) {
            saleFlow.Qty = 1;
        }
        saleFlow.Price = saleFlow.OriginalPrice / 2;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes a half price: a member with a rate under 100 gets the rounded member price, anyone
     * else the original price with no discount.
     */
    private void changeHalfForFormer(SaleFlow saleFlow) {
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            saleFlow.Price = ExtFunc.round(saleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            saleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            saleFlow.Price = saleFlow.OriginalPrice;
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            saleFlow.DiscountType = PosEnumDiscountType.None;
        }
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one half-price unit copied from a row, with a clock-based flag and a RowNo from the
     * database row count; Amount is half the original since Qty is 1.
     */
    private void addHalfSaleFlow(SaleFlow saleFlow) {
        long dateFlag = System.currentTimeMillis();
        SaleFlow saleFlow1 = new SaleFlow();
        int rowNo = 0;
        try {
            rowNo = DbSQLite.querySaleFlowQty(saleFlow.BillNo, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saleFlow1.OriginalPrice = saleFlow.OriginalPrice;
        saleFlow1.Price = saleFlow1.OriginalPrice / 2;
        saleFlow1.Amount = saleFlow1.OriginalPrice / 2;
        saleFlow1.Qty = 1;
        saleFlow1.BakDiscountType = saleFlow.BakDiscountType;
        saleFlow1.BakDiscountType2 = saleFlow.BakDiscountType2;
        saleFlow1.BakFlavorAddAmount = saleFlow.BakFlavorAddAmount;
        saleFlow1.BakSaleMoney = saleFlow.BakSaleMoney;
        saleFlow1.BakSaleMoney2 = saleFlow.BakSaleMoney2;
        saleFlow1.BakSalePrice = saleFlow.BakSalePrice;
        saleFlow1.BakSalePrice2 = saleFlow.BakSalePrice2;
        saleFlow1.BillNo = saleFlow.BillNo;
        saleFlow1.CategoryId = saleFlow.CategoryId;
        saleFlow1.CurrentReturnQty = saleFlow.CurrentReturnQty;
        saleFlow1.DataFlag = saleFlow.DataFlag;
        saleFlow1.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        saleFlow1.DeductType = saleFlow.DeductType;
        saleFlow1.DeductValue = saleFlow.DeductValue;
        saleFlow1.FlavorsIds = saleFlow.FlavorsIds;
        saleFlow1.FlavorAddAmount = saleFlow.FlavorAddAmount;
        saleFlow1.FlavorList = saleFlow.FlavorList;
        saleFlow1.flag = dateFlag;
        saleFlow1.hexId = saleFlow.hexId;
        saleFlow1.hexItemId = saleFlow.hexItemId;
        saleFlow1.ItemId = saleFlow.ItemId;
        saleFlow1.ItemCode = saleFlow.ItemCode;
        saleFlow1.ItemName = saleFlow.ItemName;
        saleFlow1.itemSpecName = saleFlow.itemSpecName;
        saleFlow1.isEstimateCleared = saleFlow.isEstimateCleared;
        saleFlow1.isLabelPrint = saleFlow.isLabelPrint;
        saleFlow1.ischangePrice = saleFlow.ischangePrice;
        saleFlow1.isDiscounted = saleFlow.isDiscounted;
        saleFlow1.isFetch = saleFlow.isFetch;
        saleFlow1.isPrint = saleFlow.isPrint;
        saleFlow1.isPrintKitBill = saleFlow.isPrintKitBill;
        saleFlow1.num = saleFlow.num;
        saleFlow1.Pic = saleFlow.Pic;
        saleFlow1.PackageDetails = saleFlow.PackageDetails;
        saleFlow1.PackageDetailsTotalPrice = saleFlow.PackageDetailsTotalPrice;
        saleFlow1.PackageSaleFlowId = saleFlow.PackageSaleFlowId;
        saleFlow1.packageItemId = saleFlow.packageItemId;
        saleFlow1.printNo = saleFlow.printNo;
        saleFlow1.packageType = saleFlow.packageType;
        saleFlow1.position = saleFlow.position;
        saleFlow1.ReturnQty = saleFlow.ReturnQty;
        saleFlow1.RowNo = rowNo;
        saleFlow1.SalesmanAmt = saleFlow.SalesmanAmt;
        saleFlow1.SalesmanId = saleFlow.SalesmanId;
        saleFlow1.SalesmanCode = saleFlow.SalesmanCode;
        saleFlow1.time = saleFlow.time;
        saleFlow1.type = saleFlow.type;
        saleFlow1.ingredient = saleFlow.ingredient;
        saleFlow1.IngredientAmount = saleFlow.IngredientAmount;
        saleFlow1.BakIngredientAmount = saleFlow.BakIngredientAmount;
        saleFlowArrayList.add(saleFlow1);
        try {
            DbSQLite.addSaleFlow(saleFlow1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the bill's member to none with DiscountRate 100 and remaining value "0"; with
     * MemberId 0, updateSaleMoney then takes its non-member branch.
     */
    private void clearMember() {
        billInfo.MemberInfo.AccountScore = 0;
        billInfo.MemberInfo.Birthday = "";
        billInfo.MemberInfo.MemberCategoryId = 0;
        billInfo.MemberInfo.MemberCode = "";
        billInfo.MemberInfo.MemberName = "";
        billInfo.MemberInfo.CategoryName = "";
        billInfo.MemberInfo.CategoryCode = "";
        billInfo.MemberInfo.DiscountRate = 100;
        billInfo.MemberInfo.IsCountScore = "";
        billInfo.MemberInfo.MemberCategoryId = 0;
        billInfo.MemberInfo.Scheme = "N";
        billInfo.MemberInfo.MemberId = 0;
        billInfo.MemberInfo.Sex = "";
        billInfo.MemberInfo.MemberPhone = "";
        billInfo.MemberInfo.remainValue = "0";
        billInfo.MemberInfo.remainScore = 0;
        billInfo.MemberInfo.hasPwd = false;
        billInfo.MemberInfo.isSaving = "N";
        billInfo.MemberInfo.Status = "0";
        updateSaleMoney();
    }

    /**
     * Copies the bill fields from beforeBillInfo into afterBillInfo; pay flows are cloned and
     * appended to any already there, and saleFlowList is only made non-null, not filled, so the
     * caller adds the rows.
     */
    private void assignBillInfo(BillInfo afterBillInfo, BillInfo beforeBillInfo) {
        afterBillInfo.billType = beforeBillInfo.billType;
        afterBillInfo.billDate = beforeBillInfo.billDate;
        afterBillInfo.BakDiscountAmt = beforeBillInfo.BakDiscountAmt;
        afterBillInfo.BillNo = beforeBillInfo.BillNo;
        afterBillInfo.BakDiscountType = beforeBillInfo.BakDiscountType;
        afterBillInfo.custNum = beforeBillInfo.custNum;
        afterBillInfo.change = beforeBillInfo.change;
        afterBillInfo.CardNo = beforeBillInfo.CardNo;
        afterBillInfo.dataFlag = beforeBillInfo.dataFlag;
        afterBillInfo.DiscountType = beforeBillInfo.DiscountType;
        afterBillInfo.DiscountAmt = beforeBillInfo.DiscountAmt;
        afterBillInfo.hexSourceBillId = beforeBillInfo.hexSourceBillId;
        afterBillInfo.hexId = beforeBillInfo.hexId;
        afterBillInfo.HasReadBill = beforeBillInfo.HasReadBill;
        afterBillInfo.isreturn = beforeBillInfo.isreturn;
        afterBillInfo.isPrintKitBill = beforeBillInfo.isPrintKitBill;
        afterBillInfo.IsPrintAdvancePayBill = beforeBillInfo.IsPrintAdvancePayBill;
        afterBillInfo.IsTakeAway = beforeBillInfo.IsTakeAway;
        afterBillInfo.Id = beforeBillInfo.Id;
        afterBillInfo.memo = beforeBillInfo.memo;
        afterBillInfo.MemberInfo.AccountScore = beforeBillInfo.MemberInfo.AccountScore;
        afterBillInfo.MemberInfo.Birthday = beforeBillInfo.MemberInfo.Birthday;
        afterBillInfo.MemberInfo.CategoryName = beforeBillInfo.MemberInfo.CategoryName;
        afterBillInfo.MemberInfo.CategoryCode = beforeBillInfo.MemberInfo.CategoryCode;
        afterBillInfo.MemberInfo.DiscountRate = beforeBillInfo.MemberInfo.DiscountRate;
        afterBillInfo.MemberInfo.hasPwd = beforeBillInfo.MemberInfo.hasPwd;
        afterBillInfo.MemberInfo.hexMemberId = beforeBillInfo.MemberInfo.hexMemberId;
        afterBillInfo.MemberInfo.isSaving = beforeBillInfo.MemberInfo.isSaving;
        afterBillInfo.MemberInfo.IsCountScore = beforeBillInfo.MemberInfo.IsCountScore;
        afterBillInfo.MemberInfo.MemberId = beforeBillInfo.MemberInfo.MemberId;
        afterBillInfo.MemberInfo.MemberCardNo = beforeBillInfo.MemberInfo.MemberCardNo;
        afterBillInfo.MemberInfo.MemberCode = beforeBillInfo.MemberInfo.MemberCode;
        afterBillInfo.MemberInfo.MemberCategoryId = beforeBillInfo.MemberInfo.MemberCategoryId;
        afterBillInfo.MemberInfo.MemberName = beforeBillInfo.MemberInfo.MemberName;
        afterBillInfo.MemberInfo.MemberPhone = beforeBillInfo.MemberInfo.MemberPhone;
        afterBillInfo.MemberInfo.remainValue = beforeBillInfo.MemberInfo.remainValue;
        afterBillInfo.MemberInfo.remainScore = beforeBillInfo.MemberInfo.remainScore;
        afterBillInfo.MemberInfo.Scheme = beforeBillInfo.MemberInfo.Scheme;
        afterBillInfo.MemberInfo.Sex = beforeBillInfo.MemberInfo.Sex;
        afterBillInfo.MemberInfo.Status = beforeBillInfo.MemberInfo.Status;
        afterBillInfo.OperId = beforeBillInfo.OperId;
        afterBillInfo.OperDate = beforeBillInfo.OperDate;
        afterBillInfo.OperatorCode = beforeBillInfo.OperatorCode;

        if(afterBillInfo.payFlowList == null){
            afterBillInfo.payFlowList = new ArrayList<>();
        }
        if (beforeBillInfo.payFlowList != null) {
            for (PayFlow payFlow : beforeBillInfo.payFlowList) {
                afterBillInfo.payFlowList.add(payFlow.clone());
            }
        }
        afterBillInfo.returnReason = beforeBillInfo.returnReason;
        afterBillInfo.realpay = beforeBillInfo.realpay;
        if(afterBillInfo.saleFlowList == null){
            afterBillInfo.saleFlowList = new ArrayList<>();
        }
        afterBillInfo.saleStatus = beforeBillInfo.saleStatus;
        afterBillInfo.SaleWay = beforeBillInfo.SaleWay;
        afterBillInfo.SaleMoney = beforeBillInfo.SaleMoney;
        afterBillInfo.SourceBillId = beforeBillInfo.SourceBillId;
        afterBillInfo.SourceBillNo = beforeBillInfo.SourceBillNo;
    }

    /**
     * Applies the table picker result. New tables are marked in use, merged under the first one's
     * Id when there are several, and take the guest count shown; old tables that are not in the
     * new list are freed. With no new tables all old ones are freed and CardNo is emptied.
     */
    private void doTableStateChange() {
        if (afterTableList.size() > 0) {
            billInfo.CardNo = afterTableList.get(0).Name;
            try {
                DbSQLite.updateBillInfo(billInfo, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (TablesInfo tablesInfo : afterTableList) {
                if (afterTableList.size() > 1) {
                    tablesInfo.UseStatus = 1;
                    tablesInfo.MainTableId = afterTableList.get(0).Id;
                } else {
                    tablesInfo.UseStatus = 0;
                    tablesInfo.MainTableId = 0;
                }
                // The guest text is only ever set from String.valueOf of an int, so parseInt reads
                // it back; an empty text leaves each table's seats as stored.
                if (!TextUtils.isEmpty(tv_customer_number.getText())) {
                    tablesInfo.CurrentSeats = Integer.parseInt(tv_customer_number.getText().toString().trim());
                }
                tablesInfo.Status = 1;
                try {
                    DbSQLite.updateTablesInfo(tablesInfo);
                    tableSyncOperation(tablesInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /**
             * 判断tablesList中的桌位是否在afterTableList里，
             * 存在就不用清空，不存在就清空
             * */
            if (tablesList.size() > 0) {
                for (int j = 0; j < tablesList.size(); j++) {
                    boolean flag = false;
                    for (int i = 0; i < afterTableList.size(); i++) {
                        if (tablesList.get(j).Id == (afterTableList.get(i).Id)) {
                            flag = true;
                            break;
                        }
                    }
                    if(!flag){
                        clearTable(tablesList.get(j));
                    }
                }
            }
        } else {
            if (tablesList.size() > 0) {
                billInfo.CardNo = "";
                try {
                    DbSQLite.updateBillInfo(billInfo, false);
                    for (TablesInfo tablesInfo : tablesList) {
                        clearTable(tablesInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // tablesList is refilled with the new tables here because the caller clears afterTableList
        // right after.
        tablesList.clear();
        for (TablesInfo tablesInfo : afterTableList) {
            tablesList.add(tablesInfo);
        }
    }

    /**
     * In client cashier mode, sends a copy of the bill with all its rows reread from the database
     * by BillNo, old and new, as an UPDATE.
     */
    private void updateBillDataSync() {
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            BillInfo billInfo1 = new BillInfo();
            assignBillInfo(billInfo1, billInfo);
            ArrayList<SaleFlow> saleFlowArrayList1 = new ArrayList<SaleFlow>();
            DbSQLite.querySaleFlowByBillNo(saleFlowArrayList1,billInfo.BillNo);
            billInfo1.saleFlowList.addAll(saleFlowArrayList1);
            LocalServiceData.updateOrder(billInfo1, PosEnumOperType.UPDATE, synchronizeHandler);
        }
    }

    /**
     * Receives replies to updateBillDataSync and only passes them to the base handler.
     */
    @SuppressLint("HandlerLeak")
    private Handler synchronizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
