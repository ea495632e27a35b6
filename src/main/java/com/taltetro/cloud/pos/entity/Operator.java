package com.taltetro.cloud.pos.entity;

/**
 * 操作员信息表
 */
public class Operator {
    public long Id = 0L; // 操作员ID
    public long EmployeeId = 0L; // 员工ID
    public String Code = null; // 操作员代码
    public String Name = null; // 名称
    public String pwd = ""; //登录密码
    /**
     * A new Operator is active and a cashier by default. pwd starts as "".
     */
    public String Status = "Y"; // 有效
    public String IsCashier = "Y"; // 是否为收银员
    public int PosGrant = 0; // 是否有后台权限
    public short DiscountLimit = 0;// 折扣限制
    public double DiscountAmount = 0;// 折扣金额

}
