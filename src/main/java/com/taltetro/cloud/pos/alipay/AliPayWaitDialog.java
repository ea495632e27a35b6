/*
 * Shows a wait message during a payment, with a cancel button that stays hidden until
 * setAllowCancel is called. Tapping the button hides it again, replaces the message and calls
 * mCancelListener if one is set. setAllowCancel and setMsg use views found in onCreate, so they
 * must be called only after the dialog has been created.
 */
package com.taltetro.cloud.pos.alipay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.rpos.mobile.R;

/**
 * @ClassName: AliPayWaitDialog
 */
public class AliPayWaitDialog extends Dialog {
    private TextView tvMsg;
    private Button btnCancelPay;
    public OnCancelListener mCancelListener = null;

    public AliPayWaitDialog(Context context, int theme) {
        super(context, theme);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alipay_wait);
        // The back key and outside touches cannot close the dialog, so closing it is left to
        // whoever holds it, for example from the cancel listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        tvMsg = (TextView) findViewById(R.id.tvProgressBar);
        btnCancelPay = (Button) findViewById(R.id.btnCancelPay);
        btnCancelPay.setVisibility(View.INVISIBLE);
        btnCancelPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rapid repeat taps are ignored, so the listener fires once for each deliberate
                // tap.
                if (!ButtonUtil.isFastDoubleClick()) {
                    btnCancelPay.setVisibility(View.INVISIBLE);
                    onCancel();
                }
            }
        });
    }

    public void setAllowCancel() {
        btnCancelPay.setVisibility(View.VISIBLE);
    }

    public void setMsg(String msg) {
        tvMsg.setText(msg);
    }

    /**
     * If no listener is set, tapping cancel only hides the button and leaves the message as it
     * was.
     */
    private synchronized void onCancel() {
        if (mCancelListener != null) {
            setMsg(getContext().getString(R.string.pospay_alipay_cancel));
            mCancelListener.onCancel();
        }

    }

    public interface OnCancelListener {
        void onCancel();
    }
}
