/*
 * Runs a three-step setup screen: receipt printer, then kitchen printer, then cashier mode. Each
 * step is one layout made visible in turn, while a section drawable and a title text mark the
 * current step. The choices live in fields such as billPrinterType, kitBillPrinterType, the two
 * character widths and isStandAlone. Each Next step checks its inputs and writes them through
 * saveSetting into DbSQLite system parameters before it switches layouts. Test prints report back
 * on the handler field, the main-cashier connection reports on mMessageHandler, and
 * BluetoothCommunication reports on mHandler. Finishing the last step opens PosMainActivity.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.PosContentAdapter;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.view.IPEditText;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * @Description: 小票和厨房打印机设置页面
 */
public class BillSettingActivity extends PrintActivity implements View.OnClickListener {
    /**
     * The activity itself, assigned at construction and used for resources, colors, dialogs and
     * helper objects.
     */
    private Context mContext = this;
    /**
     * This is the what code that mMessageHandler matches for the result of connecting to the main
     * cashier. It has the same value, 999, as PRINT_TEST_FAILURE, but there is no clash because
     * each value is read only by its own handler.
     */
    public static final int MSG_LOCAL_SERVICE_CONNECT_STATE = 999;  //连接本地服务的结果handler

    private RelativeLayout rl_back,rl_test_bill_ip,rl_print_bill_bluetooth,rl_print_bill_pos;    //返回按钮，测试按钮
    private RelativeLayout rl_print_bill_no,rl_print_bill_ip,rl_print_ip_bill_set,rl_bill_cashier_set;   //无打印机，ip打印，ip打印布局，收银布局
    private RelativeLayout rl_cashier_step_previous,rl_cashier_step_next,rl_step_next_bill;  //上一步，下一步
    private RelativeLayout rl_bill_print_set;   //小票打印机布局
    private RelativeLayout rl_print_bill_blue_set;  //蓝牙打印机布局
    private RelativeLayout rl_test_bill_bluetooth;  //蓝牙测试按钮
    private TextView tv_bluetooth_name; //蓝牙名称
    private RelativeLayout rl_bluetooth_bill_input;  //蓝牙的手动输入按钮
    private TextView tv_bill_bluetooth_change, tv_set_bill_section;    //蓝牙设置入口，设置步骤标识
    private TextView tv_print_bill_no, tv_print_bill_ip, tv_print_bill_bluetooth, tv_print_bill_pos;  //无打印机，ip打印，蓝牙打印，POS内置打印的文字
    private ImageView iv_print_bill_no_bg, iv_print_ip_bill_bg, iv_print_blue_bill_bg, iv_print_pos_bill_bg;  //无打印机，ip打印，蓝牙打印，POS内置打印的图片
    private EditText et_port;
    private ListView lv_content_bill_pos;  //列表
    /**
     * rl_set_content_bill is hidden for the no-printer option and shown for IP, Bluetooth or POS.
     * Inside it, the show methods leave one of the three detail layouts visible.
     */
    private RelativeLayout rl_print_bill_pos_select, rl_set_content_bill;   //POS打印机设备选择(SUmmi V1/P1N/信大络)/页面初始的一个布局包含{1、ip打印机和发票打印页面/2、POS打印机选择页面}
    /**
     * rl_print_width is shared by the receipt and kitchen steps, and isKitBill decides which width
     * a tap changes. kitBillNext hides it on the cashier step and cashierPrevious shows it again.
     */
    private RelativeLayout rl_paper_width_58, rl_paper_width_80, rl_print_width;   //纸张宽度
    private ImageView iv_paper_58_bg, iv_paper_80_bg;   //纸张宽度图片
    private TextView tv_paper_width_58, tv_paper_width_80;  //纸张宽度文字
    private IPEditText ipEditText, kitIpEditText;    //小票打印机ip，厨房打印机ip

    private RelativeLayout rl_kitbill_step_previous, rl_kitbill_step_next;  //厨房打印机设置的上一步，下一步
    private RelativeLayout rl_print_kitbill_no,rl_print_kitbill_ip,rl_print_ip_kitbill_set,rl_set_content_kitbill,rl_bill_kitprint_set;
    private RelativeLayout rl_test_kitbill_ip;  //测试网络打印机按钮
    private ImageView iv_print_kitbill_no_bg, iv_print_kitbill_ip_bg;   //网络打印机无打印和网络打印
    private EditText et_kit_port;
    private TextView tv_print_kitbill_no,tv_print_kitbill_ip,tv_type_print_select;

    private RelativeLayout rl_set_content_cashier,rl_cashier_sub,rl_cashier_only;
    private ImageView iv_cashier_no_bg, iv_cashier_only_bg; //收银子账号独立账号图片
    private TextView tv_cashier_no, tv_cashier_only;  //收银子账号 独立账号文字
    private EditText et_cashier_port;
    private TextView tv_set_pass;   //密码登录
    private IPEditText my_cashierip_input_edit;   //主收银机ip

    /**
     * These are the result codes the handler field receives from the test-print helpers. All five
     * are handled the same way: the wait dialog is closed and msg.obj is shown as text.
     */
    private final int PRINT_TEST_SUCCESS = 1000;   //小票和厨房打印机测试成功
    private final int PRINT_TEST_FAILURE = 999;    //小票和厨房打印机测试失败
    private final int PRINT_TEST_EXCEPTION = 998;    //小票和厨房打印机测试异常
    private final int PRINT_TESTING = 997; //小票和厨房打印机：正在打印测试内容
    private final int Bluetooth_Connect_Wrong = 996;

