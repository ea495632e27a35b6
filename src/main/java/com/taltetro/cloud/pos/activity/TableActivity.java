/*
 * Shows the restaurant's tables as a grid filtered by area and status, and lets the user open,
 * combine, move, clean, order for or settle them. onCreate binds the views and starts a background
 * thread that loads tables, areas, per-status counts and printer settings from DbSQLite, then
 * posts GET_MESSAGE_SUCCESS so the main-thread handler builds the grid, the area tabs and the tap
 * handling. The field status picks what a tap does: 0 opens a dialog for the table's state, 1 and
 * 3 toggle tables into combineTableList, and 2 moves one table. Table edits are written through
 * DbSQLite and then passed to tableSyncOperation. The status 3 move also prints change slips on a
 * worker thread that reports to tableChangeHandler.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.TableItemAdapter;
import com.taltetro.cloud.pos.adapter.TableSelectAdapter;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.HadOpenTableDialog;
import com.taltetro.cloud.pos.dialog.TableChangeDialog;
import com.taltetro.cloud.pos.dialog.TableFreeOperationDialog;
import com.taltetro.cloud.pos.dialog.TableNumInputDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.TableAreas;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.pos.view.GridItemDecoration;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * Relies on BluetoothPrintActivity for blueComm and connectBluetoothPrinterHandler, which the
 * slip-printing thread uses. The fixed buttons share the onClick switch through
 * View.OnClickListener.
 */
public class TableActivity extends BluetoothPrintActivity implements View.OnClickListener {
    /**
     * Set at field initialisation to the activity itself, so dialogs, toasts and DbSQLite-driven
     * adapters all use this activity as their context.
     */
    private Context mContext = TableActivity.this;
    /**
     * Each of the five status tabs has a label, a count, a bracket text and an icon. The
     * setTable*Sel and setTable*UnSel pairs recolour these together to mark the active tab.
     */
    private TextView tv_free;
    private TextView tv_free_number;
    private TextView tv_free_bracket;
    private ImageView iv_free;
    private TextView tv_use;
    private TextView tv_use_number;
    private TextView tv_use_bracket;
    private ImageView iv_use;
    private TextView tv_all;
    private TextView tv_all_number;
    private TextView tv_all_bracket;
    private ImageView iv_all;
    private TextView tv_had_open;    //已开台
    private TextView tv_open_number;
    private TextView tv_open_bracket;
    private ImageView iv_had_open;
    private TextView tv_wait_clean;
    private TextView tv_wait_clean_number;
    private TextView tv_clean_bracket;
    private ImageView iv_wait_clean;
    private TextView tv_cancel_change_table;
    private TextView tv_bottom;
    private TextView tv_sure;
    private LinearLayout ll_back;
    private LinearLayout layout_table_area;
    private LinearLayout ll_table_state_sel;
    private LinearLayout ll_table_select;
    private EditText et_table_search;
    private RecyclerView rv_table_all;
    private RecyclerView rv_table_select;
    private RelativeLayout rl_table_free;
    private RelativeLayout rl_table_use;
    private RelativeLayout rl_table_all;
    private RelativeLayout rl_table_had_open;  //已开台
    private RelativeLayout rl_table_wait_clean;
    private RelativeLayout rl_table_change;
    private RelativeLayout activity_table;
    private RelativeLayout rl_cancel;

    /**
     * GET_MESSAGE_SUCCESS is handled by handler. The codes from 986 to 990 are handled by
     * tableChangeHandler, whose switch tells them apart, so each must stay unique.
     */
    private final int GET_MESSAGE_SUCCESS = 1;
    private final int CONNECT_BLUETOOTH_WRONG = 990;
    private final int TABLE_CHANGE_BILL_FAILED = 989;
    private final int TABLE_CHANGE_BILL_SUCCESS = 988;
    private final int TABLE_CHANGE_KITBILL_FAILED = 987;
    private final int TABLE_CHANGE_KITBILL_SUCCESS = 986;
    /**
     * Stays null until handler processes GET_MESSAGE_SUCCESS. getTablesInfo calls
     * notifyDataSetChanged on it, which is why updateTableReceiver checks it for null first.
     */
    private TableItemAdapter tablesInfoAdapter;
    /**
     * The adapter holds this same list instance, so it is always cleared and refilled in place by
     * DbSQLite, never replaced. The first fill happens on the loading thread.
     */
    private ArrayList<TablesInfo> tablesInfoList = new ArrayList<>();   //桌位集合
    private ArrayList<TableAreas> tableAreasList = new ArrayList<>();   //桌位区域集合
    /**
     * Counts read by setTableNum, by index: 0 free, 1 in use, 2 all, 3 opened, 4 waiting to be
     * cleaned. DbSQLite.getTableNumArray fills the array for the current tableAreaId.
     */
    private int[] tableNumArray = new int[5];                           //桌位数量数组集合
    /**
     * tableStatus, tableAreaId and hasOpenDate together form the filter passed to
     * queryTablesByAreaAndStatus. The All tab and showAllTable pass -1 for status and area. The
     * tabs map as follows: free is 0 with false, opened is 1 with false, in use is 1 with true,
     * and waiting to clean is 2 with true.
     */
    private int tableStatus = -1;                                       //桌位状态
    private long tableAreaId = -1;                                      //桌位区域id
    private boolean hasOpenDate = false;                                //是否开桌

    /**
     * A new dialog is built for each opening. selectNumOper must run after construction, because
     * it installs the listener on whichever instance this field holds at that time.
     */
    private TableNumInputDialog tableNumInputDialog;
    private WaitDialog waitDialog;                                      //等待提示框
    /**
     * 1 and 3 make free-table taps toggle membership of combineTableList. 2 makes a tap open
     * TableChangeDialog. 0 shows the per-state dialogs. getTablesInfo re-marks selections only in
     * modes 1 and 3.
     */
    public int status = 0;                                              //0为空闲情况，1为并台情况，2为申请换台，3为拼台申请换台
    private TableFreeOperationDialog tableFreeOperationDialog;
    private HadOpenTableDialog hadOpenTableDialog;
    /**
     * Draws combineTableList as a horizontal strip. Tapping an entry there removes that table from
     * the selection.
     */
    public TableSelectAdapter tableSelectAdapter;
    /**
     * Holds the tables chosen for combining (status 1) or the target tables of a shared-table move
     * (status 3). Index 0 is treated as the main table by combineTableSure, useTableCombineOper
     * and useTableChangeOper. getData can also prefill it from the launching intent.
     */
    private ArrayList<TablesInfo> combineTableList = new ArrayList<>();   //拼台操作和并台操作集合

    /**
     * Set by useChangeTableOperation and read by useTableChangeOper to load, update and print the
     * bill being moved.
     */
    private String useTableChangeBillNo = "";                           //桌位交换单号
    /**
     * True only when getData found intent extras. In that case confirming returns the chosen names
     * to the caller and cancelling returns CancelChangeTable instead of editing tables here.
     */
    private boolean isSelectTable = false;                              //判断是否由传入的数据进入选择桌位模式
    /**
     * saveBeforeTable copies field values into this one object, so later edits to grid entries do
     * not change it. Cancelling resets its Id to 0, and cancelChangeTable uses Id != 0 to tell
     * whether a table was saved.
     */
    private TablesInfo beforeTable = new TablesInfo();                  //换桌前的桌位
    /**
     * Set when a combine starts from an already opened table. It keeps index 0 from being removed
     * from the strip and routes confirmation to useTableCombineOper.
     */
    private boolean isUseTableCombine = false;                          //判断是否是并台操作
    private ApplicationExt mAppcts;

    /**
     * Kept as fields so that a retry from changeTableBillPrintFail, and the kitchen print that
     * follows a successful bill print, reprint the same slip contents.
     */
    private ArrayList<TablesInfo> outTableList = new ArrayList<>();
    private ArrayList<TablesInfo> inTableList = new ArrayList<>();
    private BillInfo changeTableBill;

    /**
     * Non-zero means a printer of that kind is configured. These fields are read once at load time
     * and decide which slip useTableChangeOper prints first. useTableChangePrint reads the
     * settings again on every call.
     */
    private int billPrinterType = 0;
    private int kitBillPrinterType = 0;

    /**
     * initView must run before initData, because initSelectTable uses rv_table_select, and
     * clickListener needs the bound views. An exception in any step is printed and the remaining
     * steps are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        try {
            initView();
            initData();
            clickListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view by id. All later methods assume these fields are non-null, so a layout
     * missing one of these ids fails on first use.
     */
    private void initView() {
        //桌位显示页面
        tv_free = (TextView) findViewById(R.id.tv_free);
        tv_free_number = (TextView) findViewById(R.id.tv_free_number);
        tv_free_bracket = (TextView) findViewById(R.id.tv_free_bracket);
        tv_use = (TextView) findViewById(R.id.tv_use);
        tv_use_number = (TextView) findViewById(R.id.tv_use_number);
        tv_use_bracket = (TextView) findViewById(R.id.tv_use_bracket);
        tv_all = (TextView) findViewById(R.id.tv_all);
        tv_all_number = (TextView) findViewById(R.id.tv_all_number);
        tv_all_bracket = (TextView) findViewById(R.id.tv_all_bracket);
        tv_had_open = (TextView) findViewById(R.id.tv_had_open);
        tv_open_number = (TextView) findViewById(R.id.tv_open_number);
        tv_open_bracket = (TextView) findViewById(R.id.tv_open_bracket);
        tv_wait_clean = (TextView) findViewById(R.id.tv_wait_clean);
        tv_wait_clean_number = (TextView) findViewById(R.id.tv_wait_clean_number);
        tv_clean_bracket = (TextView) findViewById(R.id.tv_clean_bracket);
        tv_cancel_change_table = (TextView) findViewById(R.id.tv_cancel_change_table);
        tv_bottom = (TextView) findViewById(R.id.tv_bottom);
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        layout_table_area = (LinearLayout) findViewById(R.id.layout_table_area);
        ll_table_state_sel = (LinearLayout) findViewById(R.id.ll_table_state_sel);
        ll_table_select = (LinearLayout) findViewById(R.id.ll_table_select);
        et_table_search = (EditText) findViewById(R.id.et_table_search);
        rv_table_all = (RecyclerView) findViewById(R.id.rv_table_all);
        rv_table_select = (RecyclerView) findViewById(R.id.rv_table_select);
        rl_table_free = (RelativeLayout) findViewById(R.id.rl_table_free);
        rl_table_use = (RelativeLayout) findViewById(R.id.rl_table_use);
        rl_table_all = (RelativeLayout) findViewById(R.id.rl_table_all);
        rl_table_had_open = (RelativeLayout) findViewById(R.id.rl_table_had_open);
        rl_table_wait_clean = (RelativeLayout) findViewById(R.id.rl_table_wait_clean);
        rl_table_change = (RelativeLayout) findViewById(R.id.rl_table_change);
        activity_table = (RelativeLayout) findViewById(R.id.activity_table);
        rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
        iv_free = (ImageView) findViewById(R.id.iv_free);
        iv_use = (ImageView) findViewById(R.id.iv_use);
        iv_all = (ImageView) findViewById(R.id.iv_all);
        iv_had_open = (ImageView) findViewById(R.id.iv_had_open);
        iv_wait_clean = (ImageView) findViewById(R.id.iv_wait_clean);
    }

