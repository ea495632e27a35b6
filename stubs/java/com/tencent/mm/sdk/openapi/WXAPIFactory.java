/*
 * Stand-in for the WeChat SDK's API factory. Sign-in and payment are not rebuilt: every request
 * is accepted and kept in sentRequests (readable by tests), and no answer ever comes back, so a
 * payment stays unpaid and a sign-in never completes.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    /** Every request handed to any API handle, oldest first. */
    public static final List<Object> sentRequests = Collections.synchronizedList(new ArrayList<Object>());

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                sentRequests.add(req);
                return true;
            }

            @Override
            public boolean sendReq(SendAuth.Req req) {
                sentRequests.add(req);
                return true;
            }
        };
    }
}
