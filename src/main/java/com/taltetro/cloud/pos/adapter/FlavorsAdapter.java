/*
 * Shows flavor options as tiles, each with a name and a price. The Selected flag of each Flavors
 * picks a highlighted or plain background and text colors. The adapter only reads Selected, so a
 * tile's look changes only when the flag is changed elsewhere and the view is rebound. Views are
 * recycled through a holder kept in the view tag.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;

public class FlavorsAdapter extends BaseAdapter {

    private List<Flavors> flavors;
    private Context mContext;

    public FlavorsAdapter(Context context,List<Flavors> flavors) {
        this.mContext=context;
        this.flavors=flavors;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so no rows are requested and getView never reads the
        // list.
        return flavors == null ? 0 : flavors.size();
    }

    @Override
    public Object getItem(int position) {
        return flavors==null ? 0:flavors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return flavors==null ?0:position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 70dp is converted to pixels and applied as the minimum height only when a row is
        // inflated.
        int itemHeight = UIUtils.dipToPx(mContext, 70);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_flavors, null);
            convertView.setMinimumHeight(itemHeight);
            viewHolder = new ViewHolder();
            viewHolder.ll_flavors = (LinearLayout) convertView.findViewById(R.id.ll_flavors);
            viewHolder.tv_flavors_name = (TextView) convertView.findViewById(R.id.tv_flavors_name);
            viewHolder.tv_flavors_money = (TextView) convertView.findViewById(R.id.tv_flavors_money);
            // The currency symbol view comes from R.id.tv_money_symbol in the flavor layout.
            viewHolder.tv_flavors_symbol = (TextView) convertView.findViewById(R.id.tv_money_symbol);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Flavors mFlavors=flavors.get(position);
        viewHolder.tv_flavors_name.setText(mFlavors.Name);
        viewHolder.tv_flavors_money.setText(String.valueOf(mFlavors.price));
        //口味是否选中
        if (mFlavors.Selected){
            viewHolder.ll_flavors.setBackgroundResource(R.drawable.shape_flavors_bg_sel);
            viewHolder.tv_flavors_name.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite));
            viewHolder.tv_flavors_money.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite));
            viewHolder.tv_flavors_symbol.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite));
        }else{
            viewHolder.ll_flavors.setBackgroundResource(R.drawable.shape_flavors_bg_unsel);
            viewHolder.tv_flavors_name.setTextColor(ContextCompat.getColor(mContext,R.color.colorBlackLogin));
            // Unselected tiles show the price and its symbol in red, and the name in the dark
            // login text color.
            viewHolder.tv_flavors_money.setTextColor(ContextCompat.getColor(mContext,R.color.colorRed2));
            viewHolder.tv_flavors_symbol.setTextColor(ContextCompat.getColor(mContext,R.color.colorRed2));
        }

        return convertView;
    }

    private class ViewHolder {
        LinearLayout ll_flavors;
        TextView tv_flavors_name;
        TextView tv_flavors_money;
        TextView tv_flavors_symbol;
    }
}
