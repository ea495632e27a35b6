/*
 * Part of the stand-in cloud server (see StubServers): the billing stand-ins. They check and keep
 * each payment request and answer unpaid: SissPay (pay.example:18111/pay/...), Alipay through the
 * platform's alipaycommit, WeChat Pay through the platform's wxpaycommit, and the licence purchase (createorder / querytenantorder). Only a test can
 * mark a kept payment paid (StubServers.setPaidForTest). The licence is never extended.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.Data.*;

/**
 * Each channel keeps a list in the shared state map (SissPay, Alipay, WxPay, TenantOrders), and
 * each entry carries TradeNo, Amount, Status and Refunds. Create calls check the request and add
 * an entry in a waiting status. Query calls look the entry up by TradeNo and report it paid only
 * when its Status is PAID. Refunds need a paid entry, and the running refund total must stay
 * within its Amount.
 */
final class Billing extends StubServers.Handler {
    Billing(Map<String, Object> state) {
        super(state);
    }

    /**
     * An empty trade number gives null without searching, so it never matches a stored trade.
     */
    private static Map<String, Object> trade(Map<String, Object> state, String kind, String tradeNo) {
        return tradeNo.isEmpty() ? null : find(maps(state, kind), "TradeNo", tradeNo);
    }

    private static boolean paid(Map<String, Object> trade) {
        return trade != null && "PAID".equals(str(trade, "Status"));
    }

    private static double refunded(Map<String, Object> trade) {
        double sum = 0;
        for (Map<String, Object> r : maps(trade, "Refunds")) sum += num(r, "Amount");
        return sum;
    }

    // ---------------------------------------------------------------- SissPay host

