/*
 * Stand-in for the WeChat SDK's app-pay request: only the fields the app fills in.
 * Payment is not rebuilt (see WXAPIFactory).
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
