package com.taltetro.cloud.pos.entity;

/**
 * 特价促销
 */
public class Promotion {

	/**
	 * Every field except Id is a string that defaults to "", including numeric values, prices,
	 * dates and times.
	 */
	public String TenantId = ""; // 租户Id
	public String BranchId = ""; // 门店Id
	public String ModeType = ""; // 活動模式
	public String SheetNo = ""; // 单据号
	public String ItemCode = ""; // 使用范围(类别或单品)代码
	public long Id;
	public String ItemId = ""; // 使用范围(类别或单品)Id
	public String ItemName = ""; // 使用范围(类别或单品)名称
	public String MemberCategoryId = ""; // 会员种类Id
	public String CategoryId = ""; // 品类id
	/**
	 * Decides whether the ItemCode, ItemId and ItemName fields name a single item or a category.
	 */
	public String ScopeType = ""; // 0=单品， 1=种类
	public String OriginalPrice = ""; // 原价
	public String SpecialPrice = ""; // 特价
	public String Discount = ""; // 折扣
	public String BeginDate = ""; // 起始日期
	public String EndDate = ""; // 结束日期
	public String BeginTime = ""; // 起始时间
	public String EndTime = ""; // 结束时间
	public String Week = ""; // 星期

}
