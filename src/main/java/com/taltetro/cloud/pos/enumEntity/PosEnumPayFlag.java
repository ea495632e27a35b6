package com.taltetro.cloud.pos.enumEntity;

/**
 * 支付流水标志，PayFlow.PayFlag 存序号。
 */
public enum PosEnumPayFlag {
    Pay,         // 0 支付
    Odd,         // 1 零头（抹零）
    SmallChange; // 2 找零

    public int getValue() {
        return ordinal();
    }
}
