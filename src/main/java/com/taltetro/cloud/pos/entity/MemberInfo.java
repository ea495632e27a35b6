package com.taltetro.cloud.pos.entity;

public class MemberInfo {
    public long Id;
    public String Code; // 会员代码
    public String Name; // 名称
    public String Phone; // 手机号码
    public String Email; // 邮箱
    public String Sex = ""; // 性别（M——男，F——女）
    public String Birthday; // 生日
    public String Status = "0";
    // 优惠信息
    public short DiscountRate = 0; // 优惠比率
    public String RemainAmt = "";  // 余额
    public int RemainScore; // 积分
    public int AccountScore;

    public String isSaving = "N"; // 是否为储值用户
    public Boolean hasPwd = false; // 是否设置支付密码

    public long backId;

    /**
     * Created eagerly, so category is non-null unless it is reassigned.
     */
    public MemberCategory category=new MemberCategory();
}
