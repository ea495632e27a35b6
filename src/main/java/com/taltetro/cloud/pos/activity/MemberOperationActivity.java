/*
 * Creates a new member or edits an existing one, saves it through the server, and then mirrors the
 * result into the local database. The OperationType and MemberCodeId extras choose the mode: 1
 * loads the stored member and locks its code field, and any other value starts a blank record.
 * Text edits and a confirmed birthday set hasEdit. Confirming with no edits just closes the
 * screen; otherwise the form is validated and memberInfo is sent through SheetOperationUtil. The
 * reply comes back on handler: code 1000 writes the local copy and returns the member id as the
 * result, while 1001 and 1002 show the server's message.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.MemberCategoryDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.MemberCategory;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.SheetOperationUtil;
import com.taltetro.cloud.pos.view.DatePicker;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MemberOperationActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = this;
    private LinearLayout ll_back, activity_add_member;
    private RelativeLayout rl_sure;
    private EditText et_member_code, et_member_name, et_member_phone, et_member_birth, et_member_category;
    private TextView tv_title, tv_member_code_input, tv_member_name_input, tv_member_category_input;

    private WaitDialog mWaitDialog;
    private SheetOperationUtil util;
    private ArrayList<MemberCategory> mCategories = new ArrayList<>();

    private Calendar calendar;
    private String selectDate;
    private PopupWindow pw;

    /**
     * Shared by loading, the category dialog, saving and backMember. In edit mode it is replaced
     * by the object read from the database.
     */
    private MemberInfo memberInfo = new MemberInfo();
    /**
     * Set by the text watcher on four fields and by the birthday popup's OK button. The watchers
     * are attached only after initData has filled the fields, so loading an existing member does
     * not count as an edit.
     */
    private boolean hasEdit = false;
    private long memberCodeId;
    /**
     * Any value other than 1 read from the extras is reset to 0 in initData, so later code only
     * compares against 1.
     */
    private int operationType = 0;// 0新建会员 1 更新会员

    DatePicker.OnChangeListener dp_onchanghelistener = new DatePicker.OnChangeListener() {
        @Override
        public void onChange(int year, int month, int day) {
            // No zero padding is added: year 1990, month 5, day 7 gives "1990-5-7".
            selectDate = year + "-" + month + "-" + day;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_operation);
        Bundle bundle = getIntent().getExtras();
        // With no extras, operationType stays 0 and memberCodeId stays 0L, so the screen opens in
        // new-member mode.
        if (bundle != null) {
            operationType = bundle.getInt("OperationType");
            memberCodeId = bundle.getLong("MemberCodeId");
            Log.d("MemberOperationActivity", "memberCodeId = " + memberCodeId);
        }
        // initView must run first because initData writes into the views. initData must run before
        // clickListener so that its setText calls do not reach editWatcher.
        initView();
        initData();
        clickListener();
        touchListener();
    }


    private void initView() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        activity_add_member = (LinearLayout) findViewById(R.id.activity_add_member);
        et_member_code = (EditText) findViewById(R.id.et_member_code);
        et_member_name = (EditText) findViewById(R.id.et_member_name);
        et_member_phone = (EditText) findViewById(R.id.et_member_phone);
        et_member_birth = (EditText) findViewById(R.id.et_member_birth);
        et_member_category = (EditText) findViewById(R.id.et_member_category);

        rl_sure = (RelativeLayout) findViewById(R.id.rl_sure);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_member_code_input = (TextView) findViewById(R.id.tv_member_code_input);
        tv_member_name_input = (TextView) findViewById(R.id.tv_member_name_input);
        tv_member_category_input = (TextView) findViewById(R.id.tv_member_category_input);

    }

    private void initData() {
        if (operationType == 1) {
            tv_title.setText(getResources().getString(R.string.edit_member));
            tv_member_code_input.setVisibility(View.GONE);
            tv_member_name_input.setVisibility(View.GONE);
            tv_member_category_input.setVisibility(View.GONE);
            try {
                // Any exception here, including one from a missing row, is printed, and the form
                // keeps whatever fields were filled before it.
                memberInfo = DbSQLite.queryMemberById(memberCodeId);
                memberInfo.Id = memberCodeId;
                et_member_code.setText(memberInfo.Code);
                // In edit mode the member code cannot be changed, though its text is still read
                // back when saving.
                et_member_code.setFocusable(false);
                et_member_code.setFocusableInTouchMode(false);
                et_member_name.setText(memberInfo.Name);
                et_member_category.setText(memberInfo.category.Name);
                et_member_phone.setText(memberInfo.Phone);
                et_member_birth.setText(memberInfo.Birthday);
                et_member_name.setSelection(et_member_name.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A new member keeps Id 0 until backMember assigns the id returned by the server.
            memberInfo.Id = 0L;
            operationType = 0;
            tv_title.setText(getResources().getString(R.string.add_member_2));
            et_member_code.setEnabled(true);
            tv_member_code_input.setVisibility(View.VISIBLE);
            tv_member_name_input.setVisibility(View.VISIBLE);
        }

        mWaitDialog = new WaitDialog(mContext);
        // Server replies are delivered to handler, which owns the rest of the save flow.
        util = new SheetOperationUtil(mContext, handler);

        try {
            // Fills mCategories in place for the category dialog. If the query fails, the list
            // stays empty.
            DbSQLite.queryMemberCategories(mCategories);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Making the birthday field unfocusable keeps the keyboard from opening; the click
        // listener opens the date popup instead.
        et_member_birth.setCursorVisible(false);
        et_member_birth.setFocusable(false);
        et_member_birth.setFocusableInTouchMode(false);
        calendar = Calendar.getInstance();
    }

    private void clickListener() {
        ll_back.setOnClickListener(this);
        rl_sure.setOnClickListener(this);
        et_member_category.setOnClickListener(this);

        et_member_code.addTextChangedListener(editWatcher);
        et_member_name.addTextChangedListener(editWatcher);
        et_member_category.addTextChangedListener(editWatcher);
        et_member_phone.addTextChangedListener(editWatcher);
        et_member_birth.setOnClickListener(this);
    }

    private void touchListener() {
        rl_sure.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    private void showMemberCategory() {
        // The dialog takes 76% of the root width and 32% of its height, so a 1000x1600 layout
        // gives a 760x512 dialog.
        int width = (int) (activity_add_member.getWidth() * 0.76);
        int height = (int) (activity_add_member.getHeight()* 0.32);
        MemberCategoryDialog memberDialog = new MemberCategoryDialog(mContext,width,height,mCategories);
        memberDialog.show();
        memberDialog.categoryListener = new MemberCategoryDialog.CategoryListener() {
            @Override
            public void selectCategory(String categoryName, long memberId, short discountRate) {
                // Setting the text also triggers editWatcher, which marks the form as edited. The
                // tag carries the category id that saveMemberInfo reads back.
                et_member_category.setText(categoryName);
                et_member_category.setTag(memberId);
                memberInfo.category.DiscountRate = discountRate;
            }
        };
    }


    private void saveMemberInfo() {
        memberInfo.Code = et_member_code.getText().toString().trim();
        memberInfo.Name = et_member_name.getText().toString().trim();
        memberInfo.category.Name = et_member_category.getText().toString().trim();
        // The tag is set only after a pick in the dialog. Without a pick, the category id loaded
        // with the member is kept.
        if (et_member_category.getTag() != null) {
            memberInfo.category.Id = Long.valueOf(et_member_category.getTag().toString());
        }
        memberInfo.Phone = et_member_phone.getText().toString().trim();
        memberInfo.Birthday = et_member_birth.getText().toString().trim();

        // The checks run in order: code present, code free of special characters, name present,
        // category present. The first failure shows a message and nothing is sent.
        if (TextUtils.isEmpty(memberInfo.Code)) {
            showMessageDialog("", "会员号不能为空");
        } else if (ExtFunc.isSpecialChar(memberInfo.Code)) {
            showMessageDialog("会员号不能有特殊字符");
        } else if (TextUtils.isEmpty(memberInfo.Name)) {
            showMessageDialog("", "会员姓名不能为空");
        } else if (TextUtils.isEmpty(memberInfo.category.Name)) {
            showMessageDialog("", "请选择会员类别");
        } else {
            if (mWaitDialog != null) {
                mWaitDialog.putMessage("正在保存,请稍后...");
                mWaitDialog.show();
            }
            // The wait dialog stays up until handler receives any reply.
            util.updateMemberInfo("api/clientmember/memberupdate", memberInfo);
        }
    }


    /**
     * memberId comes from msg.arg1 of a 1000 reply. Edit mode updates the existing local row. New
     * mode sets the id, copies the category discount rate onto the member, and calls
     * deleteMemberInfo before addMemberInfo; if either throws, it tries addMemberInfo once more.
     */
    private void backMember(int memberId) {
        try {
            if (1 == operationType) {
                DbSQLite.updateMemberInfo(memberInfo);
            } else {
                try {
                    memberInfo.Id = memberId;
                    memberInfo.DiscountRate = memberInfo.category.DiscountRate;
                    DbSQLite.deleteMemberInfo();
                    DbSQLite.addMemberInfo(memberInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    DbSQLite.addMemberInfo(memberInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("MemberCodeId", memberId);
        // RESULT_OK is returned even when the local write failed, because those exceptions are
        // caught above. The id goes into the extra as an int.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showBirthView(View view) {
        View showView = View.inflate(mContext, R.layout.dialog_select_birthday, null);
        // Calendar.MONTH counts from 0, so January (0) becomes 1. selectDate is preset to today,
        // so pressing OK without scrolling stores today's date.
        int month = ExtFunc.ParseInt(calendar.get(Calendar.MONTH) + "") + 1;
        selectDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DATE);
        DatePicker dp_test = (DatePicker) showView.findViewById(R.id.dp_test);
        TextView tv_ok = (TextView) showView.findViewById(R.id.tv_ok);
        TextView tv_cancel = (TextView) showView.findViewById(R.id.tv_cancel);
        dp_test.setOnChangeListener(dp_onchanghelistener);
        // The popup is full width, 190dp tall and focusable, so touches outside it go to the popup
        // rather than the form.
        pw = new PopupWindow(showView, ViewGroup.LayoutParams.MATCH_PARENT, ExtFunc.dip2px(mContext, 190.0F), true);
        pw.setTouchable(true);
        pw.setBackgroundDrawable(new ColorDrawable(0));//要为popWindow设置一个背景才有效
        if (Build.VERSION.SDK_INT < 24) {
            pw.showAtLocation(view, Gravity.NO_GRAVITY, 0, Gravity.END);
        } else {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int navigationHeight = ExtFunc.getNavigationBarHeight(mContext);
            // On API 24 and later the popup is anchored to the bottom and lifted by the navigation
            // bar height so that it sits above the bar.
            pw.showAtLocation(view, Gravity.BOTTOM, 0, navigationHeight);
        }

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                et_member_birth.setText(selectDate);
                pw.dismiss();
                // The birthday field has no text watcher, so the edit flag must be set here.
                hasEdit = true;
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pw.dismiss();
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.rl_sure:
                // Confirming an untouched form closes the screen without calling the server.
                if (hasEdit) {
                    saveMemberInfo();
                } else {
                    finish();
                }
                break;
            case R.id.et_member_category:
                showMemberCategory();
                break;

            case R.id.et_member_birth:
                showBirthView(v);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog is dismissed for every message, including codes not handled below.
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            switch (msg.what) {
                case 1000:
                    // arg1 carries the member id for the saved record.
                    backMember(msg.arg1);
                    break;
                case 1001:
                    if (msg.obj != null) {
                        showMessageDialog("会员保存", msg.obj.toString());
                    }
                    break;
                case 1002:
                    if (msg.obj != null) {
                        showMessageDialog("会员保存", msg.obj.toString());
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only onTextChanged does anything: any change in the four watched fields marks the form as
     * edited.
     */
    private TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hasEdit = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
