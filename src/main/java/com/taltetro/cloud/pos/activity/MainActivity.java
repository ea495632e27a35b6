/*
 * Drives the point-of-sale login screen. It switches between a phone form and a tenant-code form
 * and refills the last-used credentials from the local SQLite parameter store. It also starts QQ
 * and WeChat sign-in. A login runs on a worker thread as a fixed chain: handshake, account login,
 * client info, then system settings. Each step returns false to stop the chain and posts a what
 * code to myMessageHandler, which shows errors, opens binding or activation, or opens the next
 * screen on code 1000. A version check at start may download an APK and hand it to the system
 * installer.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.AppDefine;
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
import com.taltetro.cloud.pos.util.ProgressBarUtil;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.SissLog;
import com.taltetro.cloud.rpos.mobile.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/** 系统日期与服务端不一致. */
	public static final int UPDATE_DATE_ACTION = 21;

	/** 设备激活. */
	public static final int GO_ACTIVATION = 29;

	/** 密码验证. */
	public static final int CHECK_PWD = 28;

    /**
     * 获取系统最新版本信息.
     */
    private static final int GET_APP_VERSION = 1;

    /**
     * Posted by getOpenId once a WeChat union id is known; the handler then runs operatorLogin on
     * a new thread.
     */
    public static final int WXLOGIN = 3363;

    /**
     * 注册 Activity 获取的请求失败.
     */
    private static final int REGISTER_GET_REQUEST_FAILED = 2001;

    /**
     * 注册 Activity 获取的请求成功.
     */
    private static final int REGISTER_GET_REQUEST_OK = 2000;

	private RelativeLayout rl_login_button;
	/**
	 * Only one of these two forms is visible at a time; LoginRequest reads the tenant-code form's
	 * visibility to store the shortLogin flag that resetLoginInfo reads at the next start.
	 */
	private RelativeLayout rl_login_phone_and_mail_content, rl_login_common_content;
	private TextView tv_login_phone_and_mail, tv_login_phone_line, tv_login_common, tv_login_common_line, tv_forget_password;
	private TextView tv_no_account;
	private EditText et_login_phone_merchants, et_login_phone_password, et_login_common_merchants, et_login_username, et_login_common_password;
    /**
     * Registered in initData; wxLogin sends the WeChat auth request through it.
     */
    private IWXAPI api;
    /**
     * Created in initData; qqLogin starts QQ sign-in with it, and onActivityResult forwards the
     * result back to it.
     */
    private Tencent mTencent;
	private WaitDialog mWaitDialog;
	/**
	 * Holds the session state (TenantId, BranchId, HTTPURL, PosGrant and more) that the login
	 * chain writes from worker threads.
	 */
	private ApplicationExt mAppcts = null;
	private CloudUtil mUtil = null;
	private Context mContext = this;
	/**
	 * These four credential fields are set by onSure, the QQ callback or getOpenId before
	 * operatorLogin reads them on a worker thread; an empty mTenantCode marks a login without a
	 * tenant code.
	 */
	private String  mTenantCode = "";
	/**
	 * Starts at 0 for every login and is replaced by ShakeHands with the id the server returns in
	 * hex.
	 */
	private long    mOperatorId = 0;
	private String  mOperatorCode = "";
	private String  mPassword = "";
	/**
	 * True while the phone form is shown; it decides which fields onSure reads and which password
	 * onRestart clears.
	 */
	private boolean isShortLogin = false;
	/**
	 * The QQ openid or WeChat unionid, handed to BindActivity when the server rejects a
	 * third-party account.
	 */
	private String bindAccount;
	/**
	 * 1 for form login (button or Enter), 2 for WeChat, 3 for QQ; it picks the OperatorCode format
	 * in LoginRequest and whether a 1001 failure opens binding.
	 */
	private int loginType = 0;
	/**
	 * Read from the launch intent by getData; after a successful login it sends the user once to
	 * DeviceSetActivity and is then reset.
	 */
	private boolean isFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//百度统计
		StatService.start(this);
		// initView must run before initData, because resetLoginInfo inside initData writes into
		// the edit texts and toggles the forms.
		initView();
		initData();
		touchListener();
		clickListener();
		getData();
        String BRAND = Build.BRAND;//手机品牌
        String MODEL = Build.MODEL;//手机型号
        String DEVICE = Build.DEVICE;//设备名
		Log.d("MainActivity", "BRAND = " + BRAND + ",MODEL = " + MODEL+DEVICE);
	}
	/**
	 * 初始化View.
	 */
	private void initView() {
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
        findViewById(R.id.llWxLogin).setOnClickListener(this);
        findViewById(R.id.llTxLogin).setOnClickListener(this);
	}
	/**
	 * 初始化数据.
	 */
	private void initData() {
	    //初始化第三方登录的Id
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
        // The same app id is passed to both createWXAPI and registerApp.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
		mAppcts = (ApplicationExt) this.getApplicationContext();
		// The database is opened only to create tables and is closed in finally; a failure shows a
		// dialog but setup continues.
		try {
			DbSQLite.setContext(mAppcts);
			DbSQLite.open();
			DbSQLite.createTable();
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(getString(R.string.open_sqlite_failed)).setNegativeButton(getString(R.string.ok), null);
			AlertDialog dlg = builder.create();
			dlg.show();
			e.printStackTrace();
		} finally {
			DbSQLite.close();
		}
		mUtil = new CloudUtil(this);
		mUtil.doInit();
		mWaitDialog = new WaitDialog(MainActivity.this);
		// Needs DbSQLite's context set above, since it reads the last login through GetSysParam.
		resetLoginInfo();
		// Runs only when a network is available, and the request itself runs on its own thread.
		checkPosVersion();
		AtyContainer.getInstance().addLoginActivity(this);
	}
	
	/**
	 * 检查环境变量.
	 */
	private void checkEnv() {
		// 检测debug环境变量
		try {
			if (0 != (this.getApplicationInfo().flags &= 2)) {
				throw new Exception("FLAG_DEBUGGABLE error!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!AppDefine.IsDebug)	android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 重置上次登录信息.
	 */
	private void resetLoginInfo(){
		SharedPreferences sharedPreferences = getSharedPreferences("cloudPos", MODE_PRIVATE);
		// Restores the numeric tenant id that LoginRequest saved to preferences; the codes shown
		// in the fields come from the database instead.
		mAppcts.TenantId = sharedPreferences.getLong("LastLoginTenant", (long) 0);
		String lastLoginTenant = DbSQLite.GetSysParam("LastLoginTenant", "");
		String lastLoginCode = DbSQLite.GetSysParam("LastLoginCode", "");
		// Only an exact "N" selects the phone form; the default "y" and LoginRequest's "Y" both
		// select the tenant-code form, so a first launch shows the tenant-code form.
		String shortLogin = DbSQLite.GetSysParam("shortLogin", "y");
		SissLog.Log("上次登录方式---> " + shortLogin);
		if (TextUtils.equals(shortLogin, "N")) {
			isShortLogin = true;
			showShortLogin();
			// The phone form only gets the last login code; its password field stays empty.
			et_login_phone_merchants.setText(lastLoginCode);
		} else {
			isShortLogin = false;
			showCommonLogin();
			et_login_common_merchants.setText(lastLoginTenant);
			et_login_username.setText(lastLoginCode);
		}
	}

	/**
	 * 检查mpos版本更新.
	 */
	private void checkPosVersion() {
		if (APNUtil.tipNetWorkAvailable(this)) {
			doGetAppVersion();
		}
	}

	/**
	 * 检查mpos版本更新.
	 */
	private void doGetAppVersion() {
		// The network request must not run on the main thread; the result returns through
		// getSystemVersionHandler.
		Thread thread = new Thread() {
			@Override
			public void run() {
				getApkVersion();
			}
		};
		thread.start();
	}

	/**
	 * 获取apk版本信息.
	 */
	private void getApkVersion () {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String VersionName = pi.versionName;
			JSONObject Param = new JSONObject();
			// A fixed AppName string is sent here rather than mUtil.AppName().
			Param.put("AppName", "cloud.pos.cy.Android.v2");
			Param.put("PKV", mUtil.PKV());
			JSONObject jsonResponse = HttpHelper.RequestToPlatform(mContext, "platform/api/clientsystem/version", Param, getSystemVersionHandler);
			// On a null response nothing is posted from here, and no update check follows.
			if (jsonResponse != null) {
				Message msg = new Message();
				msg.what = GET_APP_VERSION;
				Bundle bundle = new Bundle();
				bundle.putString("VersionName", VersionName);
				bundle.putString("VersionNew", jsonResponse.optString("Version"));
				bundle.putString("MinVersion", jsonResponse.optString("MinVersion"));
				bundle.putString("length", jsonResponse.optString("FileLength"));
				bundle.putString("URL", jsonResponse.optString("URL"));
				bundle.putString("msg", jsonResponse.optString("Message"));
				// Integer.parseInt throws on an empty or non-numeric FileLength. The catch then
				// posts 1002, which getSystemVersionHandler ignores, so no update prompt appears.
				ApplicationExt.size = Integer.parseInt(jsonResponse.optString("FileLength"));
				ApplicationExt.url = jsonResponse.optString("URL");
				ApplicationExt.message = jsonResponse.optString("Message");
				ApplicationExt.newVersion = jsonResponse.optString("Version");
				ApplicationExt.nowVersion = VersionName;
				msg.setData(bundle);
				// Moves the bundle to the main thread, where checkVersion compares the versions.
				getSystemVersionHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1002;
			msg.obj = e.getMessage();
			getSystemVersionHandler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * 检查用户密码.
	 */
	private void checkPwd() {
		// Reached through CHECK_PWD when ShakeHands reports that activation is needed; it sends
		// the encrypted tenant code and password to the activateinit endpoint.
		Thread payThread = new Thread() {
			public void run() {
				try {
					Looper.prepare();
					JSONObject Param = new JSONObject();
					Param.put("AppName", mUtil.AppName());
					Param.put("PKV", mUtil.PKV());
					Param.put("TenantCode", mUtil.Encrypt(mTenantCode));
                    Param.put("Password", mUtil.Encrypt(mPassword));
					JSONObject jsonResponse = HttpHelper.RequestToPlatform(mAppcts, "platform/api/clientsystem/activateinit", Param, myMessageHandler);
					if (jsonResponse != null) {
						// Keeps the activation response in the json field.
						json = jsonResponse;
						Message msg = myMessageHandler.obtainMessage();
						msg.what = GO_ACTIVATION;
						myMessageHandler.handleMessage(msg);
						Looper.loop();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		payThread.start();
	}


	/** 
	 * qq登录.
	 */
	public void qqLogin() {
		// The result arrives in listenenr once onActivityResult forwards it to the SDK.
		mTencent.login(this, "all", listenenr);
	}

    /**
     * QQ登录回调.
     */
    private IUiListener listenenr = new IUiListener() {

        @Override
        public void onCancel() {
            Log.e("text", "登录取消");
        }

        @Override
        public void onComplete(Object arg0) {
            Log.e("text", "授权完成");
            String openId;
            try {
                // getString throws if "openid" is missing; the catch only logs, so no login
                // starts.
                openId = ((JSONObject) arg0).getString("openid");
                bindAccount = openId;
                // Tenant code and password are cleared and the id reset, so LoginRequest takes the
                // "O" plus hex-id branch because loginType is 3.
                mTenantCode = "";
                mOperatorId = 0;
                mOperatorCode = openId;
                mPassword = "";
                if (mWaitDialog != null && !mWaitDialog.isShowing()) {
                    mWaitDialog.show();
                }
                // operatorLogin does blocking network I/O, so it runs on a worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        operatorLogin();
                    }
                }).start();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        @Override
        public void onError(UiError arg0) {
			System.out.println("-------------------登录错误");
            Log.e("text", "登录错误" + arg0.toString());

        }
    };

	/** 
	 * 登录.
	 */
	private synchronized void onSure() {
		String TenantCode = "";
		String OperatorCode = "";
		String Password = "";
		// Values are trimmed. The first empty field gets focus and a dialog, and the method
		// returns before any state is changed; the tenant-code form also requires a tenant code.
		if (isShortLogin) {
			OperatorCode = et_login_phone_merchants.getText().toString().trim();
			Password = et_login_phone_password.getText().toString().trim();
			if (OperatorCode.length() == 0) {
				et_login_phone_merchants.requestFocus();
				showMessageDialog("请输入账号");
				return;
			}
			if (Password.length() == 0) {
				et_login_phone_password.requestFocus();
				showMessageDialog("请输入密码");
				return;
			}
		} else {
			TenantCode = et_login_common_merchants.getText().toString().trim();
			OperatorCode = et_login_username.getText().toString().trim();
			Password = et_login_common_password.getText().toString().trim();
			if (TenantCode.length() == 0) {
				et_login_common_merchants.requestFocus();
				showMessageDialog("请输入商户号");
				return;
			}
			if (OperatorCode.length() == 0) {
				et_login_username.requestFocus();
				showMessageDialog("请输入账号");
				return;
			}
			if (Password.length() == 0) {
				et_login_common_password.requestFocus();
				showMessageDialog("请输入密码");
				return;
			}
		}
		// Shared state is written only after every required field has passed the checks.
		mAppcts.Operator = OperatorCode;
		mAppcts.mPassword = Password;
		mTenantCode = TenantCode;
		mOperatorId = 0;
		mOperatorCode = OperatorCode;
		mPassword = Password;
		// Without a network, only a toast is shown; no thread starts and no wait dialog appears.
		if (APNUtil.tipNetWorkAvailable(this)) {
			if (mWaitDialog != null && !mWaitDialog.isShowing()) {
				mWaitDialog.show();
			}
			doLogin();
		} else {
			Toast.makeText(mContext, "检测到没有可用网络", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 登录.
	 */
	private void doLogin() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Clears the previous session ids first, so a failed login does not leave the last
				// tenant or branch in place.
				mAppcts.TenantId = 0;
				mAppcts.BranchId = 0;
				mAppcts.PosGrant = 0;
				mAppcts.SheetGrant = 0;
				operatorLogin();
			}
		};
		thread.start();
	}

	/**
	 * 运营平台操作员登录.
	 */
	private void operatorLogin() {
		// 1003 updates the wait dialog's text on the main thread.
		Message msg = new Message();
		msg.what = 1003;
		msg.obj = getString(R.string.CheckLoginInfo);
		myMessageHandler.sendMessage(msg);
		try {
			// Each step needs what the one before it stored, for example the HTTPURL and handshake
			// token that ShakeHands puts into mAppcts and mUtil.
			if (ShakeHands(mTenantCode, mOperatorCode)) {
				// The first argument is true when no tenant code was entered, as for phone-form
				// and third-party logins.
				if (LoginRequest(mTenantCode.equalsIgnoreCase(""), mOperatorId, mOperatorCode, mPassword)) {
					if (GetClientInfo()) {
						if (GetSystemParam()) {
							InitFixedDevice();
							msg = new Message();
							// 1000 is posted only when all four steps return true.
							msg.what = 1000;
							myMessageHandler.sendMessage(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			// Failing steps post their own messages, so an exception reaching here is only logged.
			e.printStackTrace();
		}
	}

	/**
	 * 获取握手验证token.
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean ShakeHands(String TenantCode, String operatorCode) {
		try {
			// A null tenant code becomes empty; the server gets both codes joined by a tab and
			// encrypted, e.g. "T01\tadmin", or "\tadmin" with no tenant code.
			if (null == TenantCode) TenantCode = "";
			JSONObject Param = new JSONObject();
			Param.put("AppName", "cloud.pos.cy.Android");
			Param.put("PKV", mUtil.PKV());
			Param.put("TenantCode", mUtil.Encrypt(TenantCode + "\t" + operatorCode));
			JSONObject jsonResponse = HttpHelper.RequestToPlatform(mContext, "platform/api/clientsystem/shakehands", Param, myMessageHandler);
			if (jsonResponse == null) return false;

			String IsNeedActivated = jsonResponse.optString("IsNeedActivated");
			jsonResponse.optString("RabbitPushServer");
			String RegisterType = jsonResponse.optString("RegisterType");
			// Only activation-required with RegisterType "2" diverts to the password check;
			// returning false stops the chain while CHECK_PWD reaches the main-thread handler.
			if (IsNeedActivated.equals("true") && RegisterType.equals("2")) {
				Message msg = myMessageHandler.obtainMessage();
				msg.what = CHECK_PWD;
				myMessageHandler.sendMessage(msg);
				return false;
			} else {
				// getString throws when a key is missing; the outer catch turns that into a 1002
				// message.
				String Shakehands = jsonResponse.getString("Shakehands");
				String HexOperatorId = jsonResponse.getString("HexOperatorId");
				if (TextUtils.isEmpty(HexOperatorId)) {
					mOperatorId = 0;
				} else {
					// The id arrives in hex; for example "1f4" parses to 500.
					mOperatorId = Long.parseLong(HexOperatorId, 16);
				}
				mAppcts.HTTPURL = jsonResponse.getString("HostName");

				if (!mAppcts.HTTPURL.toLowerCase().trim().startsWith("http://")) mAppcts.HTTPURL = "http://" + mAppcts.HTTPURL;
				if (!mAppcts.HTTPURL.toLowerCase().trim().endsWith("/"))          mAppcts.HTTPURL = mAppcts.HTTPURL + "/";
				//保存push地址
				SharedPreferences share = mAppcts.getSharedPreferences("PushServer", MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				editor.putString("PushServer", jsonResponse.getString("RabbitPushServer"));
				editor.commit();
				if (TextUtils.isEmpty(jsonResponse.getString("HostName"))) {
					Message msg = new Message();
					msg.what = 1002;
					msg.obj = "获取主机信息失败!";
					myMessageHandler.sendMessage(msg);
					return false;
				}
				String tmpURL = mAppcts.HTTPURL.trim().toLowerCase();

				if (!tmpURL.startsWith("http://")) tmpURL = "http://" + tmpURL;
				if (!tmpURL.endsWith("/")) tmpURL = tmpURL + "/";
				mAppcts.HTTPURL = tmpURL;
				Log.d("Http Url:", mAppcts.HTTPURL);

				// Stores the handshake token in mUtil; LoginRequest sends it as SessionKey through
				// RequestShakehands.
				if (!mUtil.SetShakehands(Shakehands)) {
					Message msg = new Message();
					msg.what = 1002;
					msg.obj = "SetShakehands失败!";
					myMessageHandler.sendMessage(msg);
					return false;
				}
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
	 * 运营平台用户和门店登录（令牌、操作员信息）.
	 * @param isShort
	 * @param operatorId
	 * @param operatorCode
	 * @param password
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean LoginRequest(boolean isShort, long operatorId, String operatorCode, String password) {
		try {
			JSONObject Param = new JSONObject();
			mUtil.SetOperatorCode(operatorCode);
			Param.put("AppName", mUtil.AppName());
			Param.put("PKV", mUtil.PKV());
			Param.put("SessionKey", mUtil.RequestShakehands());
			Param.put("TenantCode", mUtil.RequestTenantCode());
			// 第三方登录
			if (loginType != 1) {
				Param.put("OperatorCode", mUtil.Encrypt("O"+Long.toHexString(operatorId)));
			} else {
				Param.put("OperatorCode", mUtil.Encrypt(isShort ? "Y"+Long.toHexString(operatorId) : "N"+operatorCode));
			}
			Param.put("Password", mUtil.Encrypt(password));
			// A null response returns false without a message from this method.
			JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientaccount/login", Param, myMessageHandler, 1);
			if (jsonResponse == null) {
				return false;
			} else {
				String TenantId = jsonResponse.getString("TenantId");
				String TenantName = jsonResponse.getString("TenantName");
				if (TenantName == null) TenantName = "";
				String TenantCode = jsonResponse.getString("TenantCode");
				String LoginCode = jsonResponse.getString("LoginCode");
				String TenantKey = jsonResponse.getString("TenantKey");
				String BranchId = jsonResponse.getString("BranchId");
				String BranchCode = jsonResponse.getString("BranchCode");
				String BranchName = jsonResponse.getString("BranchName");

				// The default time zone is used unless the server sends a non-null TimeZone.
				String timeZone = DateUtil.DEFAULT_TIMEZONE;

				if (jsonResponse.has("TimeZone") && !jsonResponse.isNull("TimeZone")) {
					timeZone = jsonResponse.getString("TimeZone");
				}

				String ValidDate = jsonResponse.getString("ValidDate");
				String OperatorId = jsonResponse.getString("OperatorId");
				String OperatorCode = jsonResponse.getString("OperatorCode");
				String OperatorName = jsonResponse.getString("OperatorName");
				String IsCashier = jsonResponse.getString("IsCashier");
				String isTry = jsonResponse.getString("IsTry");
				// getInt throws when the field is missing or not numeric, which the outer catch
				// reports as 1002.
				int posGrant = jsonResponse.getInt("PosGrant");
				int DiscountLimit = jsonResponse.getInt("DiscountLimit");
				//第三方登录绑定内容
				String Phone = jsonResponse.optString("Phone");
				mUtil.SetOperatorCode(OperatorCode);
				// Both the user key and the check code must be accepted by mUtil; either failure
				// posts a resource message and stops the chain.
				if (!mUtil.SetUserKey(TenantKey)) {
					Message msg = new Message();
					msg.what = 1002;
					msg.obj = getString(R.string.SetUserKeyError);
					myMessageHandler.sendMessage(msg);
					return false;
				}
				if (!mUtil.SetCheckCode(LoginCode)) {
					Message msg = new Message();
					msg.what = 1002;
					msg.obj = getString(R.string.SetCheckCodeError);
					myMessageHandler.sendMessage(msg);
					return false;
				}

				mUtil.SetBranchCode(BranchCode);
				mUtil.SetOperatorCode(OperatorCode);

				/*
				 * 当登陆id变化时（第一次和不同id登陆），清空数据库
				 */
				String chgTenantCode = DbSQLite.GetSysParam("ChangeTenantCode", "");
				SissLog.Log("登陆id --->  " + TenantCode + " == " + chgTenantCode);
				// A tenant code that differs, ignoring case, from the last one stored clears the
				// database; an empty stored value on first login also clears it. The new code is
				// saved right after.
				if (!TenantCode.equalsIgnoreCase(chgTenantCode)) {
					DbSQLite.clearDb();
				}
				DbSQLite.SetSysParam("ChangeTenantCode", TenantCode);

				// Long.valueOf throws on non-numeric ids, which reaches the outer catch.
				mAppcts.TenantId = Long.valueOf(TenantId);
				mAppcts.BranchId = Long.valueOf(BranchId);
				mAppcts.OperatorCode = OperatorCode;
				// "Y" or "y" counts as cashier; any other value does not.
				mAppcts.IsCashier = IsCashier.equalsIgnoreCase("Y");
				mAppcts.PosGrant = posGrant;
				// DiscountLimit is narrowed to a short for the application object.
				mAppcts.DiscountLimit = (short) DiscountLimit;

				String tempBranchCode = DbSQLite.GetSysParam("BranchCode", "");

				/*
				 * 切换门店了
				 */
				if (!BranchCode.equalsIgnoreCase(tempBranchCode)) {
					DbSQLite.SetSysParam("LastBillNo", "");
				}

				SharedPreferences sharedPreferences = getSharedPreferences("cloudPos", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// resetLoginInfo reads this numeric id back at the next start.
				editor.putLong("LastLoginTenant", mAppcts.TenantId);
				editor.apply();

				// All parameters are written in one transaction; on failure it rolls back and only
				// logs, and the method still returns true.
				try {
					DbSQLite.open();
					DbSQLite.myBeginTransaction();
					DbSQLite.SetSysParamOpen("LastLoginTenant", TenantCode);
					// Stores the code as typed, not the server's OperatorCode, so resetLoginInfo
					// refills the field with what the user entered.
					DbSQLite.SetSysParamOpen("LastLoginCode", operatorCode);
					// Only a digest of the password is stored.
					DbSQLite.SetSysParamOpen("OperatorPwd", ExtFunc.passwordDigest(password));
					DbSQLite.SetSysParamOpen("TenantId", TenantId);
					// Writes "Y" when the tenant-code form is visible and "N" otherwise;
					// resetLoginInfo shows the phone form only for "N".
					DbSQLite.SetSysParamOpen("shortLogin", rl_login_common_content.getVisibility() == View.VISIBLE ? "Y" : "N");
					DbSQLite.SetSysParamOpen("TenantCode", TenantCode);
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
					DbSQLite.SetSysParamOpen("isTry",isTry);
					DbSQLite.SetSysParamOpen("TimeZone", timeZone);
					DbSQLite.myCommitTransaction();
				} catch (Exception e) {
					e.printStackTrace();
					DbSQLite.myRollbackTransaction();
				} finally {
					DbSQLite.close();
				}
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
	 * 获取客户端信息（单据日期、单号等）.
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean GetClientInfo() {
		try {
			JSONObject reqParam = new JSONObject();
			// The device GUID is created on first use, persisted, and reused by later logins.
			String devId = DbSQLite.GetSysParam("GUID", "");
			if (devId.isEmpty()) {
				devId = ExtFunc.createGuid(this);
				DbSQLite.SetSysParam("GUID", devId);
			}
			reqParam.put("AppName", mUtil.AppName());
			reqParam.put("PKV", mUtil.PKV());
			reqParam.put("TenantCode", mUtil.RequestTenantCode());
			reqParam.put("SessionKey", mUtil.RequestSessionKey());
			reqParam.put("GUID", devId);
			JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/clientinfo", reqParam, myMessageHandler, 1);
			if (jsonResponse != null) {
				String serviceDate = jsonResponse.getString("BillDate");
				String serviceTime = jsonResponse.getString("Time");
				mAppcts.isRecharge = jsonResponse.optString("HasMemberSavingGrant");
				// On a date or hour mismatch, checkDateAndTimeZone has already posted
				// UPDATE_DATE_ACTION; returning here stores nothing.
				if (!checkDateAndTimeZone(mContext, myMessageHandler, serviceDate, serviceTime)) return false;
				try {
					DbSQLite.open();
					DbSQLite.myBeginTransaction();
					DbSQLite.SetSysParamOpen("ClientCode", jsonResponse.getString("ClientCode"));
					DbSQLite.SetSysParamOpen("BillDate", serviceDate);
					DbSQLite.SetSysParamOpen("BillMaxNo", jsonResponse.getString("BillMaxNo"));
					DbSQLite.SetSysParamOpen("BillTime", serviceTime);
					// The last bill number is cleared on every login.
					DbSQLite.SetSysParamOpen("LastBillNo", "");
					DbSQLite.myCommitTransaction();
				} catch (Exception e) {
					e.printStackTrace();

					DbSQLite.myRollbackTransaction();
				} finally {
					DbSQLite.close();
				}
			} else {
				return false;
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
	 * 获取系统参数内容.
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean GetSystemParam() {
		try {
			JSONObject reqParam = new JSONObject();
			reqParam.put("AppName", mUtil.AppName());
			reqParam.put("PKV", mUtil.PKV());
			reqParam.put("SessionKey", mUtil.RequestSessionKey());
			reqParam.put("TenantCode", mUtil.RequestTenantCode());
			JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/clientsetting", reqParam, myMessageHandler, 1);
			if (jsonResponse == null) {
				return false;
			} else {
				SissLog.Log("系统参数---> 已获取");
				// Settings is an array of Code and Value pairs; both are trimmed.
				JSONArray setArray = jsonResponse.getJSONArray("Settings");
				int length = setArray.length();
				for (int index = 0; index < length; index++) {
					JSONObject obj = setArray.getJSONObject(index);
					String settingCode = obj.getString("Code").trim();
					String settingValue = obj.getString("Value").trim();
					// 密钥类参数不入库，只保存在用户数据中
					if (settingCode.equalsIgnoreCase("AliPayMd5Key") || settingCode.equalsIgnoreCase("RFRWPASS")) {
						mUtil.SetUserData(settingCode, settingValue);
						ExtFunc.d(settingCode, "******");
					} else {
						DbSQLite.SetSysParam(settingCode, settingValue);
					}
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

	private void InitFixedDevice() {}

	/** 捕获handle处理消息对象.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myMessageHandler = new Handler() {
		// Runs on the main thread. Worker threads in the login chain reach the UI only through
		// messages posted here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 请求失败
			case 1002:
				if (mWaitDialog != null && mWaitDialog.isShowing()) mWaitDialog.dismiss();
				if (msg.obj != null) {
					showMessageDialog(R.string.request_failed, msg.obj.toString());
				}
				break;
			// 登录成功
			case 1000:
				if (mWaitDialog != null && mWaitDialog.isShowing()) mWaitDialog.dismiss();
				// Removes old operation log rows before the validity check.
				DbSQLite.deletePosOperLogMonthAgo();

				String day = DbSQLite.GetSysParam("ValidDate", "");
				// Seven days or fewer shows the prompt, and this includes 0 for an expired or
				// unparseable date. "Buy" opens BuyFirstActivity; "continue" takes the same route
				// as the else branch.
				int myDay = getValidInterval(day);
				if (myDay <= 7) {
					ShowAlertMessage.showMessageDialogTwo(mContext, "提示", "有效期只剩余"
									+ myDay + "天",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(MainActivity.this, BuyFirstActivity.class);
									startActivity(intent);

								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The first launch goes to DeviceSetActivity once; the flag is
									// then cleared, so later logins open PosMainActivity.
									if (isFirst) {
										Intent intent = new Intent(MainActivity.this, DeviceSetActivity.class);
										startActivity(intent);
										isFirst = false;
									} else {
										Intent intent = new Intent(MainActivity.this, PosMainActivity.class);
										startActivity(intent);
									}
								}
							}, "购买", "继续使用");
				} else {
					if (isFirst) {
						Intent intent = new Intent(MainActivity.this, DeviceSetActivity.class);
						startActivity(intent);
						isFirst = false;
					} else {
						Intent intent = new Intent(MainActivity.this, PosMainActivity.class);
						startActivity(intent);
					}
				}
				break;
			// 等待框提示信息
			case 1003:
				// Assumes msg.obj is non-null; operatorLogin always sends a string here.
				mWaitDialog.putMessage(msg.obj.toString());
				break;
		case CHECK_PWD:
			// checkPwd starts its own thread for the activation request.
			checkPwd();
			break;
			// 登录失败
			case 1001:
				if (mWaitDialog != null && mWaitDialog.isShowing()) mWaitDialog.dismiss();
				if (msg.obj != null) {
					// Form logins always show the message. Third-party logins whose message
					// contains that text open BindActivity with the account and type "2" or "3".
					if (loginType == 1
							|| !msg.obj.toString().contains("不存在或未验证")) {
						showMessageDialog(R.string.login_failed, msg.obj.toString());
					} else {
						// 跳转到绑定界面
						Intent intent = new Intent(MainActivity.this, BindActivity.class);
						intent.putExtra("bindAccount", bindAccount);
						intent.putExtra("bindType", loginType+"");
						startActivity(intent);
					}
				}
				break;
			// Carries the text built by checkDateAndTimeZone with the server's date and time.
			case UPDATE_DATE_ACTION:
				if (mWaitDialog != null && mWaitDialog.isShowing()) mWaitDialog.dismiss();
				if (msg.obj != null) {
					showMessageDialog(msg.obj.toString());
				}
				break;
			case REGISTER_GET_REQUEST_OK:
				if (mWaitDialog != null && mWaitDialog.isShowing()) {
					mWaitDialog.dismiss();
				}
				if(null != msg.obj){
					JSONObject json;
					try {
						// msg.obj must be JSON text; the parse only validates it, the raw text
						// goes to RegisterActivity, and invalid JSON is only logged.
						json = new JSONObject(msg.obj.toString());
						json.optString("IndustryList");//行业列表
						Intent registerIntent = new Intent(MainActivity.this, RegisterActivity.class);
						registerIntent.putExtra("REGISTER_RETURN_INFO", msg.obj.toString());
						MainActivity.this.startActivity(registerIntent);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case REGISTER_GET_REQUEST_FAILED:
				if (mWaitDialog != null && mWaitDialog.isShowing()) {
					mWaitDialog.dismiss();
				}
				showMessageDialog("网络异常");
				break;
            case WXLOGIN:
                // Shows the wait dialog again, since getOpenId's dialog may have been closed
                // meanwhile.
                if (mWaitDialog != null && !mWaitDialog.isShowing()) {
                    mWaitDialog.show();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        operatorLogin();
                    }
                }).start();
                break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Last activateinit response, stored by checkPwd.
	 */
	private JSONObject json;

	/**
	 * 判断是否需要更新
	 *
	 * @param msg
	 */
	private void checkVersion(Message msg) {
		Bundle bundle = msg.getData();
		String VersionName = bundle.getString("VersionName");
		String MinVersion = bundle.getString("MinVersion");
		String VersionNew = bundle.getString("VersionNew");
		final String message = bundle.getString("msg");
		ExtFunc.d("", "VersionName:%s,MinVersion:%s,VersionNew:%s",
				VersionName, MinVersion, VersionNew);
		// Splits on dots; the three versions must have the same number of parts, otherwise both
		// flags become true and a forced update follows.
		String[] versionC = VersionName.split("\\.");
		String[] versionM = MinVersion.split("\\.");
		String[] versionN = VersionNew.split("\\.");
		boolean updateNow = false;
		boolean updateCound = false;
		if (versionC.length == versionM.length
				&& versionC.length == versionN.length
				&& versionM.length == versionN.length) {
			// 检查必须更新
			for (int i = 0; i < versionM.length; i++) {
				if (ExtFunc.ParseInt(versionC[i]) < ExtFunc
						.ParseInt(versionM[i])) {
					updateNow = true;
				} else {
					updateNow = false;
					if (ExtFunc.ParseInt(versionC[i]) > ExtFunc.ParseInt(versionM[i])) {
						break;
					}
				}
				if (updateNow) {
					break;
				}
			}
			// Same comparison against the newest version; equal versions leave updateCound false.
			for (int i = 0; i < versionN.length; i++) {
				if (ExtFunc.ParseInt(versionC[i]) < ExtFunc
						.ParseInt(versionN[i])) {
					updateCound = true;
				} else {
					updateCound = false;
					if (ExtFunc.ParseInt(versionC[i]) > ExtFunc.ParseInt(versionN[i])) {
						break;
					}
				}
				if (updateCound) {
					break;
				}
			}
		} else {
			updateNow = true;
			updateCound = true;
		}

		// A forced update shows no prompt and starts downloading right away.
		if (updateNow) {
			final String url = msg.getData().getString("URL");
			final String length = msg.getData().getString("length");
			final int size = Integer.parseInt(length);

			if (mWaitDialog != null && mWaitDialog.isShowing()) {
				mWaitDialog.dismiss();
			}
			// 强制更新
			downNewLoadApk(url, size);
			return;
		}
		// An optional update asks first. The negative button downloads now and the positive
		// "later" does nothing; touches outside do not dismiss.
		if (updateCound) {
			// 选择更新
			final String url = msg.getData().getString("URL");
			final String length = msg.getData().getString("length");
			final int size = Integer.parseInt(length);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AlertDialog dialog;
			builder.setTitle(
					mContext.getString(com.zhy.autolayout.R.string.app_name)).setMessage(
							mContext.getString(R.string.navigation_version)
									+ "\n" + message)
					.setNegativeButton(
							mContext.getString(R.string.navigation_donwnimmediately),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									downNewLoadApk(url, size);
								}
							})
					.setPositiveButton(
							mContext.getString(R.string.navigation_donwnlater),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
								}
							});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * 下载新版本安装包，显示进度，下载完成后交给系统安装程序.
	 */
	public void downNewLoadApk(final String downUrl, final int length) {
		// Shows the progress bar at 0% before the worker thread starts.
		ProgressBarUtil.showBar(mContext, getString(R.string.navigation_downloading, 0));
		new Thread() {
			@Override
			public void run() {
				try {
					// Written to the app's cache directory, replacing any earlier update.apk.
					final File apk = new File(getCacheDir(), "update.apk");
					InputStream in = new URL(downUrl).openStream();
					OutputStream out = null;
					try {
						out = new FileOutputStream(apk);
						byte[] buffer = new byte[8192];
						int done = 0, shown = 0;
						// Copies chunk by chunk until read returns -1 at end of stream.
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
							done += n;
							// Multiplying as a long avoids overflow; 8192 bytes of 200000 gives
							// 819200/200000 = 4%. An unknown length (0 or less) keeps showing 0%.
							final int percent = length > 0 ? (int) (done * 100L / length) : 0;
							// The UI is posted only when the whole percent changes, not for every
							// chunk.
							if (percent == shown) continue;
							shown = percent;
							runOnUiThread(new Runnable() {
								public void run() {
									ProgressBarUtil.setMessage(getString(R.string.navigation_downloading, percent));
								}
							});
						}
					} finally {
						// The output closes first, and the input is closed even if closing the
						// output throws.
						try {
							if (out != null) out.close();
						} finally {
							in.close();
						}
					}
					runOnUiThread(new Runnable() {
						public void run() {
							ProgressBarUtil.dismissBar();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The FileProvider authority is the package name plus ".fileprovider";
							// the read grant lets the installer open the cached file.
							intent.setDataAndType(FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", apk),
									"application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, in the download or the file copy, dismisses the bar and shows
					// the download-failed alert.
					ProgressBarUtil.dismissBar(MainActivity.this);
					ShowAlertMessage.showAlertDialogUIMain(getString(R.string.navigation_download_failed), MainActivity.this);
				}
			}
		}.start();
	}

	/**
	 * 注册.
	 */
	private void register() {
		if (!ButtonUtil.isFastDoubleClick()) {
			if (!APNUtil.tipNetWorkAvailable(this)) {
				Toast.makeText(mContext, "未检测到可用网络", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// The wait dialog is shown on the main thread before the request thread
					// starts.
					mWaitDialog.putMessage(mContext.getString(R.string.tip_wait));
					mWaitDialog.show();
					Thread thread = new Thread() {
						@Override
						public void run() {
							String url = "http://api.platform.pos.example/platform/api/clientsystem/Register?type=1";
							// Passes REGISTER_GET_REQUEST_OK to HttpHelper; this thread itself
							// only logs HostName and IndustryList when Code is "0".
							JSONObject jsonResponse = HttpHelper.HttpGetRequest(url, myMessageHandler, REGISTER_GET_REQUEST_OK);
							if (jsonResponse != null) {
								String Code = jsonResponse.optString("Code");
								if ("0".equals(Code)) {
									String HostName = jsonResponse.optString("HostName");
									String IndustryList = jsonResponse.optString("IndustryList");//行业列表
									Log.d("MainActivity--->" , "Register HostName = " + HostName + ",IndustryList = " + IndustryList);
								}
							}
						}
					};
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/** 获取系统最新版本信息 */
	@SuppressLint("HandlerLeak")
	private Handler getSystemVersionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only GET_APP_VERSION is handled; other codes, such as 1002 from getApkVersion, are
			// dropped.
			switch (msg.what) {
			case GET_APP_VERSION:
				checkVersion(msg);
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

	}

    @Override
    protected void onResume() {
        super.onResume();
        String url = DbSQLite.GetSysParam("wxUrl", "");
        // A non-empty stored wxUrl is cleared before use, so each stored value triggers one fetch;
        // if clearing fails, it is logged and the fetch still runs.
        if (!url.equals("")){
            try {
                DbSQLite.SetSysParam("wxUrl","");
            } catch (Exception e) {
                e.printStackTrace();
            }
            getOpenId(url);
        }
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		// Clears the password of the form now shown, so returning to this screen needs the
		// password again.
		if (isShortLogin) {
			et_login_phone_password.setText(null);
		} else {
			et_login_common_password.setText(null);
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_login_button:
				// loginType is set before onSure, so LoginRequest and the 1001 handler treat this
				// as a form login.
				loginType = 1;
				if (!ButtonUtil.isFastDoubleClick()) {
					onSure();
				}
				break;
			case R.id.tv_no_account: {
				register();
			} break;
			case R.id.tv_forget_password:
				if (!ButtonUtil.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					// Opens the password-recovery page in a browser; without a browser, an alert
					// is shown instead.
					Uri content_url = Uri.parse("http://passport.pos.example/Account/GetPassword");
					intent.setData(content_url);
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						String msg = getResources().getString(R.string.warning_do_not_have_browser);
						ShowAlertMessage.showAlertDialogUIMain(msg, this);
					}
				}
				break;
            case R.id.llWxLogin:
				loginType = 2;
            	wxLogin();
				break;
            case R.id.llTxLogin:
				loginType = 3;
                qqLogin();
				break;
			default:
				break;
		}
	}


    public void wxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks WeChat for user-info scope with a fixed state string.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_rpos_mobile";
        api.sendReq(req);

    }

	private void showShortLogin() {
		// The phone tab is highlighted orange and the tenant-code form hidden; showCommonLogin
		// below does the reverse, and LoginRequest reads these visibilities.
		tv_login_phone_and_mail.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
		tv_login_phone_line.setVisibility(View.VISIBLE);
		tv_login_common.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
		tv_login_common_line.setVisibility(View.GONE);
		rl_login_phone_and_mail_content.setVisibility(View.VISIBLE);
		rl_login_common_content.setVisibility(View.GONE);
	}

	private void showCommonLogin() {
		tv_login_phone_line.setVisibility(View.GONE);
		tv_login_common_line.setVisibility(View.VISIBLE);
		tv_login_common.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
		tv_login_phone_and_mail.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
		rl_login_phone_and_mail_content.setVisibility(View.GONE);
		rl_login_common_content.setVisibility(View.VISIBLE);
	}
	/**
	 * 触摸效果.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void touchListener() {
		// Both views share one touch listener from the application object.
		rl_login_button.setOnTouchListener(ApplicationExt.instance().getTouchListener());
		tv_no_account.setOnTouchListener(ApplicationExt.instance().getTouchListener());
	}

	/**
	 * 点击监听事件.
	 */
	private void clickListener() {
		tv_login_phone_and_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab clicks change isShortLogin along with the visible form, so onSure reads the
				// right fields.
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
		rl_login_button.setOnClickListener(this);
		tv_no_account.setOnClickListener(this);
		tv_forget_password.setOnClickListener(this);
		// 添加监听事件
		et_login_phone_password.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 回车键且只处理按下
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					loginType = 1;
					onSure();
				}
				return false;
			}
		});

		et_login_common_password.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 回车键且只处理按下
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					loginType = 1;
					onSure();
				}
				return false;
			}
		});

	}
	/**
	 * onDestroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	private void getData() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves isFirst false.
			isFirst = intent.getBooleanExtra("isFirst", false);
		}
	}
	// 校验客户端与服务端的日期和小时是否一致
	public static boolean checkDateAndTimeZone(Context context, Handler handler, String serviceDate, String serviceTime) {
		// Reads the client hour in the default time zone, and the server hour from the first two
		// characters of serviceTime.
		SimpleDateFormat f = new SimpleDateFormat("HH");
		String clientTime = f.format(new Date()).toString();
		int clientTimeInt = Integer.valueOf(clientTime);
		String serviceHour = serviceTime.substring(0, 2);
		int serviceInt = Integer.valueOf(serviceHour);
		String clientDate = DateFormat.format("yyyy-MM-dd",DateUtil.getClientCalendar()).toString();
		SissLog.Log("日期对比---> " + " 服务端: " + serviceDate + " === " + "客户端: " + clientDate);
		// Dates must match as strings in yyyy-MM-dd form; any difference posts UPDATE_DATE_ACTION
		// and returns false.
		if (!serviceDate.equals(clientDate)) {
			handler.sendMessage(handler.obtainMessage(UPDATE_DATE_ACTION, context.getResources().getString(R.string.tips_time_is_not_right, serviceDate + " " + serviceTime.substring(0, 5))));
			return false;
		}
		SissLog.Log("日期对比---> " + " 服务端: " + serviceTime + " === " + "客户端: " + clientTime);
		// Hours may differ by at most one: client 14 with server 15 passes, with server 16 it
		// fails.
		if (Math.abs(clientTimeInt - serviceInt) > 1) {
			handler.sendMessage(handler.obtainMessage(UPDATE_DATE_ACTION,
					context.getResources().getString(R.string.tips_time_is_not_right,
							serviceDate + " " + serviceTime.substring(0, 5))));
			return false;
		}
		return true;
	}

	/**
	 * 计算有效期间隔天数.
	 * @param ValidDate yyyy-MM-dd
	 * @return int
	 */
	public static int getValidInterval(String ValidDate) {
		Calendar calendar = DateUtil.getClientCalendar();
		// now is the current instant; the date parsed below is midnight of ValidDate in the
		// default time zone.
		calendar.setTimeInMillis(System.currentTimeMillis());
		long now = calendar.getTimeInMillis();

		long end = 0;
		try {
			calendar.setTime((new SimpleDateFormat("yyyy-MM-dd")).parse(ValidDate));
			end = calendar.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		int interval = 0;
		// A parse failure leaves end at 0, so the result is 0.
		if (end != 0) {
			long i = end - now;
			double oneDay = 1000 * 60 * 60 * 24;
			// oneDay is a double, so the division is fractional. 12 hours left gives 0.5+1,
			// truncated to 1; exactly one day gives 1; 36 hours gives 2. Twelve hours past expiry
			// gives -0.5+1, truncated to 0.
			interval = (int) ((i % oneDay) == 0 ? i / oneDay : i / oneDay + 1);
		}
		return interval;
	}

    private void getOpenId(final String url){
        if (mWaitDialog != null && !mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The response's unionid becomes both the operator code and bindAccount, and
                // WXLOGIN starts the login chain. An empty response or invalid JSON posts nothing,
                // and the wait dialog stays open.
                String str = HttpHelper.HttpGetRequest(url,1);
                if(!TextUtils.isEmpty(str)) {
                    try {
                        JSONObject json = new JSONObject(str);
                        String unionid = json.optString("unionid");
                        bindAccount = unionid;
                        mTenantCode = "";
                        mOperatorId = 0;
                        mOperatorCode = unionid;
                        mPassword = "";
                        Message msg = myMessageHandler.obtainMessage();
                        msg.what = WXLOGIN;
                        myMessageHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                }
        }).start();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the QQ SDK so listenenr receives onComplete, onCancel or onError.
		Tencent.onActivityResultData(requestCode, resultCode, data, listenenr);
	}


}