    /**
     * 初始数据
     */
    private void initData() {
        // The database reads run off the main thread. The results are only shown once handler gets
        // GET_MESSAGE_SUCCESS on the main thread, because views may only be touched there.
        try {
            //获取数据库中所有的桌位数据
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // The first load uses -1 for both status and area, with hasOpenDate false,
                        // so the initial grid holds every table.
                        DbSQLite.queryTablesByAreaAndStatus(-1, -1, tablesInfoList, hasOpenDate);
                        // tableAreaId is still -1 when the counts are read next, so the first
                        // counts cover all areas.
                        getTableAreas();
                        //获取桌位数据数量
                        DbSQLite.getTableNumArray(tableNumArray, tableAreaId);
                        //获取桌位打印机设置
                        try {
                            // If either setting does not parse as an integer, both types fall back
                            // to 0, which disables slip printing after a move.
                            billPrinterType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
                            kitBillPrinterType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            billPrinterType = 0;
                            kitBillPrinterType = 0;
                        }
                        // Sent only if all the reads above got through without an exception.
                        // Otherwise the grid adapter is never created.
                        Message msg = new Message();
                        msg.what = GET_MESSAGE_SUCCESS;
                        //发送消息到主线程中去
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The thread runs concurrently with the rest of this method, so initSelectTable and
            // the receiver registration may finish before the tables are loaded.
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The selection strip is set up here because it needs only combineTableList, not the
        // loaded tables.
        initSelectTable();
        mAppcts = (ApplicationExt)getApplicationContext();
        waitDialog = new WaitDialog(mContext);
        //注册广播接收器，监听数据同步的完成
        IntentFilter filter2 = new IntentFilter();
        // updateTableReceiver refreshes the grid when another component broadcasts
        // get_table_finish. onDestroy unregisters it, which pairs with this registration.
        filter2.addAction("get_table_finish");
        registerReceiver(updateTableReceiver, filter2);
    }

    /**
     * 初始化并台和拼台选择的桌位
     */
    private void initSelectTable() {
        // A one-row GridLayoutManager set to horizontal lays the selected tables side by side.
        // Each item is at least 64 dp wide, converted to pixels by UIUtils.
        rv_table_select.setHasFixedSize(true);
        GridLayoutManager tableSelectManager = new GridLayoutManager(mContext, 1);
        tableSelectManager.setOrientation(GridLayoutManager.HORIZONTAL);      //设置水平或垂直布局
        rv_table_select.setLayoutManager(tableSelectManager);
        int spacing = 1; // 间隔
        rv_table_select.addItemDecoration(new GridItemDecoration(mContext, spacing, 1));
        int ww = UIUtils.dipToPx(mContext, 64);  //item宽度
        rv_table_select.setMinimumWidth(ww);
        tableSelectAdapter = new TableSelectAdapter(mContext, combineTableList);
        rv_table_select.setAdapter(tableSelectAdapter);
        tableSelectAdapter.setOnItemClickListener(new TableSelectAdapter.OnItemClickListener() {
            // postion indexes combineTableList, not the grid. The matching grid entry is found by
            // Id so its isSelect flag can be cleared before both adapters redraw.
            @Override
            public void onItemClick(View view, int postion) {
                //并台操作状态中第一个位置被选中不需要从选中的桌位中删除
                if (isUseTableCombine && postion == 0) {
                    Toast.makeText(mContext, "初始桌位不允许删除", Toast.LENGTH_SHORT).show();
                } else {
                    // Read before the removal below, because the Id lookup needs the entry that
                    // postion points to.
                    TablesInfo tablesInfo = combineTableList.get(postion);
                    //选择后移除操作
                    //设置该桌位状态不为选中状态
                    for (int i = 0; i < tablesInfoList.size(); i++) {
                        if (tablesInfoList.get(i).Id == tablesInfo.Id) {
                            tablesInfoList.get(i).isSelect = false;
                            break;
                        }
                    }
                    combineTableList.remove(postion);
                    tableSelectAdapter.notifyDataSetChanged();
                    tablesInfoAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Unregistering is needed because initData registered the receiver. Removing the activity from
     * AtyContainer undoes the addActivity call made before settling.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(updateTableReceiver);
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 获取传递过来的数据，实现桌位的并台操作
     */
    private void getData() {
        // Called by handler only after tablesInfoAdapter exists, because showFreeTable below ends
        // in a notifyDataSetChanged call. With no extras the screen stays in normal mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            ll_back.setVisibility(View.GONE);
            rl_cancel.setVisibility(View.VISIBLE);
            // Expects names joined by commas, the same format combineTableSure returns. For
            // example, "A1,A2" produces two lookups. A name whose lookup throws is skipped, and
            // the rest are still added.
            String tableName = bundle.getString("TableName");
            if (!TextUtils.isEmpty(tableName) && !"".equals(tableName)) {
                //将目前拼台的桌位存储到拼台集合中去
                String tableArray[] = tableName.split(",");
                for (String name : tableArray) {
                    try {
                        TablesInfo tablesInfo = DbSQLite.getTablesByTableName(name);
                        combineTableList.add(tablesInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The preselected tables enter combine mode showing only free tables. Confirming later
            // returns the names instead of opening the tables.
            status = 1;
            //进入选择桌位模式
            isSelectTable = true;
            showTableSel();
            showFreeTable();
        }
    }

    //设置点击监听器
    private void clickListener() {
        // The five status tabs, back, cancel, cancel-move and confirm all go to onClick. The
        // search box instead gets its own key listener.
        rl_table_free.setOnClickListener(this);
        rl_table_use.setOnClickListener(this);
        rl_table_all.setOnClickListener(this);
        rl_table_had_open.setOnClickListener(this);
        rl_table_wait_clean.setOnClickListener(this);
        tv_cancel_change_table.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        rl_cancel.setOnClickListener(this);
        et_table_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter on key down triggers a search, so each press searches once. Returning
                // false lets the EditText keep its normal key handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String searchContent = et_table_search.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchContent)) {
                        //查询桌位
                        searchTable(searchContent);
                    }
                }
                return false;
            }
        });
        tv_sure.setOnClickListener(this);
    }

    /**
     * 搜索符合条件的桌位
     *
     * @param searchContent 搜索内容
     */
    private void searchTable(String searchContent) {
        // queryTableByName refills the shared list with the matches. The first match's area is
        // highlighted and its status decides which tab is coloured. tableStatus and hasOpenDate
        // are left as they were, so a later refresh uses the previous filter.
        try {
            DbSQLite.queryTableByName(tablesInfoList, searchContent);
            tablesInfoAdapter.notifyDataSetChanged();
            // The tab is chosen as follows: status 0 selects free. Status 1 with an empty or
            // literal "null" OpenDate selects opened. Status 1 with any other OpenDate selects in
            // use. Status 2 selects waiting to clean. Any other status leaves the tab colours
            // unchanged.
            if (tablesInfoList.size() > 0) {
                TablesInfo tablesInfo = tablesInfoList.get(0);
                tableAreaId = tablesInfo.AreaId;
                for (TableAreas tableAreas : tableAreasList) {
                    if (tableAreas.Select) {
                        tableAreas.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
                        tableAreas.Select = false;
                    }
                    if (tableAreaId == tableAreas.Id) {
                        tableAreas.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                        tableAreas.Select = true;
                    }
                }
                //根据不同的桌位状态显示不同的页面图标
                if (tablesInfo.Status == 0) {
                    //空闲状态
                    setTableFreeSel();
                    setTableUseUnSel();
                    setTableAllUnSel();
                    setTableOpenUnSel();
                    setTableCleanUnSel();
                } else if (tablesInfo.Status == 1 && (TextUtils.isEmpty(tablesInfo.OpenDate) || "null".equals(tablesInfo.OpenDate))) {
                    //已开台状态
                    setTableFreeUnSel();
                    setTableUseUnSel();
                    setTableAllUnSel();
                    setTableOpenSel();
                    setTableCleanUnSel();
                } else if (tablesInfo.Status == 1 && !TextUtils.isEmpty(tablesInfo.OpenDate) && !"null".equals(tablesInfo.OpenDate)) {
                    //已点菜状态
                    setTableFreeUnSel();
                    setTableUseSel();
                    setTableAllUnSel();
                    setTableOpenUnSel();
                    setTableCleanUnSel();
                } else if (tablesInfo.Status == 2) {
                    //待清台状态
                    setTableFreeUnSel();
                    setTableUseUnSel();
                    setTableAllUnSel();
                    setTableOpenUnSel();
                    setTableCleanSel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on a free table according to status. Modes 1 and 3 toggle the table in the
     * selection, mode 2 asks to move the saved table onto it, and any other value opens the
     * open/combine dialog through showFreeWindow.
     */
    private void tableFreeOperation(TablesInfo tablesInfo) {
        // The toggle works like this. Starting from [A], tapping B gives [A, B], and tapping A
        // then gives [B]. The grid entry's isSelect flag is kept in step by Id.
        if (status == 1) {
            if (combineTableList.size() == 0) {
                combineTableList.add(tablesInfo);
                for (TablesInfo tables : tablesInfoList) {
                    if (tables.Id == tablesInfo.Id) {
                        tables.isSelect = true;
                        break;
                    }
                }
            } else {
                // Only the first entry with a matching Id is removed, and the loop stops right
                // after, so the index shift caused by remove cannot skip an entry.
                boolean hasCombine = false;
                for (int i = 0; i < combineTableList.size(); i++) {
                    TablesInfo tempTables = combineTableList.get(i);
                    if (tempTables.Id == tablesInfo.Id) {
                        hasCombine = true;
                        //从拼台集合中删除该桌位
                        combineTableList.remove(i);
                        for (TablesInfo tables : tablesInfoList) {
                            if (tables.Id == tempTables.Id) {
                                tables.isSelect = false;
                                break;
                            }
                        }
                        break;
                    }
                }
                if (!hasCombine) {
                    combineTableList.add(tablesInfo);
                    for (TablesInfo tables : tablesInfoList) {
                        if (tables.Id == tablesInfo.Id) {
                            tables.isSelect = true;
                            break;
                        }
                    }
                }
            }
            tableSelectAdapter.notifyDataSetChanged();
            tablesInfoAdapter.notifyDataSetChanged();
        } else if (status == 2) {
            //换桌操作
            int width = (int)(activity_table.getWidth() * 0.76);
            int height = (int)(activity_table.getHeight() * 0.28);
            TableChangeDialog tableChangeDialog = new TableChangeDialog(mContext, width, height, tablesInfo);
            tableChangeDialog.show();
            // The listener is attached after show(), so it is only consulted when the user
            // confirms later.
            tableChangeDialog.tableChangeListener = new TableChangeDialog.TableChangeListener() {
                @Override
                public void onSure(TablesInfo tablesInfo) {
                    //确认换桌
                    changeTable(tablesInfo);
                    // After the move the All tab is coloured and the status filter is reset.
                    // tableAreaId is kept, so the grid still shows only the current area.
                    setTableFreeUnSel();
                    setTableUseUnSel();
                    setTableAllSel();
                    setTableOpenUnSel();
                    setTableCleanUnSel();
                    showTableStateSel();
                    tableStatus = -1;
                    hasOpenDate = false;
                    getTablesInfo();
                    rl_table_change.setVisibility(View.GONE);
                    status = 0;
                    try {
                        DbSQLite.getTableNumArray(tableNumArray, tableAreaId);
                        setTableNum();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (status == 3) {
            //拼台换桌
            if (combineTableList.size() == 0) {
                // Status 3 uses the same toggle rules as status 1. Here the entries are the target
                // tables of a shared-table move, and index 0 becomes the main one.
                combineTableList.add(tablesInfo);
                for (TablesInfo tables : tablesInfoList) {
                    if (tables.Id == tablesInfo.Id) {
                        tables.isSelect = true;
                        break;
                    }
                }
            } else {
                boolean hasCombine = false;
                for (int i = 0; i < combineTableList.size(); i++) {
                    TablesInfo tempTables = combineTableList.get(i);
                    if (tempTables.Id == tablesInfo.Id) {
                        hasCombine = true;
                        //从拼台集合中删除该桌位
                        combineTableList.remove(i);
                        for (TablesInfo tables : tablesInfoList) {
                            if (tables.Id == tempTables.Id) {
                                tables.isSelect = false;
                                break;
                            }
                        }
                        break;
                    }
                }
                if (!hasCombine) {
                    combineTableList.add(tablesInfo);
                    for (TablesInfo tables : tablesInfoList) {
                        if (tables.Id == tablesInfo.Id) {
                            tables.isSelect = true;
                            break;
                        }
                    }
                }
            }
            // Both adapters redraw, so the strip and the grid's isSelect marks stay in agreement.
            tableSelectAdapter.notifyDataSetChanged();
            tablesInfoAdapter.notifyDataSetChanged();
        } else {
            //开台操作、并台操作
            showFreeWindow(tablesInfo);
        }
    }

    /**
     * 待清台操作
     *
     * @param tablesInfo
     */
    private void cleanTable(TablesInfo tablesInfo) {
        //如果桌位属于并台
        if (tablesInfo.MainTableId != 0) {
            // A table with a non-zero MainTableId belongs to a group. Every table sharing that
            // MainTableId is reset, and the tapped table alone is reset if the query returns
            // nothing.
            ArrayList<TablesInfo> tablesList = new ArrayList<>();
            try {
                //获取该桌位的所有并台桌位
                DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
                if (tablesList.size() > 0) {
                    for (TablesInfo tablesInfo1 : tablesList) {
                        cleanTableDetail(tablesInfo1);
                    }
                } else {
                    cleanTableDetail(tablesInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A table not in a group is reset on its own.
            cleanTableDetail(tablesInfo);
        }
        // This refresh reads through DbSQLite.getTablesInfo rather than the filtered getTablesInfo
        // method, so the grid may show tables outside the active tab until the next filter change.
        try {
            //查询所有桌位
            DbSQLite.getTablesInfo(tablesInfoList);
            tablesInfoAdapter.notifyDataSetChanged();
            DbSQLite.getTableNumArray(tableNumArray, tableAreaId);
            setTableNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the passed object itself to the free state: status 0, no group, UseStatus 0, no
     * seats, and empty memo and open date. Callers that pass beforeTable therefore see its fields
     * reset afterwards.
     */
    private void cleanTableDetail(TablesInfo tablesInfo) {
        tablesInfo.OpenDate = "";
        tablesInfo.Status = 0;
        tablesInfo.MainTableId = 0;
        tablesInfo.OpenDate = "";
        tablesInfo.UseStatus = 0;
        tablesInfo.Memo = "";
        tablesInfo.CurrentSeats = 0;
        // The local write comes first and the server sync follows it. A database exception skips
        // the sync for this table only.
        try {
            DbSQLite.updateTablesInfo(tablesInfo);
            //同步服务器
            tableSyncOperation(tablesInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择人数操作和选择人数点菜操作
     *
     * @param tablesList 桌位集合
     */
    private void selectNumOper(ArrayList<TablesInfo> tablesList) {
        // Replaces the number dialog's listener, so it must be called after tableNumInputDialog is
        // assigned. Both callbacks write the seat count to every table in tablesList.
        tableNumInputDialog.tableNumListener = new TableNumInputDialog.TableNumListener() {
            //开台操作
            @Override
            public void open(int CurrentSeats) {
                // Several tables become one group. Each gets status 1, UseStatus 1 and MainTableId
                // set to the first table's Id. For example, ids 5 and 7 with 4 seats both end with
                // seats 4 and MainTableId 5.
                if (tablesList.size() > 1) {
                    for (TablesInfo tablesInfo : tablesList) {
                        tablesInfo.Status = 1;
                        tablesInfo.CurrentSeats = CurrentSeats;
                        tablesInfo.MainTableId = tablesList.get(0).Id;
                        tablesInfo.UseStatus = 1;
                        try {
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (tablesList.size() == 1) {
                    // A single table is opened without a group: MainTableId 0 and UseStatus 0. An
                    // empty list writes nothing.
                    tablesList.get(0).Status = 1;
                    tablesList.get(0).CurrentSeats = CurrentSeats;
                    tablesList.get(0).MainTableId = 0;
                    tablesList.get(0).UseStatus = 0;
                    try {
                        DbSQLite.updateTablesInfo(tablesList.get(0));
                        tableSyncOperation(tablesList.get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When this is called from combineTableSure, tablesList is combineTableList
                // itself, so clearing it also empties the selection strip.
                status = 0;
                tablesList.clear();
                try {
                    showAllTable();
                    showTableStateSel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Must be set before dismiss, because the dismiss listener installed in
                // combineTableSure resets the screen only when hasOperation is false.
                hasOperation = true;
                if (tableNumInputDialog != null && tableNumInputDialog.isShowing()) {
                    tableNumInputDialog.dismiss();
                }
            }

            //点菜操作
            @Override
            public void openAndDish(int CurrentSeats) {
                // Writes the same fields as open, but does not clear tablesList, because the code
                // below still reads it to choose the TableId passed to ordering.
                if (tablesList.size() > 1) {
                    for (TablesInfo tablesInfo : tablesList) {
                        tablesInfo.Status = 1;
                        tablesInfo.CurrentSeats = CurrentSeats;
                        tablesInfo.MainTableId = tablesList.get(0).Id;
                        tablesInfo.UseStatus = 1;
                        try {
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (tablesList.size() == 1) {
                    tablesList.get(0).Status = 1;
                    tablesList.get(0).CurrentSeats = CurrentSeats;
                    tablesList.get(0).MainTableId = 0;
                    tablesList.get(0).UseStatus = 0;
                    try {
                        DbSQLite.updateTablesInfo(tablesList.get(0));
                        tableSyncOperation(tablesList.get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set before dismiss for the same reason as in open, so the dismiss listener does
                // not reset the selection first.
                hasOperation = true;
                if (tableNumInputDialog != null && tableNumInputDialog.isShowing()) {
                    tableNumInputDialog.dismiss();
                }
                Intent intent = new Intent(TableActivity.this, OrderDishesActivity.class);
                Bundle bundle = new Bundle();
                // With a group, the table whose Id equals its MainTableId is passed, which is
                // always the first table given the writes above. A single table passes its own Id.
                if (tablesList.size() > 1) {
                    for (TablesInfo tablesInfo : tablesList) {
                        if (tablesInfo.Id == tablesInfo.MainTableId) {
                            bundle.putInt("TableId", (int) tablesInfo.Id);
                            break;
                        }
                    }
                } else {
                    bundle.putInt("TableId", (int) tablesList.get(0).Id);
                }
                intent.putExtras(bundle);
                startActivity(intent);
                // The table screen closes once ordering starts, so a later return lands on
                // whatever screen lies below.
                finish();
            }
        };
    }

    //换桌操作
    private void changeTable(TablesInfo afterTable) {
        // Moves the saved beforeTable onto afterTable and then frees beforeTable. If beforeTable
        // was the main table of a group, afterTable becomes the new main and the other members are
        // re-pointed to it. Otherwise afterTable joins the existing group. For example, in group 3
        // with tables 3 and 4, moving 3 to 9 gives 9 and 4 MainTableId 9, and frees 3.
        if (beforeTable.MainTableId != 0) {
            ArrayList<TablesInfo> beforeCombineTablesList = new ArrayList<>();
            try {
                // If this query throws, the list stays empty, and only afterTable is updated in
                // the group branch below.
                DbSQLite.getTablesByIdOrMainId(0, beforeTable.MainTableId, beforeCombineTablesList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            afterTable.Status = beforeTable.Status;
            afterTable.CurrentSeats = beforeTable.CurrentSeats;
            afterTable.Memo = beforeTable.Memo;
            afterTable.OpenDate = beforeTable.OpenDate;
            afterTable.UseStatus = beforeTable.UseStatus;
            // beforeTable's own Id equal to its MainTableId marks it as the main table of its
            // group.
            if (beforeTable.Id == beforeTable.MainTableId) {
                afterTable.MainTableId = afterTable.Id;
                try {
                    DbSQLite.updateTablesInfo(afterTable);
                    //同步服务器
                    tableSyncOperation(afterTable);
                    for (TablesInfo tablesInfo : beforeCombineTablesList) {
                        // beforeTable is skipped here because cleanTableDetail frees it after this
                        // branch.
                        if (tablesInfo.Id != beforeTable.Id) {
                            tablesInfo.MainTableId = afterTable.Id;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            //同步服务器
                            tableSyncOperation(tablesInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A non-main member is replaced by afterTable inside the same group, so the other
                // members need no change.
                afterTable.MainTableId = beforeTable.MainTableId;
                try {
                    DbSQLite.updateTablesInfo(afterTable);
                    //同步服务器
                    tableSyncOperation(afterTable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cleanTableDetail(beforeTable);
        } else {
            //更新前台桌位数据
            try {
                // A table outside any group copies MainTableId 0. UseStatus is forced to 0 instead
                // of being copied.
                afterTable.MainTableId = beforeTable.MainTableId;
                afterTable.Status = beforeTable.Status;
                afterTable.CurrentSeats = beforeTable.CurrentSeats;
                afterTable.Memo = beforeTable.Memo;
                afterTable.OpenDate = beforeTable.OpenDate;
                afterTable.UseStatus = 0;
                DbSQLite.updateTablesInfo(afterTable);
                //同步服务器
                tableSyncOperation(afterTable);
                cleanTableDetail(beforeTable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //已开台操作
    private void tableHadOpenOperation(TablesInfo tablesInfo) {
        // Each dialog action forwards to one of this activity's operations. The dialog is given
        // only this listener, the table and a mode flag.
        HadOpenTableDialog.OpenTableSelectListener openTableListener = new HadOpenTableDialog.OpenTableSelectListener() {
            //点餐操作
            @Override
            public void orderDishes(TablesInfo tablesInfo) {
                orderDishesOperation(tablesInfo);
            }

            //换桌
            @Override
            public void freeChangeTable(TablesInfo tablesInfo) {
                changeTableOperation(tablesInfo);
            }

            //清台操作
            @Override
            public void cleanTable(TablesInfo tablesInfo) {
                cleanTableOperation(tablesInfo);
            }

            //查看
            @Override
            public void checkTable(String billNo) {
                checkTableBill(billNo);
            }

            //加菜
            @Override
            public void addFood(String billNo, TablesInfo tablesInfo) {
                addFoodOperation(billNo, tablesInfo);
            }

            //结账
            @Override
            public void settleTable(String billNo) {
                // checkGrant's result becomes the flag. When it is false, doSettleAccountQuery
                // asks for authorisation before settling.
                doSettleAccountQuery(ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.SettleAccounts.getValue()), billNo);
            }

            //拼台换桌
            @Override
            public void useChangeTable(TablesInfo tablesInfo, String billNo) {
                useChangeTableOperation(tablesInfo, billNo);
            }

            //并台
            @Override
            public void combineTable(TablesInfo tablesInfo) {
                combineTableOperation(tablesInfo);
            }
        };
        // Mode 0 is passed when OpenDate is empty or the literal text "null", and mode 1
        // otherwise. This is the same test searchTable uses to tell opened tables from tables in
        // use.
        if (TextUtils.isEmpty(tablesInfo.OpenDate) || "null".equals(tablesInfo.OpenDate)) {
            hadOpenTableDialog = new HadOpenTableDialog(mContext, tablesInfo, 0, openTableListener);
            hadOpenTableDialog.show();
        } else {
            hadOpenTableDialog = new HadOpenTableDialog(mContext, tablesInfo, 1, openTableListener);
            hadOpenTableDialog.show();
        }
    }

    /**
     * Created on the main thread, so its messages run there. tableSyncOperation and
     * billSyncOperation also pass it to LocalServiceData, and any code other than
     * GET_MESSAGE_SUCCESS only reaches super.handleMessage.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_MESSAGE_SUCCESS:
                    //获取桌位成功
                    rv_table_all.setHasFixedSize(true);
                    // The grid has three columns with 1-pixel spacing, and its minimum height is
                    // 114 dp converted to pixels.
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
                    gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);      //设置水平或垂直布局
                    rv_table_all.setLayoutManager(gridLayoutManager);
                    int spacing = 1; // 间隔
                    rv_table_all.addItemDecoration(new GridItemDecoration(mContext, spacing, 3));
                    int h = UIUtils.dipToPx(mContext, 114);    //item高度
                    rv_table_all.setMinimumHeight(h);
                    tablesInfoAdapter = new TableItemAdapter(mContext, tablesInfoList);
                    rv_table_all.setAdapter(tablesInfoAdapter);

                    // showTableAreas and setTableNum need the adapter just created. getData runs
                    // last so that it can switch the view to free tables and fill the selection
                    // strip.
                    showTableAreas();
                    setTableNum();
                    getData();
                    //点击监听处理
                    tablesInfoAdapter.setOnItemClickListener(new TableItemAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // The two settings are read again on every tap. If both CashierMode
                            // and isConnectLocalService are "1", the tap is held behind a confirm
                            // dialog whose confirmation sets CashierMode to "0" before continuing.
                            // Closing the dialog any other way leaves the tap unhandled.
                            final TablesInfo tablesInfo = tablesInfoList.get(position);
                            String isConnectLocalService = DbSQLite.GetSysParam("isConnectLocalService", "0");
                            String isAsClient = DbSQLite.GetSysParam("CashierMode", "0");
                            if (tablesInfo.Status == 0) {
                                //处理空闲情况
                                if (isAsClient.equals("1") && isConnectLocalService.equals("1")) {
                                    // The warning dialog is sized at 80% of the root width and 34%
                                    // of its height.
                                    int alert_W = (int)(activity_table.getWidth() * 0.80);
                                    int alert_H = (int)(activity_table.getHeight() * 0.34);
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, alert_W, alert_H, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                                    confirmDialog.show();
                                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                        @Override
                                        public void sure() {
                                            try {
                                                DbSQLite.SetSysParam("CashierMode", "0");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            tableFreeOperation(tablesInfo);
                                        }
                                    };
                                } else {
                                    tableFreeOperation(tablesInfo);
                                }
                            } else if (tablesInfo.Status == 1) {
                                //处理已开台情况和已点菜情况
                                if (isAsClient.equals("1") && isConnectLocalService.equals("1")) {
                                    int alert_W = (int)(activity_table.getWidth() * 0.80);
                                    int alert_H = (int)(activity_table.getHeight() * 0.34);
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, alert_W, alert_H, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                                    confirmDialog.show();
                                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                        @Override
                                        public void sure() {
                                            try {
                                                DbSQLite.SetSysParam("CashierMode", "0");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Opened and in-use tables are acted on only in mode
                                            // 0. In any other mode the tap only raises a toast and
                                            // an error log.
                                            if (status == 0) {
                                                //空闲
                                                tableHadOpenOperation(tablesInfo);
                                            } else {
                                                Toast.makeText(mContext, "TableStatus error! Please check Log!", Toast.LENGTH_SHORT).show();
                                                Log.e("TableActivity--->", "TableStatus error!, 操作并桌桌位");
                                            }
                                        }
                                    };
                                } else {
                                    if (status == 0) {
                                        //空闲
                                        tableHadOpenOperation(tablesInfo);
                                    } else {
                                        Toast.makeText(mContext, "TableStatus error! Please check Log!", Toast.LENGTH_SHORT).show();
                                        Log.e("TableActivity--->", "TableStatus error!, 操作并桌桌位");
                                    }
                                }
                            } else if (tablesInfo.Status == 2) {
                                //处理待清台情况
                                if (isAsClient.equals("1") && isConnectLocalService.equals("1")) {
                                    int alert_W = (int)(activity_table.getWidth() * 0.80);
                                    int alert_H = (int)(activity_table.getHeight() * 0.34);
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, alert_W, alert_H, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                                    confirmDialog.show();
                                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                        @Override
                                        public void sure() {
                                            try {
                                                DbSQLite.SetSysParam("CashierMode", "0");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Waiting-to-clean tables need a second confirmation
                                            // before cleanTable runs, whichever path leads here.
                                            int width = (int)(activity_table.getWidth() * 0.76);
                                            int height = (int)(activity_table.getHeight() * 0.27);
                                            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "是否清桌?");
                                            confirmDialog.show();
                                            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                                @Override
                                                public void sure() {
                                                    cleanTable(tablesInfo);
                                                }
                                            };
                                        }
                                    };
                                } else {
                                    int width = (int)(activity_table.getWidth() * 0.76);
                                    int height = (int)(activity_table.getHeight() * 0.27);
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "是否清桌?");
                                    confirmDialog.show();
                                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                        @Override
                                        public void sure() {
                                            cleanTable(tablesInfo);
                                        }
                                    };
                                }
                            }
                        }
                    });
                    break;
            }
            // Runs after every message, including the ones LocalServiceData sends to this handler.
            super.handleMessage(msg);
        }
    };

    /**
     * Starts ordering for a table and closes this screen. For a grouped table the group is looked
     * up so that the main table's Id is passed.
     */
    private void orderDishesOperation(TablesInfo tablesInfo) {
        Intent intent = new Intent(TableActivity.this, OrderDishesActivity.class);
        Bundle bundle = new Bundle();
        if (tablesInfo.MainTableId != 0) {
            //为开台后的并台桌位，此时需要获得bundle，用于主要桌位下单
            ArrayList<TablesInfo> tablesList = new ArrayList<>();
            try {
                // If no member has Id equal to MainTableId, or the query throws, the bundle
                // carries no TableId.
                DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
                for (TablesInfo tablesInfo1 : tablesList) {
                    if (tablesInfo1.Id == tablesInfo1.MainTableId) {
                        bundle.putInt("TableId", (int) tablesInfo1.Id);   //跳转的桌位id
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Table ids are long but are passed as int, so the value is narrowed by the cast.
            bundle.putInt("TableId", (int) tablesInfo.Id);   //跳转的桌位id
        }
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    //换桌操作
    private void changeTableOperation(TablesInfo tablesInfo) {
        // The snapshot must come first: the other steps only change the view, and changeTable
        // later reads beforeTable when a target is confirmed.
        saveBeforeTable(beforeTable, tablesInfo);
        rl_table_change.setVisibility(View.VISIBLE);
        // Status 2 makes the next free-table tap open TableChangeDialog. The tab bar is hidden and
        // the move bar is shown instead.
        status = 2;
        showFreeTable();
        hideTableStateSel();
    }

    //存储更换前的桌位信息
    private void saveBeforeTable(TablesInfo beforeTable, TablesInfo tablesInfo) {
        // Copies the fields one by one into the existing beforeTable object, so references held
        // elsewhere keep pointing at the snapshot.
        beforeTable.Id = tablesInfo.Id;
        beforeTable.Status = tablesInfo.Status;
        beforeTable.OpenDate = tablesInfo.OpenDate;
        beforeTable.MainTableId = tablesInfo.MainTableId;
        beforeTable.UseStatus = tablesInfo.UseStatus;
        beforeTable.AreaId = tablesInfo.AreaId;
        beforeTable.BranchId = tablesInfo.BranchId;
        beforeTable.CurrentSeats = tablesInfo.CurrentSeats;
        beforeTable.Memo = tablesInfo.Memo;
        beforeTable.Name = tablesInfo.Name;
        beforeTable.TenantId = tablesInfo.TenantId;
        beforeTable.Seats = tablesInfo.Seats;
    }

    //取消换桌操作
    private void cancelChangeTable() {
        // Leaves every mode and restores the back button. Outside select mode nothing else
        // changes, and the screen stays open.
        combineTableList.clear();
        status = 0;
        isUseTableCombine = false;
        ll_back.setVisibility(View.VISIBLE);
        rl_cancel.setVisibility(View.GONE);
        // Only in select mode does cancelling touch data. beforeTable, if one was saved, is written
        // back and synced, and the caller gets CancelChangeTable true.
        if (isSelectTable) {
            // In select mode a saved table (Id not 0) is written back and synced before the result
            // is returned.
            try {
                if (beforeTable.Id != 0) {
                    DbSQLite.updateTablesInfo(beforeTable);      //还原到原来的桌位信息
                    tableSyncOperation(beforeTable);             //同步服务器
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.putExtra("CancelChangeTable", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 处理拼台申请换桌过程
     */
    private void useTableChangeOper() {
        // Applies a confirmed shared-table move from beforeTable to the tables in
        // combineTableList. It expects at least one target, because get(0) is read first.
        // changeTableBill is filled here for the change slip.
        changeTableBill = new BillInfo();
        TablesInfo firstTable = combineTableList.get(0);
        // A non-zero MainTableId means beforeTable is in a group. The first branch handles it as
        // the group's main table, and the second as an ordinary member.
        if (beforeTable.MainTableId != 0) {
            // The targets take beforeTable's state and form a group under the first target. Other
            // old members are then re-pointed to that target, and the bill's CardNo is set to its
            // Name.
            if (beforeTable.Id == beforeTable.MainTableId) {
                try {
                    for (TablesInfo tablesInfo : combineTableList) {
                        tablesInfo.UseStatus = beforeTable.UseStatus;
                        tablesInfo.CurrentSeats = beforeTable.CurrentSeats;
                        tablesInfo.Memo = beforeTable.Memo;
                        tablesInfo.OpenDate = beforeTable.OpenDate;
                        tablesInfo.Status = beforeTable.Status;
                        //设置为交换后并台的主要桌位
                        tablesInfo.MainTableId = firstTable.Id;
                        DbSQLite.updateTablesInfo(tablesInfo);
                        //同步服务器
                        tableSyncOperation(tablesInfo);
                    }
                    // Re-reads the old group by its old MainTableId. beforeTable is skipped
                    // because it is freed after printing.
                    ArrayList<TablesInfo> tables = new ArrayList<>();
                    DbSQLite.getTablesByIdOrMainId(0, beforeTable.MainTableId, tables);
                    for (TablesInfo tablesInfo : tables) {
                        if (tablesInfo.Id != beforeTable.Id) {
                            tablesInfo.MainTableId = firstTable.Id;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            //同步服务器
                            tableSyncOperation(tablesInfo);
                        }
                    }
                    // Two separate reads are made. Only bill gets the new CardNo and is saved,
                    // while changeTableBill keeps the record as read for the slip.
                    BillInfo bill = DbSQLite.getBillInfoByBillNo(useTableChangeBillNo, 1);
                    changeTableBill = DbSQLite.getBillInfoByBillNo(useTableChangeBillNo, 1);
                    //将桌位交换后的桌位赋到订单中
                    bill.CardNo = firstTable.Name;
                    DbSQLite.updateBillInfoByBillNo(bill, useTableChangeBillNo);
                    //同步服务器
                    billSyncOperation(bill);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The targets join beforeTable's existing group unchanged, so the bill stays where
                // it is.
                for (TablesInfo tablesInfo : combineTableList) {
                    tablesInfo.MainTableId = beforeTable.MainTableId;
                    tablesInfo.Status = beforeTable.Status;
                    tablesInfo.UseStatus = beforeTable.UseStatus;
                    tablesInfo.OpenDate = beforeTable.OpenDate;
                    tablesInfo.Memo = beforeTable.Memo;
                    tablesInfo.CurrentSeats = beforeTable.CurrentSeats;
                    try {
                        DbSQLite.updateTablesInfo(tablesInfo);
                        //同步服务器
                        tableSyncOperation(tablesInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The slip's bill is found by the Name of the first table the group query returns.
                // With no match, changeTableBill stays the empty BillInfo created at the start.
                ArrayList<TablesInfo> mainTableList = new ArrayList<>();
                ArrayList<BillInfo> billList = new ArrayList<>();
                try {
                    DbSQLite.getTablesByIdOrMainId(0, beforeTable.MainTableId, mainTableList);
                    if (mainTableList.size() > 0) {
                        DbSQLite.getBillInfoByCardNo(billList,mainTableList.get(0).Name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (billList.size() > 0) {
                    changeTableBill = billList.get(0);
                }
            }
            //换桌后处理打印
            outTableList.clear();
            // The out list holds beforeTable and the in list holds a clone() of each target. Both
            // lists are fields, so retries print the same contents.
            inTableList.clear();
            outTableList.add(beforeTable);
            for (TablesInfo tablesInfo : combineTableList) {
                inTableList.add(tablesInfo.clone());
            }
            // The bill printer is used first when configured. When both printers are set,
            // tableChangeHandler starts the kitchen slip after the bill slip succeeds, so only one
            // is started here.
            if (billPrinterType != 0) {
                useTableChangePrint(changeTableBill, outTableList, inTableList, false);
            } else if (kitBillPrinterType != 0) {
                useTableChangePrint(changeTableBill, outTableList, inTableList, true);
            }
            // Frees beforeTable after the print has been started. The print thread runs separately
            // from this step.
            cleanTableDetail(beforeTable);
        } else {
            //主要桌位为拼台申请换桌的唯一一台桌位
            ArrayList<BillInfo> billList = new ArrayList<>();
            // beforeTable was a single table. The bill moves to the first target's Name, and the
            // targets become one group when there are several of them, or a single open table
            // otherwise.
            try {
                BillInfo bill = DbSQLite.getBillInfoByBillNo(useTableChangeBillNo, 1);
                changeTableBill = DbSQLite.getBillInfoByBillNo(useTableChangeBillNo, 1);
                //将桌位交换后的桌位赋到订单中
                bill.CardNo = firstTable.Name;
                // Here the bill is saved with updateBillInfo rather than by bill number as in the
                // group branch.
                DbSQLite.updateBillInfo(bill, true);
                //同步服务器
                billSyncOperation(bill);
                for (TablesInfo tablesInfo : combineTableList) {
                    tablesInfo.CurrentSeats = beforeTable.CurrentSeats;
                    tablesInfo.Memo = beforeTable.Memo;
                    tablesInfo.OpenDate = beforeTable.OpenDate;
                    tablesInfo.Status = beforeTable.Status;
                    // The size check is repeated for each table but gives the same answer
                    // throughout. For example, two targets 8 and 9 both get UseStatus 1 and
                    // MainTableId 8.
                    if (combineTableList.size() > 1) {
                        //需要更新成并台
                        tablesInfo.UseStatus = 1;
                        tablesInfo.MainTableId = firstTable.Id;
                    } else {
                        //单桌
                        tablesInfo.MainTableId = 0;
                        tablesInfo.UseStatus = 0;
                    }
                    DbSQLite.updateTablesInfo(tablesInfo);
                    //同步服务器
                    tableSyncOperation(tablesInfo);
                }
                //还原申请换桌的桌位信息
                DbSQLite.getBillInfoByCardNo(billList,beforeTable.Name);
                // Bills still carrying beforeTable's Name decide what happens to it. More than one
                // sets UseStatus 2 on beforeTable. Exactly one writes UseStatus 0 and syncs. None
                // frees the table with cleanTableDetail.
                if (billList.size()>0) {
                    changeTableBill = billList.get(0);
                }
                //换桌后处理打印
                outTableList.clear();
                inTableList.clear();
                // The slip lists are built the same way as in the group branch, with the old table
                // out and clones of the targets in.
                outTableList.add(beforeTable);
                for (TablesInfo tablesInfo : combineTableList) {
                    inTableList.add(tablesInfo.clone());
                }
                if (billPrinterType != 0) {
                    useTableChangePrint(changeTableBill, outTableList, inTableList, false);
                } else if (kitBillPrinterType != 0) {
                    useTableChangePrint(changeTableBill, outTableList, inTableList, true);
                }
                //判断订单里有没有并台桌位
                if (billList.size() > 1) {
                    //目前存在并台情况
                    beforeTable.UseStatus = 2;
                } else if (billList.size() == 1) {
                    beforeTable.UseStatus = 0;
                    DbSQLite.updateTablesInfo(beforeTable);
                    //同步服务器
                    tableSyncOperation(beforeTable);
                } else {
                    cleanTableDetail(beforeTable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reloads every area and status and clears the selection. It runs even when a database
        // step above threw.
        showAllTable();
    }

    /**
     * Prints one change slip on a worker thread, with isKitBill choosing between the kitchen and
     * the bill printer. The result comes back to tableChangeHandler as a success or failure code.
     */
    private void useTableChangePrint(BillInfo bill, ArrayList<TablesInfo> outTableList, ArrayList<TablesInfo> inTableList, boolean isKitBill) {
        int billType1 = 0;
        int billType2 = 0;
        // The printer settings are read from the database on each call, so a retry picks up any
        // setting changed since the screen loaded. A parse failure treats both as 0.
        try {
            billType1 = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
            billType2 = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            billType1 = 0;
            billType2 = 0;
        }
        // Copied into a final local so the print thread sees the value read in this call. The
        // thread branches on the kitchen printer type for a kitchen print, else on the bill type.
        final int billPrintType = isKitBill ? billType2 : billType1;
        // If neither printer type is set, nothing is shown or started.
        if (billType1 != 0 || billType2 != 0) {
            if (waitDialog != null) {
                waitDialog.putMessage("正在打印换桌单，请稍候...");
                waitDialog.show();
            }

            // The Printer is built on the calling thread and used by the worker thread. The wait
            // dialog text is set before showing.
            Printer prn = new Printer(mContext, isKitBill);
            Thread tableChangeThread = new Thread() {
                public void run() {
                    // The first message object is used only for the Bluetooth failure. A fresh one
                    // is obtained for the final result, because a sent message must not be sent
                    // again.
                    Message msg = tableChangeHandler.obtainMessage();
                    StringBuilder errMessage = new StringBuilder();
                    boolean printReturn = false;

                    // The printer path is chosen from billPrintType.
                    // 2 or 800 print over Bluetooth, 1 prints with no Bluetooth link, and 900 goes
                    // through NewLandPrint. Any other value leaves printReturn false, so a failure
                    // with an empty message is posted.
                    if (billPrintType == 2 || billPrintType == 800) {
                        //蓝牙未连接时先连接，最多等待约5秒
                        if (blueComm == null || blueComm.getState() == BluetoothCommunication.STATE_NONE) {
                            // connectBluetoothPrinterHandler comes from the parent activity and is
                            // called only when there is no link or its state is STATE_NONE.
                            connectBluetoothPrinterHandler();
                        }
                        // Polls every 100 ms for at most 50 rounds, about 5 seconds, and stops
                        // early once the state is STATE_CONNECTED.
                        int cont = 0;
                        while (cont < 50) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (blueComm != null && blueComm.getState() == BluetoothCommunication.STATE_CONNECTED) {
                                break;
                            }
                            cont++;
                        }
                        // A link still not in state 3 after the wait posts CONNECT_BLUETOOTH_WRONG
                        // and returns without printing. tableChangeHandler then closes the wait
                        // dialog and offers a retry of the same kind.
                        if (blueComm != null && blueComm.getState() != BluetoothCommunication.STATE_CONNECTED) {
                            msg.what = CONNECT_BLUETOOTH_WRONG;
                            msg.obj = "连接蓝牙打印机失败";
                            msg.arg1 = isKitBill ? 1 : 0;
                            tableChangeHandler.sendMessage(msg);
                            return;
                        }
                        // The printer receives the live Bluetooth link, the error buffer and
                        // tableChangeHandler.
                        printReturn = prn.printTableChangeBill(mContext, bill, outTableList, inTableList, blueComm, errMessage, tableChangeHandler, isKitBill);
                    } else if (billPrintType == 1) {
                        // Type 1 prints without a Bluetooth link, so null is passed in its place.
                        printReturn = prn.printTableChangeBill(mContext, bill, outTableList, inTableList, null, errMessage, tableChangeHandler, isKitBill);
                    } else if (billPrintType == 900) {
                        // 新大陆打印
                        printReturn = NewLandPrint(mContext, bill, outTableList, inTableList, errMessage);
                    }

                    // Failure and success each have separate bill and kitchen codes, so the
                    // handler can tell which slip to retry or follow up.
                    if (!printReturn) {
                        msg = tableChangeHandler.obtainMessage();
                        if (isKitBill) {
                            msg.what = TABLE_CHANGE_KITBILL_FAILED;
                        } else {
                            msg.what = TABLE_CHANGE_BILL_FAILED;
                        }
                        msg.obj = errMessage.toString();
                        tableChangeHandler.sendMessage(msg);
                    } else {
                        msg = tableChangeHandler.obtainMessage();
                        if (isKitBill) {
                            msg.what = TABLE_CHANGE_KITBILL_SUCCESS;
                        } else {
                            msg.what = TABLE_CHANGE_BILL_SUCCESS;
                        }
                        msg.obj = "打印成功";
                        tableChangeHandler.sendMessage(msg);
                    }
                }
            };
            tableChangeThread.start();
        }
    }

    /**
     * Runs on the main thread and receives the print thread's results. It closes the wait dialog
     * and either reports, retries or starts the kitchen slip.
     */
    @SuppressLint("HandlerLeak")
    private Handler tableChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_BLUETOOTH_WRONG:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // arg1 carries the slip kind set by the print thread, 1 for kitchen and 0 for
                    // bill, so the retry prints the same kind.
                    changeTableBillPrintFail(msg.arg1 == 1, msg.obj != null ? msg.obj.toString() : "");
                    break;
                case TABLE_CHANGE_BILL_FAILED:
                case TABLE_CHANGE_KITBILL_FAILED:  //换桌单打印失败，弹框提示
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // A null message object is treated as an empty error text, so the retry prompt
                    // still appears.
                    if (msg.obj != null) {
                        if (msg.what == TABLE_CHANGE_KITBILL_FAILED) {
                            changeTableBillPrintFail(true, msg.obj.toString());
                        } else {
                            changeTableBillPrintFail(false, msg.obj.toString());
                        }
                    } else {
                        if (msg.what == TABLE_CHANGE_KITBILL_FAILED) {
                            changeTableBillPrintFail(true, "");
                        } else {
                            changeTableBillPrintFail(false, "");
                        }
                    }
                    break;
                // When the kitchen printer type loaded at start is non-zero, the wait dialog stays
                // open and the kitchen slip is printed next with the same lists. Otherwise the
                // success toast ends the sequence.
                case TABLE_CHANGE_BILL_SUCCESS:
                    //无需打印厨单，收银小票打印成功后直接弹出提示
                    if (kitBillPrinterType == 0) {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        Toast.makeText(mContext, "换桌单打印成功", Toast.LENGTH_SHORT).show();
                    } else {
                        //收银小票和厨单均需要打印
                        useTableChangePrint(changeTableBill, outTableList, inTableList, true);
                    }
                    break;
                // The kitchen slip is the last step of the sequence, whether it followed a bill
                // slip or was printed alone.
                case TABLE_CHANGE_KITBILL_SUCCESS:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(mContext, "换桌单打印成功", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the print thread. It returns true only if printing finished without an exception,
     * and the reason for any failure goes into errMessage.
     */
    private boolean NewLandPrint(Context mContext, BillInfo bill, ArrayList<TablesInfo> outTableList, ArrayList<TablesInfo> inTableList, StringBuilder errMessage) {
        boolean isFinished = false;

        NewLandPrinter print = new NewLandPrinter(mContext);
        try {
            // If initialisation throws, the exception message is the only error text and printing
            // is not attempted.
            print.myInitPrint();
        } catch (Exception e) {
            errMessage.append(e.getMessage());
            return isFinished;
        }
        // A status text containing the paper-out marker fails without printing, and the fixed
        // message is appended.
        if (print.getStatus().contains("缺纸")) {
            errMessage.append("打印机缺纸");
        } else {
            try {
                // The current operator code is written into the bill object before printing, so
                // the slip shows who made the move.
                bill.OperatorCode = mAppcts.OperatorCode;
                print.printTableChangeBill(bill, outTableList, inTableList);
                isFinished = true;
            } catch (Exception e) {
                errMessage.append(e.getMessage());
            }
        }
        return isFinished;
    }

    //换台后小票打印操作
    private void changeTableBillPrintFail(final boolean isKitBill, String errMessage) {
        // The prompt is sized at 78% of the root width and 28% of its height. A newline is added
        // only after a non-empty message, so an empty one leaves no blank line.
        int width = (int)(activity_table.getWidth() * 0.78);
        int height = (int)(activity_table.getHeight() * 0.28);
        if (!TextUtils.isEmpty(errMessage)) {
            errMessage = errMessage + "\n";
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "换桌小票打印失败\n" + errMessage + "是否重试打印？");
        confirmDialog.show();
        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
            @Override
            public void sure() {
                // Retries with the field values changeTableBill, outTableList and inTableList, so
                // it reprints the last prepared slip of the same kind.
                useTableChangePrint(changeTableBill, outTableList, inTableList, isKitBill);
            }
        };
    }

    //清台操作
    private void cleanTableOperation(TablesInfo tablesInfo) {
        // Resets a table, or every table in its group, to free from the opened-table dialog. If
        // the group query throws, the list stays empty and nothing is reset.
        ArrayList<TablesInfo> tables = new ArrayList<>();
        //查看该桌位是否处于并桌的状态
        if (tablesInfo.MainTableId != 0) {
            //为并桌状态
            try {
                DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tables);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < tables.size(); i++) {
                cleanTableDetail(tables.get(i));
            }
        } else {
            //单桌
            cleanTableDetail(tablesInfo);
        }
        // Unlike cleanTable, this refresh keeps the current filter by calling getTablesInfo, and
        // it then reloads the counts for the current area.
        try {
            //查询桌位
            getTablesInfo();
            tablesInfoAdapter.notifyDataSetChanged();
            DbSQLite.getTableNumArray(tableNumArray, tableAreaId);
            setTableNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //查看订单详情操作
    private void checkTableBill(String billNo) {
        // Opens the bill detail without finishing, so going back returns to this screen.
        Intent intent = new Intent(TableActivity.this, BillDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BillNo", billNo);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //加菜操作
    private void addFoodOperation(String billNo, TablesInfo tablesInfo) {
        // Passes the bill number, the table Id as an int and AddFood set to true, then closes this
        // screen.
        Intent intent = new Intent(TableActivity.this, OrderDishesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BillNo", billNo);
        bundle.putInt("TableId", (int) tablesInfo.Id);
        bundle.putBoolean("AddFood", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * 检查是否结账授权
     *
     * @param flag 是否授权
     * @param billNo 订单单号
     */
    private void doSettleAccountQuery(boolean flag, final String billNo) {
        // Without the grant, a grant check dialog is shown at 84% by 36% of the root layout. Its
        // success calls this method again with true, so settling continues only after
        // authorisation.
        if (!flag) {
            int width = (int)(activity_table.getWidth() * 0.84);
            int height = (int)(activity_table.getHeight() * 0.36);
            ExtFunc.grantOperation(mContext,
                    mContext.getString(R.string.grant_title_014),
                    100.0,
                    PosEnumOperatorGrant.SettleAccounts,
                    new DialogPosGrantCheck.OnSureListener() {
                        @Override
                        public void onSure() {
                            doSettleAccountQuery(true, billNo);
                        }
                    },width,height);
        } else {
            // The activity is registered with AtyContainer before settling opens, and onDestroy
            // removes it again.
            AtyContainer.getInstance().addActivity(TableActivity.this);

            Intent instance = new Intent(TableActivity.this, SettleAccountActivity.class);
            //传递结账参数
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);  //结账类型
            bundle.putString("BillNo", billNo);  //订单单号
            instance.putExtras(bundle);
            startActivity(instance);
        }
    }

    //拼台换桌
    private void useChangeTableOperation(TablesInfo tablesInfo, String billNo) {
        // More than one bill on the table's Name blocks the move. Otherwise the snapshot and bill
        // number are saved, and status 3 selects target tables.
        ArrayList<BillInfo> bills = new ArrayList<>();
        try {
            DbSQLite.getBillInfoByCardNo(bills,tablesInfo.Name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bills.size() > 1) {
            //拼台中的桌位不允许换桌
            Toast.makeText(mContext, "拼桌中的桌位不允许换桌", Toast.LENGTH_SHORT).show();
        } else {
            // Saves the table before the mode switch, because useTableChangeOper reads beforeTable
            // when the targets are confirmed.
            saveBeforeTable(beforeTable, tablesInfo);
            useTableChangeBillNo = billNo;
            status = 3;
            showFreeTable();
            combineTableList.clear();
            showTableSel();
        }
    }

    //并台申请
    private void combineTableOperation(TablesInfo tablesInfo) {
        // More than one bill on the table's Name blocks the combine. Otherwise the opened table is
        // placed at index 0 and free tables can be added after it.
        ArrayList<BillInfo> bills = new ArrayList<>();
        try {
            DbSQLite.getBillInfoByCardNo(bills,tablesInfo.Name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bills.size() > 1) {
            //拼台中的桌位不允许并桌
            Toast.makeText(mContext, "拼桌中的桌位不允许并桌", Toast.LENGTH_SHORT).show();
        } else {
            // Setting this flag keeps index 0 from being removed in the strip and sends
            // confirmation to useTableCombineOper.
            isUseTableCombine = true;
            combineTableList.clear();
            combineTableList.add(tablesInfo);
            showTableSel();
            status = 1;
            showFreeTable();
        }
    }

    /**
     * 并台申请中状态处理
     */
    private void useTableCombineOper() {
        // Needs at least two tables, so a lone opened table is left untouched. The first table
        // gets UseStatus 1 and is written before the others copy its state.
        if (combineTableList.size() > 1) {
            TablesInfo firstTable = combineTableList.get(0);
            firstTable.UseStatus = 1;
            try {
                //先更新选中的第一个桌位数据
                DbSQLite.updateTablesInfo(firstTable);
                //同步服务器
                tableSyncOperation(firstTable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the first table already belongs to a group, the others join that group. Otherwise
            // all of them, the first included, point to the first table's Id. For example, [3, 8,
            // 9] with 3 ungrouped gives MainTableId 3 for all three.
            if (firstTable.MainTableId != 0) {
                //选中的第一张桌位已属于并台，其它桌位加入该并台
                for (int i = 1; i < combineTableList.size(); i++) {
                    combineTableList.get(i).MainTableId = firstTable.MainTableId;
                    combineTableList.get(i).Status = firstTable.Status;
                    combineTableList.get(i).OpenDate = firstTable.OpenDate;
                    combineTableList.get(i).CurrentSeats = firstTable.CurrentSeats;
                    combineTableList.get(i).Memo = firstTable.Memo;
                    combineTableList.get(i).UseStatus = firstTable.UseStatus;
                    try {
                        DbSQLite.updateTablesInfo(combineTableList.get(i));
                        //同步服务器
                        tableSyncOperation(combineTableList.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //选中的第一桌位未并台，以其为主要桌位
                for (TablesInfo tablesInfo : combineTableList) {
                    tablesInfo.MainTableId = firstTable.Id;
                    tablesInfo.Status = firstTable.Status;
                    tablesInfo.OpenDate = firstTable.OpenDate;
                    tablesInfo.CurrentSeats = firstTable.CurrentSeats;
                    tablesInfo.Memo = firstTable.Memo;
                    tablesInfo.UseStatus = firstTable.UseStatus;
                    try {
                        DbSQLite.updateTablesInfo(tablesInfo);
                        //同步服务器
                        tableSyncOperation(tablesInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 拼台确认操作
     */
    private void combineTableSure() {
        // Handles the confirm button according to mode: returning a selection to the caller,
        // applying a shared-table move, opening the selected tables, or combining with an opened
        // table.
        try {
            // In select mode no number dialog is shown. The tables are either written directly or
            // returned by name to the launching screen.
            if (isSelectTable) {
                if (isUseTableCombine) {
                    // In this path the other tables copy the first one's memo, seats, open date
                    // and status, all pointing to its Id. UseStatus is 1 when there are several
                    // tables and 0 for a single one.
                    if (combineTableList.size() > 0) {
                        TablesInfo tableUse = combineTableList.get(0);
                        for (TablesInfo tablesInfo : combineTableList) {
                            if (combineTableList.size() > 1) {
                                tablesInfo.UseStatus = 1;
                            } else {
                                tablesInfo.UseStatus = 0;
                            }
                            tablesInfo.Memo = tableUse.Memo;
                            tablesInfo.CurrentSeats = tableUse.CurrentSeats;
                            tablesInfo.MainTableId = tableUse.Id;
                            tablesInfo.OpenDate = tableUse.OpenDate;
                            tablesInfo.Status = tableUse.Status;
                            try {
                                DbSQLite.updateTablesInfo(tablesInfo);
                                //同步服务器
                                tableSyncOperation(tablesInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        isUseTableCombine = false;
                    }
                } else {
                    // Joins the names with commas and no trailing comma, for example "A1,A2",
                    // which is the format getData splits.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < combineTableList.size(); i++) {
                        stringBuilder.append(combineTableList.get(i).Name);
                        if (i + 1 != combineTableList.size()) {
                            stringBuilder.append(",");
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("TableName", stringBuilder.toString()); //传递参数
                    intent.putExtra("CancelChangeTable", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // Status 3 applies the move, then clears the selection and returns to mode 0 with
                // the tab bar visible.
                if (status == 3) {
                    useTableChangeOper();
                    combineTableList.clear();
                    status = 0;
                    showTableStateSel();
                } else {
                    // A plain combine with nothing selected just resets the view. Otherwise the
                    // seat number dialog opens for all selected tables.
                    if (!isUseTableCombine) {
                        if (combineTableList.size() == 0) {
                            showAllTable();
                            showTableStateSel();
                            status = 0;
                        } else {
                            tableNumInputDialog = new TableNumInputDialog(this, combineTableList);
                            tableNumInputDialog.show();
                            // Cleared before the listener is installed. Dismissing the dialog
                            // without open or openAndDish therefore resets the mode and the
                            // selection.
                            hasOperation = false;
                            selectNumOper(combineTableList);
                            tableNumInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (!hasOperation) {
                                        status = 0;
                                        combineTableList.clear();
                                        showAllTable();
                                        showTableStateSel();
                                    }
                                }
                            });
                        }
                    } else {
                        // The flag is cleared first, so the strip's index-0 guard stops applying
                        // once the combine is written.
                        isUseTableCombine = false;
                        useTableCombineOper();
                        showAllTable();
                        showTableStateSel();
                        status = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by the number dialog callbacks and read by its dismiss listener to tell a completed
     * choice from a plain dismiss.
     */
    boolean hasOperation = false;

    //获取所有的桌位区域数据
    private void getTableAreas() {
        // Runs on the loading thread. The list is cleared first, so a failed query leaves no areas
        // rather than stale ones.
        tableAreasList.clear();
        try {
            //从数据库中获取所有的桌位区域数据
            DbSQLite.getTableAreas(tableAreasList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示所有的桌位区域
    private void showTableAreas() {
        // One tab is built per area, and the first area is highlighted if any exists. With no
        // areas the container stays empty.
        layout_table_area.removeAllViews();
        for (TableAreas tableAreas : tableAreasList) {
            //添加区域控件到区域容器中
            View v = initTableAreas(tableAreas);
            layout_table_area.addView(v);
        }
        if (tableAreasList.size() > 0) {
            showTablesByTableAreaId(tableAreasList.get(0).Id);
        }
    }

    //初始化区域控件
    private View initTableAreas(final TableAreas tableAreas) {
        // Keeps the tab's TextView on the area object, so the highlight loops can recolour it
        // later. The area Id is stored as the view tag.
        View v = LayoutInflater.from(this).inflate(R.layout.item_table_areas, null);
        RelativeLayout rl_table_area_name = (RelativeLayout) v.findViewById(R.id.rl_table_area_name);
        TextView tv_table_area_name = (TextView) v.findViewById(R.id.tv_table_area_name);
        v.setTag(tableAreas.Id);
        tv_table_area_name.setText(tableAreas.Name);
        tv_table_area_name.setTag(tableAreas.Id);
        tableAreas.tvName = tv_table_area_name;
        rl_table_area_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The click reads the Id back from the tag, sets the field filter, and only
                    // then calls showTablesByTableAreaId. An Id of 0 is ignored.
                    tableAreaId = Long.parseLong(v.getTag().toString());
                    if (tableAreaId != 0) {
                        showTablesByTableAreaId(tableAreaId);
                        DbSQLite.getTableNumArray(tableNumArray, tableAreaId);
                        setTableNum();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowAlertMessage.ShowAlertDialog(TableActivity.this, e.getMessage());
                }
            }
        });
        return v;
    }

    //根据区域id显示区域下桌位
    private void showTablesByTableAreaId(long tableAreaId) {
        // The parameter hides the field of the same name, so it only picks which tab is
        // highlighted. getTablesInfo filters by the field, which callers set beforehand as the
        // area click does.
        Log.i("TableActivity", "---showItemsByTableAreasId---");
        for (TableAreas tableAreas : tableAreasList) {
            if (tableAreas.Select) {
                tableAreas.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
                tableAreas.Select = false;
            }
            if (tableAreaId == tableAreas.Id) {
                tableAreas.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                tableAreas.Select = true;
            }
        }
        //获取该区域下的桌位
        getTablesInfo();
    }

    //设置桌位状态下的桌位数量-从左到右，从1到5
    public void setTableNum(){
        //空闲桌位
        tv_free_number.setText(String.valueOf(tableNumArray[0]));
        //使用中桌位
        tv_use_number.setText(String.valueOf(tableNumArray[1]));
        //全部桌位
        tv_all_number.setText(String.valueOf(tableNumArray[2]));
        //已开台桌位
        tv_open_number.setText(String.valueOf(tableNumArray[3]));
        //待清台桌位
        tv_wait_clean_number.setText(String.valueOf(tableNumArray[4]));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to the StatService analytics library.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
	    // Mode 1 and mode 2 allow only the free tab, and the other tabs raise a toast. Back closes
	    // any open dialog first, guarded against fast double clicks.
	    switch (v.getId()) {
            case R.id.ll_back:
                if(!ButtonUtil.isFastDoubleClick()){
                    if(tableFreeOperationDialog != null && tableFreeOperationDialog.isShowing()){
                        tableFreeOperationDialog.dismiss();
                    }
                    if(tableNumInputDialog != null && tableNumInputDialog.isShowing()){
                        tableNumInputDialog.dismiss();
                    }
                    if(hadOpenTableDialog != null && hadOpenTableDialog.isShowing()){
                        hadOpenTableDialog.dismiss();
                    }
                    // In select mode, back goes through cancelChangeTable so the caller receives
                    // CancelChangeTable. Otherwise the screen just closes.
                    if(isSelectTable){
                        //返回上一页面
                        cancelChangeTable();
                    }else{
                        finish();
                    }
                }
                break;
            case R.id.rl_cancel:
                cancelChangeTable();
                break;
            case R.id.rl_table_all:
                if(status == 1){
                    Toast.makeText(mContext, "并桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else if(status == 2){
                    Toast.makeText(mContext, "换桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else{
                    setTableFreeUnSel();
                    setTableUseUnSel();
                    setTableAllSel();
                    setTableOpenUnSel();
                    setTableCleanUnSel();
                    // Each tab sets the pair of filter values listed at tableStatus and then
                    // reloads through getTablesInfo, keeping the current area.
                    tableStatus = -1;
                    hasOpenDate = false;
                    getTablesInfo();
                }
                break;
            case R.id.rl_table_free:
                setTableFreeSel();
                setTableUseUnSel();
                setTableAllUnSel();
                setTableOpenUnSel();
                setTableCleanUnSel();
                tableStatus = 0;
                hasOpenDate = false;
                getTablesInfo();
                break;
            case R.id.rl_table_had_open:
                if(status == 1){
                    Toast.makeText(mContext, "并桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else if(status == 2){
                    Toast.makeText(mContext, "换桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else{
                    setTableFreeUnSel();
                    setTableUseUnSel();
                    setTableAllUnSel();
                    setTableOpenSel();
                    setTableCleanUnSel();
                    tableStatus = 1;
                    hasOpenDate = false;
                    getTablesInfo();
                }
                break;
            case R.id.rl_table_use:
                if(status == 1){
                    Toast.makeText(mContext, "并桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else if(status == 2){
                    Toast.makeText(mContext, "换桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else{
                    setTableFreeUnSel();
                    setTableUseSel();
                    setTableAllUnSel();
                    setTableOpenUnSel();
                    setTableCleanUnSel();
                    tableStatus = 1;
                    hasOpenDate = true;
                    getTablesInfo();
                }
                break;
            case R.id.rl_table_wait_clean:
                if(status == 1){
                    Toast.makeText(mContext, "并桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else if(status == 2){
                    Toast.makeText(mContext, "换桌的情况下只能选择空闲", Toast.LENGTH_SHORT).show();
                }else{
                    setTableFreeUnSel();
                    setTableUseUnSel();
                    setTableAllUnSel();
                    setTableOpenUnSel();
                    setTableCleanSel();
                    tableStatus = 2;
                    hasOpenDate = true;
                    getTablesInfo();
                }
                break;
            case R.id.tv_cancel_change_table:
                // Ending a move by the cancel text hides the move bar, shows all tables and clears
                // beforeTable's fields, so its Id reads 0 afterwards.
                rl_table_change.setVisibility(View.GONE);
                status = 0;
                showAllTable();
                showTableStateSel();
                //重置换桌前的参数
                beforeTable.Id = 0;
                beforeTable.CurrentSeats = 0;
                beforeTable.MainTableId = 0;
                beforeTable.UseStatus = 0;
                beforeTable.Memo = "";
                beforeTable.Status = 0;
                beforeTable.OpenDate = "";
                beforeTable.AreaId = 0;
                beforeTable.Name = "";
                break;
            // The same confirm button serves every mode, and combineTableSure chooses the action.
            case R.id.tv_sure:
                //确定操作
                combineTableSure();
                break;
            default:
                break;
        }
    }

    /**
     * Three layouts switch here: the state tabs with the bottom text, and the selection strip.
     * Exactly one group is visible after each of these helpers, except hideTableStateSel, which
     * hides both.
     */
    private void showTableStateSel() {
        tv_bottom.setVisibility(View.VISIBLE);
        ll_table_state_sel.setVisibility(View.VISIBLE);
        ll_table_select.setVisibility(View.GONE);
    }

    private void hideTableStateSel() {
        tv_bottom.setVisibility(View.GONE);
        ll_table_state_sel.setVisibility(View.GONE);
        ll_table_select.setVisibility(View.GONE);
    }

    /**
     * Redraws the strip as well, because callers often change combineTableList just before showing
     * it.
     */
    private void showTableSel() {
        tv_bottom.setVisibility(View.GONE);
        ll_table_state_sel.setVisibility(View.GONE);
        ll_table_select.setVisibility(View.VISIBLE);
        tableSelectAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps tableAreaId, so selection modes show the free tables of the current area.
     */
    private void showFreeTable() {
        setTableFreeSel();
        setTableUseUnSel();
        setTableAllUnSel();
        setTableOpenUnSel();
        setTableCleanUnSel();
        tableStatus = 0;
        hasOpenDate = false;
        getTablesInfo();
    }

    //显示全部桌位
    private void showAllTable() {
        // Resets the area to -1 and unhighlights the area tabs. It also empties combineTableList,
        // so any selection is dropped.
        setTableFreeUnSel();
        setTableUseUnSel();
        setTableAllSel();
        setTableOpenUnSel();
        setTableCleanUnSel();
        tableStatus = -1;
        tableAreaId = -1;
        for (TableAreas tableAreas : tableAreasList) {
            if (tableAreas.Select) {
                tableAreas.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
                tableAreas.Select = false;
            }
            if (tableAreaId == tableAreas.Id) {
                tableAreas.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
                tableAreas.Select = true;
            }
        }
        hasOpenDate = false;
        combineTableList.clear();
        getTablesInfo();
        try {
            DbSQLite.getTableNumArray(tableNumArray, tableAreaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTableNum();
    }

    /**
     * 显示开台弹框
     * @param tablesInfo 桌位
     */
    private void showFreeWindow(TablesInfo tablesInfo) {
        // Open wraps the table in a one-item list for the number dialog. Combine enters mode 1
        // with this table first and marks it selected in the grid.
        tableFreeOperationDialog = new TableFreeOperationDialog(this, tablesInfo);
        tableFreeOperationDialog.show();
        tableFreeOperationDialog.tableFreeListener = new TableFreeOperationDialog.TableFreeListener() {
            //开台操作
            @Override
            public void openTable() {
                final ArrayList<TablesInfo> tablesInfo2 = new ArrayList<>();
                tablesInfo2.add(tablesInfo);
                tableNumInputDialog = new TableNumInputDialog(TableActivity.this, tablesInfo2);
                tableNumInputDialog.show();
                selectNumOper(tablesInfo2);
            }

            //并台操作
            @Override
            public void combineTable() {
                // The table is added before showFreeTable reloads, so getTablesInfo marks it
                // selected.
                status = 1;
                combineTableList.add(tablesInfo);
                showTableSel();
                tableSelectAdapter.notifyDataSetChanged();
                showFreeTable();
                for (TablesInfo tables : tablesInfoList) {
                    if (tables.Id == tablesInfo.Id) {
                        tables.isSelect = true;
                    }
                }
            }
        };
    }

    /**
     * 同步服务器
     *
     * @param tablesInfo
     */
    private void tableSyncOperation(TablesInfo tablesInfo) {
        //先判断是否为服务器模式
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            // Syncing happens only when CashierMode is "1". Results go to handler, where only
            // GET_MESSAGE_SUCCESS has its own case.
            LocalServiceData.updateTable(tablesInfo, handler);
        }
    }

    /**
     * Uploads the bill as an UPDATE under the same CashierMode "1" rule as the table sync.
     */
    private void billSyncOperation(BillInfo bill) {
        //先判断是否为服务器模式
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            //订单上传
            LocalServiceData.updateOrder(bill, PosEnumOperType.UPDATE, handler);
        }
    }

    //手机返回键操作
    @Override
    public void onBackPressed() {
        // Back is handled in order: the number dialog, the free-table dialog, the opened-table
        // dialog, then the move confirmation, the selection strip, and finally the default close.
        if (tableNumInputDialog != null && tableNumInputDialog.isShowing()) {
            //输入人数框的取消操作
            tableNumInputDialog.dismiss();
            if (combineTableList.size() > 0) {
                combineTableList.clear();
            }
            status = 0;
        } else if (tableFreeOperationDialog != null && tableFreeOperationDialog.isShowing()) {
            tableFreeOperationDialog.dismiss();
            status = 0;
        } else if (hadOpenTableDialog != null && hadOpenTableDialog.isShowing()) {
            // Dismissing the opened-table dialog leaves status unchanged, unlike the two branches
            // above.
            hadOpenTableDialog.dismiss();
        } else if (status == 2) {
            //换桌取消操作
            int width = (int)(activity_table.getWidth() * 0.78);
            // Cancelling a move asks first. The confirm dialog is sized at 78% of the root width
            // and 30% of its height, and confirming resets the mode and beforeTable.
            int height = (int)(activity_table.getHeight() * 0.3);
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "是否取消换桌？");
            confirmDialog.show();
            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                @Override
                public void sure() {
                    rl_table_change.setVisibility(View.GONE);
                    status = 0;
                    showAllTable();
                    showTableStateSel();
                    //重置换桌前的参数
                    beforeTable.Id = 0;
                    beforeTable.CurrentSeats = 0;
                    beforeTable.MainTableId = 0;
                    beforeTable.UseStatus = 0;
                    beforeTable.Memo = "";
                    beforeTable.Status = 0;
                    beforeTable.OpenDate = "";
                    beforeTable.AreaId = 0;
                    beforeTable.Name = "";
                }
            };
        } else {
            // A visible selection strip means a selection mode is active. Back then either returns
            // to the caller or clears the selection, instead of closing the screen.
            if (ll_table_select.getVisibility() == View.VISIBLE) {
                if (isSelectTable) {
                    cancelChangeTable();
                } else {
                    showTableStateSel();
                    showAllTable();
                    status = 0;
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Refreshes only after the grid adapter exists, so a broadcast that arrives during loading is
     * ignored.
     */
    public BroadcastReceiver updateTableReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("get_table_finish".equals(action)) {
                //桌位数据更新
                Log.d("TableActivity", "接收GetTableFinish广播");
                if (tablesInfoAdapter != null) {
                    getTablesInfo();
                }
            }
        }
    };

    /**
     * 获取桌位信息
     */
    private void getTablesInfo() {
        // Refills the shared list with the current filter, then in modes 1 and 3 marks each table
        // still in combineTableList, because the fresh entries come without selection flags.
        tablesInfoList.clear();
        try {
            DbSQLite.queryTablesByAreaAndStatus(tableStatus, tableAreaId, tablesInfoList, hasOpenDate);
            if (status == 1 || status == 3) {
                for (TablesInfo tablesInfo : combineTableList) {
                    for (TablesInfo tables : tablesInfoList) {
                        if (tablesInfo.Id == tables.Id) {
                            tables.isSelect = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the query throws, so the grid redraws with whatever the list now holds.
        tablesInfoAdapter.notifyDataSetChanged();
    }

    //设置空闲桌位显示状态
    private void setTableFreeSel() {
        // Orange marks the active tab on its label, count and bracket, and the icon switches to
        // the selected drawable.
        tv_free.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_free_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_free_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        iv_free.setBackgroundResource(R.drawable.table_free_sel);
    }

    //设置空闲桌位未显示状态
    private void setTableFreeUnSel() {
        // The unselected colour is applied to the same three texts, and the icon switches to the
        // unselected drawable.
        tv_free.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_free_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_free_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        iv_free.setBackgroundResource(R.drawable.table_free_unsel);
    }

    //设置使用中桌位显示状态
    private void setTableUseSel() {
        tv_use.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_use_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_use_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        iv_use.setBackgroundResource(R.drawable.table_use_sel);
    }

    //设置使用中桌位未显示状态
    private void setTableUseUnSel() {
        tv_use.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_use_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_use_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        iv_use.setBackgroundResource(R.drawable.table_use_unsel);
    }

    //设置所有桌位显示状态
    private void setTableAllSel() {
        // The All tab changes its icon only when selected. The matching unselect below recolours
        // the texts alone.
        tv_all.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_all_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_all_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        iv_all.setBackgroundResource(R.drawable.table_all_sel);
    }

    //设置所有桌位未显示状态
    private void setTableAllUnSel() {
        tv_all.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_all_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_all_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
    }

    //设置已开台桌位显示状态
    private void setTableOpenSel() {
        // The opened tab follows the same pattern, with its own drawables.
        tv_had_open.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_open_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_open_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        iv_had_open.setBackgroundResource(R.drawable.table_had_open_sel);
    }

    //设置已开台桌位未显示状态
    private void setTableOpenUnSel() {
        tv_had_open.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_open_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_open_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        iv_had_open.setBackgroundResource(R.drawable.table_had_open_unsel);
    }

    //设置待清台桌位显示状态
    private void setTableCleanSel() {
        // The waiting-to-clean tab follows the same pattern, and showing it is also reached from
        // searchTable for status 2 tables.
        tv_wait_clean.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_wait_clean_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        tv_clean_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorOrange));
        iv_wait_clean.setBackgroundResource(R.drawable.table_clean_sel);
    }

    //设置待清台桌位未显示状态
    private void setTableCleanUnSel() {
        tv_wait_clean.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_wait_clean_number.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        tv_clean_bracket.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        iv_wait_clean.setBackgroundResource(R.drawable.table_clean_unsel);
    }
}
