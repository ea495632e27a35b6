/*
 * Lets the user pick a quantity of a dish to add or to return, then reports it through
 * FoodEditListener. The constructor stores the size, the mode and the ordered quantity. onCreate
 * sizes the root layout, sets the title texts for the mode and wires the buttons. The count lives
 * only as text in tv_num_send: each button reads it back through getSendNum, changes it and writes
 * it again. Confirm passes that number to the listener before dismissing.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.rpos.mobile.R;

@SuppressLint("InflateParams")
public class FoodEditDialog extends Dialog {
	//选择添菜回调接口
	public FoodEditListener foodEditListener=null;
	private Context context;
	private int mWidth,mHeight;
	private boolean isAdd;
	private int qty;
	
	private TextView tv_edit_title,tv_title_sub,tv_num_send;
	private ImageView iv_dec,iv_add;
	private RelativeLayout rl_cancel,rl_sure;
	
	public FoodEditDialog(Context context,int mWidth,int mHeight,boolean isAdd,double qty) {
		super(context);
		this.context=context;
		this.mWidth=mWidth;
		this.mHeight=mHeight;
		this.isAdd=isAdd;
		// The double quantity is truncated, so 2.7 ordered becomes a limit of 2 in return mode.
		this.qty=(int)qty;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_food_edit);
		this.setCanceledOnTouchOutside(true);
		
		LinearLayout ll_send_dialog=(LinearLayout) findViewById(R.id.ll_send_dialog);
		// Forces the root layout to the caller's pixel size in place of the size from the layout
		// file.
		ViewGroup.LayoutParams lp_loading=ll_send_dialog.getLayoutParams(); 
		lp_loading.width=mWidth;
		lp_loading.height=mHeight;
		ll_send_dialog.setLayoutParams(lp_loading);
		
		// initView must run before initData and the listeners, which all use the fields it fills.
		initView();
		initData();
		clickListener();
		touchListener();
	}
	
	private void initView(){
		iv_dec=(ImageView) findViewById(R.id.iv_dec);
		iv_add=(ImageView) findViewById(R.id.iv_add);
		tv_edit_title=(TextView) findViewById(R.id.tv_edit_title);
		tv_title_sub=(TextView) findViewById(R.id.tv_title_sub);
		tv_num_send=(TextView) findViewById(R.id.tv_num_send);
		rl_cancel=(RelativeLayout) findViewById(R.id.rl_cancel);
		rl_sure=(RelativeLayout) findViewById(R.id.rl_sure);
	}
	
	@SuppressLint("SetTextI18n")
	private void initData(){
		if (isAdd) {
			tv_edit_title.setText(context.getResources().getString(R.string.add_food));
			tv_title_sub.setText(context.getResources().getString(R.string.select_add_qty));
		} else {
			tv_edit_title.setText(context.getResources().getString(R.string.dec_food));
			tv_title_sub.setText(context.getResources().getString(R.string.select_dec_qty));
		}
	}
	
	private void clickListener(){
		
		rl_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isShowing()){
					dismiss();
				}
			}
		});
		
		rl_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read before dismiss; with no listener the chosen count is dropped.
				if(foodEditListener!=null){
					int num=getSendNum();
					foodEditListener.send(num);
				}
				if(isShowing()){
					dismiss();
				}
			}
		});
		
		iv_dec.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				int num=getSendNum();
				// This button never takes the count below 1; at 1 a click does nothing.
				if (num>1) {
					num--;
					tv_num_send.setText(String.valueOf(num));
				}
			}
		});
		
		iv_add.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {	
				int num=getSendNum();
				// Adding has no upper limit. Returning stops at the ordered quantity: with qty 3
				// the count goes 1, 2, 3 and a fourth press shows the toast.
				if (isAdd){
					num++;
					tv_num_send.setText(String.valueOf(num));
				} else {
					if(num<qty){
						num++;
						tv_num_send.setText(String.valueOf(num));
					}else {
						Toast.makeText(context, "退菜数量不能大于商品数量", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	private void touchListener(){
		
	}

	/**
	 * Empty or non-numeric text is caught and gives 0. Minus then does nothing, and plus makes it
	 * 1 when adding, or when returning with qty of at least 1.
	 */
	private int getSendNum(){
		int num=0;
		try {
			num = Integer.parseInt(tv_num_send.getText().toString().trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return num;
	}
	
	//选择商品完成接口
	public interface FoodEditListener {
		public void send(int qty);
	}
}
