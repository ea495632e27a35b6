package com.taltetro.cloud.pos.activity;
import android.view.SurfaceHolder;
import android.view.View;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.ExtFunc;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

public class SettleAccountActivity extends BluetoothPrintActivity implements
        SurfaceHolder.Callback, View.OnClickListener, Observer
{

    private                ArrayList<SaleFlow> saleFlowList;
    private                BillInfo            billInfo;
    private                int                 type;
    /**
     * This is the second bill passed to promotionRange. Pricing branches on whether it and
     * billInfo each fall in the promotion's range.
     */
    private                BillInfo            memberBillInfo;


    /**
     * Resets the member to no member. An id of 0 turns off member pricing in updateSaleMoney, and
     * a rate of 100 means full price.
     */
    private void clearMember() {
        //清空会员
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
        billInfo.MemberInfo.remainValue = "";
        billInfo.MemberInfo.remainScore = 0;
        billInfo.MemberInfo.hasPwd = false;
        billInfo.MemberInfo.isSaving = "N";
        billInfo.MemberInfo.Status="0";
    }

    /**
     * Resets the bill to an empty table bill with no discount, clearing its member first.
     */
    private void clearBill() {
        clearMember();

        billInfo.billType = PosEnumBillType.TABLE;
        billInfo.billDate = "";
        billInfo.BakDiscountType = PosEnumDiscountType.None;
        billInfo.BakDiscountAmt = 0;
        billInfo.custNum = 0;
        billInfo.change = 0;
        billInfo.CardNo = "";
        billInfo.dataFlag = 0;
        billInfo.DiscountType = PosEnumDiscountType.None;
        billInfo.DiscountAmt = 0;
        billInfo.hexId = "";
        billInfo.hexSourceBillId = "";
        billInfo.HasReadBill = 0;
        billInfo.isPrintKitBill = 1;
        billInfo.isreturn = false;
        billInfo.Id = 0;
        billInfo.IsTakeAway = false;
        billInfo.IsPrintAdvancePayBill = "N";
        billInfo.memo = "";
        billInfo.OperatorCode = "";
        billInfo.OperDate = "";
        billInfo.OperId = 0;
        billInfo.returnReason = "";
        billInfo.realpay = 0.0;
        billInfo.saleStatus = 0;
        billInfo.SaleMoney = 0.0;
        billInfo.SourceBillNo = "";
        billInfo.SourceBillId = 0;
    }


    public double mTotalNeedPay, mTotalSaleAmt;

    /**
     * 刷新总金额
     */
    private void updateSaleMoney() {
        // Reprices each line from its promotion and the member state, then sums every line into
        // the bill totals and saves the bill.
        double sumMoney = 0.0;
        Map<String, Integer> halfFoodNum = new HashMap<>();
        int size = saleFlowList.size();
        for (int i = 0; i < size; i++) {
            SaleFlow sale = saleFlowList.get(i);
            if(!"2".equals(sale.packageType)&&sale.DiscountType.getValue() !=PosEnumDiscountType.PosPresent.getValue()) {//口味和套餐主属于都不计算
                boolean isSend;
                // A zero price marks the line as a gift. This flag goes with every database update
                // and delete of the line.
                if (sale.Price == 0.0) isSend = true;
                else isSend = false;
                // This local shadows the field of the same name. It holds the line's discount type
                // before repricing, and the plain-pricing branch below tests it.
                int type = sale.DiscountType.getValue();
                Promotion mPromotion = null;
                try {
                    // A failed lookup leaves the promotion null, so modeType stays 0 and the line
                    // takes the plain-pricing branch.
                    mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    int modeType = 0;
                    if (mPromotion != null) {
                        try {
                            modeType = Integer.parseInt(mPromotion.ModeType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            modeType = 0;
                        }
                    }
                    // Member pricing applies only when a member is set and the rate is from 0 to
                    // 100. A cleared member (id 0) or an out-of-range rate falls through to the
                    // non-member branch.
                    if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate >= 0 && billInfo.MemberInfo.DiscountRate <= 100) {
                        // The member price is the original price times the rate taken as a
                        // percentage, rounded to two decimals. For example, 20.00 at rate 88 gives
                        // 17.60. At rate 100 it equals the original price.
                        double memberPrice = ExtFunc.round(sale.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
                        //会员促销价有效
                        if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                            //本次符合赠送，
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {
                                    // The gift line (zero price, marked toofer) is skipped so it
                                    // is not given the member price.
                                    if(!(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue())){
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                    }
                                } else {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                    // billInfo is in range but memberBillInfo is not, so the paid
                                    // line is repriced and a gift line is added through
                                    // addSendSaleFlow.
                                    addSendSaleFlow(sale);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {
                                    if(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue()){
                                        // billInfo is out of range while memberBillInfo is in
                                        // range. The gift line is deleted from the database and
                                        // from the list, and paying lines just get the member
                                        // price.
                                        DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(), sale.Price == 0.0);
                                        // Removing shifts later lines down by one, so i steps back
                                        // to revisit this index and the cached size shrinks to
                                        // match the list. Without both, the next line would be
                                        // skipped and the last get would run past the end.
                                        saleFlowList.remove(i);
                                        i--;
                                        size--;
                                    }else{
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                    }
                                } else {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                }
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                            // t is this line's occurrence number for its item code in this pass,
                            // counting from 1. For example, the third line with the same code gets
                            // t = 3 and is treated as odd.
                            int t = 1;
                            if (halfFoodNum.containsKey(sale.ItemCode)) {
                                t = halfFoodNum.get(sale.ItemCode);
                                halfFoodNum.put(sale.ItemCode, ++t);
                            } else {
                                halfFoodNum.put(sale.ItemCode, t);
                            }
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {//一直符合
                                    // Even occurrences are left as they are while both bills fall
                                    // in the range.
                                    if (t % 2 == 1)
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                } else {//原来符合这次不符合
                                    if (!"Y".equals(sale.Weighted)) {//非称重
                                        // A Qty of 3 becomes this line with Qty 1 plus two added
                                        // lines, so each unit counts as its own occurrence for
                                        // even-half pricing. Weighted lines are never split.
                                        if (sale.Qty > 1) {//不存在单品称重情况，分开记录
                                            for (int j = 0; j <(sale.Qty-1); j++) {
                                                addAllPriceSale(sale, true);
                                            }
                                            sale.Qty = 1;
                                            updateMemberSaleFlow(sale, memberPrice, isSend);
                                        } else updateMemberSaleFlow(sale, memberPrice, isSend);
                                    } else updateMemberSaleFlow(sale, memberPrice, isSend);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {
                                    if (t % 2 == 1) {
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                    } else {//累计偶数次
                                        changeHalfForFormer(sale);
                                    }
                                } else updateMemberSaleFlow(sale, memberPrice, isSend);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                double specPrice;
                                try {
                                    specPrice = Double.parseDouble(mPromotion.SpecialPrice);
                                } catch (NumberFormatException e) {
                                    // An unparsable special price becomes 1000000, so the member
                                    // price wins the comparison below.
                                    specPrice = 1000000;
                                    e.printStackTrace();
                                }
                                //会员价和促销价
                                if (memberPrice <= specPrice) {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                } else {
                                    updateSpecPriceSaleFlow(sale, specPrice, isSend);
                                }
                            } else updateMemberSaleFlow(sale, memberPrice, isSend);
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                double discountValue;
                                try {
                                    discountValue = Double.parseDouble(mPromotion.Discount);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // An unparsable discount becomes 100, which makes the discount
                                    // price equal to the original price.
                                    discountValue = 100;
                                }
                                double discountPrice = sale.OriginalPrice * discountValue * 0.01f;
                                //会员价和促销价  比较
                                if (memberPrice <= discountPrice) {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                } else {
                                    sale.Price = discountPrice;
                                    sale.Amount = sale.Price * sale.Qty;
                                    type = sale.DiscountType.getValue();
                                    sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
                                    DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                }
                            } else updateMemberSaleFlow(sale, memberPrice, isSend);
                        } else {
                            // A manual price change or single-item discount is kept when it is
                            // already below the member price. The member price replaces it only
                            // when it is lower or equal.
                            if (type == PosEnumDiscountType.ChangePriceOne.getValue()) {
                                //改价，取低价
                                if (memberPrice <= sale.Price)
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                            } else if (type == PosEnumDiscountType.DiscountOne.getValue()) {
                                //打折，取低价
                                if (memberPrice <= sale.Price) {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                }
                            } else updateMemberSaleFlow(sale, memberPrice, isSend);
                            //原本就不是促销活动，改变加价口味和原料--调用完公式再调用套餐
                            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                                for (SaleFlow flow : sale.PackageDetails) {
                                    flow.Price = flow.Price * billInfo.MemberInfo.DiscountRate * 0.01f;
                                    flow.Amount = flow.Price * flow.Qty;
                                    flow.DiscountType = sale.DiscountType;
                                    DbSQLite.updateSaleFlow(flow, flow.flag);
                                }
                            }
                        }
                    } else {
                        //会员促销价无效
                        if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {//一致
                                    if(!(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue())){
                                        updateTooferSaleFlow(sale, isSend);
                                    }
                                } else {//原本不符合，这次新增
                                    // Zero-price toofer lines are not repriced here, but a gift
                                    // line is added either way.
                                    if (sale.Price != 0 || sale.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()) {
                                        updateTooferSaleFlow(sale, isSend);
                                    }
                                    addSendSaleFlow(sale);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {//原本符合，这次不符合
                                    if(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue()){
                                        DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(), sale.Price == 0.0);
                                        // i and the cached size step back together so the loop
                                        // neither skips a line nor reads past the end.
                                        saleFlowList.remove(i);
                                        i--;
                                        size--;
                                    }else{
                                        updateNoneSaleFlow(sale, isSend);
                                    }
                                } else updateNoneSaleFlow(sale, isSend);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                            int t = 1;
                            if (halfFoodNum.containsKey(sale.ItemCode)) {
                                t = halfFoodNum.get(sale.ItemCode);
                                halfFoodNum.put(sale.ItemCode, ++t);
                            } else {
                                halfFoodNum.put(sale.ItemCode, t);
                            }
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {//一直符合
                                    // Odd occurrences go back to the original price but are still
                                    // marked as even-half lines.
                                    if (t % 2 == 1) {
                                        sale.Price = sale.OriginalPrice;
                                        sale.Amount = sale.Price * sale.Qty;
                                        type = sale.DiscountType.getValue();
                                        sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                    }
                                } else {//原来符合这次不符合
                                    if (!"Y".equals(sale.Weighted)) {//非称重
                                        if (sale.Qty > 1) {//不存在单品称重情况，分开记录
                                            for (int j = 0; j < (sale.Qty - 1); j++) {
                                                addAllPriceSale(sale, false);
                                            }
                                        }
                                        sale.Qty = 1;
                                        sale.Price = sale.OriginalPrice;
                                        sale.Amount = sale.Price * sale.Qty;
                                        type = sale.DiscountType.getValue();
                                        sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                    } else {
                                        sale.Price = sale.OriginalPrice;
                                        sale.Amount = sale.Price * sale.Qty;
                                        type = sale.DiscountType.getValue();
                                        sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                    }
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {//原本符合，这次不符合
                                    if (t % 2 == 1) {
                                        // Weighted lines keep their quantity; all other lines are
                                        // cut to 1 before being repriced.
                                        if (!"Y".equals(sale.Weighted))
                                            sale.Qty = 1;
                                        updateNoneSaleFlow(sale, isSend);
                                    } else changeHalfForFormer(sale);
                                } else updateNoneSaleFlow(sale, isSend);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                try {
                                    double specPrice = Double.parseDouble(mPromotion.SpecialPrice);
                                    updateSpecPriceSaleFlow(sale, specPrice, isSend);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // When the special price cannot be parsed, the current price
                                    // is kept. The amount is still recomputed and the line is
                                    // marked as a special-price line.
                                    sale.Amount = sale.Price * sale.Qty;
                                    type = sale.DiscountType.getValue();
                                    sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
                                    DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                }
                            } else updateNoneSaleFlow(sale, isSend);
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                double discountValue;
                                try {
                                    discountValue = Double.parseDouble(mPromotion.Discount);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // An unparsable discount becomes 100, so the line is set back
                                    // to its original price but still marked as a special-discount
                                    // line.
                                    discountValue = 100;
                                }
                                sale.Price = (sale.OriginalPrice * discountValue * 0.01f);
                                sale.Amount = sale.Price * sale.Qty;
                                type = sale.DiscountType.getValue();
                                sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
                                DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                            } else {
                                updateNoneSaleFlow(sale, isSend);
                            }
                        } else {
                            updateNoneSaleFlow(sale, isSend);
                            //原本就不是促销活动，改变加价口味和原料--调用完公式再调用套餐
                            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                                for (SaleFlow flow : sale.PackageDetails) {
                                    // Without member pricing, the detail lines return to their
                                    // original price and take the head's new discount type.
                                    flow.Price = flow.OriginalPrice;
                                    flow.Amount = flow.Price * flow.Qty;
                                    flow.DiscountType = sale.DiscountType;
                                    DbSQLite.updateSaleFlow(flow, flow.flag);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and the loop moves on. Fields already changed on this
                    // line stay changed in memory.
                    e.printStackTrace();
                }
            }
        }
        // This second pass runs after the first has split and repriced lines. It covers even-half
        // items where billInfo is in range but memberBillInfo is not. The count per item code
        // starts at 1 on the first occurrence, so the 2nd, 4th and 6th occurrences see an odd
        // count and go through changeFormerForHalf. The 1st, 3rd and 5th are left alone.
        Map<String, Integer> evenHalfMap = new HashMap<>();
        for (int i = 0; i <saleFlowList.size(); i++) {
            SaleFlow sale = saleFlowList.get(i);
            Promotion mPromotion = null;
            try {
                mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int modeType = 0;
            if (mPromotion != null) {
                try {
                    modeType = Integer.parseInt(mPromotion.ModeType);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if(modeType==PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()){
                if (promotionRange(billInfo, mPromotion)) {
                    if(!promotionRange(memberBillInfo, mPromotion)){
                            if (!evenHalfMap.containsKey(sale.ItemCode)){
                                evenHalfMap.put(sale.ItemCode,1);
                            }else{
                                int num=evenHalfMap.get(sale.ItemCode);
                                if(num%2==1){
                                    changeFormerForHalf(sale);
                                }
                                evenHalfMap.put(sale.ItemCode,++num);
                            }
                    }
                }
            }
            // Package detail lines ("2") add only their flavor and ingredient surcharges. Every
            // other line adds its amount plus both surcharges. Present lines, which the repricing
            // pass skips, are still summed here.
            if("2".equals(sale.packageType)) {//套餐明细只计加价口味和原料
                sumMoney += sale.FlavorAddAmount + sale.IngredientAmount;
            } else {
                sumMoney += sale.Amount + sale.FlavorAddAmount + sale.IngredientAmount;
            }
        }
        // The need-pay total, the sale total and the bill's SaleMoney all get the same sum before
        // the bill is saved.
        mTotalNeedPay = sumMoney;
        billInfo.SaleMoney = sumMoney;
        mTotalSaleAmt = sumMoney;
        try {
            // A failed save is only logged; the totals in memory stay updated.
            DbSQLite.updateBillInfo(billInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the line to the given member price, recomputes the amount as Qty times that price and
     * marks the line as member-priced.
     */
    private void updateMemberSaleFlow(SaleFlow sale, double memberPrice, boolean isSend) {
        sale.Price = memberPrice;
        sale.Amount = sale.Qty * memberPrice;
        // The type is read before it is overwritten because the database update takes the previous
        // type along with the flag.
        int discountType = sale.DiscountType.getValue();//原型
        sale.DiscountType = PosEnumDiscountType.MemberPrice;
        try {
            // A failed write is only logged; the line keeps its new price and type in memory.
            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
