package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * Strip of the tables chosen for combining, one tile with the table name each. Like
 * TableItemAdapter, the adapter is the click listener of every tile and reports the position
 * stored in the tile's tag.
 */
public class TableSelectAdapter extends RecyclerView.Adapter<TableSelectAdapter.ViewHolder> implements View.OnClickListener {
    private LayoutInflater mInflater;
    private ArrayList<TablesInfo> tablesInfoList;
    private OnItemClickListener mOnItemClickListener = null;

    /**
     * The list is kept by reference, so the caller's changes show after notifyDataSetChanged.
     */
    public TableSelectAdapter(Context context, ArrayList<TablesInfo> tableList) {
        tablesInfoList = tableList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_table_select, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tv_table_name.setText(tablesInfoList.get(position).Name);
        // onClick reads this tag; it is set on every bind so a recycled view reports its new
        // position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return tablesInfoList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_table_name;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_table_name = itemView.findViewById(R.id.tv_table_select_name);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    //点击
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Passing null stops click reports.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
