/*
 * Lists the open bills on one table inside a HadOpenTableDialog. Each row shows table name, bill
 * number, open time, capacity, guest count, ordered quantity and amount, plus five action areas:
 * check, add food, settle, change table and combine. Each action calls the matching listener
 * method with the row's bill number and/or the table given to the constructor, then dismisses the
 * dialog if it is showing. With a null listener, a tap only closes the dialog.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.dialog.HadOpenTableDialog;
import com.taltetro.cloud.pos.entity.HadOpenTableInfo;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class HadOpenTableUseAdapter extends BaseAdapter {

    /**
     * This initial empty list is always replaced by the constructor argument.
     */
    private ArrayList<HadOpenTableInfo> hadOpenList=new ArrayList<>();
    private Context context;
    private HadOpenTableDialog.OpenTableSelectListener openListener;
    /**
     * This one table is shared by every row and passed to the add food, change table and combine
     * callbacks.
     */
    private TablesInfo tablesInfo;
    private HadOpenTableDialog hadOpenTableWindow;

    public HadOpenTableUseAdapter(Context context, HadOpenTableDialog hadOpenTableWindow,
                                  TablesInfo tableInfo, ArrayList<HadOpenTableInfo>
            hadOpenTableInfoArrayList, HadOpenTableDialog.OpenTableSelectListener listener) {
        super();
        this.context=context;
        this.tablesInfo=tableInfo;
        this.hadOpenList=hadOpenTableInfoArrayList;
        this.openListener=listener;
        this.hadOpenTableWindow=hadOpenTableWindow;
    }

    @Override
    public int getCount() {
        return hadOpenList.size() ;
    }

    @Override
    public Object getItem(int position) {
        return hadOpenList.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HadOpenTableInfo hadOpenTableInfo = hadOpenList.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_table_had_open,null);
            // 桌位名称
            viewHolder.tableName = (TextView)convertView.findViewById(R.id.tv_table_name);
            // 单号
            viewHolder.billNo = (TextView)convertView.findViewById(R.id.tv_bill_no);
            // 开台时间
            viewHolder.openDate = (TextView)convertView.findViewById(R.id.tv_time);
            //可容纳人数
            viewHolder.capcityNum = (TextView)convertView.findViewById(R.id.tv_people_num);
            // 输入人数
            viewHolder.custNum = (TextView)convertView.findViewById(R.id.tv_people_input);
            // 点菜数
            viewHolder.foodNum =(TextView) convertView.findViewById(R.id.tv_food_qty);
            // 消费金额
            viewHolder.saleMoney = (TextView)convertView.findViewById(R.id.tv_food_money);
            viewHolder.rl_check=(RelativeLayout)convertView.findViewById(R.id.rl_check);
            viewHolder.rl_add_fish=(RelativeLayout)convertView.findViewById(R.id.rl_add_fish);
            viewHolder.rl_settle=(RelativeLayout)convertView.findViewById(R.id.rl_settle);
            viewHolder.rl_table_change=(RelativeLayout)convertView.findViewById(R.id.rl_table_change);
            viewHolder.rl_table_combine=(RelativeLayout)convertView.findViewById(R.id.rl_table_combine);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Binding runs inside a try, so an exception is printed and the row is returned partly
        // bound.
        try {
            viewHolder.tableName.setText(hadOpenTableInfo.tableName);
            viewHolder.billNo.setText(String.valueOf(hadOpenTableInfo.billNo));
            viewHolder.capcityNum.setText(String.valueOf(hadOpenTableInfo.capcityNum));
            viewHolder.openDate.setText(hadOpenTableInfo.openDate);
            viewHolder.custNum.setText(String.valueOf(hadOpenTableInfo.custNum));
            viewHolder.foodNum.setText(ExtFunc.CutLastZero(hadOpenTableInfo.foodNum));
            viewHolder.saleMoney.setText(ExtFunc.CutLastZero(hadOpenTableInfo.saleMoney));
            // Listeners are reassigned on every bind and capture this row's hadOpenTableInfo, so a
            // recycled row acts on the bill it now shows.
            viewHolder.rl_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(openListener!=null){
                        // Checking the bill passes only the bill number.
                        openListener.checkTable(hadOpenTableInfo.billNo);
                    }
                    windowDismiss();
                }
            });
            viewHolder.rl_add_fish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(openListener!=null){
                        // Adding food passes the bill number together with the dialog's table.
                        openListener.addFood(hadOpenTableInfo.billNo,tablesInfo);
                    }
                    windowDismiss();
                }
            });
            viewHolder.rl_settle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(openListener!=null){
                        openListener.settleTable(hadOpenTableInfo.billNo);
                    }
                    windowDismiss();
                }
            });
            viewHolder.rl_table_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(openListener!=null){
                        // Changing the table passes the table first and the bill number second.
                        openListener.useChangeTable(tablesInfo,hadOpenTableInfo.billNo);
                    }
                    windowDismiss();
                }
            });
            viewHolder.rl_table_combine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(openListener!=null){
                        // Combining passes only the table, not the row's bill number.
                        openListener.combineTable(tablesInfo);
                    }
                    windowDismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
    /**
     * The dialog is dismissed only if it exists and is still showing, so a null dialog is skipped
     * and an already closed one is not dismissed again.
     */
    private void windowDismiss(){
        if(hadOpenTableWindow!=null&&hadOpenTableWindow.isShowing()){
            hadOpenTableWindow.dismiss();
        }
    }
    class ViewHolder {
        /**
         * 桌位名称
         */
        TextView tableName;
        /**
         * 单号
         */
        TextView billNo;
        /**
         * 开台时间
         */
        TextView openDate;
        /**
         * 可容纳人数
         */
        TextView capcityNum;
        /**
         * 输入人数
         */
        TextView custNum;
        /**
         * 点菜数
         */
        TextView foodNum;
        /**
         * 消费金额
         */
        TextView saleMoney;

        RelativeLayout rl_check;
        RelativeLayout rl_add_fish;
        RelativeLayout rl_table_change;
        RelativeLayout rl_table_combine;
        RelativeLayout rl_settle;
    }
}
