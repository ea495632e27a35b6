/*
 * Lets the user change their password. check validates the three fields on the main thread, then
 * changePwd encrypts the old and new passwords and posts them to UpdatePass on a background
 * thread. The thread reports through myMessageHandler: 1000 shows a success dialog whose button
 * finishes the activity, and 1001 or 1002 shows the error text. mWaitDialog also acts as a busy
 * flag, so tapping save while a request runs does nothing. A separate link opens the password
 * recovery page in a browser.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

import org.json.JSONObject;

public class ChangePasswordActivity extends AutoLayoutActivity implements View.OnClickListener {
    /************
     * activity
     *********************/
    private Context mContext;
    /**
     * Stays set while a request is in flight; changePwd starts a new request only while this is
     * null.
     */
    private WaitDialog mWaitDialog = null;
    //实例化工具
    private CloudUtil mUtil;

    /************
     * 控件
     *********************/
    private EditText et_password_old, et_password_new, et_password_new_again;
    private RelativeLayout rl_back, rl_save;
    private TextView tv_password_forget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        initView();
        initData();
        clickListener();
        touchListener();
    }

    private void initView() {
        mContext = this;
        mUtil = new CloudUtil();

        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save);
        et_password_old = (EditText) findViewById(R.id.et_password_old);
        et_password_new = (EditText) findViewById(R.id.et_password_new);
        et_password_new_again = (EditText) findViewById(R.id.et_password_new_again);
        tv_password_forget = (TextView) findViewById(R.id.tv_password_forget);
    }

    private void initData() {
    }

    private void clickListener() {
        rl_back.setOnClickListener(this);
        rl_save.setOnClickListener(this);
        tv_password_forget.setOnClickListener(this);
    }

    /**
     * 触摸监听
     */
    private void touchListener(){
        rl_save.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * 检测
     */
    public String check() {
        String result = "";
        if (et_password_new.getText().toString().trim().equals("")) {
            result = "请输入新密码";
        } else if (et_password_new_again.getText().toString().trim().equals("")) {
            result = "请输入确认密码";
        } else if (et_password_old.getText().toString().trim().equals("")) {
            result = "请输入旧密码";
        } else if (et_password_old.getText().toString().trim().equals(et_password_new.getText().toString().trim())) {
            result = "旧密码和新密码不能一致";
        } else if (!et_password_new_again.getText().toString().trim().equals(et_password_new.getText().toString().trim())) {
            result = "密码和确认密码不一致";
        }
        return result;
    }

    /**
     * The trimmed passwords are read into finals on the main thread before the worker starts,
     * because the thread must not touch the EditTexts.
     */
    private void changePwd() {
        try {
            if (mWaitDialog == null) {
                showProgressBar(getString(R.string.tip_wait));
                final String newPwd = et_password_new.getText().toString().trim();
                final String oldPwd = et_password_old.getText().toString().trim();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The header fields come from a new CloudUtil built with the context,
                            // while the encryption below uses mUtil.
                            CloudUtil util = new CloudUtil(mContext);

                            JSONObject param = new JSONObject();
                            param.put("AppName", util.AppName());
                            param.put("PKV", util.PKV());
                            param.put("TenantCode", util.RequestTenantCode());
                            param.put("SessionKey", util.RequestSessionKey());
                            param.put("OldPass", mUtil.UsrEncrypt(oldPwd));
                            param.put("NewPass", mUtil.UsrEncrypt(newPwd));

                            JSONObject obj = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/UpdatePass", param, myMessageHandler, 1);
                            // Only a reply that is not null posts 1000, which leads to the success
                            // dialog.
                            if (obj != null) {
                                Message msg = new Message();
                                msg.what = 1000;
                                myMessageHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            Message msg = new Message();
                            msg.what = 1002;
                            msg.obj = e.getMessage();
                            myMessageHandler.sendMessage(msg);
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showMessageDialog(ex.toString());
        }
    }

    /**
     * Each handled case closes the progress dialog itself, which also clears the busy flag so
     * another save can start.
     */
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    closeProgressBar();
                    showMessageDialog("修改密码成功", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    break;
                case 1001:
                case 1002:
                    closeProgressBar();
                    // String.valueOf turns a missing object into the text "null" rather than
                    // throwing.
                    showMessageDialog(String.valueOf(msg.obj));
                    break;
            }
        }
    };

    private synchronized void showProgressBar(String message) {
        mWaitDialog = new WaitDialog(mContext);
        mWaitDialog.show();
        mWaitDialog.putMessage(message);
    }

    private void showMessageDialog(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("修改密码");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Same dialog as above, except that the given listener runs when the button is pressed.
     */
    private void showMessageDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("修改密码");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.know, listener);
        builder.show();
    }

    private synchronized void closeProgressBar() {
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
    }

    /**
     * Back and the recovery link are guarded against fast double taps. Save relies on changePwd's
     * busy check instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                if (!ButtonUtil.isFastDoubleClick()){
                    finish();
                }
                break;
            case R.id.rl_save:
                String str = check();
                // When validation fails, only the message is shown and no request is sent.
                if (!str.equals("")) {
                    showMessageDialog(str);
                    break;
                }
                changePwd();
                break;
            case R.id.tv_password_forget:
                if (!ButtonUtil.isFastDoubleClick()){
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri
                            .parse("http://passport.cloudpos.example/Account/GetPassword");
                    intent.setData(content_url);
                    // startActivity throws when no app can handle the VIEW intent, and this shows
                    // a warning that no browser is installed.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowAlertMessage.showAlertDialogUIMain(
                                this.getResources().getString(
                                        R.string.warning_do_not_have_browser), this);
                    }
                }
                break;
        }
    }

}
