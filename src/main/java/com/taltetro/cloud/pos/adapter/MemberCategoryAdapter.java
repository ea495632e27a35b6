/*
 * Shows each category's Name in one TextView. The list is held by reference, and rows are reused
 * through a holder kept in the view's tag.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.MemberCategory;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * Read-only list of member category names; clicks are handled by MemberCategoryDialog.
 */
public class MemberCategoryAdapter extends BaseAdapter {
    /**
     * May be null; getCount then reports 0, so getView is never asked for a row.
     */
    private ArrayList<MemberCategory> list;
    private Context mContext;

    public MemberCategoryAdapter(Context mContext, ArrayList<MemberCategory> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions throw from ArrayList.get rather than returning null.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHoder hoder;
        if (v == null) {
            hoder = new ViewHoder();
            // Inflated without a parent, so the root layout parameters of item_member_category are
            // not applied.
            v = LayoutInflater.from(mContext).inflate(R.layout.item_member_category, null);
            hoder.tvName = (TextView) v.findViewById(R.id.tv_member_category_name);
            v.setTag(hoder);
        } else {
            // A recycled row keeps its holder; only the text below is replaced.
            hoder = (ViewHoder) v.getTag();
        }
        MemberCategory category = list.get(position);
        hoder.tvName.setText(category.Name);
        return v;
    }

    class ViewHoder {
        TextView tvName;
    }
}
