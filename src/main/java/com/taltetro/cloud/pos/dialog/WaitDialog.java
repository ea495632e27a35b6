/*
 * A spinner-style progress dialog with no title that cannot be dismissed by touching outside; it
 * shows the wait_dialog_title string until putMessage replaces the message.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

import com.taltetro.cloud.rpos.mobile.R;

public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setMessage(context.getText(R.string.wait_dialog_title));
    }

    public void putMessage(String strMsg) {
        setMessage(strMsg);
    }
}
