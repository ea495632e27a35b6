/*
 * Dialog that asks for a weight for one of three actions on a weighed dish: re-entering the
 * weight, returning it, or giving it away. operType selects the title texts in initData and also
 * decides the check on confirm. On confirm the typed value is parsed and rounded, returns and
 * gifts larger than the dish weight qty are refused, and the value is passed to weightListener
 * before the dialog closes.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

/**
 * 称重菜品赠送、退菜、重新输入
 */
public class WeightFoodOperDialog extends  Dialog {
    private Context mContext;
    private int mWidth, mHeight;
    //1重新输入 2退菜 3赠送
    private int operType;
    //数量，原始数量
    private double qty;
    private TextView tv_edit_title, tv_title_sub;
    private EditText et_weight;
    private RelativeLayout rl_ok;
    public  WeightListener weightListener;
    public WeightFoodOperDialog(Context context, int width, int height, int operType, double qty) {
        super(context);
        this.weightListener = null;
        this.mContext = context;
        mWidth = width;
        mHeight = height;
        this.operType = operType;
        // Rounded with the same ExtFunc.round(…, 2) call that getInputQty applies, so the
        // comparison on confirm uses equally rounded values.
        this.qty = ExtFunc.round(qty,2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_weight_food_oper);
        this.setCanceledOnTouchOutside(true);
        LinearLayout ll_dialog_weight_food_oper = findViewById(R.id.ll_dialog_weight_food_oper);
        ViewGroup.LayoutParams lp2 = ll_dialog_weight_food_oper.getLayoutParams();
        lp2.width = mWidth;
        // Both the width and the height passed to the constructor are applied to the root layout.
        lp2.height = mHeight;
        ll_dialog_weight_food_oper.setLayoutParams(lp2);
        initView();
        initData();
    }

    private void initView() {
        tv_edit_title = findViewById(R.id.tv_edit_title);
        tv_title_sub = findViewById(R.id.tv_title_sub);
        et_weight = findViewById(R.id.et_weight);
        rl_ok = findViewById(R.id.rl_ok);
    }
    private void initData() {
        // Any operType other than 1, 2 or 3 leaves the titles as the layout defines them.
        if (operType == 1) {//重新输入
            tv_edit_title.setText(mContext.getResources().getString(R.string.add_food));
            tv_title_sub.setText(mContext.getResources().getString(R.string.input_add_qty));
        } else if (operType == 2) {
            tv_edit_title.setText(mContext.getResources().getString(R.string.dec_food));
            tv_title_sub.setText(mContext.getResources().getString(R.string.input_dec_qty));
        } else if (operType == 3) {
            tv_edit_title.setText(mContext.getResources().getString(R.string.send));
            tv_title_sub.setText(mContext.getResources().getString(R.string.input_send_qty));
        }
        rl_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric input becomes 0, which passes the check below and is still
                // reported to the listener.
                double inputQty = getInputQty();
                // Only types 2 and 3 are capped at the dish weight; type 1 passes any value
                // through.
                if(inputQty > qty) {
                    if(operType == 2) {
                        Toast.makeText(mContext,"退菜重量不能大于菜品重量",Toast.LENGTH_SHORT).show();
                        return;
                    } else if(operType == 3) {
                        Toast.makeText(mContext,"赠送重量不能大于菜品重量",Toast.LENGTH_SHORT).show();
                        return;

                    }
                }
                if(weightListener != null) {
                    weightListener.select(inputQty);
                }
                if(isShowing()) {
                    dismiss();
                }
            }
        });
    }

    /**
     * The local qty shadows the field of the same name, so the dish weight is not changed here.
     */
    private double getInputQty() {
        double qty = 0;
        try {
            qty= Double.valueOf(et_weight.getText().toString().trim());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            qty = 0;
        }
        return ExtFunc.round(qty,2);
    }

    public interface WeightListener {
        //inputQty 输入的数量
        public void select(double inputQty);
    }
}
