package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bill detail screen. Each gift, half-price or full-price row it builds is saved to the local
 * database and also appended to saleFlowList.
 */
public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener {

    private Context mContext = this;// 上下文
    private CloudUtil mUtil;
    private ArrayList<SaleFlow> saleFlowList;// 商品list
    private BillInfo billInfo;// 订单实体类
    /**
     * Refund items waiting to be submitted. commitRefundData empties this list.
     */
    private ArrayList<SaleFlow> refundSaleList;// 退菜的商品

    // 按指定数量生成赠送的商品行（含套餐明细）并保存
    private void saleFlowOperation(SaleFlow entity, SaleFlow dataEntity, double newQty, boolean flag) {
        int rowNo = 0;
        try {
            // Stays 0 if the query throws. The gift row and its detail objects all share this row
            // number.
            rowNo = DbSQLite.querySaleFlowQty(dataEntity.BillNo, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One timestamp per call, so the gift row and all its package details carry the same flag
        // and position.
        long time = System.currentTimeMillis();
        entity.Amount = 0;
        entity.BakDiscountType = dataEntity.BakDiscountType;
        entity.BakDiscountType2 = dataEntity.BakDiscountType2;
        entity.BakFlavorAddAmount = dataEntity.BakFlavorAddAmount;
        entity.BakSaleMoney = 0;
        entity.BakSaleMoney2 = 0;
        entity.BakSalePrice = 0;
        entity.BakSalePrice2 = 0;
        entity.BillNo = dataEntity.BillNo;
        entity.CategoryId = dataEntity.CategoryId;
        entity.CurrentReturnQty = dataEntity.CurrentReturnQty;
        entity.DataFlag = dataEntity.DataFlag;
        // A gift row always has zero price, amount and backup prices, whatever the source line was
        // charged.
        entity.DiscountType = PosEnumDiscountType.PosPresent;
        entity.DeductType = dataEntity.DeductType;
        entity.DeductValue = dataEntity.DeductValue;
        entity.FlavorsIds = "";
        entity.FlavorAddAmount = 0;
        entity.FlavorList = null;
        entity.flag = time;
        entity.hexId = dataEntity.hexId;
        entity.hexItemId = dataEntity.hexItemId;
        entity.ItemId = dataEntity.ItemId;
        entity.ItemCode = dataEntity.ItemCode;
        entity.ItemName = dataEntity.ItemName;
        entity.itemSpecName = dataEntity.itemSpecName;
        entity.isEstimateCleared = dataEntity.isEstimateCleared;
        entity.isLabelPrint = dataEntity.isLabelPrint;
        entity.ischangePrice = dataEntity.ischangePrice;
        entity.isDiscounted = dataEntity.isDiscounted;
        entity.isFetch = dataEntity.isFetch;
        entity.isPrint = dataEntity.isPrint;
        entity.isPrintKitBill = dataEntity.isPrintKitBill;
        entity.num = String.valueOf(newQty);
        entity.OriginalPrice = dataEntity.OriginalPrice;
        entity.Price = 0;
        entity.Pic = dataEntity.Pic;
        // Rebuilds the detail list from the source row. Clearing an existing list keeps a reused
        // entity from piling up old details.
        if (dataEntity.PackageDetails != null) {
            if (entity.PackageDetails == null) {
                entity.PackageDetails = new ArrayList<SaleFlow>();
            } else {
                entity.PackageDetails.clear();
            }
            for (int i = 0; i < dataEntity.PackageDetails.size(); i++) {
                SaleFlow details = new SaleFlow();
                SaleFlow sf = dataEntity.PackageDetails.get(i);
                details.Amount = 0;
                details.BakDiscountType = sf.BakDiscountType;
                details.BakDiscountType2 = sf.BakDiscountType2;
                details.BakFlavorAddAmount = sf.BakFlavorAddAmount;
                details.BakSaleMoney = 0;
                details.BakSaleMoney2 = 0;
                details.BakSalePrice = 0;
                details.BakSalePrice2 = 0;
                details.BillNo = sf.BillNo;
                details.CategoryId = sf.CategoryId;
                details.CurrentReturnQty = sf.CurrentReturnQty;
                details.DataFlag = sf.DataFlag;
                details.DiscountType = PosEnumDiscountType.PosPresent;
                details.DeductType = sf.DeductType;
                details.DeductValue = sf.DeductValue;
                details.FlavorsIds = "";
                details.FlavorAddAmount = 0;
                details.FlavorList = null;
                details.flag = time;
                details.hexId = sf.hexId;
                details.hexItemId = sf.hexItemId;
                details.ItemId = sf.ItemId;
                details.ItemCode = sf.ItemCode;
                details.ItemName = sf.ItemName;
                details.itemSpecName = sf.itemSpecName;
                details.isEstimateCleared = sf.isEstimateCleared;
                details.isLabelPrint = sf.isLabelPrint;
                details.ischangePrice = sf.ischangePrice;
                details.isDiscounted = sf.isDiscounted;
                details.isFetch = sf.isFetch;
                details.isPrint = sf.isPrint;
                details.isPrintKitBill = sf.isPrintKitBill;
                details.num = String.valueOf(newQty);
                details.OriginalPrice = sf.OriginalPrice;
                details.Price = 0;
                details.Pic = sf.Pic;
                details.PackageDetailsTotalPrice = sf.PackageDetailsTotalPrice;
                details.PackageSaleFlowId = sf.PackageSaleFlowId;
                details.packageItemId = sf.packageItemId;
                details.printNo = sf.printNo;
                details.packageType = sf.packageType;
                // Narrowing the millisecond clock to int keeps only its low 32 bits, so the value
                // can be negative. Every row from one call gets the same value.
                details.position = (int) time;
                // Scales the detail quantity to the gifted amount. For example, 4 of a detail in a
                // source line of 2 sets, gifting 1 set, gives 4 / 2 * 1 = 2. The source Qty must
                // not be zero.
                details.Qty = sf.Qty / dataEntity.Qty * newQty;
                details.ReturnQty = sf.ReturnQty;
                details.RowNo = rowNo;
                details.SalesmanAmt = sf.SalesmanAmt;
                details.SalesmanId = sf.SalesmanId;
                details.SalesmanCode = sf.SalesmanCode;
                details.time = sf.time;
                details.type = sf.type;
                details.ingredient = "";
                details.IngredientAmount = 0;
                details.BakIngredientAmount = 0;
                entity.PackageDetails.add(details);
            }
        }
        entity.PackageDetailsTotalPrice = dataEntity.PackageDetailsTotalPrice;
        entity.PackageSaleFlowId = dataEntity.PackageSaleFlowId;
        entity.packageItemId = dataEntity.packageItemId;
        entity.printNo = dataEntity.printNo;
        entity.packageType = dataEntity.packageType;
        entity.position = (int) time;
        entity.Qty = newQty;
        entity.ReturnQty = dataEntity.ReturnQty;
        entity.RowNo = rowNo;
        entity.SalesmanAmt = dataEntity.SalesmanAmt;
        entity.SalesmanId = dataEntity.SalesmanId;
        entity.SalesmanCode = dataEntity.SalesmanCode;
        entity.time = dataEntity.time;
        entity.type = dataEntity.type;
        entity.ingredient = "";
        entity.IngredientAmount = 0;
        entity.BakIngredientAmount = 0;
        entity.Weighted = dataEntity.Weighted;
        try {
            // A failed write is only printed. The row is still appended to saleFlowList.
            DbSQLite.addSaleFlow(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saleFlowList.add(entity);
        // With flag set, the same entity is written again under the next row number and appended
        // to saleFlowList a second time.
        if (flag) {
            entity.RowNo += 1;
            try {
                DbSQLite.addSaleFlow(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saleFlowList.add(entity);
        }
        // For a set meal ("1"), each detail is also saved as its own row, with prices and amounts
        // forced to zero as a gift.
        if ("1".equals(entity.packageType)) {// 菜品是套餐菜
            try {
                if (entity.PackageDetails != null) {
                    for (int i = 0; i < entity.PackageDetails.size(); i++) {
                        SaleFlow sf = entity.PackageDetails.get(i);
                        int rowNo2 = 0;
                        try {
                            // Queried again for each detail, after the previous detail has been
                            // saved, instead of reusing rowNo.
                            rowNo2 = DbSQLite.querySaleFlowQty(dataEntity.BillNo, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sf.Amount = 0;
                        sf.BakSaleMoney = 0;
                        sf.BakSaleMoney2 = 0;
                        sf.BakSalePrice = 0;
                        sf.BakSalePrice2 = 0;
                        sf.DiscountType = PosEnumDiscountType.PosPresent;
                        sf.FlavorsIds = "";
                        sf.FlavorAddAmount = 0;
                        sf.FlavorList = null;
                        sf.flag = time;
                        sf.Price = 0;
                        sf.RowNo = rowNo2;
                        sf.ingredient = "";
                        sf.IngredientAmount = 0;
                        sf.BakIngredientAmount = 0;
                        try {
                            DbSQLite.addSaleFlow(sf);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saleFlowList.add(sf);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a row at full price, or at the member rate for a member with a discount below 100.
     */
    private void addAllPriceSale(SaleFlow nSaleFlow, double qty, SaleFlow oSaleFlow) {
        long time = System.currentTimeMillis();
        // Taken before the new row is appended, so it equals the row count so far.
        int rowNo = saleFlowList.size();
        nSaleFlow.OriginalPrice = oSaleFlow.OriginalPrice;
        // MemberInfo must be non-null here. A MemberId of 0 means no member, and a rate of 100 or
        // more means no discount.
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            // DiscountRate is a percentage. For example, OriginalPrice 20 at rate 88 gives 20 * 88
            // * 0.01 = 17.6, and qty 2 gives Amount 35.2.
            nSaleFlow.Price = nSaleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f;
            nSaleFlow.Amount = nSaleFlow.Price * qty;
            nSaleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            nSaleFlow.Price = nSaleFlow.OriginalPrice;
            nSaleFlow.Amount = nSaleFlow.Price * qty;
            // With no member discount, the row keeps the full price but is still tagged with the
            // half-price promotion type.
            nSaleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
        nSaleFlow.BakDiscountType = oSaleFlow.BakDiscountType;
        nSaleFlow.BakDiscountType2 = oSaleFlow.BakDiscountType2;
        nSaleFlow.BakFlavorAddAmount = oSaleFlow.BakFlavorAddAmount;
        nSaleFlow.BakSaleMoney = oSaleFlow.BakSaleMoney;
        nSaleFlow.BakSaleMoney2 = oSaleFlow.BakSaleMoney2;
        nSaleFlow.BakSalePrice = oSaleFlow.BakSalePrice;
        nSaleFlow.BakSalePrice2 = oSaleFlow.BakSalePrice2;
        nSaleFlow.BillNo = oSaleFlow.BillNo;
        nSaleFlow.CategoryId = oSaleFlow.CategoryId;
        nSaleFlow.CurrentReturnQty = oSaleFlow.CurrentReturnQty;
        nSaleFlow.DataFlag = oSaleFlow.DataFlag;
        nSaleFlow.DeductType = oSaleFlow.DeductType;
        nSaleFlow.DeductValue = oSaleFlow.DeductValue;
        nSaleFlow.FlavorsIds = oSaleFlow.FlavorsIds;
        nSaleFlow.FlavorAddAmount = oSaleFlow.FlavorAddAmount;
        // FlavorList is also assigned by reference from oSaleFlow.
        nSaleFlow.FlavorList = oSaleFlow.FlavorList;
        nSaleFlow.flag = time;
        nSaleFlow.hexId = oSaleFlow.hexId;
        nSaleFlow.hexItemId = oSaleFlow.hexItemId;
        nSaleFlow.ItemId = oSaleFlow.ItemId;
        nSaleFlow.ItemCode = oSaleFlow.ItemCode;
        nSaleFlow.ItemName = oSaleFlow.ItemName;
        nSaleFlow.itemSpecName = oSaleFlow.itemSpecName;
        nSaleFlow.isEstimateCleared = oSaleFlow.isEstimateCleared;
        nSaleFlow.isLabelPrint = oSaleFlow.isLabelPrint;
        nSaleFlow.ischangePrice = oSaleFlow.ischangePrice;
        nSaleFlow.isDiscounted = oSaleFlow.isDiscounted;
        nSaleFlow.isFetch = oSaleFlow.isFetch;
        nSaleFlow.isPrint = oSaleFlow.isPrint;
        nSaleFlow.isPrintKitBill = oSaleFlow.isPrintKitBill;
        nSaleFlow.num = oSaleFlow.num;
        nSaleFlow.Pic = oSaleFlow.Pic;
        // The detail list is assigned, not rebuilt, so the new row and oSaleFlow refer to the same
        // PackageDetails object.
        nSaleFlow.PackageDetails = oSaleFlow.PackageDetails;
        nSaleFlow.PackageDetailsTotalPrice = oSaleFlow.PackageDetailsTotalPrice;
        nSaleFlow.PackageSaleFlowId = oSaleFlow.PackageSaleFlowId;
        nSaleFlow.packageItemId = oSaleFlow.packageItemId;
        nSaleFlow.printNo = oSaleFlow.printNo;
        nSaleFlow.packageType = oSaleFlow.packageType;
        nSaleFlow.position = oSaleFlow.position;
        nSaleFlow.Qty = qty;
        nSaleFlow.ReturnQty = oSaleFlow.ReturnQty;
        nSaleFlow.RowNo = rowNo;
        nSaleFlow.SalesmanAmt = oSaleFlow.SalesmanAmt;
        nSaleFlow.SalesmanId = oSaleFlow.SalesmanId;
        nSaleFlow.SalesmanCode = oSaleFlow.SalesmanCode;
        nSaleFlow.time = oSaleFlow.time;
        nSaleFlow.type = oSaleFlow.type;
        nSaleFlow.ingredient = oSaleFlow.ingredient;
        nSaleFlow.IngredientAmount = oSaleFlow.IngredientAmount;
        nSaleFlow.BakIngredientAmount = oSaleFlow.BakIngredientAmount;


        // The clone is what gets stored, so the caller can keep refilling nSaleFlow for the next
        // row.
        SaleFlow s = nSaleFlow.clone();
        saleFlowList.add(s);
        try {
            DbSQLite.addSaleFlow(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a row at half the original price. For example, 30 / 2 = 15, and qty 3 gives Amount 45.
     */
    private void addHalfPriceSale(SaleFlow nSaleFlow, double qty, SaleFlow oSaleFlow) {
        long time = System.currentTimeMillis();
        int rowNo = saleFlowList.size();
        // Qty is set first because Amount below is computed from nSaleFlow.Qty.
        nSaleFlow.Qty = qty;
        nSaleFlow.OriginalPrice = oSaleFlow.OriginalPrice;
        nSaleFlow.Price = nSaleFlow.OriginalPrice / 2;
        nSaleFlow.Amount = nSaleFlow.Price * nSaleFlow.Qty;
        nSaleFlow.BakDiscountType = oSaleFlow.BakDiscountType;
        nSaleFlow.BakDiscountType2 = oSaleFlow.BakDiscountType2;
        nSaleFlow.BakFlavorAddAmount = oSaleFlow.BakFlavorAddAmount;
        nSaleFlow.BakSaleMoney = oSaleFlow.BakSaleMoney;
        nSaleFlow.BakSaleMoney2 = oSaleFlow.BakSaleMoney2;
        nSaleFlow.BakSalePrice = oSaleFlow.BakSalePrice;
        nSaleFlow.BakSalePrice2 = oSaleFlow.BakSalePrice2;
        nSaleFlow.BillNo = oSaleFlow.BillNo;
        nSaleFlow.CategoryId = oSaleFlow.CategoryId;
        nSaleFlow.CurrentReturnQty = oSaleFlow.CurrentReturnQty;
        nSaleFlow.DataFlag = oSaleFlow.DataFlag;
        nSaleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        nSaleFlow.DeductType = oSaleFlow.DeductType;
        nSaleFlow.DeductValue = oSaleFlow.DeductValue;
        nSaleFlow.FlavorsIds = oSaleFlow.FlavorsIds;
        nSaleFlow.FlavorAddAmount = oSaleFlow.FlavorAddAmount;
        nSaleFlow.FlavorList = oSaleFlow.FlavorList;
        nSaleFlow.flag = time;
        nSaleFlow.hexId = oSaleFlow.hexId;
        nSaleFlow.hexItemId = oSaleFlow.hexItemId;
        nSaleFlow.ItemId = oSaleFlow.ItemId;
        nSaleFlow.ItemCode = oSaleFlow.ItemCode;
        nSaleFlow.ItemName = oSaleFlow.ItemName;
        nSaleFlow.itemSpecName = oSaleFlow.itemSpecName;
        nSaleFlow.isEstimateCleared = oSaleFlow.isEstimateCleared;
        nSaleFlow.isLabelPrint = oSaleFlow.isLabelPrint;
        nSaleFlow.ischangePrice = oSaleFlow.ischangePrice;
        nSaleFlow.isDiscounted = oSaleFlow.isDiscounted;
        nSaleFlow.isFetch = oSaleFlow.isFetch;
        nSaleFlow.isPrint = oSaleFlow.isPrint;
        nSaleFlow.isPrintKitBill = oSaleFlow.isPrintKitBill;
        nSaleFlow.num = oSaleFlow.num;
        nSaleFlow.Pic = oSaleFlow.Pic;
        nSaleFlow.PackageDetails = oSaleFlow.PackageDetails;
        nSaleFlow.PackageDetailsTotalPrice = oSaleFlow.PackageDetailsTotalPrice;
        nSaleFlow.PackageSaleFlowId = oSaleFlow.PackageSaleFlowId;
        nSaleFlow.packageItemId = oSaleFlow.packageItemId;
        nSaleFlow.printNo = oSaleFlow.printNo;
        nSaleFlow.packageType = oSaleFlow.packageType;
        nSaleFlow.position = oSaleFlow.position;
        nSaleFlow.ReturnQty = oSaleFlow.ReturnQty;
        nSaleFlow.RowNo = rowNo;
        nSaleFlow.SalesmanAmt = oSaleFlow.SalesmanAmt;
        nSaleFlow.SalesmanId = oSaleFlow.SalesmanId;
        nSaleFlow.SalesmanCode = oSaleFlow.SalesmanCode;
        nSaleFlow.time = oSaleFlow.time;
        nSaleFlow.type = oSaleFlow.type;
        nSaleFlow.ingredient = oSaleFlow.ingredient;
        nSaleFlow.IngredientAmount = oSaleFlow.IngredientAmount;
        nSaleFlow.BakIngredientAmount = oSaleFlow.BakIngredientAmount;


        // The clone is what gets stored, so the caller can reuse nSaleFlow.
        SaleFlow s = nSaleFlow.clone();
        saleFlowList.add(s);
        try {
            DbSQLite.addSaleFlow(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler synchronizeHandler;


    @SuppressLint("HandlerLeak")
    private Handler mHandler;

    /**
     * Sends the collected refund items to the server on a background thread and reports back
     * through mHandler.
     */
    private void commitRefundData(final String reason) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("AppName", mUtil.AppName());
                    requestObj.put("PKV", mUtil.PKV());
                    requestObj.put("TenantCode", mUtil.RequestTenantCode());
                    requestObj.put("SessionKey", mUtil.RequestSessionKey());
                    // One OperDate is used for every item in this submission.
                    long current = System.currentTimeMillis();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    String dateFormat = formatter.format(current);
                    JSONArray jsonArray = new JSONArray();
                    for (SaleFlow sale : refundSaleList) {
                        JSONObject obj = new JSONObject();
                        obj.put("BillNo", billInfo.BillNo);
                        obj.put("IsPaid", "N");
                        obj.put("ItemId", sale.ItemId);
                        obj.put("OperDate", dateFormat);
                        obj.put("Price", sale.Price);
                        obj.put("Qty", sale.Qty);
                        obj.put("Reason", reason);
                        jsonArray.put(obj);
                    }
                    // Emptied as soon as the payload is built, whatever the request returns.
                    refundSaleList.clear();
                    requestObj.put("Datas", jsonArray);
                    // The call blocks, which is why it runs off the UI thread. A null result
                    // counts as failure.
                    JSONObject jsonObject = HttpHelper.RequestWithReturn(mContext, "api/clientlog/commitreturnitemlog", requestObj, mHandler, 1);
                    if (jsonObject == null) {
                        Message msg = mHandler.obtainMessage();
                        // 1002 carries a failure text in obj. 8 signals success.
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
                }
            }
        };
        thread.start();
    }

    /**
     * 本地账单数据有变化时，提交同步
     */
    private void updateBillDataSync() {
        // Sync runs only when CashierMode is "1". A missing parameter reads as "0" and skips it.
        String isEnabled = DbSQLite.GetSysParam("CashierMode", "0");
        if ("1".equals(isEnabled)) {
            if (billInfo.saleFlowList == null) {
                billInfo.saleFlowList = new ArrayList<SaleFlow>();
            }
            // Replaces the bill's rows with the current screen list before the update is sent.
            // Only the references are copied, not the SaleFlow objects.
            billInfo.saleFlowList.clear();
            billInfo.saleFlowList.addAll(saleFlowList);
            LocalServiceData.updateOrder(billInfo, PosEnumOperType.UPDATE, synchronizeHandler);
        }
    }

    /**
     * 本地账单删除时，提交同步
     */
    private void deleteBillDataSync() {
        // Deletion is sent only in cashier mode "1", the same gate as updates.
        String isEnabled = DbSQLite.GetSysParam("CashierMode", "0");
        if ("1".equals(isEnabled)) {
            LocalServiceData.updateOrder(billInfo, PosEnumOperType.DELETE, synchronizeHandler);
        }
    }
}
