/*
 * Shows a list of plain strings with one row highlighted. The highlighted row has an orange
 * background, white text and a visible check image; the other rows are white with dark text. The
 * highlighted index is mSelect, which starts at 0 and changes through changeSelected, which
 * redraws the list.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class PosContentAdapter extends BaseAdapter {

    private ArrayList<String> posContent = new ArrayList<>();
    /**
     * Index of the highlighted row; its starting value of 0 marks the first row by default.
     */
    private int mSelect = 0;
    private Context mContext;

    public PosContentAdapter(Context context, ArrayList<String> content){
        posContent = content;
        mContext = context;
    }

    /**
     * Skips the refresh when the row already highlighted is chosen again.
     */
    public void changeSelected(int position) { //刷新方法
        if (position != mSelect) {
            mSelect = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return posContent.size();
    }

    @Override
    public Object getItem(int position) {
        return posContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        PosViewHolder posViewHolder;

        // A row is inflated only when no recycled view is passed; otherwise the holder in the tag
        // is reused.
        if(view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.item_content_pos,null);
            posViewHolder = new PosViewHolder();
            posViewHolder.posName = (TextView) view.findViewById(R.id.tv_name_pos);
            posViewHolder.posSelect = (ImageView) view.findViewById(R.id.iv_pos_select);

            view.setTag(posViewHolder);
        }else{
            posViewHolder = (PosViewHolder) view.getTag();
        }

        posViewHolder.posName.setText(posContent.get(position));
        posViewHolder.posSelect.setVisibility(View.GONE);
        // The background is set on the whole row view, and both branches set every property so a
        // recycled row does not keep the other state.
        if (mSelect == position) {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorOrange));
            posViewHolder.posName.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            posViewHolder.posSelect.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            posViewHolder.posName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            posViewHolder.posSelect.setVisibility(View.GONE);
        }

        return view;
    }

    private class PosViewHolder{
        private TextView posName;
        private ImageView posSelect;
    }
}
