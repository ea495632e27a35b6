package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.DataObservable;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * 结帐页面
 */
public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback, View.OnClickListener, Observer {

    private BillInfo billInfo;
    private ArrayList<SaleFlow> saleFlowList;

    private ImageView iv_qrcode;
    private Context mContext;

    /**
     * 添加免一明细行
     *
     * @param sale 原明细行数据
     */
    private void addSendSaleFlow(SaleFlow sale) {
        SaleFlow flow = new SaleFlow();
        int qty;
        try {
            // The free line's RowNo comes from this query. If the query fails, RowNo falls back to
            // 0 rather than aborting the add.
            qty = DbSQLite.querySaleFlowQty(sale.BillNo, 0);
        } catch (Exception e) {
            e.printStackTrace();
            qty = 0;
        }
        // The free line has zero amount and price, and its flavors and ingredients are cleared, so
        // it adds nothing to the bill total. Its Qty is still copied from the original line.
        flow.Amount = 0;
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
        flow.DiscountType = PosEnumDiscountType.PromotionsToofer;
        flow.DeductType = sale.DeductType;
        flow.DeductValue = sale.DeductValue;
        flow.FlavorsIds = "";
        flow.FlavorAddAmount = 0;
        flow.FlavorList = null;
        // The free line keeps the original line's flag rather than getting a new one.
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
        flow.Price = 0;
        flow.Pic = sale.Pic;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = sale.packageType;
        flow.position = sale.position;
        flow.Qty = sale.Qty;
        flow.ReturnQty = sale.ReturnQty;
        flow.RowNo = qty;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = sale.type;
        flow.ingredient = "";
        flow.IngredientAmount = 0;
        flow.BakIngredientAmount = 0;
        // The line is added to the in-memory list before the database write. If the write fails,
        // the list still holds the line and only a stack trace is printed.
        saleFlowList.add(flow);

        //添加数据库
        try {
            DbSQLite.addSaleFlow(flow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一件全价明细行
     *
     * @param sale     原明细行数据
     * @param isMember 是否是会员价格
     */
    private void addAllPriceSale(SaleFlow sale, boolean isMember) {
        long time = System.currentTimeMillis();
        // The list size is read before adding, so RowNo is the position the new line takes, e.g. 3
        // existing lines give RowNo 3.
        int index = saleFlowList.size();
        SaleFlow flow = new SaleFlow();
        flow.OriginalPrice = sale.OriginalPrice;
        flow.Qty = 1;
        if (isMember) {
            // DiscountRate is a percentage, e.g. OriginalPrice 20.00 at rate 85 gives 17.00. This
            // path does not round, unlike changeHalfForFormer.
            flow.Price = flow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f;
            flow.Amount = flow.Price * flow.Qty;
            flow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            flow.Price = flow.OriginalPrice;
            flow.Amount = flow.Price * flow.Qty;
            flow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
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
        flow.DeductType = sale.DeductType;
        flow.DeductValue = sale.DeductValue;
        flow.FlavorsIds = sale.FlavorsIds;
        flow.FlavorAddAmount = sale.FlavorAddAmount;
        flow.FlavorList = sale.FlavorList;
        // The current millisecond time gives this line its own flag, which later updateSaleFlow
        // calls use as its key.
        flow.flag = time;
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
        flow.Pic = sale.Pic;
        flow.PackageDetails = sale.PackageDetails;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = sale.packageType;
        flow.position = sale.position;
        flow.Qty = 1;
        flow.ReturnQty = sale.ReturnQty;
        flow.RowNo = index;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = sale.type;
        flow.ingredient = sale.ingredient;
        flow.IngredientAmount = sale.IngredientAmount;
        flow.BakIngredientAmount = sale.BakIngredientAmount;
        saleFlowList.add(flow);

        //添加数据库
        try {
            DbSQLite.addSaleFlow(flow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把半价明细恢复成原价（会员按折扣价）
     */
    private void changeHalfForFormer(SaleFlow saleFlow) {
        // The member price applies only to a real member with a rate below 100. MemberInfo must be
        // non-null here.
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            // Rounded to 2 places, e.g. 12.50 at rate 88 gives 11.00. The flavor surcharge is
            // discounted too, but Amount uses only Price times Qty.
            saleFlow.Price = ExtFunc.round(saleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
            saleFlow.FlavorAddAmount = ExtFunc.round(saleFlow.FlavorAddAmount * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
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
     * 明细改成特价
     *
     * @param specPrice 特价
     */
    private void updateSpecPriceSaleFlow(SaleFlow sale, double specPrice, boolean isSend) {
        sale.Price = specPrice;
        sale.Amount = sale.Price * sale.Qty;
        // The previous discount type is read before it is overwritten and passed to updateSaleFlow
        // with the new values. DiscountType must be non-null here, or getValue throws.
        int discountType = sale.DiscountType.getValue();
        sale.DiscountType = PosEnumDiscountType.PromotionsToofer == null ? null : PosEnumDiscountType.PromotionsSpecPrice;
        try {
            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 明细按原价改成买赠类型
     */
    private void updateTooferSaleFlow(SaleFlow sale, boolean isSend) {
        sale.Price = sale.OriginalPrice;
        sale.Amount = sale.Price * sale.Qty;
        // Same as above: the old type is captured before PromotionsToofer replaces it.
        int discountType = sale.DiscountType.getValue();
        sale.DiscountType = PosEnumDiscountType.PromotionsToofer;
        try {
            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 明细改成无折扣
     */
    private void updateNoneSaleFlow(SaleFlow sale, boolean isSend) {
        sale.Price = sale.OriginalPrice;
        sale.Amount = sale.Price * sale.Qty;
        // Same as above: the old type is captured before None replaces it.
        int discountType = sale.DiscountType.getValue();
        sale.DiscountType = PosEnumDiscountType.None;
        try {
            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把明细改成半价
     */
    private void changeFormerForHalf(SaleFlow saleFlow) {
        // Non-weighted items are cut to one unit so only a single piece is halved. Weighted items
        // keep their weight as Qty.
        if(!"Y".equals(saleFlow.Weighted)){
            saleFlow.Qty = 1;
        }
        // For example, OriginalPrice 9.90 gives Price 4.95.
        saleFlow.Price = saleFlow.OriginalPrice / 2.0;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 撤销单据的支付流水
     */
    private void cancelPayFlow(){
        try {
            // Unlike the other database calls here, a failure is shown to the user in a dialog.
            DbSQLite.cancelPayFlow(billInfo.BillNo);
        }catch (Exception e){
            e.printStackTrace();
            ShowAlertMessage.showMessageDialog(mContext,e.getMessage());
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getCurrentTime() throws ParseException {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        // Formatting and then parsing drops the milliseconds, e.g. 12:00:00.789 yields epoch
        // millis ending in 000.
        long time = sDateFormat.parse(date).getTime();
        return String.valueOf(time);

    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable must be a DataObservable. Only Bitmap data updates the QR image, and any
        // other data is ignored.
        Object obj = ((DataObservable) o).getData();
        if (obj instanceof Bitmap) {
            iv_qrcode.setImageBitmap((Bitmap) obj);
        }
    }
}
