package com.taltetro.cloud.pos.enumEntity;

/**
 * 支付方式，值是后台支付方式的编码（Payment.Code / PayFlow.PaymentCode）。
 */
public enum PosEnumPayWay {
    Cash("CAS"),          // 现金
    BankCard("CRD"),      // 银行卡
    ValueCard("SAV"),     // 储值卡
    WxPay("WX"),          // 微信
    AliPay("ZFB"),        // 支付宝
    SissPay("SXP"),       // 思迅支付
    SXP_WX("SXP_WX"),     // 思迅支付-微信
    SXP_ALI("SXP_ALI"),   // 思迅支付-支付宝
    Score("SCO"),         // 积分
    KoolPay("SYT"),       // 不出按钮，也不存库
    SmallChange("ODD");   // 零头（抹零），PayFlag 为 Odd 的那一行用它

    private final String value;

    PosEnumPayWay(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
