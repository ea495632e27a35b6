/*
 * Shows a dialog where the user steps a send quantity up and down between 1 and the item quantity,
 * then passes the chosen number to a listener. The constructor stores the size and the quantity.
 * onCreate loads the layout, resizes its root, and then looks up the views, wires the click
 * handlers and applies the shared touch effect, in that order, because the handlers use the views.
 * The displayed text is the only record of the current count. Every button reads it back through
 * getSendNum. Confirming does not dismiss the dialog.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.rpos.mobile.R;

public class SendQtyDialog extends Dialog {


    private TextView tv_num_send;
    /**
     * Public so the caller can assign it after construction; while it is null, the confirm tap
     * does nothing.
     */
    public SendQtyListener sendQtyListener =null;
    private ImageView iv_dec;
    private ImageView iv_add;
    private RelativeLayout rl_cancel;
    private RelativeLayout rl_sure;
    private Context context;

    private int mWidth; // 宽度
    private int mHeight; // 高度
    /**
     * Upper bound for the plus button; the constructor truncates the double, so 3.7 becomes 3.
     */
    private int qty;        // 商品数量

    public SendQtyDialog(Context context, int width, int height,double qty) {
        super(context);
        this.context = context;
        this.mWidth = width;
        this.mHeight = height;
        this.qty = (int)qty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_send_qty);
        setCanceledOnTouchOutside(true);

        // Overrides the root layout's size with the constructor's width and height, so the caller
        // decides how big the dialog is.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_send_dialog);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        layout.setLayoutParams(layoutParams);
        // View lookup has to come first, since the listener setup below uses these fields.
        initView();
        initData();
        clickListener();
        touchListener();

    }

    private void initView(){
        iv_dec = (ImageView) this.findViewById(R.id.iv_dec);
        iv_add = (ImageView) this.findViewById(R.id.iv_add);
        tv_num_send = (TextView) this.findViewById(R.id.tv_num_send);
        rl_cancel = (RelativeLayout) this.findViewById(R.id.rl_cancel);
        rl_sure = (RelativeLayout) this.findViewById(R.id.rl_sure);
    }
    private void initData(){

    }
    private void clickListener(){
        rl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing())
                    dismiss();
            }
        });
        rl_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current count without closing; closing is left to the listener or the
                // cancel button.
                if (sendQtyListener!=null){
                    int num = getSendNum();
                    sendQtyListener.send(num);
                }
            }
        });

        iv_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int num = getSendNum();
                // Stops at 1: pressing minus at 1 leaves the text unchanged.
                if (num>1){
                    num--;
                    tv_num_send.setText(String.valueOf(num));
                }
            }
        });
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int num = getSendNum();
                // Reaching qty blocks further increments with a toast; with qty 3, a text of 3
                // stays 3 and a text of 2 becomes 3.
                if (num>=qty){
                    Toast.makeText(context,"赠送数量不能大于商品数量",Toast.LENGTH_SHORT).show();
                }else{
                    num++;
                    tv_num_send.setText(String.valueOf(num));
                }
            }
        });
    }

    /**
     * 获取赠送数量
     */
    private int getSendNum(){
        // Returned when the text is empty or not an integer, so a blank field counts as 1.
        int num = 1;
        try {
            num = Integer.parseInt(tv_num_send.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    private void touchListener(){
        // Every tappable view gets the same application-wide touch listener from ApplicationExt.
        iv_dec.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        iv_add.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_cancel.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_sure.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * Implemented by the caller to receive the confirmed count.
     */
    public interface SendQtyListener{
        void send(int sendNum);
    }
}
