/*
 * Shows a fixed-size message box with cancel and confirm buttons, built in onCreate from the size
 * and text given to the constructor. Confirm calls sureListener, if set, before dismissing, so the
 * callback runs while the dialog is still showing; cancel only dismisses.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.rpos.mobile.R;

/**
 * 功能：确认操作对话框
 */
public class ConfirmDialog extends Dialog {
    private Context mContext;
    private int mWidth;
    private int mHeight;
    private String content;//提示文字内容
    private TextView tv_content;
    private RelativeLayout rl_cancel;
    private RelativeLayout rl_sure;

    public ConfirmDialog(Context context, int width, int height, int type, String content) {
        // type is passed to Dialog as the theme resource.
        super(context, type);
        this.mContext = context;
        mHeight = height;
        mWidth = width;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        // Touching outside does not close it, so the user has to choose one of the two buttons.
        setCanceledOnTouchOutside(false);
        //获取窗口对象
        LinearLayout form = (LinearLayout) findViewById(R.id.ll_dialog_confirm);
        //获取窗口布局参数
        ViewGroup.LayoutParams params = form.getLayoutParams();
        params.width = mWidth;//设置窗口的宽
        params.height = mHeight;//设置窗口高
        form.setLayoutParams(params);//重新设置窗口布局参数
        tv_content = (TextView) findViewById(R.id.tv_content);
        rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
        rl_sure = (RelativeLayout) findViewById(R.id.rl_sure);

        tv_content.setText(content);

        rl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check keeps dismiss from running on a dialog that is already
                // closed.
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        rl_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sureListener != null) {
                    sureListener.sure();
                }
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Set by the caller before the dialog is shown; if it stays null, confirm just closes the
     * dialog.
     */
    public SureListener sureListener = null;

    public interface SureListener {
        /**
         * 确定按钮点击
         */
        void sure();
    }
}
