/*
 * Shows and manages one member on a point-of-sale screen. The member is found either by typing a
 * code and pressing Enter or by reading a card, on a device whose brand and model are checked at
 * start. Both card paths end by writing the code into the search box and calling
 * onQueryMemberInfo, which hands the code to SheetOperationUtil; outcomes come back as messages on
 * memberQueryHandler, which dismisses the wait dialog and fills the member card. The shared
 * memberInfo feeds the edit, recharge, consume and cancel actions, each of which may start another
 * activity and act on its result. After a recharge returns, isRechargeBack makes the next
 * successful query print a receipt from the stored amounts and payment code.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.device.N900Device;
import com.taltetro.cloud.pos.dialog.ChangePasswordDialog;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.SelectDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.SheetOperationUtil;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.StringByteUtils;
import com.taltetro.cloud.rpos.mobile.R;
import com.sunmi.payservice.hardware.aidl.HardwareOpt;
import com.sunmi.payservice.hardware.aidl.ReadCardCallback;
import com.sunmi.payservice.hardware.aidl.bean.PayCardInfo;

import java.util.Arrays;

/**
 * Package: com.taltetro.cloud.pos.activity
 * FileName: MemberActivity
 * Description: 会员
 */
public class MemberActivity extends BluetoothPrintActivity implements View.OnClickListener {

    private Context mContext;
    /**
     * Taken from ApplicationExt.mHardwareOpt at the end of initData; the Sunmi card check,
     * authentication and block read all call through it.
     */
    private HardwareOpt mHardwareOpt;
    private ApplicationExt mAppcts;

    private LinearLayout activity_member;
    private TextView tv_cancel, tv_add_member, tv_username, tv_operator_code, tv_discount_value, tv_member_type,
            tv_store_value, tv_integration_value, tv_phone, tv_birthday;
    private EditText et_member_search;
    private RelativeLayout rl_member_card, rl_edit, rl_recharge, rl_consume, rl_read_card;

    /**
     * Shown before each member query and each receipt print; memberQueryHandler dismisses it on
     * any message it receives, so every path that shows it relies on some message arriving.
     */
    WaitDialog mWaitDialog;
    /**
     * Built in initData with memberQueryHandler, which already exists then because field
     * initializers run before onCreate.
     */
    private SheetOperationUtil util;

    /**
     * Request code for MemberOperationActivity (add or edit); onActivityResult reloads the member
     * when it returns a non-zero id.
     */
    private static final int MemberCode = 998;
    /**
     * Request code for SettleAccountActivity when recharging; its OK result arms the receipt
     * print.
     */
    private static final int RechargeCode = 1001;
    /**
     * isConfirmBill comes from the intent and routes the consume button back to the caller.
     * isSearch becomes true after the first successful query and changes what showMemberInfo puts
     * in the search box. isRechargeBack is set when a recharge returns and is cleared once the
     * receipt starts or a query fails.
     */
    private boolean isConfirmBill = false, isSearch = false, isRechargeBack = false;
    /**
     * confirmMemberId is the id passed in by the caller (0 when absent) and decides whether cancel
     * shows the clear-member dialog; memberId is copied from memberInfo.Id in showMemberInfo and
     * sent to the recharge screen.
     */
    private long confirmMemberId = 0, memberId;
    /**
     * Current member shared by every action; starts as a new MemberInfo so the click handlers' Id
     * checks have an object to read before any query.
     */
    private MemberInfo memberInfo;
    /**
     * Filled from the recharge result; the receipt prints their rounded sum as the total and
     * rechargeMoney alone as the paid amount.
     */
    private double rechargeMoney = 0.00, sendMoney = 0.00;

    /**
     * memberCode is the code used to re-query after a recharge; paymentCode comes from the
     * recharge result and is printed on the receipt.
     */
    private String memberCode, paymentCode;

    // 打印函数
    private static final int MESSAGE_PRINTER_SUCCESS = 2000; // 打印
    /**
     * These printer codes are posted by the print thread to memberQueryHandler, so they must not
     * collide with the query codes 1000, 1001, 1002 and 1410211739 handled by the same switch.
     */
    private static final int MESSAGE_PRINTER_FAILED = 2001; // 打印
    private static final int MESSAGE_PRINTER_CONNECT_WRONG = 2002; // 打印
    /**
     * Created fresh for each receipt in checkPrinterAndPrint and used from the print thread.
     */
    Printer mPrinter;

