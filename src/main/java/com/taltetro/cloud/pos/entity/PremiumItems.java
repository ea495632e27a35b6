/*
 * Holds one surcharge setting, linking a premium Id to a table or area and an item, with integer
 * range and premium types and a numeric value.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 加价项
 */
public class PremiumItems {
    public long BranchId;
    public long TenantId;
	public String PremiumName;
    /**
     * Id is an int, while the other identifiers here are long.
     */
    public int Id = 0;// 流水号
    public long PremiumId = 0L; // 加价项ID
    public long TableOrAreaId = 0L; // 台号或区域ID
    public int RangeType = 0; // 范围类型
    public int PremiumType = 0; // 加价项类型
    public double PremiumValue = 0; // 加价项数值

    public long ItemId = 0L; // 商品流水号

}
