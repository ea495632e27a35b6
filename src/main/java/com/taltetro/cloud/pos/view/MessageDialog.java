/*
 * Shows a modal message box with either a lone confirm button or a cancel/confirm pair, chosen by
 * type, and reports the tap to the public listener before dismissing. The constructors only store
 * the text and type. onCreate inflates the layout and then calls initView, which binds the texts,
 * switches between the two button rows and sizes the box from the screen width. The context must
 * be an Activity, since initView and show both cast it.
 */
package com.taltetro.cloud.pos.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.lang.ref.WeakReference;

public class MessageDialog extends Dialog implements View.OnClickListener {

    private TextView tvMessage;
    private TextView tvCancel, tvSure, tvSure2;

    private int type = 0;//type为1时只有确认一个按钮，0为两个按钮
    private WeakReference<Context> reference;
    private Context mContext;

    public MessageDialog(Context context) {
        super(context);
        reference = new WeakReference<Context>(context);
        mContext = reference.get();
    }

    private String message, sure, cancel;

    /**
     * Any type other than 1, for example 0 or 2, gives the two-button row.
     */
    public MessageDialog(Context context, String message, String sure, String cancel, int type) {
        super(context, R.style.DialogMorePay);
        reference = new WeakReference<Context>(context);
        mContext = reference.get();
        this.message = message;
        this.sure = sure;
        this.cancel = cancel;
        this.type = type;
    }

    /**
     * Leaves sure and cancel null and forces the single-button layout, so only the message and
     * tvSure2 are shown, with whatever text the layout gives tvSure2.
     */
    public MessageDialog(Context context, String message) {
        super(context, R.style.DialogMorePay);
        reference = new WeakReference<Context>(context);
        mContext = reference.get();
        this.message = message;
        this.type = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the box do not close it, so it can only be dismissed through a button or
        // the dialog's other cancel paths.
        this.setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_message);
        // 设置背景透明
        getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // initView must run after setContentView because its findViewById calls need the inflated
        // layout.
        initView();
    }

    private void initView() {
        //activity的宽高
        int width = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay().getWidth();
        ((Activity) mContext).getWindowManager()
                .getDefaultDisplay().getHeight();
        ll = (LinearLayout) findViewById(R.id.ll1);
        ll2 = (LinearLayout) findViewById(R.id.ll2);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvSure = (TextView) findViewById(R.id.tvSure);
        tvSure2 = (TextView) findViewById(R.id.tvSure2);
        tvSure.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        tvMessage.setText(message);
        tvCancel.setText(cancel);
        tvSure.setText(sure);
        // ll holds the cancel/confirm pair and ll2 holds the lone tvSure2 button, and exactly one
        // of them is visible.
        if (type == 1) {
            ll2.setVisibility(View.VISIBLE);
            ll.setVisibility(View.GONE);
        } else {
            ll.setVisibility(View.VISIBLE);
            ll2.setVisibility(View.GONE);
        }
        // tvSure2 gets its own handler because onClick only handles tvCancel and tvSure, but it
        // acts the same as tvSure.
        tvSure2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.sure();
                dismiss();
            }
        });

        // The box is set to the screen width minus 130dp; for example, on a 1080px screen where
        // 130dp converts to 390px, it gets 690px.
        LinearLayout ll12 = (LinearLayout) findViewById(R.id.ll);
        ViewGroup.LayoutParams param = ll12.getLayoutParams();
        param.width = width - ExtFunc.dip2px(mContext, 130);
        ll12.setLayoutParams(param);
    }

    private LinearLayout ll;
    private LinearLayout ll2;

    @Override
    public void show() {
        // When the activity is null or finishing, show does nothing, so a late call leaves no
        // window open.
        if (isLiving((Activity) mContext))
            super.show();
    }

    private boolean isLiving(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                // The listener is optional, and with a null listener the dialog still dismisses.
                if (listener != null)
                    listener.cancel();
                dismiss();
                break;
            case R.id.tvSure:
                if (listener != null) {
                    listener.sure();
                }
                dismiss();
                break;
        }
    }


    public interface DialogListener {
        void cancel();//取消

        void sure();//确定
    }

    /**
     * Callers set this directly before the user taps, and every button handler calls it before
     * dismiss.
     */
    public DialogListener listener;


}
