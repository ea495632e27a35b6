/*
 * An empty view group that obtains its labels_view attributes only to recycle them at once. Its
 * onLayout places no children, so any children added to it get no position.
 */
package com.taltetro.cloud.pos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.taltetro.cloud.rpos.mobile.R;

public class SpecItemLabelsView extends ViewGroup{
	
	private Context mContext; 

	public SpecItemLabelsView(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public SpecItemLabelsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		getAttrs(context, attrs);
	}

	public SpecItemLabelsView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.mContext = context;
		getAttrs(context, attrs);
	}
	
	private void getAttrs(Context context, AttributeSet attrs){
		if(attrs != null){
			// The typed array is released without any value being read from it, so attributes set
			// in XML have no effect here.
			context.obtainStyledAttributes(attrs, R.styleable.labels_view).recycle();
	
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}

	

	

}
