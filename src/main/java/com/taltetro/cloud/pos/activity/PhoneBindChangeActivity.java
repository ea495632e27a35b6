/*
 * Lets the user prove ownership of the currently bound phone number before changing it. onCreate
 * shows the number stored in system parameters, wires the three click handlers and registers a
 * receiver that onDestroy later unregisters. The get-code button checks the number's format and
 * posts a send-code request on a background thread; success reaches myMessageHandler as message
 * 1000, which starts CodeTimerChangeService. Broadcasts with the actions "in_running_change" and
 * "end_running_change" toggle canGetCode and the button text. The confirm button posts the typed
 * code to the validate endpoint, and success opens PhoneBindActivity in change mode and closes
 * this screen.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.service.CodeTimerChangeService;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：修改绑定手机界面
 */
public class PhoneBindChangeActivity extends BaseActivity {

    private LinearLayout ll_back;//返回键
    private TextView tv_phone_bind_present;//当前绑定的手机号
    private TextView tv_get_identifying_code;//获取验证码
    private EditText et_phone_code;//输入验证码的框
    private RelativeLayout rl_ok;//确定键

    private WaitDialog waitDialog;
    private Context mContext;

    /**
     * What value posted to myMessageHandler when the server accepts the code; it differs from
     * 1000, 1001 and 1002 so the handler's switch can tell the outcomes apart.
     */
    private final int CONFIRM_CODE_OK = 2000;//验证身份OK
    private CloudUtil mUtil;

