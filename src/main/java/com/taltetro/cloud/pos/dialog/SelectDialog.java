/*
 * A two-button confirmation dialog: the caller supplies the message, both button labels, the size
 * and the theme. Each button first dismisses the dialog if it is showing and then calls the
 * matching selectListener method, so the listener always runs after the dialog has closed.
 * Touching outside does not close the dialog. Back still can, because the dialog stays cancelable,
 * and that path calls neither listener method.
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
 * 选择dialog
 */
public class SelectDialog extends Dialog {

    private String content;
    private String cancelContent;
    private String sureContent;
    private int mWidth;
    private int mHeight;
    private Context mContext;

    public SelectListener selectListener = null;

    public interface SelectListener{
        /**
         * 确定
         */
        void sure();

        /**
         * 取消
         */
        void cancel();
    }

    /**
     * The parameter order is width then height, and each value goes to its matching field.
     */
    public SelectDialog(Context context,int width,int height,int style,String content,String cancelContent,String sureContent) {
        super(context, style);
        mContext = context;
        mHeight = height;
        mWidth = width;
        this.content = content;
        this.cancelContent = cancelContent;
        this.sureContent = sureContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select);
        setCanceledOnTouchOutside(false);
        // The caller's size overrides the root LinearLayout's size from the layout XML.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_dialog_select);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        layout.setLayoutParams(layoutParams);

        TextView tv_content = (TextView) findViewById(R.id.tv_content);
        TextView tv_cancel_content = (TextView) findViewById(R.id.tv_cancel_content);
        TextView tv_sure_content = (TextView) findViewById(R.id.tv_sure_content);

        RelativeLayout rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
        RelativeLayout rl_sure = (RelativeLayout) findViewById(R.id.rl_sure);

        // The three texts come straight from the constructor arguments, so each label is whatever
        // the caller passed.
        tv_content.setText(content);
        tv_cancel_content.setText(cancelContent);
        tv_sure_content.setText(sureContent);

        rl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualified SelectDialog.this names the dialog from inside the anonymous
                // listener.
                if(SelectDialog.this.isShowing()){
                    SelectDialog.this.dismiss();
                }
                // The callback runs after dismissal, so the listener can open another dialog
                // without this one still on screen.
                if(selectListener != null){
                    selectListener.cancel();
                }
            }
        });
        rl_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SelectDialog.this.isShowing()){
                    SelectDialog.this.dismiss();
                }
                if(selectListener != null){
                    selectListener.sure();
                }
            }
        });
    }
}
