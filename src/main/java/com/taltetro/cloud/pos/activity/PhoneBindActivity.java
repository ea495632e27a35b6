/*
 * Binds a phone number to the operator account, or changes the bound number when the launching
 * intent sets the boolean extra IsChangePhone. A tap on the code button sends the number to the
 * server on a worker thread. A reply with Code "0" posts message 1000 to myMessageHandler, which
 * starts CodeTimerService. Broadcasts with the actions in_running and end_running reach
 * mUpdateReceiver, which shows the seconds left and toggles canGetCode so that no new code can be
 * requested during the countdown. Saving sends the number and the entered code. On success the
 * handler stores the number as BindPhoneNumber and closes the screen.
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
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.service.CodeTimerService;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG = "PhoneBindActivity";
    /**
     * These are the what codes the save threads post when the server returns Code "0". The handler
     * treats the two the same way.
     */
    private final int REQUEST_OK  = 2000;
    private final int NEW_REQUEST_OK = 2001;
    /**
     * This flag turns false at the first in_running broadcast and true again at end_running. While
     * it is false, the code button only shows the only_get_code toast.
     */
    private boolean canGetCode =  true;
    /**
     * This flag is read once from the launching intent. It makes both the code request and the
     * save use the change-binding requests instead of the first-binding ones.
     */
    private boolean isChangePhone = false;
    private RelativeLayout rl_back;
    private RelativeLayout rl_save;
    private EditText et_input_phone;
    private EditText et_input_identifying_code;
    private TextView tv_get_identifying_code;

    private WaitDialog waitDialog;
    private Context mContext;
    /**
     * Supplies AppName, PKV, the tenant code and the session key that open every request body
     * built here.
     */
    private CloudUtil mUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);
        initView();
        initData();
        // All three views share this activity's onClick, which tells them apart by view id.
        clickListener();
        touchListener();
        // Registered here and removed in onDestroy, so each register has exactly one unregister
        // and the end of a countdown is still received while the screen is paused.
        registerReceiver(mUpdateReceiver,updateIntentFilter());
    }
    private void initView() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save);
        et_input_phone = (EditText) findViewById(R.id.et_input_phone);
        et_input_identifying_code = (EditText) findViewById(R.id.et_input_identifying_code);
        tv_get_identifying_code = (TextView) findViewById(R.id.tv_get_identifying_code);
    }
    private void initData() {
        mContext = PhoneBindActivity.this;
        mUtil = new CloudUtil(this);
        Intent intent = getIntent();
        if(intent != null){
            isChangePhone = intent.getBooleanExtra("IsChangePhone",false);
        }
        waitDialog = new WaitDialog(mContext);
    }
    private void clickListener(){
        rl_back.setOnClickListener(this);
        rl_save.setOnClickListener(this);
        tv_get_identifying_code.setOnClickListener(this);
    }
    private void touchListener() {
        rl_save.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back://返回键
                if(!ButtonUtil.isFastDoubleClick()){
                    finish();
                }
                break;
            case R.id.rl_save://保存键
                // Both save paths first check that neither field is blank before any request is
                // sent.
                if(isChangePhone){
                    commitNewBindPhone();
                }else{
                    commitBindPhone();
                }
                break;
            case R.id.tv_get_identifying_code://获取验证码
                if(!ButtonUtil.isFastDoubleClick()) {
                    // The fast-double-click guard runs first, so a quick repeat tap is dropped
                    // silently rather than showing the countdown toast.
                    if(canGetCode){
                        if(isChangePhone){
                            getChangeIdentifyCode();
                        }else{
                            getIdentifyCode();
                        }
                    }else{
                        Toast.makeText(mContext,getResources().getText(R.string.only_get_code),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绑定手机号
     */
    private void commitBindPhone(){
        // The fields are trimmed before the check, so a field holding only spaces counts as empty.
        if(TextUtils.isEmpty(et_input_identifying_code.getText().toString().trim()) || TextUtils.isEmpty(et_input_phone.getText().toString().trim())){
            Toast.makeText(mContext,"手机号码或验证码为空，请重新输入",Toast.LENGTH_SHORT).show();
            return ;
        }
        // The dialog is shown here on the UI thread and is closed by myMessageHandler whenever any
        // message reaches it.
        showProgress();
        // RequestWithReturn hands back the reply object, so the call blocks this worker thread and
        // not the UI thread.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try{
                    // The body holds AppName, PKV, TenantCode and SessionKey, a nested Account
                    // object with BindAccount and BindType "M", and the ValidateCode entered by
                    // the user.
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("AppName",mUtil.AppName());
                    jsonObj.put("PKV",mUtil.PKV());
                    jsonObj.put("TenantCode",mUtil.RequestTenantCode());
                    jsonObj.put("SessionKey",mUtil.RequestSessionKey());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("BindAccount",et_input_phone.getText().toString().trim());
                    jsonObject.put("BindType","M");
                    jsonObj.put("Account",jsonObject);
                    jsonObj.put("ValidateCode",et_input_identifying_code.getText().toString().trim());
                    // myMessageHandler and 1 are passed to the helper, so messages from it reach
                    // the same handler as the success messages below.
                    JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,"api/clientsystem/OperatorBindAdd",jsonObj,myMessageHandler,1);
                    if(jsonResponse == null){
                        Log.d(TAG,"jsonResponse = null");
                    }else{
                        Log.d(TAG,"jsonResponse = " + jsonResponse.toString());
                        String returnCode = jsonResponse.optString("Code");
                        // Only Code "0" posts REQUEST_OK. A null reply or any other code posts
                        // nothing from this thread, and a JSONException is only printed.
                        if("0".equals(returnCode)){
                            Message msg = new Message();
                            msg.what = REQUEST_OK;
                            myMessageHandler.sendMessage(msg);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * 更换绑定手机号
     */
    private void commitNewBindPhone(){
        if(TextUtils.isEmpty(et_input_identifying_code.getText().toString().trim()) || TextUtils.isEmpty(et_input_phone.getText().toString().trim())){
            Toast.makeText(mContext,"手机号码或验证码为空，请重新输入",Toast.LENGTH_SHORT).show();
            return ;
        }
        showProgress();
        Thread thread = new Thread(){
            @Override
            public void run() {
                try{
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("AppName",mUtil.AppName());
                    jsonObj.put("PKV",mUtil.PKV());
                    jsonObj.put("TenantCode",mUtil.RequestTenantCode());
                    jsonObj.put("SessionKey",mUtil.RequestSessionKey());
                    // Unlike commitBindPhone, this body is flat: BindAccount, VaildateCode and
                    // IsNew set to true sit at the top level, and there is no Account object or
                    // BindType.
                    jsonObj.put("BindAccount",et_input_phone.getText().toString().trim());
                    jsonObj.put("VaildateCode",et_input_identifying_code.getText().toString().trim());
                    jsonObj.put("IsNew",true);
                    JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,"api/ClientOperator/BindAccount",jsonObj,myMessageHandler,1);
                    if(jsonResponse == null){
                        Log.d(TAG,"jsonResponse = null");
                    }else{
                        Log.d(TAG,"jsonResponse = " + jsonResponse.toString());
                        String returnCode = jsonResponse.optString("Code");
                        if("0".equals(returnCode)){
                            Message msg = new Message();
                            msg.what = NEW_REQUEST_OK;
                            myMessageHandler.sendMessage(msg);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * 获取验证码
     */
    private void getIdentifyCode(){
        // The number is read on the UI thread before the thread starts, and it is final so the
        // anonymous thread can capture it.
        final String phoneNumber = et_input_phone.getText().toString().trim();
        // The check accepts only an 11-character value that starts with "1". For example,
        // "13812345678" passes, while "23812345678" or "1381234567" shows the set_right_phone
        // toast and sends nothing.
        if(phoneNumber.startsWith("1") && phoneNumber.length() == 11){
            showProgress();
            Thread thread = new Thread(){
                @Override
                public void run() {
                    try{
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("AppName",mUtil.AppName());
                        jsonObj.put("PKV",mUtil.PKV());
                        jsonObj.put("TenantCode",mUtil.RequestTenantCode());
                        jsonObj.put("SessionKey",mUtil.RequestSessionKey());
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("BindAccount",phoneNumber);
                        jsonObject.put("BindType","M");
                        jsonObj.put("Account",jsonObject);
                        // This uses the same endpoint as commitBindPhone with the same body, minus
                        // ValidateCode.
                        JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,"api/clientsystem/OperatorBindAdd",jsonObj,myMessageHandler,1);
                        if(jsonResponse == null){
                            Log.d(TAG,"jsonResponse = null");
                        }else{
                            Log.d(TAG,"jsonResponse = " + jsonResponse.toString());
                            String code = jsonResponse.optString("Code");
                            if("0".equals(code)){
                                Message msg = new Message();
                                // Message 1000 tells the handler to start the countdown service.
                                msg.what = 1000;
                                myMessageHandler.sendMessage(msg);
                            }
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
            };
            thread.start();
        }else{
            Toast.makeText(mContext,getResources().getText(R.string.set_right_phone),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取验证码(更换绑定)
     */
    private void getChangeIdentifyCode(){
        final String phoneNumber = et_input_phone.getText().toString().trim();
        if(phoneNumber.startsWith("1") && phoneNumber.length() == 11){
            showProgress();
            Thread thread = new Thread(){
                @Override
                public void run() {
                    try{
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("AppName",mUtil.AppName());
                        jsonObj.put("PKV",mUtil.PKV());
                        jsonObj.put("TenantCode",mUtil.RequestTenantCode());
                        jsonObj.put("SessionKey",mUtil.RequestSessionKey());
                        jsonObj.put("BindAccount",phoneNumber);
                        jsonObj.put("IsNew",true);
                        // This request sends IsNew set to true with the number to the
                        // SendVaildateCode endpoint. A Code "0" reply leads to the same message
                        // 1000 as the first-binding path.
                        JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,"api/clientoperator/SendVaildateCode",jsonObj,myMessageHandler,1);
                        if(jsonResponse == null){
                            Log.d("-----jsonResponse------","null");
                        }else{
                            Log.d("-------jsonResponse----",jsonResponse.toString());
                            String code = jsonResponse.optString("Code");
                            if("0".equals(code)){
                                Message msg = new Message();
                                msg.what = 1000;
                                myMessageHandler.sendMessage(msg);
                            }
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
            };
            thread.start();
        }else{
            Toast.makeText(mContext,getResources().getText(R.string.set_right_phone),Toast.LENGTH_SHORT).show();
        }
    }
    //提示框
    private void showProgress() {
        // The dialog is created again here if it is null, so showProgress works even if initData
        // has not set it.
        if (waitDialog == null) {
            waitDialog = new WaitDialog(mContext);
        }
        waitDialog.putMessage("请稍候...");
        waitDialog.show();
    }
    private void closeProgress(){
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }
    /**
     * The handler is created while the activity is constructed on the main thread, so it uses the
     * main looper. Its handleMessage therefore runs on the UI thread and can touch views and
     * toasts for messages posted from the worker threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler(){
        public void handleMessage(Message msg){
            //关闭进度条
            closeProgress();
            switch (msg.what){
                case 1000://获取验证码
                    Intent codeIntent = new Intent(PhoneBindActivity.this, CodeTimerService.class);
                    // The service is started only after the server accepted the code request, so
                    // the countdown never runs for a failed send.
                    startService(codeIntent);
                    Toast.makeText(mContext,"发送验证码成功，请注意查收",Toast.LENGTH_LONG).show();
                    break;
                case 1001:
                    // Messages 1001 and 1002 show the text in obj in a dialog when obj is present.
                    // This class posts only 1000, REQUEST_OK and NEW_REQUEST_OK itself, but the
                    // handler is also handed to HttpHelper.RequestWithReturn.
                    if(msg.obj != null){
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                case 1002:
                    if(msg.obj != null){
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                case REQUEST_OK :
                case NEW_REQUEST_OK ://更改绑定手机号成功
                    // Both success codes store the trimmed phone text as BindPhoneNumber, which
                    // PhoneActivity reads and masks. An exception from the store is printed, and
                    // the toast and finish still run.
                    try {
                        String phone = et_input_phone.getText().toString().trim();
                        DbSQLite.SetSysParam("BindPhoneNumber",phone);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Toast.makeText(mContext,"绑定成功",Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * This receiver turns the countdown broadcasts into button text and into the canGetCode flag.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch(action){
                case "in_running":
                    // Once cleared, the flag stays false through every later tick until
                    // end_running arrives.
                    if(canGetCode){
                        canGetCode = false;
                    }
                    // The time extra is shown in brackets with the seconds unit. For example, a
                    // value of "59" shows as (59秒).
                    tv_get_identifying_code.setText("("+ intent.getStringExtra("time") +"秒)");
                    Log.e(TAG,"倒计时中("+intent.getStringExtra("time")+")");
                    break;
                case "end_running":
                    // Turning the flag back on and restoring the label lets the next tap request a
                    // new code.
                    canGetCode = true;
                    tv_get_identifying_code.setText("获取验证码");
                    break;
            }
        }
    };

    /**
     * The filter lists exactly the two actions that the receiver's switch handles.
     */
    private static IntentFilter updateIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in_running");
        intentFilter.addAction("end_running");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        // Unregistering here, before super.onDestroy, pairs with the registration in onCreate.
        unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }
}
