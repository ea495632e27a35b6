package com.taltetro.cloud.pos.entity;

/**
 * 储存断网时销单的信息
 *
 */
public class NotNetBill {

//	===================账单头表基本信息=====================
	public String billNo = "";		// 账单号(由POS号+账单流水组成)
	public String ClientCode = "";	// POS号
	public int SaleWay = 0;			// 销售方式
	/**
	 * The amount is stored as a string. String fields in this class default to "" rather than
	 * null.
	 */
	public String SaleMoney = "";	// 销售金额
	public String HexMemberId = ""; // 会员串行ID
	public String SourceHexId = ""; // 原交易流水串行ID
	public String SourceBillNo = ""; // 原交易账单号（退货或修改单据）
	public String CardNo = ""; // 会员手机号或会员卡号或付款码
	public int IsTakeAway = 0; // 内带
	/**
	 * A "Y"/"N" flag that starts as "N".
	 */
	public String Done = "N"; // 否
	public String Date = ""; // 操作时间


}
