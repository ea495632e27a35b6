/*
 * Edits the kitchen printer settings: a master switch, extra kitchen printers two to four, a
 * total-order printer, a print-on-order switch, paper width, and an IP and port for each printer.
 * Each switch toggle and width choice is written to the system parameters through saveSetting as
 * soon as it happens. IP and port fields are written only after save is pressed, each printer once
 * its own check passes, on a worker thread that reports back through printSaveHandler. initData
 * copies every stored value into the back* fields first, and backData writes that copy back when
 * the user leaves with changes and confirms discarding them. Test prints go through ipPrintTest of
 * the parent class, and their results arrive as message codes in handler.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.view.IPEditText;
import com.taltetro.cloud.rpos.mobile.R;

/**
 * 厨房打印设置
 */

public class KitBillActivity extends PrintActivity implements View.OnClickListener {
    private LinearLayout ll_back, ll_kit_first, ll_kit_more, ll_kit_total, ll_kit_second, ll_kit_third, ll_kit_fourth, activity_kit_bill;
    private TextView tv_save, tv_paper_width_58, tv_paper_width_80, tv_test_first_kit, tv_test_second_kit, tv_test_third_kit, tv_test_fourth_kit, tv_test_total_kit;
    private EditText et_port_first, et_port_second, et_port_third, et_port_fourth, et_port_total;
    private IPEditText my_kitip_first, my_kitip_second, my_kitip_third, my_kitip_fourth, my_kitip_total;
    private SwitchButton switch_kit, switch_more_kit, switch_one_dish, switch_total_kit;
    /**
     * Kept as a field so the anonymous listeners, the save thread and both handlers can pass the
     * activity wherever a Context is needed.
     */
    private Context mContext = this;

    /**
     * Codes 1 to 4 are sent only from saveData to printSaveHandler, which dismisses the wait
     * dialog before acting on any of them.
     */
    private final int PRINT_IP_FIRST_WRONG = 1;             //厨房单打印机ip或端口号为空
    private final int PRINT_IP_TOTAL_WRONG = 2;             //厨房总单打印机ip或端口号为空
    private final int PRINT_IP_MORE_KIT_WRONG = 3;          //多厨打印机ip为空
    private final int PRINT_IP_SAVE_SUCCESS = 4;            //保存成功
    /**
     * Only handler reads the codes 989 to 996. This class never sends them itself; it hands
     * handler to ipPrintTest in printTest.
     */
    private final int PRINT_SET_FAILURE_ONE = 996;          //打印机一设置异常
    private final int PRINT_SET_FAILURE_TWO = 995;          //打印机二设置异常
    private final int PRINT_SET_FAILURE_THR = 994;          //打印机三设置异常
    private final int PRINT_SET_FAILURE_FOU = 993;          //打印机四设置异常
    private final int PRINT_CONNECT_WRONG_ONE = 992;        //打印机一连接异常
    private final int PRINT_CONNECT_WRONG_TWO = 991;        //打印机二连接异常
    private final int PRINT_CONNECT_WRONG_THR = 990;        //打印机三连接异常
    private final int PRINT_CONNECT_WRONG_FOU = 989;        //打印机四连接异常

    /**
     * Mirrors the KitBillPrinterType parameter. saveData branches on it, and both save-success
     * paths write it back as text, e.g. 1 becomes "1".
     */
    private int kPrintType = 0;                     //打印机类型 (1:网络打印机 0:未设置)
    /**
     * Characters per line, stored as KitPrintCharsWidth. 32 shows the 58mm button as chosen and 40
     * the 80mm one; initData resets any other stored value to 32.
     */
    private int kCharsWidth = 32;                   //字符宽度(32:58mm 40:80mm)