    /**
     * The first "in_running_change" broadcast clears this and "end_running_change" sets it again.
     * While it is false, tapping get-code only shows a toast and sends no request.
     */
    private boolean canGetCode = true;//设置一个标记，是否可以再次获取验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind_change);
        mContext = this;
        mUtil = new CloudUtil(mContext);
        initView();
        initData();
        initClick();
        //注册更新数据的广播接收器
        registerReceiver(mUpdateReceiver, updateIntentFilter());
    }

    private void initView() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        tv_phone_bind_present = (TextView) findViewById(R.id.tv_phone_bind_present);
        tv_get_identifying_code = (TextView) findViewById(R.id.tv_get_identifying_code);
        et_phone_code = (EditText) findViewById(R.id.et_phone_code);
        rl_ok = (RelativeLayout) findViewById(R.id.rl_ok);
    }

    private void initData() {
        waitDialog = new WaitDialog(mContext);
        String BindPhoneNumber = DbSQLite.GetSysParam("BindPhoneNumber", "");//获取系统参数里绑定的手机号
        // Both an empty value and the literal string "null" count as no bound number, and the
        // TextView then keeps whatever text the layout gives it.
        if (!"".equals(BindPhoneNumber) && !"null".equals(BindPhoneNumber)) {
            tv_phone_bind_present.setText(BindPhoneNumber);
        }
    }

    private void initClick() {
        ll_back.setOnClickListener(new View.OnClickListener() {//返回按钮的监听事件
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_get_identifying_code.setOnClickListener(new View.OnClickListener() {//获取验证码的按钮监听事件
            @Override
            public void onClick(View view) {
                // isFastDoubleClick filters out rapid repeat taps so that one burst of tapping
                // fires at most one request.
                if (!ButtonUtil.isFastDoubleClick()) {
                    if (canGetCode) {
                        getIdentifyCode();//获取验证码的方法
                    } else {//判断是否可以重新获取验证码
                        Toast.makeText(mContext, getResources().getText(R.string.only_get_code), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        rl_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//确定按钮，需要判断验证码是否正确
                // The dialog is shown before the thread starts and is dismissed by the handler
                // cases that the thread posts to.
                waitDialog.putMessage("正在提交验证码，请稍候...");
                waitDialog.show();
                new Thread() {
                    public void run() {
                        // The phone sent is the text shown on screen, not a fresh read of the
                        // stored parameter.
                        String phone = tv_phone_bind_present.getText().toString().trim();
                        String phoneCode = et_phone_code.getText().toString().trim();
                        // An empty code never reaches the network; message 1001 makes the handler
                        // dismiss the dialog and show the prompt.
                        if (!TextUtils.isEmpty(phoneCode)) {
                            try {
                                JSONObject param = new JSONObject();
                                param.put("AppName",    mUtil.AppName());
                                param.put("PKV",        mUtil.PKV());
                                param.put("TenantCode", mUtil.RequestTenantCode());
                                param.put("SessionKey", mUtil.RequestSessionKey());
                                param.put("BindAccount", phone);
                                param.put("VaildateCode", phoneCode);

                                String url = "api/ClientOperator/Vaildate";
                                JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, url, param, myMessageHandler, 1);
                                // A null response, or a Code other than "0", is only logged here;
                                // this block sends no message to the handler for those cases.
                                if (jsonResponse == null) {
                                    Log.d("-----jsonResponse------", "null");
                                } else {
                                    String recode = jsonResponse.optString("Code");
                                    // optString returns "" when Code is absent, so a response
                                    // without a Code field is treated as not accepted.
                                    if ("0".equals(recode)) {
                                        Message msg = new Message();
                                        msg.what = CONFIRM_CODE_OK;
                                        msg.obj = "验证身份正确";
                                        myMessageHandler.sendMessage(msg);
                                    }
                                    Log.d("-------jsonResponse----", jsonResponse.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // obtainMessage binds the message to myMessageHandler, so sendToTarget
                            // delivers it to case 1001 on the UI thread.
                            myMessageHandler.obtainMessage(1001, "请输入验证码").sendToTarget();
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * 获取验证码的方法
     */
    private void getIdentifyCode() {
        waitDialog.putMessage("正在发送验证码，请稍候...");
        waitDialog.show();
        final String phone = tv_phone_bind_present.getText().toString().trim();
        //对绑定的手机号进行格式验证
        if (phone.startsWith("1") && phone.length() == 11) {
            new Thread() {
                public void run() {
                    try {
                        JSONObject param = new JSONObject();
                        param.put("AppName", mUtil.AppName());
                        param.put("PKV", mUtil.PKV());
                        param.put("TenantCode", mUtil.RequestTenantCode());
                        param.put("SessionKey", mUtil.RequestSessionKey());
                        param.put("BindAccount", phone);
                        param.put("IsNew", false);

                        String url = "api/clientoperator/SendVaildateCode";
                        JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, url, param, myMessageHandler, 1);
                        if (jsonResponse == null) {
                            Log.d("-----jsonResponse------", "null");
                        } else {
                            String code = jsonResponse.optString("Code");
                            // Only Code "0" sends message 1000, so the countdown service starts
                            // only after the server reports success.
                            if ("0".equals(code)) {
                                Message msg = new Message();
                                msg.what = 1000;
                                msg.obj = "发送验证码成功，请注意查收";
                                myMessageHandler.sendMessage(msg);
                            }
                            Log.d("-------jsonResponse----", jsonResponse.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            waitDialog.dismiss();
            Toast.makeText(mContext, getResources().getText(R.string.set_right_phone), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The toast repeats the success text itself; msg.obj is not read in this case.
                case 1000:
                    waitDialog.dismiss();
                    Intent intent = new Intent(PhoneBindChangeActivity.this, CodeTimerChangeService.class);
                    startService(intent);
                    Toast.makeText(mContext, "发送验证码成功，请注意查收", Toast.LENGTH_LONG).show();
                    break;
                // Cases 1001 and 1002 behave identically: the dialog is always dismissed, and a
                // message dialog appears only when obj is non-null.
                case 1001:
                    waitDialog.dismiss();
                    if (msg.obj != null) {
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                case 1002:
                    waitDialog.dismiss();
                    if (msg.obj != null) {
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                case CONFIRM_CODE_OK:
                    waitDialog.dismiss();
                    // IsChangePhone true tells PhoneBindActivity it is reached from this change
                    // flow; finish() removes this screen so back does not return to it.
                    Intent intent2 = new Intent(PhoneBindChangeActivity.this, PhoneBindActivity.class);
                    intent2.putExtra("IsChangePhone", true);//用于标记从PhoneBindActivity进入的是绑定界面
                    startActivity(intent2);
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 创建广播接收者
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only the two actions below, so the action string switched on here
            // is one of them.
            switch (action) {
                case "in_running_change":
                    // The guard means the flag is written only once per countdown, even though a
                    // broadcast arrives for each tick.
                    if (canGetCode) {
                        canGetCode = false;//再次获取验证码标记为false，只有倒计时结束后，才能再获取验证码
                    }
                    // The "time" extra is shown in parentheses; for example, "59" displays as
                    // "(59秒)".
                    tv_get_identifying_code.setText("(" + intent.getStringExtra("time") + "秒)");
                    Log.e("PhoneBindChangeActivity", "倒计时中(" + intent.getStringExtra("time") + ")");
                    break;
                case "end_running_change":
                    canGetCode = true;//再次获取验证码标记为true
                    tv_get_identifying_code.setText("获取验证码");//倒计时结束，时间重置，要重新显示"获取验证码"
                    break;
            }
        }
    };

    /**
     * 动态注册广播过滤器的方法
     */
    private static IntentFilter updateIntentFilter() {
        // The method is static because the filter uses no instance state; it is called once, from
        // onCreate.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in_running_change");
        intentFilter.addAction("end_running_change");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver registered in onCreate. Without it the registration would
        // outlive the activity and keep referring to its views.
        unregisterReceiver(mUpdateReceiver);//界面销毁时反注册广播接收者
        super.onDestroy();
    }

}
