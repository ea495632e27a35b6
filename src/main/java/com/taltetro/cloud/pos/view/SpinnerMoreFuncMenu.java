/*
 * Drop-down popup that lists a fixed array of strings in a list 130dp wide. Tapping a row passes
 * that row's text and position to the listener given at construction. Everything is wired in the
 * constructor, and the popup does not dismiss itself after a selection.
 */
package com.taltetro.cloud.pos.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

/**
 * 更多功能菜单
 */
public class SpinnerMoreFuncMenu extends PopupWindow {

	private Context context;

	private OnSelectItemListener mSelectItemListener = null;

	/**
	 * 点击条目时回调该条目的文字及其位置
	 */
	@SuppressLint("NewApi")
	public SpinnerMoreFuncMenu(Context mContext, final String[] items,
							   OnSelectItemListener onSelectItemListener) {
		super(mContext);
		context = mContext;
		mSelectItemListener = onSelectItemListener;
		View v = LayoutInflater.from(context).inflate(
				R.layout.morefun_spinner, null);
		ListView lv = (ListView) v.findViewById(R.id.lvItem);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mContext, R.layout.adapter_morefun_spinner, items);
		lv.setAdapter(adapter);
		setContentView(v);
		setWidth(ExtFunc.dip2px(context, 130));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable lets the popup and the list inside it take key focus while shown.
		setFocusable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// With a null listener a tap does nothing. arg2 is the row position and indexes
				// items directly, because the adapter shows that same array.
				if (mSelectItemListener != null) {
					mSelectItemListener.onSelectItem(items[arg2], arg2);
				}
			}
		});
	}

	public interface OnSelectItemListener {
		public void onSelectItem(String str, int id);
	}
}
