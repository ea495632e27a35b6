package com.taltetro.cloud.pos.entity;

/**
 * 会员种类信息表
 */
public class MemberCategory {
	public long Id = 0L; // 会员种类ID
	public String Code = null; // 会员代码
	public String Name = null; // 名称
	public String Scheme = "N"; // 优惠方案（Y——使用，N——不使用）
	/**
	 * Defaults to 100 here, but MemberInfo's own DiscountRate starts at 0.
	 */
	public short DiscountRate = 100; // 优惠比率
	public String IsCountScore = "N"; // 否
}
