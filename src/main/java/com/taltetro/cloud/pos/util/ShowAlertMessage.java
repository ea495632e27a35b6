/*
 * Shows standard alert dialogs: a message with one acknowledge button, with or without a title,
 * and a two-button choice with labels and listeners given by the caller. The builders must run on
 * the UI thread. showAlertDialogUIMain moves the call there for callers on other threads.
 */
package com.taltetro.cloud.pos.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.taltetro.cloud.rpos.mobile.R;

/**
 * 提示对话框，只有一个"知道了"按钮的提示和两个按钮的选择。
 */
public class ShowAlertMessage {

    public static void showMessageDialog(Context context, String msg) {
        // A null listener means the button just closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.know, null)
                .show();
    }

    public static void showMessageDialog(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.know, null)
                .show();
    }

    public static void ShowAlertDialog(Context context, String msg) {
        showMessageDialog(context, msg);
    }

    /**
     * 在界面线程上显示提示。
     */
    public static void showAlertDialogUIMain(final String msg, final Activity activity) {
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(activity, msg);
            }
        });
    }

    /**
     * 两个按钮的选择，必须点其中一个才关闭。
     */
    public static void showMessageDialogTwo(Context context, String title, String msg,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener,
                                            String positiveText, String negativeText) {
        // Not cancelable, so back and outside taps are ignored and one of the two listeners
        // decides.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
