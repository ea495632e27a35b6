package com.taltetro.cloud.pos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.taltetro.cloud.pos.adapter.BillDetailAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.CustomerNumDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import java.util.ArrayList;

/**
 * 账单明细
 */

public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener {

    private ListView lv_bill;
    private TextView tv_member_no, tv_member_type, tv_people_counting;
    private TextView tv_member_discount_value;
    
    private BillInfo billInfo;//账单信息
    private BillDetailAdapter billItemAdapter;//账单商品信息适配
    private LinearLayout ll_member_info;

    //桌台信息
    ArrayList<TablesInfo> tablesList;//关联的所有台号列表
    private ArrayList<TablesInfo> afterTableList;//改变之后的台号列表

    private double sumMoney = 0;//账单中商品的总和

    //会员信息账单
    private BillInfo memberBillInfo;
    //账单打印
    private BillInfo printBillInfo;
    //账单打印 已确认的saleFlow
    private ArrayList<SaleFlow> printSaleFlow;
    //退货单打印 saleFlow
    private ArrayList<SaleFlow> refundSaleList;
    //记录查询的会员信息
    private MemberInfo memberInfo;
    
    private ArrayList<SaleFlow> saleFlowList;

    boolean flag;

    /**
     * 复制商品，并添加一条数量为1的新saleFlow
     * @param saleFlow 复制的商品
     * @param isMember 是否按会员价
     */
    private void addAllPriceSale(SaleFlow saleFlow, boolean isMember) {
        long time = System.currentTimeMillis();
        // The size before the add becomes the new RowNo, so the copy gets the next zero-based
        // index.
        int rowNo = saleFlowList.size();
        SaleFlow newSaleFlow = new SaleFlow();
        newSaleFlow.OriginalPrice = saleFlow.OriginalPrice;
        newSaleFlow.Qty = 1;
        if (isMember) {
            // DiscountRate is a percentage, e.g. OriginalPrice 20 at rate 85 gives 20 × 85 × 0.01
            // = 17.
            newSaleFlow.Price = newSaleFlow.OriginalPrice * (double) billInfo.MemberInfo.DiscountRate * 0.01f;
            newSaleFlow.Amount = newSaleFlow.Price * newSaleFlow.Qty;
            newSaleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            newSaleFlow.Price = newSaleFlow.OriginalPrice;
            newSaleFlow.Amount = newSaleFlow.Price * newSaleFlow.Qty;
            newSaleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
        newSaleFlow.BakDiscountType = saleFlow.BakDiscountType;
        newSaleFlow.BakDiscountType2 = saleFlow.BakDiscountType2;
        newSaleFlow.BakFlavorAddAmount = saleFlow.BakFlavorAddAmount;
        newSaleFlow.BakSaleMoney = saleFlow.BakSaleMoney;
        newSaleFlow.BakSaleMoney2 = saleFlow.BakSaleMoney2;
        newSaleFlow.BakSalePrice = saleFlow.BakSalePrice;
        newSaleFlow.BakSalePrice2 = saleFlow.BakSalePrice2;
        newSaleFlow.BillNo = saleFlow.BillNo;
        newSaleFlow.CategoryId = saleFlow.CategoryId;
        newSaleFlow.CurrentReturnQty = saleFlow.CurrentReturnQty;
        newSaleFlow.DataFlag = saleFlow.DataFlag;
        newSaleFlow.DeductType = saleFlow.DeductType;
        newSaleFlow.DeductValue = saleFlow.DeductValue;
        newSaleFlow.FlavorsIds = saleFlow.FlavorsIds;
        newSaleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount;
        newSaleFlow.FlavorList = saleFlow.FlavorList;
        // flag takes the current time in milliseconds; later updates look the row up by this
        // value.
        newSaleFlow.flag = time;
        newSaleFlow.hexId = saleFlow.hexId;
        newSaleFlow.hexItemId = saleFlow.hexItemId;
        newSaleFlow.ItemId = saleFlow.ItemId;
        newSaleFlow.ItemCode = saleFlow.ItemCode;
        newSaleFlow.ItemName = saleFlow.ItemName;
        newSaleFlow.itemSpecName = saleFlow.itemSpecName;
        newSaleFlow.isEstimateCleared = saleFlow.isEstimateCleared;
        newSaleFlow.isLabelPrint = saleFlow.isLabelPrint;
        newSaleFlow.ischangePrice = saleFlow.ischangePrice;
        newSaleFlow.isDiscounted = saleFlow.isDiscounted;
        newSaleFlow.isFetch = saleFlow.isFetch;
        newSaleFlow.isPrint = saleFlow.isPrint;
        newSaleFlow.isPrintKitBill = saleFlow.isPrintKitBill;
        newSaleFlow.num = saleFlow.num;
        newSaleFlow.Pic = saleFlow.Pic;
        newSaleFlow.PackageDetails = saleFlow.PackageDetails;
        newSaleFlow.PackageDetailsTotalPrice = saleFlow.PackageDetailsTotalPrice;
        newSaleFlow.PackageSaleFlowId = saleFlow.PackageSaleFlowId;
        newSaleFlow.packageItemId = saleFlow.packageItemId;
        newSaleFlow.printNo = saleFlow.printNo;
        newSaleFlow.packageType = saleFlow.packageType;
        newSaleFlow.position = saleFlow.position;
        newSaleFlow.Qty = 1;
        newSaleFlow.ReturnQty = saleFlow.ReturnQty;
        newSaleFlow.RowNo = rowNo;
        newSaleFlow.SalesmanAmt = saleFlow.SalesmanAmt;
        newSaleFlow.SalesmanId = saleFlow.SalesmanId;
        newSaleFlow.SalesmanCode = saleFlow.SalesmanCode;
        newSaleFlow.time = saleFlow.time;
        newSaleFlow.type = saleFlow.type;
        newSaleFlow.ingredient = saleFlow.ingredient;
        newSaleFlow.IngredientAmount = saleFlow.IngredientAmount;
        newSaleFlow.BakIngredientAmount = saleFlow.BakIngredientAmount;
        saleFlowList.add(newSaleFlow);
        try {
            DbSQLite.addSaleFlow(newSaleFlow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退菜后进行打印
     * @param saleItem saleItem
     * @param qty 退菜数量
     */
    private void backPrintSaleFlow(SaleFlow saleItem, double qty) {
        SaleFlow saleFlow = new SaleFlow();
        backSaleFlow(saleFlow, saleItem, qty);
        //将计算好的saleFlow添加到打印flow中
        printSaleFlow.add(saleFlow);
    }

    //退菜单打印
    private void backRefundSaleFlow(SaleFlow saleItem, double qty) {
        SaleFlow saleFlow = new SaleFlow();
        backSaleFlow(saleFlow, saleItem, qty);
        //将计算好的saleFlow添加到退菜单flow中
        refundSaleList.add(saleFlow);
    }

    //将原商品的打印所需字段复制到当前saleFlow
    private void backSaleFlow(SaleFlow saleFlow, SaleFlow saleItem, double qty) {
        // Amount uses the returned quantity, not the original one, e.g. Price 12 and qty 2 give
        // 24.
        saleFlow.Amount = saleItem.Price * qty;
        saleFlow.BillNo = saleItem.BillNo;
        saleFlow.FlavorsIds = saleItem.FlavorsIds;
        saleFlow.FlavorAddAmount = saleItem.FlavorAddAmount;
        saleFlow.FlavorList = saleItem.FlavorList;
        saleFlow.ItemId = saleItem.ItemId;
        saleFlow.ItemName = saleItem.ItemName;
        saleFlow.itemSpecName = saleItem.itemSpecName;
        // isPrint is always set to "0" here, not copied from the source row.
        saleFlow.isPrint = "0";
        saleFlow.isPrintKitBill = saleItem.isPrintKitBill;
        saleFlow.OriginalPrice = saleItem.OriginalPrice;
        saleFlow.Price = saleItem.Price;
        saleFlow.packageItemId = saleItem.packageItemId;
        saleFlow.printNo = saleItem.printNo;
        saleFlow.packageType = saleItem.packageType;
        saleFlow.Qty = qty;
        saleFlow.type = saleItem.type;
        saleFlow.ingredient = saleItem.ingredient;
        saleFlow.IngredientAmount = saleItem.IngredientAmount;
        saleFlow.BakIngredientAmount = saleItem.BakIngredientAmount;
    }

    /**
     * 备份账单数据 进行打印
     * @param isBack  是否打印退菜单
     */
    private void backUpPrintBill(boolean isBack) {
        printBillInfo.billDate = billInfo.billDate;
        printBillInfo.billType = billInfo.billType;
        printBillInfo.BillNo = billInfo.BillNo;
        printBillInfo.CardNo = billInfo.CardNo;
        printBillInfo.isPrintKitBill = billInfo.isPrintKitBill;
        printBillInfo.memo = billInfo.memo;
        printBillInfo.OperatorCode = billInfo.OperatorCode;
        printBillInfo.OperDate = billInfo.OperDate;
        printBillInfo.OperId = billInfo.OperId;
        printBillInfo.realpay = billInfo.realpay;
        // The printed bill is marked RETURN for a refund slip and SALE otherwise; the other fields
        // are copied from the current bill.
        printBillInfo.SaleWay = isBack ? PosEnumSellWay.RETURN : PosEnumSellWay.SALE;
        printBillInfo.SaleMoney = billInfo.SaleMoney;
    }


    /**
     * 显示会员信息
     */
    private void showMemberInfo() {
        // Member details are shown only when a member is attached with a non-zero MemberId;
        // otherwise the copy in memberBillInfo is reset to empty values.
        if (billInfo.MemberInfo != null && billInfo.MemberInfo.MemberId != 0) {
            ll_member_info.setVisibility(View.VISIBLE);
            tv_member_no.setText(billInfo.MemberInfo.MemberCode);
            tv_member_type.setText(billInfo.MemberInfo.MemberName);
            // The rate is cut to a whole number for display, e.g. 85.5 shows as "85折".
            String discription = (int) billInfo.MemberInfo.DiscountRate + "折";
            tv_member_discount_value.setText(discription);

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
            tv_member_no.setText(null);
            tv_member_type.setText(null);
            tv_member_discount_value.setText(null);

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
            memberBillInfo.MemberInfo.remainValue = "0";
            memberBillInfo.MemberInfo.remainScore = 0;
            memberBillInfo.MemberInfo.Scheme = "N";
            memberBillInfo.MemberInfo.Sex = "";
            memberBillInfo.MemberInfo.Status = "0";
        }
    }

    /**
     * 清除会员信息
     */
    private void clearMember() {
        this.billInfo.MemberInfo.AccountScore = 0;
        this.billInfo.MemberInfo.Birthday = "";
        this.billInfo.MemberInfo.MemberCategoryId = 0;
        this.billInfo.MemberInfo.MemberCode = "";
        this.billInfo.MemberInfo.MemberName = "";
        this.billInfo.MemberInfo.CategoryName = "";
        this.billInfo.MemberInfo.CategoryCode = "";
        // A rate of 100 keeps member prices equal to the original price, since prices are
        // multiplied by rate × 0.01.
        this.billInfo.MemberInfo.DiscountRate = 100;
        this.billInfo.MemberInfo.IsCountScore = "N";
        this.billInfo.MemberInfo.MemberCategoryId = 0;
        this.billInfo.MemberInfo.Scheme = "N";
        this.billInfo.MemberInfo.MemberId = 0;
        this.billInfo.MemberInfo.Sex = "";
        this.billInfo.MemberInfo.MemberPhone = "";
        this.billInfo.MemberInfo.remainValue = "0";
        this.billInfo.MemberInfo.remainScore = 0;
        this.billInfo.MemberInfo.hasPwd = false;
        this.billInfo.MemberInfo.isSaving = "N";
        this.billInfo.MemberInfo.Status = "0";
        // The sale money is refreshed only after all member fields are reset, so it no longer
        // reflects member pricing.
        updateSaleMoney();
    }

    private void doTableStateChange() {
        //餐台修改
        if (afterTableList.size() > 0) {
            //取第一个台号作为账单台号
            billInfo.CardNo = afterTableList.get(0).Name;
            try {
                DbSQLite.updateBillInfo(billInfo, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //更新修改后的台号
            for (TablesInfo changeTable : afterTableList) {
                //1合并台号 0未合并
                if (afterTableList.size() > 1) {
                    changeTable.UseStatus = 1;
                    changeTable.MainTableId = afterTableList.get(0).Id;//第一台作为主台号
                } else {
                    changeTable.UseStatus = 0;
                    changeTable.MainTableId = 0;
                }
                // The seat count is only overwritten when the people field is not blank.
                if(!TextUtils.isEmpty(tv_people_counting.getText().toString().trim())){
                    changeTable.CurrentSeats = Integer.parseInt(tv_people_counting.getText().toString().trim());
                }
                changeTable.Status = 1;
                changeTable.OpenDate = this.billInfo.billDate;
                try {
                    DbSQLite.updateTablesInfo(changeTable);
                    tableSyncOperation(changeTable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //查找原台号是否仍在修改后的台号中，若不在则需要将其清空为空闲
            if (tablesList.size() > 0) {
                for (int i = 0; i < tablesList.size(); i++) {
                    boolean temp = false;
                    for (int j = 0; j < afterTableList.size(); j++) {
                        if (tablesList.get(i).Id == afterTableList.get(j).Id) {
                            //相同时将标识置为true break
                            temp = true;
                            break;
                        }
                    }
                    //未找到相同,则台号不存在 需要将此tablesInfo status置为0 clear相关数据
                    if (!temp) {
                        clearTable(tablesList.get(i));
                    }
                }
            }
        } else if (tablesList.size() > 0) {
            //若未选台号 需要将之前的相关信息清除
            billInfo.CardNo = "";
            try {
                DbSQLite.updateBillInfo(billInfo, true);
                for (TablesInfo changeTable : tablesList) {
                    clearTable(changeTable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //保证tablesList中固定为修改后的台号
        tablesList.clear();
        for (TablesInfo tmp : afterTableList) {
            tablesList.add(tmp);
        }
    }

    /**
     * 清空原餐台信息
     *
     * @param beforeTable beforeTable
     */
    private void clearTable(TablesInfo beforeTable) {
        beforeTable.OpenDate = "";
        beforeTable.Status = 0;
        beforeTable.MainTableId = 0;
        beforeTable.OpenDate = "";
        beforeTable.UseStatus = 0;
        beforeTable.Memo = "";
        beforeTable.CurrentSeats = 0;
        try {
            DbSQLite.updateTablesInfo(beforeTable);
            tableSyncOperation(beforeTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 查找对应的加价信息，若存在合适的加价则进行添加
     *
     * @param tables 选择桌台
     */
    private void addTablePremiums(TablesInfo tables) {

        //桌台加价 区域加价
        PremiumItems tablePremium = new PremiumItems();
        PremiumItems areaPremium = new PremiumItems();
        try {
            tablePremium = DbSQLite.getPremiumItemsById(tables.Id);
            areaPremium = DbSQLite.getPremiumItemsById(tables.AreaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //若桌台加价存在，进行判断添加
        if (tablePremium.Id > 0) {
            addPremiums(tablePremium);
        }
        //若区域加价存在 进行判断添加
        if (areaPremium.Id > 0) {
            addPremiums(areaPremium);
        }
    }

    //加价
    private void addPremiums(PremiumItems premium) {
        double premiumValue = 0;
        //范围类型 1：按台号 2：按区域
        if (premium.RangeType == 1) {
            //加价方式类型 1按份 2按% 3按人
            if (premium.PremiumType == 1) {
                premiumValue = premium.PremiumValue;
            } else if (premium.PremiumType == 2) {
                // Percentage premium is taken from sumMoney, so the total has to be calculated
                // before this call. Example: sumMoney 200 and PremiumValue 10 give 20.
                premiumValue = sumMoney * premium.PremiumValue / 100;
            } else if (premium.PremiumType == 3) {
                // Per-person premium, e.g. custNum 4 and PremiumValue 5 give 20.
                premiumValue = billInfo.custNum * premium.PremiumValue;
            }
        } else if (premium.RangeType == 2) {
            premiumValue = premium.PremiumValue;
        }
        //将加价加入账单
        SaleFlow premiumItem = new SaleFlow();
        premiumItem.ItemName = premium.PremiumName;
        premiumItem.DataFlag = 1;
        premiumItem.BillNo = billInfo.BillNo;
        premiumItem.RowNo = saleFlowList.size();
        premiumItem.ItemId = premium.ItemId;
        premiumItem.Price = premiumValue;
        premiumItem.OriginalPrice = premiumValue;
        premiumItem.Qty = 1;
        premiumItem.Amount = premiumValue;
        premiumItem.isDiscounted = "N";
        premiumItem.isLabelPrint = "N";
        premiumItem.isPrint = "N";
        premiumItem.FlavorAddAmount = 0;
        // packageType "3" marks a premium row; clearPremiums and the per-person repricing in
        // selectCustomerNum find premium rows only by this value.
        premiumItem.packageType = "3";
        premiumItem.printNo = "0";
        premiumItem.flag = System.currentTimeMillis();
        saleFlowList.add(premiumItem);
        try {
            DbSQLite.addSaleFlow(premiumItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void clearPremiums() {//清除加价信息
        int size = saleFlowList.size();
        // Removing at i shifts the next row down into slot i, so i and size both step back to
        // re-check that slot; without this, two adjacent premium rows would leave the second one
        // in the list.
        for (int i = 0; i < size; i++) {
            if ("3".equals(saleFlowList.get(i).packageType)) {
                saleFlowList.remove(i);
                size--;
                i--;
            }
        }
        // The in-memory rows are removed first, then the stored premium rows of this bill are
        // deleted by bill number; a failed delete is only logged, so the list and the database can
        // then differ.
        try {
            DbSQLite.deletePremiumSaleFlow(billInfo.BillNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectCustomerNum() {
        CustomerNumDialog customerNumWindow = new CustomerNumDialog(BillDetailActivity.this);
        customerNumWindow.show();
        // The listener is attached after show(); everything below runs later, only when the dialog
        // reports a number.
        customerNumWindow.numInputListener = new CustomerNumDialog.NumInputListener() {
            @Override
            public void numInput(int num) {
                tv_people_counting.setText(String.valueOf(num));
                tv_people_counting.setVisibility(View.VISIBLE);
                billInfo.custNum = num;
                try {
                    DbSQLite.updateBillInfo(billInfo, true);
                    TablesInfo tablesInfo;
                    // With merged tables, every table gets the same seat count, without summing
                    // other bills.
                    if (tablesList.size() > 1) {
                        for (TablesInfo tmp : tablesList) {
                            tmp.CurrentSeats = num;
                            DbSQLite.updateTablesInfo(tmp);
                            tableSyncOperation(tmp);
                        }
                    } else if (tablesList.size() == 1) {
                        tablesInfo = tablesList.get(0);
                        //若只有一个账单使用该台号 可以直接设置
                        //若有多个账单使用该台号，则获取所有对应账单的人数之和设置为当前使用人数
                        ArrayList<BillInfo> sameCardNoList = new ArrayList<>();
                        // The bill count was saved just above, so when several bills share this
                        // table number the summed custNum already includes the new count for this
                        // bill.
                        DbSQLite.getBillInfoByCardNo(sameCardNoList, billInfo.CardNo);
                        if (sameCardNoList.size() == 1) {
                            tablesInfo.CurrentSeats = num;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        } else if (sameCardNoList.size() > 1) {
                            // Several bills on one table: seats are the sum of their guest counts,
                            // e.g. bills with 2 and 3 guests give 5.
                            int seats = 0;
                            for (BillInfo tmpBill : sameCardNoList) {
                                seats += tmpBill.custNum;
                            }
                            tablesInfo.CurrentSeats = seats;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        }

                    }
                    //若台号加价为第三种加价方式
                    tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);
                    PremiumItems premium = DbSQLite.getPremiumItemsById(tablesInfo.Id);
                    // Only the premium found by this table's Id is checked; when it is per person,
                    // every premium row is repriced as PremiumValue times the new guest count,
                    // e.g. 5 × 4 = 20.
                    if (premium.PremiumType == 3) {
                        //重新获取单价 计算金额
                        for (SaleFlow tmp : saleFlowList) {
                            if ("3".equals(tmp.packageType)) {
                                tmp.Price = premium.PremiumValue;
                                tmp.OriginalPrice = premium.PremiumValue;
                                tmp.Amount = tmp.Price * num;
                                // Rows are located for the update by flag, the creation time in
                                // milliseconds set when the row was added.
                                DbSQLite.updateSaleFlow(tmp, tmp.flag);
                            }
                        }
                        //重新计算加价之后，更新账单总金额 更新列表
                        billItemAdapter.notifyDataSetChanged();
                        setListViewHeightBaseOnChildren(lv_bill);
                        calculateMoney();
                        billInfo.SaleMoney = sumMoney;
                        DbSQLite.updateBillInfo(billInfo, true);
                    }

                    //同步账单数据
                    updateBillDataSync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void selectMember() {
        //跳转会员中心
        Intent intent = new Intent(this, MemberActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isConfirmBill", true);
        // With a member attached, the stored member record is replaced by memberInfo before
        // opening the member screen; memberId 0 means no member.
        if (billInfo.MemberInfo.MemberId != 0) {
            try {
                DbSQLite.deleteMemberInfo();
                DbSQLite.addMemberInfo(memberInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bundle.putLong("memberId", billInfo.MemberInfo.MemberId);
        } else {
            bundle.putLong("memberId", 0);
        }
        intent.putExtras(bundle);
        // Request code 102 has to match the code handled when the member screen returns.
        startActivityForResult(intent, 102);
    }
}
