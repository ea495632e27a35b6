package com.taltetro.cloud.pos.enumEntity;

/**
 * 折扣类型。SaleFlows 的 DiscountType/BakDiscountType/BakDiscountType2 列和发给主收银的 JSON
 * 都存枚举序号，读回时用 values()[i] 或 getEnum(i)，所以 getValue() 就是序号，常量顺序不能改。
 * 促销的 ModeType（后台下发的数字）直接和 PromotionsXxx.getValue() 比较。
 */
public enum PosEnumDiscountType {
    None,                    // 0 无折扣（空列读出来是 0）
    MemberPrice,             // 1 会员价
    PosPresent,              // 2 POS 赠送
    DiscountOne,             // 3 单品折扣
    ChangePriceOne,          // 4 单品改价
    DiscountBill,            // 5 整单折扣
    Free,                    // 6 免单
    PromotionsSpecPrice,     // 7 特价-固定售价
    PromotionsSpecDiscount,  // 8 折扣百分比
    PromotionsToofer,        // 9 买一送一
    PromotionsEvenHalfPrice, // 10 每满第2份半价
    PromotionsAutoPresent;   // 11 自动赠送

    public int getValue() {
        return ordinal();
    }

    /**
     * 不认识的数字按 None 处理，不抛异常。
     */
    public static PosEnumDiscountType getEnum(int value) {
        if (value < 0 || value >= values().length) {
            return None;
        }
        return values()[value];
    }
}
