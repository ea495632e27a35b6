/*
 * Describes one configured payment method with its currency, rate and sort order. Selected is
 * screen state, not stored data.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 付款表
 */
public class Payment {
    public long Id = 0L;// 付款ID
    public long TenantId = 0L; // 租户Id
    public String Code = ""; // 代码
    public String Name = ""; // 别名
    public long CurrencyId = 0;// 货币ID
    public String CurrencyCode;// 货币代码
    public String CurrencyName; // 货币名称
    public String PaymentType; // 付款类型
    public String isRechargeUsed;
    public double CurrencyRate = 1;// 货币汇率
    public boolean Selected = false;// 找零补差价时是否被选中
    public int SortNo;

    @Override
    public String toString() {
        // The label printed for isRechargeUsed is spelled "IsReschargeUsed", so log searches must
        // use that text.
        return "Id: " + Id + ",TenantId: " + TenantId + ",Code: " + Code + ",Name: " + Name + ",CurrencyId: "
                + CurrencyId + ",CurrencyCode: " + CurrencyCode + ",CurrencyName: " + CurrencyName
                + ",CurrencyRate: " + CurrencyRate+",SortNo:"+SortNo+",IsReschargeUsed:"+isRechargeUsed;
    }
}
