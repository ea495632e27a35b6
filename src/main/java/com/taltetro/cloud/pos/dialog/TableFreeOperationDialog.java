/*
 * Offers two actions for a table, opening it or combining it, in a full-width panel at the bottom
 * of the screen that does not dim what lies behind. All setup happens in the constructor. initView
 * loads the layout and finds the views, then initData fills in the table name and seat count. The
 * TablesInfo must therefore be non-null at construction. The dialog itself listens for clicks on
 * both action rows, and each row closes the dialog before calling the matching method on the
 * public listener, if one is set.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

public class TableFreeOperationDialog extends Dialog implements View.OnClickListener {

    private Context mContext = null;
    private TextView tv_table_name;
    private TextView tv_people_num;
    private TablesInfo tablesInfo;

    public TableFreeListener tableFreeListener = null;

    public TableFreeOperationDialog(Context context, TablesInfo tablesInfo) {
        super(context, R.style.MyDialog);
        mContext = context;
        this.tablesInfo = tablesInfo;
        initView();
        initData();
    }

    private void initView(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.table_free_operation, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        if (getWindow()!=null){
            getWindow().setGravity(Gravity.BOTTOM);
            // Clearing FLAG_DIM_BEHIND keeps the screen behind the panel at full brightness.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        LinearLayout ll_table_free = (LinearLayout) findViewById(R.id.ll_table_free);
        ViewGroup.LayoutParams layoutParams = ll_table_free.getLayoutParams();
        // Gives the panel the full display width in pixels and lets its height follow the content.
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        view.findViewById(R.id.ll_table_open).setOnClickListener(this);
        view.findViewById(R.id.ll_table_combine).setOnClickListener(this);
        tv_table_name = (TextView) view.findViewById(R.id.tv_table_name);
        tv_people_num = (TextView) view.findViewById(R.id.tv_people_num);
    }
    private void initData(){
        tv_table_name.setText(tablesInfo.Name);
        tv_people_num.setText(String.valueOf(tablesInfo.Seats));
    }
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Only the two action rows are registered with this listener; any other id falls through
        // with no effect.
        switch (id)
        {
            case R.id.ll_table_open:
                // The dialog is dismissed first, so the listener is called with the dialog already
                // closed.
                windowDismiss();
                if (tableFreeListener!=null){
                    tableFreeListener.openTable();
                }
                break;
            case R.id.ll_table_combine:
                windowDismiss();
                if (tableFreeListener!= null){
                    tableFreeListener.combineTable();
                }
                break;
        }
    }
    private void windowDismiss(){
        if (isShowing())
            dismiss();
    }
    /**
     * Implemented by the caller to act on the chosen table action.
     */
    public interface TableFreeListener {
        void openTable();
        void combineTable();
    }
}
