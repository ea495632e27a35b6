/*
 * Lists the user's feedback entries from one request for page 0 with up to 1000 items, showing
 * title, time and a type label for each. A worker thread parses the response and hands a new list
 * to myMessageHandler, which assigns it to listTips on the main thread. TipsAdapter reads that
 * field on every call. Tapping a row opens its detail screen, the add button opens the
 * new-feedback screen, and either one returning result code 885 triggers a reload.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.Tips;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class TisListActivity extends BaseActivity implements View.OnClickListener {

	private ListView lvTips;
	private Context mContext;
	/**
	 * Replaced as a whole by the handler; the item click listener and TipsAdapter both index into
	 * whatever list it holds at that moment.
	 */
	private List<Tips> listTips = new ArrayList<>();
	private WaitDialog mWaitDialog = null;
	private CloudUtil mUtil;
	private TipsAdapter adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tipslist);
		mContext = this;
		mUtil = new CloudUtil(mContext);
		initView();
		getData();
	}

	private void getData() {
		showProgressBar("请稍等");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject param = putProtocol();
					JSONObject ob = new JSONObject();
					// A single page is requested, so only the first 1000 entries can ever be
					// shown.
					ob.put("PageIndex", 0);
					ob.put("PageSize", "1000");
					param.put("pageModel", ob);
					JSONObject response = HttpHelper.RequestWithReturn(
							mContext, "api/ClientSuggest/GetPageList", param,
							myMessageHandler, 1);
					if (response != null) {
						// A new list is built here and assigned on the UI thread. This works
						// because TipsAdapter reads the listTips field each time instead of
						// keeping its own copy.
						final List<Tips> newList = new ArrayList<>();
						// ObjectData holds JSON text that is parsed a second time; if it is
						// absent, optString gives "" and the parse throws, which ends up in the
						// 1001 dialog.
						JSONObject jsonPage = new JSONObject(response
								.optString("ObjectData"));
						JSONArray array = jsonPage.getJSONArray("PageList");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							Tips tips = new Tips();
							tips.branchId = object.optString("Id");
							tips.name = object.optString("Title");
							tips.time = ExtFunc.changeDate(object.optString("OperDate"));
							tips.SuggestType = object.optString("SuggestType");
							newList.add(tips);
						}
						myMessageHandler.sendMessage(myMessageHandler
								.obtainMessage(1000, newList));
					}
				} catch (JSONException e) {
					myMessageHandler.sendMessage(myMessageHandler
							.obtainMessage(1001, e.getMessage()));
				}
			}
		}).start();
	}

	private Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// The wait dialog is closed for every message before the code is checked.
			closeProgressBar();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
			case 1002:
				showMessageDialog(msg.obj.toString());
				break;
			case 1000:
				// The assignment happens on the main thread, so the adapter never sees the list
				// change during a layout pass.
				listTips = (List<Tips>) msg.obj;
				adapter.notifyDataSetChanged();
				break;

			}
		}
	};

	/**
	 * Each call creates a new dialog and overwrites the reference, so only the latest one can be
	 * closed.
	 */
	private synchronized void showProgressBar(final String message) {
		mWaitDialog = new WaitDialog(mContext);
		mWaitDialog.show();
		mWaitDialog.putMessage(message);
	}

	private synchronized void closeProgressBar() {
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

	/**
	 * Common session fields that start the request body.
	 */
	private JSONObject putProtocol() throws JSONException {
		JSONObject param = new JSONObject();
		param.put("AppName", mUtil.AppName());
		param.put("PKV", mUtil.PKV());
		param.put("TenantCode", mUtil.RequestTenantCode());
		param.put("SessionKey", mUtil.RequestSessionKey());
		return param;
	}

	public void showMessageDialog(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("意见反馈");
		builder.setMessage(message);
		builder.setPositiveButton(R.string.know,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
					}
				});
		builder.show();
	}

	private void initView() {
		lvTips = (ListView) findViewById(R.id.lvTips);
		findViewById(R.id.rl_back).setOnClickListener(this);
		adapter = new TipsAdapter();
		lvTips.setAdapter(adapter);
		lvTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1,
					final int arg2, final long arg3) {
				// The row position indexes listTips directly; the "id" and "sType" extras are what
				// the detail screen reads to load and post to that thread.
				Intent intent = new Intent();
				intent.putExtra("id", listTips.get(arg2).branchId);
				intent.putExtra("sType", listTips.get(arg2).SuggestType);
				intent.setClass(mContext, TipsDetailActivity.class);
				startActivityForResult(intent, 25);
			}
		});
		findViewById(R.id.rlAdd).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Request code 2; only the result code is checked when it returns.
				Intent intent = new Intent(mContext, AddTipsActivity.class);
				startActivityForResult(intent, 2);

			}
		});
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 885 reloads the list; the request code is not checked, so detail and
		// add screens are treated alike.
		if (resultCode == 885) {
			getData();
		}
	}

	public class TipsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The null guard returns zero rows; the handler's list is never null in this code.
			return listTips == null ? 0 : listTips.size();
		}

		@Override
		public Object getItem(final int arg0) {
			// Returns Integer 0 instead of an item when the list is null.
			return listTips == null ? 0 : listTips.get(arg0);
		}

		@Override
		public long getItemId(final int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int postion, View view, final ViewGroup arg2) {
			// The holder is created with the inflated row and stored in its tag, so a recycled row
			// skips the findViewById lookups.
			ViewHoder viewHoder = null;
			if (view == null) {
				viewHoder = new ViewHoder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.adapter_tips, null);
				viewHoder.tvName = (TextView) view.findViewById(R.id.tvATitle);
				viewHoder.tvTime = (TextView) view.findViewById(R.id.tvTime);
				viewHoder.tvType = (TextView) view.findViewById(R.id.tvType);
				view.setTag(viewHoder);
			} else {
				viewHoder = (ViewHoder) view.getTag();
			}
			Tips user = listTips.get(postion);
			viewHoder.tvName.setText(user.name);
			viewHoder.tvTime.setText(user.time);
			// Only types "0" to "3" set a label. Any other value leaves the label empty.
			viewHoder.tvType.setText("");
			// SuggestType comes from optString, which returns "" for a missing key, so these
			// equals calls do not run on null.
			if (user.SuggestType.equals("0"))
				viewHoder.tvType.setText("问题");
			if (user.SuggestType.equals("1"))
				viewHoder.tvType.setText("咨询");
			if (user.SuggestType.equals("2"))
				viewHoder.tvType.setText("建议");
			if (user.SuggestType.equals("3"))
				viewHoder.tvType.setText("赞扬");
			return view;
		}

		public class ViewHoder {
			TextView tvName;
			TextView tvTime;
			TextView tvType;
		}
	}
}
