/*
 * Screen for choosing how bills are printed: not at all, over the network by IP and port, over
 * Bluetooth, or on one of three POS models, plus a paper width kept as a character count. onCreate
 * binds the views, reads the saved printer type and width from DbSQLite, then wires the click
 * listeners. Each choice changes the in-memory printerType and swaps the settings panel and
 * highlight shown; only saveData writes the type, with any IP, port or Bluetooth address, and
 * closes the screen. Test buttons call ipPrintTest or bluetoothPrintTest, which are not defined
 * here and so come from PrintActivity, and the results come back through handler. Paper width is
 * written as soon as it is tapped, while mHandler stores the Bluetooth address when
 * BluetoothCommunication sends message 3.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.adapter.PosContentAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.view.IPEditText;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class BillPrintActivity extends PrintActivity implements View.OnClickListener {
    private Context context;
    private WaitDialog waitDialog;
    // View
    private RelativeLayout rl_print_bill_no, rl_print_bill_ip, rl_print_bill_bluetooth, rl_print_bill_pos, rl_save, rl_print_bill_blue_set, rl_print_bill_pos_select, rl_paper_width_58, rl_paper_width_80;
    private ImageView iv_print_bill_no_bg, iv_print_ip_bill_bg, iv_print_blue_bill_bg, iv_print_pos_bill_bg, iv_paper_58_bg, iv_paper_80_bg;
    private TextView tv_print_bill_no, tv_print_bill_ip, tv_print_bill_bluetooth, tv_print_bill_pos, tv_test_ip, tv_bill_bluetooth_change, tv_test_bill_bluetooth, tv_bluetooth_name;
    private TextView tv_paper_width_58, tv_paper_width_80;
    private FrameLayout fl_print_content;
    private LinearLayout ll_print_ip_content, ll_back;
    private EditText et_port;
    private IPEditText my_ip_input_edit;
    private ListView lv_content_bill_pos;
    private PosContentAdapter posContentAdapter;
    /**
     * Message codes that handler switches on; a message whose what is not one of these five gets
     * no action beyond the superclass call.
     */
    private final int PRINT_TEST_SUCCESS = 1000, PRINT_TEST_FAILURE = 999, PRINT_TEST_EXCEPTION = 998, PRINT_TESTING = 997, Bluetooth_Connect_Wrong = 996;
    private ArrayList<String> posContentList = new ArrayList<>();
    /**
     * The code is stored under "BillPrinterType". The POS list maps position 0 to 900, position
     * 1 to 800 and position 2 to 700.
     */
    private int printerType = 0;//0，表示不打印；1，表示IP打印；2表示蓝牙打印；900、800、700表示POS打印
    /**
     * Width read from settings when the screen opens; the back button writes it back unless a test
     * was run. Example: loaded 32, tap 80 mm (40 saved at once), then back with no test, and 32 is
     * stored again.
     */
    private int paperWidth = 32;
    /**
     * Set by either test button and never cleared, so after any test the back button keeps the
     * width last tapped.
     */
    private boolean hasChange = false;

    private BluetoothCommunication blueComm = null;

    /**
     * Set to 32 for 58 mm and 40 for 80 mm paper; it is only written to the CharsWidth setting and
     * never read back here.
     */
    private int charsWidth = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData fills the list and styles views that initView must already have
        // found, and clickListener registers listeners on those same views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        context = this;

        initView();
        initData();
        clickListener();
    }

    private void initView() {
        rl_print_bill_no = (RelativeLayout) findViewById(R.id.rl_print_bill_no);
        rl_print_bill_ip = (RelativeLayout) findViewById(R.id.rl_print_bill_ip);
        rl_print_bill_bluetooth = (RelativeLayout) findViewById(R.id.rl_print_bill_bluetooth);
        rl_print_bill_pos = (RelativeLayout) findViewById(R.id.rl_print_bill_pos);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save);
        rl_print_bill_blue_set = (RelativeLayout) findViewById(R.id.rl_print_bill_blue_set);
        rl_print_bill_pos_select = (RelativeLayout) findViewById(R.id.rl_print_bill_pos_select);
        rl_paper_width_58 = (RelativeLayout) findViewById(R.id.rl_paper_width_58);
        rl_paper_width_80 = (RelativeLayout) findViewById(R.id.rl_paper_width_80);

        iv_print_bill_no_bg = (ImageView) findViewById(R.id.iv_print_bill_no_bg);
        iv_print_ip_bill_bg = (ImageView) findViewById(R.id.iv_print_ip_bill_bg);
        iv_print_blue_bill_bg = (ImageView) findViewById(R.id.iv_print_blue_bill_bg);
        iv_print_pos_bill_bg = (ImageView) findViewById(R.id.iv_print_pos_bill_bg);
        iv_paper_58_bg = (ImageView) findViewById(R.id.iv_paper_58_bg);
        iv_paper_80_bg = (ImageView) findViewById(R.id.iv_paper_80_bg);

        tv_print_bill_no = (TextView) findViewById(R.id.tv_print_bill_no);
        tv_print_bill_ip = (TextView) findViewById(R.id.tv_print_bill_ip);
        tv_print_bill_bluetooth = (TextView) findViewById(R.id.tv_print_bill_bluetooth);
        tv_print_bill_pos = (TextView) findViewById(R.id.tv_print_bill_pos);
        tv_test_ip = (TextView) findViewById(R.id.tv_test_ip);
        tv_bill_bluetooth_change = (TextView) findViewById(R.id.tv_bill_bluetooth_change);
        tv_test_bill_bluetooth = (TextView) findViewById(R.id.tv_test_bill_bluetooth);
        tv_bluetooth_name = (TextView) findViewById(R.id.tv_bluetooth_name);
        tv_paper_width_58 = (TextView) findViewById(R.id.tv_paper_width_58);
        tv_paper_width_80 = (TextView) findViewById(R.id.tv_paper_width_80);

        fl_print_content = (FrameLayout) findViewById(R.id.fl_print_content);
        ll_print_ip_content = (LinearLayout) findViewById(R.id.ll_print_ip_content);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        et_port = (EditText) findViewById(R.id.et_port);
        my_ip_input_edit = (IPEditText) findViewById(R.id.my_ip_input_edit);
        lv_content_bill_pos = (ListView) findViewById(R.id.lv_content_bill_pos);
    }

    private void initData() {
        // Shown while a print test runs and dismissed by handler when a result message arrives.
        waitDialog = new WaitDialog(context);
        // The order of these three entries must match the position-to-code mapping in the item
        // click listener and in showPrintContent.
        posContentList.add(context.getResources().getString(R.string.xin_dalu));
        posContentList.add(context.getResources().getString(R.string.summi_v1));
        posContentList.add(context.getResources().getString(R.string.summi_p1n));
        posContentAdapter = new PosContentAdapter(this, posContentList);
        lv_content_bill_pos.setAdapter(posContentAdapter);
        lv_content_bill_pos.setDivider(null);

        // This first connection object is stopped and replaced by initBlueView when onResume runs.
        blueComm = new BluetoothCommunication(context, mHandler);

        // A stored value that is not a number falls back to 0, so the screen opens with printing
        // turned off.
        try {
            printerType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            printerType = 0;
        }
        // Runs after the adapter is set, because the POS branch marks a list row as selected.
        showPrintContent();
        showPaperWidth();
    }

    private void clickListener() {
        ll_back.setOnClickListener(this);
        rl_print_bill_no.setOnClickListener(this);
        rl_print_bill_ip.setOnClickListener(this);
        rl_print_bill_bluetooth.setOnClickListener(this);
        rl_print_bill_pos.setOnClickListener(this);
        tv_test_ip.setOnClickListener(this);
        tv_test_bill_bluetooth.setOnClickListener(this);
        rl_save.setOnClickListener(this);
        tv_bill_bluetooth_change.setOnClickListener(this);
        rl_paper_width_58.setOnClickListener(this);
        rl_paper_width_80.setOnClickListener(this);
        findViewById(R.id.tv_test_bill_bluetooth).setOnClickListener(this);

        lv_content_bill_pos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position outside 0 to 2 only moves the highlight and leaves printerType
                // unchanged.
                posContentAdapter.changeSelected(position);
                if (position == 0) {
                    printerType = 900;
                } else if (position == 1) {
                    printerType = 800;
                } else if (position == 2) {
                    printerType = 700;
                }
            }
        });
    }

    /**
     * Failures are printed and swallowed, so callers carry on; the log line appears only when the
     * write did not throw.
     */
    private void saveSetting(String key, String value) {
        try {
            DbSQLite.SetSysParam(key, value);
            Log.d("BillPrintActivity", "saveSetting \"" + key + "\" in [" + value + "] successed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when returning from the system Bluetooth settings opened by
        // tv_bill_bluetooth_change, so a newly paired device is picked up.
        initBlueView();
    }

    @Override
    protected void onDestroy() {
        // Stops the connection held by the latest instance, the one created by initBlueView.
        if (blueComm != null)
            blueComm.stop();
        super.onDestroy();
    }

    /**
     * 初始化蓝牙
     */
    private void initBlueView() {
        // This creates a new instance on every resume, stopping the previous one first.
        if (blueComm != null)
            blueComm.stop();
        blueComm = new BluetoothCommunication(context, mHandler);

        // 判断蓝牙是否已绑定设备，若绑定就直接连接
        String[] items = blueComm.getMatchBluetooths();
        // With no device names returned, the name label is not updated and no connection is
        // started.
        if (items.length > 0) {
            // The last entry is used; with three names, index 2 is shown and the same index is
            // given to setmDevice before connecting.
            tv_bluetooth_name.setText(items[items.length - 1]);
            blueComm.setmDevice(items.length - 1);
            blueComm.startConnect();
        }
    }

    /**
     * 显示打印机选择
     */
    private void showPrintContent() {
        // Codes other than 0, 1 and 2 all show the POS panel; only 900, 800 and 700 then select a
        // list row, so an unknown code shows the panel with nothing newly selected.
        if (printerType == 0) {
            showPrintNo();
        } else if (printerType == 1) {
            showIpPrint();
            showIp();
        } else if (printerType == 2) {
            showBluePrint();
        } else {
            showPosPrint();
            if (printerType == 800) {
                try {
                    posContentAdapter.changeSelected(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (printerType == 900) {
                try {
                    posContentAdapter.changeSelected(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (printerType == 700) {
                try {
                    posContentAdapter.changeSelected(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 显示纸张宽度
     */
    private void showPaperWidth() {
        // 40 shows the 80 mm choice and every other value, including a parse failure turned into
        // 32, shows 58 mm. The parsed number is kept as is, so a stored 36 shows 58 mm but is
        // written back as 36 on exit.
        int width = 0;
        try {
            width = Integer.parseInt(DbSQLite.GetSysParam("CharsWidth", "32"));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            width = 32;
        }
        if (width == 40) {
            show80Paper();
        } else {
            show58Paper();
        }
        paperWidth = width;
    }

    @Override
    public void onClick(View v) {
        // Every branch tests the id of the clicked view; a click on any other view does nothing.
        int i = v.getId();
        if (i == R.id.rl_print_bill_no) {
            printerType = 0;
            showPrintNo();

        } else if (i == R.id.rl_print_bill_ip) {
            printerType = 1;
            showIpPrint();
            showIp();

        } else if (i == R.id.rl_print_bill_bluetooth) {
            printerType = 2;
            showBluePrint();

        } else if (i == R.id.rl_print_bill_pos) {
            // Choosing POS starts at code 900, the first list entry, until a list item is tapped.
            printerType = 900;
            // Keeps the list highlight in step with code 900 until another row is tapped.
            posContentAdapter.changeSelected(0);
            showPosPrint();

        } else if (i == R.id.rl_paper_width_58) {
            show58Paper();
            charsWidth = 32;
            // Saved immediately, unlike the printer type, which waits for saveData.
            saveSetting("CharsWidth", charsWidth + "");

        } else if (i == R.id.rl_paper_width_80) {
            show80Paper();
            charsWidth = 40;
            saveSetting("CharsWidth", charsWidth + "");

        } else if (i == R.id.rl_save) {
            // Guards against a double tap saving twice and finishing twice.
            if (!ButtonUtil.isFastDoubleClick()) {
                saveData();
            }

        } else if (i == R.id.tv_test_ip) {
            hasChange = true;
            // Passes the current printerType, not 1, so printTest does something only when the
            // type in effect is 1 or 2.
            printTest(printerType);

        } else if (i == R.id.tv_test_bill_bluetooth) {
            hasChange = true;
            // Same path as the IP test; with type 2 in effect it also stores the Bluetooth address
            // and type before printing.
            printTest(printerType);

        } else if (i == R.id.tv_bill_bluetooth_change) {
            // Opens the system Bluetooth screen; pairing is done there and onResume reads the
            // paired devices again on return.
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);

        } else if (i == R.id.ll_back) {
            if (!ButtonUtil.isFastDoubleClick()) {
                // Without a test, any width tapped on this screen is replaced by the width read
                // when it opened.
                if (!hasChange) {
                    saveSetting("CharsWidth", paperWidth + "");
                }
                finish();
            }
        }
    }

    /**
     * 不打印
     */
    private void showPrintNo() {
        // Hiding the whole content frame hides the IP, Bluetooth and POS panels with it, so they
        // are not toggled one by one.
        fl_print_content.setVisibility(View.GONE);
        iv_print_bill_no_bg.setVisibility(View.VISIBLE);
        iv_print_ip_bill_bg.setVisibility(View.GONE);
        iv_print_blue_bill_bg.setVisibility(View.GONE);
        iv_print_pos_bill_bg.setVisibility(View.GONE);

        tv_print_bill_no.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
    }

    /**
     * IP打印
     */
    private void showIpPrint() {
        // Each show method makes exactly one of the four highlight images visible and one label
        // white; the IP panel is the only inner panel shown here.
        fl_print_content.setVisibility(View.VISIBLE);
        ll_print_ip_content.setVisibility(View.VISIBLE);
        rl_print_bill_blue_set.setVisibility(View.GONE);
        rl_print_bill_pos_select.setVisibility(View.GONE);
        iv_print_bill_no_bg.setVisibility(View.GONE);
        iv_print_ip_bill_bg.setVisibility(View.VISIBLE);
        iv_print_blue_bill_bg.setVisibility(View.GONE);
        iv_print_pos_bill_bg.setVisibility(View.GONE);

        tv_print_bill_no.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
    }

    /**
     * 蓝牙打印
     */
    private void showBluePrint() {
        // Shows only the Bluetooth panel, where the paired device name and the test button sit.
        fl_print_content.setVisibility(View.VISIBLE);
        ll_print_ip_content.setVisibility(View.GONE);
        rl_print_bill_blue_set.setVisibility(View.VISIBLE);
        rl_print_bill_pos_select.setVisibility(View.GONE);
        iv_print_bill_no_bg.setVisibility(View.GONE);
        iv_print_ip_bill_bg.setVisibility(View.GONE);
        iv_print_blue_bill_bg.setVisibility(View.VISIBLE);
        iv_print_pos_bill_bg.setVisibility(View.GONE);

        tv_print_bill_no.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
    }

    /**
     * POS打印
     */
    private void showPosPrint() {
        // Shows only the list of POS models; which row is selected is set by the caller.
        fl_print_content.setVisibility(View.VISIBLE);
        ll_print_ip_content.setVisibility(View.GONE);
        rl_print_bill_blue_set.setVisibility(View.GONE);
        rl_print_bill_pos_select.setVisibility(View.VISIBLE);
        iv_print_bill_no_bg.setVisibility(View.GONE);
        iv_print_ip_bill_bg.setVisibility(View.GONE);
        iv_print_blue_bill_bg.setVisibility(View.GONE);
        iv_print_pos_bill_bg.setVisibility(View.VISIBLE);

        tv_print_bill_no.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
    }

    /**
     * 显示纸张选择
     */
    private void show58Paper() {
        // Marks 58 mm as selected and clears the 80 mm mark; it does not change the stored width.
        iv_paper_58_bg.setVisibility(View.VISIBLE);
        tv_paper_width_58.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));

        iv_paper_80_bg.setVisibility(View.GONE);
        tv_paper_width_80.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
    }

    /**
     * Mirror of show58Paper for the 80 mm choice.
     */
    private void show80Paper() {
        iv_paper_58_bg.setVisibility(View.GONE);
        tv_paper_width_58.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));

        iv_paper_80_bg.setVisibility(View.VISIBLE);
        tv_paper_width_80.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
    }

    /**
     * 显示IP和端口
     */
    private void showIp() {
        // An empty stored IP leaves the IP field as it is; the port falls back to 9100 when none
        // is stored.
        String ipAddress = DbSQLite.GetSysParam("PrinterIp", "");
        String printPort = DbSQLite.GetSysParam("PrinterPort", "9100");
        if (!TextUtils.isEmpty(ipAddress)) {
            my_ip_input_edit.setText(ipAddress);
        }

        et_port.setText(printPort);
    }

    /**
     * 保存
     */
    private void saveData() {
        // Only types 1 and 2 are checked and store extra values; for the none and POS codes only
        // the type is saved.
        if (printerType == 1) {
            String printerIP = my_ip_input_edit.getText();
            String port = et_port.getText().toString().trim();
            // Either an empty IP field or a blank port stops the save, shows a message and keeps
            // the screen open.
            if (my_ip_input_edit.isEmpty() || TextUtils.isEmpty(port)) {
                showMessageDialog("请输入IP地址或端口号");
                return;
            }
            try {
                saveSetting("PrinterIp", printerIP);
                saveSetting("PrinterPort", port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (printerType == 2) {
            // The label is filled only by initBlueView, so an empty label means no paired device
            // was found on the last resume.
            String bluetoothName = tv_bluetooth_name.getText().toString();
            if (TextUtils.isEmpty(bluetoothName)) {
                showMessageDialog("请选择蓝牙设备");
                return;
            }
            try {
                // If getting the device address throws, it is printed and skipped, but the type is
                // still saved below.
                saveSetting("BluePrinterAddress", blueComm.getmDevice().getAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 保存设置
        saveSetting("BillPrinterType", "" + printerType);
        // Closes the screen after saving, so the choice takes effect without going through the
        // back button.
        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 打印测试
     */
    private void printTest(int type) {
        // Both fields are read for every type, but they are used only on the IP branch.
        String printerIP = my_ip_input_edit.getText();
        String port = et_port.getText().toString().trim();
        if (type == 1) {
            // A value of only three dots is treated as an IP that was not filled in, the same as
            // an empty one.
            if (TextUtils.isEmpty(printerIP) || "...".equals(printerIP)) {
                showMessageDialog("请先填写IP地址");
            } else if (TextUtils.isEmpty(port)) {
                showMessageDialog("请先输入端口号");
            } else {
                waitDialog.putMessage("正在打印测试内容，请稍候...");
                waitDialog.show();
                // The wait dialog is shown first, and handler dismisses it when the result message
                // arrives.
                ipPrintTest(context, 1, printerIP, port, handler, false, false, true);
            }
        } else if (type == 2) {
            String bluetoothName = tv_bluetooth_name.getText().toString();
            if (TextUtils.isEmpty(bluetoothName)) {
                showMessageDialog("请先检测蓝牙设备");
            } else {
                try {
                    // Running a Bluetooth test stores the address and type 2 straight away, even
                    // if the screen is later left without saving.
                    saveSetting("BluePrinterAddress", blueComm.getmDevice().getAddress());
                    saveSetting("BillPrinterType", type + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                waitDialog.putMessage("正在打印测试内容，请稍候...");
                waitDialog.show();
                // The latest connection is passed in, so the test uses the device chosen in
                // initBlueView.
                bluetoothPrintTest(context, 2, handler, blueComm, false, true);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 保存当前蓝牙设备地址
                case 3:
                    // Stores the address of the device currently set on blueComm; an error while
                    // saving is printed and ignored.
                    BluetoothDevice device = blueComm.getmDevice();
                    try {
                        DbSQLite.SetSysParam("BluePrinterAddress", device.getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRINT_TESTING:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                case PRINT_TEST_FAILURE:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                case Bluetooth_Connect_Wrong:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                case PRINT_TEST_EXCEPTION:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                case PRINT_TEST_SUCCESS:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
