/*
 * Read-only list of Branch entries, each row showing the branch name and its years followed by
 * "年", with inflated rows reused through a ViewHolder in the tag.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.Branch;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;

public class BranchCAdapter extends BaseAdapter {
    private List<Branch> list;
    private Context mContext;
    /**
     * Stores the caller's list without copying; a null list is allowed and gives an empty list
     * view.
     */
    public BranchCAdapter(List<Branch> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never called for it.
        return list == null ? 0:list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null:list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int postion, View v, ViewGroup parent) {
        ViewHoder hoder;
        if (v == null){
            hoder = new ViewHoder();
            v = LayoutInflater.from(mContext).inflate(R.layout.adapter_branchc,null);
            hoder.tvName = (TextView) v.findViewById(R.id.tvName);
            hoder.tvYears = (TextView) v.findViewById(R.id.tvYears);
            v.setTag(hoder);
        }
        else {
            hoder = (ViewHoder) v.getTag();
        }
        // The Branch is fetched afresh on each bind, so edits to the list show after a rebind.
        Branch branch = list.get(postion);
        hoder.tvName.setText(branch.name);
        // Integer concatenation, for example years 3 displays as "3年".
        hoder.tvYears.setText(branch.years +"年");
        return v;
    }

    class ViewHoder{
        TextView tvName;
        TextView tvYears;
    }
}
