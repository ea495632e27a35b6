package com.taltetro.cloud.pos.entity;

/**
 * 断网退货时需要存的数据
 */
public class ReturnBillInfo {
	public String OperatorCode = ""; // 操作员
	public String Reason = ""; // 备注（原因）
	/**
	 * Amt and Qty are doubles that start at 0.0. OperDate is kept as a string.
	 */
	public double Amt = 0.0; // 总金额
	public String OperDate = ""; // 操作时间
	public double Qty = 0.0; // 件数
	public String ItemName = ""; // 商品名
}
