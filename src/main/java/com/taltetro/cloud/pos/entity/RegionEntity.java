package com.taltetro.cloud.pos.entity;

public class RegionEntity {

	public long Id = 0L; // 编号
	public long ParentId = 0L; // 父ID
	public long NationId = 0L; // 国家Id
	public int RowNo = 0; // 行号
	public long Flag = 0L; // 标志
	public String Name = ""; // 区域名
	public String Code = ""; // 代码
	public String InitialIndex = ""; // 首字母索引
	public String CityLevel = ""; // 行政区级别
	/**
	 * A "Y"/"N" string that defaults to "N". The other strings start as "".
	 */
	public String IsLeaf = "N"; // 是否末级 Y N

}
