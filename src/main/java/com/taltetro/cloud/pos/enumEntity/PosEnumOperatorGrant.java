package com.taltetro.cloud.pos.enumEntity;

/**
 * 操作员权限，登录返回的 PosGrant 是这些位的组合（PosGrant & X.getValue() 为 0 就要授权）。
 * 位号跟着授权标题 grant_title_NNN 的编号走（NNN 号 = 第 NNN-1 位）。
 */
public enum PosEnumOperatorGrant {
    NONE(0),
    QueryBill(1),             // 查单
    MemberRegister(1 << 1),   // 会员登记 grant_title_002
    DiscountOne(1 << 2),      // 单品折扣
    DiscountBill(1 << 3),     // 整单折扣
    CashierReport(1 << 4),    // 收银对账 grant_title_005
    ChangePrice(1 << 5),      // 改价、赠送
    ReturnItem(1 << 6),       // 退菜 grant_title_007
    Refund(1 << 11),          // 退款 grant_title_012
    recharge(1 << 12),        // 会员充值 grant_title_013
    SettleAccounts(1 << 13),  // 结账 grant_title_014
    ReturnByBill(1 << 15);    // 整单退货 grant_title_016

    private final int value;

    PosEnumOperatorGrant(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
