package com.taltetro.cloud.pos.alipay;

/**
 * 支付宝支付信息（AliUtil 中声明，未使用）
 */
public class AliPayInfo {
}