    // 银商读卡使用参数
    PayCardInfo payCardInfo;
    // 自有读卡使用参数
    private N900Device n900Device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initView, because findViewById finds nothing until the
        // layout is set.
        setContentView(R.layout.activity_member);

        mContext = this;
        // initView runs before initData because initData may call showMemberInfo, which writes
        // into these views.
        initView();
        initData();
        clickListener();

        // Runs after initData so mHardwareOpt is already set when the Sunmi path calls checkCard.
        checkDevice();
    }

    /**
     * 初始化组件
     */
    private void initView() {
        // 总布局
        activity_member = (LinearLayout) findViewById(R.id.activity_member);
        // 取消按钮
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        // 新增按钮
        tv_add_member = (TextView) findViewById(R.id.tv_add_member);

        // 会员姓名
        tv_username = (TextView) findViewById(R.id.tv_username);
        // 会员卡号
        tv_operator_code = (TextView) findViewById(R.id.tv_operator_code);
        // 折扣
        tv_discount_value = (TextView) findViewById(R.id.tv_discount_value);
        // 类别
        tv_member_type = (TextView) findViewById(R.id.tv_member_type);
        // 储值
        tv_store_value = (TextView) findViewById(R.id.tv_store_value);
        // 积分
        tv_integration_value = (TextView) findViewById(R.id.tv_integration_value);
        // 电话
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        // 生日
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);

        // 搜索框
        et_member_search = (EditText) findViewById(R.id.et_member_search);
        // 会员卡片栏
        rl_member_card = (RelativeLayout) findViewById(R.id.rl_member_card);
        // 编辑按钮
        rl_edit = (RelativeLayout) findViewById(R.id.rl_edit);
        // 充值按钮
        rl_recharge = (RelativeLayout) findViewById(R.id.rl_recharge);
        // 消费按钮
        rl_consume = (RelativeLayout) findViewById(R.id.rl_consume);
        // 读卡按钮
        rl_read_card = (RelativeLayout) findViewById(R.id.rl_read_card);
        rl_read_card = (RelativeLayout) findViewById(R.id.rl_read_card);

        // Keeps the soft keyboard hidden when the screen opens and resizes the layout when the
        // keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        mWaitDialog = new WaitDialog(mContext);
        util = new SheetOperationUtil(mContext, memberQueryHandler);

        // mAppcts supplies the operator's grants and the device-level isRecharge flag checked
        // before a recharge.
        mAppcts = (ApplicationExt) mContext.getApplicationContext();
        memberInfo = new MemberInfo();

        Bundle bundle = this.getIntent().getExtras();
        // Without extras the screen starts empty with isConfirmBill false and confirmMemberId 0,
        // so cancel simply finishes.
        if (bundle != null) {
            isConfirmBill = bundle.getBoolean("isConfirmBill");
            confirmMemberId = bundle.getLong("memberId");

            try {
                // A non-zero id loads the locally stored member and shows it at once; isSearch is
                // still false here, so with isConfirmBill true the search box is left empty.
                if (confirmMemberId != 0) {
                    memberInfo = DbSQLite.queryMemberById(confirmMemberId);
                    showMemberInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHardwareOpt = ApplicationExt.mHardwareOpt;
    }

    /**
     * 设置监听
     */
    private void clickListener() {
        tv_cancel.setOnClickListener(this);
        tv_add_member.setOnClickListener(this);
        rl_edit.setOnClickListener(this);
        rl_recharge.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_read_card.setOnClickListener(this);
        // The read-card button also gets the application's shared touch listener; the tap still
        // reaches onClick.
        rl_read_card.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        et_member_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers, so each press queries once; returning
                // false lets the EditText handle the key as well.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String searchContent = et_member_search.getText().toString().trim();
                    // Blank input is ignored here and again in onQueryMemberInfo.
                    if (!TextUtils.isEmpty(searchContent)) {
                        onQueryMemberInfo();
                    }
                }
                return false;
            }
        });
    }

    /**
     * 检测设备
     */
    private void checkDevice() {
        // On any other brand and model neither branch runs, and members can only be found by
        // typing.
        String deviceBrand = Build.BRAND;
        String deviceModel = Build.MODEL;
        Log.d("MainActivity", "BRAND = " + deviceBrand + ",MODEL = " + deviceModel);

        // 自有设备
        if ("qcom".equals(deviceBrand) && deviceModel.equals("N900")) {
            // Only this device shows the read-card button; reading waits for a tap, which starts
            // newLandCardPowerOn.
            searchNewLandCard();
            rl_read_card.setVisibility(View.VISIBLE);
        }
        // 银商设备
        else if ("SUNMI".equals(deviceBrand) && "P1N".equals(deviceModel)) {
            // The Sunmi path starts card detection right away; a detected card leads through
            // m1auth and m1readblock to a query, with no button.
            searchSunmiCard();
        }
    }

    //region 自有设备逻辑

    /**
     * 搜寻自有设备
     */
    private void searchNewLandCard() {

        try {
            // The connection is made on a background thread; newLandCardPowerOn checks
            // isDeviceAlive before using n900Device, because a tap may come before connectDevice
            // is done.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    n900Device = N900Device.getInstance(MemberActivity.this);
                    n900Device.connectDevice();

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            // Code 93 makes the handler show the connection error dialog.
            msg.what = 93;
            readNewLandCardHandler.sendMessage(msg);
        }
    }

    /**
     * 非接卡上电
     */
    private void newLandCardPowerOn() {
        // A tap before the device is connected and alive does nothing and posts no message.
        if (n900Device != null && n900Device.isDeviceAlive()) {
            // Each step of the card chain runs on its own short thread and reports by message, so
            // the blocking device calls stay off the main thread; the handler starts the next
            // step.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The returned value goes on as msg.obj; the handler treats null or empty
                        // as a power-on failure.
                        String snr = n900Device.powerOn();
                        Message msg = new Message();
                        msg.what = 100;
                        msg.obj = snr;
                        readNewLandCardHandler.sendMessage(msg);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 99;
                        readNewLandCardHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    /**
     * 非接卡访问块地址密钥认证
     */
    private void newLandAuthenticate(String snr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success posts 98, which makes the handler start newLandReadCard; any
                    // exception posts 97.
                    n900Device.authenticate(snr);
                    Message msg = new Message();
                    msg.what = 98;
                    readNewLandCardHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 97;
                    readNewLandCardHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 读取卡块数据
     */
    private void newLandReadCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The value read becomes the search text in the handler; an exception posts
                    // 95.
                    String memberCode = n900Device.readCard();
                    Message msg = new Message();
                    msg.what = 96;
                    msg.obj = memberCode;
                    readNewLandCardHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 95;
                    readNewLandCardHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 自有设备读卡处理
     */
    @SuppressLint("HandlerLeak")
    private Handler readNewLandCardHandler = new Handler() {

        // Drives the card chain on the main thread: 100 with a non-empty value leads to
        // authentication, 98 to reading, and 96 puts the code in the search box and queries. Every
        // other handled code ends the chain with an error dialog, so a tap runs 100, then 98, then
        // 96 when all steps succeed.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // 设备连接异常
                case 93:
                    showMessageDialog("设备连接异常");
                    break;
                // 会员卡读块异常
                case 95:
                    showMessageDialog("会员卡读块异常");
                    break;
                // 非接卡读块数据
                case 96:
                    if (msg.obj != null) {
                        String code = msg.obj.toString();
                        // The text must be set before onQueryMemberInfo, which reads the code from
                        // the search box; the cursor is moved to its end.
                        et_member_search.setText(code);
                        et_member_search.setSelection(et_member_search.getText().length());
                        onQueryMemberInfo();
                    }
                    break;
                // 非接卡外部密钥认证异常
                case 97:
                    showMessageDialog("非接卡外部密钥认证异常");
                    break;
                // 非接卡外部密钥认证
                case 98:
                    newLandReadCard();
                    break;
                // 非接卡上电异常
                case 99:
                    showMessageDialog("会员卡上电异常");
                    break;
                // 非接卡上电获取返回数据
                case 100:
                    // An empty power-on value is treated as a failure because authentication needs
                    // it.
                    if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
                        newLandAuthenticate(msg.obj.toString());
                    } else
                        showMessageDialog("会员卡上电获取snr异常");
                    break;
            }
        }
    };
    //endregion

    //region 银商读卡逻辑

    private final int CardPowerOnSuccess = 0x64;
    private final int CardPowerOnFailure = 0x63;

    private final int CardAuthenticateSuccess = 0x62;
    private final int CardAuthenticateFailure = 0x61;

    private final int CardReadSuccess = 0x60;
    private final int CardReadFailure = 0x5F;

    private final int CardConnectFailure = 0x5D;


    /**
     * 银商卡片扫描
     */
    private void searchSunmiCard() {
        int allType = 8;
        try {
            // The two numbers are passed as given to checkCard, and results arrive on
            // mReadCardCallback; an exception is only logged, so no card reading happens on this
            // screen if the call fails.
            mHardwareOpt.checkCard(allType, mReadCardCallback, 90);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 读卡结果线程
     **/
    ReadCardCallback mReadCardCallback = new ReadCardCallback.Stub() {
        @Override
        public void onStartCheckCard() throws RemoteException {
        }

        // Start and error notices are ignored, so a failed check shows nothing.
        @Override
        public void onError(int code, String message) throws RemoteException {
        }

        @Override
        public void onCardDetected(PayCardInfo payCardInfo) throws RemoteException {
            // The callback arrives on a binder thread, so the card is stored and the auth and
            // read, which show Toasts and edit the search box, are posted to the UI thread.
            MemberActivity.this.payCardInfo = payCardInfo;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m1auth();
                }
            });
        }
    };

    /**
     * 密钥认证
     */
    private void m1auth() {
        // Authenticates blockAddress with key type 0 and the key parsed from the hex string; a
        // result of 0 goes on to read the block, and anything else or a RemoteException shows a
        // failure Toast.
        int keyType = 0;
        try {
            byte[] key = StringByteUtils.hexStringToBytes("ffffffffffff");
            int result = mHardwareOpt.mifareAuth(keyType, blockAddress, key);
            if (result == 0) {
                m1readblock();
            } else {
                Toast.makeText(this, getString(R.string.m1auth) + getString(R.string.failure), Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.m1auth) + getString(R.string.failure), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by m1auth and m1readblock so the block read is the one just authenticated.
     */
    private int blockAddress = 2;

    /**
     * 读取块数据
     */
    private void m1readblock() {
        try {
            // The read fills the first 16 bytes (one M1 block) of the buffer; that block, hex-encoded,
            // is the search text and the query key.
            byte[] blockData = new byte[260];
            // As in m1auth, only a result of 0 counts as success.
            int blockResult = mHardwareOpt.mifareReadBlock(blockAddress, blockData);
            if (blockResult == 0) {
                blockData = Arrays.copyOf(blockData, 16);
                Log.e("m1readblock", StringByteUtils.bytesToHexString(blockData));
                et_member_search.setText(StringByteUtils.bytesToHexString(blockData));
                et_member_search.setSelection(et_member_search.getText().length());
                // The Toast and the query come after the text update because onQueryMemberInfo
                // reads the code from the search box.
                Toast.makeText(mContext, "读卡成功，正在查询", Toast.LENGTH_SHORT).show();
                onQueryMemberInfo();
            } else {
                Toast.makeText(this, getString(R.string.m1readblock) + getString(R.string.failure), Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.m1readblock) + getString(R.string.failure), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //endregion

    /**
     * 查询会员信息
     */
    private void onQueryMemberInfo() {
        // Reads the code from the search box, so both card paths write the box first; an empty box
        // does nothing and shows no dialog.
        final String memberNo = et_member_search.getText().toString().trim();
        if (!TextUtils.isEmpty(memberNo)) {
            // Clears any earlier error marker on the box.
            et_member_search.setError(null);

            mWaitDialog.putMessage("正在查询");
            mWaitDialog.show();
            // The current memberInfo is passed along with the code and endpoint path; the wait
            // dialog stays up until memberQueryHandler receives a message.
            util.getMemberInfo(memberNo, "api/clientmember/memberget", memberInfo);
        }
    }

    /**
     * 显示会员信息
     */
    private void showMemberInfo() {
        // memberId and memberCode are copied for the recharge path, and backId mirrors Id, as
        // onMemberUpdateResponse also does.
        memberId = memberInfo.Id;
        memberCode = memberInfo.Code;
        memberInfo.backId = memberInfo.Id;


        // After a search the box shows the code; before any search, a screen opened from the bill
        // keeps the box empty, and otherwise it shows the code.
        if (isSearch) {
            et_member_search.setText(memberInfo.Code);
        } else {
            if (isConfirmBill) {
                et_member_search.setText(null);
            } else {
                et_member_search.setText(memberInfo.Code);
            }
        }

        tv_operator_code.setText(memberInfo.Code);
        tv_username.setText(memberInfo.Name);
        rl_member_card.setVisibility(View.VISIBLE);
        tv_discount_value.setText(String.valueOf(memberInfo.DiscountRate));
        tv_member_type.setText(memberInfo.category.Name);

        try {
            // An empty RemainAmt, or one that fails to parse, shows 0.0; otherwise the value is
            // rounded to two places by ExtFunc.round before display.
            String remainAmt = memberInfo.RemainAmt;
            if (!TextUtils.isEmpty(remainAmt)) {
                double value = ExtFunc.parseDouble(memberInfo.RemainAmt);
                tv_store_value.setText(String.valueOf(ExtFunc.round(value, 2)));
            } else {
                tv_store_value.setText("0.0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            tv_store_value.setText("0.0");
        }

        tv_integration_value.setText(String.valueOf(memberInfo.RemainScore));
        tv_phone.setText(memberInfo.Phone);
        tv_birthday.setText(memberInfo.Birthday);
        // Puts the cursor at the end of whatever text was set above.
        et_member_search.setSelection(et_member_search.length());
    }

    /**
     * 会员数据修改
     */
    private void onMemberUpdateResponse(long memberId) {
        // Only the id fields change, and the rest of memberInfo keeps its values; reached from
        // memberQueryHandler code 1000, with msg.arg1 widened to long.
        memberInfo.Id = memberId;
        memberInfo.backId = memberId;
        Toast.makeText(mContext, R.string.save_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * 编辑会员
     */
    private void editMember(boolean isEdit) {

        if (isEdit) {
            try {
                // For an edit the member is written to local storage first, replacing whatever
                // member was stored, so the edit screen can read it by MemberCodeId.
                DbSQLite.deleteMemberInfo();
                DbSQLite.addMemberInfo(memberInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent(MemberActivity.this, MemberOperationActivity.class);
            Bundle bundle = new Bundle();
            // OperationType 1 edits the member with that id, and 0 with id 0 creates a new one;
            // either way the result comes back under MemberCode.
            if (isEdit) {
                bundle.putInt("OperationType", 1);
                bundle.putLong("MemberCodeId", memberInfo.Id);
            } else {
                bundle.putInt("OperationType", 0);
                bundle.putLong("MemberCodeId", 0);
            }
            intent.putExtras(bundle);
            startActivityForResult(intent, MemberCode);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 进入点餐
     */
    private void goOrderDishes() {
        // Only status 0 may proceed; any other status, including null, shows the warning.
        if (!("0").equals(memberInfo.Status)) {
            showMessageDialog(R.string.member_warning);
        } else {
            try {
                // Stores the chosen member locally, replacing any previous one, before opening the
                // order screen with its id; this screen then closes.
                DbSQLite.deleteMemberInfo();
                DbSQLite.addMemberInfo(memberInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 创建新的订单
            Intent intent = new Intent(MemberActivity.this, OrderDishesActivity.class);
            intent.putExtra("MemberId", memberInfo.Id);
            startActivity(intent);
            finish();

        }
    }

    /**
     * 返回结账界面
     */
    private void backConfirmBill() {
        if (!("0").equals(memberInfo.Status)) {
            showMessageDialog(R.string.member_warning);
        } else {
            try {
                DbSQLite.deleteMemberInfo();
                DbSQLite.addMemberInfo(memberInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            // The id goes back as a string, so Id 42 is sent as the text 42; cancelMember returns
            // 0 the same way to mean no member.
            intent.putExtra("MemberId", memberInfo.Id + "");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 取消会员
     */
    private void cancelMember() {
        // Dialog size follows the root layout, so a 1000 by 2000 layout gives 740 by 520.
        int mWidth = (int) (activity_member.getWidth() * 0.74);
        int mHeight = (int) (activity_member.getHeight() * 0.26);
        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, mWidth, mHeight,
                R.style.BottomDialog, mContext.getString(R.string.member_cancel));
        confirmDialog.show();
        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
            public void sure() {
                try {
                    // Confirming removes the stored member and returns MemberId 0 to the caller;
                    // dismissing leaves everything as it is.
                    DbSQLite.deleteMemberInfo();
                    Intent intent = new Intent();
                    intent.putExtra("MemberId", "0");
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Local id, 0 unless the add or edit screen returns OK; it hides the memberId field inside
        // this method.
        int memberId = 0;
        switch (requestCode) {
            case MemberCode:
                if (resultCode == RESULT_OK) {
                    // The id is read as an int extra, and a non-zero value triggers the reload
                    // below.
                    memberId = intent.getIntExtra("MemberCodeId", 0);
                }
                break;
            case RechargeCode:

                // A successful recharge saves the amounts and payment code and re-queries by
                // memberCode; isRechargeBack makes that query's success print the receipt with the
                // refreshed balance.
                if (resultCode == RESULT_OK) {
                    isRechargeBack = true;
                    this.rechargeMoney = intent.getDoubleExtra("rechargeMoney", 0);
                    this.sendMoney = intent.getDoubleExtra("sendMoney", 0);
                    this.paymentCode = intent.getStringExtra("PaymentCode");

                    mWaitDialog.putMessage("正在查询");
                    mWaitDialog.show();
                    util.getMemberInfo(memberCode, "api/clientmember/memberget", memberInfo);
                }

                break;
            default:
                break;
        }

        // After an add or edit, the member is read back from local storage by id and then
        // refreshed from the server by its code.
        if (memberId != 0) {
            try {
                memberInfo = DbSQLite.queryMemberById(memberId);
                util.getMemberInfo(memberInfo.Code, "api/clientmember/memberget", memberInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkGrant(boolean isGranted) {
        // Without the recharge grant an authorization dialog is shown, sized 82% by 32% of the
        // root layout; confirming it calls this method again with true, which moves on to
        // checkPwd.
        if (!isGranted) {
            //需要进行权限认证
            final int width = (int) (activity_member.getWidth() * 0.82);
            final int height = (int) (activity_member.getHeight() * 0.32);
            ExtFunc.grantOperation(mContext, mContext.getResources().getString(R.string.grant_title_013), 100, PosEnumOperatorGrant.recharge, new DialogPosGrantCheck.OnSureListener() {
                @Override
                public void onSure() {
                    checkGrant(true);
                }
            }, width, height);

        } else {
            checkPwd();
        }
    }

    private void checkPwd() {
        Boolean hasPwd = false;
        if (memberInfo != null) {
            hasPwd = memberInfo.hasPwd;
        }
        // A member with no password is offered a dialog: sure opens ChangePasswordDialog for this
        // member and does not go on to recharge, while cancel recharges without a password.
        if (!hasPwd) {
            final int width = (int) (activity_member.getWidth() * 0.8);
            final int height = (int) (activity_member.getHeight() * 0.3);
            SelectDialog selectDialog = new SelectDialog(mContext, width, height,
                    R.style.BottomDialog, mContext.getResources().getString(R.string.nopwd), "否", "是");
            selectDialog.show();
            selectDialog.selectListener = new SelectDialog.SelectListener() {
                @Override
                public void sure() {
                    ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(MemberActivity.this, mContext, width, height, memberInfo.Id);
                    changePasswordDialog.show();
                }

                @Override
                public void cancel() {
                    doRecharge();
                }
            };
        } else {
            doRecharge();
        }
    }

    public void doRecharge() {
        // Opens SettleAccountActivity with type 0 and the member's id and code; its result is
        // handled under RechargeCode in onActivityResult.
        Intent intent = new Intent(MemberActivity.this, SettleAccountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        bundle.putLong("memberId", memberId);
        bundle.putString("memberCode", memberInfo.Code);
        intent.putExtras(bundle);
        startActivityForResult(intent, RechargeCode);
    }

    private void doAddMemberQuery(boolean isGranted) {
        // Same pattern as checkGrant, with the member-register grant and a dialog of 84% by 36%;
        // once granted, it opens the add-member screen through editMember(false).
        if (!isGranted) {
            //需要进行权限认证
            final int width = (int) (activity_member.getWidth() * 0.84);
            final int height = (int) (activity_member.getHeight() * 0.36);
            ExtFunc.grantOperation(mContext, mContext.getString(R.string.grant_title_002), 100, PosEnumOperatorGrant.MemberRegister, new DialogPosGrantCheck.OnSureListener() {
                @Override
                public void onSure() {
                    doAddMemberQuery(true);
                }
            }, width, height);

        } else {
            editMember(false);
        }
    }

    /**
     * 打印会员小票
     *
     * @param memberInfo 会员信息
     */
    private void checkPrinterAndPrint(final MemberInfo memberInfo) {
        int printerType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
        // A BillPrinterType of 0 prints nothing and posts no message, and the wait dialog is only
        // shown when printing starts.
        if (printerType != 0) {
            //进行打印
            mWaitDialog.putMessage("正在打印充值小票...");
            mWaitDialog.show();

            mPrinter = new Printer(mContext, false);
            Thread printThread = new Thread() {
                public void run() {
                    Message msg = memberQueryHandler.obtainMessage();
                    StringBuilder errMessage = new StringBuilder();
                    boolean btn = false;
                    // The total is recharge plus bonus rounded to two places, so 100 and 20 give
                    // 120.0; pay is the recharge alone.
                    String allMoney = String.valueOf(ExtFunc.round(rechargeMoney + sendMoney, 2));
                    String pay = String.valueOf(ExtFunc.round(rechargeMoney, 2));

                    int billPrintType;
                    try {
                        // The type is read again inside the thread, falling back to 0 on a
                        // non-number; types other than 1, 2, 800 and 900 leave btn false and
                        // report a failure with an empty message.
                        billPrintType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        billPrintType = 0;
                    }

                    if (billPrintType == 2 || billPrintType == 800) {
                        initBluePrint();
                        // 等待蓝牙打印机连接，最多约 5 秒
                        for (int i = 0; i < 50; i++) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Polls every 100 ms and leaves the loop as soon as the connection is
                            // up.
                            if (blueComm != null && blueComm.getState() == BluetoothCommunication.STATE_CONNECTED)
                                break;
                        }
                        // Still not connected after the wait, it reports the connect error and
                        // prints nothing.
                        if (blueComm != null && blueComm.getState() != BluetoothCommunication.STATE_CONNECTED) {
                            msg.what = MESSAGE_PRINTER_CONNECT_WRONG;
                            memberQueryHandler.sendMessage(msg);
                            return;
                        }
                        // The Bluetooth connection is passed for types 2 and 800; type 1 prints
                        // with null in its place.
                        btn = mPrinter.printRechargeBill(mContext, blueComm, paymentCode, memberInfo, allMoney, pay, 0, errMessage);
                    } else if (billPrintType == 1) {
                        btn = mPrinter.printRechargeBill(mContext, null, paymentCode, memberInfo, allMoney, pay, 0, errMessage);
                    } else if (billPrintType == 900) {
                        btn = NewLandPrint(paymentCode, memberInfo, allMoney, pay, 0, errMessage);
                    }
                    if (btn) {
                        msg.what = MESSAGE_PRINTER_SUCCESS;
                    } else {
                        msg.what = MESSAGE_PRINTER_FAILED;
                        msg.obj = errMessage.toString();
                    }

                    // Each print attempt posts exactly one message, which also dismisses the wait
                    // dialog.
                    memberQueryHandler.sendMessage(msg);
                }
            };
            printThread.start();
        }
    }

    /**
     * 新大陆打印
     *
     * @param paymentCode   支付单号
     * @param memberInfo    会员信息
     * @param recharge      合计充值
     * @param payMoney      充值现金
     * @param score         积分
     * @param errMessage    错误信息
     * @return true：打印成功，false：打印失败
     */
    private boolean NewLandPrint(String paymentCode, MemberInfo memberInfo, String recharge, String payMoney, int score, StringBuilder errMessage) {
        boolean btn = false;
        // Each call builds a new printer; an initialization error or a status containing the
        // paper-out text stops before printing and puts the reason in errMessage.
        NewLandPrinter print = new NewLandPrinter(mContext);

        try {
            print.myInitPrint();
        } catch (Exception e) {
            errMessage.append(e.getMessage());
            return false;
        }
        if (print.getStatus().contains("缺纸")) {
            errMessage.append("打印机缺纸");
            return false;
        }

        try {
            print.printRechargeBill(paymentCode, memberInfo, recharge, payMoney, score);
            // Success is assumed only when printRechargeBill throws nothing.
            btn = true;
        } catch (Exception e) {
            errMessage.append(e.getMessage());
        }
        return btn;
    }

    // 会员查询及打印结果 Handler
    @SuppressLint("HandlerLeak")
    private Handler memberQueryHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Every message, whether from the printer or a query, first dismisses the wait dialog.
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            switch (msg.what) {
                case MESSAGE_PRINTER_SUCCESS:
                    Toast.makeText(mContext, "充值小票打印成功", Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_PRINTER_FAILED:
                    if (msg.obj != null)
                        showMessageDialog("充值小票打印失败\n" + msg.obj.toString());
                    else
                        showMessageDialog("充值小票打印失败");
                    break;
                case MESSAGE_PRINTER_CONNECT_WRONG:
                    showMessageDialog("蓝牙打印机连接失败");
                    break;
                // Code 1000 carries the saved member id in arg1.
                case 1000:
                    onMemberUpdateResponse(msg.arg1);
                    break;
                // 1410211739 is the successful query: it marks isSearch, shows the member and,
                // after a recharge, prints the receipt once, clearing the flag first.
                case 1410211739:
                    isSearch = true;
                    showMemberInfo();
                    if (isRechargeBack) {
                        isRechargeBack = false;
                        checkPrinterAndPrint(memberInfo);
                    }
                    break;
                case 1001: {
                    // A failed query ends the recharge's receipt, so a later search does not print it.
                    isRechargeBack = false;
                    if (msg.obj != null) {
                        showMessageDialog("查询结果", msg.obj.toString());
                    }
                    break;
                }
                case 1002: {
                    // Handled the same way as 1001.
                    isRechargeBack = false;
                    if (msg.obj != null) {
                        showMessageDialog("查询结果", msg.obj.toString());
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.tv_cancel:
                // Cancel asks to clear the member when one was passed in; otherwise the screen
                // just closes.
                if (confirmMemberId > 0) {
                    cancelMember();
                } else {
                    finish();
                }
                break;
            case R.id.tv_add_member:
                // Passes whether the operator holds the member-register grant; without it,
                // doAddMemberQuery asks for authorization first.
                doAddMemberQuery(ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.MemberRegister.getValue()));
                break;
            case R.id.rl_edit:
                // The two checks together allow only positive ids.
                if (memberInfo.Id != 0 && memberInfo.Id >= 0) {
                    editMember(true);
                }
                break;
            case R.id.rl_recharge:
                if (memberInfo.Id != 0 && memberInfo.Id >= 0) {
                    // Recharge is refused, in this order, when member saving is off in settings,
                    // the device disallows recharge, the member cannot save, or the member's
                    // status is not 0; only then are the grant and password checked.
                    if (DbSQLite.GetSysParam("IsMemberSavingOpen", "N").equals("N")) {
                        ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.norecharge));
                    } else if (mAppcts.isRecharge.equals("N")) {
                        ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.noequipmentallow));
                    } else if (memberInfo.isSaving.equals("N")) {
                        ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.membernocharge));
                    } else if (!memberInfo.Status.equals("0")) {
                        ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.memberisstop));
                    } else {
                        checkGrant(ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.recharge.getValue()));
                    }
                } else {
                    Toast.makeText(mContext, "没有会员信息", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_consume:
                // Unlike edit and recharge, any non-zero id passes here; the status check happens
                // in backConfirmBill or goOrderDishes.
                if (memberInfo.Id != 0) {
                    if (isConfirmBill) {
                        backConfirmBill();
                    } else {
                        goOrderDishes();
                    }
                }
                break;
            case R.id.rl_read_card:
                // Starts the N900 card chain; the button is only shown on that device.
                newLandCardPowerOn();
                break;
            default:
                break;
        }
    }

}
