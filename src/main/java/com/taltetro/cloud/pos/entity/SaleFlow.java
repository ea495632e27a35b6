/*
 * Holds one line of a bill: the item, prices, quantity, discount, salesman, and any nested package
 * lines, flavours and ingredients. The Bak fields keep earlier values so a discount or rounding
 * can be undone. Ingredients are held twice, as JSON text in ingredient and as objects in
 * IngredientList, and IngredientUtils converts between the two forms. clone gives a shallow copy.
 */
package com.taltetro.cloud.pos.entity;

import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售信息表
 */
public class SaleFlow implements Cloneable{
    public long Id = 0L; // 关联付款ID,充当主键
    public int DataFlag = 0; // 流水标志
    public String BillNo = ""; // 账单号(由POS号+账单流水组成)
    public int RowNo = 0; // 行号
    public long ItemId = 0L;// 商品ID
    public String ItemCode = ""; // 商品代码
    public double OriginalPrice = 0; // 原价
    public double Price = 0; // 销售单价或口味单价
    public double Qty = 0; // 数量
    public double FlavorAddAmount = 0; // 口味加价
    public double Amount = 0; // 金额
    /**
     * Defaults to None, not null, as do both backup discount types.
     */
    public PosEnumDiscountType DiscountType = PosEnumDiscountType.None; // 优惠方式
    public double DiscountPrice = 0; // 原价/折扣率/减额/修改价格
    public double BakDiscountPrice = 0; // 备份
    public String DeductType = "N"; // 积分兑现是否抵扣
    public double DeductValue; // 扣点率
    public long SalesmanId = 0L; // 营业员ID
    public String SalesmanCode = ""; // 营业员名称
    public double SalesmanAmt = 0; // 营业员提成
    public String ItemName = null; //扩展属性,清屏回显用
    public long CategoryId = 0L; //扩展属性,清屏回显用
    // 下面是用来取消折扣|抹零时还原原来的值用的
    public PosEnumDiscountType BakDiscountType = PosEnumDiscountType.None;
    public double BakSalePrice = 0; // 原价
    public double BakSaleMoney = 0; // 金额
    public PosEnumDiscountType BakDiscountType2 = PosEnumDiscountType.None;
    public double BakSalePrice2 = 0; // 原价
    public double BakSaleMoney2 = 0; // 金额
    public double BakFlavorAddAmount = 0; // 口味加价(每个口味的单价)

    //退货时新增字段
    public double CurrentReturnQty = 0;//标记当前退货菜品数量
    public double ReturnQty = 0;//退货菜品数量

    public String FlavorsIds="";//口味Id

    public String Pic; //图片

    /**
     * Null until assigned, unlike IngredientList, so check it before iterating.
     */
    public List<SaleFlow> PackageDetails; //子单详情

    public String packageType = "0";//是否为套餐 0为不是，1为是

    /**
     * Also null by default.
     */
    public List<Flavors> FlavorList;//口味列表

    public double PackageDetailsTotalPrice; //套餐子单增加总价格

    public int type;//类型

    public int position;//子单和口味显示位置，在主单下方的

    public long flag;// 套餐设置flag

    /**
     * Boxed Boolean starting false; if it is later set to null, unboxing it throws.
     */
    public Boolean isFetch = false; //是否为自取

    public Boolean ischangePrice = false;//自取时是否改变价格

    public String printNo;//厨显打印编号

    public String num="";//商品流水号

    /**
     * Uses the strings "0" and "1", not a boolean.
     */
    public String isPrint ="0";//是否打印了相应菜品,0代表未打印，1代表已打印

    public String hexId;

    public String hexItemId;

    public long packageItemId;//套餐Id

    public String isDiscounted = "N";//默认为否

    public String isEstimateCleared = "N";//默认为否

    public String isLabelPrint = "N";//默认为否

    public String isPrintKitBill; //厨房底单(整单)是否打印

    public String time;
    //子单流水号  标识口味和子单从套餐中剔除
    public long PackageSaleFlowId;
    //套餐加价项
    public String itemSpecName;

    public String Weighted = "N";// 否

    // 配料
    public String ingredient = "";

    public double IngredientAmount;//金额


    /**
     * Starts as an empty list, never null, so it can be iterated without a check.
     */
    public ArrayList<Ingredient> IngredientList=new ArrayList<Ingredient>();

    // 口味
    public String FlavorTemp = "";

    public double BakIngredientAmount;//金额
    /**
     * Starts empty, like IngredientList.
     */
    public ArrayList<FlavorTemp> flavorTempList=new ArrayList<FlavorTemp>();
    @Override
    public SaleFlow clone(){
        SaleFlow obj = null;
        try {
            obj = (SaleFlow) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        // Leaves out DiscountPrice, BakDiscountPrice, Weighted, FlavorTemp, IngredientList and
        // flavorTempList. It prints PackageDetails through the list's toString, which calls this
        // method for each sub-line.
        return "SaleFlow [Id=" + Id + ", DataFlag=" + DataFlag + ", BillNo=" + BillNo + ", RowNo=" + RowNo
                + ", ItemId=" + ItemId + ", ItemCode=" + ItemCode + ", OriginalPrice=" + OriginalPrice + ", Price="
                + Price + ", Qty=" + Qty + ", FlavorAddAmount=" + FlavorAddAmount + ", Amount=" + Amount
                + ", DiscountType=" + DiscountType + ", DeductType=" + DeductType + ", DeductValue=" + DeductValue
                + ", SalesmanId=" + SalesmanId + ", SalesmanCode=" + SalesmanCode + ", SalesmanAmt=" + SalesmanAmt
                + ", ItemName=" + ItemName + ", CategoryId=" + CategoryId + ", BakDiscountType=" + BakDiscountType
                + ", BakSalePrice=" + BakSalePrice + ", BakSaleMoney=" + BakSaleMoney + ", BakDiscountType2="
                + BakDiscountType2 + ", BakSalePrice2=" + BakSalePrice2 + ", BakSaleMoney2=" + BakSaleMoney2
                + ", BakFlavorAddAmount=" + BakFlavorAddAmount + ", CurrentReturnQty=" + CurrentReturnQty
                + ", ReturnQty=" + ReturnQty + ", FlavorsIds=" + FlavorsIds + ", Pic=" + Pic + ", PackageDetails="
                + PackageDetails + ", packageType=" + packageType + ", FlavorList=" + FlavorList
                + ", PackageDetailsTotalPrice=" + PackageDetailsTotalPrice + ", type=" + type + ", position="
                + position + ", flag=" + flag + ", isFetch=" + isFetch + ", ischangePrice=" + ischangePrice
                + ", printNo=" + printNo + ", num=" + num + ", isPrint=" + isPrint + ", hexId=" + hexId
                + ", hexItemId=" + hexItemId + ", packageItemId=" + packageItemId + ", isDiscounted=" + isDiscounted
                + ", isEstimateCleared=" + isEstimateCleared + ", isLabelPrint=" + isLabelPrint + ", isPrintKitBill="
                + isPrintKitBill + ", time=" + time + ", PackageSaleFlowId=" + PackageSaleFlowId + ", itemSpecName="
                + itemSpecName + ", ingredient=" + ingredient + ", IngredientAmount=" + IngredientAmount
                + ", BakIngredientAmount=" + BakIngredientAmount + "]";
    }
}
