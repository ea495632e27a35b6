/*
 * Carries a payment request's parameters, such as amounts, order numbers and refund details, as
 * public mutable fields. Amounts are kept as strings, and msg is the only integer field.
 */
package com.taltetro.cloud.pos.alipay;

/**
 * @ClassName: AliPayData
 */
public class AliPayData {
    public int msg;
    public String operator_id;
    public String store_id;
    public String terminal_id;
    public String subject;
    public String out_request_no;
    public String out_trade_no;
    public String body;
    public String total_amount;
    public String auth_code;
    public String refund_amount;
    public String notify_url;
    public String scene;
    public String undiscountable_amount;
    public String discountable_amount;
    public String seller_id;
    public String timeout_express;
    public String time_expire;
    public String refund_reason;

}
