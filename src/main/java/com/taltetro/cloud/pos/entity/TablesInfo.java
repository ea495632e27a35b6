/*
 * Table record with its area, seat counts, open date, status and selection flag; clone copies it
 * field by field.
 */
package com.taltetro.cloud.pos.entity;

public class TablesInfo implements Cloneable {

	public long Id; // 台号
	public long TenantId; // 租戶Id
	public long BranchId; // 店Id
	public long AreaId; // 区域id
	public String Name; // 台号名称
	public int Seats; // 预计就餐人数
	public int CurrentSeats = 0; // 登台人数
	public String OpenDate = ""; // 开台日期
	public int Status = 0; // 默认0为空台，1为使用台
	public int UseStatus = 0;
	public long MainTableId = 0; // 将要结帐的主台

	public String Memo = "";
	public boolean isSelect = false; // 是否被选中

	@Override
	public TablesInfo clone() {
		TablesInfo obj = null;
		try {
			obj = (TablesInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
