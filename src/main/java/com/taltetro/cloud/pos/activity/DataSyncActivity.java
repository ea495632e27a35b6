/*
 * Lets the user pick between standalone cashier mode and sub-cashier mode, which syncs with a main
 * cashier at a given IP and port, and stores the choice in DbSQLite system params. On create, the
 * stored mode picks which panel is shown. Taps on the two options switch panels and the
 * isCashierSub flag, and Save acts on that flag. In standalone mode it stores "0" and broadcasts
 * disconnect_local_service. In sub mode it checks the IP and port, asks for confirmation if
 * suspended bills exist, then connects through LocalServiceData. Mode "1", IP and port are stored,
 * and connect_local_service is broadcast, only when mMessageHandler gets a success result.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.view.IPEditText;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * @desc: 数据同步设置界面
 */

public class DataSyncActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout activity_data_sync, rl_back, rl_cashier_sub, rl_cashier_only,
            rl_set_content_cashier, rl_save;
    private ImageView iv_cashier_no_bg, iv_cashier_only_bg;
    private TextView tv_cashier_no, tv_cashier_only;
    private IPEditText my_cashierip_input_edit;
    private EditText et_cashier_port;
    private WaitDialog waitDialog;
    private LocalServiceData localServiceData;

    /**
     * Set only by showCashierSub and showCashierOnly, so Save acts on the panel last shown, not on
     * the stored mode.
     */
    private boolean isCashierSub = false;
    private Context mContext = this;
    //保存字段
    public static final String cashierMode = "CashierMode";
    public static final String LOCAL_SERVICE_IP = "localServiceIp";
    public static final String LOCAL_SERVICE_PORT_SUB = "localServicePortSub";
    /**
     * Message what value that mMessageHandler accepts as the connection result; other values are
     * ignored.
     */
    public static final int MSG_LOCAL_SERVICE_CONNECT_STATE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_sync);
        // Created before any click so openCashierSub can show it while connecting.
        waitDialog = new WaitDialog(mContext);
        initView();
        initData();
        clickListener();
        touchListener();
    }

    private void initView() {
        rl_back = findViewById(R.id.rl_back);
        rl_cashier_sub = findViewById(R.id.rl_cashier_sub);
        rl_cashier_only = findViewById(R.id.rl_cashier_only);
        rl_set_content_cashier = findViewById(R.id.rl_set_content_cashier);
        rl_save = findViewById(R.id.rl_save);
        activity_data_sync = findViewById(R.id.activity_data_sync);
        //图片背景
        iv_cashier_no_bg = findViewById(R.id.iv_cashier_no_bg);
        iv_cashier_only_bg = findViewById(R.id.iv_cashier_only_bg);
        //文字背景
        tv_cashier_no = findViewById(R.id.tv_cashier_no);
        tv_cashier_only = findViewById(R.id.tv_cashier_only);
        //ip地址输入框
        my_cashierip_input_edit = findViewById(R.id.my_cashierip_input_edit);
        //Port端口输入框
        et_cashier_port = findViewById(R.id.et_cashier_port);
    }

    private void initData() {
        //获取保存的设置 0:默认 单机收银    1:设置 从收银
        String cashier = DbSQLite.GetSysParam(cashierMode, "0");
        // Any stored value other than "1", including the "0" default for a missing key, shows
        // standalone mode.
        if ("1".equals(cashier)) {    //显示 从收银
            showCashierSub();
        } else {
            showCashierOnly();   //显示 默认 单机收银
        }
    }

    private void clickListener() {
        rl_back.setOnClickListener(this);
        rl_cashier_sub.setOnClickListener(this);
        rl_cashier_only.setOnClickListener(this);
        rl_save.setOnClickListener(this);
    }

    private void touchListener() {
        rl_save.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_back:
                if (!ButtonUtil.isFastDoubleClick()) {
                    finish();
                }
                break;
            case R.id.rl_cashier_only://默认单机收银点击事件
                showCashierOnly();
                break;
            case R.id.rl_cashier_sub:    //设为从收银点击事件
                showCashierSub();
                break;
            case R.id.rl_save:
                saveCashier();
                break;
        }
    }

    /**
     * Each call reloads the stored IP and port into the fields, so switching away and back
     * discards unsaved edits.
     */
    private void showCashierSub() {
        isCashierSub = true;
        rl_set_content_cashier.setVisibility(View.VISIBLE);
        iv_cashier_no_bg.setVisibility(View.VISIBLE);
        iv_cashier_only_bg.setVisibility(View.GONE);
        tv_cashier_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        tv_cashier_only.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        String serviceIp = DbSQLite.GetSysParam(LOCAL_SERVICE_IP, "");
        // A missing IP reads as empty and a missing port as "9500".
        String servicePort = DbSQLite.GetSysParam(LOCAL_SERVICE_PORT_SUB, "9500");
        my_cashierip_input_edit.setText(serviceIp);
        et_cashier_port.setText(servicePort);
    }

    private void showCashierOnly() {
        isCashierSub = false;
        rl_set_content_cashier.setVisibility(View.GONE);
        iv_cashier_no_bg.setVisibility(View.GONE);
        iv_cashier_only_bg.setVisibility(View.VISIBLE);
        tv_cashier_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_cashier_only.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
    }

    /**
     * 点击保存之后，根据不同设置，发送广播，显示信息
     */
    private void saveCashier() {
        if (isCashierSub) {
            //验证IP和端口
            if (my_cashierip_input_edit.isEmpty()) {
                showMessageDialog("请输入正确的IP地址");
            } else if (et_cashier_port.getText().toString().trim().isEmpty()) {
                showMessageDialog("请输入端口号");
            } else {
                //连接IP地址前,需要判断当前是否存在订单，若有给出提示
                ArrayList<BillInfo> billUnSettleList = new ArrayList<>();
                // A read failure is only printed and leaves the list empty, so the connection then
                // starts without the confirmation dialog.
                try {
                    DbSQLite.getAllSuspendedBills(billUnSettleList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (billUnSettleList.size() > 0) {
                    // The dialog is sized from the root layout, e.g. a 1000x600 root gives
                    // 760x168.
                    int width = (int) (activity_data_sync.getWidth() * 0.76);
                    int height = (int) (activity_data_sync.getHeight() * 0.28);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "当前存在订单，若开启数据同步，当前的桌位数据将会被主收银的桌位数据覆盖，是否开启?");
                    confirmDialog.show();
                    // Only confirming starts the connection; dismissing the dialog leaves the
                    // screen open with nothing saved.
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            openCashierSub();
                        }
                    };

                } else {
                    openCashierSub();
                }
            }
        } else {
            saveSetting(cashierMode, "0");
            //通知断开本地服务
            if (localServiceData == null) {
                localServiceData = new LocalServiceData(mContext);
            }
            Intent intent = new Intent();
            intent.setAction("disconnect_local_service");
            sendBroadcast(intent);
            localServiceData.setIsNeedGetOrder(false);
            Toast.makeText(mContext, "保存成功!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void openCashierSub() {
        waitDialog.show();
        // Replaces any earlier instance with one built from the entered IP and the trimmed port;
        // the handler passed in receives the result.
        localServiceData = new LocalServiceData(this, my_cashierip_input_edit.getText(), et_cashier_port.getText().toString().trim());
        localServiceData.connectService(mMessageHandler);
    }

    @SuppressLint("HandlerLeak")
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCAL_SERVICE_CONNECT_STATE:
                    // The wait dialog is closed whatever the result.
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (localServiceData == null) {
                        localServiceData = new LocalServiceData(mContext);
                    }
                    if (msg.obj != null) {
                        String result = msg.obj.toString();
                        // Only the exact string "true" counts as success; any other value, or a
                        // null obj, clears the order-fetch flag and shows the failure dialog
                        // without saving.
                        if ("true".equals(result)) {
                            Toast.makeText(mContext, "连接本地服务成功", Toast.LENGTH_SHORT).show();
                            //保存从收银
                            saveSetting(cashierMode, "1");
                            //保存IP和端口
                            saveSetting(LOCAL_SERVICE_IP, my_cashierip_input_edit.getText());
                            saveSetting(LOCAL_SERVICE_PORT_SUB, et_cashier_port.getText().toString().trim());
                            localServiceData.setIsNeedGetOrder(true);
                            localServiceData.setReConnectServiceFlag(false);

                            //发送连接成功广播
                            Intent intent = new Intent();
                            intent.setAction("connect_local_service");
                            // The result extra always carries "true" here, since this branch runs
                            // only on success.
                            intent.putExtra("result", result);
                            sendBroadcast(intent);
                            finish();
                        } else {
                            localServiceData.setIsNeedGetOrder(false);
                            showMessageDialog("连接失败，请先开启主收银或检查IP和端口");
                        }
                    } else {
                        localServiceData.setIsNeedGetOrder(false);
                        showMessageDialog("连接失败，请先开启主收银或检查IP和端口");
                    }

                    break;
            }
        }
    };

    /**
     * Write errors are printed and swallowed, so callers still show success and finish even if the
     * value was not stored.
     */
    private void saveSetting(String key, String value) {
        try {
            DbSQLite.SetSysParam(key, value);
            Log.d("DataSyncActivity", "saveSetting \"" + key + "\" in " + "[" + value + "]" + " successed!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