    @Override
    Object handle(String path, Map<String, Object> body, Map<String, String> query) {
        String tradeNo = str(body, "out_trade_no");
        switch (path) {
            case "pay/tradepay":
            case "pay/tradeprecreate": {
                String problem = "";
                if (str(body, "siss_pay_id").isEmpty()) problem = "未开通思迅支付";
                else if (tradeNo.isEmpty()) problem = "缺少交易单号";
                else if (num(body, "total_amount") <= 0) problem = "交易金额不正确";
                else if (path.equals("pay/tradepay") && str(body, "auth_code").isEmpty()) problem = "缺少付款码";
                else if (trade(state, "SissPay", tradeNo) != null) problem = "交易单号重复";
                if (!problem.isEmpty()) return map("code", "FAIL", "msg", problem);
                list(state, "SissPay").add(map("TradeNo", tradeNo, "Kind", path.substring(4), "PayWay", str(body, "pay_way"),
                        "Amount", num(body, "total_amount"), "Status", "WAIT_BUYER_PAY", "Time", StubServers.now(), "Request", body));
                if (path.equals("pay/tradepay")) {
                    return map("code", "WAIT_BUYER_PAY", "msg", "等待用户付款", "trade_status", "WAIT_BUYER_PAY", "out_trade_no", tradeNo);
                }
                return map("code", "SUCCESS", "msg", "", "trade_status", "WAIT_BUYER_PAY", "out_trade_no", tradeNo,
                        "qr_code", "https://pay.example/qr/" + tradeNo);
            }
            case "pay/tradequery": {
                Map<String, Object> t = trade(state, "SissPay", tradeNo);
                if (t == null) return map("code", "FAIL", "msg", "交易不存在");
                return paid(t) ? map("code", "SUCCESS", "msg", "", "trade_status", "TRADE_SUCCESS", "out_trade_no", tradeNo)
                        : map("code", "SUCCESS", "msg", "等待用户付款", "trade_status", "WAIT_BUYER_PAY", "out_trade_no", tradeNo);
            }
            case "pay/traderefund": {
                Map<String, Object> t = trade(state, "SissPay", tradeNo);
                double amount = num(body, "refund_ amount");
                if (!paid(t)) return map("code", "FAIL", "msg", "原交易未支付，不能退款");
                // The 0.001 margin absorbs double rounding: on a 10.00 trade with 6.00 already
                // refunded, 4.00 passes and 4.01 fails.
                if (amount <= 0 || refunded(t) + amount > num(t, "Amount") + 0.001) return map("code", "FAIL", "msg", "退款金额不正确");
                list(t, "Refunds").add(map("Amount", amount, "Time", StubServers.now(), "Request", body));
                return map("code", "SUCCESS", "msg", "", "out_trade_no", tradeNo);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- Alipay (platform alipaycommit)

    static Object alipayCommit(Map<String, Object> state, Map<String, Object> body) {
        String payScene = str(body, "AlipayScience");
        switch (payScene) {
            case "0":
            case "2": {
                Map<String, Object> b = obj(body, payScene.equals("0") ? "AlipayTradePayContentBuilder" : "AlipayTradePrecreateContentBuilder");
                String tradeNo = str(b, "out_trade_no");
                if (tradeNo.isEmpty()) return fail("缺少交易单号");
                if (num(b, "total_amount") <= 0) return fail("交易金额不正确");
                if (payScene.equals("0") && str(b, "auth_code").isEmpty()) return fail("缺少付款码");
                if (trade(state, "Alipay", tradeNo) != null) return fail("交易单号重复");
                list(state, "Alipay").add(map("TradeNo", tradeNo, "Kind", payScene.equals("0") ? "pay" : "precreate",
                        "Amount", num(b, "total_amount"), "Status", "WAIT_BUYER_PAY", "Time", StubServers.now(), "Request", body));
                // A barcode payment is kept as waiting yet answered with fail, unlike scene 2,
                // which returns a QR code.
                if (payScene.equals("0")) return fail("用户未付款，交易未成功");
                return ok("AlipayF2FPrecreateResult", map("TradeStatus", "WAIT_BUYER_PAY",
                        "response", map("OutTradeNo", tradeNo, "QrCode", "https://qr.alipay.example/" + tradeNo)));
            }
            case "3": {
                String tradeNo = str(obj(body, "AlipayTradeQueryContentBuilder"), "out_trade_no");
                Map<String, Object> t = trade(state, "Alipay", tradeNo);
                if (t == null) {
                    // An unknown trade answers Code "0" with status TRADE_CLOSED rather than
                    // through fail.
                    return map("Code", "0", "Message", "交易不存在", "AlipayF2FQueryResult", map("response", map("TradeStatus", "TRADE_CLOSED")));
                }
                if (!paid(t)) return ok("AlipayF2FQueryResult", map("response", map("TradeStatus", "WAIT_BUYER_PAY")));
                String inner = Json.write(map("alipay_trade_query_response", map("trade_no", "ALI" + tradeNo,
                        "out_trade_no", tradeNo, "total_amount", String.valueOf(num(t, "Amount")))));
                return ok("AlipayF2FQueryResult", map("response", map("TradeStatus", "TRADE_SUCCESS", "Body", inner)));
            }
            case "1": {
                Map<String, Object> b = obj(body, "AlipayTradeRefundContentBuilder");
                Map<String, Object> t = trade(state, "Alipay", str(b, "out_trade_no"));
                double amount = num(b, "refund_amount");
                if (!paid(t)) return fail("原交易未支付，不能退款");
                if (amount <= 0 || refunded(t) + amount > num(t, "Amount") + 0.001) return fail("退款金额不正确");
                list(t, "Refunds").add(map("Amount", amount, "RequestNo", str(b, "out_request_no"), "Time", StubServers.now()));
                return ok("AlipayF2FRefundResult", map("response", map("OutTradeNo", str(b, "out_trade_no"), "RefundFee", amount)));
            }
            default:
                return fail("未知的支付宝业务类型");
        }
    }

    // ---------------------------------------------------------------- WeChat Pay (platform wxpaycommit)

    static Object wxPayCommit(Map<String, Object> state, Map<String, Object> body) {
        String payScene = str(body, "WxPayScience");
        Map<String, Object> c = obj(body, "WxPayContent");
        String tradeNo = str(c, "out_trade_no");
        switch (payScene) {
            case "0":
            case "2": {
                if (str(c, "sub_mch_id").isEmpty()) return fail("未开通微信支付");
                if (tradeNo.isEmpty()) return fail("缺少交易单号");
                if (num(c, "total_amount") <= 0) return fail("交易金额不正确");
                if (payScene.equals("0") && str(c, "auth_code").isEmpty()) return fail("缺少付款码");
                if (trade(state, "WxPay", tradeNo) != null) return fail("交易单号重复");
                list(state, "WxPay").add(map("TradeNo", tradeNo, "Kind", payScene.equals("0") ? "pay" : "precreate",
                        "Amount", num(c, "total_amount"), "Status", "NOTPAY", "Time", StubServers.now(), "Request", body));
                if (payScene.equals("0")) {
                    return ok("Message", "等待用户付款", "WxPayResult", map("trade_state", "USERPAYING", "out_trade_no", tradeNo,
                            "total_amount", String.valueOf(num(c, "total_amount"))));
                }
                return ok("WxPayResult", map("trade_state", "NOTPAY", "out_trade_no", tradeNo,
                        "total_amount", String.valueOf(num(c, "total_amount")), "code_url", "weixin://wxpay/bizpayurl?pr=" + tradeNo));
            }
            case "3": {
                Map<String, Object> t = trade(state, "WxPay", tradeNo);
                if (t == null) return fail("交易不存在");
                if (!paid(t)) return ok("Message", "等待用户付款", "WxPayResult", map("trade_state", "NOTPAY", "out_trade_no", tradeNo,
                        "total_amount", String.valueOf(num(t, "Amount"))));
                return ok("WxPayResult", map("trade_state", "SUCCESS", "transaction_id", "WX" + tradeNo, "out_trade_no", tradeNo,
                        "total_amount", String.valueOf(num(t, "Amount"))));
            }
            case "1": {
                Map<String, Object> t = trade(state, "WxPay", tradeNo);
                double amount = num(c, "refund_amount");
                if (!paid(t)) return fail("原交易未支付，不能退款");
                if (str(c, "out_refund_no").isEmpty()) return fail("缺少退款单号");
                if (amount <= 0 || refunded(t) + amount > num(t, "Amount") + 0.001) return fail("退款金额不正确");
                list(t, "Refunds").add(map("Amount", amount, "RequestNo", str(c, "out_refund_no"), "Time", StubServers.now()));
                return ok("WxPayResult", map("trade_state", "REFUND", "out_trade_no", tradeNo, "out_refund_no", str(c, "out_refund_no")));
            }
            default:
                return fail("未知的微信支付业务类型");
        }
    }

    // ---------------------------------------------------------------- licence purchase

    static Object purchase(Map<String, Object> state, Map<String, Object> tenant) {
        Map<String, Object> branch = obj(tenant, "Branch");
        List<Object> branches = new ArrayList<>();
        // Status is 2 for a trial tenant (IsTry) and 1 otherwise.
        branches.add(map("BranchId", branch.get("BranchId"), "BranchName", str(branch, "BranchName"),
                "Status", bool(tenant, "IsTry") ? 2L : 1L));
        return ok("Branchs", branches, "RedEnvelopeList", list(tenant, "RedEnvelopes"));
    }

    private static long years(Map<String, Object> body) {
        long years = 0;
        // Negative BuyYears count as zero, so entries of 3 and -1 total 3 years.
        for (Map<String, Object> b : maps(body, "BranchPayments")) years += Math.max(0, longOf(b, "BuyYears"));
        return years;
    }

    static Object mergeAgent(Map<String, Object> state, Map<String, Object> body) {
        double price = years(body) * num(obj(state, "Platform"), "YearPrice");
        double red = num(body, "RedEnvelopeAmountSum");
        // Example: 2 years at a YearPrice of 100 with a red envelope of 250 gives an Amount of 0
        // and a discount of 200.
        return ok("Amount", round2(Math.max(0, price - red)), "PreferentialedAmount", round2(Math.min(red, price)));
    }

    static Object createOrder(Map<String, Object> state, Map<String, Object> tenant, Map<String, Object> body) {
        long payType = longOf(body, "PayType");
        if (years(body) <= 0) return fail("请选择购买年限");
        if (num(body, "RealAmount") <= 0) return fail("订单金额不正确");
        if (payType != 1 && payType != 2) return fail("不支持的支付方式");
        // The number is the current time followed by the count of stored orders plus one, so the
        // third order ends in 3.
        String orderNo = "CS" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (maps(state, "TenantOrders").size() + 1);
        list(state, "TenantOrders").add(map("TradeNo", orderNo, "TenantCode", str(tenant, "TenantCode"), "PayType", payType,
                "Amount", num(body, "RealAmount"), "Status", "UNPAID", "Time", StubServers.now(), "Request", body));
        return ok("OrderNo", orderNo,
                "WeixinPartnerId", str(obj(state, "Platform"), "WeixinPartnerId"), "WeixinPrepayId", "wx" + orderNo,
                "WeixinPayNoncestr", UUID.randomUUID().toString().replace("-", ""),
                "WeixinPayTimestamp", String.valueOf(System.currentTimeMillis() / 1000), "WeixinPaySign", "",
                "AlipayOrderString", "out_trade_no=" + orderNo + "&total_amount=" + num(body, "RealAmount") + "&subject=cloud-service");
    }

    /** The app takes any reply with Code "0" as paid, so an unpaid order answers with an error. */
    static Object queryTenantOrder(Map<String, Object> state, Map<String, Object> body) {
        Map<String, Object> order = trade(state, "TenantOrders", str(body, "OrderNo"));
        if (order == null) return fail("订单不存在");
        return paid(order) ? ok("OrderNo", str(order, "TradeNo"), "Status", "PAID") : fail("未查询到支付");
    }
}
