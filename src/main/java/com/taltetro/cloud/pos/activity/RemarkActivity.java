/*
 * Lets the user edit a remark for a product, prefilled from the launching intent's "RemarkContent"
 * extra. onCreate binds the views, loads that text, then wires the listeners; clickListener must
 * run after initView because it dereferences the bound views. The six quick-remark tiles append
 * preset strings to the input, and a text watcher keeps the character counter in step. Save
 * returns the trimmed text under the same "RemarkContent" key with RESULT_OK, while back finishes
 * without setting a result.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

/**
 * 商品备注界面
 */
public class RemarkActivity extends AutoLayoutActivity implements
		View.OnClickListener {

	private Context mContext = this;

	private LinearLayout ll_back;
	private TextView tv_50; // 字数提示
	private TextView tv_slash; // 斜线
	private TextView tv_number_now; // 当前字数
	private RelativeLayout rl_remark_1; // 快捷备注1
	private RelativeLayout rl_remark_2; // 快捷备注2
	private RelativeLayout rl_remark_3; // 快捷备注3
	private RelativeLayout rl_remark_4; // 快捷备注4
	private RelativeLayout rl_remark_5; // 快捷备注5
	private RelativeLayout rl_remark_6; // 快捷备注6
	private RelativeLayout rl_save;
	private EditText et_remark_input; // 备注内容输入

	// 当前输入内容
	private String nowInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remark);

		initView();

		initData();

		clickListener();
		// 触摸监听
		touchListener();
	}

	private void initView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_50 = (TextView) findViewById(R.id.tv_50);
		tv_slash = (TextView) findViewById(R.id.tv_slash);
		tv_number_now = (TextView) findViewById(R.id.tv_number_now);
		// 快捷备注
		rl_remark_1 = (RelativeLayout) findViewById(R.id.rl_remark_1);
		rl_remark_2 = (RelativeLayout) findViewById(R.id.rl_remark_2);
		rl_remark_3 = (RelativeLayout) findViewById(R.id.rl_remark_3);
		rl_remark_4 = (RelativeLayout) findViewById(R.id.rl_remark_4);
		rl_remark_5 = (RelativeLayout) findViewById(R.id.rl_remark_5);
		rl_remark_6 = (RelativeLayout) findViewById(R.id.rl_remark_6);
		rl_save = (RelativeLayout) findViewById(R.id.rl_save);
		// 备注内容输入
		et_remark_input = (EditText) findViewById(R.id.et_remark_input);
	}

	/**
	 * Prefill is skipped for a missing or empty extra and for the literal text "null", so that
	 * string never reaches the input; setSelection puts the cursor after the loaded text.
	 */
	private void initData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			String remarkContent = intent.getStringExtra("RemarkContent");
			if (!TextUtils.isEmpty(remarkContent)
					&& !"null".equals(remarkContent)) {
				et_remark_input.setText(remarkContent);
				et_remark_input.setSelection(remarkContent.length());
			}
		}
	}

	private void clickListener() {
		ll_back.setOnClickListener(this);
		rl_remark_1.setOnClickListener(this);
		rl_remark_2.setOnClickListener(this);
		rl_remark_3.setOnClickListener(this);
		rl_remark_4.setOnClickListener(this);
		rl_remark_5.setOnClickListener(this);
		rl_remark_6.setOnClickListener(this);
		rl_save.setOnClickListener(this);
		et_remark_input.addTextChangedListener(remarkInputListener);
	}

	// 触摸监听
	private void touchListener() {
		// Only the save tile gets the shared touch listener from ApplicationExt; the back button
		// and the quick tiles do not.
		rl_save.setOnTouchListener(ApplicationExt.instance()
				.getTouchListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		// Each quick tile reads the current text into nowInput and appends its own string
		// resource, so "abc" plus a preset "X" becomes "abcX". The setSelection that follows moves
		// the cursor to the new end, so typing continues after the appended text.
		case R.id.rl_remark_1:
			nowInput = et_remark_input.getText().toString();
			String SEL_1 = nowInput + this.getResources().getString(R.string.remark_sel_1);
			et_remark_input.setText(SEL_1);
			et_remark_input.setSelection(et_remark_input.getText().length());
			break;
		case R.id.rl_remark_2:
			nowInput = et_remark_input.getText().toString();
			String SEL_2 = nowInput + this.getResources().getString(R.string.remark_sel_2);
			et_remark_input.setText(SEL_2);
			et_remark_input.setSelection(et_remark_input.getText().length());
			break;
		case R.id.rl_remark_3:
			nowInput = et_remark_input.getText().toString();
			String SEL_3 = nowInput + this.getResources().getString(R.string.remark_sel_3);
			et_remark_input.setText(SEL_3);
			et_remark_input.setSelection(et_remark_input.getText().length());
			break;
		case R.id.rl_remark_4:
			nowInput = et_remark_input.getText().toString();
			String SEL_4 = nowInput + this.getResources().getString(R.string.remark_sel_4);
			et_remark_input.setText(SEL_4);
			et_remark_input.setSelection(et_remark_input.getText().length());
			break;
		case R.id.rl_remark_5:
			nowInput = et_remark_input.getText().toString();
			String SEL_5 = nowInput + this.getResources().getString(R.string.remark_sel_5);
			et_remark_input.setText(SEL_5);
			et_remark_input.setSelection(et_remark_input.getText().length());
			break;
		case R.id.rl_remark_6:
			nowInput = et_remark_input.getText().toString();
			String SEL_6 = nowInput + this.getResources().getString(R.string.remark_sel_6);
			et_remark_input.setText(SEL_6);
			et_remark_input.setSelection(et_remark_input.getText().length());
			break;
		// Save trims leading and trailing whitespace before returning, so "  less ice " comes back
		// as "less ice" and an all-space remark comes back as an empty string.
		case R.id.rl_save:
			nowInput = et_remark_input.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("RemarkContent", nowInput.trim());
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Drives the counter. While the text is non-empty, tv_50 shows the R.string._50 text, with the
	 * slash and the current length visible; when the text is empty, tv_50 switches to
	 * R.string.input_50 and both are hidden.
	 */
	private TextWatcher remarkInputListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			int length = s.length();
			if (length > 0) {
				tv_50.setText(getResources().getString(R.string._50));
				tv_slash.setVisibility(View.VISIBLE);
				tv_number_now.setVisibility(View.VISIBLE);
				tv_number_now.setText(String.valueOf(length));
			} else {
				tv_50.setText(getResources().getString(R.string.input_50));
				tv_slash.setVisibility(View.GONE);
				tv_number_now.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// afterTextChanged runs after onTextChanged and re-checks the trimmed text, so
			// whitespace-only input such as "   " first shows a count of 3 and then falls back to
			// the empty-state prompt with the counter hidden.
			String toString = et_remark_input.getText().toString().trim();
			if (toString.length() == 0) {
				tv_50.setText(getResources().getString(R.string.input_50));
				tv_slash.setVisibility(View.GONE);
				tv_number_now.setVisibility(View.GONE);
			}
		}
	};

}
