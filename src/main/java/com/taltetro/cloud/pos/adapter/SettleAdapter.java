/*
 * Shows the bill list (账单), one row per BillInfo with bill number, time, operator code, sale money
 * and a return marker. The count, item and id methods treat a null list as empty, so the list view
 * never asks getView for a row in that case. Rows are recycled through a ViewHolder kept in the
 * view's tag, and every bind resets the return marker's visibility.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * 账单列表
 */
public class SettleAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * This may be null. The count, item and id methods guard against that, while getView relies on
     * getCount having returned 0.
     */
    private ArrayList<BillInfo> billList;

    public SettleAdapter(Context context, ArrayList<BillInfo> billInfoList) {
        this.mContext = context;
        this.billList = billInfoList;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, which keeps getView from indexing into it.
        return billList == null ? 0 : billList.size();
    }

    @Override
    public Object getItem(int position) {
        return billList == null ? null : billList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, and it is 0 when there is no list.
        return billList == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        BillInfo billInfo = billList.get(position);
        // 70 dp, converted to pixels, becomes the row's minimum height, set only on first
        // inflation.
        int height = UIUtils.dipToPx(mContext, 70);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_settle, null);
            convertView.setMinimumHeight(height);
            viewHolder.tv_bill_no = (TextView) convertView.findViewById(R.id.tv_bill_no);
            viewHolder.tv_time_text = (TextView) convertView.findViewById(R.id.tv_time_text);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tv_waiter = (TextView) convertView.findViewById(R.id.tv_waiter);
            viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            viewHolder.iv_return = (ImageView) convertView.findViewById(R.id.iv_return);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tv_bill_no.setText(billInfo.BillNo);
        viewHolder.tv_time.setText(billInfo.OperDate);
        viewHolder.tv_waiter.setText(billInfo.OperatorCode);
        // Unlike the return list, the sale money keeps its sign before ExtFunc.CutLastZero formats
        // it.
        viewHolder.tv_money.setText(ExtFunc.CutLastZero(billInfo.SaleMoney));

        // Only a saleStatus of 1 shows the return icon; any other value hides it. The explicit
        // hide matters because a recycled row may still have the icon visible.
        if (billInfo.saleStatus == 1) {
            viewHolder.iv_return.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_return.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the row views looked up once at inflation; the comments name each field's role.
     */
    class ViewHolder {
        TextView tv_bill_no;        //账单号
        TextView tv_time_text;      //下单时间文字
        TextView tv_time;           //下单时间
        TextView tv_waiter;         //服务员/操作员
        TextView tv_money;          //金额
        ImageView iv_return;          //是否退货

    }

}
