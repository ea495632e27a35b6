package com.taltetro.cloud.pos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** The camera reads the customer's payment code and hands it on; the screen shows a QR code that the customer pays. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndQrCodeTest {

    @SuppressWarnings("unchecked")
    @Test
    public void scansTheCustomersCodeAndShowsAQrCodeThatReadsBack() throws Exception {
        SettleAccountActivity settle = PayScreens.checkoutOfPlacedBill();
        PayScreens.payWith(settle, "WX");

        PayScreens.showToCamera(settle, "134567890123456789");
        UserSteps.waitUntil("the scanned code at WeChat Pay", () -> StubServers.payments("WxPay").size() == 1);
        Map<String, Object> request = (Map<String, Object>) StubServers.payments("WxPay").get(0).get("Request");
        Map<String, Object> content = (Map<String, Object>) request.get("WxPayContent");
        assertEquals("134567890123456789", content.get("auth_code"));
        assertEquals("0", request.get("WxPayScience"));
        Vibrator vibrator = (Vibrator) settle.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());      // the scan beeped and vibrated

        // not paid yet: the app asks whether to query again; the bill stays open
        UserSteps.waitUntil("the not-paid prompt", () -> String.valueOf(PayScreens.dialogText(R.id.tvMessage)).contains("等待顾客输入密码"));
        PayScreens.showing().findViewById(R.id.tvCancel).performClick();
        assertEquals("28", PayScreens.waitPay(settle));

        // the customer scans instead: the screen shows the trade's QR code
        settle.findViewById(R.id.tvMyCode).performClick();
        UserSteps.waitUntil("the QR code", () -> PayScreens.shownQrCode(settle) != null);
        List<Map<String, Object>> trades = StubServers.payments("WxPay");
        assertEquals(2, trades.size());
        assertEquals("weixin://wxpay/bizpayurl?pr=" + trades.get(1).get("TradeNo"), PayScreens.shownQrCode(settle));
        assertTrue(StubServers.heldBills("100001").isEmpty());

        // the app keeps asking about the QR trade; once the customer has paid it, the bill is settled
        assertTrue(StubServers.setPaidForTest((String) trades.get(1).get("TradeNo")));
        UserSteps.waitUntil("the settled bill at the cloud", () -> StubServers.heldBills("100001").size() == 1);
        assertEquals("WX", PayScreens.committedPayments().get(0).get("PaymentCode"));
    }
}
