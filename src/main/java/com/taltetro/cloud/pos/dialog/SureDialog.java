/*
 * AlertDialog that back and outside touches cannot close (setCancelable(false)). The button's null
 * listener still dismisses it.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 只有一个"确定"按钮的提示框，点确定关闭。可以用 Application 的 Context 显示成系统提示框。
 */
public class SureDialog extends AlertDialog {

    public SureDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "确定", (DialogInterface.OnClickListener) null);
    }
}
