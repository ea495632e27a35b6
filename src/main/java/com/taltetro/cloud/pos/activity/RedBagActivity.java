/*
 * Shows the red packets passed in the launching intent under "list", lets the user toggle each
 * one, and on confirm returns the list plus the total of the chosen amounts. The activity, its
 * adapter and the per-row click listener all share the one listRedbag list. The row listener flips
 * each entry's isChoose flag, getView redraws the check mark from that flag, and check() reads the
 * flags to build the sum. The result goes back with setResult and the screen closes.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.RedBag;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.Serializable;
import java.util.List;

public class RedBagActivity extends BaseActivity implements View.OnClickListener {
	
	private ListView lvRedbag;
	private Context mContext;
	
	/**
	 * The adapter reads these objects and the row listeners change their isChoose flags in place,
	 * so check() sees every toggle without any copying.
	 */
	private List<RedBag> listRedbag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redbag);
		initView();
	}

	private void initView(){
		mContext = this;
		findViewById(R.id.ll_back).setOnClickListener(this);
		
		listRedbag = (List<RedBag>) getIntent().getExtras().getSerializable("list");
		// When the list is empty, the llRedbag container is never made visible and neither the
		// adapter nor the confirm button is wired, so only the back control works.
		if(listRedbag.size() != 0){
			findViewById(R.id.llRedbag).setVisibility(View.VISIBLE);
			lvRedbag = (ListView) findViewById(R.id.lvRedbag);
			
			//初始化ListView数据
			ListView listView=(ListView) findViewById(R.id.lvRedbag);
			RedbagAdapter adapter = new RedbagAdapter();
			listView.setAdapter(adapter);
			findViewById(R.id.tvSure).setOnClickListener(this);
			TextView tvRedbagNum = (TextView) findViewById(R.id.tvRedbagNum);
			// With three entries this reads "你有3个红包可以使用".
			tvRedbagNum.setText(String.format("你有%d%s%s",listRedbag.size(),"个","红包可以使用"));
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back:
			finish();
			break;
		case R.id.tvSure:
			check();
			break;
		}
		
	}
	
	/**
	 * 点击确定，检验选中的项
	 */
	private void check(){
		// Only chosen entries count: with amounts 5 and 10 and only the second chosen, sum is 10.
		int sum = 0;
		for(int i = 0;i < listRedbag.size();i++){
			if(listRedbag.get(i).isChoose){
				sum += listRedbag.get(i).amount;
			}
		}
		
		Intent intent = new Intent();
		
		Bundle b=new Bundle();
		// The whole list goes back, unchosen entries included, so the caller can read each
		// isChoose flag alongside the sum.
		b.putSerializable("list", (Serializable) listRedbag);
		b.putInt("sum", sum);

		//用intent将这个bundle传回
        intent.putExtras(b);
		
		// Result code 0x19 is returned instead of RESULT_OK, so the caller must match this exact
		// code.
		setResult(0x19, intent);
		finish();
	} 
	
	private class RedbagAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listRedbag == null?0:listRedbag.size();
		}

		@Override
		public Object getItem(int arg0) {
			return listRedbag==null?null:listRedbag.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHoder hoder = null;
			
			// A holder is created once per inflated row and kept as the view's tag, so recycled
			// rows reuse it.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_redbag, null);
				hoder = new ViewHoder();
				convertView.setTag(hoder);
			}else{
				hoder = (ViewHoder) convertView.getTag();
			}
			
			RedBag redbag = listRedbag.get(position);
			
			// The views are looked up again on every bind, even for recycled rows, so the holder
			// always points at this row view's children.
			hoder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			hoder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			hoder.tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
			hoder.ll =  (LinearLayout) convertView.findViewById(R.id.ll);
			hoder.ivChoose = (ImageView) convertView.findViewById(R.id.ivChoose);

			hoder.tvName.setText(redbag.name);
			hoder.tvAmount.setText("¥"+redbag.amount);
			// A date stored as the literal text "null" is shown as permanent validity.
			if(redbag.date.equals("null")){
				hoder.tvDate.setText("有效期： 永久");
			}else{
				hoder.tvDate.setText("有效期： "+redbag.date);
			}
					
			// The visibility is set from the flag on every bind, because a recycled view still
			// carries the previous row's check mark.
			if(redbag.isChoose){
				hoder.ivChoose.setVisibility(View.VISIBLE);
			}else{
				hoder.ivChoose.setVisibility(View.GONE);
			}
			
			// Each bind attaches a new listener bound to this row's position and check-mark view.
			hoder.ll.setOnClickListener(new MyOnclickListenner(hoder.ivChoose,position));
			
			return convertView;
		}
		
		class ViewHoder{
			TextView tvName;
			TextView tvDate;
			TextView tvAmount;
			
			LinearLayout ll;
			ImageView ivChoose;
		}
		
		class MyOnclickListenner implements View.OnClickListener{
			private ImageView ivChoose;
			private int postion;

			public MyOnclickListenner(ImageView ivChoose,int postion) {
				super();
				this.ivChoose = ivChoose;
				this.postion = postion;
			}

			@Override
			public void onClick(View v) {
				
				RedBag bag = listRedbag.get(postion);
				// The toggle branches on the image's visibility rather than on isChoose. The two
				// agree because getView sets the visibility from the flag.
				if(ivChoose.getVisibility()==View.VISIBLE){
					bag.isChoose=false;
					ivChoose.setVisibility(View.GONE);
				}else{
					bag.isChoose=true;
					ivChoose.setVisibility(View.VISIBLE);
				}
			}
			
		}
		
	}
		
	
	
}
