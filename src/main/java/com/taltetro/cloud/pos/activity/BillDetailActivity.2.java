package com.taltetro.cloud.pos.activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.taltetro.cloud.pos.adapter.BillDetailAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.SheetOperationUtil;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener {
    private LinearLayout activity_bill_detail;//点餐账单
    private TextView tv_back;//返回按钮
    private TextView tv_table_no;//桌号
    private TextView tv_table_type;//桌号类型
    private TextView tv_people_counting;//用餐人数
    private Context mContext = BillDetailActivity.this;
    private TextView tv_remark_content;
    private TextView tv_bill_no;
    private TextView tv_time;
    private LinearLayout ll_member;//会员
    private LinearLayout ll_table;//开台
    private LinearLayout ll_people;//用餐人数
    private LinearLayout ll_remark;//备注
    private RelativeLayout rl_pre_settle;//预结账
    private RelativeLayout rl_add_food;//加菜
    private RelativeLayout rl_settle_account;//结账
    private ArrayList<SaleFlow> saleFlowList;
    private BillDetailAdapter billItemAdapter;
    private ListView lv_bill;
    private String billNo;
    private BillInfo billInfo;
    ArrayList<TablesInfo> tablesList;
    private TablesInfo beforeTable;
    private ArrayList<BillInfo> billList;//开台时选中的账单
    private TextView tv_operator_code;
    private TextView tv_money_sum;
    private TextView tv_money_dec;
    private SheetOperationUtil util;
    private WaitDialog waitDialog;
    private LinearLayout ll_more;//更多
    private TextView tv_member_no;//会员编号
    private TextView tv_member_type;//会员类型
    private TextView tv_member_discount_value;//会员等级
    private LinearLayout ll_member_info;//会员信息

    private int kitBillPrintType;
    private int billPrintType;

    /**
     * Loads the bill named by the "BillNo" extra with its sale rows, fills the header and list,
     * and recomputes the totals. Any exception stops the rest of the setup and is only printed.
     */
    private void initData() {
        waitDialog = new WaitDialog(mContext);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            billNo = bundle.getString("BillNo");
        }

        try {
            if (!TextUtils.isEmpty(billNo)) {
                billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
            }
            DbSQLite.querySaleFlowByBillNo(saleFlowList, billNo);
            changeMyTom(saleFlowList);
            // The adapter is built on this same list instance. refreshBill reloads into it and
            // only calls notifyDataSetChanged, so the field must not be swapped for a new list.
            billItemAdapter = new BillDetailAdapter(mContext, saleFlowList);
            lv_bill.setAdapter(billItemAdapter);
            setListViewHeightBaseOnChildren(lv_bill);
            tv_bill_no.setText(billInfo.BillNo);
            tv_time.setText(billInfo.billDate);
            if (billInfo.OperatorCode != null) {
                tv_operator_code.setText(billInfo.OperatorCode);
            }
            if (billInfo.MemberInfo.MemberId != 0) {
                util.getMemberInfo(billInfo.MemberInfo.MemberCode, "api/clientmember/memberget", memberInfo);
            } else {
                ll_member_info.setVisibility(View.GONE);
            }

            if (billInfo.billType.getValue() == PosEnumBillType.FASTFOOD.getValue()) {
                tv_table_type.setText(mContext.getString(R.string.shop_sign));
            } else {
                tv_table_type.setText(mContext.getString(R.string.table));
            }

            //兼容取餐号和订单号
            if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)) {
                if (billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) { //点餐账单
                    beforeTable = DbSQLite.getTablesByTableName(billInfo.CardNo);
                    // A nonzero MainTableId means merged tables. Every table of the group is
                    // listed, e.g. "A1,A2,A3", and the group fills tablesList for the surcharge
                    // lookup in calculateMoney.
                    if (beforeTable.MainTableId != 0) { //合并桌
                        DbSQLite.getTablesByIdOrMainId(0, beforeTable.MainTableId, tablesList);
                        StringBuilder sbTableNames = new StringBuilder();
                        for (int i = 0; i < tablesList.size(); i++) {
                            sbTableNames.append(tablesList.get(i).Name);
                            if (i + 1 != tablesList.size()) {
                                sbTableNames.append(",");
                            }
                        }
                        tv_table_no.setText(sbTableNames);
                    } else {//不合并桌
                        tv_table_no.setText(billInfo.CardNo);
                        // A single table is still put into tablesList so calculateMoney can find
                        // its surcharge settings.
                        tablesList.add(beforeTable);
                        DbSQLite.getBillInfoByCardNo(billList, billInfo.CardNo);
                    }
                } else {
                    // Non-table bills leave tablesList empty, so surcharge rows are not priced.
                    tv_table_no.setText(billInfo.CardNo);
                }
            } else {
                tv_table_no.setText(null);
            }

            calculateMoney();
            // SaleMoney is written back only when it differs from the recomputed total. The
            // comparison is exact on doubles.
            if (!(billInfo.SaleMoney == sumMoney)) {
                billInfo.SaleMoney = sumMoney;
                DbSQLite.updateBillInfo(billInfo, true);
            }
            tv_people_counting.setText(String.valueOf(billInfo.custNum));
            tv_remark_content.setText(billInfo.memo);
            //收厨打
            try {
                // A missing parameter defaults to "0", and an unparsable value also falls back to
                // 0.
                kitBillPrintType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                kitBillPrintType = 0;
            }
            try {
                billPrintType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                billPrintType = 0;
            }
            // Only printer types 2 and 800 need the Bluetooth printer set up.
            if (billPrintType == 2 || billPrintType == 800) {
                initBluePrint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clickListener() {
        tv_back.setOnClickListener(this);
        ll_table.setOnClickListener(this);
        ll_people.setOnClickListener(this);
        ll_member.setOnClickListener(this);
        ll_remark.setOnClickListener(this);
        rl_pre_settle.setOnClickListener(this);
        rl_add_food.setOnClickListener(this);
        rl_settle_account.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        lv_bill.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // 防止快速重复点击
                if (ButtonUtil.isFastDoubleClick()) {
                    return;
                } else {
                    // saleFlow is the row the popup and its buttons act on. It is assigned before
                    // the package-type check, even for rows that are then rejected.
                    saleFlow = saleFlowList.get(position);
                    // Surcharge ("3") and package detail ("2") rows are not editable.
                    if ("2".equals(saleFlow.packageType) || "3".equals(saleFlow.packageType)) {
                        return;//加的2、3套餐的明细不允许编辑
                    } else {
                        if (isCancelSubCashier()) {
                            // The dialog is 76% of the root width and 34% of its height, e.g.
                            // 1000x1600 gives 760x544.
                            final int _wid = (int) (activity_bill_detail.getWidth() * 0.76);
                            int _hej = (int) (activity_bill_detail.getHeight() * 0.34);
                            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, _wid, _hej, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                            confirmDialog.show();
                            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                @Override
                                public void sure() {
                                    // After confirming, CashierMode is set to "0". If that fails,
                                    // the error is only printed and the popup still opens.
                                    // Dismissing the dialog without confirming opens nothing.
                                    try {
                                        DbSQLite.SetSysParam("CashierMode", "0");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showPopWindow(view, position);
                                }
                            };
                        } else {
                            showPopWindow(view, position);
                        }

                    }
                }
            }
        });
    }

    /**
     * Copies the bill's member snapshot into memberInfo. memberInfo and its category must already
     * exist, since only their fields are overwritten. The one DiscountRate is used for both member
     * and category.
     */
    private void setMemberInfo() {
        memberInfo.Id = billInfo.MemberInfo.MemberId;
        memberInfo.backId = billInfo.MemberInfo.MemberId;
        memberInfo.AccountScore = billInfo.MemberInfo.AccountScore;
        memberInfo.Birthday = billInfo.MemberInfo.Birthday;
        memberInfo.Code = billInfo.MemberInfo.MemberCode;
        memberInfo.DiscountRate = billInfo.MemberInfo.DiscountRate;
        memberInfo.Name = billInfo.MemberInfo.MemberName;
        memberInfo.hasPwd = billInfo.MemberInfo.hasPwd;
        memberInfo.isSaving = billInfo.MemberInfo.isSaving;
        memberInfo.Phone = billInfo.MemberInfo.MemberPhone;
        memberInfo.RemainAmt = billInfo.MemberInfo.remainValue;
        memberInfo.RemainScore = billInfo.MemberInfo.remainScore;
        memberInfo.Status = billInfo.MemberInfo.Status;
        memberInfo.Sex = billInfo.MemberInfo.Sex;

        memberInfo.category.Id = billInfo.MemberInfo.MemberCategoryId;
        memberInfo.category.Code = billInfo.MemberInfo.CategoryCode;
        memberInfo.category.Name = billInfo.MemberInfo.CategoryName;
        memberInfo.category.Scheme = billInfo.MemberInfo.Scheme;
        memberInfo.category.DiscountRate = billInfo.MemberInfo.DiscountRate;
        memberInfo.category.IsCountScore = billInfo.MemberInfo.IsCountScore;
    }

    private double sumMoney;//实收
    private double allOriginalPrice;//原价
    SaleFlow saleFlow;
    private final int PromotionToofer;//买一赠一
    private final int PromotionEvenHalf;//第二份半价
    private MemberInfo memberInfo;
    boolean flag;

    /**
     * Recomputes sumMoney (amount due) and allOriginalPrice from saleFlowList and shows the
     * totals. Rows with packageType "2" or "3" are skipped in this first pass. Example: a plain
     * row with OriginalPrice 20, Qty 2, Amount 36, FlavorAddAmount 2 and IngredientAmount 0 adds
     * 38 to allSale and 42 to allOriginalPrice.
     */
    private void calculateMoney() {
        sumMoney = 0;
        allOriginalPrice = 0;
        double allSale = 0;
        double premuimAmount = 0;
        for (SaleFlow saleFlowBean : saleFlowList) {
            if ("3".equals(saleFlowBean.packageType) || "2".equals(saleFlowBean.packageType)) {
                // 附加费和套餐明细不在此计入
            } else if (saleFlowBean.PackageDetails != null) {
                allSale = allSale + saleFlowBean.Amount;
                allOriginalPrice += saleFlowBean.OriginalPrice * saleFlowBean.Qty;
                for (SaleFlow saleFlow : saleFlowBean.PackageDetails) {
                    allSale += saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                    allOriginalPrice += saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                }
            } else {
                allSale = allSale + saleFlowBean.Amount + saleFlowBean.FlavorAddAmount
                        + saleFlowBean.IngredientAmount;
                allOriginalPrice += saleFlowBean.OriginalPrice * saleFlowBean.Qty
                        + saleFlowBean.FlavorAddAmount + saleFlowBean.IngredientAmount;
            }

        }

        // Second pass, run only after the first has finished, because a percentage surcharge needs
        // the full allSale. Only packageType "3" rows are priced, always from the first entry of
        // tablesList, and the result is written back into the row's Amount and OriginalPrice. With
        // no table loaded, these rows add nothing.
        for (SaleFlow saleFlowBean : saleFlowList) {
            if ("3".equals(saleFlowBean.packageType)) {
                if (tablesList.size() > 0) {
                    TablesInfo tablesInfo = tablesList.get(0);
                    try {
                        PremiumItems premiumItems = DbSQLite.getPremiumItemsById(tablesInfo.Id);
                        double temp = 0;
                        // PremiumType 2 is a percentage of the goods total, e.g. PremiumValue 10
                        // with allSale 200 gives 20. Any other type keeps the row's own Amount as
                        // the charge.
                        if (premiumItems.PremiumType == 2) { //按比例收
                            temp = premiumItems.PremiumValue * allSale / 100;
                        } else { //每位收取
                            temp = saleFlowBean.Amount;
                        }
                        saleFlowBean.Amount = temp;
                        saleFlowBean.OriginalPrice = temp;
                        // The surcharge goes into both totals, so it never shows up as a discount.
                        allOriginalPrice += temp;
                        premuimAmount += temp;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // 所有Price加起来的和 + 所有主附料加供料
        sumMoney = allSale + premuimAmount;

        // 打折的钱
        double dec = allOriginalPrice - sumMoney;
        tv_money_dec.setText(ExtFunc.CutLastZero(dec));
        tv_money_sum.setText(ExtFunc.CutLastZero(sumMoney));

    }

    /**
     * Reloads the bill and its rows, refreshes the list and member panel, recomputes and stores
     * the total, then syncs the bill data.
     */
    private void refreshBill() {
        try {
            if (!TextUtils.isEmpty(billNo)) {
                billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
            }

            DbSQLite.querySaleFlowByBillNo(saleFlowList, billNo);
            changeMyTom(saleFlowList);

            billItemAdapter.notifyDataSetChanged();
            if (billInfo.MemberInfo.MemberId != 0) {
                ll_member_info.setVisibility(View.VISIBLE);
                tv_member_no.setText(billInfo.MemberInfo.MemberCode);
                tv_member_type.setText(billInfo.MemberInfo.MemberName);
                // The rate is truncated to an integer before "折" is appended, e.g. 8.5 shows as
                // "8折".
                String memberDiscount = (int) billInfo.MemberInfo.DiscountRate + "折";
                tv_member_discount_value.setText(memberDiscount);
                setMemberInfo();
            } else {
                ll_member_info.setVisibility(View.GONE);
            }
            calculateMoney();
            if (!(billInfo.SaleMoney == sumMoney)) {
                billInfo.SaleMoney = sumMoney;
                DbSQLite.updateBillInfo(billInfo, true);
            }
            updateBillDataSync();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the edit popup under the tapped row, with discount, send, add and reduce actions for
     * saleFlow. pos is the row index used when reducing.
     */
    private void showPopWindow(View view, int popPosition) {

        final int pos = popPosition;
        //声明一个蒙板窗口
        final Window window;
        //声明一个PopupWindow
        final PopupWindow popupWindow;
        View contentView = LayoutInflater.from(mContext)
                .inflate(R.layout.popwindow_food_edit, null);
        //声明一个布局及参数
        final WindowManager.LayoutParams layoutParams;
        //弹出框
        popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        //给popupWindow设置触摸事件
        popupWindow.setTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        //获取窗口
        window = getWindow();
        //获取窗口的参数设置给布局参数
        layoutParams = window.getAttributes();
        window.setAttributes(layoutParams);
        //显示背景蒙板
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //设置显示在View的下方
        popupWindow.showAsDropDown(view);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //弹出框关闭时恢复窗口参数
                window.setAttributes(layoutParams);
            }
        });
        //从内存中取数据 开始

        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < saleFlowList.size(); i++) {
            SaleFlow saleFlowBean = saleFlowList.get(i);
            if (saleFlowBean.DiscountType.getValue() == PromotionEvenHalf) {
                if (map.containsKey(saleFlow.ItemCode)) {
                    int count = map.get(saleFlow.ItemCode);
                    map.put(saleFlow.ItemCode, count + 1);
                } else {
                    int count = 1;
                    map.put(saleFlow.ItemCode, count);
                }
            }
        }
        //从内存中取数据 结束
        TextView tv_discount = (TextView) contentView.findViewById(R.id.tv_discount);//打折
        TextView tv_send = (TextView) contentView.findViewById(R.id.tv_send);//赠送
        TextView tv_add_food = (TextView) contentView.findViewById(R.id.tv_add_food);//添量按钮
        TextView tv_dec_food = (TextView) contentView.findViewById(R.id.tv_dec_food);//削量按钮
        // A buy-one-get-one row priced 0 is the free item, so discount and send are greyed.
        if (saleFlow.DiscountType.getValue() == PromotionToofer && saleFlow.Price == 0) {
            tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
            tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
        } else if (saleFlow.DiscountType.getValue() == PromotionEvenHalf) {
            // number counts rows with the same ItemId up to and including the selected row, which
            // is found by its flag. An even count (2nd, 4th, ...) is the half-price copy and gets
            // greyed buttons. A 3rd copy gives number 3 and stays enabled.
            int number = 0; //点击该类型商品第几次出现
            boolean isEvenHalfThePrice = false; //是否是第二份及第二份的倍数份价格
            for (int i = 0; i < saleFlowList.size(); i++) {
                if (saleFlowList.get(i).ItemId == saleFlow.ItemId) {
                    number++;
                }
                if (saleFlowList.get(i).flag == saleFlow.flag) {
                    if (number % 2 == 0) { //判断第二份及第二份的倍数份
                        isEvenHalfThePrice = true;
                    } else {
                        isEvenHalfThePrice = false;
                    }
                    break;
                }
            }
            if (isEvenHalfThePrice) { //属于第二份及第二份的倍数份，不可进行操作
                tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
                tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
            } else { //属于第一份及第一份的倍数份，可进行操作
                tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
                tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
            }
        } else {
            tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
            tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
        }
        // A row already given away (PosPresent at price 0) cannot be sent again.
        if (saleFlow.Price == 0 && saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
            tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));
        }
        // Grey backgrounds do not disable the buttons, so each click repeats the checks. Here a
        // half-price copy is recognised by Price being exactly half of OriginalPrice.
        tv_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleFlow.DiscountType.getValue() == PromotionToofer && saleFlow.Price == 0) {
                    showMessageDialog("参加买一送一促销赠送的商品不能打折!");
                } else if (saleFlow.DiscountType.getValue() == PromotionEvenHalf && saleFlow.Price == saleFlow.OriginalPrice / 2) {
                    showMessageDialog("参加第二份半价促销半价的商品不能打折!");
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    discountOperation();
                }
            }
        });
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleFlow.DiscountType.getValue() == PromotionToofer && saleFlow.Price == 0) {
                    showMessageDialog("参加买一送一促销赠送的商品不能赠送!");
                } else if (saleFlow.DiscountType.getValue() == PromotionEvenHalf && saleFlow.Price == saleFlow.OriginalPrice / 2) {
                    showMessageDialog("参加第二份半价促销半价的商品不能赠送!");
                } else if (saleFlow.Price == 0 && saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                    showMessageDialog("赠送的商品不允许赠送!");
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    // Weighed items ("Y") go through the weight-specific send, add and reduce
                    // paths.
                    if (("Y").equals(saleFlow.Weighted)) {//称量菜
                        weightFoodSend(false);
                    } else {
                        sendOperation(false);
                    }
                }
            }
        });
        tv_add_food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (("Y").equals(saleFlow.Weighted)) {//称量菜
                    weightFoodAddOperation();
                } else {
                    addFoodOperation();
                }
            }
        });
        tv_dec_food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (("Y").equals(saleFlow.Weighted)) {//称量菜
                    weightFoodDecOperation(pos);
                } else {
                    decFoodOperation(pos);
                }
            }
        });
    }

}
