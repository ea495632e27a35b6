/*
 * Holds one payment line of a bill: method, currency and rate, amount paid, change, card and order
 * number. clone gives a field-by-field copy.
 */
package com.taltetro.cloud.pos.entity;

import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;

/**
 * 付款信息表（多种支付方式，尤其是混合支付）
 */
public class PayFlow  implements Cloneable {
    public long Id = 0L;// 关联付款ID,充当主键
    public String billNo;// 账单号(由POS号+账单流水组成)
    public int dataFlag; // 流水标志
    public String time;// 客户机时间(使用当前时间)
    public int saleWay;// 销售方式
    public int RowNo = 0; // 行号
    /**
     * Stores the enum's ordinal, so reordering the constants of PosEnumPayFlag changes what saved
     * values mean.
     */
    public int PayFlag = PosEnumPayFlag.Pay.ordinal(); // 标志
    public long PaymentId = 0; // 付款ID
    public String PaymentCode = null; // 付款代码
    public String PaymentName = null; // 付款名称
    public long CurrencyId = 0L; // 货币ID
    public String CurrencyCode = null; // 货币代码
    public String CurrencyName = null; // 货币名称
    public double CurrencyRate = 1; // 货币汇率
    public double PayAmt = 0.0; // 付款金额
    public String PayCardNo = ""; // 会员卡号或手机号
    public double ChgAmount = 0; // 找零金额
    public String isReturn;//是否为退货
    public int payScore = 0;//支付积分数额
    public String payOrderNo = ""; // 支付订单号
    public String num = "";// 商品流水号
    public String isDone = "N";
    @Override
    public PayFlow clone(){
        PayFlow obj = null;
        try {
            obj =  (PayFlow)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
