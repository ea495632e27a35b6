/*
 * Supplies one list row per bill in the list given to the constructor, reusing inflated rows
 * through a holder stored in each row's tag. For each row it looks up the bill's CardNo as a table
 * name in the local database and, when that table belongs to a merged group, shows the names of
 * all tables in the group. It also fills the bill type label, date, operator code and amount.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class UnSettleAdapter extends BaseAdapter {

	private ArrayList<BillInfo> billList = new ArrayList<BillInfo>();
	private Context mContext;

	public UnSettleAdapter(Context context, ArrayList<BillInfo> billList){
		this.mContext = context;
		// The caller's list is kept by reference, so later changes to it show up after the adapter
		// is told the data changed.
		this.billList = billList;
	}

	@Override
	public int getCount() {

		return billList.size();
	}

	@Override
	public Object getItem(int position) {

		return billList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Row ids are just positions, so they change whenever bills are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemHeight = UIUtils.dipToPx(mContext, 70);

		BillInfo billItem = billList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The row is inflated without a parent, and the minimum height set next keeps each row
			// at least 70 dp tall.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_settle_not, null);
			convertView.setMinimumHeight(itemHeight); //set minimum row height
			holder.tv_table_name =  convertView.findViewById(R.id.tv_table_name);
			holder.tv_table =  convertView.findViewById(R.id.tv_table);
			holder.tv_time_text =  convertView.findViewById(R.id.tv_time_text);
			holder.tv_time =  convertView.findViewById(R.id.tv_time);
			holder.tv_waiter =  convertView.findViewById(R.id.tv_waiter);
			holder.tv_money =  convertView.findViewById(R.id.tv_money);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//加载合台桌信息
		ArrayList<TablesInfo> tablesList = new ArrayList<>();
		try {
			// The lookup is skipped when CardNo is null or is the literal text "null".
			if (billItem.CardNo != null && !"null".equals(billItem.CardNo)) {
				TablesInfo tables = DbSQLite.getTablesByTableName(billItem.CardNo);
				// A nonzero MainTableId marks a merged table; the query then fills tablesList in
				// place, passing 0 as the id and the main table id.
				if (tables.MainTableId != 0) {//合台单

					//查询主台Id下所有合台桌
					DbSQLite.getTablesByIdOrMainId(0, tables.MainTableId, tablesList);
				}
			}
		} catch (Exception e) {
			// Any lookup failure is only printed, and the row falls back to showing CardNo alone.
			e.printStackTrace();
		}

		// Names are joined only for two or more tables: tables A and B give "A B " with a trailing
		// space, while a single table still shows CardNo.
		if (tablesList.size() > 1) {
			StringBuilder text = new StringBuilder();
			for (TablesInfo tableInfo : tablesList) {
				text.append(tableInfo.Name).append(" ");
			}
			holder.tv_table_name.setText(text);
		} else {
			holder.tv_table_name.setText(billItem.CardNo);
		}

		// Bill types are compared by their values, and any type other than TABLE gets the shop
		// sign label.
		if(billItem.billType.getValue() == PosEnumBillType.TABLE.getValue()) {
			holder.tv_table.setText(mContext.getResources().getString(R.string.table));
		} else {
			holder.tv_table.setText(mContext.getResources().getString(R.string.shop_sign));
		}
		holder.tv_time.setText(billItem.billDate);
		holder.tv_waiter.setText(billItem.OperatorCode);
		holder.tv_money.setText(ExtFunc.CutLastZero(billItem.SaleMoney));

		// This log runs on every bind, so it repeats each time a row scrolls into view.
		Log.v("UnSettleBillDetail", "BillNo=" + billItem.BillNo + ", cardNo=" + billItem.CardNo + ", billDate = "+ billItem.billDate +
				", operatorCode = " + billItem.OperatorCode + ", money = " + billItem.SaleMoney);

		return convertView;
	}


	/**
	 * Holds the row's text views so that findViewById runs only once per inflated row.
	 */
	class ViewHolder {
		private TextView tv_table_name;
		private TextView tv_table;
		private TextView tv_time_text;
		private TextView tv_time;
		private TextView tv_waiter;
		private TextView tv_money;
	}
}
