/*
 * Binds TablesInfo records to table cells in a RecyclerView, choosing status text, background,
 * text colours and whether money and minutes show, from Status, OpenDate and isSelect. For
 * occupied and waiting-to-clean tables it queries DbSQLite during binding. Merged tables look up
 * bills and sale money through their main table. A bill flagged IsPrintAdvancePayBill "Y" switches
 * the cell to the pre-settle look. getDuration turns OpenDate into minutes open. The adapter is
 * the click listener of every cell: it reads the position stored in the cell's tag and forwards it
 * to the registered OnItemClickListener.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TableItemAdapter extends RecyclerView.Adapter<TableItemAdapter.ViewHolder> implements View.OnClickListener {
    private LayoutInflater mInflater;
    /**
     * The constructor keeps the caller's list itself, not a copy.
     */
    private ArrayList<TablesInfo> tablesInfoList = new ArrayList<>();
    private Context context;
    /**
     * Stays null until setOnItemClickListener is called; clicks are ignored until then.
     */
    private OnItemClickListener mOnItemClickListener = null;

    public TableItemAdapter(Context context, ArrayList<TablesInfo> tableList) {
        this.context = context;
        tablesInfoList = tableList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_table, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // A single listener, the adapter, serves every cell; it relies on onBindViewHolder storing
        // the position in the tag.
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TablesInfo tablesInfo = tablesInfoList.get(position);
        holder.tv_number_use.setText(String.valueOf(tablesInfo.CurrentSeats));
        holder.tv_number_total.setText(String.valueOf(tablesInfo.Seats));
        holder.tv_table_name.setText(tablesInfo.Name);

        // Branches are tried in order: Status 1 with no OpenDate (opened, no order yet), Status 1
        // with an OpenDate (in use or pre-settle), Status 2 (waiting to be cleaned), then
        // isSelect, then free. isSelect is therefore consulted only when Status is neither 1 nor
        // 2, or when Status is 1 and no branch matched.
        if (tablesInfo.Status == 1 && (TextUtils.isEmpty(tablesInfo.OpenDate) || "null".equals(tablesInfo.OpenDate) || tablesInfo.OpenDate == null)) { //开台状态，没有订单
            holder.tv_table_status.setText(context.getResources().getString(R.string.had_open));
            holder.tv_money_symbol.setVisibility(View.GONE);
            holder.tv_money.setVisibility(View.GONE);
            holder.tv_minute_text.setVisibility(View.GONE);
            holder.tv_minute.setVisibility(View.GONE);
            holder.rl_item_table.setBackgroundResource(R.drawable.table_open_bg);

            holder.tv_number_use.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
            holder.tv_slash.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
            holder.tv_number_total.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
            holder.tv_people.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
            holder.tv_table_name.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
            holder.tv_table_status.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
        } else if (tablesInfo.Status == 1 && !TextUtils.isEmpty(tablesInfo.OpenDate) && !"null".equals(tablesInfo.OpenDate) && tablesInfo.OpenDate != null) {
            ArrayList<BillInfo> billList = new ArrayList<>();
            boolean isPreSettle = false;
            ArrayList<TablesInfo> tablesByIdOrMainId = new ArrayList<>();
            // For a table merged into another, getTablesByIdOrMainId is called with the main table
            // id first and 0 second, filling tablesByIdOrMainId; a failure is only printed and
            // leaves the list empty.
            if (tablesInfo.MainTableId != 0) { //并台子属于主台
                try {
                    DbSQLite.getTablesByIdOrMainId((int) tablesInfo.MainTableId, 0, tablesByIdOrMainId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // When that lookup found rows, bills are fetched by the first row's Name;
                // otherwise by this table's own Name.
                if (tablesByIdOrMainId.size() > 0) { //本台是并台
                    DbSQLite.getBillInfoByCardNo(billList, tablesByIdOrMainId.get(0).Name);
                } else {
                    DbSQLite.getBillInfoByCardNo(billList, tablesInfo.Name);
                }

                if (billList.size() > 0) {
                    // Any bill printed as an advance bill selects the pre-settle look; the loop
                    // does not stop, so later matches set the same values again.
                    for (BillInfo info : billList) {
                        if ("Y".equals(info.IsPrintAdvancePayBill)) { //打印了预结单
                            isPreSettle = true;
                            holder.tv_table_status.setText(context.getResources().getString(R.string.pre_settle));
                            holder.tv_money_symbol.setVisibility(View.VISIBLE);
                            holder.tv_money.setVisibility(View.VISIBLE);
                            holder.tv_minute_text.setVisibility(View.VISIBLE);
                            holder.tv_minute.setVisibility(View.VISIBLE);
                            holder.rl_item_table.setBackgroundResource(R.drawable.table_advance_bg);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When no bill was flagged, or the lookup threw, the cell falls back to the in-use
            // look.
            if (!isPreSettle) {
                holder.tv_table_status.setText(context.getResources().getString(R.string.use));
                holder.tv_money_symbol.setVisibility(View.VISIBLE);
                holder.tv_money.setVisibility(View.VISIBLE);
                holder.tv_minute_text.setVisibility(View.VISIBLE);
                holder.tv_minute.setVisibility(View.VISIBLE);
                holder.rl_item_table.setBackgroundResource(R.drawable.table_use_bg);
            }

            holder.tv_number_use.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_minute.setText(getDuration(tablesInfo.OpenDate));
            holder.tv_slash.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_number_total.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_people.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_table_name.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_table_status.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));

            holder.tv_money_symbol.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_money.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_minute_text.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_minute.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            // The money is cleared before the lookup, so a recycled cell shows nothing rather than
            // an old amount if the query or parse fails.
            holder.tv_money.setText("");
            try {
                // For a merged table the group is fetched with 0 first and MainTableId second.
                // Only the row whose MainTableId equals its own Id gives its money, so every table
                // in the group shows that row's total.
                if (tablesInfo.MainTableId != 0) {//并台子
                    ArrayList<TablesInfo> tablesList = new ArrayList<>();
                    DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
                    for (TablesInfo tablesInfo1 : tablesList) {
                        if (tablesInfo1.MainTableId == tablesInfo1.Id) {
                            // The first element from getSaleMoneyByCardNo is parsed as a double. A
                            // parse failure or an empty result is caught below and leaves the
                            // money text empty.
                            double money = Double.valueOf(DbSQLite.getSaleMoneyByCardNo(tablesInfo1.Name)[0]);
                            holder.tv_money.setText(ExtFunc.CutLastZero(money));
                        }
                    }
                } else {
                    // The first element returned by getSaleMoneyByCardNo is parsed as a double; a
                    // parse failure or an empty result is caught below and leaves the money text
                    // empty.
                    double money = Double.valueOf(DbSQLite.getSaleMoneyByCardNo(tablesInfo.Name)[0]);
                    holder.tv_money.setText(ExtFunc.CutLastZero(money));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (tablesInfo.Status == 2) {
            // Waiting-to-clean tables show the same money and minutes as in-use ones, counted from
            // OpenDate, with their own background.
            holder.tv_table_status.setText(context.getResources().getString(R.string.wait_clean));
            holder.tv_money_symbol.setVisibility(View.VISIBLE);
            holder.tv_money.setVisibility(View.VISIBLE);
            holder.tv_minute_text.setVisibility(View.VISIBLE);
            holder.tv_minute.setVisibility(View.VISIBLE);
            holder.rl_item_table.setBackgroundResource(R.drawable.table_clean_bg);

            holder.tv_number_use.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_minute.setText(getDuration(tablesInfo.OpenDate));
            holder.tv_slash.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_number_total.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_people.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_table_name.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_table_status.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));

            holder.tv_money_symbol.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_money.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_minute_text.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_minute.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_money.setText("");
            try {
                if (tablesInfo.MainTableId != 0) {//并台子
                    ArrayList<TablesInfo> tablesList = new ArrayList<>();
                    DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
                    for (TablesInfo tablesInfo1 : tablesList) {
                        // Same rule as in the in-use branch: only the row whose MainTableId equals
                        // its Id supplies the group's money.
                        if (tablesInfo1.MainTableId == tablesInfo1.Id) {
                            double money = Double.valueOf(DbSQLite.getSaleMoneyByCardNo(tablesInfo1.Name)[0]);
                            // The result of CutLastZero goes through String.valueOf before being
                            // shown.
                            String value = String.valueOf(ExtFunc.CutLastZero(money));
                            holder.tv_money.setText(value);
                        }
                    }
                } else {
                    double money = Double.valueOf(DbSQLite.getSaleMoneyByCardNo(tablesInfo.Name)[0]);
                    String value = String.valueOf(ExtFunc.CutLastZero(money));
                    holder.tv_money.setText(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (tablesInfo.isSelect) {//选中的台子
            // A selected table still reads as free, but takes the in-use background and white text
            // so the selection stands out.
            holder.tv_table_status.setText(context.getResources().getString(R.string.free));
            holder.tv_money_symbol.setVisibility(View.GONE);
            holder.tv_money.setVisibility(View.GONE);
            holder.tv_minute_text.setVisibility(View.GONE);
            holder.tv_minute.setVisibility(View.GONE);
            holder.rl_item_table.setBackgroundResource(R.drawable.table_use_bg);

            holder.tv_number_use.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_slash.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_number_total.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_people.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_table_name.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.tv_table_status.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        } else { //空闲
            // Free tables hide money and minutes and use dark text on the free background.
            holder.tv_table_status.setText(context.getResources().getString(R.string.free));
            holder.tv_money_symbol.setVisibility(View.GONE);
            holder.tv_money.setVisibility(View.GONE);
            holder.tv_minute_text.setVisibility(View.GONE);
            holder.tv_minute.setVisibility(View.GONE);
            holder.rl_item_table.setBackgroundResource(R.drawable.table_free_bg);

            holder.tv_number_use.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
            holder.tv_slash.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
            holder.tv_number_total.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
            holder.tv_people.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
            holder.tv_table_name.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
            holder.tv_table_status.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        }
        // Stored on every bind so that onClick can read the current position from a recycled cell.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return tablesInfoList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_number_use, tv_slash, tv_number_total, tv_people, tv_table_name, tv_table_status, tv_money_symbol, tv_money
                , tv_minute_text, tv_minute;
        /**
         * iv_mobile_bill is looked up but is not changed anywhere in onBindViewHolder.
         */
        ImageView iv_mobile_bill;
        RelativeLayout rl_item_table;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_number_use = itemView.findViewById(R.id.tv_number_use);
            tv_slash = itemView.findViewById(R.id.tv_slash);
            tv_number_total = itemView.findViewById(R.id.tv_number_total);
            tv_people = itemView.findViewById(R.id.tv_people);
            tv_table_name = itemView.findViewById(R.id.tv_table_name);
            tv_table_status = itemView.findViewById(R.id.tv_table_status);
            tv_money_symbol = itemView.findViewById(R.id.tv_money_symbol);
            tv_money = itemView.findViewById(R.id.tv_money);
            tv_minute_text = itemView.findViewById(R.id.tv_minute_text);
            tv_minute = itemView.findViewById(R.id.tv_minute);
            iv_mobile_bill = itemView.findViewById(R.id.iv_mobile_bill);
            rl_item_table = itemView.findViewById(R.id.rl_item_table);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in onBindViewHolder; it is unboxed to give the clicked
        // position.
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    /**
     * Minutes since the table was opened, rounded up. The dash format is tried first and the slash
     * format only if that fails. If neither parses, openDateTime stays 0. Example: 620000 ms ago
     * gives 620000 / 60 = 10333 in long division, then / 1000f = 10.333, and ceil makes it 11.
     */
    private String getDuration(String openTime) {
        StringBuffer stringBuffer = new StringBuffer();
        SimpleDateFormat eno = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
        SimpleDateFormat cn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        long openDateTime = 0;
        try {
            openDateTime = cn.parse(openTime).getTime();
        } catch (ParseException e) {
            if (openDateTime == 0) {
                try {
                    openDateTime = eno.parse(openTime).getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // The first division is integer division on the long, and only the division by 1000f is
        // floating point, so the ceil rounds up any part of a started minute.
        long onTime = (long) Math.ceil((System.currentTimeMillis() - openDateTime) / 60 / 1000f);
        stringBuffer.append(onTime);
        return stringBuffer.toString();
    }

    //点击
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }


}
