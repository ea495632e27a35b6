/*
 * Stand-in for the WeChat SDK's sign-in request. Sign-in is not rebuilt: the request only
 * carries the fields the app fills in.
 */
package com.tencent.mm.sdk.modelmsg;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req {
        public String scope;
        public String state;
    }
}
