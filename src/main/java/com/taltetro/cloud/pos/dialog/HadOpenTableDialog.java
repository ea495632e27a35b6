/*
 * Shows a bottom sheet for one table with its name, seat count and current guests, plus either the
 * free-table actions or a list of the table's open bills. Everything is built in the constructor,
 * so the views exist before show(). For a table in use, bills are read through DbSQLite and turned
 * into HadOpenTableInfo rows that include the sold quantity per bill. These rows go to
 * HadOpenTableUseAdapter together with this dialog and the listener. If no bill can be found, a
 * ConfirmDialog offers to clean the table through OpenTableSelectListener.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.adapter.HadOpenTableUseAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.HadOpenTableInfo;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class HadOpenTableDialog extends Dialog implements View.OnClickListener{
	private Context mContext;
	private TablesInfo tablesInfo;
	private HadOpenTableUseAdapter hadOpenTableUseAdapter;
	/**
	 * 0 means a free table; any other value is treated as in use.
	 */
	private int tableStatus;
	//点菜，转台，清台等操作回调
	public OpenTableSelectListener openTableListener=null;
	
	private TextView tv_table_name,tv_people_num,tv_people_input;
	//点菜，转台，清台等操作
	private RelativeLayout rl_order_dishes,rl_table_change,rl_table_clean;
	//空闲台，使用台显示
	private LinearLayout ll_table_un_use,ll_table_use;
	private ListView lv_table_use;
	
	public HadOpenTableDialog(Context context, TablesInfo tablesInfo, int tableStatus, OpenTableSelectListener listener) {
		super(context,R.style.TableStateDialog);
		this.mContext=context;
		this.tablesInfo = tablesInfo;
		this.tableStatus = tableStatus;
		this.openTableListener = listener;
		// A failure while building is only printed; the dialog can still be shown with whatever
		// views were filled.
		try {
			initView();
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void initView(){
		@SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_table_open, null);
		setContentView(view);
		this.setCanceledOnTouchOutside(true);
		// getWindow can be null, so the bottom gravity and the cleared dim flag are applied only
		// when a window exists.
		if (getWindow() != null) {
			getWindow().setGravity(Gravity.BOTTOM);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		LinearLayout ll_table_had_open = (LinearLayout)findViewById(R.id.ll_table_had_open);
		ViewGroup.LayoutParams lp_rl_select_table = ll_table_had_open.getLayoutParams();
		// Width is the full display width in pixels, so the sheet spans the screen along the
		// bottom.
		lp_rl_select_table.width =  mContext.getResources().getDisplayMetrics().widthPixels;
		lp_rl_select_table.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    
		tv_table_name=(TextView) view.findViewById(R.id.tv_table_name);
		tv_people_num=(TextView) view.findViewById(R.id.tv_people_num);
		tv_people_input=(TextView) view.findViewById(R.id.tv_people_input);
		rl_order_dishes=(RelativeLayout) view.findViewById(R.id.rl_order_dishes);
		rl_table_change=(RelativeLayout) view.findViewById(R.id.rl_table_change);
		rl_table_clean=(RelativeLayout) view.findViewById(R.id.rl_table_clean);
		ll_table_un_use=(LinearLayout) view.findViewById(R.id.ll_table_un_use);
		ll_table_use=(LinearLayout) view.findViewById(R.id.ll_table_use);
		lv_table_use=(ListView) view.findViewById(R.id.lv_table_use);

		// Only these three free-table buttons are handled by onClick below.
		rl_order_dishes.setOnClickListener(this);
		rl_table_change.setOnClickListener(this);
		rl_table_clean.setOnClickListener(this);
	}

	private void initData(){
		tv_table_name.setText(tablesInfo.Name);
		tv_people_num.setText(String.valueOf(tablesInfo.Seats));
		tv_people_input.setText(String.valueOf(tablesInfo.CurrentSeats));
		// Status 0 shows only the free-table panel and skips all database reads.
		if (tableStatus == 0) {
			ll_table_use.setVisibility(View.GONE);
			ll_table_un_use.setVisibility(View.VISIBLE);
		} else {
			ll_table_un_use.setVisibility(View.GONE);
			ll_table_use.setVisibility(View.VISIBLE);
			ArrayList<BillInfo> billList = new ArrayList<>();
			ArrayList<HadOpenTableInfo> hadOpenList = new ArrayList<>();
			try {
				// A non-zero MainTableId means the table belongs to a group. Bills are looked up
				// under the group's main table rather than under this one.
				if(tablesInfo.MainTableId != 0){
					ArrayList<TablesInfo> tablesList = new ArrayList<>();
					// Passing 0 and the main id fills tablesList with the tables found for that
					// main id.
					DbSQLite.getTablesByIdOrMainId(0,tablesInfo.MainTableId,tablesList);
					if(tablesList.size() > 0) {
						for(TablesInfo table : tablesList) {
							// Only the main table, whose Id equals its MainTableId, is used for
							// the bill lookup, with its name as card number. Each row still shows
							// this table's name and seats.
							if(table.Id == table.MainTableId) {
								DbSQLite.getBillInfoByCardNo(billList, table.Name);
								if(billList.size() > 0) {
									for (int i = 0; i < billList.size(); i++) {
										HadOpenTableInfo hadOpenTableInfo = new HadOpenTableInfo();
										hadOpenTableInfo.billNo = billList.get(i).BillNo;
										hadOpenTableInfo.custNum = billList.get(i).custNum;
										hadOpenTableInfo.capcityNum = tablesInfo.Seats;
										hadOpenTableInfo.openDate = billList.get(i).billDate;
										hadOpenTableInfo.saleMoney = billList.get(i).SaleMoney;
										hadOpenTableInfo.tableName = tablesInfo.Name;
										// foodNum needs a separate query per bill, so n bills cost
										// n extra reads.
										hadOpenTableInfo.foodNum = DbSQLite.getSaleQtyByBillNo(billList.get(i).BillNo);
										hadOpenList.add(hadOpenTableInfo);
									}
								}
							}
						}
					} else {//主桌数据错误，或上面没有小桌
						// An empty group means the table data cannot be resolved, so the user is
						// asked whether to clean the table. The prompt is 76% by 30% of the
						// screen, e.g. 1080 x 1920 gives 820 x 576.
						int dialog_width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.76);
						int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.30);
						final ConfirmDialog confirmDialog = new ConfirmDialog(mContext,dialog_width,height,R.style.BottomDialog,"桌位数据错误，是否立即清台?");
						confirmDialog.show();
						confirmDialog.sureListener = new ConfirmDialog.SureListener() {
							@Override
							public void sure() {
								// Confirming calls cleanTable; this dialog itself stays open.
								if(openTableListener != null){
									openTableListener.cleanTable(tablesInfo);
								}
							}
						};
					}
				} else {
					// A table outside any group has its bills looked up by its own name.
					DbSQLite.getBillInfoByCardNo(billList,tablesInfo.Name);
					if(billList.size() > 0){
						for (int i = 0; i < billList.size(); i++) {
							HadOpenTableInfo hadOpenTableInfo = new HadOpenTableInfo();
							hadOpenTableInfo.billNo = billList.get(i).BillNo;
							hadOpenTableInfo.custNum = billList.get(i).custNum;
							hadOpenTableInfo.capcityNum = tablesInfo.Seats;
							hadOpenTableInfo.openDate = billList.get(i).billDate;
							hadOpenTableInfo.saleMoney = billList.get(i).SaleMoney;
							hadOpenTableInfo.tableName = tablesInfo.Name;
							hadOpenTableInfo.foodNum = DbSQLite.getSaleQtyByBillNo(billList.get(i).BillNo);
							hadOpenList.add(hadOpenTableInfo);
						}
					} else {//桌台没有查到账单
						// A table in use with no bill is handled as bad data, with the same
						// clean-table prompt as above.
						int dialog_width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.76);
						int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.30);
						final ConfirmDialog confirmDialog = new ConfirmDialog(mContext,dialog_width,height,R.style.BottomDialog,"桌位数据错误，是否立即清台?");
						confirmDialog.show();
						confirmDialog.sureListener = new ConfirmDialog.SureListener() {
							@Override
							public void sure() {
								if(openTableListener != null){
									openTableListener.cleanTable(tablesInfo);
								}
							}
						};
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The adapter is set even when the list is empty or a read failed, so the panel then
			// shows an empty list.
			hadOpenTableUseAdapter = new HadOpenTableUseAdapter(mContext,this,tablesInfo,hadOpenList,openTableListener);
			lv_table_use.setAdapter(hadOpenTableUseAdapter);
		}
	}
	
	//点菜，转台，清台接口
	public interface OpenTableSelectListener {
		/**
		 * This class itself calls only orderDishes, freeChangeTable and cleanTable; the other
		 * callbacks are not called here.
		 */
		void orderDishes(TablesInfo tabInfo);
		void freeChangeTable(TablesInfo tabInfo);
		void cleanTable(TablesInfo tabInfo);
		void checkTable(String mCardNo);
		void settleTable(String mCardNo);
		void useChangeTable(TablesInfo tablesInfo,String billNo);
		void addFood(String billNo,TablesInfo tablesInfo);
		void combineTable(TablesInfo tabInfo);
	}

	@Override
    public void onClick(View v) {
		// Each action reports to the listener first and then closes the dialog, so the listener
		// runs while the sheet is still showing.
		switch(v.getId()){
		case R.id.rl_order_dishes://点菜
			if(openTableListener!=null){
				openTableListener.orderDishes(tablesInfo);
			}
			windowDismiss();
			break;
		case R.id.rl_table_change://转台
			if(openTableListener!=null){
				openTableListener.freeChangeTable(tablesInfo);
			}
			windowDismiss();
			break;
		case R.id.rl_table_clean://清台
			if(openTableListener!=null){
				openTableListener.cleanTable(tablesInfo);
			}
			windowDismiss();
			break;
		}
	}
	/**
	 * Guards dismiss so a second close does nothing.
	 */
	private void windowDismiss(){
		if(isShowing()){
			dismiss();
		}
	}
}
