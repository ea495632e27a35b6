/*
 * Serves as the point-of-sale home screen: it shows the branch name, the operator, counts of free
 * and occupied tables and of suspended bills, and opens the ordering, table, bill-search, member
 * and personal screens. Pulling down starts a full data download whose progress and result come
 * back through mDataDownLoadHandler. When CashierMode is "1", the screen connects to a local
 * service; a successful connection fetches all orders (getServiceDataHandler case 999), then all
 * tables (case 998), then starts or resumes SynchronizeThread. Retry counters, the
 * LocalServiceData instance and the sync thread are shared by both handlers and the broadcast
 * receiver, which is registered in initData and unregistered in onDestroy.
 */
package com.taltetro.cloud.pos.posmain;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.activity.BaseActivity;
import com.taltetro.cloud.pos.activity.CheckBillActivity;
import com.taltetro.cloud.pos.activity.MemberActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.activity.TableActivity;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.dataSynchronize.SynchronizeThread;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.Member;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.service.PushService;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.DataDownLoadUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.SissLog;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunmi.payservicelib.SunmiPayService;

/**
 * Home activity that also handles its own clicks; setup runs once in onCreate, and counts are
 * refreshed on every onResume.
 */
public class PosMainActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private LinearLayout activity_order_dishes;
    private RelativeLayout rl_info_personal;
    private RelativeLayout rl_order_dishes_quick;
    private RelativeLayout rl_order_dishes_table;
    private RelativeLayout rl_order_dishes_search;
    private TextView tv_table_num_use;
    private TextView tv_table_num_free;
    private TextView tv_name_merchants;
    private TextView tv_waiter;
    private TextView tv_waiter_name;
    private RelativeLayout rl_order_dishes_member;
    /**
     * Five status counts filled by DbSQLite.getTableNumArray; index 0 is shown as free and indices
     * 1 plus 3 are summed as occupied, e.g. {6, 3, 0, 2, 1} shows 6 free and 5 in use.
     */
    private int[] tableNumArray = new int[5];
    /**
     * Set only when connectPayService runs, so it stays null on other devices.
     */
    private SunmiPayService sunmiPayService;

    private ApplicationExt mAppcts = null;
    private WaitDialog mWaitDialog = null;
    /**
     * Reused by every setBillNum call; its size after getAllSuspendedBills is the number shown as
     * unsettled.
     */
    private ArrayList<BillInfo> billUnSettleList = new ArrayList<BillInfo>();
    private TextView tv_num_unsettle;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True when the launching intent asks to fetch data from the service; it makes a successful
     * download continue into the local-service connection with result, and it is cleared after
     * that single use.
     */
    private boolean getServiceData = false;
    /**
     * Time of the last successful download; 0 means none yet, and any other value throttles
     * onDataDownload for 70 seconds.
     */
    private long systemTime = 0;//系统时间
    /**
     * Connection result passed in by the launching intent, replayed later as msg.obj of case 999
     * once the download succeeds.
     */
    private String result = "";
    /**
     * Assigned from SynchronizeThread.getInstance after the first table sync; it is paused in
     * onDestroy and on disconnect broadcasts, and interrupted after repeated reconnect failures.
     */
    private SynchronizeThread synchronizeThread;
    /**
     * Callback for the asynchronous pay-service binding started in connectPayService.
     */
    private SunmiPayService.ConnCallback connCallback = new SunmiPayService.ConnCallback() {

        @Override
        public void onServiceConnected() {
            // Publishes the hardware handle through a static field on ApplicationExt so code
            // outside this activity can reach it once the service is bound.
            ApplicationExt.mHardwareOpt = sunmiPayService.mHardwareOpt;
        }

        // A disconnect does nothing here, so ApplicationExt.mHardwareOpt keeps the last handle it
        // was given.
        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: findViews must run before initData, which writes to the text views, and
        // before the listener setup, which uses the same views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posmain);
        mAppcts = (ApplicationExt) getApplicationContext();
        findViews();
        initData();
        clickListener();
        touchListener();
        // PushService is started on every creation of this screen.
        startService(new Intent(this, PushService.class));

    }

    private void findViews() {

        // Root layout; onBackPressed sizes its dialog from this view's width and height.
        activity_order_dishes = (LinearLayout) findViewById(R.id.activity_order_dishes);
        rl_order_dishes_quick = (RelativeLayout) findViewById(R.id.rl_order_dishes_quick);
        rl_order_dishes_table = (RelativeLayout) findViewById(R.id.rl_order_dishes_table);
        rl_order_dishes_search = (RelativeLayout) findViewById(R.id.rl_order_dishes_search);
        rl_order_dishes_member = (RelativeLayout) findViewById(R.id.rl_order_dishes_member);
        rl_info_personal = (RelativeLayout) findViewById(R.id.rl_info_personal);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        tv_name_merchants = (TextView) findViewById(R.id.tv_name_merchants);
        tv_waiter = (TextView) findViewById(R.id.tv_waiter);
        tv_waiter_name = (TextView) findViewById(R.id.tv_waiter_name);
        tv_table_num_use = (TextView) findViewById(R.id.tv_table_num_use);
        tv_table_num_free = (TextView) findViewById(R.id.tv_table_num_free);
        tv_num_unsettle = (TextView) findViewById(R.id.tv_num_unsettle);
    }

    private void initData() {
        mContext = this;
        mWaitDialog = new WaitDialog(mContext);
        // Finishes every other tracked activity so this screen becomes the base, then registers
        // itself so finishAllHomeActivity and removeHomeActivity can find it.
        AtyContainer.getInstance().finishAllActivity();
        AtyContainer.getInstance().addHomeActivity(this);

        String BranchName = DbSQLite.GetSysParam("BranchName", "");
        // The stored parameter may hold the literal text "null"; in that case, or when empty, the
        // layout's default merchant text stays.
        if (!TextUtils.isEmpty(BranchName) && !"null".equals(BranchName)) {
            tv_name_merchants.setText(BranchName);
        }

        String Operator = "服务员: " + mAppcts.OperatorCode;
        tv_waiter.setText(Operator);
        // 查询口味数据
        FlavorsUtils.queryFlavors();
        ArrayList<Ingredient> ingredientList = new ArrayList<Ingredient>();
        DbSQLite.getAllIngredient(ingredientList);
        IngredientUtils.setIngredientList(ingredientList);

        Intent intent = getIntent();
        if (intent != null) {
            // This flag and the result extra drive the continuation in case MessageDownSuccess of
            // mDataDownLoadHandler.
            getServiceData = intent.getBooleanExtra("GetServiceData", false);
            if (getServiceData) {
                result = intent.getStringExtra("result");
            }

            // Resetting getBuyInfoTimes to 0 before checkBuyInfo gives the renewal check its full
            // retry budget in myMessageHandler.
            boolean isBuy = intent.getBooleanExtra("IsBuy", false);
            if (isBuy)//重新查询续费信息
            {
                getBuyInfoTimes = 0;
                checkBuyInfo();
            }
        }

        // 初始化数据
        this.initPosMain();
        String name;

        // Without item data the screen cannot take orders, so a download is started first; the
        // operator name and local-service connection are set up only when data already exists.
        if (!DbSQLite.hasItemInfo()) {
            Toast.makeText(mContext, "下传数据", Toast.LENGTH_SHORT).show();
            this.onDataDownload();
        } else {

            try {
                // The looked-up name is shown and saved as UserName for other screens to read.
                name = DbSQLite.getNameByCode(mAppcts.OperatorCode);
                tv_waiter_name.setText(name);
                DbSQLite.SetSysParam("UserName", name);

                String CashierMode = DbSQLite.GetSysParam("CashierMode", "0");
                // Mode "1" syncs through the local service, while "0" is the standalone mode that
                // the failure paths below fall back to.
                if ("1".equals(CashierMode)) {
                    String mLocalServiceIp = DbSQLite.GetSysParam("localServiceIp", "");
                    String mLocalServicePort = DbSQLite.GetSysParam("localServicePortSub", "");
                    mLocalServiceData = new LocalServiceData(mContext, mLocalServiceIp, mLocalServicePort);
                    // The connection result arrives as case 999 of mDataDownLoadHandler, and
                    // reConnectTimes is zeroed so that case starts counting failures from scratch.
                    mLocalServiceData.connectService(mDataDownLoadHandler);
                    reConnectTimes = 0;

                }
            } catch (Exception e) {
                // Any database or connection error is only logged, leaving the home screen usable.
                e.printStackTrace();
            }
        }

        // Only connect_local_service, update_bill, update_table and disconnect_local_service have
        // branches in updatePendingReceiver; other actions reach onReceive and change nothing.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("update_pending_action");//更新待上传的数据单量
        filter2.addAction("synchronize_exception");//同步异常广播
        filter2.addAction("connect_local_service");
        filter2.addAction("update_bill");//获取订单完成
        filter2.addAction("update_table");//获取所有的桌位信息
        filter2.addAction("disconnect_local_service");
        // Must be paired with unregisterReceiver in onDestroy, since the receiver holds this
        // activity.
        registerReceiver(updatePendingReceiver, filter2);


        String deviceBrand = Build.BRAND;//手机品牌
        String deviceModel = Build.MODEL;//手机型号
        Log.d("MainActivity", "BRAND = " + deviceBrand + "," + "MODEL = " + deviceModel);
        // The pay service is bound only on this one brand and model; everywhere else
        // sunmiPayService stays null and mHardwareOpt is left untouched.
        if ("SUNMI".equals(deviceBrand) && "P1N".equals(deviceModel)) {
            connectPayService();
        }

    }


    private void connectPayService() {
        // Binding is asynchronous; the hardware handle becomes available only when
        // connCallback.onServiceConnected fires.
        sunmiPayService = SunmiPayService.getInstance();
        sunmiPayService.connectPayService(getApplicationContext(), connCallback);
    }

    // 点击事件监听
    private void clickListener() {


        rl_info_personal.setOnClickListener(this);
        rl_order_dishes_quick.setOnClickListener(this);
        rl_order_dishes_table.setOnClickListener(this);
        rl_order_dishes_search.setOnClickListener(this);
        rl_order_dishes_member.setOnClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because progress is shown in mWaitDialog;
                // onDataDownload may still refuse the request.
                swipeRefreshLayout.setRefreshing(false);
                Log.d("SwipeRefreshLayout---", "onRefresh");
                onDataDownload();
            }
        });

    }

    // 初始化数据
    private void initPosMain() {

    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every return from a child screen, so counts reflect orders and table changes
            // made there.
            setTableNumAndBillNum();
            // Member data and MemberId are cleared so a new order does not inherit the member
            // chosen for the previous one.
            DbSQLite.deleteMemberInfo();//清空会员信息
            DbSQLite.SetSysParam("MemberId", "0");//清除MemberId
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Paired with the call in onPause for page statistics.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onBackPressed() {

        // Dialog is 78% of the root width and 30% of its height, e.g. a 1080x1920 layout gives
        // 842x576.
        int width = (int) (activity_order_dishes.getWidth() * 0.78);
        int height = (int) (activity_order_dishes.getHeight() * 0.3);
        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "是否退出收银？");
        confirmDialog.show();
        // Nothing closes unless the user confirms; the listener is attached after show() but
        // before any tap can reach it.
        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
            @Override
            public void sure() {
                // Calls the Activity's own back handling, bypassing this override, then finishes
                // every tracked group of login, home, order and other activities.
                PosMainActivity.super.onBackPressed();
                AtyContainer.getInstance().finishAllLoginActivity();
                AtyContainer.getInstance().finishAllHomeActivity();
                AtyContainer.getInstance().finishAllOrderActivity();
                AtyContainer.getInstance().finishAllActivity();
            }
        };
    }


    @Override
    protected void onDestroy() {
        // Unregistered first so no broadcast reaches a half-destroyed activity.
        unregisterReceiver(updatePendingReceiver);
        AtyContainer.getInstance().removeHomeActivity(this);

        // The sync thread is paused, not stopped, in local-service mode so a later screen can
        // resume it through onThreadResume in case 998.
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            if (synchronizeThread != null && synchronizeThread.isAlive()) {
                synchronizeThread.onThreadPause();
                Log.d("PosMainActivity", "SynchronizeThread is close");
            }

        }
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {


        // Every case first checks ButtonUtil.isFastDoubleClick so a quick double tap cannot open
        // two copies of the same screen.
        switch (v.getId()) {

            case R.id.rl_info_personal: //个人信息
                if (ButtonUtil.isFastDoubleClick()) {
                    break;
                }
                Intent intent = new Intent(this, PersonalManaActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_order_dishes_quick:
                if (ButtonUtil.isFastDoubleClick()) {
                    break;
                }

                Intent intent1 = new Intent(this, OrderDishesActivity.class);
                startActivity(intent1);
                break;

            case R.id.rl_order_dishes_table: //桌位管理
                if (ButtonUtil.isFastDoubleClick()) {
                    break;
                }
                Intent intent2 = new Intent(this, TableActivity.class);
                startActivity(intent2);
                break;

            case R.id.rl_order_dishes_search://订单查询
                if (ButtonUtil.isFastDoubleClick()) {
                    break;
                }
                Intent intent3 = new Intent(this, CheckBillActivity.class);
                startActivity(intent3);
                break;

            case R.id.rl_order_dishes_member://会员
                if (ButtonUtil.isFastDoubleClick()) {
                    break;
                }
                Intent intent4 = new Intent(this, MemberActivity.class);
                startActivity(intent4);
                break;

            default:
                break;
        }

    }

    private void touchListener() {


        // All five entries share the same touch listener from ApplicationExt.
        rl_info_personal.setOnTouchListener(ApplicationExt.instance().getTouchListener());  //个人信息
        rl_order_dishes_quick.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_order_dishes_table.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_order_dishes_search.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_order_dishes_member.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }



    /*------------------------校验是否已经续费----------------------------*/
    private static final int GET_BUY_INFO_SUCCESS = 101;
    /**
     * Outcome codes posted from the checkBuyInfo thread; GET_BUY_INFO_SUCCESS has no branch in
     * myMessageHandler.
     */
    private static final int GET_BUY_INFO_FAILED = 102;
    private static final int GET_BUY_INFO_WRONG = 103;
    /**
     * Number of retries already made for the renewal check; reset to 0 before each fresh check.
     */
    private int getBuyInfoTimes = 0;
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_BUY_INFO_FAILED:
                    if (getBuyInfoTimes < 3) {
                        getBuyInfoTimes++;
                        checkBuyInfo();
                    } else {
                        showMessageDialog("网络异常，未能查询到续费信息");
                    }
                    break;
                case GET_BUY_INFO_WRONG:
                    // Shows the status value carried in arg1, which is 0 or 3 from checkBuyInfo.
                    showMessageDialog("Status返回值为" + msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };



    // 检测是否购买
    private void checkBuyInfo() {
        // The HTTP call runs off the main thread; every outcome is reported by posting to
        // myMessageHandler rather than touching views here.
        Thread thread = new Thread() {
            public void run() {
                try {
                    CloudUtil util = new CloudUtil(mContext);
                    JSONObject param = new JSONObject();
                    param.put("AppName", util.AppName());
                    param.put("PKV", util.PKV());
                    param.put("TenantCode", util.RequestTenantCode());
                    param.put("SessionKey", util.RequestSessionKey());

                    // A null response is treated as a network failure and drives the retry path.
                    JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext, "api/clientsystem/GetTenantBranch", param, myMessageHandler, 1);
                    if (jsonResponse == null) {
                        Message msg = new Message();
                        msg.what = GET_BUY_INFO_FAILED;
                        myMessageHandler.sendMessage(msg);
                    } else {
                        // getJSONObject throws if ObjectData is missing; the exception is caught
                        // below and nothing is posted, so no retry or message follows.
                        JSONObject responseData = jsonResponse.getJSONObject("ObjectData");
                        if (responseData != null) {
                            String ValidateDate = responseData.optString("ValidDate");
                            // A value of the form dateTtime is stored as its part before the first
                            // T; a value without T leaves the stored ValidDate unchanged.
                            if (ValidateDate.contains("T")) {
                                String[] vd = ValidateDate.split("T");
                                DbSQLite.SetSysParam("ValidDate", vd[0]);
                            }
                            String Status = responseData.optString("Status");
                            // Statuses "1" and "2" count as success and differ only in isTry
                            // ("false" versus "true"); "0" and "3" set isTry to "false" and show
                            // the status; any other value only updates ValidDate.
                            switch (Status) {
                                case "0":
                                    DbSQLite.SetSysParam("isTry", "false");
                                    Message msg1 = new Message();
                                    msg1.what = GET_BUY_INFO_WRONG;
                                    msg1.arg1 = 0;
                                    myMessageHandler.sendMessage(msg1);
                                    break;
                                case "1":
                                    DbSQLite.SetSysParam("isTry", "false");
                                    Message msg2 = new Message();
                                    msg2.what = GET_BUY_INFO_SUCCESS;
                                    myMessageHandler.sendMessage(msg2);
                                    break;
                                case "2":
                                    DbSQLite.SetSysParam("isTry", "true");
                                    Message msg22 = new Message();
                                    msg22.what = GET_BUY_INFO_SUCCESS;
                                    myMessageHandler.sendMessage(msg22);
                                    break;
                                case "3":
                                    DbSQLite.SetSysParam("isTry", "false");
                                    Message msg3 = new Message();
                                    msg3.what = GET_BUY_INFO_WRONG;
                                    msg3.arg1 = 3;
                                    myMessageHandler.sendMessage(msg3);
                                    break;
                                default:
                                    break;

                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }


    private void setTableNum() {
        try {
            // Filter -1 is passed to the count query; errors are logged and leave the labels as
            // they were.
            DbSQLite.getTableNumArray(tableNumArray, -1);
            tv_table_num_free.setText(String.valueOf(tableNumArray[0]));//空闲
            tv_table_num_use.setText(String.valueOf(tableNumArray[1] + tableNumArray[3]));//占用
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBillNum() {
        try {
            // The label is set from the list size after the query, so it drops to show the current
            // number of suspended bills.
            DbSQLite.getAllSuspendedBills(billUnSettleList);
            tv_num_unsettle.setText(String.valueOf(billUnSettleList.size()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTableNumAndBillNum() {
        // Used by onResume; both counts are re-read from the local database.
        setBillNum();
        setTableNum();
    }


    /*------------------------------------------------下拉刷新，数据下传----------------------------------------------*/
    private synchronized void onDataDownload() {

        if (!APNUtil.tipNetWorkAvailable(PosMainActivity.this)) {
            showMessageDialog("未检测到有可用的网络，请先检查你的网络设置");
        } else {
            long nowTime = System.currentTimeMillis();
            if (systemTime > 0 && (nowTime - systemTime) < 70 * 1000) {
                showMessageDialog("你滑动的次数过于频繁，请一分钟后再尝试");
            } else {
                // The screen is kept on until the handler receives a success, failure or exception
                // message, each of which clears this flag.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // DataDownLoadUtil reports progress and outcome to mDataDownLoadHandler on the
                // main thread.
                DataDownLoadUtil downLoadUtil = new DataDownLoadUtil(PosMainActivity.this, mDataDownLoadHandler);
                downLoadUtil.onDownload();

            }
        }


    }


    @SuppressLint("HandlerLeak")
    private Handler mDataDownLoadHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case DataDownLoadUtil.MessageProgressMsg:
                    Log.i("DataDownLoad.....", msg.obj.toString());
                    // Each progress message replaces the dialog text, and the dialog is shown on
                    // the first one.
                    mWaitDialog.putMessage(msg.obj.toString());
                    if (!mWaitDialog.isShowing()) {
                        mWaitDialog.show();
                    }
                    break;

                // Codes 1001 and 1002 are handled as failures: the dialog closes, keep-screen-on
                // is cleared, and msg.obj or a generic network message is shown.
                case 1001:
                case 1002:

                    if (mWaitDialog != null && mWaitDialog.isShowing()) {
                        mWaitDialog.dismiss();
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (msg.obj != null) {
                        showMessageDialog(msg.obj.toString());
                    } else {
                        showMessageDialog("网络错误");
                    }
                    break;

                case DataDownLoadUtil.MessageException: //数据下传失败
                    if (mWaitDialog != null && mWaitDialog.isShowing()) {
                        mWaitDialog.dismiss();
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // When the download was meant to precede the local-service connection, that
                    // connection is abandoned by dropping CashierMode to standalone "0" and
                    // clearing getServiceData.
                    if (getServiceData) {
                        showMessageDialog(msg.obj.toString() + "数据下传失败\n数据下传完成后请重新开启副收银");
                        getServiceData = false;
                        try {
                            DbSQLite.SetSysParam("CashierMode", "0");//把收银模式设置为独立收银
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        showMessageDialog(msg.obj.toString());
                    }

                    break;

                case DataDownLoadUtil.MessageDownSuccess: //数据下传完成

                    Log.i("DataDownLoad.....", msg.obj.toString());

                    if (mWaitDialog != null && mWaitDialog.isShowing()) {
                        mWaitDialog.dismiss();
                    }
                    // Recording the time here starts the 70-second throttle in onDataDownload;
                    // failed downloads do not start it.
                    systemTime = System.currentTimeMillis();
                    showMessageDialog("下传完成");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        // Table counts are re-read because the download replaces the table data; a
                        // failed query leaves the previous counts in the array.
                        DbSQLite.getTableNumArray(tableNumArray, -1);//空闲，使用中，备用，保留，预定
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv_table_num_free.setText(String.valueOf(tableNumArray[0]));//空闲
                    tv_table_num_use.setText(String.valueOf(tableNumArray[1] + tableNumArray[3]));//占用

                    // Continues the launch-time flow: the stored result is posted back to this
                    // handler as case 999 so the local-service connection proceeds only after the
                    // data is in place.
                    if (getServiceData) {
                        getServiceData = false;
                        reConnectTimes = 0;
                        Message mg = new Message();
                        mg.what = 999;
                        mg.obj = result;
                        mDataDownLoadHandler.sendMessage(mg);
                    }


                    break;

                case 999://连接本地服务的结果
                    // If standalone mode was set meanwhile, late connection results are ignored
                    // and no reconnect is attempted.
                    if (DbSQLite.GetSysParam("CashierMode", "0").equals("0")) {
                        return;
                    }

                    String resultConnectLocalService = msg.obj.toString();//连接本地服务的状态
                    Log.d("PosMainActivityGetLocal", "本地服务连接状态------->resultConnectLocalService=" + resultConnectLocalService);
                    // A result of exactly "true" means connected; counters reset and the order
                    // fetch reports to getServiceDataHandler case 999, creating LocalServiceData
                    // from the stored address when none exists.
                    if (resultConnectLocalService.equals("true")) {//连接本地服务成功
                        reConnectTimes = 0;
                        getLocalOrderTimes = 0;
                        if (null != mLocalServiceData) {
                            mLocalServiceData.getLocalServiceAllOrder(getServiceDataHandler);//从本地服务下载数据的
                        } else {
                            String mLocalServiceIp = DbSQLite.GetSysParam("localServiceIp", "");
                            String mLocalServicePort = DbSQLite.GetSysParam("localServicePortSub", "");
                            mLocalServiceData = new LocalServiceData(mContext, mLocalServiceIp, mLocalServicePort);
                            mLocalServiceData.getLocalServiceAllOrder(getServiceDataHandler);
                        }

                        try {
                            // isConnectLocalService uses "0" for connected and "1" for
                            // disconnected.
                            DbSQLite.SetSysParam("isConnectLocalService", "0");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Each failure counts; failures 1 to 3 ask LocalServiceData to reconnect,
                        // which reports back here, and the fourth (count > 3) switches to
                        // standalone, interrupts the sync thread and stops retrying.
                        reConnectTimes++;
                        Log.d("PosMainActivity", "reConnectTimes = " + reConnectTimes);
                        connectException();

                        try {
                            DbSQLite.SetSysParam("isConnectLocalService", "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (reConnectTimes > 3) {
                            showMessageDialog("当前与主收银的连接已断开，已设置为单机收银模式！");

                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (null != synchronizeThread && synchronizeThread.isAlive()) {
                                synchronizeThread.interrupt();
                            }
                            return;
                        }
                        if (null != mLocalServiceData) {
                            mLocalServiceData.reConnectService(mDataDownLoadHandler);
                        }

                    }
                    break;
                default:
                    break;
            }

        }
    };

    /*------------------开启副收银----------------------------*/
    private int reConnectTimes = 0;

    /**
     * Lets other components drive this screen: connect_local_service re-enters the connection
     * path, update_bill and update_table refresh counts and reply with a finish broadcast, and
     * disconnect_local_service pauses sync.
     */
    private BroadcastReceiver updatePendingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("connect_local_service".equals(action)) {
                // A connection reported from outside starts with a fresh failure budget before
                // going through the same 999 branch as internal results.
                reConnectTimes = 0;
                Message mg = new Message();
                mg.what = 999;
                mg.obj = intent.getStringExtra("result");
                mDataDownLoadHandler.sendMessage(mg);

            } else if ("update_bill".equals(action)) {
                // The reply broadcast is sent only after the count is refreshed, so the sender can
                // rely on the updated bill data.
                setBillNum();
                Intent intentResult = new Intent();
                intentResult.setAction("get_bill_finish");
                Log.d("PosmainActivity", "GetBillFinish");
                sendBroadcast(intentResult);

            } else if ("update_table".equals(action)) {
                // Same pattern for tables: refresh the counts, then announce completion with
                // get_table_finish.
                setTableNum();
                Intent intentResult = new Intent();
                intentResult.setAction("get_table_finish");
                Log.d("PosmainActivity", "发送GetTableFinish广播");
                sendBroadcast(intentResult);
            } else if ("disconnect_local_service".equals(action)) {
                // Only pauses a running thread; a later table sync resumes it.
                if (synchronizeThread != null && synchronizeThread.isAlive()) {
                    synchronizeThread.onThreadPause();
                    Log.d("PosMainActivity", "synchronizeThread.onThreadPause()");
                }
            }
        }
    };


    /**
     * Created lazily in several places; the context-only constructor is used in connectException
     * and in case 999 of getServiceDataHandler, the ip and port constructor elsewhere.
     */
    public LocalServiceData mLocalServiceData;
    /**
     * Consecutive failures of the order or table fetch; reset on a successful connection and on a
     * successful order fetch.
     */
    private int getLocalOrderTimes = 0;

    @SuppressLint("HandlerLeak")
    //连接本地服务，开启副收银的时候从主收银那下载预结单，暂存单
    private Handler getServiceDataHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case 998://返回获取所有的桌位信息
                    // Late replies after a switch to standalone mode are dropped.
                    if (DbSQLite.GetSysParam("CashierMode", "0").equals("0")) {
                        return;
                    }

                    String resultGetTable = msg.obj.toString();
                    // A reply containing "Exception" marks failure; the first three failures retry
                    // the table fetch after 5 seconds, and later ones fall back to a full
                    // reconnect whose result arrives at mDataDownLoadHandler case 999.
                    if (resultGetTable.contains("Exception")) {

                        getLocalOrderTimes++;

                        connectException();//网络断开重连
                        try {
                            DbSQLite.SetSysParam("isConnectLocalService", "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (getLocalOrderTimes > 3) {
                            if (null != mLocalServiceData) {
                                // The retry waits on the handler, not by sleeping on the UI thread.
                                getServiceDataHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLocalServiceData.reConnectService(mDataDownLoadHandler);//重新连接网络
                                    }
                                }, 5000);
                            }

                        } else {
                            if (null != mLocalServiceData) {
                                getServiceDataHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLocalServiceData.getLocalServiceAllTable(getServiceDataHandler);
                                    }
                                }, 5000);
                            }
                        }
                        return;
                    }

                    // Tells LocalServiceData the link is up before the tables are stored.
                    connectSuccess();//网络连上

                    try {
                        DbSQLite.SetSysParam("isConnectLocalService", "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObjectTable = new JSONObject(resultGetTable);
                        JSONArray jsonArrayTables = jsonObjectTable.optJSONArray("Tables");
                        SissLog.Log("第一次获取所有的桌位信息");
                        // optJSONArray returns null when Tables is absent, and the resulting
                        // exception is caught by the generic handler below.
                        for (int i = 0; i < jsonArrayTables.length(); i++) {
                            JSONObject jsonObject = jsonArrayTables.optJSONObject(i);
                            if (jsonObject != null) {
                                TablesInfo table = new TablesInfo();
                                table.Id = jsonObject.optLong("Id");
                                table.AreaId = jsonObject.optLong("AreaId");
                                table.MainTableId = jsonObject.optLong("MainTableId");
                                table.CurrentSeats = jsonObject.optInt("CurrentSeats");
                                table.Seats = jsonObject.optInt("Seats");
                                table.Status = jsonObject.optInt("Status");
                                table.UseStatus = jsonObject.optInt("UseStatus");
                                table.Memo = jsonObject.optString("Memo");
                                table.Name = jsonObject.optString("Name");

                                // An OpenDate given as the text "null" is stored as empty, so the
                                // table is not treated as opened.
                                if ("null".equals(jsonObject.optString("OpenDate"))) {
                                    table.OpenDate = "";
                                } else {
                                    table.OpenDate = jsonObject.optString("OpenDate");
                                }

                                // Each table row from the service overwrites the local copy.
                                DbSQLite.updateTablesInfo(table);
                            }

                        }
                        setTableNum();//更新桌位使用的数量
                        Intent intent = new Intent();
                        // Broadcasting update_pending_action refreshes the pending-upload count
                        // elsewhere.
                        intent.setAction("update_pending_action");//上传数据，更新待上传的单数
                        sendBroadcast(intent);//获取完上次脱网的数据，开启同步线程，同步脱网过程中产生的数据

                        String mLocalServiceIp = DbSQLite.GetSysParam("localServiceIp", "");//获取副收银服务器IP
                        String mLocalServicePort = DbSQLite.GetSysParam("localServicePortSub", "");//获取副收银服务器端口

                        synchronizeThread = SynchronizeThread.getInstance(mLocalServiceIp, mLocalServicePort, mContext, getApplicationContext());
                        Log.d("PosmainActivity", "Synchronize State = " + synchronizeThread.getState() + ", isAlive = " + synchronizeThread.isAlive());
                        // A Java thread can be started only once, so a NEW instance is started and
                        // an existing one is reopened with setClose(false) and onThreadResume.
                        if (synchronizeThread.getState() == Thread.State.NEW) {
                            synchronizeThread.start();
                        } else {
                            synchronizeThread.setClose(false);
                            synchronizeThread.onThreadResume();
                        }


                    } catch (JSONException jx) {
                        // Parse errors only mark the link broken; no retry is scheduled from here.
                        jx.printStackTrace();
                        SissLog.Log("获取桌位信息异常1");
                        connectException();
                    } catch (Exception e) {
                        SissLog.Log("获取桌位信息异常2");
                        connectException();
                        e.printStackTrace();
                    }

                    break;


                case 999://获取所有的预结单
                    if (DbSQLite.GetSysParam("CashierMode", "0").equals("0")) {
                        return;
                    }

                    // Ensures the instance exists, since both branches below call into it.
                    if (null == mLocalServiceData) {
                        mLocalServiceData = new LocalServiceData(mContext);
                    }
                    String result = msg.obj.toString();
                    // Failure handling mirrors case 998, except the short retry repeats the order
                    // fetch instead of the table fetch.
                    if (result.contains("Exception")) {

                        getLocalOrderTimes++;
                        Log.d("PosMainActivity", "getLocalOrderTimes = " + getLocalOrderTimes);

                        connectException();//网络断开重连
                        try {
                            DbSQLite.SetSysParam("isConnectLocalService", "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (getLocalOrderTimes > 3) {
                            if (null != mLocalServiceData) {
                                getServiceDataHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLocalServiceData.reConnectService(mDataDownLoadHandler);
                                    }
                                }, 5000);
                            }

                        } else {
                            if (null != mLocalServiceData) {
                                getServiceDataHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLocalServiceData.getLocalServiceAllOrder(getServiceDataHandler);
                                    }
                                }, 5000);
                            }
                        }
                        return;
                    } else {
                        // A good reply resets the counter and tells LocalServiceData to keep
                        // fetching orders without reconnecting.
                        getLocalOrderTimes = 0;
                        mLocalServiceData.setIsNeedGetOrder(true);
                        mLocalServiceData.setReConnectServiceFlag(false);
                    }

                    try {
                        DbSQLite.SetSysParam("isConnectLocalService", "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    //重置本地桌台单据
                    ArrayList<BillInfo> billList = new ArrayList<BillInfo>();
                    try {
                        DbSQLite.getAllSuspendedBills(billList);
                        for (BillInfo bill : billList) {
                            if (bill.billType.getValue() == PosEnumBillType.TABLE.getValue()) {

                                DbSQLite.deletePremiumSaleFlow(bill.BillNo);

                                // For table bills CardNo holds the table name, which is used to
                                // find the table.
                                TablesInfo table = DbSQLite.getTablesByTableName(bill.CardNo);

                                // A non-zero MainTableId marks a merged group, so every table in
                                // that group is reset, not just this one.
                                if (table.MainTableId != 0) {
                                    ArrayList<TablesInfo> tablesList = new ArrayList<TablesInfo>();
                                    DbSQLite.getTablesByIdOrMainId(0, table.MainTableId, tablesList);
                                    for (TablesInfo tablesInfo : tablesList) {
                                        cleanTableDetail(tablesInfo);
                                    }
                                } else {
                                    cleanTableDetail(table);
                                }
                                bill.CardNo = "";
                                ArrayList<SaleFlow> saleList = new ArrayList<SaleFlow>();
                                DbSQLite.querySaleFlowByBillNo(saleList, bill.BillNo);
                                double money = 0.00;
                                // Type "2" flows add only their flavor and ingredient amounts;
                                // others add all three, e.g. a 30+2+0 dish and a type "2" item of
                                // 10+1+3 give 32 + 4 = 36.
                                for (SaleFlow flow : saleList) {
                                    if ("2".equals(flow.packageType)) {//加料或加价菜
                                        money += flow.FlavorAddAmount + flow.IngredientAmount;

                                    } else {
                                        money += flow.Amount + flow.FlavorAddAmount + flow.IngredientAmount;

                                    }

                                }
                                bill.SaleMoney = money;
                                DbSQLite.updateBillInfo(bill, true);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //返回预结单详细数据
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Each Bills entry holds a Bill object plus an OperType that decides
                        // whether it is stored or deleted locally.
                        JSONArray jsonArray = jsonObject.getJSONArray("Bills");
                        SissLog.Log("第一次获取所有订单数据...");
                        SissLog.Log("jsonArray.length()=" + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            BillInfo billInfo = new BillInfo();
                            JSONObject json = jsonArray.getJSONObject(i);
                            JSONObject object = json.getJSONObject("Bill");
                            billInfo.billDate = object.optString("BillDate");
                            billInfo.BillNo = object.optString("BillNo");

                            // BillType and SaleWay go through Integer.parseInt, so a missing or
                            // non-numeric value throws and the outer catch skips the remaining
                            // bills and the table request.
                            billInfo.billType = PosEnumBillType.getEnum(Integer.parseInt(object.optString("BillType")));
                            billInfo.CardNo = object.optString("CardNo");
                            billInfo.custNum = object.optInt("CustNum");
                            billInfo.HasReadBill = object.optInt("HasReadBill");
                            billInfo.Id = object.optLong("Id");
                            // Bills copied from the service are stored with dataFlag 1.
                            billInfo.dataFlag = 1;
                            billInfo.IsPrintAdvancePayBill = object.optString("IsPrintAdvancePayBill");
                            // Empty or "null" values default to "N".
                            if ("".equals(billInfo.IsPrintAdvancePayBill) || "null".equals(billInfo.IsPrintAdvancePayBill)) {
                                billInfo.IsPrintAdvancePayBill = "N";
                            }
                            billInfo.isPrintKitBill = object.optInt("IsPrintKitBill");
                            billInfo.IsTakeAway = "1".equals(object.optString("IsTakeAway"));

                            billInfo.SaleWay = PosEnumSellWay.getEnum(Integer.parseInt(object.optString("SaleWay")));
                            billInfo.SaleMoney = object.optDouble("SaleMoney");
                            billInfo.OperId = object.optLong("OperId");
                            billInfo.OperatorCode = object.optString("OperatorCode");
                            billInfo.SourceBillId = object.optInt("SourceBillId");
                            billInfo.SourceBillNo = object.optString("SourceBillNo");

                            Member member = new Member();
                            JSONObject jsonObjectMember = object.optJSONObject("MemberInfo");
                            // MemberInfo is attached only when present; otherwise the bill keeps
                            // its default member.
                            if (jsonObjectMember != null) {
                                member.AccountScore = jsonObjectMember.optInt("AccountScore");
                                member.Birthday = jsonObjectMember.optString("Birthday");
                                member.CategoryCode = jsonObjectMember.optString("CategoryCode");
                                member.MemberCategoryId = jsonObjectMember.optLong("CategoryId");
                                member.CategoryName = jsonObjectMember.optString("CategoryName");

                                member.MemberId = jsonObjectMember.optLong("MemberId");
                                member.MemberCode = jsonObjectMember.optString("MemberCode");
                                member.MemberName = jsonObjectMember.optString("MemberName");
                                member.MemberPhone = jsonObjectMember.optString("MemberPhone");
                                member.DiscountRate = (short) jsonObjectMember.optInt("DiscountRate");
                                member.Scheme = jsonObjectMember.optString("Scheme");
                                // These flags arrive as character codes and are stored as
                                // one-character strings, e.g. 49 becomes "1".
                                member.IsCountScore = String.valueOf((char) jsonObjectMember.optInt("IsCountScore"));
                                member.isSaving = String.valueOf((char) jsonObjectMember.optInt("IsSaving"));
                                member.MemberCardNo = jsonObjectMember.optString("MemberCardNo");
                                member.remainScore = jsonObjectMember.optInt("RemainScore");
                                member.remainValue = jsonObjectMember.optString("SavingRemainAmt");

                                billInfo.MemberInfo = member;

                            }


                            billInfo.saleFlowList = new ArrayList<SaleFlow>();
                            ArrayList<SaleFlow> saleArrayList = new ArrayList<SaleFlow>();
                            JSONArray jsonArrayitem = object.getJSONArray("SaleFlows");
                            int i1 = 0;
                            double saleMoney = 0;
                            // SaleMoney is rebuilt from the flows rather than trusted: type "3"
                            // counts only Amount, type "2" only flavor plus ingredient, others all
                            // three; e.g. flows of type 3 (20), type 2 (10, flavor 1, ingredient
                            // 3) and a plain 30+2 dish total 20 + 4 + 32 = 56.
                            while (i1 < jsonArrayitem.length()) {
                                SaleFlow saleFlow = new SaleFlow();
                                JSONObject jsonObjectItem = jsonArrayitem.optJSONObject(i1);
                                saleFlow.Amount = jsonObjectItem.optDouble("SaleMoney");

                                saleFlow.BakDiscountType = PosEnumDiscountType.getEnum(jsonObjectItem.optInt("BakDiscountType"));
                                saleFlow.BakDiscountType2 = PosEnumDiscountType.getEnum(jsonObjectItem.optInt("BakDiscountType2"));
                                saleFlow.BakFlavorAddAmount = jsonObjectItem.optDouble("BakFlavorAddAmount");
                                saleFlow.BakIngredientAmount = jsonObjectItem.optDouble("BakIngredientAmount");
                                // Keys BakSalMoney and BakSalMoney2 are read with that exact
                                // spelling.
                                saleFlow.BakSaleMoney = jsonObjectItem.optDouble("BakSalMoney");
                                saleFlow.BakSaleMoney2 = jsonObjectItem.optDouble("BakSalMoney2");
                                saleFlow.BakSalePrice = jsonObjectItem.optDouble("BakSalePrice");
                                saleFlow.BakSalePrice2 = jsonObjectItem.optDouble("BakSalePrice2");
                                saleFlow.BillNo = jsonObjectItem.optString("BillNo");
                                saleFlow.CategoryId = jsonObjectItem.optLong("CategoryId");
                                saleFlow.DataFlag = jsonObjectItem.optInt("DataFlag");
                                saleFlow.DiscountPrice = jsonObjectItem.optDouble("DiscountPrice");
                                // DiscountType indexes values() directly, so a number outside the
                                // enum's range throws and is caught below.
                                saleFlow.DiscountType = PosEnumDiscountType.values()[jsonObjectItem.optInt("DiscountType")];
                                saleFlow.flag = jsonObjectItem.optLong("Flag");
                                saleFlow.FlavorAddAmount = jsonObjectItem.optDouble("FlavorAddAmount");
                                saleFlow.FlavorsIds = jsonObjectItem.optString("FlavorsIds");
                                saleFlow.FlavorTemp = jsonObjectItem.optString("FlavorTemp");
                                saleFlow.Id = jsonObjectItem.optLong("Id");
                                saleFlow.IngredientAmount = jsonObjectItem.optDouble("IngredientAmount");
                                saleFlow.ingredient = jsonObjectItem.optString("SaleFlowIngredient");
                                saleFlow.isDiscounted = String.valueOf((char) jsonObjectItem.optInt("IsDiscounted"));
                                saleFlow.isEstimateCleared = String.valueOf((char) jsonObjectItem.optInt("IsEstimateCleared"));
                                saleFlow.isLabelPrint = String.valueOf((char) jsonObjectItem.optInt("IsLabelPrint"));
                                saleFlow.isPrintKitBill = jsonObjectItem.optString("IsPrintKitBill");
                                saleFlow.ItemCode = jsonObjectItem.optString("ItemCode");
                                saleFlow.ItemId = jsonObjectItem.optLong("ItemId");
                                saleFlow.ItemName = jsonObjectItem.optString("ItemName");
                                saleFlow.itemSpecName = jsonObjectItem.optString("ItemSpecName");
                                saleFlow.OriginalPrice = jsonObjectItem.optDouble("OriginalPrice");
                                saleFlow.packageType = jsonObjectItem.optString("ItemSaleType");
                                saleFlow.packageItemId = jsonObjectItem.optLong("PackageItemId");
                                saleFlow.PackageSaleFlowId = jsonObjectItem.optInt("PackageSaleFlowId");
                                saleFlow.Pic = jsonObjectItem.optString("ImagePath");
                                saleFlow.Price = jsonObjectItem.optDouble("SalePrice");
                                saleFlow.printNo = jsonObjectItem.optString("PrinterNo");
                                saleFlow.Qty = jsonObjectItem.optDouble("SaleQty");
                                saleFlow.RowNo = jsonObjectItem.optInt("RowNo");
                                // Flag is read twice: as a long into flag and as text into time.
                                saleFlow.time = jsonObjectItem.optString("Flag");
                                saleFlow.Weighted = jsonObjectItem.optString("Weighted");

                                saleArrayList.add(saleFlow);
                                if ("3".equals(saleFlow.packageType)) {
                                    saleMoney += saleFlow.Amount;
                                } else {
                                    if ("2".equals(saleFlow.packageType)) {//加料或加价菜
                                        saleMoney += (saleFlow.FlavorAddAmount + saleFlow.IngredientAmount);

                                    } else {
                                        saleMoney += (saleFlow.Amount + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount);
                                    }
                                }
                                i1++;
                            }
                            billInfo.SaleMoney = saleMoney;
                            billInfo.saleFlowList.addAll(saleArrayList);

                            int OperType = json.getInt("OperType");
                            SissLog.Log("mHandler-handleMessage===operType=" + OperType);
                            // OperType is compared with the DELETE constant's ordinal, so the
                            // service's numbering must match the enum's declaration order.
                            if (OperType == PosEnumOperType.DELETE.ordinal()) {//如果是删除数据
                                DbSQLite.deleteSuspendedBill(billInfo.BillNo);
                            } else {
                                DbSQLite.addLocalBillInfo(billInfo);
                            }
                        }
                        // The count is refreshed before the table fetch starts, so the screen
                        // reflects the new bills even if the table step fails.
                        setBillNum();//更新单量
                        //获取所有的订单信息后再去获取桌位信息
                        if (null != mLocalServiceData) {
                            // Requests the table step, whose reply arrives as case 998 of this
                            // handler.
                            mLocalServiceData.getLocalServiceAllTable(getServiceDataHandler);
                        }
                    } catch (Exception e) {
                        SissLog.Log("本地数据同步异常2");
                        // Any failure while applying the orders only marks the link broken; unlike
                        // the "Exception" reply path, no timed retry is posted.
                        connectException();//连接异常

                        e.printStackTrace();
                    }


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a table to its idle state (status 0, no merge group, no guests, memo or open date)
     * and saves it; a save error is only logged.
     */
    private void cleanTableDetail(TablesInfo tablesInfo) {
        tablesInfo.OpenDate = "";
        tablesInfo.Status = 0;
        tablesInfo.MainTableId = 0;
        tablesInfo.OpenDate = "";
        tablesInfo.UseStatus = 0;
        tablesInfo.Memo = "";
        tablesInfo.CurrentSeats = 0;
        try {
            DbSQLite.updateTablesInfo(tablesInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the link broken: LocalServiceData stops fetching orders and is flagged to reconnect;
     * if none exists, one is created without an address.
     */
    private void connectException() {

        if (null == mLocalServiceData) {
            mLocalServiceData = new LocalServiceData(mContext);
        }
        mLocalServiceData.setIsNeedGetOrder(false);
        mLocalServiceData.setReConnectServiceFlag(true);

    }

    /**
     * Opposite of connectException; when no instance exists it is built from the stored
     * local-service address and port, so later requests have somewhere to go.
     */
    private void connectSuccess() {

        if (null == mLocalServiceData) {
            String ip = DbSQLite.GetSysParam("localServiceIp", "");
            String port = DbSQLite.GetSysParam("localServicePortSub", "");
            mLocalServiceData = new LocalServiceData(mContext, ip, port);
        }

        mLocalServiceData.setIsNeedGetOrder(true);
        mLocalServiceData.setReConnectServiceFlag(false);

    }


}
