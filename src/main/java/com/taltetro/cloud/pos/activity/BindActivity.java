/*
 * Binds a third-party login account (account and type arrive as intent extras) to an existing
 * operator account by first logging in with one of two credential forms. On confirm, a background
 * thread runs four steps in order: handshake, login, client info and system settings. Each step
 * that fails posts a failure message itself and returns false, which stops the chain. Success
 * posts 1000 to the main-thread handler, which starts the bind request; that request's success
 * posts 22, which opens the main POS screen. Results are written into the ApplicationExt fields,
 * CloudUtil session state, shared preferences and the local SQLite system parameters, and the
 * later requests build their parameters from the CloudUtil state set by the handshake and login.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.SissLog;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message code posted by ShakeHands when the server reports that the account needs activation
	 * and RegisterType is "2"; the login chain stops there.
	 */
	public final static int CHECK_PWD=28;
	/**
	 * Message code posted by checkDateAndTimeZone when the device date or hour differs from the
	 * server's; the handler dismisses the wait dialog and shows the text as a login failure.
	 */
	public static final int UPDATE_DATE_ACTION = 21;
	public final static int GO_ACTIVATION=29;

	private static final int GET_APP_VERSION = 0x01;
	/**
	 * Passed to HttpHelper.HttpGetRequest as the message code for the register response; the
	 * handler opens RegisterActivity with the raw response text.
	 */
	private static final int REGISTER_GET_REQUEST_OK = 2000;
	private static final int REGISTER_GET_REQUEST_FAILED = 2001;
	private ApplicationExt mAppcts = null;
	private CloudUtil mUtil = null;
	private Context mContext = BindActivity.this;

	/**
	 * Credentials copied from the form by onSure on the UI thread and read by the login thread;
	 * mTenantCode stays "" for the phone/mail form.
	 */
	private String mTenantCode = "";
	/**
	 * Reset to 0 by onSure, then filled by ShakeHands from the server's hex operator id before
	 * LoginRequest uses it.
	 */
	private long mOperatorId = 0;
	private String mOperatorCode = "";
	private String mPassword = "";


	private TextView tv_login_phone_and_mail;
	private TextView tv_login_phone_line;
	private TextView tv_login_common;
	private TextView tv_login_common_line;
	private TextView tv_forget_password;
	private TextView tv_no_account;

	private RelativeLayout rl_login_button;
	private RelativeLayout rl_login_phone_and_mail_content;
	private RelativeLayout rl_login_common_content;

	private EditText et_login_phone_merchants;
	private EditText et_login_phone_password;

	private EditText et_login_common_merchants;
	private EditText et_login_username;
	private EditText et_login_common_password;

	private WaitDialog mWaitDialog;
	/**
	 * Chooses which form onSure reads; set only by the two tab clicks, so the tenant/username form
	 * is read until the phone/mail tab is clicked.
	 */
	private boolean isShortLogin = false;
	private Object sign = new Object();

	/**
	 * Read by bind(), which calls equals on bindType, so the launching intent must supply it.
	 */
	private String bindAccount;
	private String bindType;
	private JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before touchListener and clickListener because they attach listeners
		// to the views it looks up; initData creates mUtil and the wait dialog before any click
		// can use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);

		//第三方登录传入的绑定账号和绑定类型
		bindAccount = getIntent().getStringExtra("bindAccount");
		bindType = getIntent().getStringExtra("bindType");

		Toast.makeText(this,"首次使用第三方登录 请先绑定",Toast.LENGTH_SHORT).show();

		initView();
		initData();
		touchListener();
		clickListener();
	}

	private void initView() {
		// The back button goes through the activity's own onClick switch.
		findViewById(R.id.rl_back).setOnClickListener(this);
		rl_login_button = (RelativeLayout) findViewById(R.id.rl_login_button);
		rl_login_phone_and_mail_content = (RelativeLayout) findViewById(R.id.rl_login_phone_and_mail_content);
		rl_login_common_content = (RelativeLayout) findViewById(R.id.rl_login_common_content);
		tv_login_phone_and_mail = (TextView) findViewById(R.id.tv_login_phone_and_mail);
		tv_login_phone_line = (TextView) findViewById(R.id.tv_login_phone_line);
		tv_login_common = (TextView) findViewById(R.id.tv_login_common);
		tv_login_common_line = (TextView) findViewById(R.id.tv_login_common_line);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		tv_no_account = (TextView) findViewById(R.id.tv_no_account);
		et_login_phone_merchants = (EditText) findViewById(R.id.et_login_phone_merchants);
		et_login_phone_password = (EditText) findViewById(R.id.et_login_phone_password);
		et_login_common_merchants = (EditText) findViewById(R.id.et_login_common_merchants);
		et_login_username = (EditText) findViewById(R.id.et_login_username);
		et_login_common_password = (EditText) findViewById(R.id.et_login_common_password);
	}

	private void initData() {
		// Login results are stored on this shared application object, so later screens can read
		// the tenant, branch and grants from it.
		mAppcts = (ApplicationExt) getApplicationContext();
		mUtil = new CloudUtil(this);
		mWaitDialog = new WaitDialog(this);
	}

	private void clickListener() {
		tv_login_phone_and_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ButtonUtil.isFastDoubleClick()) {
					isShortLogin = true;
					showShortLogin();
				}
			}
		});
		tv_login_common.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ButtonUtil.isFastDoubleClick()) {
					isShortLogin = false;
					showCommonLogin();
				}
			}
		});
		// The login button, the no-account link and the forgot-password link are all routed to the
		// activity's onClick.
		rl_login_button.setOnClickListener(this);
		tv_forget_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ButtonUtil.isFastDoubleClick()) {

				}
			}
		});
		tv_no_account.setOnClickListener(this);
		// Replaces the empty listener set above, so the forgot-password click is handled by the
		// activity's onClick, which opens the browser.
		tv_forget_password.setOnClickListener(this);
	}

	private void touchListener() {
		// Both views share the application's single touch listener.
		rl_login_button.setOnTouchListener(ApplicationExt.instance().getTouchListener());
		tv_no_account.setOnTouchListener(ApplicationExt.instance().getTouchListener());
	}

	// 业务操作模块
	private void showShortLogin() {
		// Highlights the phone/mail tab and shows its form; showCommonLogin is the exact mirror of
		// this.
		tv_login_phone_and_mail.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
		tv_login_phone_line.setVisibility(View.VISIBLE);
		tv_login_common.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
		tv_login_common_line.setVisibility(View.GONE);
		rl_login_phone_and_mail_content.setVisibility(View.VISIBLE);
		rl_login_common_content.setVisibility(View.GONE);

	}

	// 业务操作模块
	private void showCommonLogin() {
		tv_login_phone_line.setVisibility(View.GONE);
		tv_login_common_line.setVisibility(View.VISIBLE);
		tv_login_common.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
		tv_login_phone_and_mail.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
		rl_login_phone_and_mail_content.setVisibility(View.GONE);
		rl_login_common_content.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Each action is guarded by ButtonUtil.isFastDoubleClick, either here or inside the called
		// method, so a quick second tap does nothing.
		int id = v.getId();
		switch (id) {
		case R.id.rl_back:
			this.finish();
			break;
		case R.id.rl_login_button:
			if (!ButtonUtil.isFastDoubleClick()){
				onSure();
			}
			break;
		case R.id.tv_forget_password:
			if (!ButtonUtil.isFastDoubleClick()) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				String p="http://passport.vendor.example/Account/GetPassword";
				Uri content_url = Uri.parse(p);
				intent.setData(content_url);
				// startActivity throws when no app can handle the VIEW intent; the catch shows a
				// missing-browser alert instead of crashing.
				try {
					startActivity(intent);
				}catch (Exception e){
					e.printStackTrace();
					String msg = getResources().getString(R.string.warning_do_not_have_browser);
					ShowAlertMessage.showAlertDialogUIMain(msg,this);
				}
			}
			break;
		case R.id.tv_no_account:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized so that two confirms cannot interleave while they write the shared credential
	 * fields. An empty operator or password moves focus to that field and returns before any
	 * network work starts.
	 */
	private synchronized void onSure() {
		String Operator = "";
		String pwd = "";
		String Tenant = "";
		if (isShortLogin) {
			Operator = et_login_phone_merchants.getText().toString().trim();
			pwd = et_login_phone_password.getText().toString().trim();
			if (Operator.length() == 0) {
				et_login_phone_merchants.requestFocus();
				return;
			}
			if (pwd.length() == 0) {
				et_login_phone_password.requestFocus();
				return;
			}
		} else {
			Tenant = et_login_common_merchants.getText().toString().trim();
			Operator = et_login_username.getText().toString().trim();
			pwd = et_login_common_password.getText().toString().trim();
			if (Operator.length() == 0) {
				et_login_username.requestFocus();
				return;
			}
			// Checks the raw, untrimmed field length, unlike the phone/mail branch, so a password
			// of only spaces passes this check and is sent as the trimmed empty string.
			if (et_login_common_password.length() == 0) {
				et_login_common_password.requestFocus();
				return;
			}
		}
		// The entered credentials are also published on the application object before the login
		// starts.
		mAppcts.Operator = Operator;
		mAppcts.mPassword = pwd;
		if (mWaitDialog != null) {
			if (!mWaitDialog.isShowing())
				mWaitDialog.show();
		}
		mTenantCode = Tenant;
		mOperatorId = 0;
		mOperatorCode = Operator;
		mPassword = pwd;
		// Login only starts when APNUtil reports a usable network.
		if (APNUtil.tipNetWorkAvailable(this)) {
			//从服务器取得数据
			doLogin();
		}
	}


	private void doLogin() {
		Thread loginThread = new Thread() {
			public void run() {
				// Zeroing these first means a failed attempt leaves zeros here rather than the
				// values from a previous session.
				mAppcts.TenantId = 0;
				mAppcts.BranchId = 0;
				mAppcts.PosGrant = 0;
				mAppcts.SheetGrant = 0;
				operatorLogin();
			}
		};
		loginThread.start();
	}

	/**
	 * Runs on the login thread; it reports progress only through handler messages. 1003 updates
	 * the wait-dialog text, and 1000 means all four steps passed. An exception thrown outside the
	 * steps is only printed.
	 */
	private void operatorLogin() {
		Message msg = new Message();
		msg.what = 1003;
		msg.obj = "请稍等...";
		myMessageHandler.sendMessage(msg);
		try {
			// 第一步：握手
			if (!this.ShakeHands(mTenantCode, mOperatorCode)) {
				return;
			}
			// 第二步：登录请求
			if (!this.LoginRequest(mTenantCode.equalsIgnoreCase(""), mOperatorId, mOperatorCode, mPassword)) {
				return;
			}
			// 第三步：获取客户端信息
			if (!this.GetClientInfo()) {
				return;
			}
			// 第四步：获取设置
			if (!this.GetSystemParam()) {
				return;
			}
			msg = new Message();
			msg.what = 1000;
			myMessageHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only after the host URL is stored and CloudUtil accepts the handshake token;
	 * every failure posts a message first.
	 */
	private boolean ShakeHands(String TenantCode, String operatorCode) {
		try {
			String s = "";
			if (TenantCode == null) {
				s = "";
			} else {
				s = TenantCode;
			}
			JSONObject param = new JSONObject();
			param.put("AppName", "cloud.pos.cy.Android");
			param.put("PKV", mUtil.PKV());
			// The tenant and operator are joined by a tab before encryption, e.g. tenant "" and
			// operator "op1" give "\top1".
			param.put("TenantCode", mUtil.Encrypt(s + "\t" + operatorCode));
			JSONObject jsonResponse = HttpHelper.RequestToPlatform(mContext, "platform/api/clientsystem/shakehands", param, myMessageHandler);
			if (jsonResponse == null)
				return false;
			String IsNeedActivated = jsonResponse.optString("IsNeedActivated");
			String rabbitPushServer = jsonResponse.optString("RabbitPushServer");
			String RegisterType = jsonResponse.optString("RegisterType");
			// An account that needs activation with RegisterType "2" posts CHECK_PWD instead of a
			// failure text and stops the login.
			if(IsNeedActivated.equals("true") && RegisterType.equals("2")){
				Message msg = myMessageHandler.obtainMessage();
				msg.what = CHECK_PWD;
				myMessageHandler.sendMessage(msg);
				return false;
			}

			// getString throws JSONException when a key is absent; the catch below turns that into
			// a 1002 failure carrying the exception message.
			String Shakehands = jsonResponse.getString("Shakehands");
			String HexOperatorId = jsonResponse.getString("HexOperatorId");
			// The id arrives in hex, e.g. "1A" becomes 26; an empty value gives 0.
			mOperatorId = TextUtils.isEmpty(HexOperatorId) ? 0 : Long.parseLong(HexOperatorId, 16);
			
			// Http Url
			mAppcts.HTTPURL = jsonResponse.getString("HostName");
			if (!mAppcts.HTTPURL.toLowerCase().trim().startsWith("http://")
					&& !mAppcts.HTTPURL.toLowerCase().trim().startsWith("https://")) {
				mAppcts.HTTPURL = "http://" + mAppcts.HTTPURL;
			}
			if (!mAppcts.HTTPURL.toLowerCase().trim().endsWith("/")) {
				mAppcts.HTTPURL = mAppcts.HTTPURL + "/";
			}

			SharedPreferences share = mAppcts.getSharedPreferences("PushServer", MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();
			// getString here requires RabbitPushServer, although optString above tolerated its
			// absence; a missing key sends the handshake to the 1002 catch.
			editor.putString("PushServer", jsonResponse.getString("RabbitPushServer"));
			editor.commit();

			// Tests the raw HostName value from the response, not the normalized URL.
			if (TextUtils.isEmpty(jsonResponse.getString("HostName"))) {
				Message msg = new Message();
				msg.what = 1002;
				msg.obj = "获取主机信息失败!";
				myMessageHandler.sendMessage(msg);
				return false;
			}

			String tmpURL = mAppcts.HTTPURL.trim().toLowerCase();
			if (!tmpURL.startsWith("http://") && !tmpURL.startsWith("https://")) {
				tmpURL = "http://" + tmpURL;
			}
			if (!tmpURL.endsWith("/")) {
				tmpURL = tmpURL + "/";
			}
			mAppcts.HTTPURL = tmpURL;
			Log.d("Http Url:", mAppcts.HTTPURL);

			if (!mUtil.SetShakehands(Shakehands)) {
				Message msg = new Message();
				msg.what = 1002;
				msg.obj = "SetShakehands失败!";
				myMessageHandler.sendMessage(msg);
				return false;
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1002;
			msg.obj = e.getMessage();
			myMessageHandler.sendMessage(msg);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns true once the server accepts the login and the CloudUtil keys are set. A failure
	 * while saving to the local database is only logged and rolled back; the method still returns
	 * true in that case.
	 */
	private boolean LoginRequest(boolean isShort, long operatorId, String operatorCode, String aPassword) {
		try {
			JSONObject param = new JSONObject();
			mUtil.SetOperatorCode(operatorCode);
			param.put("AppName", mUtil.AppName());
			param.put("PKV", mUtil.PKV());
			param.put("SessionKey", mUtil.RequestShakehands());
			param.put("TenantCode", mUtil.RequestTenantCode());
			// The short form sends the numeric id in hex, e.g. id 26 becomes "Y1a"; the other form
			// sends "N" followed by the typed code.
			param.put("OperatorCode", mUtil.Encrypt(isShort ? "Y" + Long.toHexString(operatorId) : "N" + operatorCode));
			param.put("Password", mUtil.Encrypt(aPassword));
			JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientaccount/login", param, myMessageHandler,
					1);
			if (jsonResponse == null)
				return false;
			else {
				String TenantId = jsonResponse.getString("TenantId");
				String TenantName = jsonResponse.getString("TenantName");
				if (TenantName == null) {
					TenantName = "";
				}
				String tenantCode = jsonResponse.getString("TenantCode");
				String LoginCode = jsonResponse.getString("LoginCode");
				String TenantKey = jsonResponse.getString("TenantKey");
				String BranchId = jsonResponse.getString("BranchId");
				String BranchCode = jsonResponse.getString("BranchCode");
				String BranchName = jsonResponse.getString("BranchName");
				String TimeZone = DateUtil.DEFAULT_TIMEZONE;
				// The default zone is kept when TimeZone is absent or JSON null.
				if (jsonResponse.has("TimeZone") && !jsonResponse.isNull("TimeZone")) {
					TimeZone = jsonResponse.getString("TimeZone");
				}
				String ValidDate = jsonResponse.getString("ValidDate");
				String OperatorId = jsonResponse.getString("OperatorId");
				String OperatorCode = jsonResponse.getString("OperatorCode");
				String OperatorName = jsonResponse.getString("OperatorName");
				String IsCashier = jsonResponse.getString("IsCashier");
				String isTry = jsonResponse.getString("isTry");
				int posGrant = jsonResponse.getInt("PosGrant");
				int DiscountLimit = jsonResponse.getInt("DiscountLimit");
                String Phone = jsonResponse.optString("Phone");

				mUtil.SetOperatorCode(OperatorCode);
				// Both the tenant key and the check code must be accepted by CloudUtil, or the
				// login fails with a localized message.
				if (!mUtil.SetUserKey(TenantKey)) {
					Message msg = new Message();
					msg.what = 1002;
					msg.obj = this.getString(R.string.SetUserKeyError);
					myMessageHandler.sendMessage(msg);
					return false;
				}
				if (!mUtil.SetCheckCode(LoginCode)) {
					Message msg = new Message();
					msg.what = 1002;
					msg.obj = this.getString(R.string.SetCheckCodeError);
					myMessageHandler.sendMessage(msg);
					return false;
				}
				mUtil.SetBranchCode(BranchCode);
				mUtil.SetOperatorCode(OperatorCode);

				String chgTenantCode = DbSQLite.GetSysParam("ChangeTenantCode", "");

				SissLog.Log("登陆id --->  " + tenantCode + " == " + chgTenantCode);
				// A tenant code that differs from the last stored one wipes the local database, so
				// data from another tenant is not reused; on a first login the stored value is "",
				// so this branch runs.
				if (!tenantCode.equalsIgnoreCase(chgTenantCode)) {
					DbSQLite.clearDb();
				}
				DbSQLite.SetSysParam("ChangeTenantCode", tenantCode);
				// 更新Application中的信息
				mAppcts.TenantId = Long.valueOf(TenantId);
				mAppcts.BranchId = Long.valueOf(BranchId);
				mAppcts.OperatorCode = OperatorCode;
				mAppcts.IsCashier = (IsCashier.equalsIgnoreCase("Y"));
				mAppcts.PosGrant = posGrant;
				mAppcts.DiscountLimit = (short) DiscountLimit;

				String tempBranchCode = DbSQLite.GetSysParam("BranchCode", "");
				// The comparison uses the BranchCode saved by the previous login, because the new
				// one is written only further down; a branch change clears the last bill number.
				if (!BranchCode.equalsIgnoreCase(tempBranchCode)) {
					DbSQLite.SetSysParam("LastBillNo", "");
				}

				// 保存上次登录的商户
				SharedPreferences sharedPreferences = getSharedPreferences("cloudPos", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The preference stores the numeric tenant id, while the database row with the
				// same name stores the tenant code.
				editor.putLong("LastLoginTenant", mAppcts.TenantId);
				editor.apply();
				try {
					// All these parameters are written in one transaction, so either the whole set
					// is saved or none of it.
					DbSQLite.open();
					DbSQLite.myBeginTransaction();
					DbSQLite.SetSysParamOpen("LastLoginTenant", tenantCode);
					DbSQLite.SetSysParamOpen("LastLoginCode", operatorCode);
					// Only a digest of the password is stored locally.
					DbSQLite.SetSysParamOpen("OperatorPwd", ExtFunc.passwordDigest(aPassword));
					DbSQLite.SetSysParamOpen("TenantId", TenantId);
					// Stores "Y" when the tenant/username form is visible and "N" otherwise.
					DbSQLite.SetSysParamOpen("shortLogin", rl_login_common_content.getVisibility()==View.VISIBLE?"Y":"N");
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
					DbSQLite.SetSysParamOpen("BindPhoneNumber", Phone);
					DbSQLite.SetSysParamOpen("isTry", isTry);
					DbSQLite.SetSysParamOpen("TimeZone", TimeZone);

					DbSQLite.myCommitTransaction();
				} catch (Exception ex) {
					ex.printStackTrace();
					DbSQLite.myRollbackTransaction();
				} finally {
					DbSQLite.close();
				}
				return true;
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1002;
			msg.obj = e.getMessage();
			myMessageHandler.sendMessage(msg);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends a per-device GUID and checks the device clock against the server; both the date and
	 * the hour must match before the bill parameters are saved.
	 */
	private boolean GetClientInfo() {
		try {
			JSONObject param = new JSONObject();
			String devId = DbSQLite.GetSysParam("GUID", "");
			// The GUID is created once and then reused from the database on every later login.
			if (devId.isEmpty()) {
				devId = ExtFunc.createGuid(this);
				DbSQLite.SetSysParam("GUID", devId);
			}
			param.put("AppName", mUtil.AppName());
			param.put("PKV", mUtil.PKV());
			param.put("TenantCode", mUtil.RequestTenantCode());
			param.put("SessionKey", mUtil.RequestSessionKey());
			param.put("GUID", devId);
			JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/clientinfo", param, myMessageHandler,
					1);
			if (jsonResponse == null)
				return false;
			String serviceDate = jsonResponse.getString("BillDate");
			String serviceTime = jsonResponse.getString("Time");

			// optString gives "" when the flag is absent.
			mAppcts.isRecharge = jsonResponse.optString("HasMemberSavingGrant");

			// On a mismatch, checkDateAndTimeZone has already posted UPDATE_DATE_ACTION, so this
			// returns without posting another message.
			if (!checkDateAndTimeZone(mContext, myMessageHandler, serviceDate, serviceTime)) {
				return false;
			}
			try {
				DbSQLite.open();
				DbSQLite.myBeginTransaction();
				DbSQLite.SetSysParamOpen("ClientCode", jsonResponse.getString("ClientCode"));
				DbSQLite.SetSysParamOpen("BillDate", serviceDate);
				DbSQLite.SetSysParamOpen("BillMaxNo", jsonResponse.getString("BillMaxNo"));
				DbSQLite.SetSysParamOpen("BillTime", serviceTime);
                // Each successful client-info fetch resets the last bill number.
                DbSQLite.SetSysParamOpen("LastBillNo", "");
				DbSQLite.myCommitTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				DbSQLite.myRollbackTransaction();
			} finally {
				DbSQLite.close();
			}
			return true;
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1002;
			msg.obj = e.getMessage();
			myMessageHandler.sendMessage(msg);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each setting from the server is stored as a local system parameter, except the two codes
	 * below, which are kept only in CloudUtil memory and logged masked. Settings are written one
	 * by one, not in a transaction, so a bad entry partway through keeps the earlier ones and
	 * posts 1002.
	 */
	private boolean GetSystemParam() {
		try {
			JSONObject param = new JSONObject();
			param.put("AppName", mUtil.AppName());
			param.put("PKV", mUtil.PKV());
			param.put("SessionKey", mUtil.RequestSessionKey());
			param.put("TenantCode", mUtil.RequestTenantCode());
			JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/clientsetting", param, myMessageHandler,
					1);
			if (jsonResponse == null)
				return false;
			else {
				SissLog.Log("系统参数---> 已获取");
				JSONArray setArray = jsonResponse.getJSONArray("Settings");
				int length = setArray.length();
				for (int index = 0; index < length; index++) {
					JSONObject obj = setArray.getJSONObject(index);
					String settingCode = obj.getString("Code").trim();
					String settingValue = obj.getString("Value").trim();
					// 将密码存入内存，不再写入本地。
					if (settingCode.equalsIgnoreCase("AliPayMd5Key") || settingCode.equalsIgnoreCase("RFRWPASS")) {
						mUtil.SetUserData(settingCode, settingValue);
						ExtFunc.d(settingCode, "******");
					} else
						DbSQLite.SetSysParam(settingCode, settingValue);
				}
				return true;
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1002;
			msg.obj = e.getMessage();
			myMessageHandler.sendMessage(msg);
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1000://登录成功后进行绑定
					// Login succeeded, so the bind request starts; the wait dialog stays up until
					// 22 or a failure arrives.
					bind();
					break;
				case 22://绑定完成，进入收银主界面
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						mWaitDialog.dismiss();
					}
					Intent intent = new Intent(mContext, PosMainActivity.class);
					// Opens the POS screen without finishing this activity.
					startActivity(intent);
					break;
				case UPDATE_DATE_ACTION: // 日期时间不一致
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						mWaitDialog.dismiss();
					}
					if (msg.obj != null)
						showMessageDialog(R.string.login_failed, msg.obj.toString());
					break;
				case 1002: // 失败信息
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						mWaitDialog.dismiss();
					}
					if (msg.obj != null)
						showMessageDialog(R.string.request_failed, msg.obj.toString());
					break;
				case 1001: // 登录失败信息
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						mWaitDialog.dismiss();
					}
					if (msg.obj != null)
						showMessageDialog(R.string.login_failed, msg.obj.toString());
					break;
				case 1003: // 等待信息
					// Assumes obj is non-null, as operatorLogin always sets it for 1003.
					mWaitDialog.putMessage(msg.obj.toString());
					break;
				case REGISTER_GET_REQUEST_OK:
					if (msg.obj != null) {
						try {
							// The response must parse as a JSON object; otherwise the
							// JSONException is printed and RegisterActivity is not opened.
							JSONObject JsonObject = new JSONObject(msg.obj.toString());
							String IndustryList = JsonObject.optString("IndustryList");

							Intent intent2 = new Intent(BindActivity.this, RegisterActivity.class);
							intent2.putExtra("REGISTER_RETURN_INFO",msg.obj.toString());
							startActivity(intent2);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * 判断客户端日期与服务端日期是否相同、小时相差是否超过1小时
	 *
	 * @param context           此界面的上下文
	 * @param messageHandler    因为 handl不能直接提醒信息，需要用到在那个界面运行，
	 * @param serviceDate       服务器的时间 格式为"yyyy-MM-dd"  eg. 2017-01-10
	 * @param serviceTime       服务器的时间 格式为"HH:mm:ss"  eg. 12:59:59
	 * @return 日期相同且小时差不超过1时返回 true，否则发送提示消息并返回 false
	 */
	public static boolean checkDateAndTimeZone(Context context, Handler messageHandler, String serviceDate, String serviceTime) {
		// serviceTime must start with a two-digit hour and have at least five characters for the
		// message text, or this throws; GetClientInfo catches that as a 1002 failure.
		SimpleDateFormat f = new SimpleDateFormat("HH");
		String clientTime = f.format(new Date()).toString();
		int clientTimeInt = Integer.valueOf(clientTime);
		String serviceHour = serviceTime.substring(0, 2);
		int serviceInt = Integer.valueOf(serviceHour);
		String clientDate = DateFormat.format("yyyy-MM-dd", DateUtil.getClientCalendar()).toString();
		SissLog.Log("日期对比--->  服务端: " + serviceDate + " === 客户端: " + clientDate);
		if (!serviceDate.equals(clientDate)) {
			messageHandler.sendMessage(messageHandler.obtainMessage(UPDATE_DATE_ACTION, context.getResources().getString(R.string.tips_time_is_not_right, serviceDate + " " + serviceTime.substring(0, 5))));
			return false;
		}
		SissLog.Log("日期对比--->  服务端: " + serviceTime + " === 客户端: " + clientTime);
		// Only the hour fields are compared, not the minutes. With server time 12:59:59, a device
		// hour of 13 passes (difference 1), while 14 fails (difference 2).
		if (Math.abs(clientTimeInt - serviceInt) > 1) {
			messageHandler.sendMessage(messageHandler.obtainMessage(UPDATE_DATE_ACTION, context.getResources().getString(R.string.tips_time_is_not_right, serviceDate + " " + serviceTime.substring(0, 5))));
			return false;
		}
		return true;
	}

	/**
	 * Called on the main thread after message 1000; the request runs on a new thread.
	 */
	private void bind() {
		if(mWaitDialog !=null && !mWaitDialog.isShowing()){
			mWaitDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject param = putProtocol();
					JSONObject json = new JSONObject();
					//添加绑定接口的参数
					if(bindType.equals("2")){
						json.put("BindType","W");
					}else if(bindType.equals("3")){
						json.put("BindType","T");
					}
					json.put("BindAccount",bindAccount);
					param.put("Account",json);
					JSONObject response = HttpHelper.RequestWithReturn(mContext,"api/clientsystem/OperatorBindAdd",param,myMessageHandler,1);
					// Only a non-null response posts 22.
					if(response !=null){
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 22;
						myMessageHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = myMessageHandler.obtainMessage();
					// No obj is set, so the handler dismisses the wait dialog but shows no message
					// dialog.
					msg.what = 1001;
                    myMessageHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Returns the whole days from now until ValidDate, counting a partial day as a full one: 1.5
	 * days ahead gives (int)(1.5 + 1) = 2. An unparsable date leaves dateTime2 at 0, so the method
	 * returns 0.
	 */
	public static int getValidInterval(String ValidDate) {
		Calendar calendar = DateUtil.getClientCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		long dateTime1 = calendar.getTimeInMillis();
		long dateTime2 = 0;
		try {
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(ValidDate));
			dateTime2 = calendar.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int days = 0;
		if (dateTime2 != 0) {
			double timespan = dateTime2 - dateTime1;
			// Negative spans also get +1 before truncation toward zero, e.g. half a day past gives
			// (int)(-0.5 + 1) = 0.
			days = (int) (timespan % (60 * 60 * 1000 * 24) == 0 ? timespan / (60 * 60 * 1000 * 24) : (timespan / (60 * 60 * 1000 * 24)) + 1);
		}
		return days;
	}

	/**
	 * Builds the common session fields that authenticated requests carry; bind adds the Account
	 * object to them.
	 */
	private JSONObject putProtocol() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("AppName", mUtil.AppName());
		data.put("PKV", mUtil.PKV());
		data.put("TenantCode", mUtil.RequestTenantCode());
		data.put("SessionKey", mUtil.RequestSessionKey());

		return data;
	}


	/**
	 * The GET is given REGISTER_GET_REQUEST_OK as its message code, which the handler turns into
	 * opening RegisterActivity; the thread itself only logs the host and industry list when Code
	 * is "0".
	 */
	private void register() {
		if (!ButtonUtil.isFastDoubleClick()) {
			if (APNUtil.tipNetWorkAvailable(this)) {
				try {
					Thread registerThread = new Thread() {
						public void run() {
							String url = "http://api.platform.vendor.example/platform/api/clientsystem/Register?type=1";
							JSONObject jsonResponse = null;
							jsonResponse = HttpHelper.HttpGetRequest(url, myMessageHandler, REGISTER_GET_REQUEST_OK);
							if (jsonResponse != null) {
								String code = jsonResponse.optString("Code");
								if ("0".equals(code)) {
									String hostName = jsonResponse.optString("HostName");
									String IndustryList = jsonResponse.optString("IndustryList");
									Log.d("MainActivity--->", "Register HostName = " + hostName + ",IndustryList = " + IndustryList);
								}
							}
						}
					};
					registerThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

}