    private WaitDialog waitDialog;  //等待对话框
    /**
     * The order in which initData adds entries is the list position that onItemClick maps to a
     * code: 0 to 900, 1 to 800 and 2 to 700.
     */
    private ArrayList<String>posContentList = new ArrayList<>();
    private PosContentAdapter posContentAdapter;    //POS设备信息适配器
    /**
     * Created only in cashierNext for a sub cashier. mMessageHandler uses it again after a
     * successful connection to set its two flags.
     */
    private LocalServiceData localServiceData;
    /**
     * Starts true, so pressing Next on the cashier step without choosing an option saves
     * CashierMode 0 and opens PosMainActivity directly.
     */
    private boolean isStandAlone = true;    //true : 独立收银 / false : 子收银(连接主收银)
    /**
     * Characters per receipt line: 32 for the 58 paper option and 40 for the 80 option, saved as
     * CharsWidth. kitPrintCharsWidth does the same for the kitchen printer under
     * KitPrintCharsWidth.
     */
    private int charsWidth = 32;
    private int kitPrintCharsWidth = 32;
    /**
     * Set true when the kitchen step is entered and false when returning to the receipt step. The
     * paper-width clicks read it to decide which field and key to update.
     */
    private boolean isKitBill = false;  //true : 当前为厨房打印机设置 / false : 小票打印机设置

    /**
     * Replaced in findViews, in getData for deviceType 1 and 3, and in initBlueView. The handlers
     * and the Bluetooth test read the current instance, and onDestroy stops it.
     */
    private BluetoothCommunication blueComm = null;
    /**
     * Comes from the launching intent's deviceType extra and stays 0 when the extra is missing.
     * With 0 the screen stays on the receipt step; 1, 2 and 3 preselect a built-in POS printer and
     * skip ahead to the kitchen step.
     */
    private int deviceType = 0;

    /**
     * Receipt printer choice, saved as BillPrinterType: 0 for none, 1 for network, 2 for
     * Bluetooth, or 900, 800 or 700 for the three built-in list entries. It starts at 0, so Next
     * without a choice saves "0".
     */
    private int billPrinterType;
    /**
     * Kitchen printer choice, saved as KitBillPrinterType: 0 for none or 1 for network. Only 1
     * triggers the IP and port checks in kitBillNext and kitPrintTest.
     */
    private int kitBillPrinterType;

    /**
     * The order of calls matters. Views must be bound before initData fills the list and before
     * listeners attach, and getData runs last because it may jump to the kitchen step using the
     * views and adapter set up earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_set);
        findViews();

        initData();

        clickListener();

        touchListener();

        getData();
    }

    /**
     * Binds the views of all three steps at once, because steps are switched only by visibility.
     * It also creates a first BluetoothCommunication that reports to mHandler.
     */
    private void findViews() {
        tv_print_bill_no = (TextView)findViewById(R.id.tv_print_bill_no);   //无打印机文字
        tv_set_bill_section = (TextView) findViewById(R.id.tv_set_bill_section);    //打印小票，厨房，收银
        tv_print_bill_ip = (TextView)findViewById(R.id.tv_print_bill_ip);   //IP打印机文字
        tv_print_bill_bluetooth = (TextView)findViewById(R.id.tv_print_bill_bluetooth); //蓝牙打印机文字
        tv_print_bill_pos = (TextView)findViewById(R.id.tv_print_bill_pos); //内置打印文字
        tv_bill_bluetooth_change = (TextView)findViewById(R.id.tv_bill_bluetooth_change);
        tv_type_print_select = (TextView) findViewById(R.id.tv_type_print_select);  //打印机选择相关文字
        tv_bluetooth_name = (TextView)findViewById(R.id.tv_bluetooth_name); //蓝牙设备名称

        rl_back = (RelativeLayout)findViewById(R.id.rl_back);
        rl_print_bill_no = (RelativeLayout)findViewById(R.id.rl_print_bill_no);
        rl_print_bill_ip = (RelativeLayout)findViewById(R.id.rl_print_bill_ip);
        rl_print_bill_bluetooth = (RelativeLayout)findViewById(R.id.rl_print_bill_bluetooth);
        rl_print_bill_pos = (RelativeLayout)findViewById(R.id.rl_print_bill_pos);
        rl_set_content_bill = (RelativeLayout)findViewById(R.id.rl_set_content_bill);
        rl_print_ip_bill_set = (RelativeLayout)findViewById(R.id.rl_print_ip_bill_set);
        rl_test_bill_ip = (RelativeLayout)findViewById(R.id.rl_test_bill_ip);   //测试ip小票打印机
        rl_print_bill_blue_set = (RelativeLayout)findViewById(R.id.rl_print_bill_blue_set); //蓝牙打印机设置布局
        rl_bluetooth_bill_input = (RelativeLayout)findViewById(R.id.rl_bluetooth_bill_input);
        rl_test_bill_bluetooth = (RelativeLayout)findViewById(R.id.rl_test_bill_bluetooth); //蓝牙打印机测试
        rl_print_bill_pos_select = (RelativeLayout)findViewById(R.id.rl_print_bill_pos_select); //POS打印
        rl_step_next_bill = (RelativeLayout)findViewById(R.id.rl_save); //保存设置信息 下一步
        rl_bill_print_set = (RelativeLayout)findViewById(R.id.rl_bill_print_set);   //小票打印机布局
        iv_print_bill_no_bg = (ImageView)findViewById(R.id.iv_print_bill_no_bg);    //无打印机选中框
        iv_print_ip_bill_bg = (ImageView)findViewById(R.id.iv_print_ip_bill_bg);    //ip打印机选中框
        iv_print_blue_bill_bg = (ImageView)findViewById(R.id.iv_print_blue_bill_bg);    //蓝牙打印机选中框
        iv_print_pos_bill_bg = (ImageView)findViewById(R.id.iv_print_pos_bill_bg);    //POS打印机选中框
        lv_content_bill_pos = (ListView)findViewById(R.id.lv_content_bill_pos);
        et_port = (EditText)findViewById(R.id.et_port); //小票打印机端口号


        rl_set_content_kitbill = (RelativeLayout) findViewById(R.id.rl_set_content_kitbill);
        rl_bill_kitprint_set = (RelativeLayout)findViewById(R.id.rl_bill_kitprint_set); //厨房打印机布局
        rl_print_kitbill_no = (RelativeLayout)findViewById(R.id.rl_print_kitbill_no);
        rl_print_kitbill_ip = (RelativeLayout)findViewById(R.id.rl_print_kitbill_ip);
        rl_print_ip_kitbill_set = (RelativeLayout)findViewById(R.id.rl_print_ip_kitbill_set);   //厨房打印机链接布局
        rl_test_kitbill_ip = (RelativeLayout)findViewById(R.id.rl_test_kitbill_ip); //网络厨房打印机测试按钮
        rl_kitbill_step_previous = (RelativeLayout) findViewById(R.id.rl_kitbill_step_previous);    //上一步
        rl_kitbill_step_next = (RelativeLayout) findViewById(R.id.rl_kitbill_step_next);    //下一步
        tv_print_kitbill_no = (TextView)findViewById(R.id.tv_print_kitbill_no); //无打印机
        tv_print_kitbill_ip = (TextView)findViewById(R.id.tv_print_kitbill_ip); //网络打印机
        iv_print_kitbill_no_bg = (ImageView)findViewById(R.id.iv_print_kitbill_no_bg);  //无打印机选中
        iv_print_kitbill_ip_bg = (ImageView)findViewById(R.id.iv_print_kitbill_ip_bg);  //网络打印机选中
        et_kit_port = (EditText)findViewById(R.id.et_kit_port);

        rl_bill_cashier_set = (RelativeLayout)findViewById(R.id.rl_bill_cashier_set);   //收银机布局
        rl_cashier_sub = (RelativeLayout)findViewById(R.id.rl_cashier_sub); //收银子账号布局
        rl_cashier_only = (RelativeLayout)findViewById(R.id.rl_cashier_only);   //独立账号布局
        rl_set_content_cashier = (RelativeLayout)findViewById(R.id.rl_set_content_cashier); //子账号的主收银ip和端口输入布局
        rl_cashier_step_previous = (RelativeLayout)findViewById(R.id.rl_cashier_step_previous);    //上一步
        rl_cashier_step_next = (RelativeLayout)findViewById(R.id.rl_cashier_step_next); //下一步
        iv_cashier_no_bg = (ImageView)findViewById(R.id.iv_cashier_no_bg);  //收银账号图片
        iv_cashier_only_bg = (ImageView)findViewById(R.id.iv_cashier_only_bg);  //独立账号图片
        tv_cashier_no = (TextView)findViewById(R.id.tv_cashier_no); //收银子账号文字
        tv_cashier_only = (TextView)findViewById(R.id.tv_cashier_only); //独立账号文字
        et_cashier_port = (EditText)findViewById(R.id.et_cashier_port); //端口号
        tv_set_pass = (TextView)findViewById(R.id.tv_set_pass); //登陆密码按钮

        ipEditText = (IPEditText)findViewById(R.id.my_ip_input_edit); //小票打印机ip
        kitIpEditText = (IPEditText)findViewById(R.id.my_kitip_input_edit);
        my_cashierip_input_edit = (IPEditText)findViewById(R.id.my_cashierip_input_edit);


        rl_paper_width_58 = (RelativeLayout)findViewById(R.id.rl_paper_width_58);
        rl_paper_width_80 = (RelativeLayout)findViewById(R.id.rl_paper_width_80);
        rl_print_width = (RelativeLayout)findViewById(R.id.rl_print_width);

        iv_paper_58_bg = (ImageView)findViewById(R.id.iv_paper_58_bg);
        iv_paper_80_bg = (ImageView)findViewById(R.id.iv_paper_80_bg);
        tv_paper_width_58 = (TextView)findViewById(R.id.tv_paper_width_58);
        tv_paper_width_80 = (TextView)findViewById(R.id.tv_paper_width_80);

        // Creating it here keeps blueComm non-null for the Bluetooth test and for onDestroy, even
        // when getData and onResume never replace it.
        blueComm = new BluetoothCommunication(BillSettingActivity.this,mHandler);   //蓝牙实例
    }

