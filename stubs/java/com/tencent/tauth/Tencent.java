/*
 * Stand-in for the QQ SDK's entry point. Sign-in is not rebuilt: login is accepted and nothing
 * comes back, and activity results are not the QQ sign-in's, so no listener is ever called.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