    /**
     * Copy of the stored parameters taken in initData, covering every key this screen writes.
     * backData writes exactly these values back, so a new key written here would also need a field
     * here to be restorable.
     */
    private String backFirstIp, backFirstPort, backSecondIp, backSecondPort, backThirdIp, backThirdPort, backFourthIp, backFourthPort, backTotalIp, backTotalPort, backSwitchKitMore, backSwitchKitOne, backSwitchTotal;
    private int backPaperWidth, backPrinterType;
    private WaitDialog waitDialog;                  //等待框
    /**
     * Set by every switch toggle, width choice and test print. While it is true, leaving by either
     * back path asks for confirmation, and confirming restores the copy.
     */
    private boolean hasChange = false;              //设置有没有发生改变

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_bill);
        // The order matters. initData calls setChecked on the switches before clickListener
        // attaches their listeners, so loading the stored state neither writes parameters nor sets
        // hasChange.
        initView();
        initData();
        clickListener();
    }

    //初始化布局
    private void initView() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_kit_first = (LinearLayout) findViewById(R.id.ll_kit_first);
        ll_kit_more = (LinearLayout) findViewById(R.id.ll_kit_more);
        ll_kit_total = (LinearLayout) findViewById(R.id.ll_kit_total);
        ll_kit_second = (LinearLayout) findViewById(R.id.ll_kit_second);
        ll_kit_third = (LinearLayout) findViewById(R.id.ll_kit_third);
        ll_kit_fourth = (LinearLayout) findViewById(R.id.ll_kit_fourth);
        activity_kit_bill = (LinearLayout) findViewById(R.id.activity_kit_bill);

        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_paper_width_58 = (TextView) findViewById(R.id.tv_paper_width_58);
        tv_paper_width_80 = (TextView) findViewById(R.id.tv_paper_width_80);
        tv_test_first_kit = (TextView) findViewById(R.id.tv_test_first_kit);
        tv_test_second_kit = (TextView) findViewById(R.id.tv_test_second_kit);
        tv_test_third_kit = (TextView) findViewById(R.id.tv_test_third_kit);
        tv_test_fourth_kit = (TextView) findViewById(R.id.tv_test_fourth_kit);
        tv_test_total_kit = (TextView) findViewById(R.id.tv_test_total_kit);

        et_port_first = (EditText) findViewById(R.id.et_port_first);
        et_port_second = (EditText) findViewById(R.id.et_port_second);
        et_port_third = (EditText) findViewById(R.id.et_port_third);
        et_port_fourth = (EditText) findViewById(R.id.et_port_fourth);
        et_port_total = (EditText) findViewById(R.id.et_port_total);

        my_kitip_first = (IPEditText) findViewById(R.id.my_kitip_first);
        my_kitip_second = (IPEditText) findViewById(R.id.my_kitip_second);
        my_kitip_third = (IPEditText) findViewById(R.id.my_kitip_third);
        my_kitip_fourth = (IPEditText) findViewById(R.id.my_kitip_fourth);
        my_kitip_total = (IPEditText) findViewById(R.id.my_kitip_total);

        switch_kit = (SwitchButton) findViewById(R.id.switch_kit);
        switch_more_kit = (SwitchButton) findViewById(R.id.switch_more_kit);
        switch_one_dish = (SwitchButton) findViewById(R.id.switch_one_dish);
        switch_total_kit = (SwitchButton) findViewById(R.id.switch_total_kit);
    }

    //初始化数据
    private void initData() {
        //进入之前设置的备份
        try {
            DbSQLite.open();
            DbSQLite.myBeginTransaction();
            backFirstIp = DbSQLite.GetSysParamOpen("KitPrinterIp1", "");
            backFirstPort = DbSQLite.GetSysParamOpen("KitPrinterPort1", "");
            backSecondIp = DbSQLite.GetSysParamOpen("KitPrinterIp2", "");
            backSecondPort = DbSQLite.GetSysParamOpen("KitPrinterPort2", "");
            backThirdIp = DbSQLite.GetSysParamOpen("KitPrinterIp3", "");
            backThirdPort = DbSQLite.GetSysParamOpen("KitPrinterPort3", "");
            backFourthIp = DbSQLite.GetSysParamOpen("KitPrinterIp4", "");
            backFourthPort = DbSQLite.GetSysParamOpen("KitPrinterPort4", "");
            backTotalIp = DbSQLite.GetSysParamOpen("KitPrinterTotalIp", "");
            backTotalPort = DbSQLite.GetSysParamOpen("KitPrinterTotalPort", "");

            backPaperWidth = Integer.parseInt(DbSQLite.GetSysParamOpen("KitPrintCharsWidth", "32"));
            backPrinterType = Integer.parseInt(DbSQLite.GetSysParamOpen("KitBillPrinterType", "0"));
            backSwitchKitMore = DbSQLite.GetSysParamOpen("MoreKitPrinter", "N");
            backSwitchKitOne = DbSQLite.GetSysParamOpen("OneDishKit", "N");
            backSwitchTotal = DbSQLite.GetSysParamOpen("TotalKitPrinter", "N");
            DbSQLite.myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            DbSQLite.myRollbackTransaction();
        } finally {
            DbSQLite.close();
        }

        waitDialog = new WaitDialog(mContext);
        //厨房打印机的开关
        kPrintType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
        if (kPrintType == 1) {
            switch_kit.setChecked(true);
            switchEnableTrue();
            showIpTrue();
            //多厨打印机
            String moreKitPrinter = DbSQLite.GetSysParam("MoreKitPrinter", "N");
            if ("Y".equals(moreKitPrinter)) {
                showMoreKitPrintTrue();
                showMorePrintIpTrue();
            } else {
                showMoreKitPrintFalse();
            }
            //厨房总单打印机
            String totalKitPrinter = DbSQLite.GetSysParam("TotalKitPrinter", "N");
            // Only "Y" counts as on, so a missing key, read as the default "N", leaves the total
            // printer row hidden.
            if ("Y".equals(totalKitPrinter)) {
                showTotalKitPrintTrue();
                showTotalKitIpTrue();
            } else {
                switch_total_kit.setChecked(false);
                showTotalKitPrintFalse();
            }
            //点菜即打
            String oneDishKit = DbSQLite.GetSysParam("OneDishKit", "N");
            if ("Y".equals(oneDishKit)) {
                switch_one_dish.setChecked(true);
            } else {
                switch_one_dish.setChecked(false);
            }
        } else {
            switch_kit.setChecked(false);
            showIpPrintFalse();
            switchEnableFalse();
        }

        kCharsWidth = Integer.parseInt(DbSQLite.GetSysParam("KitPrintCharsWidth", "32"));
        // Example: a stored value of 48 is neither 40 nor 32, so the width falls back to 32, the
        // parameter is rewritten as "32" and the 58mm button is highlighted.
        if (kCharsWidth == 40) {
            //80mm打印
            show80Width();
        } else if (kCharsWidth == 32) {
            //58mm打印
            show58Width();
        } else {
            //出错默认58mm打印
            kCharsWidth = 32;
            try {
                // A failed rewrite only prints the stack trace; the screen still shows 58mm and
                // kCharsWidth stays 32.
                DbSQLite.SetSysParam("KitPrintCharsWidth", "32");
            } catch (Exception e) {
                e.printStackTrace();
            }
            show58Width();
        }
    }

    //点击监听
    private void clickListener() {
        ll_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_paper_width_58.setOnClickListener(this);
        tv_paper_width_80.setOnClickListener(this);
        tv_test_first_kit.setOnClickListener(this);
        tv_test_second_kit.setOnClickListener(this);
        tv_test_third_kit.setOnClickListener(this);
        tv_test_fourth_kit.setOnClickListener(this);
        tv_test_total_kit.setOnClickListener(this);

        // Turning the master switch off unchecks, hides and disables the child switches and stores
        // "0". Turning it on re-enables them and reloads printer one's fields from storage,
        // replacing anything typed there. kPrintType is kept in step because saveData decides on
        // it.
        switch_kit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    //点击厨房打印机开关
                    showIpPrintFalse();
                    switchEnableFalse();
                    kPrintType = 0;
                    saveSetting("KitBillPrinterType", "0");

                } else {
                    switchEnableTrue();
                    showIpTrue();
                    kPrintType = 1;
                    saveSetting("KitBillPrinterType", "1");
                }
                hasChange = true;
            }
        });

        // Checking reloads printers two to four from storage before showing their rows. Unchecking
        // only hides the rows and stores "N", leaving the typed fields as they are.
        switch_more_kit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    //点击多厨打印机开关
                    showMoreKitPrintFalse();
                    saveSetting("MoreKitPrinter", "N");
                } else {
                    showMoreKitPrintTrue();
                    showMorePrintIpTrue();
                    saveSetting("MoreKitPrinter", "Y");
                }
                hasChange = true;
            }
        });

        // The checked state alone decides whether saveData requires and writes the total printer's
        // IP and port.
        switch_total_kit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    //点击厨房总单打印机开关
                    showTotalKitPrintFalse();
                    saveSetting("TotalKitPrinter", "N");
                } else {
                    //厨房总单打印机
                    showTotalKitIpTrue();
                    saveSetting("TotalKitPrinter", "Y");
                }
                hasChange = true;
            }
        });

        // This switch has no fields of its own. Its value is stored immediately as "Y" or "N", and
        // nothing else in this class reads it back except initData.
        switch_one_dish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //点菜即打
                if (!isChecked) {
                    saveSetting("OneDishKit", "N");
                } else {
                    saveSetting("OneDishKit", "Y");
                }
                hasChange = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //物理返回键
    @Override
    public void onBackPressed() {
        //如果设置有改变
        if (hasChange) {
            // The confirm dialog is sized from the root layout. For a 1080 by 1920 layout it is
            // 842 by 537 pixels after the int casts.
            int width = (int) (activity_kit_bill.getWidth() * 0.78);
            int height = (int) (activity_kit_bill.getHeight() * 0.28);
            if (hasChange) {
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "当前设置有修改，是否放弃修改，直接退出？");
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        // Switches and width were already written as they changed, so discarding
                        // means writing the copy back before leaving.
                        backData();
                        // The qualified KitBillActivity.super is needed because a plain super
                        // inside the anonymous listener would not reach the activity's
                        // onBackPressed.
                        KitBillActivity.super.onBackPressed();
                    }
                };
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                // ButtonUtil.isFastDoubleClick filters out repeated taps. The on-screen back
                // follows the same discard rule as the hardware back key, but closes with finish.
                if (!ButtonUtil.isFastDoubleClick()) {
                    int width = (int) (activity_kit_bill.getWidth() * 0.78);
                    int height = (int) (activity_kit_bill.getHeight() * 0.28);
                    //保存提示
                    if (hasChange) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "当前设置有修改，是否放弃，直接退出？");
                        confirmDialog.show();
                        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                            @Override
                            public void sure() {
                                backData();
                                finish();
                            }
                        };
                    } else {
                        finish();
                    }

                }
                break;

            case R.id.tv_paper_width_58:
                //58mm
                kCharsWidth = 32;
                show58Width();
                saveSetting("KitPrintCharsWidth", kCharsWidth + "");
                hasChange = true;
                break;

            case R.id.tv_paper_width_80:
                //80mm
                kCharsWidth = 40;
                show80Width();
                saveSetting("KitPrintCharsWidth", kCharsWidth + "");
                hasChange = true;
                break;

            case R.id.tv_save:
                if (!ButtonUtil.isFastDoubleClick()) {
                    saveData();
                }
                break;

            case R.id.tv_test_first_kit:
                if (!ButtonUtil.isFastDoubleClick()) {
                    // A test print changes no setting but still sets hasChange, so leaving
                    // afterwards asks for confirmation. isTotalKBillPrint is false for printers
                    // one to four and true only for the total printer.
                    hasChange = true;
                    printTest(my_kitip_first.getText(), et_port_first.getText().toString().trim(), false);
                }
                break;

            case R.id.tv_test_fourth_kit:
                if (!ButtonUtil.isFastDoubleClick()) {
                    hasChange = true;
                    printTest(my_kitip_fourth.getText(), et_port_fourth.getText().toString().trim(), false);
                }
                break;

            case R.id.tv_test_second_kit:
                if (!ButtonUtil.isFastDoubleClick()) {
                    hasChange = true;
                    printTest(my_kitip_second.getText(), et_port_second.getText().toString().trim(), false);
                }
                break;

            case R.id.tv_test_third_kit:
                if (!ButtonUtil.isFastDoubleClick()) {
                    hasChange = true;
                    printTest(my_kitip_third.getText(), et_port_third.getText().toString().trim(), false);
                }
                break;

            case R.id.tv_test_total_kit:
                if (!ButtonUtil.isFastDoubleClick()) {
                    hasChange = true;
                    printTest(my_kitip_total.getText(), et_port_total.getText().toString().trim(), true);
                }
                break;
        }
    }

    /**
     * 网络打印测试
     *
     * @param printerIP
     * @param port
     * @param isTotalKBillPrint
     */
    private void printTest(String printerIP, String port, boolean isTotalKBillPrint) {
        // The checks run in order. An IP that is empty or exactly "..." stops with the IP prompt,
        // then an empty port stops with the port prompt. Only when both are filled is ipPrintTest
        // called with handler, and its outcome comes back there as a message.
        if (printerIP.isEmpty() || "...".equals(printerIP)) {
            showMessageDialog("请先填写IP地址");
        } else if (TextUtils.isEmpty(port)) {
            showMessageDialog("请先输入端口号");
        } else {
            ipPrintTest(mContext, 1, printerIP, port, handler, true, isTotalKBillPrint, true);
        }
    }

    //保存数据
    private void saveData() {
        // With the master switch off nothing is checked. The success code is sent straight away,
        // which stores type 0 and closes the screen.
        if (kPrintType == 1) {
            //显示等待框
            waitDialog.putMessage("正在保存，请稍候...");
            waitDialog.show();
            // The checks and writes run on a worker thread and report only through
            // printSaveHandler, so the dialogs, toasts and finish run on the thread that created
            // that handler.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Message msg;
                    String printerIP = my_kitip_first.getText();
                    String port = et_port_first.getText().toString().trim();

                    // Printer one is required whenever kitchen printing is on. A missing IP or
                    // port ends the thread with code 1, and nothing is written.
                    if (my_kitip_first.isEmpty() || TextUtils.isEmpty(port)) {
                        msg = new Message();
                        msg.what = PRINT_IP_FIRST_WRONG;
                        printSaveHandler.sendMessage(msg);
                        return;
                    } else {
                        // Printer one is written before the total printer is checked, so a later
                        // failure leaves these values already stored.
                        try {
                            //厨房打印机1
                            saveSetting("KitPrinterIp1", printerIP);
                            saveSetting("KitPrinterPort1", port);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //厨房总单打印机是否打开
                    if (switch_total_kit.isChecked()) {
                        // The total printer's IP and port are required only while its switch is
                        // on. A failure here returns with code 2 after printer one was saved.
                        printerIP = my_kitip_total.getText();
                        port = et_port_total.getText().toString().trim();
                        if (my_kitip_total.isEmpty() || TextUtils.isEmpty(port)) {
                            msg = new Message();
                            msg.what = PRINT_IP_TOTAL_WRONG;
                            printSaveHandler.sendMessage(msg);
                            return;
                        } else {
                            try {
                                //厨房总单打印机ip
                                saveSetting("KitPrinterTotalIp", printerIP);
                                saveSetting("KitPrinterTotalPort", port);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // For printers two to four only the IPs are checked, and only as a group: one
                    // filled IP is enough, and ports are stored as typed, even blank. Example: IP
                    // two filled and three and four empty saves all six fields and reports
                    // success.
                    if (switch_more_kit.isChecked()) {
                        String printerIP2 = my_kitip_second.getText();
                        String port2 = et_port_second.getText().toString().trim();
                        String printerIP3 = my_kitip_third.getText();
                        String port3 = et_port_third.getText().toString().trim();
                        String printerIP4 = my_kitip_fourth.getText();
                        String port4 = et_port_fourth.getText().toString().trim();
                        // When all three IPs are empty, code 3 is sent without writing anything,
                        // which leaves the choice to the confirm dialog in printSaveHandler.
                        if (my_kitip_second.isEmpty() && my_kitip_third.isEmpty() && my_kitip_fourth.isEmpty()) {
                            msg = new Message();
                            msg.what = PRINT_IP_MORE_KIT_WRONG;
                            printSaveHandler.sendMessage(msg);
                        } else {
                            try {
                                //厨房打印机2
                                saveSetting("KitPrinterIp2", printerIP2);
                                saveSetting("KitPrinterPort2", port2);
                                //厨房打印机3
                                saveSetting("KitPrinterIp3", printerIP3);
                                saveSetting("KitPrinterPort3", port3);
                                //厨房打印机4
                                saveSetting("KitPrinterIp4", printerIP4);
                                saveSetting("KitPrinterPort4", port4);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            msg = new Message();
                            msg.what = PRINT_IP_SAVE_SUCCESS;
                            printSaveHandler.sendMessage(msg);
                        }
                    } else {
                        // With multiple printers off, the fields for printers two to four are not
                        // written at all.
                        msg = new Message();
                        msg.what = PRINT_IP_SAVE_SUCCESS;
                        printSaveHandler.sendMessage(msg);
                    }
                }
            };
            thread.start();

        } else {
            Message msg = new Message();
            msg.what = PRINT_IP_SAVE_SUCCESS;
            printSaveHandler.sendMessage(msg);
        }
    }

    //保存数据
    @SuppressLint("HandlerLeak")
    private Handler printSaveHandler = new Handler() {
        // Built in a field initializer, this handler uses the looper of the thread that constructs
        // the activity; the save thread only posts codes 1 to 4 to it.
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog is closed before handling any code, since every code ends the save
            // attempt.
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            switch (msg.what) {
                case PRINT_IP_FIRST_WRONG:
                    //打印机IP为空提示
                    showMessageDialog("请输入打印机一的IP或端口号");
                    break;
                case PRINT_IP_TOTAL_WRONG:
                    showMessageDialog("请输入厨房总单打印机的IP或端口号");
                    break;
                case PRINT_IP_MORE_KIT_WRONG:
                    // Example: a 1080 by 1920 layout gives a dialog of 820 by 537 pixels.
                    int width = (int) (activity_kit_bill.getWidth() * 0.76);
                    int height = (int) (activity_kit_bill.getHeight() * 0.28);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.myStyle, "检测到您已开启多打印机出单，但是未输入打印机二、三、四的ip，是否继续保存？");
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            // Confirming reads printers two to four from the fields at this moment
                            // and writes them even when all IPs are empty, then stores the type,
                            // shows the toast and closes. Without confirmation nothing more is
                            // written here, while printer one and the total printer are already
                            // stored.
                            String printerIP2 = my_kitip_second.getText();
                            String port2 = et_port_second.getText().toString().trim();
                            String printerIP3 = my_kitip_third.getText();
                            String port3 = et_port_third.getText().toString().trim();
                            String printerIP4 = my_kitip_fourth.getText();
                            String port4 = et_port_fourth.getText().toString().trim();
                            try {
                                //厨房打印机2
                                saveSetting("KitPrinterIp2", printerIP2);
                                saveSetting("KitPrinterPort2", port2);
                                //厨房打印机3
                                saveSetting("KitPrinterIp3", printerIP3);
                                saveSetting("KitPrinterPort3", port3);
                                //厨房打印机4
                                saveSetting("KitPrinterIp4", printerIP4);
                                saveSetting("KitPrinterPort4", port4);

                                //厨房打印机开关
                                saveSetting("KitBillPrinterType", "" + kPrintType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    };
                    break;
                case PRINT_IP_SAVE_SUCCESS:
                    //厨房打印机开关
                    saveSetting("KitBillPrinterType", "" + kPrintType);
                    Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    //打印机的状态
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Each of these codes closes any open wait dialog before showing its text. The
                // set-failure and connect-failure codes each map to one of printers one to four.
                case PRINT_SET_FAILURE_ONE:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机一设置异常，请检查！");
                    break;
                case PRINT_SET_FAILURE_TWO:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机二设置异常，请检查！");
                    break;
                case PRINT_SET_FAILURE_THR:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机三设置异常，请检查！");
                    break;
                case PRINT_SET_FAILURE_FOU:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机四设置异常，请检查！");
                    break;

                case PRINT_CONNECT_WRONG_ONE:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机一连接异常，请重试或者检查输入的和端口是否正确！");
                    break;
                case PRINT_CONNECT_WRONG_TWO:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机二连接异常，请重试或者检查输入的和端口是否正确！");
                    break;
                case PRINT_CONNECT_WRONG_THR:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机三连接异常，请重试或者检查输入的和端口是否正确！");
                    break;
                case PRINT_CONNECT_WRONG_FOU:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog("打印机四连接异常，请重试或者检查输入的和端口是否正确！");
                    break;

                // These three codes carry their text in msg.obj, and toString is called on it
                // directly, so the sender has to set obj.
                case 999:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog(msg.obj.toString());
                    break;
                case 998:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog(msg.obj.toString());
                    break;
                case 1000:
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    showMessageDialog(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //退出界面后还原之前的设置
    private void backData() {
        // Writes the whole copy back with the *Open setters inside one open, transaction and
        // close. A failure prints the trace and rolls back instead of committing.
        try {
            DbSQLite.open();
            DbSQLite.myBeginTransaction();
            DbSQLite.SetSysParamOpen("KitPrinterIp1", backFirstIp);
            DbSQLite.SetSysParamOpen("KitPrinterPort1", backFirstPort);
            DbSQLite.SetSysParamOpen("KitPrinterIp2", backSecondIp);
            DbSQLite.SetSysParamOpen("KitPrinterPort2", backSecondPort);
            DbSQLite.SetSysParamOpen("KitPrinterIp3", backThirdIp);
            DbSQLite.SetSysParamOpen("KitPrinterPort3", backThirdPort);
            DbSQLite.SetSysParamOpen("KitPrinterIp4", backFourthIp);
            DbSQLite.SetSysParamOpen("KitPrinterPort4", backFourthPort);
            DbSQLite.SetSysParamOpen("KitPrinterTotalIp", backTotalIp);
            DbSQLite.SetSysParamOpen("KitPrinterTotalPort", backTotalPort);

            // Numbers are written back as text, e.g. a width of 32 becomes "32".
            DbSQLite.SetSysParamOpen("KitPrintCharsWidth", backPaperWidth + "");
            DbSQLite.SetSysParamOpen("KitBillPrinterType", backPrinterType + "");
            DbSQLite.SetSysParamOpen("MoreKitPrinter", backSwitchKitMore);
            DbSQLite.SetSysParamOpen("OneDishKit", backSwitchKitOne);
            DbSQLite.SetSysParamOpen("TotalKitPrinter", backSwitchTotal);

            DbSQLite.myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            DbSQLite.myRollbackTransaction();
        } finally {
            DbSQLite.close();
        }
    }

    //保存设置
    private void saveSetting(String key, String value) {
        // Writes one key through DbSQLite.SetSysParam and swallows any exception, so the callers
        // (the listeners, the save thread and printSaveHandler) carry on even when a write fails.
        try {
            DbSQLite.SetSysParam(key, value);
            Log.d("KitBillActivity", "saveSetting \"" + key + "\" in [" + value + "] successed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //厨打开关关闭之后隐藏三个开关
    private void showIpPrintFalse() {
        // When called from the master switch's listener, the child listeners are already attached,
        // so unchecking here can also store "N" for those three keys through them. When called
        // from initData, no listener exists yet.
        switch_more_kit.setChecked(false);
        switch_one_dish.setChecked(false);
        switch_total_kit.setChecked(false);
        ll_kit_total.setVisibility(View.GONE);
        ll_kit_more.setVisibility(View.GONE);
    }

    /**
     * Disabling keeps the child switches from being turned on while kitchen printing is off.
     */
    private void switchEnableFalse() {
        switch_more_kit.setEnabled(false);
        switch_one_dish.setEnabled(false);
        switch_total_kit.setEnabled(false);
    }

    private void switchEnableTrue() {
        switch_more_kit.setEnabled(true);
        switch_one_dish.setEnabled(true);
        switch_total_kit.setEnabled(true);
    }

    //厨打开关打开之后展示三个开关
    private void showIpTrue() {
        // Rows two to four are hidden here whatever the multiple-printers switch shows, and only
        // printer one is reloaded. initData then calls showMoreKitPrintTrue when the stored flag
        // is "Y".
        ll_kit_more.setVisibility(View.VISIBLE);
        ll_kit_first.setVisibility(View.VISIBLE);

        ll_kit_second.setVisibility(View.GONE);
        ll_kit_third.setVisibility(View.GONE);
        ll_kit_fourth.setVisibility(View.GONE);

        // The port defaults to "9100" when none is stored, while the IP defaults to empty.
        String kitPrintIp = DbSQLite.GetSysParam("KitPrinterIp1", "");
        String kitPrintPort = DbSQLite.GetSysParam("KitPrinterPort1", "9100");
        my_kitip_first.setText(kitPrintIp);
        et_port_first.setText(kitPrintPort);
    }

    //点击多厨打开开关
    private void showMoreKitPrintTrue() {
        // From the more switch's own listener this setChecked changes nothing, since the switch is
        // already checked. In initData it sets the switch before any listener exists.
        switch_more_kit.setChecked(true);
        ll_kit_second.setVisibility(View.VISIBLE);
        ll_kit_third.setVisibility(View.VISIBLE);
        ll_kit_fourth.setVisibility(View.VISIBLE);
    }

    //展示ip
    private void showMorePrintIpTrue() {
        // Each of printers two to four gets its stored IP and its stored port, which defaults to
        // "9100", overwriting whatever the fields held.
        String secondIp = DbSQLite.GetSysParam("KitPrinterIp2", "");
        String secondPort = DbSQLite.GetSysParam("KitPrinterPort2", "9100");
        my_kitip_second.setText(secondIp);
        et_port_second.setText(secondPort);

        String thirdIp = DbSQLite.GetSysParam("KitPrinterIp3", "");
        String thirdPort = DbSQLite.GetSysParam("KitPrinterPort3", "9100");
        my_kitip_third.setText(thirdIp);
        et_port_third.setText(thirdPort);

        String fourthIp = DbSQLite.GetSysParam("KitPrinterIp4", "");
        String fourthPort = DbSQLite.GetSysParam("KitPrinterPort4", "9100");
        my_kitip_fourth.setText(fourthIp);
        et_port_fourth.setText(fourthPort);
    }

    /**
     * Only hides the rows; the field contents and stored values stay as they are.
     */
    private void showMoreKitPrintFalse() {
        ll_kit_second.setVisibility(View.GONE);
        ll_kit_third.setVisibility(View.GONE);
        ll_kit_fourth.setVisibility(View.GONE);
    }

    //点击总单打开开关
    private void showTotalKitPrintTrue() {
        switch_total_kit.setChecked(true);
    }

    //点击总单打开开关展示ip
    private void showTotalKitIpTrue() {
        // Shows the total row and refills its fields from storage, with the port defaulting to
        // "9100".
        ll_kit_total.setVisibility(View.VISIBLE);
        String totalKitIp = DbSQLite.GetSysParam("KitPrinterTotalIp", "");
        String totalKitPort = DbSQLite.GetSysParam("KitPrinterTotalPort", "9100");
        my_kitip_total.setText(totalKitIp);
        et_port_total.setText(totalKitPort);
    }

    private void showTotalKitPrintFalse() {
        ll_kit_total.setVisibility(View.GONE);
    }

    //点击58mm
    private void show58Width() {
        // The chosen width button gets white text on an orange background and the other loses its
        // background, so exactly one button looks selected; show80Width mirrors this.
        tv_paper_width_58.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        tv_paper_width_80.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack7));

        tv_paper_width_58.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorOrange2));
        tv_paper_width_80.setBackground(null);
    }

    //点击80mm
    private void show80Width() {
        tv_paper_width_58.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack7));
        tv_paper_width_80.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

        tv_paper_width_80.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorOrange2));
        tv_paper_width_58.setBackground(null);
    }
}
