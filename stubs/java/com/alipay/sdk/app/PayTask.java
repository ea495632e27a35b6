/*
 * Stand-in for the Alipay SDK's app-pay task. Payment is not rebuilt: payV2 answers unpaid,
 * with resultStatus "6001" (the user cancelled), which the app treats as a failed payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        return result;
    }
}
