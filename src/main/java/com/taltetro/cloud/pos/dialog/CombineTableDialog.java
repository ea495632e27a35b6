/*
 * Shows a list of tables through CombineTableAdapter at the bottom of the screen, with a title
 * chosen by isSelect and one confirm button. All setup runs in the constructor, in this order:
 * inflate and size the layout, bind the adapter and title, then attach click and touch handlers to
 * the button. The button only forwards to combineTableListener.sure() and does not dismiss the
 * dialog, so the caller decides when to close it.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.CombineTableAdapter;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class CombineTableDialog extends Dialog {
    private Context mContext;
    /**
     * The constructor replaces this with the caller's list reference, which is handed to the
     * adapter as is.
     */
    private ArrayList<TablesInfo> combineTableList = new ArrayList<>();//合并的餐台列表
    private TextView tv_title;
    private ListView lv_table_combine;
    private CombineTableAdapter combineTableAdapter;
    private RelativeLayout rl_login_button;
    private boolean isSelect = false;
    private int height;
    private boolean isUseTableCombine;//是否使用并单

    public CombineTableDialog(Context context, ArrayList<TablesInfo> combineTableList, int height, boolean isSelect, boolean isUseTableCombine) {
        super(context, R.style.TableStateDialog);
        this.mContext = context;
        this.combineTableList = combineTableList;
        this.height = height;
        this.isSelect = isSelect;
        this.isUseTableCombine = isUseTableCombine;
        // Each step needs the views found in initView. Any exception is only logged, so the dialog
        // still exists but may lack its adapter or handlers.
        try {
            initView();
            initData();
            clickListener();
            touchListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_combine_table, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);//设置弹框显示在屏幕的位置
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);//去掉背景阴影
        }
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        lv_table_combine = (ListView) view.findViewById(R.id.lv_table_combine);
        rl_login_button = (RelativeLayout) view.findViewById(R.id.rl_login_button);
        // Looked up through the dialog rather than view, which works because setContentView has
        // already run; its width is then set to the screen width in pixels.
        LinearLayout ll_table_combine = (LinearLayout) findViewById(R.id.ll_table_combine);
        ViewGroup.LayoutParams linearParams = ll_table_combine.getLayoutParams();
        linearParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        linearParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    }

    private void initData() {
        combineTableAdapter = new CombineTableAdapter(mContext, combineTableList, isUseTableCombine);
        lv_table_combine.setAdapter(combineTableAdapter);
        // True gives the bill-table title and false gives the combine-table title; the list and
        // adapter are the same either way.
        if (isSelect) {
            tv_title.setText(mContext.getString(R.string.select_bill_table_no));
        } else {
            tv_title.setText(mContext.getString(R.string.select_combine_table_no));
        }
    }

    private void clickListener() {
        rl_login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (combineTableListener != null) {
                    combineTableListener.sure();
                }
            }
        });
    }

    private void touchListener() {
        // The shared touch listener from ApplicationExt sits on the same button as the click
        // listener.
        rl_login_button.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * Public field the caller sets before the user taps; while it is null, confirm does nothing.
     */
    public CombineTableListener combineTableListener = null;

    public interface CombineTableListener {
        /**
         * 确定按钮点击
         */
        void sure();
    }
}
