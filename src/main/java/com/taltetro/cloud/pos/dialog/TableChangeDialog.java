/*
 * Asks the user to confirm a table change by showing the table's name, then reports that table to
 * a listener. onCreate sets up the window and resizes the root to the constructor's size. It then
 * runs view lookup, data binding, click wiring and the touch effect, in that order, because each
 * later step uses the views found in the first. Touching outside does not close this dialog, so
 * the user has to choose cancel or confirm.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

public class TableChangeDialog extends Dialog {
    private Context mContext = null;
    private TextView tv_table_name;
    /**
     * The table that is shown and returned on confirm; initData reads its Name, so it must not be
     * null.
     */
    private TablesInfo tablesInfo;
    private RelativeLayout rl_cancel;
    private RelativeLayout rl_sure;

    /**
     * Public hook the caller sets; if it stays null, confirm just closes the dialog.
     */
    public TableChangeListener tableChangeListener = null;

    private int mWidth; // 宽度
    private int mHeight; // 高度


    public TableChangeDialog(Context context, int width,int height,TablesInfo tablesInfo) {
        super(context);
        this.mWidth = width;
        this.mHeight = height;
        this.tablesInfo = tablesInfo;
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_table_change);
        setCanceledOnTouchOutside(false);

        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_table_change);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        layout.setLayoutParams(layoutParams);

        initView();
        initData();
        clickListener();
        touchListener();
    }
    // 设置点击效果
    private void touchListener(){
        rl_cancel.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_sure.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    private void initView(){
        tv_table_name = (TextView) findViewById(R.id.tv_table_name);
        rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
        rl_sure =(RelativeLayout) findViewById(R.id.rl_sure);
    }
    private void initData(){
        tv_table_name.setText(tablesInfo.Name);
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
                if (tableChangeListener!= null){
                    // The listener runs before dismiss, so it is called while the dialog is still
                    // on screen.
                    tableChangeListener.onSure(tablesInfo);
                }
                // Confirm closes the dialog after notifying, whether or not a listener is set.
                if (isShowing())
                    dismiss();
            }
        });

    }

    /**
     * Receives the same TablesInfo the dialog was built with.
     */
    public interface TableChangeListener {
        void onSure(TablesInfo tableInfo);
    }

}
