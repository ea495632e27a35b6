package com.newland.me.emv.control;

import android.content.Context;

/**
 * Helper that EmvTransState.init makes when the transaction's listener does not generate the
 * transaction sequence itself; it holds the app's context (the code asks nothing more of it).
 */
public class EmvTransListenerHelper {
    private final Context context;

    public EmvTransListenerHelper(Context context) {
        this.context = context;
    }
}
