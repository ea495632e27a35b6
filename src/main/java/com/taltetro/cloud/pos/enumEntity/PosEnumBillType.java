/*
 * The number is the ordinal, so reordering constants changes what is stored and sent.
 */
package com.taltetro.cloud.pos.enumEntity;

/**
 * 单据类型：桌台销售和快捷销售用 enum 区分。数据库和主收银之间传的是序号。
 */
public enum PosEnumBillType {
    TABLE,    // 0 桌台（桌号）
    FASTFOOD; // 1 快餐（牌号）

    public int getValue() {
        return ordinal();
    }

    /**
     * 不认识的数字按 TABLE 处理，不抛异常。
     */
    public static PosEnumBillType getEnum(int value) {
        // For example, getEnum(1) is FASTFOOD, and getEnum(2) or getEnum(-1) gives TABLE.
        if (value < 0 || value >= values().length) {
            return TABLE;
        }
        return values()[value];
    }
}
