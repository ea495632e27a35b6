package com.taltetro.cloud.pos.enumEntity;

/**
 * 销售方式。BillInfo.SaleWay 存序号（数据库、JSON），后台的收银对账里 0 销售、1 退货、2 赠送、3 充值。
 */
public enum PosEnumSellWay {
    SALE,   // 0 销售
    RETURN, // 1 退货
    GIFT;   // 2 赠送

    public int getValue() {
        return ordinal();
    }

    /**
     * 不认识的数字按 SALE 处理，不抛异常。
     */
    public static PosEnumSellWay getEnum(int value) {
        if (value < 0 || value >= values().length) {
            return SALE;
        }
        return values()[value];
    }
}
