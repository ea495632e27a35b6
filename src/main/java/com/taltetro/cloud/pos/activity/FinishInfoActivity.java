/*
 * Shows the tenant code, operator code and password passed in through the "UserInfo" bundle, lets
 * the user copy them, and on the save button runs a four-step login on a background thread:
 * platform handshake, account login, client info with a clock check, then system settings. Each
 * step returns a boolean, and a step runs only if every earlier one succeeded. The steps share
 * state through mUtil (handshake key, user key, check code, tenant and operator codes), the
 * ApplicationExt fields and DbSQLite system parameters. They report back by posting Messages to
 * myMessageHandler on the UI thread: 1003 updates the wait dialog text, 1000 moves to the next
 * screen, and 21, 1001 and 1002 show failure dialogs.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.SissLog;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinishInfoActivity extends AutoLayoutActivity implements View.OnClickListener {
    private RelativeLayout rl_back, rl_info_copy, rl_step_next;
    private TextView tv_merchants_id, tv_username, tv_password;
    private Context context;
    private ApplicationExt mAppcts;
    private WaitDialog mWaitDialog;

    private CloudUtil mUtil;
    private String TenantCode, OperatorCode, password;
    /**
     * Parsed from the hex HexOperatorId in ShakeHands, so "1A" becomes 26; it stays 0 when the
     * field is empty, and it is handed to LoginRequest.
     */
    private long mOperatorId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_info);
        // getData must run before initData, which writes the three received values into the views
        // that findViews looks up first.
        getData();
        findViews();
        initData();
        clickListener();
        onTouchListener();


        StatService.start(this);
        // context is assigned in initData, so this event call has to come after it.
        StatService.onEvent(context, "new_user", "register", 1);
    }

    /**
     * If there is no intent, the three fields stay null and the views are given null text.
     */
    private void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("UserInfo");
            TenantCode = bundle.getString("TenantCode");
            OperatorCode = bundle.getString("OperatorCode");
            password = bundle.getString("Password");
        }
    }

    private void findViews() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_info_copy = (RelativeLayout) findViewById(R.id.rl_info_copy);
        rl_step_next = (RelativeLayout) findViewById(R.id.rl_save);

        tv_merchants_id = (TextView) findViewById(R.id.tv_merchants_id);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_password = (TextView) findViewById(R.id.tv_password);
    }

    private void initData() {
        // finishAllActivity is called before addActivity, so this activity is registered only
        // after the clear and is not itself affected by it.
        AtyContainer.getInstance().finishAllActivity();
        AtyContainer.getInstance().addActivity(this);

        mAppcts = (ApplicationExt) getApplicationContext();
        context = this;
        mWaitDialog = new WaitDialog(context);
        mUtil = new CloudUtil(this);

        tv_merchants_id.setText(TenantCode);
        tv_username.setText(OperatorCode);
        tv_password.setText(password);

    }

    private void clickListener() {
        rl_back.setOnClickListener(this);
        rl_info_copy.setOnClickListener(this);
        rl_step_next.setOnClickListener(this);
    }

    private void onTouchListener() {
        rl_info_copy.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_step_next.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                // Every button path is gated by isFastDoubleClick, so a second tap arriving too
                // soon is ignored.
                if (!ButtonUtil.isFastDoubleClick()) {
                    AtyContainer.getInstance().removeActivity(this);
                    finish();
                }
                break;

            case R.id.rl_info_copy:
                // 自动复制
                if (!ButtonUtil.isFastDoubleClick()) {
                    // The copied text puts each value on its own line; tenant "T01", operator
                    // "1001" and password "abc" give "T01\n1001\nabc".
                    final StringBuilder builder = new StringBuilder();
                    // 商家编码，工号，密码
                    builder.append(TenantCode).append("\n")
                            .append(OperatorCode).append("\n")
                            .append(password);

                    //获取剪切板管理器
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    //设置内容到剪切板
                    cm.setText(builder);
                    Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.rl_save: {
                if (!ButtonUtil.isFastDoubleClick()) {
                    // The network is checked here and again in onSure, after the wait dialog is
                    // shown.
                    if (APNUtil.tipNetWorkAvailable(this)) {
                        onSure();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AtyContainer.getInstance().removeActivity(this);
        finish();
    }

    /**
     * The typed operator and password are stored on the application object before the login
     * starts, so they are set even if a later step fails.
     */
    private synchronized void onSure() {
        mAppcts.Operator = OperatorCode;
        mAppcts.mPassword = password;

        if (mWaitDialog != null && !mWaitDialog.isShowing())
            mWaitDialog.show();
        if (APNUtil.tipNetWorkAvailable(this)) {
            doLogin();
        }
    }

    /**
     * The network calls run off the UI thread; every result reaches the screen only through
     * myMessageHandler.
     */
    private void doLogin() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Tenant, branch and grants are zeroed before the login, so a failed login leaves
                // zeros rather than a previous session's values; LoginRequest sets TenantId,
                // BranchId and PosGrant again on success.
                mAppcts.TenantId = 0L;
                mAppcts.BranchId = 0L;
                mAppcts.PosGrant = 0;
                mAppcts.SheetGrant = 0;

                operatorLogin();
            }
        };
        thread.start();
    }

    private void operatorLogin() {
        // Message 1003 is posted first, so the wait dialog shown in onSure reads the "checking
        // login" text while the requests run.
        Message msg = new Message();
        msg.what = 1003;
        msg.obj = getString(R.string.CheckLoginInfo);
        myMessageHandler.sendMessage(msg);

        try {
            // The nested ifs short-circuit: for example, if GetClientInfo fails, GetSystemParam is
            // never called and no 1000 is posted. Each failing step posts its own failure message.
            if (ShakeHands(TenantCode, OperatorCode)) // 握手
            {
                if (LoginRequest(false, mOperatorId, OperatorCode, password)) // 登陆
                {
                    if (GetClientInfo()) {
                        if (GetSystemParam()) {
                            msg = new Message();
                            msg.what = 1000;
                            myMessageHandler.sendMessage(msg);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //握手
    private boolean ShakeHands(String TenantCode, String operatorCode) {
        // The parameter shadows the field of the same name; a null tenant code becomes "", so the
        // encrypted payload is then "\t" followed by the operator code.
        boolean success = false;
        try {
            if (TenantCode == null)
                TenantCode = "";

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("AppName", "cloud.pos.cy.Android");
            jsonRequest.put("PKV", mUtil.PKV());
            jsonRequest.put("TenantCode", mUtil.Encrypt(TenantCode + "\t" + operatorCode));

            JSONObject jsonResponse = HttpHelper.RequestToPlatform(context, "platform/api/clientsystem/shakehands", jsonRequest, myMessageHandler);
            if (jsonResponse == null)
                return success;

            // getString throws JSONException when a key is absent, which lands in the catch below
            // and posts 1002 with the exception text.
            String Shakehands = jsonResponse.getString("Shakehands");
            String HexOperatorId = jsonResponse.getString("HexOperatorId");
            mOperatorId = TextUtils.isEmpty(HexOperatorId) ? 0 : Long.parseLong(HexOperatorId, 16); // 十六进制id

            mAppcts.HTTPURL = jsonResponse.getString("HostName");

            if (!mAppcts.HTTPURL.toLowerCase().trim().startsWith("http://")
                    && !mAppcts.HTTPURL.toLowerCase().trim().startsWith("https://"))
                mAppcts.HTTPURL = "http://" + mAppcts.HTTPURL;
            if (!mAppcts.HTTPURL.toLowerCase().trim().endsWith("/"))
                mAppcts.HTTPURL = mAppcts.HTTPURL + "/";

            // The push server address is saved before the HostName emptiness check, so it is
            // stored even when that check then fails.
            SharedPreferences share = mAppcts.getSharedPreferences("PushServer", MODE_PRIVATE);
            SharedPreferences.Editor editor = share.edit();
            editor.putString("PushServer", jsonResponse.getString("RabbitPushServer"));
            editor.commit();

            if (TextUtils.isEmpty(jsonResponse.getString("HostName"))) {
                Message msg = new Message();
                msg.what = 1002;
                msg.obj = "获取主机信息失败!";
                myMessageHandler.sendMessage(msg);
            } else {
                // Second pass: the value is also lowercased and trimmed before being stored in
                // HTTPURL, so later requests use that form.
                String tmpURL = mAppcts.HTTPURL.trim().toLowerCase();
                if (!tmpURL.startsWith("http://") && !tmpURL.startsWith("https://"))
                    tmpURL = "http://" + tmpURL;
                if (!tmpURL.endsWith("/"))
                    tmpURL = tmpURL + "/";
                mAppcts.HTTPURL = tmpURL;
                Log.d("Http Url:", mAppcts.HTTPURL);

                // success becomes true only when SetShakehands accepts the key; on failure, 1002
                // is posted and false is returned.
                if (!mUtil.SetShakehands(Shakehands)) // 设置握手KEY
                {
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = "SetShakehands失败!";
                    myMessageHandler.sendMessage(msg);
                } else {
                    success = true;
                }
            }
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 1002;
            msg.obj = e.getMessage();
            myMessageHandler.sendMessage(msg);
            e.printStackTrace();
        }
        return success;
    }

    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:
                    mWaitDialog.putMessage(msg.obj.toString());
                    break;

                // Success path: the dialog is closed, old operation logs are pruned, and the
                // "isFirst" flag in the "is" preferences (default true) picks the next screen.
                case 1000:
                    if (mWaitDialog != null && mWaitDialog.isShowing()) {
                        mWaitDialog.dismiss();
                    }
                    DbSQLite.deletePosOperLogMonthAgo();
                    SharedPreferences shared = getSharedPreferences("is", Context.MODE_PRIVATE);
                    boolean isFirst = shared.getBoolean("isFirst", true);

                    SharedPreferences.Editor editor = shared.edit();
                    // The first run goes to DeviceSetActivity, clears the flag and closes this
                    // screen. Later runs open PosMainActivity and leave this activity open.
                    if (isFirst) { // 第一次
                        Intent intent = new Intent(FinishInfoActivity.this, DeviceSetActivity.class);
                        startActivity(intent);
                        editor.putBoolean("isFirst", false);
                        editor.apply();
                        finish();
                        AtyContainer.getInstance().removeActivity(FinishInfoActivity.this);
                    } else {
                        Intent intent = new Intent(FinishInfoActivity.this, PosMainActivity.class);
                        startActivity(intent);
                    }
                    break;

                // Code 21 comes from checkDateAndTimeZone. Unlike 1002, these cases call
                // msg.obj.toString() without a null check, so the sender must always set obj.
                case 21: // 时间不正确
                case 1001: // 登录失败
                    if (mWaitDialog != null && mWaitDialog.isShowing())
                        mWaitDialog.dismiss();
                    ShowAlertMessage.showMessageDialog(context, context.getString(R.string.login_failed), msg.obj.toString());
                    break;

                case 1002: // 请求失败
                    if (mWaitDialog != null && mWaitDialog.isShowing())
                        mWaitDialog.dismiss();
                    if (msg.obj != null)
                        ShowAlertMessage.showMessageDialog(context, context.getString(R.string.request_failed), msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 登录请求
    private boolean LoginRequest(boolean isShort, long operatorId, String operatorCode, String password) {
        boolean success = false;
        try {
            JSONObject jsonRequest = new JSONObject();
            // The typed code is set before the request is built; at 370 it is replaced by the code
            // the server returns.
            mUtil.SetOperatorCode(operatorCode); // 保存当前的operator

            jsonRequest.put("AppName", mUtil.AppName());
            jsonRequest.put("PKV", mUtil.PKV());
            jsonRequest.put("SessionKey", mUtil.RequestShakehands());
            jsonRequest.put("TenantCode", mUtil.RequestTenantCode());
            jsonRequest.put("OperatorCode", mUtil.Encrypt(isShort ? ("Y" + Long.toHexString(operatorId)) : ("N" + operatorCode)));
            jsonRequest.put("Password", mUtil.Encrypt(password));

            JSONObject jsonResponse = HttpHelper.RequestWithReturn(context, "api/clientaccount/login", jsonRequest, myMessageHandler, 1);
            if (jsonResponse == null)
                return success;

            String TenantId = jsonResponse.getString("TenantId");
            String TenantName = jsonResponse.getString("TenantName");
            if (TenantName == null)
                TenantName = "";
            String tenantCode = jsonResponse.getString("TenantCode");
            String LoginCode = jsonResponse.getString("LoginCode");
            String TenantKey = jsonResponse.getString("TenantKey");
            String BranchId = jsonResponse.getString("BranchId");
            String BranchCode = jsonResponse.getString("BranchCode");
            String BranchName = jsonResponse.getString("BranchName");
            // The default time zone is kept when the key is missing or its value is JSON null.
            String timeZone = DateUtil.DEFAULT_TIMEZONE;
            if (jsonResponse.has("TimeZone")) {
                if (!jsonResponse.isNull("TimeZone"))
                    timeZone = jsonResponse.getString("TimeZone");
            }

            String ValidDate = jsonResponse.getString("ValidDate");
            String OperatorId = jsonResponse.getString("OperatorId");
            String OperatorCode = jsonResponse.getString("OperatorCode");
            String OperatorName = jsonResponse.getString("OperatorName");
            String IsCashier = jsonResponse.getString("IsCashier");
            int posGrant = jsonResponse.getInt("PosGrant");
            int DiscountLimit = jsonResponse.getInt("DiscountLimit");

            mUtil.SetOperatorCode(OperatorCode);
            // The user key is set first and then the check code. If either is rejected, 1002 is
            // posted and the method returns false without writing anything to storage.
            if (!mUtil.SetUserKey(TenantKey)) // 设置用户的密钥
            {
                Message msg = new Message();
                msg.what = 1002;
                msg.obj = getString(R.string.SetUserKeyError);
                myMessageHandler.sendMessage(msg);
            } else if (!mUtil.SetCheckCode(LoginCode)) // 设置登录码
            {
                Message msg = new Message();
                msg.what = 1002;
                msg.obj = getString(R.string.SetCheckCodeError);
                myMessageHandler.sendMessage(msg);
            } else {
                mUtil.SetBranchCode(BranchCode);
                mUtil.SetOperatorCode(OperatorCode);

                // 判断是否是同一商家，不是则清理数据库
                String chgTenantCode = DbSQLite.GetSysParam("ChangeTenantCode", "");
                SissLog.Log("登陆id --->  " + tenantCode + " == " + chgTenantCode);
                if (!tenantCode.equalsIgnoreCase(chgTenantCode)) {
                    DbSQLite.clearDb();
                }
                DbSQLite.SetSysParam("ChangeTenantCode", tenantCode);

                // Long.valueOf throws NumberFormatException on a non-numeric id; the outer catch
                // turns that into a 1002 message.
                mAppcts.TenantId = Long.valueOf(TenantId);
                mAppcts.BranchId = Long.valueOf(BranchId);
                mAppcts.OperatorCode = OperatorCode;
                mAppcts.IsCashier = IsCashier.equalsIgnoreCase("Y");
                mAppcts.PosGrant = posGrant;
                mAppcts.DiscountLimit = (short) DiscountLimit;

                // This must read the previous BranchCode before the transaction below overwrites
                // it; a new branch clears the last bill number.
                String tempBranchCode = DbSQLite.GetSysParam("BranchCode", "");
                if (!BranchCode.equalsIgnoreCase(tempBranchCode)) {
                    DbSQLite.SetSysParam("LastBillNo", ""); // 不同的店，这里清空最大单号
                }

                // The preference stores the numeric TenantId, while the LastLoginTenant system
                // parameter below stores the tenant code string.
                SharedPreferences sharedPreferences = getSharedPreferences("cloudPos",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("LastLoginTenant", mAppcts.TenantId);
                editor.apply();

                // All of these parameters are written in one transaction and are either committed
                // or rolled back. A failure here is only printed, and success is still set to true
                // afterwards.
                try {
                    DbSQLite.open();
                    DbSQLite.myBeginTransaction();

                    DbSQLite.SetSysParamOpen("LastLoginTenant", tenantCode); // 最后登录的店铺编码
                    // This stores the code the user typed, not the server's OperatorCode, and
                    // keeps only a digest of the password.
                    DbSQLite.SetSysParamOpen("LastLoginCode", operatorCode); // 最后登录的工号
                    DbSQLite.SetSysParamOpen("OperatorPwd", ExtFunc.passwordDigest(password)); // 密码的摘要
                    DbSQLite.SetSysParamOpen("TenantId", TenantId);

                    DbSQLite.SetSysParamOpen("shortLogin", "Y");

                    DbSQLite.SetSysParamOpen("TenantCode", tenantCode);
                    DbSQLite.SetSysParamOpen("TenantName", TenantName);
                    DbSQLite.SetSysParamOpen("BranchId", BranchId);
                    DbSQLite.SetSysParamOpen("BranchCode", BranchCode);
                    DbSQLite.SetSysParamOpen("BranchName", BranchName);

                    DbSQLite.SetSysParamOpen("ValidDate", ValidDate);

                    DbSQLite.SetSysParamOpen("OperatorId", OperatorId);
                    DbSQLite.SetSysParamOpen("OperatorCode", OperatorCode);
                    DbSQLite.SetSysParamOpen("OperatorName", OperatorName);
                    DbSQLite.SetSysParamOpen("HTTPURL", mAppcts.HTTPURL);

                    DbSQLite.SetSysParamOpen("DiscountLimit", DiscountLimit + "");
                    DbSQLite.SetSysParamOpen("PosGrant", posGrant + "");
                    DbSQLite.SetSysParamOpen("IsCashier", IsCashier);
                    DbSQLite.SetSysParamOpen("BindPhoneNumber", jsonResponse.optString("Phone"));

                    DbSQLite.SetSysParamOpen("TimeZone", timeZone);

                    DbSQLite.myCommitTransaction();

                } catch (Exception e) {
                    e.printStackTrace();
                    DbSQLite.myRollbackTransaction();
                } finally {
                    DbSQLite.close();
                }
                success = true;
            }
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 1002;
            msg.obj = e.getMessage();
            myMessageHandler.sendMessage(msg);
            e.printStackTrace();
        }

        return success;
    }

    // 获取客户端信息
    private boolean GetClientInfo() {
        boolean success = false;
        try {
            JSONObject jsonRequest = new JSONObject();
            // The device GUID is generated once, saved, and then reused on every later login.
            String devId = DbSQLite.GetSysParam("GUID", "");
            if (devId.isEmpty()) {
                devId = ExtFunc.createGuid(this);
                DbSQLite.SetSysParam("GUID", devId);
            }

            jsonRequest.put("AppName", mUtil.AppName());
            jsonRequest.put("PKV", mUtil.PKV());
            jsonRequest.put("TenantCode", mUtil.RequestTenantCode());
            jsonRequest.put("SessionKey", mUtil.RequestSessionKey());
            jsonRequest.put("GUID", devId);

            JSONObject jsonResponse = HttpHelper.RequestWithReturn(context, "api/clientsystem/clientinfo", jsonRequest, myMessageHandler, 1);
            if (jsonResponse == null)
                return success;

            // The server's date and time drive the clock check below. If that check fails, it has
            // already posted message 21, and nothing is written.
            String serviceDate = jsonResponse.getString("BillDate"); // 服务器的时间
            String serviceTime = jsonResponse.getString("Time");

            // optString gives "" when the key is absent, so isRecharge is never null here.
            mAppcts.isRecharge = jsonResponse.optString("HasMemberSavingGrant");  // 是否有充值

            if (checkDateAndTimeZone(context, myMessageHandler, serviceDate, serviceTime)) {
                try {
                    DbSQLite.open();
                    DbSQLite.myBeginTransaction();

                    DbSQLite.SetSysParamOpen("ClientCode", jsonResponse.getString("ClientCode"));
                    DbSQLite.SetSysParamOpen("BillDate", serviceDate); // 服务器的日期
                    DbSQLite.SetSysParamOpen("BillMaxNo", jsonResponse.getString("BillMaxNo"));
                    DbSQLite.SetSysParamOpen("BillTime", serviceTime);
                    // The last bill number is cleared on every successful client-info call, not
                    // only when the branch changes.
                    DbSQLite.SetSysParamOpen("LastBillNo", ""); // 清空最大单号

                    DbSQLite.myCommitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    DbSQLite.myRollbackTransaction();
                } finally {
                    DbSQLite.close();
                }

                success = true;
            }

        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 1002;
            msg.obj = e.getMessage();
            myMessageHandler.sendMessage(msg);
            e.printStackTrace();
        }

        return success;
    }

    // 获取系统参数
    private boolean GetSystemParam() {
        boolean success = false;
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("AppName", mUtil.AppName());
            jsonRequest.put("PKV", mUtil.PKV());
            jsonRequest.put("SessionKey", mUtil.RequestSessionKey());
            jsonRequest.put("TenantCode", mUtil.RequestTenantCode());

            JSONObject jsonResponse = HttpHelper.RequestWithReturn(context, "api/clientsystem/clientsetting", jsonRequest, myMessageHandler, 1);
            if (jsonResponse == null)
                return success;
            SissLog.Log("系统参数---> 已获取");

            // A missing "Settings" array throws, and the catch below reports it as 1002.
            JSONArray setArray = jsonResponse.getJSONArray("Settings");
            int count = setArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = setArray.getJSONObject(i);
                // Codes and values are trimmed. The two codes matched below go to mUtil user data;
                // every other setting becomes a DbSQLite system parameter, each written on its own
                // without a transaction.
                String Code = jsonObject.getString("Code").trim();
                String Value = jsonObject.getString("Value").trim();

                if (Code.equalsIgnoreCase("AliPayMd5Key") || Code.equalsIgnoreCase("RFRWPASS")) {
                    mUtil.SetUserData(Code, Value);
                } else {
                    DbSQLite.SetSysParam(Code, Value);
                }
            }

            success = true;

        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 1002;
            msg.obj = e.getMessage();
            myMessageHandler.sendMessage(msg);
            e.printStackTrace();
        }

        return success;
    }

    // 检测时间和服务器时间是否正常
    public static boolean checkDateAndTimeZone(Context context, Handler handler, String serviceDate, String serviceTime) {
        // The client hour comes from new Date() in the device's default zone, while the client
        // date comes from DateUtil.getClientCalendar, so the two come from different sources.
        SimpleDateFormat f = new SimpleDateFormat("HH");
        String clientTime = f.format(new Date()).toString(); // 获取系统当前时间的小时
        int clientTimeInt = Integer.valueOf(clientTime);
        // serviceTime needs at least five characters, such as "14:30:00", because both the hour
        // and the HH:mm shown in the message are cut from it.
        String serviceHour = serviceTime.substring(0, 2);
        int serviceInt = Integer.valueOf(serviceHour);

        String clientDate = DateFormat.format("yyyy-MM-dd", DateUtil.getClientCalendar()).toString();
        SissLog.Log("日期对比--->  服务端: " + serviceDate + " === 客户端: " + clientDate);

        // The dates must match exactly as yyyy-MM-dd strings; "2-digit month" padding matters, so
        // a server date without leading zeros would fail.
        if (!serviceDate.equals(clientDate)) {
            handler.sendMessage(handler.obtainMessage(21,
                    context.getResources().getString(R.string.tips_time_is_not_right,
                            serviceDate + " " + serviceTime.substring(0, 5))));
            return false;
        }

        SissLog.Log("日期对比--->  服务端: " + serviceTime + " === 客户端: " + clientTime);
        // At most one hour of difference is allowed. With a server hour of 14, a client hour of 15
        // passes and 16 fails. Minutes are ignored, so 14:59 against 15:58 still passes.
        if (Math.abs(clientTimeInt - serviceInt) > 1) {
            handler.sendMessage(handler.obtainMessage(21,
                    context.getResources().getString(R.string.tips_time_is_not_right,
                            serviceDate + " " + serviceTime.substring(0, 5))));
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // The activity is removed from the container here as well as on the back paths, so every
        // way of closing it unregisters it.
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
