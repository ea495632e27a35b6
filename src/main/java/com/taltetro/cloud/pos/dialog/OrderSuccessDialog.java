/*
 * Tells the user that an order was submitted, shows the caller's message, and offers two choices
 * that one onClick sends to selectListener. The dialog cannot be closed by touching outside it or
 * by a first Back press, so it stays up until a choice is made. onClick never dismisses the dialog
 * itself, so the listener's owner has to close it.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.rpos.mobile.R;

/**
 * 提交订单成功
 */
public class OrderSuccessDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout rl_back_main;
    private RelativeLayout rl_check_order;

    private String msg;
    private int mWidth;
    private int mHeight;

    public SelectListener selectListener = null;

    public interface SelectListener {
        /**
         * 选择查阅订单
         */
        void onCheckOrder();

        /**
         * 选择返回主界面
         */
        void onBackMain();
    }

    public OrderSuccessDialog(Context context, String msg, int mWidth, int mHeight) {
        super(context);
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_order_success);
        setCanceledOnTouchOutside(false);
        // The first Back press (repeat count 0) is consumed by returning true, so the dialog is
        // not cancelled. Other keys and repeated Back events return false and get the default
        // handling.
        OnKeyListener keyListener = new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        };
        setOnKeyListener(keyListener);
        // The caller's size overrides the root LinearLayout's size from the layout XML.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_order_success);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        layout.setLayoutParams(layoutParams);
        // initView has to come before clickListener, which attaches handlers to the two layouts
        // that initView finds.
        initView();
        clickListener();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        rl_check_order = (RelativeLayout) findViewById(R.id.rl_check_order);
        rl_back_main = (RelativeLayout) findViewById(R.id.rl_back_main);
        TextView tv_content = (TextView) findViewById(R.id.tv_content);
        tv_content.setText(msg);
    }

    private void clickListener() {
        rl_back_main.setOnClickListener(this);
        rl_check_order.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two layouts registered in clickListener send clicks here, so other ids fall
        // through the switch without doing anything.
        int id = v.getId();
        switch (id) {
            case R.id.rl_back_main:
                if (selectListener != null) {
                    selectListener.onBackMain();
                }
                break;
            case R.id.rl_check_order:
                if (selectListener != null) {
                    selectListener.onCheckOrder();
                }
                break;
        }
    }

}
