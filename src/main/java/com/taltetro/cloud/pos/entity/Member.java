/*
 * Plain holder for a member's profile, category, discount settings, balance and points. Its
 * toString writes every field on one line for logging.
 */
package com.taltetro.cloud.pos.entity;

/**
 * 会员基本信息
 */

public class Member {
    public long MemberId = 0; // 会员ID
    public String MemberCode; // 会员代码
    public String MemberName; // 名称
    public String hexMemberId; //串行ID
    public String MemberPhone; // 手机号码
    public String MemberCardNo; // 会员卡号
    public String CategoryCode;
    public String CategoryName;
    public String Sex; // 性别（M——男，F——女）

    public String Birthday; // 生日
    public int AccountScore; // 账面积分

    public long MemberCategoryId; // 会员种类ID
    /**
     * Scheme and IsCountScore are the strings "Y" or "N", not booleans, and compare as text.
     */
    public String Scheme = "N"; // 优惠方案（Y——使用，N——不使用）
    public short DiscountRate; // 优惠比率
    public String IsCountScore = "N"; // 否

    /**
     * The balance is held as text, while remainScore is an int that starts at 0.
     */
    public String remainValue; //会员余额
    public int remainScore = 0; //会员剩余积分

    /**
     * Boxed Boolean, so it can be set to null, and toString then prints "null".
     */
    public Boolean hasPwd = false; // 是否设置支付密码
    public String isSaving = "N"; // 是否为储值用户
    /**
     * Status is a string that defaults to "0"; no values are checked here.
     */
    public String Status = "0";
    @Override
    public String toString() {
        return "MemberInfo [ MemberId =" + MemberId + " MemberCode=" + MemberCode + " MemberName = " + MemberName
                + " hexMemberId = " + hexMemberId + " MemberPhone = " + MemberPhone + " MemberCardNo = "
                + MemberCardNo + " Birthday = " + Birthday + " AccountScore = " + AccountScore
                + " MemberCategoryId = " + MemberCategoryId + " CategoryCode = " + CategoryCode + " CategoryName = " + CategoryName
                + " Scheme = " + Scheme + " DiscountRate = " + DiscountRate + " IsCountScore = " + IsCountScore
                + " Sex = " + Sex + " remainValue = " + remainValue + " remainScore = " + remainScore + " hasPwd = " + hasPwd
                + " isSaving = " + isSaving + " Status = " + Status+"]";
    }

}
