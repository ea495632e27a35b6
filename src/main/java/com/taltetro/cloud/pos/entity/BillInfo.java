/*
 * Mutable record of one bill: header amounts, member, operator, sale type, the item and payment
 * flow lists, and flags for table service and printing. Every field is public and written directly
 * by other code, and toString produces a debug dump of most of them.
 */
package com.taltetro.cloud.pos.entity;

import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;

import java.util.ArrayList;

public class BillInfo {
    public long Id = 0;// 唯一标识
    public String BillNo = "";// 快捷单号
    public PosEnumSellWay SaleWay = PosEnumSellWay.SALE;// 交易方式
    public double SaleMoney = 0;// 小票总金额
    public Member MemberInfo = new Member();// 会员信息
    public long SourceBillId = 0;// 原小票Id
    public String SourceBillNo = "";// 原小票单号
    public long OperId = 0;   // 操作人Id
    public String OperatorCode = null;    // 操作人工号
    public String OperDate = null;// 操作时间
    public String CardNo = "";// 会员卡号
    public boolean IsTakeAway = false;

    public double realpay = 0;  //充值金额
    public double change = 0;  //找零
    public boolean isreturn=false;//是否退货
    public double DiscountAmt = 0;// 总单折扣价(原价减去折扣价)
    /**
     * Together with BakDiscountType, this holds a second copy of the bill discount, used when
     * discounting the whole bill is allowed.
     */
    public double BakDiscountAmt = 0;// 总单折扣价(原价减去折扣价)整单允许打折时使用

    /**
     * Unlike MemberInfo, both flow lists start as null, so callers must create them before adding
     * to them.
     */
    public ArrayList<SaleFlow> saleFlowList;                          // 订单明细列表
    public ArrayList<PayFlow> payFlowList;                            // 支付流水对象

    public String hexId;           //离线单据
    public String memo;

    public int saleStatus;
    public String hexSourceBillId;            //原单HexId
    public String returnReason;//退货理由

    //桌台销售和快捷销售用enum区分
    public PosEnumBillType billType = PosEnumBillType.TABLE;
    public String billDate;

    public int custNum = 0;//多少客人，桌台点单时用
    /**
     * This is an int flag rather than a boolean: 0 means no kitchen ticket is printed and 1 means
     * it is printed, which is the default.
     */
    public int isPrintKitBill = 1;//是否打印厨打单(0:不打印、1：打印)
    public int HasReadBill = 0;//是否已经读取过桌面单据
    public PosEnumDiscountType DiscountType = PosEnumDiscountType.None;// 折扣类型
    public PosEnumDiscountType BakDiscountType = PosEnumDiscountType.None;// 折扣类型 整单允许打折时使用
    public int dataFlag;

    /**
     * Holds a "Y"/"N"-style string flag, defaulting to "N".
     */
    public String IsPrintAdvancePayBill = "N";

    @Override
    public String toString() {
        // The discount fields, their Bak copies and HasReadBill are not included in this text.
        return "BillInfo [Id=" + Id + ", BillNo=" + BillNo + ", SaleWay="
                + SaleWay + ", SaleMoney=" + SaleMoney + ", MemberInfo="
                + MemberInfo + ", SourceBillId=" + SourceBillId
                + ", SourceBillNo=" + SourceBillNo + ", OperId=" + OperId
                + ", OperatorCode=" + OperatorCode + ", OperDate=" + OperDate
                + ", CardNo=" + CardNo + ", IsTakeAway=" + IsTakeAway
                + ", realpay=" + realpay + ", change=" + change
                + ", isreturn=" + isreturn + ", saleFlowList=" + saleFlowList
                + ", payFlowList=" + payFlowList + ", hexId=" + hexId
                + ", memo=" + memo + ", saleStatus=" + saleStatus
                + ", hexSourceBillId=" + hexSourceBillId + ", returnReason="
                + returnReason + ", billType=" + billType + ", billDate=" + billDate
                + ", custNum=" + custNum + ", isPrintKitBill=" + isPrintKitBill + ", dataFlag=" + dataFlag + ", IsPrintAdvancePayBill=" + IsPrintAdvancePayBill + "]";
    }
}
