package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.taltetro.cloud.pos.adapter.BillDetailAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.FoodEditDialog;
import com.taltetro.cloud.pos.dialog.RefundInputDialog;
import com.taltetro.cloud.pos.dialog.WeightFoodOperDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;

/**
 * This screen shows a bill's rows and handles refunding, reducing and gifting them. It keeps
 * promotion pairs, package children, the database and kitchen prints consistent.
 */
public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener {

    private Context mContext = this;
    private ArrayList<SaleFlow> saleFlowList;

    private int kitBillPrintType;

    private LinearLayout activity_bill_detail;

    private BillDetailAdapter billItemAdapter;

    private ArrayList<SaleFlow> printSaleFlow;
    private BillInfo printBillInfo;

    private BillInfo billInfo;
    private ListView lv_bill;

    private double sendNum;

    private boolean isKitBill;

    private final int PromotionToofer;
    private final int PromotionEvenHalf;

    private void decFoodOperation(final int position) {
        int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.32);
        final FoodEditDialog foodEditDialog = new FoodEditDialog(mContext, width, height, false, saleFlow.Qty);
        foodEditDialog.show();
        foodEditDialog.foodEditListener = new FoodEditDialog.FoodEditListener() {
            @Override
            public void send(final int num) {
                // The refund dialog height is derived from the edit dialog's height. Example: a
                // layout 1000 px high gives height 320 and a refund dialog of 352.
                RefundInputDialog refundInputDialog = new RefundInputDialog(mContext, width, (int) (height / 0.3 * 0.33), R.style.BottomDialog, false);
                refundInputDialog.show();
                refundInputDialog.sureListener = new RefundInputDialog.SureListener() {
                    @Override
                    public void sure(String refundContent) {
                        // Refunding the whole quantity deletes the row; a smaller number only
                        // reduces it.
                        if (num == saleFlow.Qty) {
                            deleteFood(position);
                        } else {
                            decFood(num);
                        }

                        // The kitchen refund print and local changes happen before the network
                        // check. When offline, the bill is already changed and only
                        // commitRefundData is skipped.
                        if(kitBillPrintType != 0) {
                            backUpPrintBill(true);
                            kitBillPrint(printBillInfo,printSaleFlow,false);
                        }
                        if (!APNUtil.tipNetWorkAvailable(BillDetailActivity.this)) {
                            showMessageDialog("未检测到可用网络，退单数据未能提交");
                            return;
                        }
                        commitRefundData(refundContent);
                    }
                };
            }
        };
    }

    private void weightFoodDecOperation(final int position) {
        int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.34);
        final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(mContext, width, height, 2, saleFlow.Qty);
        weightFoodOperDialog.show();
        weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
            @Override
            public void select(double qty) {
                RefundInputDialog refundInputDialog = new RefundInputDialog(mContext, width, (int) (height / 0.3 * 0.33), R.style.BottomDialog, false);
                refundInputDialog.show();
                refundInputDialog.sureListener = new RefundInputDialog.SureListener() {
                    @Override
                    public void sure(String refundContent) {
                        // Both sides are compared at two decimals, so choosing the full weighed
                        // quantity deletes the row instead of leaving a tiny remainder.
                        double saleQty = ExtFunc.round(saleFlow.Qty, 2);
                        if (qty == saleQty) {
                            deleteFood(position);
                        } else {
                            decFood(qty);
                        }

                        if (isKitBill) {
                            backUpPrintBill(true);
                            kitBillPrint(printBillInfo,printSaleFlow,false);
                        }

                        // This path syncs the bill here. deleteFood and decFood already sync,
                        // unless deleteFood removed the whole bill.
                        updateBillDataSync();

                        if (!APNUtil.tipNetWorkAvailable(BillDetailActivity.this)) {
                            showMessageDialog("未检测到可用网络，退单数据未能提交");
                            return;
                        }
                        commitRefundData(refundContent);
                    }
                };

            }
        };
    }

    private void addSale(SaleFlow saleFlow,double num){
        // Amounts are scaled by the new/old quantity ratio before Qty changes. Example:
        // FlavorAddAmount 6 at Qty 3, adding 1 gives 6 / 3 * 4 = 8. Qty must not be zero.
        saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty + num);
        saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty + num);
        saleFlow.Qty += num;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        String ingredient = saleFlow.ingredient;
        ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(ingredient);
        for (Ingredient ingredient1 : ingredients) {
            // Qty has already been updated, so the old quantity is recovered as Qty - num.
            ingredient1.Qty = ingredient1.Qty / (saleFlow.Qty - num) * saleFlow.Qty;
            ingredient1.Money = ingredient1.Qty * ingredient1.Price;
        }
        saleFlow.ingredient = IngredientUtils.getIngredientString(ingredients);
    }

    private void decSale(SaleFlow saleFlow,double num){
        //减去酱料金额
        saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty - num);
        //减去加料金额
        saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty - num);
        saleFlow.Qty -= num;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        String ingredient = saleFlow.ingredient;
        ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(ingredient);
        for (Ingredient ingredient1 : ingredients) {
            // Qty has already been reduced, so the old quantity is recovered as Qty + num; this
            // divisor stays non-zero even when Qty reaches 0.
            ingredient1.Qty = ingredient1.Qty / (saleFlow.Qty + num) * saleFlow.Qty;
            ingredient1.Money = ingredient1.Qty * ingredient1.Price;
        }
        saleFlow.ingredient = IngredientUtils.getIngredientString(ingredients);
    }

    /**
     * 原价改为第二件半价
     */
    private void changeFormerForHalf(SaleFlow saleFlow){
        // Counted items become a single half-price unit; weighed items keep their weight. Example:
        // OriginalPrice 20 gives Price 10.
        if(!"Y".equals(saleFlow.Weighted)) {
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
     * 第二件半价改回原价或会员价
     */
    private void changeHalfForFormer(SaleFlow saleFlow){
        // DiscountRate is a percentage and is applied only for a member below 100. Example:
        // OriginalPrice 30 at rate 88 gives Price 26.4. Flavour add-ons are discounted only in
        // this branch.
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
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
    private void deleteFood(int position) {
        int type = 0;
        Promotion mPromotion = null;
        try {
            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
            if(mPromotion != null){
                try {
                    // An unparseable ModeType leaves type at 0.
                    type = Integer.parseInt(mPromotion.ModeType);
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
            // Gift rows are deleted with the last argument true, all others with false.
            if(saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()){
                DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(), true);
            } else {
                DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SaleFlow packageSaleFlow = new SaleFlow();

        // For packages, the copy in packageSaleFlow collects the removed child rows for the
        // kitchen print. PackageDetails must be non-null because children are added to it later.
        if("1".equals(saleFlow.packageType)){
            backSaleFlow(packageSaleFlow,saleFlow,1);
            if(packageSaleFlow.PackageDetails == null) {
                packageSaleFlow.PackageDetails = new ArrayList<>();
            }
        }else {
            if(kitBillPrintType != 0) {
                backPrintSaleFlow(saleFlow,1);
            }
        }

        backRefundSaleFlow(saleFlow,1);

        // Rows of the same item alternate full price and half price, so removing one shifts the
        // parity of every later row of that item. flag ends true when the deleted row sat at an
        // even position among its item's rows, i.e. it was a half-price second item.
        if(type == PromotionEvenHalf){
            int num = 0;
            boolean flag = false;
            for(int i = 0;i < saleFlowList.size();i++){
                if(saleFlowList.get(i).ItemId == saleFlow.ItemId ){
                    num++;
                }
                if(saleFlowList.get(i).flag == saleFlow.flag){
                    if(num%2 == 0){
                        flag = true;
                    }else{
                        flag = false;
                    }
                }
            }
            if (promotionRange(billInfo, mPromotion)) {
                num = 0;
                // This scan assumes position is the index of saleFlow in saleFlowList; the row is
                // only removed afterwards, so indices still line up. Each later row moves up one
                // slot. If the deleted row was half price, the next one (num 1) becomes half
                // price, the one after returns to full price, and so on.
                for (int i = position + 1;i < saleFlowList.size();i++){
                    //相同id 计数+1
                    if(saleFlowList.get(i).ItemId == saleFlow.ItemId){
                        num++;
                        if(flag){
                            if(num%2==1){
                                changeFormerForHalf(saleFlowList.get(i));
                            }else {
                                changeHalfForFormer(saleFlowList.get(i));
                            }
                        }else{
                            if(num%2==1){
                                changeHalfForFormer(saleFlowList.get(i));
                            }else{
                                changeFormerForHalf(saleFlowList.get(i));
                            }
                        }
                    }
                }
            }
            saleFlowList.remove(position);
        }else if(type == PromotionToofer){
            // Buy-one-get-one rows share the main row's flag, so the first other row with that
            // flag is the gift. It is printed, refunded and removed with the main row. The loop
            // breaks at once, so removing inside it cannot skip an element.
            if (promotionRange(billInfo, mPromotion)) {
                try {
                    DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(),true);
                    long flag = saleFlow.flag;
                    saleFlowList.remove(position);
                    for (int i = 0;i < saleFlowList.size() ;i++){
                        if(saleFlowList.get(i).flag == flag){
                            if(kitBillPrintType != 0) {
                                backPrintSaleFlow(saleFlowList.get(i),1);
                            }
                            backRefundSaleFlow(saleFlowList.get(i),1);
                            saleFlowList.remove(i);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                saleFlowList.remove(position);
            }
        }else if("1".equals(saleFlow.packageType)){
            ArrayList<SaleFlow> packageList = new ArrayList<>();
            try {
                DbSQLite.getPackageList(packageList, saleFlow.flag, 2);
                long flag = saleFlow.flag;
                saleFlowList.remove(position);
                // Package child rows carry packageType "2" and the package's flag. Each database
                // child removes one matching list row, then the inner loop breaks so the shifted
                // indices are never reused.
                for(int i = 0;i < packageList.size();i++){
                    for(int j = 0;j < saleFlowList.size();j++){
                        if(saleFlowList.get(j).flag == flag && "2".equals(saleFlowList.get(j).packageType)){
                            if(kitBillPrintType != 0) {
                                SaleFlow deleteDetail = new SaleFlow();
                                backSaleFlow(deleteDetail,saleFlowList.get(j),saleFlowList.get(j).Qty);
                                packageSaleFlow.PackageDetails.add(deleteDetail);
                            }
                            saleFlowList.remove(j);
                            DbSQLite.deletePackage(packageList.get(i).ItemId, flag);
                            break;
                        }
                    }

                }
                if(kitBillPrintType != 0) {
                    printSaleFlow.add(packageSaleFlow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            saleFlowList.remove(position);
        }
        // Only top-level rows count here. If nothing but package child rows ("2") or type "3" rows
        // is left, the whole bill is deleted rather than updated.
        ArrayList<SaleFlow> remainSaleList = new ArrayList<>();
        for(SaleFlow saleFlow : saleFlowList){
            if(!"3".equals(saleFlow.packageType) && !"2".equals(saleFlow.packageType))
                remainSaleList.add(saleFlow.clone());
        }
        if(remainSaleList.size() == 0){
            deleteBill();
        }else {
            updateBillDataSync();
            billItemAdapter.notifyDataSetChanged();
            setListViewHeightBaseOnChildren(lv_bill);
            refreshMoney();
        }



    }

    private void decFood(double num) {
        decSale(saleFlow,num);
        SaleFlow packageSaleFlow = new SaleFlow();

        if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null) {
            if(kitBillPrintType != 0) {
                backSaleFlow(packageSaleFlow,saleFlow,num);
                if(packageSaleFlow.PackageDetails == null) {
                    packageSaleFlow.PackageDetails = new ArrayList<>();
                }
            }
        }else {
            if(kitBillPrintType != 0) {
                backPrintSaleFlow(saleFlow,num);
            }
        }

        backRefundSaleFlow(saleFlow,num);

        try {
            // The last argument tells the update whether the row is free (Price 0).
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), saleFlow.Price == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int type = 0;
        Promotion mPromotion = null;
        try {
            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
            if(mPromotion != null){
                try {
                    type = Integer.parseInt(mPromotion.ModeType);
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(type == PromotionToofer){
            if (promotionRange(billInfo, mPromotion)) {
                // 更新支持商品
                for(SaleFlow saleFlow2 : saleFlowList) {
                    // The partner row has the same item and flag but a different RowNo. Only the
                    // first match is reduced, by the same amount as the main row.
                    if (saleFlow2.ItemId == saleFlow.ItemId && saleFlow2.flag == saleFlow.flag && saleFlow2.RowNo != saleFlow.RowNo) {
                        decSale(saleFlow2,num);
                        if(kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow2,num);
                        }
                        backRefundSaleFlow(saleFlow2,num);
                        try {
                            DbSQLite.updateSaleFlow(saleFlow2, saleFlow2.flag, saleFlow2.DiscountType.getValue(), saleFlow2.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

            }
        }else if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null){
            for (SaleFlow flow : saleFlow.PackageDetails){
                // decSale has already run on the package row, so its old quantity is Qty + num.
                // Example: a child with Qty 4 in a package that was Qty 2, reduced by 1, gives
                // pakageNum 2 and the child drops by 2.
                double pakageNum = flow.Qty / (saleFlow.Qty + num);
                decSale(flow,pakageNum * num);
                if(kitBillPrintType != 0) {
                    SaleFlow deleteDetail = new SaleFlow();
                    backSaleFlow(deleteDetail,flow,pakageNum * num);
                    packageSaleFlow.PackageDetails.add(deleteDetail);
                }
                try {
                    DbSQLite.updateSaleFlow(flow, flow.flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(kitBillPrintType != 0) {
                printSaleFlow.add(packageSaleFlow);
            }
        }

        billItemAdapter.notifyDataSetChanged();
        setListViewHeightBaseOnChildren(lv_bill);
        refreshMoney();
        // 同步账单数据
        updateBillDataSync();
    }



    /**
     * This is the row the current operation acts on; it must be set before any of the operations
     * above run.
     */
    SaleFlow saleFlow;

    /**
     * 赠送
     */
    private void sendNum(double num) {
        int type = 0;
        Promotion mPromotion = null;
        try {
            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
            if(mPromotion != null){
                try {
                    type = Integer.parseInt(mPromotion.ModeType);
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A partial gift reduces this row and creates a separate gift row through sendOperation.
        // Any num at or above Qty turns the whole row into a gift instead.
        if (num < saleFlow.Qty) {
            try {
                decSale(saleFlow,num);
                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), saleFlow.Price == 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(type == PromotionToofer){
                if (promotionRange(billInfo, mPromotion)) {
                    // 更新支持商品
                    for(SaleFlow saleFlow2 : saleFlowList) {
                        if (saleFlow2.ItemId == saleFlow.ItemId && saleFlow2.flag == saleFlow.flag && saleFlow2.RowNo != saleFlow.RowNo) {
                            //当主商品的一部分赠送时，买赠商品的数量应该同时减少
                            decSale(saleFlow2,num);
                            try {
                                DbSQLite.updateSaleFlow(saleFlow2, saleFlow2.flag, saleFlow2.DiscountType.getValue(), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // isOneSendOne is true only when the item's buy-one-get-one promotion applies
                    // to this bill.
                    sendOperation(saleFlow,num,true);
                } else {
                    sendOperation(saleFlow,num,false);
                }
            }else {
                if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null){
                    for (SaleFlow flow : saleFlow.PackageDetails){
                        //套餐子项赠送时应该同时减少数量
                        double pakageNum = flow.Qty / (saleFlow.Qty + num);
                        decSale(flow,pakageNum * num);
                        try {
                            DbSQLite.updateSaleFlow(flow, flow.flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                sendOperation(saleFlow,num,false);
            }
        } else {
            // These are read before the row is overwritten, so the database update gets the
            // discount type and zero-price state the row had before it became a gift.
            int discountType = saleFlow.DiscountType.getValue();
            boolean table = saleFlow.Price == 0;
            saleFlow.Amount = 0;
            saleFlow.Price = 0;
            saleFlow.DiscountType = PosEnumDiscountType.PosPresent;
            try {
                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, table);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null) {
                for (SaleFlow saleFlow1 : saleFlow.PackageDetails) {
                    saleFlow1.Amount = 0;
                    saleFlow1.Price = 0;
                    saleFlow.DiscountType = PosEnumDiscountType.PosPresent;
                    try {
                        DbSQLite.updateSaleFlow(saleFlow1, saleFlow1.flag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        billItemAdapter.notifyDataSetChanged();
        setListViewHeightBaseOnChildren(lv_bill);
        refreshMoney();
        updateBillDataSync();
    }
    private void sendOperation(SaleFlow saleFlow,double num,boolean isOneSendOne){
        SaleFlow saleFlowSend = new SaleFlow();
        saleFlowOperation(saleFlowSend,saleFlow,num,isOneSendOne);
    }
}
