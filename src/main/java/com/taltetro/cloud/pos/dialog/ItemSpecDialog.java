/*
 * Lets the user choose a spec for one dish and shows the price with that spec's surcharge. Specs
 * for itemId are read into specItemList and shown in a grid through ItemSpecAdapter, with the
 * first one preselected. specPrice and specName hold the current choice. Confirm hands
 * SpecSelectListener the dish, the base price plus surcharge, the spec name and the view given at
 * construction, then closes.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.adapter.ItemSpecAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ItemSpecDialog extends Dialog {
	private String specName="";//规格名称
	private double specPrice=0; //当前选择规格加钱
	private Activity activity;
	private int mHeight,mWidth;
	/**
	 * Supplied by the caller and returned as given in onSelect.
	 */
	private View view;
	/**
	 * Base price from model.SalePrice; grid clicks add and then subtract the surcharge, so it is
	 * the base again between clicks.
	 */
	private double salePrice;
	private ItemSpecAdapter itemSpecAdapter;
	private ArrayList<SpecItemDisplay> specItemList = new ArrayList<>();
	private long itemId;
	private Item model; //菜品信息
	
	private GridView specItemGridView;		//所有规格
	private RelativeLayout rl_select;
	private TextView tv_money_value,tv_food_name;
	
	//选择规格完成回调接口
	public SpecSelectListener specSelectListener=null;
	
	public ItemSpecDialog(Activity activity,int mWidth,int mHeight,Item model,long itemId,View view) {
		super(activity);
		this.activity=activity;
		this.mHeight=mHeight;
		this.mWidth=mWidth;
		this.itemId=itemId;
		this.salePrice=model.SalePrice;
		this.view=view;
		this.model=model;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.spec_dialog);
		this.setCanceledOnTouchOutside(true);
		RelativeLayout rl_dialog=(RelativeLayout) findViewById(R.id.rl_dialog_spec);
		ViewGroup.LayoutParams lp_specdialog=rl_dialog.getLayoutParams(); 
		lp_specdialog.width=mWidth;
		lp_specdialog.height=mHeight;
		rl_dialog.setLayoutParams(lp_specdialog);
		// initView must come first, because initData and both listeners use the fields it fills.
		initView();
		initData();
		
		//选择规格
		specItemGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(specItemList.size()>=0){
					itemSpecAdapter.changeSelected(position);
					// Example: a base of 20 with a spec of 3.5 shows 23.5; then picking a spec of
					// 0 shows 20 again.
					specPrice=Double.valueOf(specItemList.get(position).specPrice);
					specName=specItemList.get(position).specName;
					salePrice+=specPrice;
					tv_money_value.setText(String.valueOf(ExtFunc.round(salePrice,2)));
					salePrice-=specPrice;
				}
			}
		});
		
		rl_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ButtonUtil.isFastDoubleClick drops a quick second press, so onSelect is not sent
				// twice.
				if(!ButtonUtil.isFastDoubleClick()){//防止重复点击
					if(specSelectListener!=null){
						// The price sent is recomputed from model.SalePrice rather than read from
						// the displayed text.
						double originalPrice=model.SalePrice+specPrice;
						specSelectListener.onSelect(model,originalPrice,specName,view);
					}
					if(isShowing()){dismiss();}
				}
			}
		});
	}
	
	//初始化组件
	private void initView(){
		specItemGridView=(GridView) findViewById(R.id.gridViewSpecItemDisplay);
		rl_select=(RelativeLayout) findViewById(R.id.rl_select);
		tv_money_value=(TextView) findViewById(R.id.tv_money_value);
		tv_food_name=(TextView) findViewById(R.id.tv_food_name);
	}
	
	@SuppressLint("SetTextI18n")
	private void initData(){
		// Shows the base price first; it is replaced below when at least one spec exists.
		tv_money_value.setText(String.valueOf(ExtFunc.round(salePrice,2)));
		tv_food_name.setText(model.ItemName);//选择规格菜品名称
		try {
			// A query failure is only printed. The list stays empty, the base price remains on
			// screen and confirm is disabled.
			DbSQLite.queryItemSpec(specItemList,itemId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Confirm can only be clicked when at least one spec was loaded.
		rl_select.setEnabled(specItemList.size() > 0);
		if (specItemList.size()>0) {
			// The first spec is the default, so confirming without any grid click still sends its
			// name and surcharge.
			tv_money_value.setText(String.valueOf(ExtFunc.round((salePrice + Double.valueOf(specItemList.get(0).specPrice)),2)));
			specPrice=Double.valueOf(specItemList.get(0).specPrice);
			specName=specItemList.get(0).specName;
		} 
		specItemGridView.setFocusable(false);  
		itemSpecAdapter=new ItemSpecAdapter(activity,specItemList);
		specItemGridView.setAdapter(itemSpecAdapter);
	}
	
	//选择商品完成回调接口
	public interface SpecSelectListener {
		public void onSelect(Item model, double salePrice, String specName, View view);
	}
}
