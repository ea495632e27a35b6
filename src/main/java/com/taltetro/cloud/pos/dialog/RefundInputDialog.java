/*
 * Asks for free text, and hasPay decides which wording the title and hint use: the refund strings
 * when true, the return-food strings when false. In both cases OK passes the trimmed text to
 * sureListener and then closes the dialog, and Cancel closes it with no callback. The text is
 * passed on even when it is empty, and touching outside does not close the dialog.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.rpos.mobile.R;

public class RefundInputDialog extends Dialog {

    private EditText et_content_input;
    private TextView tv_title;
    private RelativeLayout rl_cancel;
    private RelativeLayout rl_sure;

    private Context context;
    private int width;
    private int height;
    /**
     * The constructor always overwrites this default.
     */
    private boolean hasPay = false;

    public SureListener sureListener = null;

    public interface SureListener{
        /**
         * 点击确定
         * @param content 输入内容
         */
        void sure(String content);
    }

    /**
     * style is the theme resource handed to Dialog.
     */
    public RefundInputDialog(Context context, int width,int height,int style,boolean hasPay) {
        super(context, style);
        this.width = width;
        this.height = height;
        this.context = context;
        this.hasPay = hasPay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_refund);
        setCanceledOnTouchOutside(false);
        // The caller's size overrides the root LinearLayout's size from the layout XML.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_dialog_refund);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layout.setLayoutParams(layoutParams);
        et_content_input = (EditText) findViewById(R.id.et_refund_content);
        rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
        rl_sure = (RelativeLayout) findViewById(R.id.rl_sure);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Only the hint and title depend on the flag; the buttons behave the same either way.
        if (hasPay){
            et_content_input.setHint(context.getString(R.string.input_refund_content));
            tv_title.setText(context.getString(R.string.refund_operation));
        }else {
            et_content_input.setHint(context.getString(R.string.input_return_food_reason));
            tv_title.setText(context.getString(R.string.return_food_operation));
        }
        rl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowing()){
                    dismiss();
                }
            }
        });
        rl_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the text while the dialog is still showing, and dismissal
                // happens only after the listener returns.
                if(sureListener != null){
                    sureListener.sure(et_content_input.getText().toString().trim());
                }
                if(isShowing()){
                    dismiss();
                }
            }
        });
    }
}