    //初始化数据
    private void initData() {
        //添加内容到列表中
        posContentList.add(mContext.getResources().getString(R.string.xin_dalu));   //信达络
        // The three POS entries are added in the fixed order that onItemClick and getData rely on.
        // Reordering them would change which printer code each row saves.
        posContentList.add(mContext.getResources().getString(R.string.summi_v1));
        posContentList.add(mContext.getResources().getString(R.string.summi_p1n));
        posContentAdapter = new PosContentAdapter(BillSettingActivity.this, posContentList);
        lv_content_bill_pos.setAdapter(posContentAdapter);   //设置列表适配器
        lv_content_bill_pos.setDivider(null);   //去掉listview的分割线
        setListViewHeightBaseOnChildren(lv_content_bill_pos); //设置ListView自适应高度
        // Registers with AtyContainer. The back button, onBackPressed and onDestroy each remove it
        // again.
        AtyContainer.getInstance().addActivity(this); //添加activity到结束容器
        waitDialog = new WaitDialog(mContext);
    }

    //点击监听
    private void clickListener() {
        rl_back.setOnClickListener(this);
        rl_print_bill_no.setOnClickListener(this);
        rl_print_bill_ip.setOnClickListener(this);
        rl_print_bill_bluetooth.setOnClickListener(this);
        rl_print_bill_pos.setOnClickListener(this);

        rl_test_bill_ip.setOnClickListener(this);

        rl_bluetooth_bill_input.setOnClickListener(this);
        rl_test_bill_bluetooth.setOnClickListener(this);

        rl_print_bill_pos_select.setOnClickListener(this);
        rl_step_next_bill.setOnClickListener(this);

        rl_print_kitbill_no.setOnClickListener(this);
        rl_print_kitbill_ip.setOnClickListener(this);
        rl_test_kitbill_ip.setOnClickListener(this);
        rl_kitbill_step_previous.setOnClickListener(this);
        rl_kitbill_step_next.setOnClickListener(this);

        rl_cashier_sub.setOnClickListener(this);
        rl_cashier_only.setOnClickListener(this);
        rl_cashier_step_previous.setOnClickListener(this);
        rl_cashier_step_next.setOnClickListener(this);
        tv_set_pass.setOnClickListener(this);
        tv_bill_bluetooth_change.setOnClickListener(this);

        rl_paper_width_58.setOnClickListener(this);
        rl_paper_width_80.setOnClickListener(this);

        // Highlights the tapped row and maps its position to a POS printer code. The code is not
        // saved here; it is written only when billPrintNext runs.
        lv_content_bill_pos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                posContentAdapter.changeSelected(position);
                if(position==0){
                    billPrinterType = 900;    //信达络打印机
                }
                else if(position==1){
                    billPrinterType = 800;    //SUmmi_V
                }
                else if(position==2){
                    billPrinterType = 700;    //SUmmi_P_N
                }

            }
        });
    }

    /**
     * For deviceType 1, 2 or 3 this sets a built-in printer code and calls billPrintNext at once,
     * which saves the code and moves to the kitchen step. The receipt-step views are then updated
     * in the background, so going back with Previous shows the POS option and its row selected.
     * Example: deviceType 2 sets 900, saves BillPrinterType "900" and selects row 0.
     */
    private void getData() {

        Intent intent = getIntent();
        if(intent != null){
            deviceType = intent.getIntExtra("deviceType",0);
        }

        if(deviceType == 1){
            billPrinterType = 800;

            billPrintNext();

            // Uses the last entry from getMatchBluetooths, shows its name and starts connecting.
            // With an empty list nothing connects and the name is left unchanged.
            blueComm = new BluetoothCommunication(mContext,mHandler);
            String[] matchBluetooths = blueComm.getMatchBluetooths();
            if(matchBluetooths.length>0){
                tv_bluetooth_name.setText(matchBluetooths[matchBluetooths.length - 1]);
                blueComm.setmDevice(matchBluetooths.length-1);
                blueComm.startConnect();
            }

            // The address is saved here and also by mHandler once the connection reports success.
            // Any exception while reading it is caught and printed, so setup continues without
            // storing the address.
            try {
                String address = blueComm.getmDevice().getAddress();
                saveSetting("BluePrinterAddress", address);		//获取地址后保存到数据库
            } catch (Exception e) {
                e.printStackTrace();
            }

            rl_print_bill_pos_select.setVisibility(View.VISIBLE);
            rl_print_bill_blue_set.setVisibility(View.GONE);
            rl_print_ip_bill_set.setVisibility(View.GONE);
            iv_print_bill_no_bg.setVisibility(View.GONE);
            iv_print_ip_bill_bg.setVisibility(View.GONE);
            iv_print_blue_bill_bg.setVisibility(View.GONE);
            iv_print_pos_bill_bg.setVisibility(View.VISIBLE);
            tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            try {
                posContentAdapter.changeSelected(1);    //POS打印位置的文字给出选择
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(deviceType == 2){
            billPrinterType = 900;

            billPrintNext();

            rl_print_bill_pos_select.setVisibility(View.VISIBLE);
            rl_print_bill_blue_set.setVisibility(View.GONE);
            rl_print_ip_bill_set.setVisibility(View.GONE);
            iv_print_bill_no_bg.setVisibility(View.GONE);
            iv_print_ip_bill_bg.setVisibility(View.GONE);
            iv_print_blue_bill_bg.setVisibility(View.GONE);
            iv_print_pos_bill_bg.setVisibility(View.VISIBLE);
            tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            try {
                posContentAdapter.changeSelected(0);    //POS打印位置的文字给出选择
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(deviceType == 3){
            billPrinterType = 700;
            billPrintNext();

            blueComm = new BluetoothCommunication(mContext,mHandler);
            String[] matchBluetooths = blueComm.getMatchBluetooths();
            if(matchBluetooths.length>0){
                tv_bluetooth_name.setText(matchBluetooths[matchBluetooths.length - 1]);
                blueComm.setmDevice(matchBluetooths.length-1);
                blueComm.startConnect();
            }

            try {
                String address = blueComm.getmDevice().getAddress();
                saveSetting("BluePrinterAddress", address);		//获取地址后保存到数据库
            } catch (Exception e) {
                e.printStackTrace();
            }

            rl_print_bill_pos_select.setVisibility(View.VISIBLE);
            rl_print_bill_blue_set.setVisibility(View.GONE);
            rl_print_ip_bill_set.setVisibility(View.GONE);
            iv_print_bill_no_bg.setVisibility(View.GONE);
            iv_print_ip_bill_bg.setVisibility(View.GONE);
            iv_print_blue_bill_bg.setVisibility(View.GONE);
            iv_print_pos_bill_bg.setVisibility(View.VISIBLE);
            tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
            tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            try {
                posContentAdapter.changeSelected(2);    //POS打印位置的文字给出选择
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While the Bluetooth detail layout is visible, the connection is rebuilt on every resume. One
     * case is returning from the system Bluetooth settings opened by tv_bill_bluetooth_change, so
     * the shown device follows the current paired list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rl_print_bill_blue_set.getVisibility() == View.VISIBLE) {
            initBlueView();
        }
    }

    /**
     * Stops the old instance before replacing it, then picks the last paired entry (index length -
     * 1, e.g. index 2 of three names) and starts connecting. An empty list leaves the new instance
     * unconnected and the previous name on screen.
     */
    private void initBlueView() {
        if (blueComm != null) {
            blueComm.stop();
        }
        blueComm = new BluetoothCommunication(mContext, mHandler);
        String[] matchBluetooths = blueComm.getMatchBluetooths();
        if (matchBluetooths.length > 0) {
            tv_bluetooth_name.setText(matchBluetooths[matchBluetooths.length - 1]);
            blueComm.setmDevice(matchBluetooths.length - 1);
            blueComm.startConnect();
        }
    }

    /**
     * Stops the Bluetooth connection and deregisters from AtyContainer before the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (blueComm != null) {
            blueComm.stop();
        }
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Selection rows only set a type field and switch views. The back, test, next, previous and
     * password buttons return early when ButtonUtil.isFastDoubleClick reports a quick repeat.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:  //返回键
            {
                if(ButtonUtil.isFastDoubleClick()) {    //快速点击监听
                    return;
                }
                AtyContainer.getInstance().removeActivity(this);
                finish();
                break;
            }

            case R.id.rl_print_bill_no: //无打印机
            {
                // Type 0 hides the whole detail container, and billPrintNext later saves 0 without
                // checking anything.
                billPrinterType = 0;
                showBillNoPrint();
                break;
            }
            case R.id.rl_print_bill_ip: //网络打印机
            {
                billPrinterType = 1;
                showBillIpPrint();
                break;
            }
            case R.id.rl_print_bill_bluetooth:  //蓝牙打印机
            {
                billPrinterType = 2;
                showBillBluePrint();
                break;
            }
            case R.id.rl_print_bill_pos: //内置打印机
            {
                // Entering POS mode always resets to the first list row and code 900, whatever row
                // was chosen before, so the highlighted row and the code match.
                billPrinterType = 900;    //默认使用信达络
                posContentAdapter.changeSelected(0);
                showBillPosPrint();
                break;
            }

            // The same width buttons serve both printer steps, and isKitBill picks the field and
            // key. The value is saved on tap, not only on Next. Example: on the kitchen step this
            // stores KitPrintCharsWidth "32".
            case R.id.rl_paper_width_58://打印机宽度
            {
                show58Paper();

                if(isKitBill){
                    kitPrintCharsWidth = 32;
                    saveSetting("KitPrintCharsWidth", kitPrintCharsWidth+"");
                }else{
                    charsWidth = 32;
                    saveSetting("CharsWidth", charsWidth+"");
                }
                break;
            }
            // Same as the 58 option but with 40 characters. Example: on the receipt step this
            // stores CharsWidth "40".
            case R.id.rl_paper_width_80: //打印机宽度
            {
                show80Paper();

                if(isKitBill){
                    kitPrintCharsWidth = 40;
                    saveSetting("KitPrintCharsWidth", kitPrintCharsWidth+"");
                }else{
                    charsWidth = 40;
                    saveSetting("CharsWidth", charsWidth+"");
                }
                break;
            }

            case R.id.rl_test_bill_ip:  //网络打印机测试
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                // Passes the current receipt choice. printTest acts only for 1 and 2, so with 0 or
                // a POS code this button does nothing.
                printTest(billPrinterType);
                break;
            }
            case R.id.tv_bill_bluetooth_change: //蓝牙配置
            {
                // Opens the system Bluetooth settings. onResume rebuilds the connection on return
                // when the Bluetooth layout is visible.
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                break;
            }
            case R.id.rl_test_bill_bluetooth:   //蓝牙测试
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                // Always tests as Bluetooth, whatever billPrinterType holds.
                printTest(2);
                break;
            }

            case R.id.rl_save:  //保存
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                // Saves the receipt step and moves to the kitchen step, unless billPrintNext stops
                // on a missing IP or port.
                billPrintNext();
                break;
            }

            case R.id.rl_print_kitbill_no:  //厨房打印机无打印
            {
                kitBillPrinterType = 0;
                showKitBillNoPrint();
                break;
            }
            case R.id.rl_print_kitbill_ip:  //厨房打印机
            {
                kitBillPrinterType = 1;
                showKitBillIpPrint();
                break;
            }
            case R.id.rl_test_kitbill_ip:   //网络打印机测试
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                // Only kitBillPrinterType 1 leads to a test print; with 0 the button does nothing.
                kitPrintTest(kitBillPrinterType);
                break;
            }

            case R.id.rl_kitbill_step_next:  //厨房下一步(接 - : 跳转到收银详情页面)
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                kitBillNext();
                break;
            }
            case R.id.rl_kitbill_step_previous:  //厨房上一步(接 - : 返回小票打印机的设置)
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                kitBillPrevious();
                break;
            }

            case R.id.rl_cashier_sub: //收银子账号
            {
                // Only switches to sub-cashier mode and shows the IP and port inputs. Nothing is
                // saved until the connection in cashierNext succeeds.
                showSubCashier();
                break;
            }
            case R.id.rl_cashier_only: //收银独立账号
            {
                cashierOnly();;
                break;
            }

            case R.id.rl_cashier_step_previous://跳转到厨房小票设置页面
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                cashierPrevious();
                break;
            }

            case R.id.rl_cashier_step_next: //保存, 跳转到pos主机连接
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                cashierNext();
                break;
            }
            case R.id.tv_set_pass: //登陆密码
            {
                if(ButtonUtil.isFastDoubleClick()) {//快速点击监听
                    return;
                }
                // Opens PosMainActivity with GetServiceData false, without saving a cashier mode
                // and without finishing this activity.
                Intent intent = new Intent(this, PosMainActivity.class);
                intent.putExtra("GetServiceData", false);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * 触摸监听
     */
    private void touchListener() {
        // The step buttons and test buttons all get the same touch listener from ApplicationExt.
        // The printer-type rows, cashier option rows and password text do not.
        rl_step_next_bill.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_kitbill_step_previous.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_kitbill_step_next.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_cashier_step_previous.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_cashier_step_next.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_test_bill_ip.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_test_bill_bluetooth.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_test_kitbill_ip.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * 开始测试
     */
    private void printTest(int billPrinterType) {

        // The parameter hides the field of the same name. A network test needs both the IP control
        // and the trimmed port filled in, and a Bluetooth test needs a device name on screen. If a
        // check fails, a message is shown and nothing starts. Otherwise the wait dialog opens and
        // ipPrintTest or bluetoothPrintTest runs, reporting to handler, which closes the dialog.
        if(billPrinterType == 1){
            String printerIP = ipEditText.getText();
            String port = et_port.getText().toString().trim();
            if(ipEditText.isEmpty()){
                showMessageDialog("请先填写IP地址");
            }else if(TextUtils.isEmpty(port)){
                showMessageDialog("请先输入端口号");
            }else{
                waitDialog.putMessage("正在打印测试内容，请稍候...");
                waitDialog.show();
                ipPrintTest(mContext,1,printerIP,port,handler,false,false,false);
            }
        }else if(billPrinterType == 2){
            if (TextUtils.isEmpty(tv_bluetooth_name.getText().toString().trim())) {
                showMessageDialog("请先检测蓝牙设备");
            } else {
                waitDialog.putMessage("正在打印测试内容，请稍候...");
                waitDialog.show();
                bluetoothPrintTest(mContext,2,handler,blueComm,false,true);
            }
        }
    }

    /**
     * 厨房打印机测试
     * @param kitBillPrinterType
     */
    private void kitPrintTest(int kitBillPrinterType) {
        // Reads the kitchen IP and port before checking the type, then applies the same checks as
        // printTest. The ipPrintTest call differs from the receipt one only in its sixth argument,
        // which is true here. Types other than 1 do nothing.
        String printerIP = kitIpEditText.getText();
        String port = et_kit_port.getText().toString().trim();
        if (kitBillPrinterType == 1) {
            if(kitIpEditText.isEmpty()){
                showMessageDialog("请先填写IP地址");
            }else if(TextUtils.isEmpty(port)){
                showMessageDialog("清先输入端口号");
            }else{
                waitDialog.putMessage("正在打印测试内容，请稍候...");
                waitDialog.show();
                ipPrintTest(mContext,1,printerIP,port,handler,true,false,false);
            }
        }

    }

    /**
     * 小票打印机-无打印机
     */
    private void showBillNoPrint() {
        // Hides the container but leaves the detail layouts' own visibility as it was.
        // rl_print_bill_blue_set can therefore still report VISIBLE, which onResume and
        // billPrintNext check directly.
        rl_set_content_bill.setVisibility(View.GONE);
        iv_print_bill_no_bg.setVisibility(View.VISIBLE);
        iv_print_ip_bill_bg.setVisibility(View.GONE);
        iv_print_blue_bill_bg.setVisibility(View.GONE);
        iv_print_pos_bill_bg.setVisibility(View.GONE);
        tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
    }

    /**
     * 小票打印机-网络打印机
     */
    private void showBillIpPrint() {
        // Each receipt show method sets all four selection marks and all four text colors. The
        // chosen option gets a visible mark and white text; the others get black text.
        rl_set_content_bill.setVisibility(View.VISIBLE);
        rl_print_ip_bill_set.setVisibility(View.VISIBLE);
        rl_print_bill_blue_set.setVisibility(View.GONE);
        rl_print_bill_pos_select.setVisibility(View.GONE);
        iv_print_bill_no_bg.setVisibility(View.GONE);
        iv_print_ip_bill_bg.setVisibility(View.VISIBLE);
        iv_print_blue_bill_bg.setVisibility(View.GONE);
        iv_print_pos_bill_bg.setVisibility(View.GONE);
        tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
    }

    /**
     * 小票打印机-蓝牙打印机
     */
    private void showBillBluePrint() {
        // Shows the Bluetooth detail but starts no connection. The paired device is loaded by
        // getData or by initBlueView on a later onResume.
        rl_set_content_bill.setVisibility(View.VISIBLE);
        rl_print_ip_bill_set.setVisibility(View.GONE);
        rl_print_bill_blue_set.setVisibility(View.VISIBLE);
        rl_print_bill_pos_select.setVisibility(View.GONE);
        iv_print_bill_no_bg.setVisibility(View.GONE);
        iv_print_ip_bill_bg.setVisibility(View.GONE);
        iv_print_blue_bill_bg.setVisibility(View.VISIBLE);
        iv_print_pos_bill_bg.setVisibility(View.GONE);
        tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
    }

    /**
     * 小票打印机-内置POS打印机
     */
    private void showBillPosPrint() {
        // Shows the built-in printer list. The caller has already set the code and the selected
        // row.
        rl_set_content_bill.setVisibility(View.VISIBLE);
        rl_print_ip_bill_set.setVisibility(View.GONE);
        rl_print_bill_blue_set.setVisibility(View.GONE);
        rl_print_bill_pos_select.setVisibility(View.VISIBLE);
        iv_print_bill_no_bg.setVisibility(View.GONE);
        iv_print_ip_bill_bg.setVisibility(View.GONE);
        iv_print_blue_bill_bg.setVisibility(View.GONE);
        iv_print_pos_bill_bg.setVisibility(View.VISIBLE);
        tv_print_bill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_bluetooth.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_bill_pos.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
    }

    /**
     * 厨房打印机-无打印机
     */
    private void showKitBillNoPrint() {
        // The kitchen step has only two options, and hiding the content container also hides its
        // IP and port inputs.
        rl_set_content_kitbill.setVisibility(View.GONE);
        iv_print_kitbill_no_bg.setVisibility(View.VISIBLE);
        iv_print_kitbill_ip_bg.setVisibility(View.GONE);
        tv_print_kitbill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        tv_print_kitbill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
    }

    /**
     * 厨房打印机-网络打印机
     */
    private void showKitBillIpPrint() {
        // Shows the kitchen IP and port inputs and marks the network option as chosen.
        iv_print_kitbill_no_bg.setVisibility(View.GONE);
        iv_print_kitbill_ip_bg.setVisibility(View.VISIBLE);
        rl_set_content_kitbill.setVisibility(View.VISIBLE);
        tv_print_kitbill_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_print_kitbill_ip.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        rl_print_ip_kitbill_set.setVisibility(View.VISIBLE);
    }

    /**
     * 小票打印机-下一步
     */
    private void billPrintNext() {

        // A failed check returns early and keeps the user on the receipt step. Otherwise the type
        // and width are saved, including for 0 and the POS codes, which need no details. For
        // Bluetooth, the address is saved only while its layout is visible and a device name is
        // shown.
        if( billPrinterType == 1){
            if(ipEditText.isEmpty()){
                showMessageDialog("请输入小票打印机ip地址");
                return;
            }else if(TextUtils.isEmpty(et_port.getText().toString().trim())){
                showMessageDialog("请输入小票打印机端口号");
                return;
            }else {
                saveSetting("PrinterIp", ipEditText.getText());  //保存小票打印机IP至数据库
                saveSetting("PrinterPort", et_port.getText().toString().trim());    //小票打印机端口号
            }
        }else if(billPrinterType == 2){
            if(rl_print_bill_blue_set.getVisibility() == View.VISIBLE){
                if (TextUtils.isEmpty(tv_bluetooth_name.getText().toString().trim())) {
                    showMessageDialog("请先检测蓝牙设备");
                    return;
                }else {
                    try {
                        String address = blueComm.getmDevice().getAddress();
                        saveSetting("BluePrinterAddress", address);		//获取地址后保存到数据库
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Saved after the type-specific details. CharsWidth is written again, although the width
        // buttons may already have stored it.
        saveSetting("BillPrinterType",billPrinterType+""); //保存小票打印机选择的类型
        saveSetting("CharsWidth",charsWidth+"");    //保存打印机宽度

        //显示厨房打印机页面
        tv_set_bill_section.setBackground(ContextCompat.getDrawable(mContext, R.drawable.set_bill_section_2));
        tv_type_print_select.setText(getResources().getText(R.string.device_set_kitprint_type));
        rl_bill_print_set.setVisibility(View.GONE);
        rl_bill_cashier_set.setVisibility(View.GONE);
        rl_bill_kitprint_set.setVisibility(View.VISIBLE);
        isKitBill = true;
        // Loads the stored kitchen width, defaulting to "32", so the stored text must be a decimal
        // integer. 40 selects the 80 option and any other number the 58 option. Example: a stored
        // "32" shows 58.
        kitPrintCharsWidth = Integer.parseInt(DbSQLite.GetSysParam("KitPrintCharsWidth", "32"));
        if (kitPrintCharsWidth == 40) {
            show80Paper();
        } else {
            show58Paper();
        }
    }

    /**
     * 厨房-上一步
     */
    private void kitBillPrevious() {
        //显示打印机布局
        tv_set_bill_section.setBackground(ContextCompat.getDrawable(mContext, R.drawable.set_bill_section_1));
        // Returns to the receipt step without saving the kitchen inputs. The receipt width is
        // reloaded from CharsWidth, and isKitBill is cleared so later width taps change the
        // receipt setting.
        tv_type_print_select.setText(getResources().getText(R.string.device_set_print_type));
        rl_bill_kitprint_set.setVisibility(View.GONE);
        rl_bill_cashier_set.setVisibility(View.GONE);
        rl_bill_print_set.setVisibility(View.VISIBLE);
        charsWidth = Integer.parseInt(DbSQLite.GetSysParam("CharsWidth", "32"));
        if (charsWidth == 40) {
            show80Paper();
        } else {
            show58Paper();
        }
        isKitBill = false;
    }


    //厨房下一步
    private void kitBillNext(){
        // KitPrinterIp1 and KitPrinterPort1 are written only for type 1. Choosing none leaves any
        // earlier IP and port stored and saves only the type and width.
        if(kitBillPrinterType == 1){
            if(kitIpEditText.isEmpty()){
                showMessageDialog("请输入厨房打印机ip地址");
                return;
            }else if(TextUtils.isEmpty(et_kit_port.getText().toString().trim())){
                showMessageDialog("请输入厨房打印机端口号");
                return;
            }else {
                saveSetting("KitPrinterIp1", kitIpEditText.getText());  //保存厨房打印机IP至数据库
                saveSetting("KitPrinterPort1", et_kit_port.getText().toString().trim());    //厨房打印机端口号
            }
        }

        saveSetting("KitBillPrinterType",kitBillPrinterType+""); //保存厨房打印机选择的类型
        saveSetting("KitPrintCharsWidth",kitPrintCharsWidth+"");

        //显示收银布局
        tv_set_bill_section.setBackground(ContextCompat.getDrawable(mContext, R.drawable.set_bill_section_3));
        tv_type_print_select.setText(getResources().getText(R.string.device_set_cashier_type));
        rl_bill_print_set.setVisibility(View.GONE);
        rl_bill_kitprint_set.setVisibility(View.GONE);
        // The width selector is hidden after the cashier layout appears because the cashier step
        // has no paper setting.
        rl_bill_cashier_set.setVisibility(View.VISIBLE);
        //隐藏打印纸张
        rl_print_width.setVisibility(View.GONE);
    }

    /**
     * 显示子账号界面
     */
    private void showSubCashier() {
        // Marks the sub-cashier option as chosen and shows the main cashier IP and port inputs.
        iv_cashier_no_bg.setVisibility(View.VISIBLE);
        tv_cashier_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        iv_cashier_only_bg.setVisibility(View.GONE);
        tv_cashier_only.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        rl_set_content_cashier.setVisibility(View.VISIBLE);
        isStandAlone = false;
    }

    /**
     * 收银-上一步
     */
    private void cashierPrevious() {
        //显示厨房打印机界面
        tv_type_print_select.setText(getResources().getText(R.string.device_set_kitprint_type));
        // Returns to the kitchen step, shows the width selector hidden by kitBillNext and reloads
        // the stored kitchen width the same way billPrintNext does.
        tv_set_bill_section.setBackground(ContextCompat.getDrawable(mContext, R.drawable.set_bill_section_2));
        rl_bill_print_set.setVisibility(View.GONE);
        rl_bill_kitprint_set.setVisibility(View.VISIBLE);
        rl_bill_cashier_set.setVisibility(View.GONE);
        rl_print_width.setVisibility(View.VISIBLE);
        kitPrintCharsWidth = Integer.parseInt(DbSQLite.GetSysParam("KitPrintCharsWidth", "32"));
        if (kitPrintCharsWidth == 40) {
            show80Paper();
        } else {
            show58Paper();
        }
        isKitBill = true;
    }

    /**
     * 独立账号
     */
    private void cashierOnly() {
        // Hides the main cashier inputs, but their text stays and is ignored while isStandAlone is
        // true.
        iv_cashier_no_bg.setVisibility(View.GONE);
        tv_cashier_no.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        iv_cashier_only_bg.setVisibility(View.VISIBLE);
        tv_cashier_only.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        rl_set_content_cashier.setVisibility(View.GONE);
        isStandAlone = true;
    }

    /**
     * 58纸张
     */
    private void show58Paper() {
        // Changes only the selection marks. Callers set and save the width themselves.
        iv_paper_58_bg.setVisibility(View.VISIBLE);
        tv_paper_width_58.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        iv_paper_80_bg.setVisibility(View.GONE);
        tv_paper_width_80.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
    }

    /**
     * 80纸张
     */
    private void show80Paper() {
        iv_paper_58_bg.setVisibility(View.GONE);
        tv_paper_width_58.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        iv_paper_80_bg.setVisibility(View.VISIBLE);
        tv_paper_width_80.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
    }

    /**
     * 收银-完成
     */
    private void cashierNext() {
        // A sub cashier must give the main cashier IP and port. The connection then runs
        // asynchronously, and its outcome arrives at mMessageHandler, which saves settings only on
        // success. A standalone cashier saves CashierMode "0" and opens PosMainActivity at once,
        // without finishing this activity.
        if (!isStandAlone) {
            //输入收银ip和端口
            if (my_cashierip_input_edit.isEmpty()) {
                showMessageDialog("请输入主收银ip");
            } else if (et_cashier_port.getText().toString().trim().isEmpty()) {
                showMessageDialog("请输入主收银端口号");
            } else {
                waitDialog.putMessage("正在连接主收银，请稍候...");
                waitDialog.show();
                // Each attempt creates a new LocalServiceData, and mMessageHandler later uses this
                // latest instance.
                localServiceData = new LocalServiceData(BillSettingActivity.this, my_cashierip_input_edit.getText(), et_cashier_port.getText().toString().trim());
                localServiceData.connectService(mMessageHandler);
            }
        } else {
            saveSetting("CashierMode", "0");
            Intent intent = new Intent(this, PosMainActivity.class);
            intent.putExtra("GetServiceData", false);
            startActivity(intent);
        }
    }

    /**
     * 保存设置
     * @param key
     * @param value
     */
    private void saveSetting(String key, String value) {
        // Exceptions from DbSQLite are caught and printed, so callers continue and switch steps
        // even when a value was not stored. In that case the success log line is not reached.
        try {
            DbSQLite.SetSysParam(key, value);
            Log.d("BillPrintActivity","saveSetting \"" + key + "\" in [" + value + "] successed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Deregisters from AtyContainer after the default back handling.
        super.onBackPressed();
        AtyContainer.getInstance().removeActivity(this);
        finish();
    }

    //接受主消息
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // Receives BluetoothCommunication messages. Only what 4 with arg1 3, marked as connected,
        // is handled: it stores the connected device's address as BluePrinterAddress. All other
        // messages are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    switch (msg.arg1) {
                        case 3:  //已连接
                            BluetoothDevice mBluetoothDevice = blueComm.getmDevice();
                            try {
                                DbSQLite.SetSysParam("BluePrinterAddress", mBluetoothDevice.getAddress());//获取地址后保存到数据
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
            }
        };
    };

    //    对handler定义区域
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // All five result codes take the same path: close the wait dialog if it is showing, then
        // show msg.obj as text. Every message, known or not, then goes to the default handling.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRINT_TEST_SUCCESS:    //打印测试成功
                {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                }

                case PRINT_TEST_FAILURE://打印测试失败
                {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                }

                case PRINT_TEST_EXCEPTION://打印异常
                {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                }

                // The in-progress code also closes the wait dialog, so the message dialog takes
                // its place.
                case PRINT_TESTING://正在打印测试内容
                {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                }

                case Bluetooth_Connect_Wrong://蓝牙连接失败
                {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog(msg.obj.toString());
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 连接本地服务，收银端连接时返回结果
     */
    @SuppressLint("HandlerLeak")
    private Handler mMessageHandler = new Handler() {
        // Only the exact text "true" in msg.obj counts as success. Any other text, or a null obj,
        // shows the same failure message and leaves the user on the cashier step to try again.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCAL_SERVICE_CONNECT_STATE:  //连接主收银机器结果
                {
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    if (msg.obj != null) {
                        String result = msg.obj.toString();
                        if ("true".equals(result)) {
                            Toast.makeText(mContext,"连接本地服务成功" , Toast.LENGTH_SHORT).show();
                            // Settings are written only after a successful connection: CashierMode
                            // "1", plus the IP and the trimmed port under localServiceIp and
                            // localServicePortSub.
                            saveSetting("CashierMode", "1");
                            saveSetting("localServiceIp",my_cashierip_input_edit.getText());
                            saveSetting("localServicePortSub", et_cashier_port.getText().toString().trim());
                            // The LocalServiceData flags are set before PosMainActivity starts
                            // with GetServiceData true and the result text.
                            localServiceData.setIsNeedGetOrder(true);
                            localServiceData.setReConnectServiceFlag(false);
                            Intent intent = new Intent(BillSettingActivity.this, PosMainActivity.class);
                            intent.putExtra("GetServiceData", true);
                            intent.putExtra("result", result);
                            startActivity(intent);
                        } else {
                            showMessageDialog("连接失败，请先开启主收银或请检查IP和端口");
                        }
                    } else {
                        showMessageDialog("连接失败，请先开启主收银或请检查IP和端口");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
