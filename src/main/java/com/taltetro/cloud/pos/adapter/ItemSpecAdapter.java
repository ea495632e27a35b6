/*
 * Lists an item's specification choices, each with a name and a price prefixed by the money
 * symbol, and highlights exactly one row. The highlighted index is held in mSelect. It starts at
 * 0, so the first spec is marked before any choice is made, and it changes only through
 * changeSelected, which redraws the list.
 */
package com.taltetro.cloud.pos.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class ItemSpecAdapter extends BaseAdapter {

    /**
     * Index of the highlighted row; it is not checked against the list size.
     */
    private int mSelect = 0;

    private Activity activity;
    private ArrayList<SpecItemDisplay> specItemList;

    public ItemSpecAdapter(Activity activity, ArrayList<SpecItemDisplay> specItemList) {
        this.activity = activity;
        this.specItemList = specItemList;
    }

    /**
     * Does nothing when that position is already selected, which avoids a needless
     * notifyDataSetChanged. Otherwise every visible row is rebound and recoloured.
     */
    public void changeSelected(int position) { //刷新方法
        if (position != mSelect) {
            mSelect = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return specItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return specItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Context context = activity;
        ViewHolder holder;

        // A row is inflated only when no recycled view is given; otherwise the holder stored in
        // the tag is reused.
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_spec, null);

            holder = new ViewHolder();
            holder.specName = (TextView) view.findViewById(R.id.tv_spec_name);
            holder.specPrice = (TextView) view.findViewById(R.id.tv_spec_price);
            holder.ll_spec_item = (RelativeLayout) view.findViewById(R.id.ll_spec_item);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.specName.setText(specItemList.get(position).specName);

        // The price is converted with Double.valueOf and passed through ExtFunc.CutLastZero, and
        // then the localized money_symbol string is put in front of it.
        String price = ExtFunc.CutLastZero(Double.valueOf(specItemList.get(position).specPrice));
        price = context.getResources().getString(R.string.money_symbol) + price;
        holder.specPrice.setText(price);

        // Both branches set the colours and background because a recycled row keeps its previous
        // state.
        if (mSelect == position) {
            holder.specName.setTextColor(ContextCompat.getColor(activity, R.color.colorOrange));
            holder.specPrice.setTextColor(ContextCompat.getColor(activity, R.color.colorOrange));
            holder.ll_spec_item.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_spec_item_select));
        } else {
            holder.specName.setTextColor(ContextCompat.getColor(activity, R.color.colorGray2));
            holder.specPrice.setTextColor(ContextCompat.getColor(activity, R.color.colorGray2));
            holder.ll_spec_item.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_spec_item_unselect));
        }

        return view;
    }

    class ViewHolder {
        TextView specName;
        TextView specPrice;
        RelativeLayout ll_spec_item;
    }

}
