/*
 * Keeps one shared progress dialog in a static field, created lazily by showBar from the first
 * caller's context and reused until a dismiss clears it. showBar shows the dialog before setting
 * its text, and setMessage only changes text while it is showing. Both dismissBar variants null
 * the field after dismissing, so the next showBar builds a fresh dialog bound to the new caller's
 * context.
 */
package com.taltetro.cloud.pos.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.taltetro.cloud.rpos.mobile.R;

/**
 * 显示，关闭加载进度
 */
public class ProgressBarUtil {
    private static final String TAG = ProgressBarUtil.class.getSimpleName();
    /**
     * 进度条对话框
     */
    public static ProgressBarDialog progressBar = null;

    /**
     * 显示进度条的对话框
     */
    public static synchronized void showBar(Context context, String msg) {
        Log.d(TAG, "showBar");
        if (progressBar == null){
            // A dialog is built only when none is held, so a later call with a different context
            // still reuses the dialog made from the earlier one.
            progressBar = new ProgressBarDialog(context, R.style.AppTheme);
        }
        progressBar.show();
        progressBar.setMsg(msg);
    }

    /**
     * The resource id is resolved to text through the given context and then handled like the
     * string variant.
     */
    public static synchronized void showBar(Context context, int resId) {
        showBar(context, context.getResources().getString(resId));
    }

    public static boolean isShowing(){
        if (progressBar != null){
            return progressBar.isShowing();
        }
        return false;
    }

    /**
     * Calls while no dialog is showing are ignored rather than queued, so text set before showBar
     * is lost.
     */
    public static void setMessage(String msg) {
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.setMsg(msg);
        }
    }

    /**
     * 关闭显示进度条的对话框
     */
    public static synchronized void dismissBar(Context mContext) {
        Log.d(TAG, "dismissBar");
        // The context must be an Activity because of the cast; this outer check is only an early
        // exit, and the posted runnable checks again on the UI thread before dismissing.
        if (progressBar != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the dialog may already have been dismissed by an earlier posted call
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                        // Clearing the field is what makes the next showBar create a new dialog
                        // instead of reusing this one.
                        progressBar = null;
                    }
                }
            });
        }
    }

    /**
     * Dismisses on the calling thread without posting to the UI thread.
     */
    public static synchronized void dismissBar() {
        Log.d(TAG, "dismissBar");
        if (progressBar != null && progressBar.isShowing()) {
            try{
                progressBar.dismiss();
                progressBar = null;
            }
            catch(Exception ex)
            {
                // If dismiss throws, the field stays set, so isShowing and later dismiss calls
                // still see the old dialog.
                ex.printStackTrace();
            }

        }
    }

}
