/*
 * Feeds a list view with one row per return record, showing its date, operator code, quantity,
 * amount and reason. The adapter keeps the list reference passed to its constructor, and count,
 * item and row lookups all read that same list. getView inflates adapter_return_bill only when no
 * recycled view is offered. It caches the row's TextViews in a ViewHolder stored as the view's
 * tag, so later calls only rebind text.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.ReturnBillInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class ReturnInfoAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The constructor replaces this initial empty list, so a null argument makes getCount and
     * getView throw.
     */
    private ArrayList<ReturnBillInfo> returnBillInfos = new ArrayList<ReturnBillInfo>();

    public ReturnInfoAdapter(Context context,
                             ArrayList<ReturnBillInfo> returnBillInfos) {
        this.mContext = context;
        this.returnBillInfos = returnBillInfos;
    }

    @Override
    public int getCount() {
        return returnBillInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return returnBillInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position and not the record
        // when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder;
        final ReturnBillInfo returnBillInfo = returnBillInfos.get(position);
        int height = UIUtils.dipToPx(mContext, 80);
        // Only a null convertView gets a fresh inflation. A recycled view must carry the
        // ViewHolder tag set below, which holds for every row this adapter creates.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_return_bill, null);

            viewHolder.tv_return_date = (TextView) convertView
                    .findViewById(R.id.tv_return_date);
            viewHolder.tv_oper_code = (TextView) convertView
                    .findViewById(R.id.tv_oper_code);
            viewHolder.tv_return_qty = (TextView) convertView
                    .findViewById(R.id.tv_return_qty);
            viewHolder.tv_return_money = (TextView) convertView
                    .findViewById(R.id.tv_return_money);
            viewHolder.tv_return_reason = (TextView) convertView
                    .findViewById(R.id.tv_return_reason);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A null entry skips binding, so a recycled row keeps the text it last showed.
        if (returnBillInfo != null) {
            viewHolder.tv_return_date.setText(returnBillInfo.OperDate);
            viewHolder.tv_oper_code.setText(returnBillInfo.OperatorCode);;
            // Quantity and amount are shown without sign: a Qty of -2 is passed to
            // ExtFunc.CutLastZero as 2.
            viewHolder.tv_return_qty.setText(ExtFunc.CutLastZero
                    (Math.abs(returnBillInfo.Qty)));
            viewHolder.tv_return_money.setText(ExtFunc.CutLastZero
                    (Math.abs(returnBillInfo.Amt)));
            // An empty reason and the literal text "null" both show 无. Every path sets the text,
            // so a recycled row never keeps an old reason.
            if (!TextUtils.isEmpty(returnBillInfo.Reason) && !"null".equals(returnBillInfo.Reason)) {
                viewHolder.tv_return_reason.setText(returnBillInfo.Reason);
            }else{
                viewHolder.tv_return_reason.setText("无");
            }
        }
        return convertView;
    }

    /**
     * Caches the five row TextViews so each bind avoids repeated findViewById lookups.
     */
    class ViewHolder {
        TextView tv_return_date;
        TextView tv_oper_code;
        TextView tv_return_qty;
        TextView tv_return_money;
        TextView tv_return_reason;
    }

}
