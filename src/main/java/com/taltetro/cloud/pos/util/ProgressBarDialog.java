/*
 * Builds a progress box in code that the user cannot cancel: a spinner above a white message on a
 * translucent black panel, laid out when the dialog is first created. The message is kept in a
 * field, so text set before show appears once the view exists, and text set later updates the view
 * directly.
 */
package com.taltetro.cloud.pos.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinner with a message under it, which neither back nor an outside touch closes; ProgressBarUtil
 * shows and dismisses it. setMsg may be called before or after show.
 */
public class ProgressBarDialog extends Dialog {
    private TextView tvMsg;
    private String msg;

    public ProgressBarDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window rejects the feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // 20 dp converted to pixels for this screen; it pads the panel and, halved, the space
        // above the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getContext().getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(getContext()));
        tvMsg = new TextView(getContext());
        tvMsg.setTextColor(Color.WHITE);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvMsg.setPadding(0, padding / 2, 0, 0);
        tvMsg.setText(msg);
        layout.addView(tvMsg);
        setContentView(layout);
        // A transparent window background leaves only the panel visible, without the theme's
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setMsg(String msg) {
        this.msg = msg;
        // Before onCreate the view does not exist yet, and the field alone carries the text.
        if (tvMsg != null) {
            tvMsg.setText(msg);
        }
    }
}
