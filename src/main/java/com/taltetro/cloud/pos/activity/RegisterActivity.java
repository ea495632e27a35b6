/*
 * First registration step: collects a phone number, an SMS code and a password, requests and
 * verifies the code, then opens FinishBasicInfoActivity. Both server calls run on plain background
 * threads through HttpHelper.RegisterRequest. Each call is given its own Handler: myMessageHandler
 * for the code request and mHandler for verification. Those handlers branch on message codes 1000,
 * 1001 and 1002. After a code is sent, CodeTimerService is started, and its "in_running" and
 * "end_running" broadcasts drive the get-code label and the canGetCode flag. The raw JSON from the
 * launching intent is parsed here for its industry list and is also forwarded unchanged to the
 * next screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.RetailFormat;
import com.taltetro.cloud.pos.service.CodeTimerService;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = "RegisterActivity";

    private CloudUtil mUtil;
    private Context mContext;


    private RelativeLayout rl_back;
    private RelativeLayout rl_next_step;
    private EditText et_input_phone;
    private EditText et_input_identifying_code;
    private EditText et_password;
    private EditText et_password_confirm;
    private TextView tv_get_identifying_code;


    /**
     * This flag is cleared by each countdown tick and set back when the countdown ends. While it
     * is false, tapping the get-code button only shows a toast.
     */
    private boolean canGetCode = true;
    private WaitDialog mWaitDialog;
    /**
     * This list is filled by initData from the IndustryList array, one entry per element, taking
     * its Text and Value fields.
     */
    private ArrayList<RetailFormat> retailList = new ArrayList<RetailFormat>();

    /**
     * The raw JSON is kept so mHandler can forward it unchanged to FinishBasicInfoActivity.
     */
    private String registerReturnInfo = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initData();
        touchListener();
        clickListener();
        registerReceiver(mUpdateReceiver, updateIntentFilter());// 注册倒计时广播接收器
    }

    private void initView(){

        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_next_step = (RelativeLayout) findViewById(R.id.rl_next_step);
        et_input_phone = (EditText) findViewById(R.id.et_input_phone);
        et_input_identifying_code = (EditText) findViewById(R.id.et_input_identifying_code);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        tv_get_identifying_code = (TextView) findViewById(R.id.tv_get_identifying_code);

    }

    private void initData(){
        // The activity is added to AtyContainer here and removed on back, on the back control and
        // in onDestroy.
        AtyContainer.getInstance().addActivity(this);
        mContext = this;
        mUtil = new CloudUtil(this);
        mWaitDialog = new WaitDialog(mContext);
        Intent intent = getIntent();
        if (intent != null){
            registerReturnInfo = intent.getStringExtra("REGISTER_RETURN_INFO");
            try {
                // A JSON error is caught and logged, which leaves retailList holding whatever
                // entries were parsed before the failure.
                JSONObject jsonObject = new JSONObject(registerReturnInfo);
                // optJSONArray returns null when the key is missing or is not an array, and in
                // that case retailList stays empty.
                JSONArray jsonArray = jsonObject.optJSONArray("IndustryList");
                if (jsonArray != null){
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        RetailFormat retailFormat = new RetailFormat();
                        retailFormat.retailName = jsonObject1.optString("Text");
                        retailFormat.value = jsonObject1.optString("Value");
                        retailList.add(retailFormat);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void clickListener(){
        rl_back.setOnClickListener(this);
        rl_next_step.setOnClickListener(this);
        tv_get_identifying_code.setOnClickListener(this);
    }

    private void touchListener() {
        tv_get_identifying_code.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_next_step.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_back.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id){
            case R.id.rl_back:
                // isFastDoubleClick guards every button, so a rapid second tap is ignored.
                if (!ButtonUtil.isFastDoubleClick()){
                    AtyContainer.getInstance().removeActivity(this);
                    finish();
                }
                break;
            case R.id.rl_next_step:
                if (!ButtonUtil.isFastDoubleClick()){
                    // The checks run in order and only the first one that fails shows its message.
                    // Every field is trimmed, so for example " abc12 " counts as 5 characters and
                    // fails the 6-20 length rule.
                    if (TextUtils.isEmpty(et_input_phone.getText().toString().trim())){
                        showMessageDialog("手机号码不能为空");
                    }else if (TextUtils.isEmpty(et_input_identifying_code.getText().toString().trim())){
                        showMessageDialog("手机验证码不能为空");
                    }else if (TextUtils.isEmpty(et_password.getText().toString().trim())){
                        showMessageDialog("密码不能为空");
                    }else if (TextUtils.isEmpty(et_password_confirm.getText().toString().trim())){
                        showMessageDialog("确认密码不能为空");
                    }else if (et_password.getText().toString().trim().length() < 6 || et_password.getText().toString().trim().length() > 20){
                        showMessageDialog("密码长度需要为6-20，请重新输入");
                    }else if (!et_password.getText().toString().trim().equals(et_password_confirm.getText().toString().trim())){
                        showMessageDialog("密码和确认密码不一致");
                    }else{
                        // Verification with the server starts only after all local checks pass.
                        confirmVerifyCode();
                    }
                }
                break;
            case R.id.tv_get_identifying_code:
                if (!ButtonUtil.isFastDoubleClick()){
                    if (canGetCode){
                        getIdentifyCode();
                    }else {
                        Toast.makeText(mContext,getResources().getText(R.string.only_get_code),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    // 获取注册验证码
    private void getIdentifyCode(){

        final String phoneNumber = et_input_phone.getText().toString().trim();
        // The number must be exactly 11 characters long and start with "1". "13800000000" passes,
        // while a 10-character number or one starting with "2" only shows a toast.
        if (phoneNumber.startsWith("1") && phoneNumber.length() == 11){
            mWaitDialog.putMessage(mContext.getString(R.string.tip_wait));
            mWaitDialog.show();
            Thread thread = new Thread(){
                public void run() {
                    try {
                        JSONObject param = new JSONObject();
                        // AppName and PKV come from CloudUtil, and the phone is encrypted with
                        // mUtil.Encrypt before it is sent.
                        param.put("AppName",mUtil.AppName());
                        param.put("PKV",mUtil.PKV());
                        param.put("Phone",mUtil.Encrypt(et_input_phone.getText().toString().trim()));

                        // The returned JSON is only logged here. The user-visible outcome is
                        // handled by myMessageHandler.
                        JSONObject jsonResponse = HttpHelper.RegisterRequest(mContext, "api/ClientAccount/GetRegisterMobilePhone", param, myMessageHandler);
                        if (jsonResponse == null){
                            Log.d("RegisterActivity--->", "jsonResponse = null");
                        }else{
                            Log.d("RegisterActivity--->", "jsonResponse = " + jsonResponse.toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }else{
            Toast.makeText(mContext,getResources().getText(R.string.set_right_phone),Toast.LENGTH_SHORT).show();
        }

    }

    private void confirmVerifyCode(){

        // The wait dialog is dismissed by the first message that mHandler handles.
        mWaitDialog.putMessage(mContext.getString(R.string.tip_wait));
        mWaitDialog.show();
        Thread thread = new Thread(){
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("AppName",mUtil.AppName());
                    param.put("PKV",mUtil.PKV());
                    param.put("Phone",mUtil.Encrypt(et_input_phone.getText().toString().trim()));
                    // Both the phone and the verification code are encrypted with mUtil.Encrypt.
                    param.put("ValidateCode",mUtil.Encrypt(et_input_identifying_code.getText().toString().trim()));

                    JSONObject jsonResponse = HttpHelper.RegisterRequest(mContext, "api/ClientAccount/VerifyRegisterMobileCode", param,mHandler);

                    if(jsonResponse!=null){
                        Log.d("-----注册提交验证码返回数据----", jsonResponse.toString());
                    }else{
                        Log.d("-----注册提交验证码返回数据----","null");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }


    // 系统返回按钮
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AtyContainer.getInstance().removeActivity(this);
        finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The dialog is closed before the switch, so it closes for every message code,
            // including codes not handled below.
            if(mWaitDialog != null && mWaitDialog.isShowing()){
                mWaitDialog.dismiss();
            }

            switch (msg.what) {
                case 1001: {
                    if (msg.obj != null) {
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                }
                case 1000: {

                    // Code 1000 starts CodeTimerService, whose broadcasts drive the countdown
                    // shown on the get-code button.
                    Thread thread = new Thread() {
                        public void run() {

                            Intent intent = new Intent(RegisterActivity.this, CodeTimerService.class);
                            startService(intent);

                        }
                    };
                    thread.start();

                    Toast.makeText(mContext,"发送验证码成功，请注意查收",Toast.LENGTH_LONG).show();
                    break;
                }
                // Code 1002 is handled the same way as 1001, by showing the message text when it
                // is present.
                case 1002: {
                    if (msg.obj != null) {
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }

    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(mWaitDialog != null && mWaitDialog.isShowing()){
                mWaitDialog.dismiss();
            }

            switch (msg.what) {
                case 1000: {
                    // On success, the phone, code, password and raw registration JSON are bundled
                    // under "RegisterInfo". This activity is not finished, so it stays on the back
                    // stack.
                    Intent intent = new Intent(RegisterActivity.this,FinishBasicInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("PhoneNumber",et_input_phone.getText().toString().trim());
                    bundle.putString("IdentifyCode",et_input_identifying_code.getText().toString().trim());
                    bundle.putString("Password",et_password.getText().toString().trim());
                    bundle.putString("REGISTER_RETURN_INFO",registerReturnInfo);
                    intent.putExtra("RegisterInfo",bundle);
                    startActivity(intent);
                    break;
                }
                case 1001: {
                    if (msg.obj != null) {
                        // Unlike myMessageHandler, failures here go through ShowAlertMessage
                        // rather than the inherited showMessageDialog.
                        ShowAlertMessage.showMessageDialog(mContext,msg.obj.toString());
                    }
                    break;
                }
            }
        }

    };

    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                /** 倒计时进行中广播 **/
                case "in_running":
                    if (canGetCode){
                        canGetCode = false;
                    }
                    // The label shows the "time" extra, for example "45" becomes "(45秒)".
                    tv_get_identifying_code.setText("(" + intent.getStringExtra("time") + "秒)");
                    Log.e("RegisterActivity", "倒计时中(" + intent.getStringExtra("time") + ")");
                    break;

                /** 倒计时完毕广播 **/
                case "end_running":
                    // When the countdown ends, the button label is restored and a new code may be
                    // requested.
                    canGetCode = true;
                    tv_get_identifying_code.setText("获取验证码");
                    break;

                default:
                    break;
            }
        }

    };

    // 创建filter
    private static IntentFilter updateIntentFilter() {
        // Only these two actions reach mUpdateReceiver, and any other broadcast is filtered out.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in_running");     // 倒计时中行为广播Action
        intentFilter.addAction("end_running");    // 倒计时完毕行为广播Action
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown receiver is registered in onCreate and unregistered in onDestroy so the
        // calls always pair up and broadcasts sent while the screen is paused are still received.

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered here, matching its registration in onCreate.
        unregisterReceiver(mUpdateReceiver);// 反注册倒计时广播接收器
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }

}
