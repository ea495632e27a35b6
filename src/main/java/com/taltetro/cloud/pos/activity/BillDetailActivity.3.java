package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.BillDetailAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.FoodEditDialog;
import com.taltetro.cloud.pos.dialog.SendQtyDialog;
import com.taltetro.cloud.pos.dialog.WeightFoodOperDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bill detail screen: it edits the rows of an existing bill, saves each change to the local
 * database, and can reprint the added items to the kitchen printer.
 */
public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener{

    private Context mContext = this;
    private ApplicationExt mAppcts;
    private LinearLayout activity_bill_detail;
    private BillInfo billInfo;
    private BillDetailAdapter billItemAdapter;
    private ListView lv_bill;
    private ArrayList<SaleFlow> saleFlowList;
    private ArrayList<SaleFlow> printSaleFlow;
    private BillInfo printBillInfo;

    //特价商品类型
    private final int PromotionToofer;
    private final int PromotionEvenHalf;
    /**
     * Every operation below acts on this row: discount, gift, adding more, and weighed add or
     * gift.
     */
    SaleFlow saleFlow;
    private double sendNum;
    private int kitBillPrintType;

    boolean flag;

    private void discountOperation() {
        Intent intent = new Intent(this, ChangePriceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("SaleFlowId", saleFlow.ItemId);
        bundle.putInt("DiscountType", saleFlow.DiscountType.getValue());
        bundle.putLong("Flag", saleFlow.flag);
        bundle.putBoolean("BillDetailEdit", true);
        // A zero price marks the row as a gift, so the price screen opens in gift mode.
        if (saleFlow.Price == 0) {
            bundle.putBoolean("IsSend", true);
        } else {
            bundle.putBoolean("IsSend", false);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    //赠送操作
    private void sendOperation(boolean isGranted) {
        if (!isGranted) {//未进行授权管理
            final int width = (int) (activity_bill_detail.getWidth() * 0.78);
            final int height = (int) (activity_bill_detail.getHeight() * 0.32);
            int result = mAppcts.PosGrant & PosEnumOperatorGrant.ChangePrice.getValue();
            // A gift is a 100% discount only when OriginalPrice is 0 or less; otherwise the rate
            // checked is 0. For example, with DiscountLimit 50 and OriginalPrice 10, the rate is 0
            // and 50 > 0, so a grant is still needed.
            int discountRate = saleFlow.OriginalPrice <= 0 ? 100 : 0;
            // The operator must hold the ChangePrice right and not have a DiscountLimit above the
            // rate. Otherwise, confirming the alert asks for a supervisor grant.
            if (result == 0 || mAppcts.DiscountLimit > discountRate) {
                String alertMsg;
                if (result == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0037);
                } else {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discountRate, mAppcts.DiscountLimit);
                }
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        ExtFunc.grantOperation(mContext,
                                mContext.getString(R.string.posmain_Message0036),
                                0, PosEnumOperatorGrant.ChangePrice, new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                        // Re-entering with true skips the check, so one successful
                                        // grant leads straight to the quantity dialog.
                                        sendOperation(true);
                                    }
                                }, width, height);
                    }
                };
                // Return so the quantity dialog opens only from the grant callback, not now.
                return;
            }
        }
        // The same size as the alert: 78% of the layout width and 32% of its height.
        final int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.32);
        final SendQtyDialog sendQtyDialog = new SendQtyDialog(mContext, width, height, saleFlow.Qty);
        sendQtyDialog.show();
        sendQtyDialog.sendQtyListener = new SendQtyDialog.SendQtyListener() {
            @Override
            public void send(int num) {
                sendNum(num);
                if (sendQtyDialog.isShowing()) {
                    sendQtyDialog.dismiss();
                }
            }
        };
    }

    //称重体重商品赠送操作
    private void weightFoodSend(boolean isGranted) {
        // The same grant check as sendOperation. The only difference is that the grant callback
        // here does not hide the soft keyboard.
        if (!isGranted) {//未进行授权管理
            final int width = (int) (activity_bill_detail.getWidth() * 0.78);
            final int height = (int) (activity_bill_detail.getHeight() * 0.32);
            int result = mAppcts.PosGrant & PosEnumOperatorGrant.ChangePrice.getValue();
            int discountRate = saleFlow.OriginalPrice <= 0 ? 100 : 0;
            if (result == 0 || mAppcts.DiscountLimit > discountRate) {
                String alertMsg;
                if (result == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0037);
                } else {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discountRate, mAppcts.DiscountLimit);
                }
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        ExtFunc.grantOperation(mContext,
                                mContext.getString(R.string.posmain_Message0036),
                                0, PosEnumOperatorGrant.ChangePrice, new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        weightFoodSend(true);
                                    }
                                }, width, height);
                    }
                };
                return;
            }
        }
        final int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.34);
        // The weighed item keeps its fractional quantity, so the double overload of sendNum is
        // used.
        final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(mContext, width, height, 3, saleFlow.Qty);
        weightFoodOperDialog.show();
        weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
            @Override
            public void select(double qty) {
                sendNum(qty);
                if (weightFoodOperDialog.isShowing()) {
                    weightFoodOperDialog.dismiss();
                }
            }
        };
    }

    /**
     * 加菜菜品操作
     */
    private void addFoodOperation() {
        int width = (int) (activity_bill_detail.getWidth() * 0.78);
        int height = (int) (activity_bill_detail.getHeight() * 0.32);
        final FoodEditDialog foodEditDialog = new FoodEditDialog(mContext, width, height, true, saleFlow.Qty);
        foodEditDialog.show();
        foodEditDialog.foodEditListener = new FoodEditDialog.FoodEditListener() {
            @Override
            public void send(int num) {
                try {
                    // 查询是特价菜
                    Promotion mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                    // With no promotion, or a ModeType that does not parse as an integer, the type
                    // stays 0 and the row takes the normal add path.
                    int type = 0;
                    if (mPromotion != null) {
                        try {
                            type = Integer.parseInt(mPromotion.ModeType);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            type = 0;
                        }
                    }
                    //第二份半价优惠
                    if (type == PromotionEvenHalf) {
                        // 结账单是否有满足条件的商品,判断saleflowlist
                        if (promotionRange(billInfo, mPromotion)) {
                            // This counts bill rows with the same ItemId, not their quantities.
                            // Second-half-price units are added as separate rows of quantity 1, so
                            // the row count tracks the units.
                            int evenHalfNum = 0;
                            for (SaleFlow sale : saleFlowList) {
                                if (sale.ItemId == saleFlow.ItemId) {// 返回购物车中的数量
                                    evenHalfNum++;
                                }
                            }
                            // An even row count means the next unit is a full-price first portion.
                            // The new units then alternate full, half, full and so on. For
                            // example, with 2 existing rows and num 3, the new rows are full,
                            // half, full.
                            if (evenHalfNum % 2 == 0) {
                                for (int i = 0; i < num; i++) {
                                    if (i % 2 == 0) {
                                        SaleFlow flow = new SaleFlow();
                                        addAllPriceSale(flow, 1, saleFlow);
                                        // Kitchen print rows are collected only when kitchen
                                        // printing is on (kitBillPrintType nonzero). The same test
                                        // guards the print at the end.
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    } else {
                                        SaleFlow flow = new SaleFlow();
                                        addHalfPriceSale(flow, 1, saleFlow);
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    }
                                }
                            } else {
                                // An odd count means the last unit had no half-price partner, so
                                // the first new unit is half price. For example, with 1 existing
                                // row and num 3, the new rows are half, full, half.
                                for (int i = 0; i < num; i++) {
                                    if (i % 2 == 1) {
                                        SaleFlow flow = new SaleFlow();
                                        addAllPriceSale(flow, 1, saleFlow);
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    } else {
                                        SaleFlow flow = new SaleFlow();
                                        addHalfPriceSale(flow, 1, saleFlow);
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    }
                                }
                            }
                        } else {
                            // The item is outside the promotion's range on this bill, so it is
                            // added like a normal item to the selected row.
                            addSale(saleFlow, num);
                            if (kitBillPrintType != 0) {
                                backPrintSaleFlow(saleFlow, num);
                            }
                            try {
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                        saleFlow.DiscountType.getValue(),
                                        saleFlow.Price == 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (type == PromotionToofer) {// 一对一优惠
                        addSale(saleFlow, num);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, num);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // For buy-one-get-one, the paired row gets the same added quantity. That
                        // row has the same ItemId and flag but a different RowNo. Only the first
                        // match is changed, because of the break.
                        if (promotionRange(billInfo, mPromotion)) {
                            for (SaleFlow flow : saleFlowList) {
                                if (flow.ItemId == saleFlow.ItemId && flow.flag == saleFlow.flag
                                        && flow.RowNo != saleFlow.RowNo) {
                                    addSale(flow, num);
                                    if (kitBillPrintType != 0) {
                                        backPrintSaleFlow(flow, num);
                                    }
                                    try {
                                        DbSQLite.updateSaleFlow(flow, flow.flag,
                                                flow.DiscountType.getValue(),
                                                flow.Price == 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    } else if ("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null) {//需要分离单品
                        addSale(saleFlow, num);
                        DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                saleFlow.DiscountType.getValue(),
                                saleFlow.Price == 0);
                        // This collects the package row and its component rows for one kitchen
                        // print entry.
                        SaleFlow flow = new SaleFlow();
                        if (kitBillPrintType != 0) {
                            backSaleFlow(flow, saleFlow, num);
                            if (flow.PackageDetails == null)
                                flow.PackageDetails = new ArrayList<SaleFlow>();
                        }
                        for (SaleFlow sale : saleFlow.PackageDetails) {
                            double packageNum = sale.Qty / (saleFlow.Qty - num);
                            addSale(sale, num * packageNum);
                            try {
                                DbSQLite.updateSaleFlow(sale, sale.flag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (kitBillPrintType != 0) {
                                SaleFlow sales = new SaleFlow();
                                backSaleFlow(sales, sale, num * packageNum);
                                flow.PackageDetails.add(sales);
                            }
                        }
                        if (kitBillPrintType != 0) {
                            printSaleFlow.add(flow);
                        }
                    } else {//正常商品点菜
                        addSale(saleFlow, num);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, num);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Order matters: refresh the rows, resize the list to its content, recompute the
                // totals, print, then sync the changed bill.
                billItemAdapter.notifyDataSetChanged();
                setListViewHeightBaseOnChildren(lv_bill);
                refreshMoney();
                if (kitBillPrintType != 0) {
                    // The print copy of the bill is refreshed before the kitchen print, so the
                    // print uses the current bill data.
                    backUpPrintBill(false);
                    kitBillPrint(printBillInfo, printSaleFlow, false);
                }
                updateBillDataSync();
            }

        };

    }

    /**
     * 加菜称重菜品
     */
    private void weightFoodAddOperation() {
        // The weighed add dialog is slightly wider (80%) and taller (34%) than the count dialogs.
        int width = (int) (activity_bill_detail.getWidth() * 0.80);
        int height = (int) (activity_bill_detail.getHeight() * 0.34);
        final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(mContext, width, height, 1, saleFlow.Qty);
        weightFoodOperDialog.show();
        weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
            @Override
            public void select(double qty) {
                try {
                    // 查询是特价菜
                    Promotion mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                    int type = 0;
                    if (mPromotion != null) {
                        try {
                            type = Integer.parseInt(mPromotion.ModeType);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            type = 0;
                        }
                    }
                    if (type == PromotionEvenHalf) {// 第二份半价优惠
                        // 结账单是否有满足条件的商品,判断saleflowlist
                        if (promotionRange(billInfo, mPromotion)) {
                            // Same row-count parity as in addFoodOperation. Here the whole weighed
                            // quantity goes into one row, either full or half price.
                            int evenHalfNum = 0;
                            for (SaleFlow sale : saleFlowList) {
                                if (sale.ItemId == saleFlow.ItemId) {// 返回购物车中的数量
                                    evenHalfNum++;
                                }
                            }
                            // An even count adds the weight at full price; an odd count adds it at
                            // half price to complete the pair.
                            if (evenHalfNum % 2 == 0) {
                                SaleFlow flow = new SaleFlow();
                                addAllPriceSale(flow, qty, saleFlow);
                                if (kitBillPrintType != 0)
                                    backPrintSaleFlow(flow, flow.Qty);
                            } else {
                                SaleFlow flow = new SaleFlow();
                                addHalfPriceSale(flow, qty, saleFlow);
                                if (kitBillPrintType != 0)
                                    backPrintSaleFlow(flow, flow.Qty);
                            }
                        } else {
                            addSale(saleFlow, qty);
                            if (kitBillPrintType != 0) {
                                backPrintSaleFlow(saleFlow, qty);
                            }
                            try {
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                        saleFlow.DiscountType.getValue(),
                                        saleFlow.Price == 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (type == PromotionToofer) {// 一对一优惠
                        addSale(saleFlow, qty);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, qty);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (promotionRange(billInfo, mPromotion)) {
                            for (SaleFlow flow : saleFlowList) {
                                // The weighed buy-one-get-one pairing uses the same match on
                                // ItemId, flag and a different RowNo, and changes only the first
                                // match.
                                if (flow.ItemId == saleFlow.ItemId && flow.flag == saleFlow.flag&& flow.RowNo != saleFlow.RowNo) {
                                    addSale(flow, qty);
                                    if (kitBillPrintType != 0) {
                                        backPrintSaleFlow(saleFlow, qty);
                                    }
                                    try {
                                        DbSQLite.updateSaleFlow(flow, flow.flag,
                                                flow.DiscountType.getValue(),
                                                flow.Price == 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {// 正常商品点菜
                        addSale(saleFlow, qty);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, qty);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                billItemAdapter.notifyDataSetChanged();
                setListViewHeightBaseOnChildren(lv_bill);
                refreshMoney();
                if (kitBillPrintType != 0) {
                    backUpPrintBill(false);
                    kitBillPrint(printBillInfo, printSaleFlow, false);
                }
                updateBillDataSync();
            }
        };
    }
}
