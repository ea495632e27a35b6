/*
 * Lists the tables picked for a combine, with each row showing a 1-based ordinal, the table name
 * and the seat count. Each row also has a remove control. Tapping it removes every entry with that
 * row's Id from the list and refreshes, so the ordinals renumber. When the combine flag is set,
 * the first row is protected and a toast is shown instead. The list is the caller's own reference,
 * so removals are visible to whoever passed it in.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CombineTableAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This initial empty list is always replaced by the constructor argument.
     */
    private ArrayList<TablesInfo> combineTableList = new ArrayList<>();
    /**
     * When this is true, position 0 counts as the initial table and cannot be removed.
     */
    private boolean isUseTableCombine;

    public CombineTableAdapter(Context context, ArrayList<TablesInfo> list, boolean inUse) {
        mContext = context;
        combineTableList = list;
        isUseTableCombine = inUse;
    }

    @Override
    public int getCount() {
        return combineTableList.size();
    }

    @Override
    public Object getItem(int position) {
        return combineTableList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final TablesInfo tablesInfo = combineTableList.get(position);
            // 50dp is converted to pixels on each call, but it is only applied as the minimum
            // height of newly inflated rows.
            int itemHeight = UIUtils.dipToPx(mContext, 50);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_table_combine, null);
                convertView.setMinimumHeight(itemHeight);
                viewHolder.tv_row_no = (TextView) convertView.findViewById(R.id.tv_row_no);
                viewHolder.tv_table_name = (TextView) convertView.findViewById(R.id.tv_table_name);
                viewHolder.tv_table_people_no = (TextView) convertView.findViewById(R.id.tv_table_people_no);
                viewHolder.tv_dec = (TextView) convertView.findViewById(R.id.tv_dec);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Ordinals are 1-based, so position 0 shows "1.".
            viewHolder.tv_row_no.setText((position + 1) + ".");
            viewHolder.tv_table_name.setText(tablesInfo.Name);
            viewHolder.tv_table_people_no.setText(tablesInfo.Seats + "人");

            // A new listener is set on every bind, replacing the one from a recycled row, so it
            // acts on the current position and table.
            viewHolder.tv_dec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUseTableCombine && position == 0) {
                        Toast.makeText(mContext, "初始桌位不允许删除!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removing inside a for-each loop would throw. It also removes every
                        // entry sharing the Id, not just the first one.
                        Iterator iterator = combineTableList.iterator();
                        while (iterator.hasNext()) {
                            TablesInfo tableInfo = (TablesInfo) iterator.next();
                            if (tableInfo.Id == tablesInfo.Id) {
                                iterator.remove();
                            }
                        }
                        // Refreshing redraws the rows, so later rows move up and their ordinals
                        // drop by one.
                        notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while binding are printed and not rethrown, and the row is returned as it
            // stands.
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_row_no;
        TextView tv_table_name;
        TextView tv_table_people_no;
        TextView tv_dec;
    }
}
