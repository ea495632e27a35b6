/*
 * Loads one stored bill, chosen by the "BillNo" extra, and lets the operator view and edit it:
 * discount or give away items, add or remove quantity, change tables, guest count, member and
 * remark, print kitchen, pre-settle and table-change slips, delete the whole bill, or go to
 * settlement. Each edit changes the in-memory saleFlowList and billInfo, writes them through
 * DbSQLite, recomputes totals with calculateMoney or refreshMoney, and calls updateBillDataSync,
 * which only sends when the "CashierMode" parameter is "1". Print jobs and the refund upload run
 * on worker threads. Their results come back as message codes to handler, tableChangeHandler or
 * mHandler, which dismiss waitDialog and may start the next print or delete the bill.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.BillDetailAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.SheetOperationUtil;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import java.util.HashMap;
import java.util.Map;
import android.content.Intent;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.FoodEditDialog;
import com.taltetro.cloud.pos.dialog.SendQtyDialog;
import com.taltetro.cloud.pos.dialog.WeightFoodOperDialog;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import java.util.Iterator;
import com.taltetro.cloud.pos.dialog.RefundInputDialog;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.util.HttpHelper;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.DialogInterface;
import android.view.MotionEvent;
import com.taltetro.cloud.pos.dialog.SelectDialog;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.UIUtils;
import android.util.Log;
import com.taltetro.cloud.pos.dialog.CustomerNumDialog;
import com.taltetro.cloud.pos.print.NewLandPrinter;

/**
 * The print helpers used here (blueComm, initBluePrint, connectBluetoothPrinterHandler) come from
 * BluetoothPrintActivity, as do showMessageDialog and setListViewHeightBaseOnChildren. Every
 * list-changing path calls setListViewHeightBaseOnChildren after notifying the adapter, so the
 * list is resized to fit its rows.
 */
public class BillDetailActivity extends BluetoothPrintActivity implements
		View.OnClickListener {

	/**
	 * Refers to this activity instance, so dialogs, printers and string lookups created here all
	 * use the activity context.
	 */
	private Context mContext = BillDetailActivity.this;// Context
	/**
	 * Assigned in initView; its PosGrant bits and DiscountLimit decide whether a give-away or
	 * settlement needs extra authorization.
	 */
	private ApplicationExt mAppcts;// Application
	/**
	 * Supplies the AppName, PKV, tenant code and session key that commitRefundData puts into the
	 * refund upload request.
	 */
	private CloudUtil mUtil;

	/**
	 * Shows saleFlowList through billItemAdapter, so rows appear in the order of that list,
	 * including package detail and premium rows.
	 */
	private ListView lv_bill;// Bill item list, equivalent to the shopping cart
	private TextView tv_back; //Return button 
	private TextView tv_bill_no;// Bill number
	private TextView tv_time;// Order time
	private TextView tv_operator_code;// Operator code
	private TextView tv_table_no;// Table number
	/**
	 * Holds the guest count; doTableStateChange parses this text with Integer.parseInt as the new
	 * tables' seats, so it must be empty or an integer.
	 */
	private TextView tv_people_counting;
	/**
	 * Written by calculateMoney and refreshMoney with the charged total, trailing zeros cut by
	 * ExtFunc.CutLastZero.
	 */
	private TextView tv_money_sum;
	private TextView tv_member_type;// membership type
	private TextView tv_member_no; // member number

	private LinearLayout ll_table;// Table layout
	private LinearLayout ll_people;// Number of guests layout
	private LinearLayout ll_member;// Member layout
	private LinearLayout ll_member_info;// Membership layout
	private LinearLayout ll_remark;// Remark layout
	private LinearLayout ll_more;// Layout for more operations
	private LinearLayout activity_bill_detail;// Bill details page

	private BillDetailAdapter billItemAdapter;// Bill item adapter
	/**
	 * Created in initData; the handlers dismiss it when a print or member update ends, so it must
	 * exist before any of those messages arrive.
	 */
	private WaitDialog waitDialog;

	/**
	 * Built in onCreate with memberQueryHandler, so the member lookup started in initData reports
	 * its result there.
	 */
	private SheetOperationUtil util;

	private TextView tv_table_type;// Table type
	private TextView tv_member_discount_value;// Membership discount
	private TextView tv_remark_content;// Remark content
	/**
	 * Shows the discount, which is the sum of original prices minus the charged total.
	 */
	private TextView tv_money_dec;// Discount amount
	private RelativeLayout rl_pre_settle;
	private RelativeLayout rl_add_food;
	private RelativeLayout rl_settle_account;

	/**
	 * Parsed from the MemberActivity result (request 102); 0 means the member is removed from the
	 * bill.
	 */
	private long memberId;

	/**
	 * onActivityResult switches on the literal values 99 to 103, which equal these request codes,
	 * so a change to one of these constants must also change the matching case there.
	 */
	private final int REMARK_REQUEST_CODE = 99;// Remark request code
	private final int TABLE_SELECT_CODE= 100;// Table selection request code
	private final int CHANGE_PRICE_CODE= 101;// Change the price code
	private final int MEMBER_SELECT_CODE= 102;//Member selection request code
	private final int SETTLE_ACCOUNT_CODE= 103;//Settlement request code
	
	// Handler message codes
	private final int SALEFLOW_UPDATE_FINISH = 2000;// Bill items update finished
	private final int SALEFLOW_UPDATING = 1999;// Bill items updating
	private final int SALEFLOW_NUM_ERROR = 1997;// Dishes quantity error
	private final int PRINT_BILL_SUCCESS = 1000;// Printing bill succeeded
	private final int PRINT_BILL_FAILURE = 999;// Failure to print bill
	private final int PRINT_KIT_BILL_SUCCESS = 998;// Kitchen bill printed
	private final int PRINT_KIT_BILL_FAILURE = 997;// Failure to print kitchen bill
	private final int PRINT_KIT_TOTAL_BILL_SUCCESS = 996;// Total kitchen bill printed
	private final int PRINT_KIT_TOTAL_BILL_FAILURE = 995;// Failed to print total kitchen bill
	private final int PRINT_EDIT_KIT_BILL_SUCCESS = 994;// Edited kitchen bill printed
	private final int PRINT_EDIT_KIT_BILL_FAILURE = 993;// Failure to print edited kitchen bill
	private final int PRINT_EDIT_KIT_TOTAL_BILL_SUCCESS = 992;// Edited total kitchen bill printed
	private final int PRINT_EDIT_KIT_TOTAL_BILL_FAILURE = 991;// Failure to print edited total kitchen bill
	private final int CONNECT_BLUETOOTH_WRONG = 990;// Error in connection with Bluetooth printer
	private final int TABLE_CHANGE_BILL_FAILED = 989;// Table change bill printing failed
	private final int TABLE_CHANGE_BILL_SUCCESS = 988;// Table change bill printed
	private final int TABLE_CHANGE_KITBILL_FAILED = 987;// Table change kitchen bill printing failed
	private final int TABLE_CHANGE_KITBILL_SUCCESS = 986;// Table change kitchen bill printed

	/**
	 * The bill's rows as loaded from the database. Rows with packageType "1" are package heads
	 * whose details share their flag; "2" rows are those details; "3" rows are table premiums.
	 * Adapter, totals and every edit share this one list.
	 */
	private ArrayList<SaleFlow> saleFlowList = new ArrayList<SaleFlow>();// Menu
	/**
	 * Clones of rows for billPrint; after a kitchen print succeeds, rows in saleFlowList that
	 * match these copies are marked printed.
	 */
	private ArrayList<SaleFlow> printSaleList = new ArrayList<SaleFlow>();

	private String billNo = "";// Bill number
	/**
	 * Loaded in initData and reloaded by refreshBill; almost every method reads it without a null
	 * check, so a missing bill number leaves the screen unusable.
	 */
	private BillInfo billInfo;// Bill actually operated on this interface
	/**
	 * Tables the bill occupies: all tables of a merged group, or the single table.
	 * doTableStateChange replaces its contents with the new selection.
	 */
	ArrayList<TablesInfo> tablesList = new ArrayList<TablesInfo>();// Tables of the bill

	/**
	 * Tables picked in TableActivity; case 100 of onActivityResult fills it, uses it, then clears
	 * it.
	 */
	private ArrayList<TablesInfo> afterTableList = new ArrayList<TablesInfo>();// Tables after the table change
	/**
	 * Table found by the bill's card number in initData; deleteBill updates its seats and status
	 * when several bills share it.
	 */
	private TablesInfo beforeTable = new TablesInfo();// Table before the table change
	/**
	 * Every bill with the same card number, filled only for an unmerged table bill. More than one
	 * entry blocks table changes, and its size decides the table state in deleteBill.
	 */
	private ArrayList<BillInfo> billList = new ArrayList<BillInfo>();

	/**
	 * Set only by calculateMoney; addPremiums reads it for percentage premiums, so it holds the
	 * total from the last calculateMoney call.
	 */
	private double sumMoney = 0;// Total amount of the bill

	/**
	 * Reset and summed by both calculateMoney and refreshMoney; the displayed discount is this
	 * minus the charged total.
	 */
	private double allOriginalPrice = 0; // All menu prices
	/**
	 * Set true when the kitchen reprint is confirmed in printFailure, so the dismiss listener does
	 * not delete the bill on a whole-bill return.
	 */
	boolean flag2 = false;
	/**
	 * Set true when the retry is chosen in editPrintFailure; if still false on dismiss,
	 * printSaleFlow is cleared so the failed items are not printed with the next edit.
	 */
	boolean flag = false;
	//会员信息账单
	private BillInfo memberBillInfo = new BillInfo();

	//账单打印 已确认的saleFlow
	private ArrayList<SaleFlow> printSaleFlow = new ArrayList<SaleFlow>();
	//账单打印
	private BillInfo printBillInfo = new BillInfo();

	/**
	 * Read from "BillPrinterType"; 0 means no bill printer. The print code takes 2 and 800 through
	 * the Bluetooth connection, 1 through Printer without one, and 900 through NewLandPrinter.
	 */
	private int billPrintType; // Bill printing type
	/**
	 * Read from "KitBillPrinterType"; any nonzero value makes each quantity change collect rows
	 * with backPrintSaleFlow and print a kitchen slip afterwards.
	 */
	private int kitBillPrintType; // Kitchen bill printing type; 0 means none
	/**
	 * Passed to printBill by billPrint; the kitchen-reprint and whole-bill-return actions set it
	 * true, and pre-settle sets it false.
	 */
	private boolean isKitBill = false;
	/**
	 * Once true, the kitchen print result, or the refusal to retry a failed one, ends in
	 * deleteBill.
	 */
	private boolean isAllBillReturn = false; //Whether all the dishes are returned
	/**
	 * Rows collected by backRefundSaleFlow while items are removed; commitRefundData sends and
	 * then clears them.
	 */
	private ArrayList<SaleFlow> refundSaleList = new ArrayList<SaleFlow>(); //Returning dishes

	/**
	 * The row last tapped in the list. Every popup action (discount, give-away, add, remove) and
	 * the discount result in onActivityResult act on this object, which is the same instance
	 * stored in saleFlowList.
	 */
	SaleFlow saleFlow = new SaleFlow();

	/**
	 * The "SendNum" extra from ChangePriceActivity; a value above 0 turns the discount result into
	 * a give-away of that quantity.
	 */
	private double sendNum = 0.0;
	//特价商品类型
	private final int PromotionToofer = PosEnumDiscountType.
			PromotionsToofer.getValue();
	/**
	 * PromotionToofer and PromotionEvenHalf hold the enum values compared with a promotion's
	 * parsed ModeType and with a row's DiscountType.
	 */
	private final int PromotionEvenHalf = PosEnumDiscountType.PromotionsEvenHalfPrice.getValue();
	/**
	 * Filled by util.getMemberInfo at start-up, or by queryMemberById on a member change;
	 * checkMemberInfo and selectMember copy it to the bill and to the local member table.
	 */
	private MemberInfo memberInfo = new MemberInfo();//Membership information
	/**
	 * Set by selectTable when the bill already had tables; the table result then clears existing
	 * premium rows before adding those of the new table.
	 */
	private boolean hasPremiumItems = false;
	/**
	 * Tables taken out on a table change
	 */
	private ArrayList<TablesInfo> outTableList = new ArrayList<TablesInfo>();
	/**
	 * Tables put in on a table change
	 */
	private ArrayList<TablesInfo> inTableList = new ArrayList<TablesInfo>();

	/**
	 * Receives the callbacks of LocalServiceData.updateOrder; it handles no message code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler synchronizeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles member repricing and refund-upload results on the main thread; 1001 and 1002 show
	 * the text carried in msg.obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001:
			case 1002:
				try {
					showMessageDialog(msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SALEFLOW_UPDATING:
				waitDialog.putMessage("正在更新会员信息，请稍候...");
				waitDialog.show();
				break;
			// Final step of updateSaleMoney: totals are recomputed and saved, the list resized,
			// the member bar and memberBillInfo refreshed, then the bill synced.
			case SALEFLOW_UPDATE_FINISH:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				calculateMoney();
				billInfo.SaleMoney = sumMoney;
				try {
					DbSQLite.updateBillInfo(billInfo, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				billItemAdapter.notifyDataSetChanged();
				setListViewHeightBaseOnChildren(lv_bill);
				showMemberInfo();
				updateBillDataSync();
				break;
			// Sent by updateSaleMoney when the bill has no rows to reprice.
			case SALEFLOW_NUM_ERROR: //The number of dishes is wrong.
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				showMessageDialog("菜品数据错误");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Receives the kitchen and pre-settle print results sent by billPrint, kitBillPrint and
	 * preSettlePrint, and decides what follows each one.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PRINT_BILL_FAILURE:// Failure to print bill
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				if (msg.obj != null) {
					billPrintFailure(msg.obj.toString());
				} else{
					billPrintFailure("");
				}
				break;

			// After the slip for edited items prints, "TotalKitPrinter" set to "Y" prints the same
			// items again as a total kitchen slip; otherwise the collected items are cleared so
			// the next edit starts empty.
			case PRINT_EDIT_KIT_BILL_SUCCESS://Edited kitchen bill printed
				String isTotalKitPrint2 = DbSQLite.GetSysParam(
						"TotalKitPrinter", "N");
				if ("Y".equals(isTotalKitPrint2)) {
					kitBillPrint(printBillInfo, printSaleFlow, true);
				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					Toast.makeText(mContext, "已厨打", 0).show();
					printSaleFlow.clear();
				}
				break;
			case PRINT_EDIT_KIT_BILL_FAILURE://Edited kitchen bill print failure
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// Retry or discard is decided in editPrintFailure; msg.obj always carries text
				// here because kitBillPrint sets it on every message.
				editPrintFailure(false, msg.obj.toString());
				break;
			case PRINT_EDIT_KIT_TOTAL_BILL_SUCCESS://Edited total kitchen bill printed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(mContext, "已厨打", 0).show();
				printSaleFlow.clear();
				break;
			case PRINT_EDIT_KIT_TOTAL_BILL_FAILURE://Edited total kitchen bill print failure
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				editPrintFailure(true, msg.obj.toString());
				break;
			case PRINT_BILL_SUCCESS://Printing bill successfully
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(mContext, "打印成功", 0).show();
				break;
			case PRINT_KIT_BILL_FAILURE://Kitchen bill print failed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				printFailure(false, msg.obj.toString());
				break;

			// A printed copy matches a row when Id, flag and DiscountType are equal; the inner
			// break stops at the first match, so each row is marked once.
			case PRINT_KIT_BILL_SUCCESS://Kitchen bill printed
				String isTotalKitPrint = DbSQLite.GetSysParam("TotalKitPrinter",
						"N");
				for (SaleFlow saleFlow2 : saleFlowList) {
						for (SaleFlow saleFlow : printSaleList) {
							if(saleFlow.Id == saleFlow2.Id&&saleFlow.flag==saleFlow2.flag&&saleFlow.DiscountType.getValue()==saleFlow2.DiscountType.getValue()){
								saleFlow2.isPrint = "1";//Already printed
								break;
							}
						}
				}
				// With total kitchen printing on, every row is cloned and printed as the total
				// slip; that print's success or failure then handles the whole-bill deletion.
				if ("Y".equals(isTotalKitPrint)) {
					 printSaleList.clear();
					 for (SaleFlow saleFlow2 : saleFlowList) {
						 printSaleList.add(saleFlow2.clone());
					}
					billPrint(true);

				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					Toast.makeText(mContext, "打印成功", 0).show();
					// A whole-bill return waits for its kitchen slip before deleting the bill,
					// because deleteBill closes the screen.
					if (isAllBillReturn) {
						deleteBill();
					}
				}

				break;

			case PRINT_KIT_TOTAL_BILL_FAILURE://Total kitchen bill print failed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				printFailure(true, msg.obj.toString());
				break;
			case PRINT_KIT_TOTAL_BILL_SUCCESS://Total kitchen bill printed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(mContext, "打印成功", 0).show();
				if (isAllBillReturn) {
					deleteBill();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Receives the table-change slip results sent by tableChangePrint.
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
				// arg1 is 1 when the failed slip was for the kitchen printer, so the retry goes
				// back to the same printer.
				changeTableBillPrintFail(msg.arg1 == 1, msg.obj != null ? msg.obj.toString() : "");
				break;
			case TABLE_CHANGE_KITBILL_FAILED://Table change kitchen bill printing failed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				if (msg.obj != null) {
				 changeTableBillPrintFail(true, msg.obj.toString());
				} else {
					changeTableBillPrintFail(true, "");
				}
				break;
			case TABLE_CHANGE_KITBILL_SUCCESS://Table change kitchen bill printed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(mContext, "换桌单打印成功", 0).show();
				
				break;
			case TABLE_CHANGE_BILL_FAILED://Table change bill printing failed
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				if (msg.obj != null) {
					 changeTableBillPrintFail(false, msg.obj.toString());
				} else {
					changeTableBillPrintFail(false, "");
				}
				break;
			// After the bill-printer slip prints, a configured kitchen printer gets the same slip;
			// its result comes back as 986 or 987.
			case TABLE_CHANGE_BILL_SUCCESS://Table change bill printed
				if (kitBillPrintType != 0) {
					tableChangePrint(true);
				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					Toast.makeText(mContext, "换桌单打印成功", 0).show();
				}
			default:
				break;
			}
		};
	};
	/**
	 * Receives the member lookup started in initData through util.getMemberInfo.
	 */
	@SuppressLint("handlerLeak")
	private Handler memberQueryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// checkMemberInfo copies the fetched memberInfo into billInfo and saves it before the
			// views read billInfo; DiscountRate is cast to int, so 85.0 shows as "85折".
			case 1410211739:// Member exists, show the member information
				checkMemberInfo();
				ll_member_info.setVisibility(View.VISIBLE);
				tv_member_no.setText(billInfo.MemberInfo.MemberCode);
				tv_member_type.setText((billInfo.MemberInfo.MemberName));
				String memberDiscount = (int) billInfo.MemberInfo.DiscountRate
						+ "折";
				tv_member_discount_value.setText(memberDiscount);
				break;
			case 1001:
			case 1002:// Member query failed
				if (msg.obj != null) {
					showMessageDialog("查询会员信息失败，请退出重新进入订单详情页!");
					ll_member_info.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	/**
	 * initView must run before initData, which fills the views it finds, and clickListener comes
	 * last so no click reaches an unloaded bill.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		util = new SheetOperationUtil(mContext, memberQueryHandler);
		initView();
		initData();
		clickListener();
	}

	/**
	 * Besides finding the views, registers this activity with AtyContainer; onDestroy removes it,
	 * and billAddFood uses the container to close every screen.
	 */
	private void initView() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_bill_no = (TextView) findViewById(R.id.tv_bill_no);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_operator_code = (TextView) findViewById(R.id.tv_operator_code);
		tv_table_no = (TextView) findViewById(R.id.tv_table_no);
		tv_people_counting = (TextView) findViewById(R.id.tv_people_counting);
		tv_money_sum = (TextView) findViewById(R.id.tv_money_sum);
		tv_member_no = (TextView) findViewById(R.id.tv_member_no);
		tv_member_type = (TextView) findViewById(R.id.tv_member_type);
		tv_member_discount_value = (TextView) findViewById(R.id.tv_member_discount_value);
		tv_remark_content = (TextView) findViewById(R.id.tv_remark_content);
		tv_money_dec = (TextView) findViewById(R.id.tv_money_dec);
		tv_table_type = (TextView) findViewById(R.id.tv_table_type);

		ll_table = (LinearLayout) findViewById(R.id.ll_table);
		ll_people = (LinearLayout) findViewById(R.id.ll_people);
		ll_member = (LinearLayout) findViewById(R.id.ll_member);
		ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
		ll_more = (LinearLayout) findViewById(R.id.ll_more);
		activity_bill_detail = (LinearLayout) findViewById(R.id.activity_bill_detail);
		ll_member_info = (LinearLayout) findViewById(R.id.ll_member_info);

		lv_bill = (ListView) findViewById(R.id.lv_bill);

		rl_pre_settle = (RelativeLayout) findViewById(R.id.rl_pre_settle);
		rl_add_food = (RelativeLayout) findViewById(R.id.rl_add_food);
		rl_settle_account = (RelativeLayout) findViewById(R.id.rl_settle_account);

		mAppcts = (ApplicationExt) getApplicationContext();
		mUtil = new CloudUtil(mContext);

		AtyContainer.getInstance().addActivity(BillDetailActivity.this);

	}


    /**
     * Reads the bill and its rows, fills every view, works out the table group, corrects the
     * stored total, and reads the printer settings; all steps share one try block.
     */
    private void initData() {
        waitDialog = new WaitDialog(mContext);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            billNo = bundle.getString("BillNo");
        }

        try {
            // With no "BillNo" extra, billInfo stays null and the first field access below ends in
            // the catch, leaving the screen mostly empty.
            if (!TextUtils.isEmpty(billNo)) {
                billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
            }
            DbSQLite.querySaleFlowByBillNo(saleFlowList, billNo);
            // Package heads must get their detail lists before calculateMoney, which adds each
            // detail's add-on amounts through them.
            linkPackageDetails(saleFlowList);
            billItemAdapter = new BillDetailAdapter(mContext, saleFlowList);
            lv_bill.setAdapter(billItemAdapter);
            setListViewHeightBaseOnChildren(lv_bill);
            tv_bill_no.setText(billInfo.BillNo);
            tv_time.setText(billInfo.billDate);
            if (billInfo.OperatorCode != null) {
                tv_operator_code.setText(billInfo.OperatorCode);
            }
            // A nonzero MemberId starts an asynchronous member lookup; the member bar is filled
            // only when memberQueryHandler gets the reply.
            if (billInfo.MemberInfo.MemberId != 0) {
                util.getMemberInfo(billInfo.MemberInfo.MemberCode, "api/clientmember/memberget", memberInfo);
            } else {
                ll_member_info.setVisibility(View.GONE);
            }

            if (billInfo.billType.getValue() == PosEnumBillType.FASTFOOD.getValue()) {
                tv_table_type.setText(mContext.getString(R.string.shop_sign));
            } else {
                tv_table_type.setText(mContext.getString(R.string.table));
            }

            //兼容取餐号和订单号
            if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)) {
                // For a table bill, beforeTable is the table named by CardNo. A nonzero
                // MainTableId means a merged group, so tablesList gets every table of that main
                // id, shown joined by commas (for example "A1,A2"); otherwise only that table is
                // used, and billList gets every bill sharing the card number.
                if (billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) { //点餐账单
                    beforeTable = DbSQLite.getTablesByTableName(billInfo.CardNo);
                    if (beforeTable.MainTableId != 0) { //合并桌
                        DbSQLite.getTablesByIdOrMainId(0, beforeTable.MainTableId, tablesList);
                        StringBuilder sbTableNames = new StringBuilder();
                        for (int i = 0; i < tablesList.size(); i++) {
                            sbTableNames.append(tablesList.get(i).Name);
                            if (i + 1 != tablesList.size()) {
                                sbTableNames.append(",");
                            }
                        }
                        tv_table_no.setText(sbTableNames);
                    } else {//不合并桌
                        tv_table_no.setText(billInfo.CardNo);
                        tablesList.add(beforeTable);
                        DbSQLite.getBillInfoByCardNo(billList, billInfo.CardNo);
                    }
                } else {
                    // Other bill types, such as fast food, show the card number as it is and
                    // occupy no table.
                    tv_table_no.setText(billInfo.CardNo);
                }
            } else {
                tv_table_no.setText(null);
            }

            // The stored SaleMoney is rewritten only when it differs from the total rebuilt from
            // the rows, which keeps the saved bill in step with its items.
            calculateMoney();
            if (!(billInfo.SaleMoney == sumMoney)) {
                billInfo.SaleMoney = sumMoney;
                DbSQLite.updateBillInfo(billInfo, true);
            }
            tv_people_counting.setText(String.valueOf(billInfo.custNum));
            tv_remark_content.setText(billInfo.memo);
            //收厨打
            try {
                // An unparsable setting falls back to 0, which turns kitchen printing off for this
                // screen.
                kitBillPrintType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                kitBillPrintType = 0;
            }
            try {
                billPrintType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                billPrintType = 0;
            }
            // The Bluetooth printer is prepared at start-up only for the two bill printer types
            // that print over Bluetooth.
            if (billPrintType == 2 || billPrintType == 800) {
                initBluePrint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All buttons share this activity's onClick; list taps open the per-row edit popup.
     */
    private void clickListener() {
        tv_back.setOnClickListener(this);
        ll_table.setOnClickListener(this);
        ll_people.setOnClickListener(this);
        ll_member.setOnClickListener(this);
        ll_remark.setOnClickListener(this);
        rl_pre_settle.setOnClickListener(this);
        rl_add_food.setOnClickListener(this);
        rl_settle_account.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        lv_bill.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // 防止快速重复点击
                if (ButtonUtil.isFastDoubleClick()) {
                    // ButtonUtil.isFastDoubleClick drops a second tap that comes too soon, so two
                    // popups cannot open for one row.
                    return;
                } else {
                    saleFlow = saleFlowList.get(position);
                    // Package detail and premium rows cannot be edited alone; they change only
                    // through their package head or the table.
                    if ("2".equals(saleFlow.packageType) || "3".equals(saleFlow.packageType)) {
                        return;//加的2、3套餐的明细不允许编辑
                    } else {
                        // When CashierMode is "1" and the local service is connected, the operator
                        // must confirm first. Confirming sets CashierMode to "0", which also stops
                        // updateBillDataSync and tableSyncOperation from sending anything.
                        if (isCancelSubCashier()) {
                            final int _wid = (int) (activity_bill_detail.getWidth() * 0.76);
                            int _height = (int) (activity_bill_detail.getHeight() * 0.34);
                            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, _wid, _height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                            confirmDialog.show();
                            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                                @Override
                                public void sure() {
                                    try {
                                        DbSQLite.SetSysParam("CashierMode", "0");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showPopWindow(view, position);
                                }
                            };
                        } else {
                            showPopWindow(view, position);
                        }

                    }
                }
            }
        });
    }

    /**
     * Copies the bill's member fields back into memberInfo, the reverse of checkMemberInfo, so
     * selectMember later stores data that matches the reloaded bill.
     */
    private void setMemberInfo() {
        memberInfo.Id = billInfo.MemberInfo.MemberId;
        memberInfo.backId = billInfo.MemberInfo.MemberId;
        memberInfo.AccountScore = billInfo.MemberInfo.AccountScore;
        memberInfo.Birthday = billInfo.MemberInfo.Birthday;
        memberInfo.Code = billInfo.MemberInfo.MemberCode;
        memberInfo.DiscountRate = billInfo.MemberInfo.DiscountRate;
        memberInfo.Name = billInfo.MemberInfo.MemberName;
        memberInfo.hasPwd = billInfo.MemberInfo.hasPwd;
        memberInfo.isSaving = billInfo.MemberInfo.isSaving;
        memberInfo.Phone = billInfo.MemberInfo.MemberPhone;
        memberInfo.RemainAmt = billInfo.MemberInfo.remainValue;
        memberInfo.RemainScore = billInfo.MemberInfo.remainScore;
        memberInfo.Status = billInfo.MemberInfo.Status;
        memberInfo.Sex = billInfo.MemberInfo.Sex;

        memberInfo.category.Id = billInfo.MemberInfo.MemberCategoryId;
        memberInfo.category.Code = billInfo.MemberInfo.CategoryCode;
        memberInfo.category.Name = billInfo.MemberInfo.CategoryName;
        memberInfo.category.Scheme = billInfo.MemberInfo.Scheme;
        memberInfo.category.DiscountRate = billInfo.MemberInfo.DiscountRate;
        memberInfo.category.IsCountScore = billInfo.MemberInfo.IsCountScore;
    }

    /**
     * Rebuilds sumMoney and allOriginalPrice in two passes. The first skips "2" and "3" rows; a
     * row with PackageDetails adds its Amount, OriginalPrice×Qty and each detail's flavor and
     * ingredient add-ons; any other row adds Amount plus its own add-ons. The second pass
     * recomputes premium rows from the first pass. Example: two full-price items of 30 and 20 plus
     * a 10% premium give allSale 50, premium 5, sumMoney 55 and discount 0.
     */
    private void calculateMoney() {
        sumMoney = 0;
        allOriginalPrice = 0;
        double allSale = 0;
        double premuimAmount = 0;
        for (SaleFlow saleFlowBean : saleFlowList) {
            if ("3".equals(saleFlowBean.packageType) || "2".equals(saleFlowBean.packageType)) {
                // 附加费和套餐明细不在此计入
            } else if (saleFlowBean.PackageDetails != null) {
                allSale = allSale + saleFlowBean.Amount;
                allOriginalPrice += saleFlowBean.OriginalPrice * saleFlowBean.Qty;
                for (SaleFlow saleFlow : saleFlowBean.PackageDetails) {
                    allSale += saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                    allOriginalPrice += saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                }
            } else {
                allSale = allSale + saleFlowBean.Amount + saleFlowBean.FlavorAddAmount
                        + saleFlowBean.IngredientAmount;
                allOriginalPrice += saleFlowBean.OriginalPrice * saleFlowBean.Qty
                        + saleFlowBean.FlavorAddAmount + saleFlowBean.IngredientAmount;
            }

        }

        for (SaleFlow saleFlowBean : saleFlowList) {
            if ("3".equals(saleFlowBean.packageType)) {
                // Premium rows are recomputed only when the bill has a table; the premium settings
                // come from the first table's Id.
                if (tablesList.size() > 0) {
                    TablesInfo tablesInfo = tablesList.get(0);
                    try {
                        PremiumItems premiumItems = DbSQLite.getPremiumItemsById(tablesInfo.Id);
                        double temp = 0;
                        // Percentage premium: PremiumValue 10 on allSale 200 gives 20, stored as
                        // both Amount and OriginalPrice so it adds nothing to the discount; any
                        // other type keeps the row's existing Amount.
                        if (premiumItems.PremiumType == 2) { //按比例收
                            temp = premiumItems.PremiumValue * allSale / 100;
                        } else { //每位收取
                            temp = saleFlowBean.Amount;
                        }
                        saleFlowBean.Amount = temp;
                        saleFlowBean.OriginalPrice = temp;
                        allOriginalPrice += temp;
                        premuimAmount += temp;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // 所有Price加起来的和 + 所有主附料加供料
        sumMoney = allSale + premuimAmount;

        // 打折的钱
        double dec = allOriginalPrice - sumMoney;
        // The discount is allOriginalPrice minus sumMoney; an item listed at 40 and sold at 32
        // shows 8.
        tv_money_dec.setText(ExtFunc.CutLastZero(dec));
        tv_money_sum.setText(ExtFunc.CutLastZero(sumMoney));

    }

    /**
     * Called after settlement returns (request 103): reloads bill and rows, relinks packages,
     * refreshes the member bar and memberInfo, corrects the stored total, and syncs.
     */
    private void refreshBill() {
        try {
            if (!TextUtils.isEmpty(billNo)) {
                billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
            }

            DbSQLite.querySaleFlowByBillNo(saleFlowList, billNo);
            linkPackageDetails(saleFlowList);

            billItemAdapter.notifyDataSetChanged();
            // The member bar is filled straight from the stored bill here, without a network
            // lookup.
            if (billInfo.MemberInfo.MemberId != 0) {
                ll_member_info.setVisibility(View.VISIBLE);
                tv_member_no.setText(billInfo.MemberInfo.MemberCode);
                tv_member_type.setText(billInfo.MemberInfo.MemberName);
                String memberDiscount = (int) billInfo.MemberInfo.DiscountRate + "折";
                tv_member_discount_value.setText(memberDiscount);
                setMemberInfo();
            } else {
                ll_member_info.setVisibility(View.GONE);
            }
            calculateMoney();
            if (!(billInfo.SaleMoney == sumMoney)) {
                billInfo.SaleMoney = sumMoney;
                DbSQLite.updateBillInfo(billInfo, true);
            }
            updateBillDataSync();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the edit popup under the tapped row; its buttons act on the saleFlow field, which the
     * item click set just before this call.
     */
    private void showPopWindow(View view, int popPosition) {

        final int pos = popPosition;
        //声明一个蒙板窗口
        final Window window;
        //声明一个PopupWindow
        final PopupWindow popupWindow;
        View contentView = LayoutInflater.from(mContext)
                .inflate(R.layout.popwindow_food_edit, null);
        //声明一个布局及参数
        final WindowManager.LayoutParams layoutParams;
        //弹出框
        popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        //给popupWindow设置触摸事件
        popupWindow.setTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        //获取窗口
        window = getWindow();
        //获取窗口的参数设置给布局参数
        layoutParams = window.getAttributes();
        // The window's own attributes are set back unchanged and restored on dismiss; the dim
        // comes from FLAG_DIM_BEHIND.
        window.setAttributes(layoutParams);
        //显示背景蒙板
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //设置显示在View的下方
        popupWindow.showAsDropDown(view);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //弹出框关闭时恢复窗口参数
                window.setAttributes(layoutParams);
            }
        });
        //从内存中取数据 开始

        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < saleFlowList.size(); i++) {
            SaleFlow saleFlowBean = saleFlowList.get(i);
            if (saleFlowBean.DiscountType.getValue() == PromotionEvenHalf) {
                if (map.containsKey(saleFlow.ItemCode)) {
                    int count = map.get(saleFlow.ItemCode);
                    map.put(saleFlow.ItemCode, count + 1);
                } else {
                    int count = 1;
                    map.put(saleFlow.ItemCode, count);
                }
            }
        }
        //从内存中取数据 结束
        TextView tv_discount = (TextView) contentView.findViewById(R.id.tv_discount);//打折
        TextView tv_send = (TextView) contentView.findViewById(R.id.tv_send);//赠送
        TextView tv_add_food = (TextView) contentView.findViewById(R.id.tv_add_food);//添量按钮
        TextView tv_dec_food = (TextView) contentView.findViewById(R.id.tv_dec_food);//削量按钮
        // The free row of a buy-one-get-one pair (Price 0) shows the discount and give-away
        // buttons as unavailable.
        if (saleFlow.DiscountType.getValue() == PromotionToofer && saleFlow.Price == 0) {
            tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
            tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
        } else if (saleFlow.DiscountType.getValue() == PromotionEvenHalf) {
            // number counts rows of the same ItemId up to and including the tapped one, found by
            // its flag. An even count marks the 2nd, 4th and later copies, which are the
            // half-price ones. Example: the third copy gives number 3, so its buttons stay
            // enabled.
            int number = 0; //点击该类型商品第几次出现
            boolean isEvenHalfThePrice = false; //是否是第二份及第二份的倍数份价格
            for (int i = 0; i < saleFlowList.size(); i++) {
                if (saleFlowList.get(i).ItemId == saleFlow.ItemId) {
                    number++;
                }
                if (saleFlowList.get(i).flag == saleFlow.flag) {
                    if (number % 2 == 0) { //判断第二份及第二份的倍数份
                        isEvenHalfThePrice = true;
                    } else {
                        isEvenHalfThePrice = false;
                    }
                    break;
                }
            }
            if (isEvenHalfThePrice) { //属于第二份及第二份的倍数份，不可进行操作
                tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
                tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));//灰色
            } else { //属于第一份及第一份的倍数份，可进行操作
                tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
                tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
            }
        } else {
            tv_discount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
            tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg));//正常背景
        }
        // A row already given away (Price 0, PosPresent) cannot be given away again.
        if (saleFlow.Price == 0 && saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
            tv_send.setBackground(ContextCompat.getDrawable(mContext, R.drawable.discount_btn_bg_unsel));
        }
        // The grey buttons only look unavailable; each click listener checks the same conditions
        // again and shows a message instead of acting.
        tv_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A half-price copy is known by Price equal to half the OriginalPrice, for example
                // 15 on an original price of 30.
                if (saleFlow.DiscountType.getValue() == PromotionToofer && saleFlow.Price == 0) {
                    showMessageDialog("参加买一送一促销赠送的商品不能打折!");
                } else if (saleFlow.DiscountType.getValue() == PromotionEvenHalf && saleFlow.Price == saleFlow.OriginalPrice / 2) {
                    showMessageDialog("参加第二份半价促销半价的商品不能打折!");
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    discountOperation();
                }
            }
        });
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleFlow.DiscountType.getValue() == PromotionToofer && saleFlow.Price == 0) {
                    showMessageDialog("参加买一送一促销赠送的商品不能赠送!");
                } else if (saleFlow.DiscountType.getValue() == PromotionEvenHalf && saleFlow.Price == saleFlow.OriginalPrice / 2) {
                    showMessageDialog("参加第二份半价促销半价的商品不能赠送!");
                } else if (saleFlow.Price == 0 && saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                    showMessageDialog("赠送的商品不允许赠送!");
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    // Weighed items ("Y") take a decimal weight through WeightFoodOperDialog;
                    // others take a whole quantity.
                    if (("Y").equals(saleFlow.Weighted)) {//称量菜
                        weightFoodSend(false);
                    } else {
                        sendOperation(false);
                    }
                }
            }
        });
        tv_add_food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (("Y").equals(saleFlow.Weighted)) {//称量菜
                    weightFoodAddOperation();
                } else {
                    addFoodOperation();
                }
            }
        });
        // The list position is passed on so a full removal can take that row out of saleFlowList.
        tv_dec_food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (("Y").equals(saleFlow.Weighted)) {//称量菜
                    weightFoodDecOperation(pos);
                } else {
                    decFoodOperation(pos);
                }
            }
        });
    }

    /**
     * Sends the row to ChangePriceActivity; the result returns to request 101. ItemId goes under
     * the key "SaleFlowId", and IsSend tells the screen whether the row is currently free (Price
     * 0).
     */
    private void discountOperation() {
        Intent intent = new Intent(this, ChangePriceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("SaleFlowId", saleFlow.ItemId);
        bundle.putInt("DiscountType", saleFlow.DiscountType.getValue());
        bundle.putLong("Flag", saleFlow.flag);
        bundle.putBoolean("BillDetailEdit", true);
        if (saleFlow.Price == 0) {
            bundle.putBoolean("IsSend", true);
        } else {
            bundle.putBoolean("IsSend", false);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    //赠送操作
    private void sendOperation(boolean isGranted) {
        // Without prior authorization, the ChangePrice bit of PosGrant is checked and discountRate
        // is 100 only for a zero or negative original price. Lacking the bit, or a DiscountLimit
        // above that rate, shows a confirm dialog; confirming opens the authorization check, and
        // success calls this method again with true. Example: DiscountLimit 50 and OriginalPrice
        // 30 give rate 0, so the dialog appears.
        if (!isGranted) {//未进行授权管理
            final int width = (int) (activity_bill_detail.getWidth() * 0.78);
            final int height = (int) (activity_bill_detail.getHeight() * 0.32);
            int result = mAppcts.PosGrant & PosEnumOperatorGrant.ChangePrice.getValue();
            int discountRate = saleFlow.OriginalPrice <= 0 ? 100 : 0;
            if (result == 0 || mAppcts.DiscountLimit > discountRate) {
                String alertMsg;
                if (result == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0037);
                } else {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discountRate, mAppcts.DiscountLimit);
                }
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        ExtFunc.grantOperation(mContext,
                                mContext.getString(R.string.posmain_Message0036),
                                0, PosEnumOperatorGrant.ChangePrice, new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                        sendOperation(true);
                                    }
                                }, width, height);
                    }
                };
                return;
            }
        }
        final int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.32);
        // The dialog is given the row's quantity; the chosen whole number goes to sendNum, which
        // gives away either part or all of the row.
        final SendQtyDialog sendQtyDialog = new SendQtyDialog(mContext, width, height, saleFlow.Qty);
        sendQtyDialog.show();
        sendQtyDialog.sendQtyListener = new SendQtyDialog.SendQtyListener() {
            @Override
            public void send(int num) {
                sendNum(num);
                if (sendQtyDialog.isShowing()) {
                    sendQtyDialog.dismiss();
                }
            }
        };
    }

    //称重体重商品赠送操作
    private void weightFoodSend(boolean isGranted) {
        // Same authorization flow as sendOperation, for weighed items; the chosen decimal weight
        // goes to sendNum.
        if (!isGranted) {//未进行授权管理
            final int width = (int) (activity_bill_detail.getWidth() * 0.78);
            final int height = (int) (activity_bill_detail.getHeight() * 0.32);
            int result = mAppcts.PosGrant & PosEnumOperatorGrant.ChangePrice.getValue();
            int discountRate = saleFlow.OriginalPrice <= 0 ? 100 : 0;
            if (result == 0 || mAppcts.DiscountLimit > discountRate) {
                String alertMsg;
                if (result == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0037);
                } else {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discountRate, mAppcts.DiscountLimit);
                }
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        ExtFunc.grantOperation(mContext,
                                mContext.getString(R.string.posmain_Message0036),
                                0, PosEnumOperatorGrant.ChangePrice, new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        weightFoodSend(true);
                                    }
                                }, width, height);
                    }
                };
                return;
            }
        }
        final int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.34);
        final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(mContext, width, height, 3, saleFlow.Qty);
        weightFoodOperDialog.show();
        weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
            @Override
            public void select(double qty) {
                sendNum(qty);
                if (weightFoodOperDialog.isShowing()) {
                    weightFoodOperDialog.dismiss();
                }
            }
        };
    }

    /**
     * 加菜菜品操作
     */
    private void addFoodOperation() {
        // Asks how many to add, then changes the row according to its promotion type:
        // buy-one-get-one, second-half-price, package, or a normal item. Afterwards the list and
        // totals are refreshed and, with a kitchen printer set, the added items are printed.
        int width = (int) (activity_bill_detail.getWidth() * 0.78);
        int height = (int) (activity_bill_detail.getHeight() * 0.32);
        final FoodEditDialog foodEditDialog = new FoodEditDialog(mContext, width, height, true, saleFlow.Qty);
        foodEditDialog.show();
        foodEditDialog.foodEditListener = new FoodEditDialog.FoodEditListener() {
            @Override
            public void send(int num) {
                try {
                    // 查询是特价菜
                    Promotion mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                    // type is the promotion's ModeType; with no promotion or an unparsable value
                    // it stays 0, so the row falls to the package or normal branch.
                    int type = 0;
                    if (mPromotion != null) {
                        try {
                            type = Integer.parseInt(mPromotion.ModeType);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            type = 0;
                        }
                    }
                    //第二份半价优惠
                    if (type == PromotionEvenHalf) {
                        // 结账单是否有满足条件的商品,判断saleflowlist
                        if (promotionRange(billInfo, mPromotion)) {
                            // Second-half-price within the promotion's range: each added unit
                            // becomes a new row of quantity 1. An even count of existing copies
                            // starts the new rows at full price, an odd count at half. Example:
                            // one copy exists and 3 are added, giving half, full, half.
                            int evenHalfNum = 0;
                            for (SaleFlow sale : saleFlowList) {
                                if (sale.ItemId == saleFlow.ItemId) {// 返回购物车中的数量
                                    evenHalfNum++;
                                }
                            }
                            if (evenHalfNum % 2 == 0) {
                                for (int i = 0; i < num; i++) {
                                    if (i % 2 == 0) {
                                        SaleFlow flow = new SaleFlow();
                                        addAllPriceSale(flow, 1, saleFlow);
                                        // With a kitchen printer set, each new row is queued with
                                        // its own quantity for the kitchen slip.
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    } else {
                                        SaleFlow flow = new SaleFlow();
                                        addHalfPriceSale(flow, 1, saleFlow);
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    }
                                }
                            } else {
                                for (int i = 0; i < num; i++) {
                                    if (i % 2 == 1) {
                                        SaleFlow flow = new SaleFlow();
                                        addAllPriceSale(flow, 1, saleFlow);
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    } else {
                                        SaleFlow flow = new SaleFlow();
                                        addHalfPriceSale(flow, 1, saleFlow);
                                        if (kitBillPrintType != 0)
                                            backPrintSaleFlow(flow, flow.Qty);
                                    }
                                }
                            }
                        } else {
                            // Out of range, the promotion item is treated as a normal row: its
                            // quantity grows in place and the row is saved.
                            addSale(saleFlow, num);
                            if (kitBillPrintType != 0) {
                                backPrintSaleFlow(saleFlow, num);
                            }
                            try {
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                        saleFlow.DiscountType.getValue(),
                                        saleFlow.Price == 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (type == PromotionToofer) {// 一对一优惠
                        // Buy-one-get-one: the tapped row grows, then, within range, the first
                        // other row with the same ItemId and flag (its paired row) grows by the
                        // same amount, so both halves of the pair stay equal.
                        addSale(saleFlow, num);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, num);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (promotionRange(billInfo, mPromotion)) {
                            for (SaleFlow flow : saleFlowList) {
                                if (flow.ItemId == saleFlow.ItemId && flow.flag == saleFlow.flag
                                        && flow.RowNo != saleFlow.RowNo) {
                                    addSale(flow, num);
                                    if (kitBillPrintType != 0) {
                                        backPrintSaleFlow(flow, num);
                                    }
                                    try {
                                        DbSQLite.updateSaleFlow(flow, flow.flag,
                                                flow.DiscountType.getValue(),
                                                flow.Price == 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    } else if ("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null) {//需要分离单品
                        // Package head: the head grows first, so its old quantity is Qty minus
                        // num, and each detail grows by its quantity per head. Example: head 2 to
                        // 5 (num 3) with detail 4 gives a ratio of 2, so the detail rises by 6 to
                        // 10.
                        addSale(saleFlow, num);
                        DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                saleFlow.DiscountType.getValue(),
                                saleFlow.Price == 0);
                        // For the kitchen slip, the head is queued once with the added details
                        // nested in its PackageDetails, instead of one entry per detail.
                        SaleFlow flow = new SaleFlow();
                        if (kitBillPrintType != 0) {
                            backSaleFlow(flow, saleFlow, num);
                            if (flow.PackageDetails == null)
                                flow.PackageDetails = new ArrayList<SaleFlow>();
                        }
                        for (SaleFlow sale : saleFlow.PackageDetails) {
                            double packageNum = sale.Qty / (saleFlow.Qty - num);
                            addSale(sale, num * packageNum);
                            try {
                                DbSQLite.updateSaleFlow(sale, sale.flag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (kitBillPrintType != 0) {
                                SaleFlow sales = new SaleFlow();
                                backSaleFlow(sales, sale, num * packageNum);
                                flow.PackageDetails.add(sales);
                            }
                        }
                        if (kitBillPrintType != 0) {
                            printSaleFlow.add(flow);
                        }
                    } else {//正常商品点菜
                        addSale(saleFlow, num);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, num);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every branch, even when an exception stopped one part way: refresh
                // the list and total, print the queued kitchen items, then sync the bill.
                billItemAdapter.notifyDataSetChanged();
                setListViewHeightBaseOnChildren(lv_bill);
                refreshMoney();
                if (kitBillPrintType != 0) {
                    // printBillInfo is filled as a SALE snapshot just before printing;
                    // printSaleFlow is cleared only when that print succeeds or its retry is
                    // refused.
                    backUpPrintBill(false);
                    kitBillPrint(printBillInfo, printSaleFlow, false);
                }
                updateBillDataSync();
            }

        };

    }

    /**
     * 加菜称重菜品
     */
    private void weightFoodAddOperation() {
        // Weighed version of addFoodOperation: one weight instead of a count, no package branch,
        // and second-half-price adds a single new row at full or half price.
        int width = (int) (activity_bill_detail.getWidth() * 0.80);
        int height = (int) (activity_bill_detail.getHeight() * 0.34);
        final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(mContext, width, height, 1, saleFlow.Qty);
        weightFoodOperDialog.show();
        weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
            @Override
            public void select(double qty) {
                try {
                    // 查询是特价菜
                    Promotion mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                    int type = 0;
                    if (mPromotion != null) {
                        try {
                            type = Integer.parseInt(mPromotion.ModeType);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            type = 0;
                        }
                    }
                    if (type == PromotionEvenHalf) {// 第二份半价优惠
                        // 结账单是否有满足条件的商品,判断saleflowlist
                        if (promotionRange(billInfo, mPromotion)) {
                            int evenHalfNum = 0;
                            for (SaleFlow sale : saleFlowList) {
                                if (sale.ItemId == saleFlow.ItemId) {// 返回购物车中的数量
                                    evenHalfNum++;
                                }
                            }
                            // An even count of existing copies makes the added weight a full-price
                            // row, an odd count a half-price row.
                            if (evenHalfNum % 2 == 0) {
                                SaleFlow flow = new SaleFlow();
                                addAllPriceSale(flow, qty, saleFlow);
                                if (kitBillPrintType != 0)
                                    backPrintSaleFlow(flow, flow.Qty);
                            } else {
                                SaleFlow flow = new SaleFlow();
                                addHalfPriceSale(flow, qty, saleFlow);
                                if (kitBillPrintType != 0)
                                    backPrintSaleFlow(flow, flow.Qty);
                            }
                        } else {
                            addSale(saleFlow, qty);
                            if (kitBillPrintType != 0) {
                                backPrintSaleFlow(saleFlow, qty);
                            }
                            try {
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                        saleFlow.DiscountType.getValue(),
                                        saleFlow.Price == 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (type == PromotionToofer) {// 一对一优惠
                        addSale(saleFlow, qty);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, qty);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (promotionRange(billInfo, mPromotion)) {
                            for (SaleFlow flow : saleFlowList) {
                                if (flow.ItemId == saleFlow.ItemId && flow.flag == saleFlow.flag&& flow.RowNo != saleFlow.RowNo) {
                                    addSale(flow, qty);
                                    if (kitBillPrintType != 0) {
                                        backPrintSaleFlow(saleFlow, qty);
                                    }
                                    try {
                                        DbSQLite.updateSaleFlow(flow, flow.flag,
                                                flow.DiscountType.getValue(),
                                                flow.Price == 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {// 正常商品点菜
                        addSale(saleFlow, qty);
                        if (kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow, qty);
                        }
                        try {
                            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,
                                    saleFlow.DiscountType.getValue(),
                                    saleFlow.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                billItemAdapter.notifyDataSetChanged();
                setListViewHeightBaseOnChildren(lv_bill);
                refreshMoney();
                if (kitBillPrintType != 0) {
                    backUpPrintBill(false);
                    kitBillPrint(printBillInfo, printSaleFlow, false);
                }
                updateBillDataSync();
            }
        };
    }

    /**
     * Asks for the quantity, then a reason. Removing the whole quantity deletes the row, otherwise
     * it is reduced. A kitchen slip is printed as a return, and the reason is uploaded only when
     * the network is available.
     */
    private void decFoodOperation(final int position) {
        int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.32);
        final FoodEditDialog foodEditDialog = new FoodEditDialog(mContext, width, height, false, saleFlow.Qty);
        foodEditDialog.show();
        foodEditDialog.foodEditListener = new FoodEditDialog.FoodEditListener() {
            @Override
            public void send(final int num) {
                // The reason dialog is height / 0.3 × 0.33, that is 1.1 times the quantity dialog;
                // 320 becomes 352.
                RefundInputDialog refundInputDialog = new RefundInputDialog(mContext, width, (int) (height / 0.3 * 0.33), R.style.BottomDialog, false);
                refundInputDialog.show();
                refundInputDialog.sureListener = new RefundInputDialog.SureListener() {
                    @Override
                    public void sure(String refundContent) {
                        if (num == saleFlow.Qty) {
                            deleteFood(position);
                        } else {
                            decFood(num);
                        }

                        if(kitBillPrintType != 0) {
                            backUpPrintBill(true);
                            kitBillPrint(printBillInfo,printSaleFlow,false);
                        }
                        if (!APNUtil.tipNetWorkAvailable(BillDetailActivity.this)) {
                            showMessageDialog("未检测到可用网络，退单数据未能提交");
                            // When this returns, refundSaleList keeps its rows, and the next
                            // successful upload sends them with the later ones.
                            return;
                        }
                        commitRefundData(refundContent);
                    }
                };
            }
        };
    }

    /**
     * Weighed version of decFoodOperation; it also syncs the bill itself when the screen is still
     * open.
     */
    private void weightFoodDecOperation(final int position) {
        int width = (int) (activity_bill_detail.getWidth() * 0.78);
        final int height = (int) (activity_bill_detail.getHeight() * 0.34);
        final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(mContext, width, height, 2, saleFlow.Qty);
        weightFoodOperDialog.show();
        weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
            @Override
            public void select(double qty) {
                RefundInputDialog refundInputDialog = new RefundInputDialog(mContext, width, (int) (height / 0.3 * 0.33), R.style.BottomDialog, false);
                refundInputDialog.show();
                refundInputDialog.sureListener = new RefundInputDialog.SureListener() {
                    @Override
                    public void sure(String refundContent) {
                        // The row quantity is rounded to 2 decimals before comparing, so entering
                        // 1.23 on a 1.234 kg row counts as removing the whole row.
                        double saleQty = ExtFunc.round(saleFlow.Qty, 2);
                        if (qty == saleQty) {
                            deleteFood(position);
                        } else {
                            decFood(qty);
                        }

                        if (kitBillPrintType != 0) {
                            backUpPrintBill(true);
                            kitBillPrint(printBillInfo,printSaleFlow,false);
                        }

                        // This path syncs the bill here too, unless deleteFood removed the whole
                        // bill (and closed the screen).
                        if (!isFinishing())
                            updateBillDataSync();

                        if (!APNUtil.tipNetWorkAvailable(BillDetailActivity.this)) {
                            showMessageDialog("未检测到可用网络，退单数据未能提交");
                            return;
                        }
                        commitRefundData(refundContent);
                    }
                };

            }
        };
    }

    /**
     * Raises a row by num and scales its flavor and ingredient totals with the quantity; Qty must
     * not be 0. Example: Qty 2, FlavorAddAmount 4, num 1 gives Qty 3 and 6. The ingredient string
     * is parsed, each ingredient quantity and money scaled from the old to the new quantity, then
     * written back.
     */
    private void addSale(SaleFlow saleFlow,double num){
        saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty + num);
        saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty + num);
        saleFlow.Qty += num;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        String ingredient = saleFlow.ingredient;
        ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(ingredient);
        for (Ingredient ingredient1 : ingredients) {
            ingredient1.Qty = ingredient1.Qty / (saleFlow.Qty - num) * saleFlow.Qty;
            ingredient1.Money = ingredient1.Qty * ingredient1.Price;
        }
        saleFlow.ingredient = IngredientUtils.getIngredientString(ingredients);
    }

    /**
     * Mirror of addSale for a decrease. Example: Qty 3, FlavorAddAmount 6, num 1 gives Qty 2 and
     * 4. Ingredient quantities scale from the old quantity (Qty + num) to the new one.
     */
    private void decSale(SaleFlow saleFlow,double num){
        //减去酱料金额
        saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty - num);
        //减去加料金额
        saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty - num);
        saleFlow.Qty -= num;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        String ingredient = saleFlow.ingredient;
        ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(ingredient);
        for (Ingredient ingredient1 : ingredients) {
            ingredient1.Qty = ingredient1.Qty / (saleFlow.Qty + num) * saleFlow.Qty;
            ingredient1.Money = ingredient1.Qty * ingredient1.Price;
        }
        saleFlow.ingredient = IngredientUtils.getIngredientString(ingredients);
    }

    /**
     * 原价改为第二件半价
     */
    private void changeFormerForHalf(SaleFlow saleFlow){
        // Turns a row into a half-price copy: non-weighed rows become quantity 1, and Price
        // becomes half the original (30 gives 15).
        if(!"Y".equals(saleFlow.Weighted)) {
            saleFlow.Qty = 1;
        }
        saleFlow.Price = saleFlow.OriginalPrice / 2;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 第二件半价改回原价或会员价
     */
    private void changeHalfForFormer(SaleFlow saleFlow){
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            // With a member discounting below 100, the copy returns to the member price, rounded
            // to 2 decimals: original 30 at rate 80 gives 24. The flavor add-on is also multiplied
            // by the rate on every call.
            saleFlow.Price = ExtFunc.round(saleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
            saleFlow.FlavorAddAmount = ExtFunc.round(saleFlow.FlavorAddAmount * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            saleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            saleFlow.Price = saleFlow.OriginalPrice;
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            saleFlow.DiscountType = PosEnumDiscountType.None;
        }
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes the tapped row; position must be saleFlow's index in saleFlowList. The database row
     * is deleted first, with the free flag set for given-away rows, then kitchen and refund copies
     * of quantity 1 are queued, and the promotion type decides which related rows go too.
     */
    private void deleteFood(int position) {
        int type = 0;
        Promotion mPromotion = null;
        try {
            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
            if(mPromotion != null){
                try {
                    type = Integer.parseInt(mPromotion.ModeType);
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
            if(saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()){
                DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(), true);
            } else {
                DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SaleFlow packageSaleFlow = new SaleFlow();

        // For a package head, the kitchen entry is built whether or not a kitchen printer is set;
        // it is queued only in the package branch below, and only when one is set.
        if("1".equals(saleFlow.packageType)){
            backSaleFlow(packageSaleFlow,saleFlow,1);
            if(packageSaleFlow.PackageDetails == null) {
                packageSaleFlow.PackageDetails = new ArrayList<>();
            }
        }else {
            if(kitBillPrintType != 0) {
                backPrintSaleFlow(saleFlow,1);
            }
        }

        backRefundSaleFlow(saleFlow,1);

        if(type == PromotionEvenHalf){
            int num = 0;
            boolean flag = false;
            // flag ends true when the deleted row is an even-numbered copy of its item (a
            // half-price one); it is judged at the row with the same flag.
            for(int i = 0;i < saleFlowList.size();i++){
                if(saleFlowList.get(i).ItemId == saleFlow.ItemId ){
                    num++;
                }
                if(saleFlowList.get(i).flag == saleFlow.flag){
                    if(num%2 == 0){
                        flag = true;
                    }else{
                        flag = false;
                    }
                }
            }
            if (promotionRange(billInfo, mPromotion)) {
                num = 0;
                // Copies after the deleted one swap between full and half price so they keep
                // alternating. Example: F,H,F,H with the 2nd removed: the 3rd becomes half and the
                // 4th full, leaving F,H,F. Removing the 1st of F,H,F gives F,H.
                for (int i = position + 1;i < saleFlowList.size();i++){
                    //相同id 计数+1
                    if(saleFlowList.get(i).ItemId == saleFlow.ItemId){
                        num++;
                        if(flag){
                            if(num%2==1){
                                changeFormerForHalf(saleFlowList.get(i));
                            }else {
                                changeHalfForFormer(saleFlowList.get(i));
                            }
                        }else{
                            if(num%2==1){
                                changeHalfForFormer(saleFlowList.get(i));
                            }else{
                                changeFormerForHalf(saleFlowList.get(i));
                            }
                        }
                    }
                }
            }
            saleFlowList.remove(position);
        }else if(type == PromotionToofer){
            if (promotionRange(billInfo, mPromotion)) {
                try {
                    // Within range, the pair's free row is deleted in the database as well, then
                    // the first remaining row with the same flag (the paired row) leaves the list
                    // and is queued for kitchen and refund.
                    DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(),true);
                    long flag = saleFlow.flag;
                    saleFlowList.remove(position);
                    for (int i = 0;i < saleFlowList.size() ;i++){
                        if(saleFlowList.get(i).flag == flag){
                            if(kitBillPrintType != 0) {
                                backPrintSaleFlow(saleFlowList.get(i),1);
                            }
                            backRefundSaleFlow(saleFlowList.get(i),1);
                            saleFlowList.remove(i);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                saleFlowList.remove(position);
            }
        }else if("1".equals(saleFlow.packageType)){
            ArrayList<SaleFlow> packageList = new ArrayList<>();
            try {
                // Package head: the stored details (type 2) are read for this flag; for each one,
                // one "2" row with that flag leaves the list and its package entry is deleted, and
                // its copy is nested under the head's kitchen entry.
                DbSQLite.getPackageList(packageList, saleFlow.flag, 2);
                long flag = saleFlow.flag;
                saleFlowList.remove(position);
                for(int i = 0;i < packageList.size();i++){
                    for(int j = 0;j < saleFlowList.size();j++){
                        if(saleFlowList.get(j).flag == flag && "2".equals(saleFlowList.get(j).packageType)){
                            if(kitBillPrintType != 0) {
                                SaleFlow deleteDetail = new SaleFlow();
                                backSaleFlow(deleteDetail,saleFlowList.get(j),saleFlowList.get(j).Qty);
                                packageSaleFlow.PackageDetails.add(deleteDetail);
                            }
                            saleFlowList.remove(j);
                            DbSQLite.deletePackage(packageList.get(i).ItemId, flag);
                            break;
                        }
                    }

                }
                if(kitBillPrintType != 0) {
                    printSaleFlow.add(packageSaleFlow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            saleFlowList.remove(position);
        }
        // remainSaleList counts the rows that are neither package details nor premiums; with none
        // left the whole bill is deleted and the screen closes, otherwise the list and total
        // refresh.
        ArrayList<SaleFlow> remainSaleList = new ArrayList<>();
        for(SaleFlow saleFlow : saleFlowList){
            if(!"3".equals(saleFlow.packageType) && !"2".equals(saleFlow.packageType))
                remainSaleList.add(saleFlow.clone());
        }
        if(remainSaleList.size() == 0){
            deleteBill();
        }else {
            updateBillDataSync();
            billItemAdapter.notifyDataSetChanged();
            setListViewHeightBaseOnChildren(lv_bill);
            refreshMoney();
        }



    }

    /**
     * Reduces the tapped row by num, queues kitchen and refund copies, and saves it. A
     * buy-one-get-one pair's other row is reduced by the same amount, and package details shrink
     * in proportion.
     */
    private void decFood(double num) {
        decSale(saleFlow,num);
        SaleFlow packageSaleFlow = new SaleFlow();

        if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null) {
            if(kitBillPrintType != 0) {
                backSaleFlow(packageSaleFlow,saleFlow,num);
                if(packageSaleFlow.PackageDetails == null) {
                    packageSaleFlow.PackageDetails = new ArrayList<>();
                }
            }
        }else {
            if(kitBillPrintType != 0) {
                backPrintSaleFlow(saleFlow,num);
            }
        }

        backRefundSaleFlow(saleFlow,num);

        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), saleFlow.Price == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int type = 0;
        Promotion mPromotion = null;
        try {
            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
            if(mPromotion != null){
                try {
                    type = Integer.parseInt(mPromotion.ModeType);
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(type == PromotionToofer){
            if (promotionRange(billInfo, mPromotion)) {
                // 更新支持商品
                for(SaleFlow saleFlow2 : saleFlowList) {
                    if (saleFlow2.ItemId == saleFlow.ItemId && saleFlow2.flag == saleFlow.flag && saleFlow2.RowNo != saleFlow.RowNo) {
                        decSale(saleFlow2,num);
                        if(kitBillPrintType != 0) {
                            backPrintSaleFlow(saleFlow2,num);
                        }
                        backRefundSaleFlow(saleFlow2,num);
                        try {
                            DbSQLite.updateSaleFlow(saleFlow2, saleFlow2.flag, saleFlow2.DiscountType.getValue(), saleFlow2.Price == 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

            }
        }else if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null){
            for (SaleFlow flow : saleFlow.PackageDetails){
                // The head is already reduced, so its old quantity is Qty + num. Example: head 4
                // to 3 (num 1) with detail 8 gives a ratio of 2, so the detail drops by 2 to 6.
                double pakageNum = flow.Qty / (saleFlow.Qty + num);
                decSale(flow,pakageNum * num);
                if(kitBillPrintType != 0) {
                    SaleFlow deleteDetail = new SaleFlow();
                    backSaleFlow(deleteDetail,flow,pakageNum * num);
                    packageSaleFlow.PackageDetails.add(deleteDetail);
                }
                try {
                    DbSQLite.updateSaleFlow(flow, flow.flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(kitBillPrintType != 0) {
                printSaleFlow.add(packageSaleFlow);
            }
        }

        billItemAdapter.notifyDataSetChanged();
        setListViewHeightBaseOnChildren(lv_bill);
        refreshMoney();
        // 同步账单数据
        updateBillDataSync();
    }

    /**
     * 赠送
     */
    private void sendNum(double num) {
        // Gives away num of the tapped row. Less than the whole row: the row shrinks (with its
        // pair or package details) and a new free row is added by sendOperation. The whole row: it
        // becomes free in place.
        int type = 0;
        Promotion mPromotion = null;
        try {
            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
            if(mPromotion != null){
                try {
                    type = Integer.parseInt(mPromotion.ModeType);
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A buy-one-get-one row within range shrinks its paired row too, and sendOperation then
        // writes two free rows, one for each half of the pair.
        if (num < saleFlow.Qty) {
            try {
                decSale(saleFlow,num);
                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), saleFlow.Price == 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(type == PromotionToofer){
                if (promotionRange(billInfo, mPromotion)) {
                    // 更新支持商品
                    for(SaleFlow saleFlow2 : saleFlowList) {
                        if (saleFlow2.ItemId == saleFlow.ItemId && saleFlow2.flag == saleFlow.flag && saleFlow2.RowNo != saleFlow.RowNo) {
                            //当主商品的一部分赠送时，买赠商品的数量应该同时减少
                            decSale(saleFlow2,num);
                            try {
                                DbSQLite.updateSaleFlow(saleFlow2, saleFlow2.flag, saleFlow2.DiscountType.getValue(), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    sendOperation(saleFlow,num,true);
                } else {
                    sendOperation(saleFlow,num,false);
                }
            }else {
                if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null){
                    for (SaleFlow flow : saleFlow.PackageDetails){
                        //套餐子项赠送时应该同时减少数量
                        double pakageNum = flow.Qty / (saleFlow.Qty + num);
                        // Each package detail shrinks by its share; the head already shrank, so
                        // the ratio uses the old head quantity (Qty + num).
                        decSale(flow,pakageNum * num);
                        try {
                            DbSQLite.updateSaleFlow(flow, flow.flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                sendOperation(saleFlow,num,false);
            }
        } else {
            // The old discount type and zero-price flag are kept before the overwrite, because
            // updateSaleFlow uses them to find the stored row.
            int discountType = saleFlow.DiscountType.getValue();
            boolean table = saleFlow.Price == 0;
            saleFlow.Amount = 0;
            saleFlow.Price = 0;
            saleFlow.DiscountType = PosEnumDiscountType.PosPresent;
            try {
                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, table);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if("1".equals(saleFlow.packageType) && saleFlow.PackageDetails != null) {
                for (SaleFlow saleFlow1 : saleFlow.PackageDetails) {
                    saleFlow1.Amount = 0;
                    saleFlow1.Price = 0;
                    saleFlow1.DiscountType = PosEnumDiscountType.PosPresent;
                    try {
                        DbSQLite.updateSaleFlow(saleFlow1, saleFlow1.flag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        billItemAdapter.notifyDataSetChanged();
        setListViewHeightBaseOnChildren(lv_bill);
        refreshMoney();
        updateBillDataSync();
    }
    /**
     * Builds a free copy of saleFlow with quantity num; isOneSendOne adds a second row for a
     * buy-one-get-one pair.
     */
    private void sendOperation(SaleFlow saleFlow,double num,boolean isOneSendOne){
        SaleFlow saleFlowSend = new SaleFlow();
        saleFlowOperation(saleFlowSend,saleFlow,num,isOneSendOne);
    }

    // 按指定数量生成赠送的商品行（含套餐明细）并保存
    private void saleFlowOperation(SaleFlow entity, SaleFlow dataEntity, double newQty, boolean flag) {
        // Fills entity as a free (PosPresent, Price 0) copy of dataEntity with quantity newQty and
        // saves it. The row number comes from querySaleFlowQty, and the flag is the current time
        // in milliseconds, so the free row forms its own group apart from the source row.
        int rowNo = 0;
        try {
            rowNo = DbSQLite.querySaleFlowQty(dataEntity.BillNo, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long time = System.currentTimeMillis();
        entity.Amount = 0;
        entity.BakDiscountType = dataEntity.BakDiscountType;
        entity.BakDiscountType2 = dataEntity.BakDiscountType2;
        entity.BakFlavorAddAmount = dataEntity.BakFlavorAddAmount;
        entity.BakSaleMoney = 0;
        entity.BakSaleMoney2 = 0;
        entity.BakSalePrice = 0;
        entity.BakSalePrice2 = 0;
        entity.BillNo = dataEntity.BillNo;
        entity.CategoryId = dataEntity.CategoryId;
        entity.CurrentReturnQty = dataEntity.CurrentReturnQty;
        entity.DataFlag = dataEntity.DataFlag;
        entity.DiscountType = PosEnumDiscountType.PosPresent;
        entity.DeductType = dataEntity.DeductType;
        entity.DeductValue = dataEntity.DeductValue;
        entity.FlavorsIds = "";
        entity.FlavorAddAmount = 0;
        entity.FlavorList = null;
        entity.flag = time;
        entity.hexId = dataEntity.hexId;
        entity.hexItemId = dataEntity.hexItemId;
        entity.ItemId = dataEntity.ItemId;
        entity.ItemCode = dataEntity.ItemCode;
        entity.ItemName = dataEntity.ItemName;
        entity.itemSpecName = dataEntity.itemSpecName;
        entity.isEstimateCleared = dataEntity.isEstimateCleared;
        entity.isLabelPrint = dataEntity.isLabelPrint;
        entity.ischangePrice = dataEntity.ischangePrice;
        entity.isDiscounted = dataEntity.isDiscounted;
        entity.isFetch = dataEntity.isFetch;
        entity.isPrint = dataEntity.isPrint;
        entity.isPrintKitBill = dataEntity.isPrintKitBill;
        // num holds newQty as text, for example "1.0" for one unit.
        entity.num = String.valueOf(newQty);
        entity.OriginalPrice = dataEntity.OriginalPrice;
        entity.Price = 0;
        entity.Pic = dataEntity.Pic;
        if (dataEntity.PackageDetails != null) {
            if (entity.PackageDetails == null) {
                entity.PackageDetails = new ArrayList<SaleFlow>();
            } else {
                entity.PackageDetails.clear();
            }
            for (int i = 0; i < dataEntity.PackageDetails.size(); i++) {
                SaleFlow details = new SaleFlow();
                SaleFlow sf = dataEntity.PackageDetails.get(i);
                details.Amount = 0;
                details.BakDiscountType = sf.BakDiscountType;
                details.BakDiscountType2 = sf.BakDiscountType2;
                details.BakFlavorAddAmount = sf.BakFlavorAddAmount;
                details.BakSaleMoney = 0;
                details.BakSaleMoney2 = 0;
                details.BakSalePrice = 0;
                details.BakSalePrice2 = 0;
                details.BillNo = sf.BillNo;
                details.CategoryId = sf.CategoryId;
                details.CurrentReturnQty = sf.CurrentReturnQty;
                details.DataFlag = sf.DataFlag;
                details.DiscountType = PosEnumDiscountType.PosPresent;
                details.DeductType = sf.DeductType;
                details.DeductValue = sf.DeductValue;
                details.FlavorsIds = "";
                details.FlavorAddAmount = 0;
                details.FlavorList = null;
                details.flag = time;
                details.hexId = sf.hexId;
                details.hexItemId = sf.hexItemId;
                details.ItemId = sf.ItemId;
                details.ItemCode = sf.ItemCode;
                details.ItemName = sf.ItemName;
                details.itemSpecName = sf.itemSpecName;
                details.isEstimateCleared = sf.isEstimateCleared;
                details.isLabelPrint = sf.isLabelPrint;
                details.ischangePrice = sf.ischangePrice;
                details.isDiscounted = sf.isDiscounted;
                details.isFetch = sf.isFetch;
                details.isPrint = sf.isPrint;
                details.isPrintKitBill = sf.isPrintKitBill;
                details.num = String.valueOf(newQty);
                details.OriginalPrice = sf.OriginalPrice;
                details.Price = 0;
                details.Pic = sf.Pic;
                details.PackageDetailsTotalPrice = sf.PackageDetailsTotalPrice;
                details.PackageSaleFlowId = sf.PackageSaleFlowId;
                details.packageItemId = sf.packageItemId;
                details.printNo = sf.printNo;
                details.packageType = sf.packageType;
                details.position = (int) time;
                // The source is already reduced when this runs, so the ratio uses the new
                // quantities: head 2 with detail 4 and newQty 1 give a detail quantity of 2.
                details.Qty = sf.Qty / dataEntity.Qty * newQty;
                details.ReturnQty = sf.ReturnQty;
                details.RowNo = rowNo;
                details.SalesmanAmt = sf.SalesmanAmt;
                details.SalesmanId = sf.SalesmanId;
                details.SalesmanCode = sf.SalesmanCode;
                details.time = sf.time;
                details.type = sf.type;
                details.ingredient = "";
                details.IngredientAmount = 0;
                details.BakIngredientAmount = 0;
                entity.PackageDetails.add(details);
            }
        }
        entity.PackageDetailsTotalPrice = dataEntity.PackageDetailsTotalPrice;
        entity.PackageSaleFlowId = dataEntity.PackageSaleFlowId;
        entity.packageItemId = dataEntity.packageItemId;
        entity.printNo = dataEntity.printNo;
        entity.packageType = dataEntity.packageType;
        entity.position = (int) time;
        entity.Qty = newQty;
        entity.ReturnQty = dataEntity.ReturnQty;
        entity.RowNo = rowNo;
        entity.SalesmanAmt = dataEntity.SalesmanAmt;
        entity.SalesmanId = dataEntity.SalesmanId;
        entity.SalesmanCode = dataEntity.SalesmanCode;
        entity.time = dataEntity.time;
        entity.type = dataEntity.type;
        entity.ingredient = "";
        entity.IngredientAmount = 0;
        entity.BakIngredientAmount = 0;
        entity.Weighted = dataEntity.Weighted;
        try {
            DbSQLite.addSaleFlow(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saleFlowList.add(entity);
        // With flag set, a copy of the entity is written under the next row number and appended
        // to saleFlowList as a second row.
        if (flag) {
            entity = entity.clone();
            // The second row keeps the same flag as the first, so both free rows stay in one
            // group.
            entity.RowNo += 1;
            try {
                DbSQLite.addSaleFlow(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saleFlowList.add(entity);
        }
        // The detail objects written here are the same ones held in entity.PackageDetails, so list
        // rows and the head's detail list share instances; each gets its own row number from a
        // fresh database count.
        if ("1".equals(entity.packageType)) {// 菜品是套餐菜
            try {
                if (entity.PackageDetails != null) {
                    for (int i = 0; i < entity.PackageDetails.size(); i++) {
                        SaleFlow sf = entity.PackageDetails.get(i);
                        int rowNo2 = 0;
                        try {
                            rowNo2 = DbSQLite.querySaleFlowQty(dataEntity.BillNo, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sf.Amount = 0;
                        sf.BakSaleMoney = 0;
                        sf.BakSaleMoney2 = 0;
                        sf.BakSalePrice = 0;
                        sf.BakSalePrice2 = 0;
                        sf.DiscountType = PosEnumDiscountType.PosPresent;
                        sf.FlavorsIds = "";
                        sf.FlavorAddAmount = 0;
                        sf.FlavorList = null;
                        sf.flag = time;
                        sf.Price = 0;
                        sf.RowNo = rowNo2;
                        sf.ingredient = "";
                        sf.IngredientAmount = 0;
                        sf.BakIngredientAmount = 0;
                        try {
                            DbSQLite.addSaleFlow(sf);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saleFlowList.add(sf);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a full-price copy of oSaleFlow with quantity qty, a new flag from ExtFunc.newFlag and
     * the list size as row number. A member discounting below 100 gives the member price. Only a
     * clone goes into the list and database, so the caller's nSaleFlow is a separate object with
     * the same values, and it is what the caller queues for the kitchen.
     */
    private void addAllPriceSale(SaleFlow nSaleFlow, double qty, SaleFlow oSaleFlow) {
        long time = ExtFunc.newFlag(saleFlowList);
        int rowNo = saleFlowList.size();
        nSaleFlow.OriginalPrice = oSaleFlow.OriginalPrice;
        // The member price is not rounded here: original 30 at rate 88 gives about 26.4, with the
        // float factor adding any tail.
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            nSaleFlow.Price = nSaleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f;
            nSaleFlow.Amount = nSaleFlow.Price * qty;
            nSaleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            nSaleFlow.Price = nSaleFlow.OriginalPrice;
            nSaleFlow.Amount = nSaleFlow.Price * qty;
            nSaleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
        nSaleFlow.BakDiscountType = oSaleFlow.BakDiscountType;
        nSaleFlow.BakDiscountType2 = oSaleFlow.BakDiscountType2;
        nSaleFlow.BakFlavorAddAmount = oSaleFlow.BakFlavorAddAmount;
        nSaleFlow.BakSaleMoney = oSaleFlow.BakSaleMoney;
        nSaleFlow.BakSaleMoney2 = oSaleFlow.BakSaleMoney2;
        nSaleFlow.BakSalePrice = oSaleFlow.BakSalePrice;
        nSaleFlow.BakSalePrice2 = oSaleFlow.BakSalePrice2;
        nSaleFlow.BillNo = oSaleFlow.BillNo;
        nSaleFlow.CategoryId = oSaleFlow.CategoryId;
        nSaleFlow.CurrentReturnQty = oSaleFlow.CurrentReturnQty;
        nSaleFlow.DataFlag = oSaleFlow.DataFlag;
        nSaleFlow.DeductType = oSaleFlow.DeductType;
        nSaleFlow.DeductValue = oSaleFlow.DeductValue;
        nSaleFlow.FlavorsIds = oSaleFlow.FlavorsIds;
        nSaleFlow.FlavorAddAmount = oSaleFlow.FlavorAddAmount;
        nSaleFlow.FlavorList = oSaleFlow.FlavorList;
        nSaleFlow.flag = time;
        nSaleFlow.hexId = oSaleFlow.hexId;
        nSaleFlow.hexItemId = oSaleFlow.hexItemId;
        nSaleFlow.ItemId = oSaleFlow.ItemId;
        nSaleFlow.ItemCode = oSaleFlow.ItemCode;
        nSaleFlow.ItemName = oSaleFlow.ItemName;
        nSaleFlow.itemSpecName = oSaleFlow.itemSpecName;
        nSaleFlow.isEstimateCleared = oSaleFlow.isEstimateCleared;
        nSaleFlow.isLabelPrint = oSaleFlow.isLabelPrint;
        nSaleFlow.ischangePrice = oSaleFlow.ischangePrice;
        nSaleFlow.isDiscounted = oSaleFlow.isDiscounted;
        nSaleFlow.isFetch = oSaleFlow.isFetch;
        nSaleFlow.isPrint = oSaleFlow.isPrint;
        nSaleFlow.isPrintKitBill = oSaleFlow.isPrintKitBill;
        nSaleFlow.num = oSaleFlow.num;
        nSaleFlow.Pic = oSaleFlow.Pic;
        nSaleFlow.PackageDetails = oSaleFlow.PackageDetails;
        nSaleFlow.PackageDetailsTotalPrice = oSaleFlow.PackageDetailsTotalPrice;
        nSaleFlow.PackageSaleFlowId = oSaleFlow.PackageSaleFlowId;
        nSaleFlow.packageItemId = oSaleFlow.packageItemId;
        nSaleFlow.printNo = oSaleFlow.printNo;
        nSaleFlow.packageType = oSaleFlow.packageType;
        nSaleFlow.position = oSaleFlow.position;
        nSaleFlow.Qty = qty;
        nSaleFlow.ReturnQty = oSaleFlow.ReturnQty;
        nSaleFlow.RowNo = rowNo;
        nSaleFlow.SalesmanAmt = oSaleFlow.SalesmanAmt;
        nSaleFlow.SalesmanId = oSaleFlow.SalesmanId;
        nSaleFlow.SalesmanCode = oSaleFlow.SalesmanCode;
        nSaleFlow.time = oSaleFlow.time;
        nSaleFlow.type = oSaleFlow.type;
        nSaleFlow.ingredient = oSaleFlow.ingredient;
        nSaleFlow.IngredientAmount = oSaleFlow.IngredientAmount;
        nSaleFlow.BakIngredientAmount = oSaleFlow.BakIngredientAmount;


        SaleFlow s = nSaleFlow.clone();
        saleFlowList.add(s);
        try {
            DbSQLite.addSaleFlow(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addHalfPriceSale(SaleFlow nSaleFlow, double qty, SaleFlow oSaleFlow) {
        long time = ExtFunc.newFlag(saleFlowList);
        int rowNo = saleFlowList.size();
        nSaleFlow.Qty = qty;
        nSaleFlow.OriginalPrice = oSaleFlow.OriginalPrice;
        // Half-price copy: original 30 with quantity 2 gives Price 15 and Amount 30; like
        // addAllPriceSale, a clone goes into the list and database.
        nSaleFlow.Price = nSaleFlow.OriginalPrice / 2;
        nSaleFlow.Amount = nSaleFlow.Price * nSaleFlow.Qty;
        nSaleFlow.BakDiscountType = oSaleFlow.BakDiscountType;
        nSaleFlow.BakDiscountType2 = oSaleFlow.BakDiscountType2;
        nSaleFlow.BakFlavorAddAmount = oSaleFlow.BakFlavorAddAmount;
        nSaleFlow.BakSaleMoney = oSaleFlow.BakSaleMoney;
        nSaleFlow.BakSaleMoney2 = oSaleFlow.BakSaleMoney2;
        nSaleFlow.BakSalePrice = oSaleFlow.BakSalePrice;
        nSaleFlow.BakSalePrice2 = oSaleFlow.BakSalePrice2;
        nSaleFlow.BillNo = oSaleFlow.BillNo;
        nSaleFlow.CategoryId = oSaleFlow.CategoryId;
        nSaleFlow.CurrentReturnQty = oSaleFlow.CurrentReturnQty;
        nSaleFlow.DataFlag = oSaleFlow.DataFlag;
        nSaleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        nSaleFlow.DeductType = oSaleFlow.DeductType;
        nSaleFlow.DeductValue = oSaleFlow.DeductValue;
        nSaleFlow.FlavorsIds = oSaleFlow.FlavorsIds;
        nSaleFlow.FlavorAddAmount = oSaleFlow.FlavorAddAmount;
        nSaleFlow.FlavorList = oSaleFlow.FlavorList;
        nSaleFlow.flag = time;
        nSaleFlow.hexId = oSaleFlow.hexId;
        nSaleFlow.hexItemId = oSaleFlow.hexItemId;
        nSaleFlow.ItemId = oSaleFlow.ItemId;
        nSaleFlow.ItemCode = oSaleFlow.ItemCode;
        nSaleFlow.ItemName = oSaleFlow.ItemName;
        nSaleFlow.itemSpecName = oSaleFlow.itemSpecName;
        nSaleFlow.isEstimateCleared = oSaleFlow.isEstimateCleared;
        nSaleFlow.isLabelPrint = oSaleFlow.isLabelPrint;
        nSaleFlow.ischangePrice = oSaleFlow.ischangePrice;
        nSaleFlow.isDiscounted = oSaleFlow.isDiscounted;
        nSaleFlow.isFetch = oSaleFlow.isFetch;
        nSaleFlow.isPrint = oSaleFlow.isPrint;
        nSaleFlow.isPrintKitBill = oSaleFlow.isPrintKitBill;
        nSaleFlow.num = oSaleFlow.num;
        nSaleFlow.Pic = oSaleFlow.Pic;
        nSaleFlow.PackageDetails = oSaleFlow.PackageDetails;
        nSaleFlow.PackageDetailsTotalPrice = oSaleFlow.PackageDetailsTotalPrice;
        nSaleFlow.PackageSaleFlowId = oSaleFlow.PackageSaleFlowId;
        nSaleFlow.packageItemId = oSaleFlow.packageItemId;
        nSaleFlow.printNo = oSaleFlow.printNo;
        nSaleFlow.packageType = oSaleFlow.packageType;
        nSaleFlow.position = oSaleFlow.position;
        nSaleFlow.ReturnQty = oSaleFlow.ReturnQty;
        nSaleFlow.RowNo = rowNo;
        nSaleFlow.SalesmanAmt = oSaleFlow.SalesmanAmt;
        nSaleFlow.SalesmanId = oSaleFlow.SalesmanId;
        nSaleFlow.SalesmanCode = oSaleFlow.SalesmanCode;
        nSaleFlow.time = oSaleFlow.time;
        nSaleFlow.type = oSaleFlow.type;
        nSaleFlow.ingredient = oSaleFlow.ingredient;
        nSaleFlow.IngredientAmount = oSaleFlow.IngredientAmount;
        nSaleFlow.BakIngredientAmount = oSaleFlow.BakIngredientAmount;


        SaleFlow s = nSaleFlow.clone();
        saleFlowList.add(s);
        try {
            DbSQLite.addSaleFlow(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the removed items on a worker thread: one entry per refundSaleList row, all sharing
     * the same timestamp, the reason, and IsPaid "N". A null reply sends 1002 with an error text
     * to mHandler; a reply sends code 8, which mHandler leaves to its default branch.
     */
    private void commitRefundData(final String reason) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("AppName", mUtil.AppName());
                    requestObj.put("PKV", mUtil.PKV());
                    requestObj.put("TenantCode", mUtil.RequestTenantCode());
                    requestObj.put("SessionKey", mUtil.RequestSessionKey());
                    long current = System.currentTimeMillis();
                    // The timestamp uses the pattern yyyy-MM-dd HH:mm:ss with Locale.CHINA.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    String dateFormat = formatter.format(current);
                    JSONArray jsonArray = new JSONArray();
                    for (SaleFlow sale : refundSaleList) {
                        JSONObject obj = new JSONObject();
                        obj.put("BillNo", billInfo.BillNo);
                        obj.put("IsPaid", "N");
                        obj.put("ItemId", sale.ItemId);
                        obj.put("OperDate", dateFormat);
                        obj.put("Price", sale.Price);
                        obj.put("Qty", sale.Qty);
                        obj.put("Reason", reason);
                        jsonArray.put(obj);
                    }
                    // The list is cleared once the request body is built, before the request is
                    // sent, so a failed upload does not resend these rows.
                    refundSaleList.clear();
                    requestObj.put("Datas", jsonArray);
                    JSONObject jsonObject = HttpHelper.RequestWithReturn(mContext, "api/clientlog/commitreturnitemlog", requestObj, mHandler, 1);
                    if (jsonObject == null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 1002;
                        msg.obj = "提交退菜记录失败";
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 8;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * 本地账单数据有变化时，提交同步
     */
    private void updateBillDataSync() {
        // Sends only when CashierMode is "1": billInfo.saleFlowList is replaced with the current
        // rows (the same objects, not copies) and the bill goes out as an UPDATE.
        String isEnabled = DbSQLite.GetSysParam("CashierMode", "0");
        if ("1".equals(isEnabled)) {
            if (billInfo.saleFlowList == null) {
                billInfo.saleFlowList = new ArrayList<SaleFlow>();
            }
            billInfo.saleFlowList.clear();
            billInfo.saleFlowList.addAll(saleFlowList);
            LocalServiceData.updateOrder(billInfo, PosEnumOperType.UPDATE, synchronizeHandler);
        }
    }

    /**
     * 本地账单删除时，提交同步
     */
    private void deleteBillDataSync() {
        // Sends the bill as a DELETE under the same CashierMode rule; deleteBill calls it before
        // removing the local bill.
        String isEnabled = DbSQLite.GetSysParam("CashierMode", "0");
        if ("1".equals(isEnabled)) {
            LocalServiceData.updateOrder(billInfo, PosEnumOperType.DELETE, synchronizeHandler);
        }
    }

	//厨打单打印失败提示框
	private void printFailure(final boolean isTotalKitPrint, String msg) {
		// Reset so that closing the dialog without a retry deletes the bill on a whole-bill
		// return. Both branches build the same text, and the retry prints printSaleList again,
		// which still holds the failed rows.
		flag2 = false;
		int width = (int) (activity_bill_detail.getWidth() * 0.76);
		int height = (int) (activity_bill_detail.getHeight() * 0.26);
		ConfirmDialog confirmDialog;
		if (isTotalKitPrint) {
			confirmDialog = new ConfirmDialog(mContext, width, height,
					R.style.BottomDialog, msg + "\n" + "是否重新打印");
		} else {
			confirmDialog = new ConfirmDialog(mContext, width, height,
					R.style.BottomDialog, msg + "\n" + "是否重新打印");
		}
		confirmDialog.show();
		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				//打印
				billPrint(isTotalKitPrint);
				flag2 = true;
			}
		};
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				//退货带出发起厨打时，取消打印厨打单，同时删除账单
				if (isAllBillReturn && !flag2) {
					deleteBill();
				}
			}
		});
	}

	/**
	 * Retry reprints printSaleFlow with the printBillInfo snapshot; closing the dialog without a
	 * retry clears printSaleFlow so those items are not printed with the next edit.
	 */
	private void editPrintFailure(final boolean isTotalKitPrint, String msg) {
		flag = false;
		int width = (int) (activity_bill_detail.getWidth() * 0.76);
		int height = (int) (activity_bill_detail.getHeight() * 0.26);
		ConfirmDialog confirmDialog;
		if (isTotalKitPrint) {
			confirmDialog = new ConfirmDialog(mContext, width, height,
					R.style.BottomDialog, msg + "\n" + "是否重试打印？");
		} else {
			confirmDialog = new ConfirmDialog(mContext, width, height,
					R.style.BottomDialog, msg + "\n" + "是否重试打印？");
		}
		confirmDialog.show();
		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				//打印
				flag = true;
				kitBillPrint(printBillInfo, printSaleFlow, isTotalKitPrint);
			}
		};

		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!flag) {
					printSaleFlow.clear();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the Bluetooth link when the screen leaves the foreground; a later print reconnects
		// when the state is STATE_NONE.
		if (blueComm != null) {
			blueComm.stop();
		}
	}

	//预结账单打印失败弹框
	private void billPrintFailure(String msg) {
		// A confirmed retry runs preSettlePrint again from the start, including the Bluetooth
		// connection wait.
		int width = (int) (activity_bill_detail.getWidth() * 0.76);
		int height = (int) (activity_bill_detail.getHeight() * 0.26);
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height,
				R.style.BottomDialog, "预结账单打印失败\n" + msg + "\n是否重新打印？");
		confirmDialog.show();
		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				preSettlePrint();
			}
		};
	}

	/**
	 * An empty bill is refused. Without the SettleAccounts grant, an authorization check runs and
	 * success calls this method again with true. With it, SettleAccountActivity opens with type 1
	 * and the bill number; its return (request 103) reloads the bill. An empty BillNo does
	 * nothing.
	 */
	private void doSettleAccountQuery(Boolean isGranted) {
		if (saleFlowList.size() == 0) {
			showMessageDialog(getResources().getString(R.string.posmain_Message0001));
			return;
		}
		if (!isGranted) {
			int width = (int) (activity_bill_detail.getWidth() * 0.84);
			int height = (int) (activity_bill_detail.getHeight() * 0.36);

			ExtFunc.grantOperation(mContext, mContext.getString(R.string.grant_title_014),
					100.0, PosEnumOperatorGrant.SettleAccounts,
					new DialogPosGrantCheck.OnSureListener() {
						@Override
						public void onSure() {
							doSettleAccountQuery(true);
						}
					}, width, height);
		} else {
			//结账
			Intent intent = new Intent(this, SettleAccountActivity.class);
			Bundle bundle = new Bundle();
			if (!TextUtils.isEmpty(billInfo.BillNo)) {
				bundle.putInt("type", 1);
				bundle.putString("BillNo", billInfo.BillNo);
				intent.putExtras(bundle);
				startActivityForResult(intent, 103);
			}
		}
	}

	//重新计算合计
	private void refreshMoney() {
		// Recomputes the total from the rows as they stand and always saves it to the bill. Unlike
		// calculateMoney it skips only "2" rows, so premium rows count with their stored Amount.
		// Example: one item of original 30 sold at 24 gives money 24, original 30, discount 6.
		double money = 0.0;
		allOriginalPrice = 0.0;
		for (SaleFlow sale : saleFlowList) {
			if (!"2".equals(sale.packageType)) {
				money += sale.Amount + sale.IngredientAmount + sale.FlavorAddAmount;
				allOriginalPrice += sale.OriginalPrice * sale.Qty + sale.IngredientAmount + sale.FlavorAddAmount;
				if (sale.PackageDetails != null) {
					for (SaleFlow flow : sale.PackageDetails) {
						money += flow.IngredientAmount + flow.FlavorAddAmount;
						allOriginalPrice += flow.IngredientAmount + flow.FlavorAddAmount;
					}
				}
			}
		}
		//折扣信息
		tv_money_sum.setText(ExtFunc.CutLastZero(money));//合计的时候一定要减去折扣的菜品钱
		double moneyDec = allOriginalPrice - money;
		tv_money_dec.setText(ExtFunc.CutLastZero(moneyDec));

		//更新账单合计
		billInfo.SaleMoney = money;
		try {
			DbSQLite.updateBillInfo(billInfo, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//组装套餐明细
	private void linkPackageDetails(ArrayList<SaleFlow> list) {
		// For each package head ("1"), collects every other row with the same flag into its
		// PackageDetails, so the details are the same objects that appear in the list. Example: a
		// head with flag 5 and two rows flagged 5 gets two details.
		for (int i = 0; i < list.size(); i++) {
			SaleFlow sale = list.get(i);
			if ("1".equals(sale.packageType)) {
				ArrayList<SaleFlow> packageDetail = new ArrayList<>();
				for (int j = 0; j < list.size(); j++) {
					if (j != i) {
						SaleFlow flow = list.get(j);
						if (sale.flag == flow.flag) {
							packageDetail.add(flow);
						}
					}
				}
				sale.PackageDetails = packageDetail;
			}
		}
	}

	//弹出更多操作的PopupWindow
	private void showBillMoreWindow(View v) {
		// Popup of 150×138 dp offering kitchen slip reprint and whole-bill return or deletion.
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.window_bill_more, null);
		int width = UIUtils.dipToPx(mContext, 150);
		int height = UIUtils.dipToPx(mContext, 138);
		final PopupWindow popupWindow = new PopupWindow(contentView, width, height, true);
		LinearLayout ll_supplement_kbill = (LinearLayout) contentView.findViewById(R.id.ll_supplement_kbill);//补打厨打单
		LinearLayout ll_bill_delete = (LinearLayout) contentView.findViewById(R.id.ll_bill_delete);//整单退货/强制删单
		//补打厨打单
		ll_supplement_kbill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				isKitBill = true;
				// Reprint as a sale: only rows not marked printed ("1") are cloned; when none
				// remain, the operator is asked whether to reprint every row.
				if (kitBillPrintType != 0) {//不为0，表示是设置过
					billInfo.SaleWay = PosEnumSellWay.SALE;
					printSaleList.clear();
					for (SaleFlow flow : saleFlowList) {
						if (!"1".equals(flow.isPrint)) {
							printSaleList.add(flow.clone());
						}
					}
					//判断是否存在未打印过的，不存在全单补打
					if (printSaleList.size() == 0) {
						kitPrintSelect();
					} else {
						billPrint(false);
					}
				} else {
					showMessageDialog("检测到未设置打印机，请先设置打印机");
				}
			}
		});
		//整单退货/强制删单
		ll_bill_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				int width = (int) (activity_bill_detail.getWidth() * 0.82);
				int height = (int) (activity_bill_detail.getHeight() * 0.32);
				RefundInputDialog refundInputDialog = new RefundInputDialog(mContext, width, height, R.style.BottomDialog, false);
				refundInputDialog.show();
				refundInputDialog.sureListener = new RefundInputDialog.SureListener() {
					@Override
					public void sure(String refundContent) {
						// Whole-bill return: with a kitchen printer, every row is printed as a
						// RETURN slip and the bill is deleted after that print's outcome; without
						// one, the bill is deleted at once. The rows stay in saleFlowList either
						// way, so they can still be cloned for the refund upload below.
						isAllBillReturn = true;
						isKitBill = true;
						if (kitBillPrintType != 0) {//不为0，表示是设置过
							//发起厨打单
							billInfo.SaleWay = PosEnumSellWay.RETURN;
							printSaleList.clear();
							for (SaleFlow flow : saleFlowList) {
								printSaleList.add(flow.clone());
							}
							billPrint(false);
						} else {
							deleteBill();
						}
						if (!APNUtil.tipNetWorkAvailable(BillDetailActivity.this)) {
							showMessageDialog("未检测到可用网络，退单数据未能提交");
						} else {
							for (SaleFlow flow : saleFlowList) {
								refundSaleList.add(flow.clone());
							}
							commitRefundData(refundContent);
						}
					}
				};
			}
		});

		popupWindow.setTouchable(true); // 设置popupwindow可点击
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false passes touches on, so the popup's own items still receive
				// clicks.
				return false;
				// 这里如果返回true的话，touch事件将被拦截   
			}
		});
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));//透明
		final Window window = getWindow();
		final WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Alpha 0.7 fades the screen behind the popup; the dismiss listener sets it back to 1.0.
		layoutParams.alpha = 0.7f;
		window.setAttributes(layoutParams);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// 设置popupwindow显示位置
		popupWindow.showAsDropDown(v, 0, -54);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				layoutParams.alpha = 1.0f;
				window.setAttributes(layoutParams);
			}
		});
	}

	//打印单据
	private void billPrint(final boolean isTotalKitPrint) {
		// Prints printSaleList with billInfo as a kitchen slip on a worker thread, with no
		// Bluetooth link passed. isKitBill chooses the slip type; results come back as 995 to 998
		// on handler.
		if (isTotalKitPrint) {
			//厨打总单
			if (waitDialog != null) {
				waitDialog.putMessage("正在打印厨打总单，请稍候...");
				waitDialog.show();
			}
		} else {
			if (waitDialog != null) {
				waitDialog.putMessage("正在打印厨打单，请稍候...");
				waitDialog.show();
			}
		}
		final Printer prn = new Printer(mContext, true);
		Thread kitPrintThread = new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<PayFlow> theArrayPayFlow = new ArrayList<>();
					boolean printReturn;
					StringBuilder errMessage = new StringBuilder();
					printReturn = prn.printBill(mContext, null, billInfo.SaleMoney, false,
							false, billInfo, printSaleList, theArrayPayFlow,
							errMessage, isKitBill, isTotalKitPrint, false, handler);
					if (!printReturn) {
						if (isTotalKitPrint) {
							Message msg = handler.obtainMessage();
							msg.what = 995;
							msg.obj = "厨打总单打印失败\n" + errMessage.toString();
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 997;
							msg.obj = "厨打单打印失败\n" + errMessage.toString();
							handler.sendMessage(msg);
						}
					} else {
						if (isTotalKitPrint) {
							Message msg = handler.obtainMessage();
							msg.what = 996;
							msg.obj = "打印成功";
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 998;
							msg.obj = "打印成功";
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		kitPrintThread.start();
	}

	//按指定账单和菜品打印厨打单
	private void kitBillPrint(final BillInfo bill, final ArrayList<SaleFlow> saleList, final boolean isTotalKitPrint) {
		// Like billPrint but prints a given snapshot and list, always as a kitchen slip; results
		// come back as 991 to 994, which the handler treats as edited-item prints.
		if (isTotalKitPrint) {
			//厨打总单
			if (waitDialog != null) {
				waitDialog.putMessage("正在打印厨打总单，请稍候...");
				waitDialog.show();
			}
		} else {
			if (waitDialog != null) {
				waitDialog.putMessage("正在打印厨打单，请稍候...");
				waitDialog.show();
			}
		}
		final Printer prn = new Printer(mContext, true);
		Thread kitPrintThread = new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<PayFlow> theArrayPayFlow = new ArrayList<>();
					boolean printReturn;
					StringBuilder errMessage = new StringBuilder();
					printReturn = prn.printBill(mContext, null, bill.SaleMoney, false,
							false, bill, saleList, theArrayPayFlow,
							errMessage, true, isTotalKitPrint, false, handler);
					if (!printReturn) {
						if (isTotalKitPrint) {
							Message msg = handler.obtainMessage();
							msg.what = 991;
							msg.obj = "厨打总单打印失败\n" + errMessage.toString();
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 993;
							msg.obj = "厨打单打印失败\n" + errMessage.toString();
							handler.sendMessage(msg);
						}
					} else {
						if (isTotalKitPrint) {
							Message msg = handler.obtainMessage();
							msg.what = 992;
							msg.obj = "打印成功";
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 994;
							msg.obj = "打印成功";
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		kitPrintThread.start();
	}

	//选择补打
	private void kitPrintSelect() {
		// Reached only when printSaleList came out empty, so confirming fills it with a clone of
		// every row and prints them all.
		int width = (int) (activity_bill_detail.getWidth() * 0.78);
		int height = (int) (activity_bill_detail.getHeight() * 0.28);
		SelectDialog selectDialog = new SelectDialog(mContext, width, height,
				R.style.BottomDialog, "所有菜品均已厨打，是否重新打印全部菜品厨打单？",
				"取消", "确定");
		selectDialog.show();
		selectDialog.selectListener = new SelectDialog.SelectListener() {
			@Override
			public void sure() {
				for (SaleFlow flow : saleFlowList) {
					printSaleList.add(flow.clone());
				}
				billPrint(false);
			}

			@Override
			public void cancel() {
			}
		};
	}

	//删除账单，有可能合并餐台，餐台只有这一笔账单，不是合并账单,餐台为未点餐
	private void deleteBill() {
		// Frees the bill's tables, sends the delete, removes the local bill and closes the screen.
		// A merged group clears every table. A single table with at most one bill is cleared; with
		// more bills only its seats drop by this bill's guests, and its UseStatus becomes 2 (more
		// than two bills) or 0 (exactly two). Example: three bills, 10 seats and 4 guests leave 6
		// seats.
		try {
			if (tablesList.size() > 1) {
				for (TablesInfo table : tablesList) {
					clearTables(table);
				}
			} else {
				if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo) && billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) {//餐台
					if (billList.size() <= 1) {//如果只剩1单或者0单（修改餐台）
						//清理餐台
						clearTables(beforeTable);
					} else {
						if (billList.size() > 2) {//如果多于2单，餐台的状态依然未点餐
							beforeTable.UseStatus = 2;
							if (beforeTable.CurrentSeats >= billInfo.custNum) {
								beforeTable.CurrentSeats -= billInfo.custNum;
							}
						} else {//2单的时候餐台转为空闲
							beforeTable.UseStatus = 0;
							if (beforeTable.CurrentSeats >= billInfo.custNum) {
								beforeTable.CurrentSeats -= billInfo.custNum;
								beforeTable.CurrentSeats = beforeTable.CurrentSeats >= 0 ? beforeTable.CurrentSeats : 0;
							}
						}
						DbSQLite.updateTablesInfo(beforeTable);
						//推送餐台状态
						tableSyncOperation(beforeTable);
					}
				}
			}
			// Runs for every bill type, after any table update, so synced clients see the table
			// change before the bill disappears.
			deleteBillDataSync();//删除账单
			DbSQLite.deleteSuspendedBill(billNo);//删除挂单
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		AtyContainer.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/** 清台操作*/
	private void clearTables(TablesInfo t) {
		// Resets every occupancy field to zero or empty, saves the table and syncs it.
		t.CurrentSeats = 0;
		t.Status = 0;
		t.MainTableId = 0L;
		t.OpenDate = "";
		t.UseStatus = 0;
		t.Memo = "";
		try {
			DbSQLite.updateTablesInfo(t);
			tableSyncOperation(t);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** 标记账单已打印预结单*/
	private void tableOperation() {
		// Marks the bill as pre-settle printed and saves it before printing, so the mark stays
		// even if the print fails.
		billInfo.IsPrintAdvancePayBill = "Y";
		try {
			DbSQLite.updateBillInfo(billInfo, true);
			updateBillDataSync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 改台操作
	 */
	private void selectTable() {
		// 如果当前是拼台状态,则不允许修改桌位;
		if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)) {
			try {
				// billList only has entries for an unmerged table bill, so this check blocks table
				// changes only when several bills share one table.
				if (billList.size() > 1) {
					showMessageDialog("该桌位属于拼台状态，不允许修改桌位");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Intent intent2 = new Intent(BillDetailActivity.this, TableActivity.class);
		Bundle b = new Bundle();
		// 得到所有选中桌位的名字，将其放入到bundle中;
		StringBuilder builder = new StringBuilder();
		if (tablesList.size() > 0) {
			for (int i = 0; i < tablesList.size(); i++) {
				builder.append(tablesList.get(i).Name);
				if (i + 1 != tablesList.size()) {
					builder.append(",");
				}
				// Any existing table means premium rows may exist, so the table result will clear
				// them first.
				hasPremiumItems = true;
			}

		}
		b.putString("TableName", builder.toString());// 当前桌位;
		intent2.putExtras(b);
		startActivityForResult(intent2, 100);
	}

	/** 加菜操作*/
	private void billAddFood() {
		Intent intent = new Intent(this, OrderDishesActivity.class);// 跳转至添加菜单页面
		Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)
				&& billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) {
			try {
				// The table Id is passed as an int; non-table bills or bills with no card number
				// send 0.
				bundle.putInt("TableId", (int) DbSQLite.getTablesByTableName(
						billInfo.CardNo).Id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			bundle.putInt("TableId", 0);
		}
		bundle.putString("BillNo", billNo);
		bundle.putBoolean("AddFood", true);
		intent.putExtras(bundle);
		startActivity(intent);
		// No result comes back; every screen in AtyContainer closes, and OrderDishesActivity takes
		// over with the bill number and the AddFood flag.
		this.finish();
		AtyContainer.getInstance().finishAllActivity();
	}

	/**
	 * 换桌小票数据准备打印
	 */
	private void tableChangeDataPrint() {
		// Works out which tables were left and which were joined, by Id. Example: before {A1,A2},
		// after {A2,A3} gives out {A1} and in {A3}. A bill printer prints first, and the kitchen
		// slip follows from the handler; with only a kitchen printer, it prints directly.
		outTableList.clear();
		inTableList.clear();
		for (TablesInfo t : afterTableList) {
			inTableList.add(t.clone());
		}
		for (TablesInfo t : tablesList) {
			outTableList.add(t.clone());
		}
		int inTableSize = inTableList.size();
		int outTableSize;
		for (int i = 0; i < inTableSize; i++) {
			for (int j = 0; j < tablesList.size(); j++) {
				if (inTableList.get(i).Id == tablesList.get(j).Id) {
					// Stepping i and the size back after a removal keeps the next element from
					// being skipped.
					inTableList.remove(i);
					i -= 1;
					inTableSize -= 1;
					break;
				}
			}
		}

		outTableSize = outTableList.size();
		for (int i = 0; i < outTableSize; i++) {
			for (int j = 0; j < afterTableList.size(); j++) {
				if (outTableList.get(i).Id == afterTableList.get(j).Id) {
					outTableList.remove(i);
					i -= 1;
					outTableSize -= 1;
					break;
				}
			}
		}

		// 换桌大小票
		if (billPrintType != 0) {
			tableChangePrint(false);
		} else if (kitBillPrintType != 0) {
			tableChangePrint(true);
		}
	}

	/**
	 * 换桌小票的打印
	 */
	private void tableChangePrint(final boolean isKitBill) {
		if (waitDialog != null) {
			waitDialog.putMessage("正在打印换桌单，请稍候...");
			waitDialog.show();
		}
		// The printer is created for the kitchen or the bill slip, and the matching printer type
		// then chooses the print path.
		final Printer prn = new Printer(mContext, isKitBill);
		// A kitchen print goes by the kitchen printer type, any other by the bill printer type.
		final int printType = isKitBill ? kitBillPrintType : billPrintType;
		Thread tableChangeThread = new Thread() {
			@Override
			public void run() {
				boolean printReturn = false;
				Message msg = tableChangeHandler.obtainMessage();
				StringBuilder errMessage = new StringBuilder();
				// Bluetooth path: connect when there is no link, then poll every 100 ms up to 50
				// times (about 5 seconds) for STATE_CONNECTED.
				if (printType == 2 || printType == 800) {
					// 检查蓝牙连接是否正常，若否，则尝试连接。
					if (blueComm == null
							|| blueComm.getState() == BluetoothCommunication.STATE_NONE) {
						connectBluetoothPrinterHandler();
					}
					for (int i = 0; i < 50; i++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (blueComm != null
								&& blueComm.getState() == BluetoothCommunication.STATE_CONNECTED) {
							break;
						}
					}
					// A connection still not made after the wait sends 990 with arg1 marking the
					// slip type, so the failure dialog retries the same printer.
					if (blueComm != null
							&& blueComm.getState() != BluetoothCommunication.STATE_CONNECTED) {
						msg.what = 990;
						msg.obj = "连接蓝牙打印机失败";
						msg.arg1 = isKitBill ? 1 : 0;
						tableChangeHandler.sendMessage(msg);
						return;
					}
					printReturn = prn.printTableChangeBill(mContext, billInfo, outTableList,
							inTableList, blueComm, errMessage, tableChangeHandler,
							isKitBill);
				} else if (printType == 1) {
					// Printer type 1 prints the same slip without a Bluetooth link.
					printReturn = prn.printTableChangeBill(mContext, billInfo, outTableList,
							inTableList, null, errMessage, tableChangeHandler,
							isKitBill);
				} else if (printType == 900) {
					// 新大陆打印机。
					printReturn = NewLandPrint(mContext, billInfo, outTableList,
							inTableList, errMessage);
				}
				// A type matching no branch leaves printReturn false, so it is reported as a print
				// failure with an empty message.
				if (!printReturn) {
					Message msg2 = tableChangeHandler.obtainMessage();
					if (isKitBill)
						msg2.what = 987;
					else
						msg2.what = 989;
					msg2.obj = errMessage.toString();
					tableChangeHandler.sendMessage(msg2);
				} else {
					Message msg2 = tableChangeHandler.obtainMessage();
					if (isKitBill)
						msg2.what = 986;
					else
						msg2.what = 988;
					msg2.obj = "打印成功";
					tableChangeHandler.sendMessage(msg2);
				}
			}
		};
		tableChangeThread.start();
	}

	/**
	 * 换桌小票打印失败提示信息
	 */
	private void changeTableBillPrintFail(final boolean isKitBill, String errorMsg) {
		int dialogWidth = (int) (activity_bill_detail.getWidth() * 0.78);
		int dialogHeight = (int) (activity_bill_detail.getHeight() * 0.28);
		// A newline is added only to a non-empty error, so the dialog has no blank line when there
		// is no detail.
		if (!TextUtils.isEmpty(errorMsg)) {
			errorMsg += "\n";
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, dialogWidth,
				dialogHeight, R.style.BottomDialog, "换桌小票打印失败\n" + errorMsg
				+ "是否重试打印？");
		confirmDialog.show();
		confirmDialog.sureListener = new ConfirmDialog.SureListener() {

			@Override
			public void sure() {
				tableChangePrint(isKitBill);
			}
		};
	}

	/**
	 * 处理子界面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results of the screens opened from here, keyed by the request codes 99 to 103.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 99:// 备注消息返回值
			if (resultCode == RESULT_OK) {
				String remarkContent = data.getStringExtra("RemarkContent");
				tv_remark_content.setText(remarkContent);
				// The remark is saved to the bill and synced right away.
				billInfo.memo = remarkContent;// 备注的具体内容，赋值给bill的memo
				try {
					DbSQLite.updateBillInfo(billInfo, true);
					updateBillDataSync();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 100:// 桌位点击选择消息返回值
			if (resultCode == RESULT_OK) {
				String afterTableName = data.getStringExtra("TableName");
				// CancelChangeTable true leaves the tables, premiums and totals untouched.
				boolean cancelChange = data.getBooleanExtra("CancelChangeTable", false);
				TablesInfo tablesInfo;

				if (!cancelChange) {
					// An empty selection clears afterTableList, and doTableStateChange then
					// releases every old table and blanks the card number.
					if (TextUtils.isEmpty(afterTableName) || "".equals(afterTableName)) {

						afterTableList.clear();
						tv_table_no.setText(null);
					} else {
						tv_table_no.setText(afterTableName);// 赋值给页面中的台位号；
						// Names come back joined by commas; "A1,A2" gives two table lookups.
						String[] afterArray = afterTableName.split(",");
						afterTableList.clear();
						for (String name : afterArray) {
							try {
								tablesInfo = DbSQLite.getTablesByTableName(name);
								afterTableList.add(tablesInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// The slip must be prepared before doTableStateChange, which replaces
					// tablesList, since the out and in lists are worked out from the old and new
					// tables.
					if (billPrintType != 0 || kitBillPrintType != 0) {
						// 换台小票打印;
						tableChangeDataPrint();

					}
					// 更新换桌后的台位状态;
					doTableStateChange();
					// 如果存在赠送项，必须取消。
					if (hasPremiumItems) {
						// Old premium rows are removed from the list and the database before the
						// new table's premiums are added, so they never count twice.
						clearPremiums();
						hasPremiumItems = false;
					}

					// A percentage premium added here reads sumMoney as it was before the
					// calculateMoney below.
					if (afterTableList.size() > 0) {
						addTablePremiums(afterTableList.get(0));// 添加选中桌位所对应项目的费用
					}
					// 对金额重新进行计算。
					calculateMoney();
					// 需要对金额重新进行赋值
					billInfo.SaleMoney = sumMoney;
					try {
						DbSQLite.updateBillInfo(billInfo, true);
						updateBillDataSync();
					} catch (Exception e) {
						e.printStackTrace();
					}

					billItemAdapter.notifyDataSetChanged();
					setListViewHeightBaseOnChildren(lv_bill);
					afterTableList.clear();
				}
			}
			break;
		case 101:// 折扣返回界面调用
			if (resultCode == RESULT_OK) {
				// Result of ChangePriceActivity: a positive SendNum becomes a give-away; otherwise
				// the row is read back from the database using the returned DiscountType and
				// IsSend, and its price fields are copied into the row in memory.
				int discountType = 0;
				boolean isSend = false;
				// 判断sendNum是否大于零；
				// 如果大于0，改变单品的赠送属性；否则仍然维持折扣信息不变；
				sendNum = 0.0;
				if (data != null) {
					sendNum = data.getDoubleExtra("SendNum", 0);
					// 默认为0
					discountType = data.getIntExtra("DiscountType", 0);
					// 默认为否
					isSend = data.getBooleanExtra("IsSend", false);
				}
				try {
					if (sendNum > 0) { // 执行赠送菜操作
						sendNum(sendNum);
					} else {
						SaleFlow sf = DbSQLite.querySaleFlowById(saleFlow.ItemId, saleFlow.flag,
								discountType, isSend);
						// 若是套餐，把返回单品折扣信息写入其套内部明细信息
						if (saleFlow.PackageDetails != null) {
							// Package details are rescaled from the old head quantity to the
							// returned one before saleFlow.Qty is overwritten; the order matters.
							// Example: detail Amount 20 with head 2 becoming 3 gives 30.
							for (int i = 0; i < saleFlow.PackageDetails.size(); i++) {
								SaleFlow sale = saleFlow.PackageDetails.get(i);
								sale.Amount = sale.Amount / saleFlow.Qty * sf.Qty;// 套内单品的金额
								sale.FlavorAddAmount = sale.FlavorAddAmount / saleFlow.Qty * sf.Qty;// 套内单品的口味加价金额
								sale.IngredientAmount = sale.IngredientAmount
										/ saleFlow.Qty * sf.Qty;// 套内单品的配料加价金额
								sale.Qty = sf.Qty;
							}
						}

						saleFlow.Amount = sf.Amount;
						saleFlow.FlavorAddAmount = sf.FlavorAddAmount;// 口味加价金额
						saleFlow.IngredientAmount = sf.IngredientAmount;// 配料加价金额
						saleFlow.Price = sf.Price;// 折扣后价格
						saleFlow.DiscountType = sf.DiscountType;
						saleFlow.Qty = sf.Qty;
						billItemAdapter.notifyDataSetChanged();
						setListViewHeightBaseOnChildren(lv_bill);
						// 修改单品折扣
						refreshMoney();

					}

					updateBillDataSync();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		case 102:// 会员信息选择完毕后,获取到会员信息，并刷新UI
			if (resultCode == RESULT_OK && data != null) {
				// 获取返回的值，然后进行最终的修改；
				try {
					// An empty or unparsable MemberId gives 0, which removes the member from the
					// bill.
					String id = data.getStringExtra("MemberId");
					if (id != null && !TextUtils.isEmpty(id)) {

						memberId = Long.valueOf(data.getStringExtra("MemberId"));
					} else {
						memberId = 0L;
					}
				} catch (Exception e) {
					e.printStackTrace();
					memberId = 0L;
				}

				waitDialog.putMessage("正在更新会员信息，请稍候...");
				waitDialog.show();
				// The member query and the money update run on the UI thread, because repricing
				// changes the rows the bill list shows; memberId 0 means unbind the member.
				Runnable updateMember = new Runnable() {
					// Runs through runOnUiThread; the 2000 message posted at the end of
					// updateSaleMoney then runs after it, on the same thread.
					@Override
					public void run() {

						try {
							// A nonzero id binds that member and reprices the rows; 0 clears the
							// member and reprices back.
							if (memberId != 0) {
								// 查询会员并绑定到账单;
								memberInfo = DbSQLite.queryMemberById(memberId);
								useMember(memberInfo);
							} else {
								clearMember();
							}
							Log.i("BillDetailActivity", "billInfo.MemberInfo.MemberId"
									+ billInfo.MemberInfo.MemberId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				runOnUiThread(updateMember);
			}
			break;
		case 103:
			// 在结账操作执行完毕后,返回
			Log.i("BillDetailActivity", "------------SETTLE_ACCOUNT_CODE----------");
			// Settlement can change or remove the bill, so it is reloaded on every return from
			// that screen.
			refreshBill();
			break;
		}

	}

	/**
	 * 选中会员信息
	 */
	private void useMember(MemberInfo memberInfo) {
		// Copies the chosen member into the bill (DiscountRate from the category) and then
		// reprices every row.
		billInfo.MemberInfo.AccountScore = memberInfo.AccountScore;
		billInfo.MemberInfo.Birthday = memberInfo.Birthday;
		billInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
		billInfo.MemberInfo.MemberCode = memberInfo.Code;
		billInfo.MemberInfo.MemberName = memberInfo.Name;
		billInfo.MemberInfo.CategoryName = memberInfo.category.Name;
		billInfo.MemberInfo.CategoryCode = memberInfo.category.Code;
		billInfo.MemberInfo.DiscountRate = memberInfo.category.DiscountRate;
		billInfo.MemberInfo.IsCountScore = memberInfo.category.IsCountScore;
		billInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
		billInfo.MemberInfo.Scheme = memberInfo.category.Scheme;
		billInfo.MemberInfo.MemberId = memberInfo.Id;
		billInfo.MemberInfo.Sex = memberInfo.Sex;
		billInfo.MemberInfo.MemberPhone = memberInfo.Phone;
		billInfo.MemberInfo.remainValue = memberInfo.RemainAmt;
		billInfo.MemberInfo.remainScore = memberInfo.RemainScore;
		billInfo.MemberInfo.hasPwd = memberInfo.hasPwd;
		billInfo.MemberInfo.isSaving = memberInfo.isSaving;
		billInfo.MemberInfo.Status = memberInfo.Status;

		updateSaleMoney();
	}

	private void updateSaleMoney() {
		// With no rows, 1997 is sent so mHandler closes the wait dialog and shows an error; the
		// 2000 message is not sent.
		if (saleFlowList.size() == 0) {
			Message msg = new Message();
			msg.what = 1997;
			mHandler.sendMessage(msg);
			return;
		}
		Map<String, Integer> halfFoodNum = new HashMap<String, Integer>();//买半算的商品 记录总数量
		// size is fixed at the start, so rows added during the loop (split copies, free copies)
		// are not visited; rows removed step i and size back.
		for (int i = 0, size = saleFlowList.size(); i < size; i++) {
			SaleFlow sale = saleFlowList.get(i);
			// 套餐子类或者赠送就跳过
			if ("2".equals(sale.packageType) || "3".equals(sale.packageType) ||
					sale.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()){
				continue;
			}
			// 是否为赠送
			boolean isSend = sale.Price == 0;

			// type is the row's current discount type, used only by the fallback branch to keep a
			// manual price change or single-item discount.
			int type = sale.DiscountType.getValue();

			Promotion mPromotion = null;
			try {
				mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// modeType stays 0 with no promotion or an unparsable ModeType, which sends the row to
			// the plain member or plain-price path.
			int modeType = 0;
			try {
				if (null != mPromotion) {
					modeType = Integer.parseInt(mPromotion.ModeType);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// 如果有会员，会员优先
			try {
				// Member branch, for a member with a rate from 0 to 100. memberPrice is the
				// original price × rate / 100, rounded to 2 decimals: 28.5 at 88 gives 25.08.
				if (billInfo.MemberInfo.MemberId != 0
						&& (billInfo.MemberInfo.DiscountRate >= 0 && billInfo.MemberInfo.DiscountRate <= 100)) {
					double memberPrice = ExtFunc.round(sale.OriginalPrice
							* billInfo.MemberInfo.DiscountRate * 0.01f, 2);
					// 如果是全额打折
					if (modeType == PosEnumDiscountType.PromotionsToofer
							.getValue()) {
						// 如果这笔聚合，单品促销范围都包含此商品
						if (promotionRange(billInfo, mPromotion)) {

							// 如果会员单，也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 已经是赠送的商品，不需要改变促销打折
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {

									continue;
								}
								// Buy-one-get-one, with the item in both the bill's range and the
								// member bill's range: free rows stay as they are and every other
								// row takes the member price.
								updateMemberSaleFlow(sale, memberPrice, isSend);

							} else {
								// 如果不在范围内，全部回到单品会员
								updateMemberSaleFlow(sale, memberPrice, isSend);

								// 添加赠送
								addSendSaleFlow(sale);

							}

						} else {
							// 如果聚合，单品都不在范围内，判断会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 如果是已经赠送的商品 删除掉
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {

									// In the member's range but not the bill's: the free row is
									// deleted from the database and the list, and the index steps
									// back so the next row is not skipped.
									DbSQLite.deleteSaleFlow(sale.ItemId,
											sale.flag,
											sale.DiscountType.getValue(),
											sale.Price == 0.0);

									// 删除掉产品
									saleFlowList.remove(i);
									// 数量减少
									i--;
									size--;
								} else {
									updateMemberSaleFlow(sale, memberPrice,
											isSend);
								}

							} else {
								// 两个范围都不在
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}

						}
						// 如果是第二份半价
					} else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice
							.getValue()) {
						// halfFoodNum counts copies of each ItemCode in list order, so halfNum is
						// 1, 2, 3 … for the 1st, 2nd, 3rd copy; odd numbers are the full-price
						// copies.
						int halfNum = 0;
						if (halfFoodNum.containsKey(sale.ItemCode)) {
							halfNum = halfFoodNum.get(sale.ItemCode);
							halfNum++;
							halfFoodNum.put(sale.ItemCode, halfNum);
						} else {
							halfNum = 1;
							halfFoodNum.put(sale.ItemCode, halfNum);
						}

						// 如果这笔聚合，单品促销范围都包含次商品
						if (promotionRange(billInfo, mPromotion)) {

							// 如果会员单，也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// In both ranges, only odd copies take the member price; even
									// copies keep their half price.
									updateMemberSaleFlow(sale, memberPrice,
											isSend);

								}

							} else {
								// 如果不在范围内，全部回到单品会员
								if (!"Y".equals(sale.Weighted)) {
									// 原聚合单数量大于1份，改造多份半价的数据，分开半价和非半半价的商品
									if (sale.Qty > 1) {
										// 加入新的非半价的商品
										for (int j = 0; j < sale.Qty - 1; j++) {
											// In the bill's range only, a non-weighed row with
											// quantity above 1 is split: quantity − 1 new
											// member-price rows of quantity 1 are added (3 gives
											// two new rows), and this row becomes 1.
											addAllPriceSale(sale, true);
										}
										sale.Qty = 1.0;

										updateMemberSaleFlow(sale, memberPrice,
												isSend);

									} else {
										updateMemberSaleFlow(sale, memberPrice,
												isSend);
									}
								} else {
									updateMemberSaleFlow(sale, memberPrice,
											isSend);
								}
							}

						} else {
							// 如果聚合，第二份半价不在范围内，判断会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// Odd copies take the member price; even ones return to full
									// or member price through changeHalfForFormer.
									updateMemberSaleFlow(sale, memberPrice,
											isSend);

								} else {
									// 改成第一份价格
									changeHalfForFormer(sale);

								}

							} else {
								// 两个范围都不在
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}

						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecPrice
							.getValue()) {
						// 如果是指定金额
						double specPrice;
						// Fixed-price promotion: the lower of member price and SpecialPrice wins.
						// An unparsable SpecialPrice becomes 1000000 so the member price wins.
						// Example: member 20 and special 18 give 18.
						if (promotionRange(billInfo, mPromotion)) {
							try {
								specPrice = Double
										.parseDouble(mPromotion.SpecialPrice);
							} catch (NumberFormatException e) {
								specPrice = 1000000;
								e.printStackTrace();
							}
							// 会员价 <= 指定价，使用会员价
							if (memberPrice <= specPrice) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							} else {
								// 会员价 > 指定价，使用指定价
								updateSpecPriceSaleFlow(sale, specPrice, isSend);
							}

						} else {
							updateMemberSaleFlow(sale, memberPrice, isSend);
						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount
							.getValue()) {
						// 如果是折扣
						double discount;
						if (promotionRange(billInfo, mPromotion)) {
							try {
								// Percent promotion: afterPrice is original × discount / 100, and
								// the lower of it and the member price wins. An unparsable
								// Discount becomes 100, the full price. Example: original 50 at 80
								// gives 40, which beats a member price of 45.
								discount = Double.parseDouble(mPromotion.Discount);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								discount = 100;
							}
							// 折扣价
							double afterPrice = sale.OriginalPrice * discount
									* 0.01f;
							// 会员价 <= 折扣价，使用会员价
							if (memberPrice <= afterPrice) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							} else {
								// 会员价 > 折扣价，使用折扣价
								sale.Price = afterPrice;
								sale.Amount = sale.Price * sale.Qty;
								int discountType = sale.DiscountType.getValue();
								sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
								try {
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {
							updateMemberSaleFlow(sale, memberPrice, isSend);
						}

					} else {
						// 如果单品改价
						if (type == PosEnumDiscountType.ChangePriceOne
								.getValue()) {
							// A manual price or single-item discount is kept unless the member
							// price is no higher; a manual 20 stays when the member price is 24.
							if (memberPrice <= sale.Price) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}
						} else if (type == PosEnumDiscountType.DiscountOne
								.getValue()) {
							if (memberPrice <= sale.Price) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}
						} else {
							updateMemberSaleFlow(sale, memberPrice, isSend);

						}

						if ("1".equals(sale.packageType)
								&& sale.PackageDetails != null) {
							for (SaleFlow saleFlow : sale.PackageDetails) {
								// Package details are multiplied by the member rate from their
								// current Price, and take the head's discount type.
								saleFlow.Price = saleFlow.Price
										* billInfo.MemberInfo.DiscountRate * 0.01f;
								saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
								saleFlow.DiscountType = sale.DiscountType;
								DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
							}
						}

					}

					// Ends the member branch for this row, so the non-member pricing below never
					// runs for it.
					continue;

				} else {
					// 如果是全额打折
					if (modeType == PosEnumDiscountType.PromotionsToofer
							.getValue()) {
						// 如果这笔聚合，单品促销范围都包含此商品
						if (promotionRange(billInfo, mPromotion)) {

							// 单品会员也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 已经是赠送的商品，不需要改变促销打折
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {
									continue;
								}
								// No member, buy-one-get-one in both ranges: free rows stay;
								// others return to the original price marked as buy-one-get-one.
								updateTooferSaleFlow(sale, isSend);

							} else {
								// 单品会员不在范围内，全部回到原价
								// 单品价格为0并且是全额打折，不需要变
								if (sale.Price != 0.0
										|| sale.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer
										.getValue()) {
									// In the bill's range only: paid rows return to the original
									// price and a free copy is added by addSendSaleFlow.
									updateTooferSaleFlow(sale, isSend);
								}

								// 添加赠送
								addSendSaleFlow(sale);

							}

						} else {
							// 如果聚合，单品都不在范围内，判断单品会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 如果是已经赠送的商品 删除掉
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {

									DbSQLite.deleteSaleFlow(sale.ItemId,
											sale.flag,
											sale.DiscountType.getValue(),
											sale.Price == 0.0);

									// 删除掉产品
									saleFlowList.remove(i);
									// 数量减少
									i--;
									size--;
								} else {
									// In neither range, or a paid row in the member's range only:
									// the row returns to the original price with no discount.
									updateNoneSaleFlow(sale, isSend);
								}

							} else {
								// 两个范围都不在
								updateNoneSaleFlow(sale, isSend);
							}

						}
						// 如果是第二份半价
					} else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice
							.getValue()) {
						int halfNum = 0;
						if (halfFoodNum.containsKey(sale.ItemCode)) {
							halfNum = halfFoodNum.get(sale.ItemCode);
							halfNum++;
							halfFoodNum.put(sale.ItemCode, halfNum);
						} else {
							halfNum = 1;
							halfFoodNum.put(sale.ItemCode, halfNum);
						}

						// 如果这笔聚合，单品促销范围都包含次商品
						if (promotionRange(billInfo, mPromotion)) {

							// 如果会员单，也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// 改成原价
									sale.Price = sale.OriginalPrice;
									// No member, in both ranges: odd copies go back to the full
									// price marked as second-half-price; the second pass below
									// sets the even ones.
									sale.Amount = sale.Price * sale.Qty;
									int discountType = sale.DiscountType
											.getValue();
									sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);
								}

							} else {
								// 如果不在范围内，恢复原价
								if (!"Y".equals(sale.Weighted)) {
									// 原聚合单数量大于1份，改造多份半价的数据，分开半价和非半价的商品
									if (sale.Qty > 1) {
										// 加入新的非半价的商品
										for (int j = 0; j < sale.Qty - 1; j++) {
											// Non-weighed rows with quantity above 1 are split
											// into full-price rows of quantity 1; this row is then
											// set to 1 as well, whatever its quantity was.
											addAllPriceSale(sale, false);
										}

									}
									sale.Qty = 1.0;
									// 改成原价
									sale.Price = sale.OriginalPrice;
									sale.Amount = sale.Price * sale.Qty;
									int discountType = sale.DiscountType
											.getValue();
									sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);

								} else { // 如果是计重商品
									// 恢复到原价
									sale.Price = sale.OriginalPrice;
									sale.Amount = sale.Price * sale.Qty;
									int discountType = sale.DiscountType
											.getValue();
									sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);
								}
							}

						} else {
							// 如果聚合，第二份半价不在范围内，判断会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// Odd copies return to the original price; non-weighed ones
									// are forced to quantity 1 first.
									if (!"Y".equals(sale.Weighted)) {
										sale.Qty = 1.0;
									}
									updateNoneSaleFlow(sale, isSend);

								} else {
									// 改成第一份价格
									changeHalfForFormer(sale);

								}
							} else {
								// 两个范围都不在
								updateNoneSaleFlow(sale, isSend);
							}

						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecPrice
							.getValue()) {
						// No member, fixed price in range: the row takes SpecialPrice. If it
						// cannot be parsed, the price stays, only the type changes to
						// PromotionsSpecPrice, and the amount is recalculated.
						if (promotionRange(billInfo, mPromotion)) {
							// 如果是指定金额
							double specPrice;
							try {
								specPrice = Double
										.parseDouble(mPromotion.SpecialPrice);
								updateSpecPriceSaleFlow(sale, specPrice, isSend);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								sale.Amount = sale.Price * sale.Qty;
								int discountType = sale.DiscountType.getValue();
								sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
								DbSQLite.updateSaleFlow(sale, sale.flag,
										discountType, isSend);
							}
						} else {
							updateNoneSaleFlow(sale, isSend);
						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount
							.getValue()) {
						if (promotionRange(billInfo, mPromotion)) {
							// 如果是折扣
							double discount;
							try {
								discount = Double.parseDouble(mPromotion.Discount);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								discount = 100;
							}
							// No member, percent in range: Price is original × discount / 100, so
							// 50 at 80 gives 40; an unparsable Discount leaves the full price.
							sale.Price = sale.OriginalPrice * discount * 0.01f;
							sale.Amount = sale.Price * sale.Qty;
							int discountType = sale.DiscountType.getValue();
							sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
							DbSQLite.updateSaleFlow(sale, sale.flag,
									discountType, isSend);
						} else {
							updateNoneSaleFlow(sale, isSend);
						}
					} else {
						updateNoneSaleFlow(sale, isSend);

						// A package head without a member also resets each detail to its original
						// price and the head's discount type.
						if ("1".equals(sale.packageType)
								&& sale.PackageDetails != null) {
							for (SaleFlow saleFlow : sale.PackageDetails) {
								saleFlow.Price = saleFlow.OriginalPrice;
								saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
								saleFlow.DiscountType = sale.DiscountType;
								DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Second pass: for second-half-price items in the bill's range but not the member's, every
		// second copy of each ItemCode (2nd, 4th …) becomes half price; num holds the count of
		// copies seen before this one.
		Map<String, Integer> evenHalfMap = new HashMap<String, Integer>();
		for (int i = 0; i < saleFlowList.size(); i++) {
			SaleFlow sale = saleFlowList.get(i);

			Promotion mPromotion = null;
			try {
				mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int modeType = 0;
			if (null != mPromotion) {
				try {
					modeType = Integer.parseInt(mPromotion.ModeType);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// 如果是第二份半价，并且这笔在范围内，单品会员不在范围内
			if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice
					.getValue()) {
				if (promotionRange(billInfo, mPromotion)
						&& !promotionRange(memberBillInfo, mPromotion)) {
					if (!evenHalfMap.containsKey(sale.ItemCode)) {
						evenHalfMap.put(sale.ItemCode, 1);
					} else {
						int num = evenHalfMap.get(sale.ItemCode);
						if (num % 2 == 1) {
							// 改成第二份半价
							changeFormerForHalf(sale);

						}
						evenHalfMap.put(sale.ItemCode, ++num);
					}
				}

			}
		}
		// Tells mHandler the repricing is done; it recomputes and saves the total, refreshes the
		// list and member bar, and syncs.
		Message msg = new Message();
		msg.what = 2000;
		mHandler.sendMessage(msg);
	}

	private void updateMemberSaleFlow(SaleFlow sale, double memberPrice,
									  boolean isSend) {
		// Sets the member price; the old discount type is passed to updateSaleFlow so the stored
		// row can be found, and the other update helpers below follow the same pattern.
		sale.Price = memberPrice;
		sale.Amount = sale.Qty * memberPrice;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.MemberPrice;

		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateNoneSaleFlow(SaleFlow sale, boolean isSend) {
		// Back to the original price with discount type None.
		sale.Price = sale.OriginalPrice;
		sale.Amount = sale.Price * sale.Qty;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.None;
		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateTooferSaleFlow(SaleFlow sale, boolean isSend) {
		// Back to the original price, marked as buy-one-get-one.
		sale.Price = sale.OriginalPrice;
		sale.Amount = sale.Price * sale.Qty;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.PromotionsToofer;
		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateSpecPriceSaleFlow(SaleFlow sale, double specPrice,
										 boolean isSend) {
		// Sets the fixed promotion price and marks the row PromotionsSpecPrice.
		sale.Price = specPrice;
		sale.Amount = sale.Price * sale.Qty;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void addSendSaleFlow(SaleFlow sale) {
		// Adds a free (Price 0) buy-one-get-one row with the same flag and quantity as sale, so
		// the pair shares one group. Its row number is querySaleFlowQty with 0, and flavors and
		// ingredients are left empty.
		SaleFlow returnSale = new SaleFlow();
		int sum = 0;
		try {
			sum = DbSQLite.querySaleFlowQty(sale.BillNo, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		returnSale.Amount = 0;
		returnSale.BakDiscountType = sale.BakDiscountType;
		returnSale.BakDiscountType2 = sale.BakDiscountType2;
		returnSale.BakFlavorAddAmount = sale.BakFlavorAddAmount;
		returnSale.BakSaleMoney = sale.BakSaleMoney;
		returnSale.BakSaleMoney2 = sale.BakSaleMoney2;
		returnSale.BakSalePrice = sale.BakSalePrice;
		returnSale.BakSalePrice2 = sale.BakSalePrice2;
		returnSale.BillNo = sale.BillNo;
		returnSale.CategoryId = sale.CategoryId;
		returnSale.CurrentReturnQty = sale.CurrentReturnQty;
		returnSale.DataFlag = sale.DataFlag;
		returnSale.DiscountType = PosEnumDiscountType.PromotionsToofer;
		returnSale.DeductType = sale.DeductType;
		returnSale.DeductValue = sale.DeductValue;
		returnSale.FlavorsIds = "";
		returnSale.FlavorAddAmount = 0;
		returnSale.FlavorList = null;
		returnSale.flag = sale.flag;
		returnSale.hexId = sale.hexId;
		returnSale.hexItemId = sale.hexItemId;
		returnSale.ItemId = sale.ItemId;
		returnSale.ItemCode = sale.ItemCode;
		returnSale.ItemName = sale.ItemName;
		returnSale.itemSpecName = sale.itemSpecName;
		returnSale.isEstimateCleared = sale.isEstimateCleared;
		returnSale.isLabelPrint = sale.isLabelPrint;
		returnSale.ischangePrice = sale.ischangePrice;
		returnSale.isDiscounted = sale.isDiscounted;
		returnSale.isFetch = sale.isFetch;
		returnSale.isPrint = sale.isPrint;
		returnSale.isPrintKitBill = sale.isPrintKitBill;
		returnSale.num = sale.num;
		returnSale.OriginalPrice = sale.OriginalPrice;
		returnSale.Price = 0;
		returnSale.Pic = sale.Pic;
		returnSale.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
		returnSale.PackageSaleFlowId = sale.PackageSaleFlowId;
		returnSale.packageItemId = sale.packageItemId;
		returnSale.printNo = sale.printNo;
		returnSale.packageType = sale.packageType;
		returnSale.position = sale.position;
		returnSale.Qty = sale.Qty;
		returnSale.ReturnQty = sale.ReturnQty;
		returnSale.RowNo = sum;
		// 更新销售提成成员
		returnSale.SalesmanAmt = sale.SalesmanAmt;
		returnSale.SalesmanId = sale.SalesmanId;
		returnSale.SalesmanCode = sale.SalesmanCode;
		returnSale.time = sale.time;
		returnSale.type = sale.type;

		returnSale.ingredient = "";
		returnSale.IngredientAmount = 0.0;
		returnSale.BakIngredientAmount = 0.0;

		saleFlowList.add(returnSale);
		try {
			DbSQLite.addSaleFlow(returnSale);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 复制商品，并添加一条数量为1的新saleFlow
     * @param saleFlow 复制的商品
     * @param isMember 是否按会员价
     */
    private void addAllPriceSale(SaleFlow saleFlow, boolean isMember) {
        // Adds one quantity-1 copy of saleFlow with a new flag and the list size as row number, at
        // the member price (unrounded, e.g. 30 at 88 gives about 26.4) or at full price marked
        // second-half-price. The new row is the one put in the list and the database.
        long time = ExtFunc.newFlag(saleFlowList);
        int rowNo = saleFlowList.size();
        SaleFlow newSaleFlow = new SaleFlow();
        newSaleFlow.OriginalPrice = saleFlow.OriginalPrice;
        newSaleFlow.Qty = 1;
        if (isMember) {
            newSaleFlow.Price = newSaleFlow.OriginalPrice * (double) billInfo.MemberInfo.DiscountRate * 0.01f;
            newSaleFlow.Amount = newSaleFlow.Price * newSaleFlow.Qty;
            newSaleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            newSaleFlow.Price = newSaleFlow.OriginalPrice;
            newSaleFlow.Amount = newSaleFlow.Price * newSaleFlow.Qty;
            newSaleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
        newSaleFlow.BakDiscountType = saleFlow.BakDiscountType;
        newSaleFlow.BakDiscountType2 = saleFlow.BakDiscountType2;
        newSaleFlow.BakFlavorAddAmount = saleFlow.BakFlavorAddAmount;
        newSaleFlow.BakSaleMoney = saleFlow.BakSaleMoney;
        newSaleFlow.BakSaleMoney2 = saleFlow.BakSaleMoney2;
        newSaleFlow.BakSalePrice = saleFlow.BakSalePrice;
        newSaleFlow.BakSalePrice2 = saleFlow.BakSalePrice2;
        newSaleFlow.BillNo = saleFlow.BillNo;
        newSaleFlow.CategoryId = saleFlow.CategoryId;
        newSaleFlow.CurrentReturnQty = saleFlow.CurrentReturnQty;
        newSaleFlow.DataFlag = saleFlow.DataFlag;
        newSaleFlow.DeductType = saleFlow.DeductType;
        newSaleFlow.DeductValue = saleFlow.DeductValue;
        newSaleFlow.FlavorsIds = saleFlow.FlavorsIds;
        newSaleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount;
        newSaleFlow.FlavorList = saleFlow.FlavorList;
        newSaleFlow.flag = time;
        newSaleFlow.hexId = saleFlow.hexId;
        newSaleFlow.hexItemId = saleFlow.hexItemId;
        newSaleFlow.ItemId = saleFlow.ItemId;
        newSaleFlow.ItemCode = saleFlow.ItemCode;
        newSaleFlow.ItemName = saleFlow.ItemName;
        newSaleFlow.itemSpecName = saleFlow.itemSpecName;
        newSaleFlow.isEstimateCleared = saleFlow.isEstimateCleared;
        newSaleFlow.isLabelPrint = saleFlow.isLabelPrint;
        newSaleFlow.ischangePrice = saleFlow.ischangePrice;
        newSaleFlow.isDiscounted = saleFlow.isDiscounted;
        newSaleFlow.isFetch = saleFlow.isFetch;
        newSaleFlow.isPrint = saleFlow.isPrint;
        newSaleFlow.isPrintKitBill = saleFlow.isPrintKitBill;
        newSaleFlow.num = saleFlow.num;
        newSaleFlow.Pic = saleFlow.Pic;
        newSaleFlow.PackageDetails = saleFlow.PackageDetails;
        newSaleFlow.PackageDetailsTotalPrice = saleFlow.PackageDetailsTotalPrice;
        newSaleFlow.PackageSaleFlowId = saleFlow.PackageSaleFlowId;
        newSaleFlow.packageItemId = saleFlow.packageItemId;
        newSaleFlow.printNo = saleFlow.printNo;
        newSaleFlow.packageType = saleFlow.packageType;
        newSaleFlow.position = saleFlow.position;
        newSaleFlow.Qty = 1;
        newSaleFlow.ReturnQty = saleFlow.ReturnQty;
        newSaleFlow.RowNo = rowNo;
        newSaleFlow.SalesmanAmt = saleFlow.SalesmanAmt;
        newSaleFlow.SalesmanId = saleFlow.SalesmanId;
        newSaleFlow.SalesmanCode = saleFlow.SalesmanCode;
        newSaleFlow.time = saleFlow.time;
        newSaleFlow.type = saleFlow.type;
        newSaleFlow.ingredient = saleFlow.ingredient;
        newSaleFlow.IngredientAmount = saleFlow.IngredientAmount;
        newSaleFlow.BakIngredientAmount = saleFlow.BakIngredientAmount;
        saleFlowList.add(newSaleFlow);
        try {
            DbSQLite.addSaleFlow(newSaleFlow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退菜后进行打印
     * @param saleItem saleItem
     * @param qty 退菜数量
     */
    private void backPrintSaleFlow(SaleFlow saleItem, double qty) {
        // Queues a copy of saleItem with quantity qty for the next kitchen slip.
        SaleFlow saleFlow = new SaleFlow();
        backSaleFlow(saleFlow, saleItem, qty);
        //将计算好的saleFlow添加到打印flow中
        printSaleFlow.add(saleFlow);
    }

    //退菜单打印
    private void backRefundSaleFlow(SaleFlow saleItem, double qty) {
        // Queues a copy of saleItem with quantity qty for the refund upload.
        SaleFlow saleFlow = new SaleFlow();
        backSaleFlow(saleFlow, saleItem, qty);
        //将计算好的saleFlow添加到退菜单flow中
        refundSaleList.add(saleFlow);
    }

    //将原商品的打印所需字段复制到当前saleFlow
    private void backSaleFlow(SaleFlow saleFlow, SaleFlow saleItem, double qty) {
        // Amount is Price × qty, while the flavor and ingredient amounts are copied as they stand
        // on the source row. isPrint is set to "0" so the copy always counts as unprinted.
        saleFlow.Amount = saleItem.Price * qty;
        saleFlow.BillNo = saleItem.BillNo;
        saleFlow.FlavorsIds = saleItem.FlavorsIds;
        saleFlow.FlavorAddAmount = saleItem.FlavorAddAmount;
        saleFlow.FlavorList = saleItem.FlavorList;
        saleFlow.ItemId = saleItem.ItemId;
        saleFlow.ItemName = saleItem.ItemName;
        saleFlow.itemSpecName = saleItem.itemSpecName;
        saleFlow.isPrint = "0";
        saleFlow.isPrintKitBill = saleItem.isPrintKitBill;
        saleFlow.OriginalPrice = saleItem.OriginalPrice;
        saleFlow.Price = saleItem.Price;
        saleFlow.packageItemId = saleItem.packageItemId;
        saleFlow.printNo = saleItem.printNo;
        saleFlow.packageType = saleItem.packageType;
        saleFlow.Qty = qty;
        saleFlow.type = saleItem.type;
        saleFlow.ingredient = saleItem.ingredient;
        saleFlow.IngredientAmount = saleItem.IngredientAmount;
        saleFlow.BakIngredientAmount = saleItem.BakIngredientAmount;
    }

    /**
     * 备份账单数据 进行打印
     * @param isBack  是否打印退菜单
     */
    private void backUpPrintBill(boolean isBack) {
        // Copies the bill header used by the kitchen slip into printBillInfo, with SaleWay RETURN
        // for removals and SALE for additions. The callers run it after refreshMoney, so SaleMoney
        // is the new total.
        printBillInfo.billDate = billInfo.billDate;
        printBillInfo.billType = billInfo.billType;
        printBillInfo.BillNo = billInfo.BillNo;
        printBillInfo.CardNo = billInfo.CardNo;
        printBillInfo.isPrintKitBill = billInfo.isPrintKitBill;
        printBillInfo.memo = billInfo.memo;
        printBillInfo.OperatorCode = billInfo.OperatorCode;
        printBillInfo.OperDate = billInfo.OperDate;
        printBillInfo.OperId = billInfo.OperId;
        printBillInfo.realpay = billInfo.realpay;
        printBillInfo.SaleWay = isBack ? PosEnumSellWay.RETURN : PosEnumSellWay.SALE;
        printBillInfo.SaleMoney = billInfo.SaleMoney;
    }


    /**
     * 显示会员信息
     */
    private void showMemberInfo() {
        // Fills or clears the member bar and copies the member into memberBillInfo, whose range
        // updateSaleMoney checks. Since this runs on the 2000 message, memberBillInfo holds the
        // previous member while updateSaleMoney is running.
        if (billInfo.MemberInfo != null && billInfo.MemberInfo.MemberId != 0) {
            ll_member_info.setVisibility(View.VISIBLE);
            tv_member_no.setText(billInfo.MemberInfo.MemberCode);
            tv_member_type.setText(billInfo.MemberInfo.MemberName);
            String discription = (int) billInfo.MemberInfo.DiscountRate + "折";
            tv_member_discount_value.setText(discription);

            memberBillInfo.MemberInfo.AccountScore = billInfo.MemberInfo.AccountScore;
            memberBillInfo.MemberInfo.Birthday = billInfo.MemberInfo.Birthday;
            memberBillInfo.MemberInfo.CategoryName = billInfo.MemberInfo.CategoryName;
            memberBillInfo.MemberInfo.CategoryCode = billInfo.MemberInfo.CategoryCode;
            memberBillInfo.MemberInfo.DiscountRate = billInfo.MemberInfo.DiscountRate;

            memberBillInfo.MemberInfo.hasPwd = billInfo.MemberInfo.hasPwd;
            memberBillInfo.MemberInfo.isSaving = billInfo.MemberInfo.isSaving;
            memberBillInfo.MemberInfo.IsCountScore = billInfo.MemberInfo.IsCountScore;

            memberBillInfo.MemberInfo.MemberCategoryId = billInfo.MemberInfo.MemberCategoryId;
            memberBillInfo.MemberInfo.MemberCode = billInfo.MemberInfo.MemberCode;
            memberBillInfo.MemberInfo.MemberName = billInfo.MemberInfo.MemberName;
            memberBillInfo.MemberInfo.MemberCardNo = billInfo.MemberInfo.MemberCardNo;
            memberBillInfo.MemberInfo.MemberId = billInfo.MemberInfo.MemberId;
            memberBillInfo.MemberInfo.MemberPhone = billInfo.MemberInfo.MemberPhone;
            memberBillInfo.MemberInfo.remainValue = billInfo.MemberInfo.remainValue;
            memberBillInfo.MemberInfo.remainScore = billInfo.MemberInfo.remainScore;
            memberBillInfo.MemberInfo.Scheme = billInfo.MemberInfo.Scheme;
            memberBillInfo.MemberInfo.Sex = billInfo.MemberInfo.Sex;
            memberBillInfo.MemberInfo.Status = billInfo.MemberInfo.Status;

        } else {
            
            // Without a member, memberBillInfo is reset with rate 0, while clearMember sets the
            // bill's own rate to 100.
            ll_member_info.setVisibility(View.GONE);
            tv_member_no.setText(null);
            tv_member_type.setText(null);
            tv_member_discount_value.setText(null);

            memberBillInfo.MemberInfo.AccountScore = 0;
            memberBillInfo.MemberInfo.Birthday = "";
            memberBillInfo.MemberInfo.CategoryCode = "";
            memberBillInfo.MemberInfo.CategoryName = "";
            memberBillInfo.MemberInfo.DiscountRate = 0;

            memberBillInfo.MemberInfo.hasPwd = false;
            memberBillInfo.MemberInfo.isSaving = "N";
            memberBillInfo.MemberInfo.IsCountScore = "N";

            memberBillInfo.MemberInfo.MemberId = 0;
            memberBillInfo.MemberInfo.MemberCode = "";
            memberBillInfo.MemberInfo.MemberCategoryId = 0;
            memberBillInfo.MemberInfo.MemberCardNo = "";
            memberBillInfo.MemberInfo.MemberName = "";
            memberBillInfo.MemberInfo.MemberPhone = "";
            memberBillInfo.MemberInfo.remainValue = "0";
            memberBillInfo.MemberInfo.remainScore = 0;
            memberBillInfo.MemberInfo.Scheme = "N";
            memberBillInfo.MemberInfo.Sex = "";
            memberBillInfo.MemberInfo.Status = "0";
        }
    }

    /**
     * 清除会员信息
     */
    private void clearMember() {
        // Clears the bill's member fields; DiscountRate 100 takes no discount off. Every row is
        // then repriced without a member.
        this.billInfo.MemberInfo.AccountScore = 0;
        this.billInfo.MemberInfo.Birthday = "";
        this.billInfo.MemberInfo.MemberCategoryId = 0;
        this.billInfo.MemberInfo.MemberCode = "";
        this.billInfo.MemberInfo.MemberName = "";
        this.billInfo.MemberInfo.CategoryName = "";
        this.billInfo.MemberInfo.CategoryCode = "";
        this.billInfo.MemberInfo.DiscountRate = 100;
        this.billInfo.MemberInfo.IsCountScore = "N";
        this.billInfo.MemberInfo.MemberCategoryId = 0;
        this.billInfo.MemberInfo.Scheme = "N";
        this.billInfo.MemberInfo.MemberId = 0;
        this.billInfo.MemberInfo.Sex = "";
        this.billInfo.MemberInfo.MemberPhone = "";
        this.billInfo.MemberInfo.remainValue = "0";
        this.billInfo.MemberInfo.remainScore = 0;
        this.billInfo.MemberInfo.hasPwd = false;
        this.billInfo.MemberInfo.isSaving = "N";
        this.billInfo.MemberInfo.Status = "0";
        updateSaleMoney();
    }

    /**
     * Moves the bill to the tables in afterTableList and frees the old ones; the first new table's
     * name becomes the card number. With nothing chosen, the card number is blanked and every old
     * table freed. Finally tablesList takes the new tables, the same objects, so clearing
     * afterTableList afterwards does not empty it.
     */
    private void doTableStateChange() {
        //餐台修改
        if (afterTableList.size() > 0) {
            //取第一个台号作为账单台号
            billInfo.CardNo = afterTableList.get(0).Name;
            try {
                DbSQLite.updateBillInfo(billInfo, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //更新修改后的台号
            for (TablesInfo changeTable : afterTableList) {
                //1合并台号 0未合并
                if (afterTableList.size() > 1) {
                    // Several new tables form a merged group with UseStatus 1 and the first
                    // table's Id as MainTableId; one table stands alone with MainTableId 0.
                    changeTable.UseStatus = 1;
                    changeTable.MainTableId = afterTableList.get(0).Id;//第一台作为主台号
                } else {
                    changeTable.UseStatus = 0;
                    changeTable.MainTableId = 0;
                }
                // Seats come from the guest count shown on screen; text that is not an integer
                // makes parseInt throw.
                if(!TextUtils.isEmpty(tv_people_counting.getText().toString().trim())){
                    changeTable.CurrentSeats = Integer.parseInt(tv_people_counting.getText().toString().trim());
                }
                changeTable.Status = 1;
                changeTable.OpenDate = this.billInfo.billDate;
                try {
                    DbSQLite.updateTablesInfo(changeTable);
                    tableSyncOperation(changeTable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //查找原台号是否仍在修改后的台号中，若不在则需要将其清空为空闲
            if (tablesList.size() > 0) {
                for (int i = 0; i < tablesList.size(); i++) {
                    boolean temp = false;
                    for (int j = 0; j < afterTableList.size(); j++) {
                        if (tablesList.get(i).Id == afterTableList.get(j).Id) {
                            //相同时将标识置为true break
                            temp = true;
                            break;
                        }
                    }
                    //未找到相同,则台号不存在 需要将此tablesInfo status置为0 clear相关数据
                    if (!temp) {
                        // An old table not among the new ones is released and synced.
                        clearTable(tablesList.get(i));
                    }
                }
            }
        } else if (tablesList.size() > 0) {
            //若未选台号 需要将之前的相关信息清除
            billInfo.CardNo = "";
            try {
                DbSQLite.updateBillInfo(billInfo, true);
                for (TablesInfo changeTable : tablesList) {
                    clearTable(changeTable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //保证tablesList中固定为修改后的台号
        tablesList.clear();
        for (TablesInfo tmp : afterTableList) {
            tablesList.add(tmp);
        }
    }

    /**
     * 清空原餐台信息
     *
     * @param beforeTable beforeTable
     */
    private void clearTable(TablesInfo beforeTable) {
        // Releases one table (status, group, open date, memo, seats) and syncs it; the same reset
        // as clearTables.
        beforeTable.OpenDate = "";
        beforeTable.Status = 0;
        beforeTable.MainTableId = 0;
        beforeTable.OpenDate = "";
        beforeTable.UseStatus = 0;
        beforeTable.Memo = "";
        beforeTable.CurrentSeats = 0;
        try {
            DbSQLite.updateTablesInfo(beforeTable);
            tableSyncOperation(beforeTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 查找对应的加价信息，若存在合适的加价则进行添加
     *
     * @param tables 选择桌台
     */
    private void addTablePremiums(TablesInfo tables) {

        //桌台加价 区域加价
        PremiumItems tablePremium = new PremiumItems();
        // Looks up a premium by the table Id and another by its AreaId; an Id above 0 means one
        // was found, and both can apply together.
        PremiumItems areaPremium = new PremiumItems();
        try {
            tablePremium = DbSQLite.getPremiumItemsById(tables.Id);
            areaPremium = DbSQLite.getPremiumItemsById(tables.AreaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //若桌台加价存在，进行判断添加
        if (tablePremium.Id > 0) {
            addPremiums(tablePremium);
        }
        //若区域加价存在 进行判断添加
        if (areaPremium.Id > 0) {
            addPremiums(areaPremium);
        }
    }

    //加价
    private void addPremiums(PremiumItems premium) {
        // Works out the premium amount. RangeType 1: PremiumType 1 is a fixed amount, 2 a percent
        // of sumMoney (10 on 300 gives 30), 3 per guest (5 for 4 guests gives 20). RangeType 2
        // always uses PremiumValue as a fixed amount. Any other combination gives 0.
        double premiumValue = 0;
        //范围类型 1：按台号 2：按区域
        if (premium.RangeType == 1) {
            //加价方式类型 1按份 2按% 3按人
            if (premium.PremiumType == 1) {
                premiumValue = premium.PremiumValue;
            } else if (premium.PremiumType == 2) {
                premiumValue = sumMoney * premium.PremiumValue / 100;
            } else if (premium.PremiumType == 3) {
                premiumValue = billInfo.custNum * premium.PremiumValue;
            }
        } else if (premium.RangeType == 2) {
            premiumValue = premium.PremiumValue;
        }
        //将加价加入账单
        SaleFlow premiumItem = new SaleFlow();
        // The premium becomes a quantity-1 row with packageType "3" and a millisecond flag, so
        // totals treat it as a premium and the row editor skips it.
        premiumItem.ItemName = premium.PremiumName;
        premiumItem.DataFlag = 1;
        premiumItem.BillNo = billInfo.BillNo;
        premiumItem.RowNo = saleFlowList.size();
        premiumItem.ItemId = premium.ItemId;
        premiumItem.Price = premiumValue;
        premiumItem.OriginalPrice = premiumValue;
        premiumItem.Qty = 1;
        premiumItem.Amount = premiumValue;
        premiumItem.isDiscounted = "N";
        premiumItem.isLabelPrint = "N";
        premiumItem.isPrint = "N";
        premiumItem.FlavorAddAmount = 0;
        premiumItem.packageType = "3";
        premiumItem.printNo = "0";
        premiumItem.flag = System.currentTimeMillis();
        saleFlowList.add(premiumItem);
        try {
            DbSQLite.addSaleFlow(premiumItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void clearPremiums() {//清除加价信息
        // Removes every premium row from the list, stepping the index back after each removal,
        // then deletes the bill's premium rows from the database.
        int size = saleFlowList.size();
        for (int i = 0; i < size; i++) {
            if ("3".equals(saleFlowList.get(i).packageType)) {
                saleFlowList.remove(i);
                size--;
                i--;
            }
        }
        try {
            DbSQLite.deletePremiumSaleFlow(billInfo.BillNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectCustomerNum() {
        // On input, saves the guest count and updates table seats. A merged group gives each table
        // the new count. A single table takes it directly when only this bill uses it, or the sum
        // of all its bills' guests otherwise (4 and 3 give 7).
        CustomerNumDialog customerNumWindow = new CustomerNumDialog(BillDetailActivity.this);
        customerNumWindow.show();
        customerNumWindow.numInputListener = new CustomerNumDialog.NumInputListener() {
            @Override
            public void numInput(int num) {
                tv_people_counting.setText(String.valueOf(num));
                tv_people_counting.setVisibility(View.VISIBLE);
                billInfo.custNum = num;
                try {
                    DbSQLite.updateBillInfo(billInfo, true);
                    TablesInfo tablesInfo;
                    if (tablesList.size() > 1) {
                        for (TablesInfo tmp : tablesList) {
                            tmp.CurrentSeats = num;
                            DbSQLite.updateTablesInfo(tmp);
                            tableSyncOperation(tmp);
                        }
                    } else if (tablesList.size() == 1) {
                        tablesInfo = tablesList.get(0);
                        //若只有一个账单使用该台号 可以直接设置
                        //若有多个账单使用该台号，则获取所有对应账单的人数之和设置为当前使用人数
                        ArrayList<BillInfo> sameCardNoList = new ArrayList<>();
                        DbSQLite.getBillInfoByCardNo(sameCardNoList, billInfo.CardNo);
                        if (sameCardNoList.size() == 1) {
                            tablesInfo.CurrentSeats = num;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        } else if (sameCardNoList.size() > 1) {
                            int seats = 0;
                            for (BillInfo tmpBill : sameCardNoList) {
                                seats += tmpBill.custNum;
                            }
                            tablesInfo.CurrentSeats = seats;
                            DbSQLite.updateTablesInfo(tablesInfo);
                            tableSyncOperation(tablesInfo);
                        }

                    }
                    //若台号加价为第三种加价方式
                    tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);
                    PremiumItems premium = DbSQLite.getPremiumItemsById(tablesInfo.Id);
                    // For a per-guest table premium, each premium row's Price becomes PremiumValue
                    // and its Amount PremiumValue × guests, then the total is recomputed and
                    // saved.
                    if (premium.PremiumType == 3) {
                        //重新获取单价 计算金额
                        for (SaleFlow tmp : saleFlowList) {
                            if ("3".equals(tmp.packageType)) {
                                tmp.Price = premium.PremiumValue;
                                tmp.OriginalPrice = premium.PremiumValue;
                                tmp.Amount = tmp.Price * num;
                                DbSQLite.updateSaleFlow(tmp, tmp.flag);
                            }
                        }
                        //重新计算加价之后，更新账单总金额 更新列表
                        billItemAdapter.notifyDataSetChanged();
                        setListViewHeightBaseOnChildren(lv_bill);
                        calculateMoney();
                        billInfo.SaleMoney = sumMoney;
                        DbSQLite.updateBillInfo(billInfo, true);
                    }

                    //同步账单数据
                    updateBillDataSync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void selectMember() {
        //跳转会员中心
        Intent intent = new Intent(this, MemberActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isConfirmBill", true);
        // With a member bound, the local member table is replaced by memberInfo before
        // MemberActivity opens, so that screen starts from the current member.
        if (billInfo.MemberInfo.MemberId != 0) {
            try {
                DbSQLite.deleteMemberInfo();
                DbSQLite.addMemberInfo(memberInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bundle.putLong("memberId", billInfo.MemberInfo.MemberId);
        } else {
            bundle.putLong("memberId", 0);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 102);
    }

    private void preSettlePrint() {
        // Prints saleFlowList as the customer pre-settle bill on a worker thread; results come
        // back as 999 or 1000 on handler, and 999 carries the error text.
        if (waitDialog != null) {
            waitDialog.putMessage("正在打印，请稍候...");
            waitDialog.show();
        }

        final Printer prn = new Printer(mContext, false);

        Thread billPrintThread = new Thread() {
            @Override
            public void run() {
                try {
                    Message msg = handler.obtainMessage();
                    ArrayList<PayFlow> theArrayPayFlow = new ArrayList<>();
                    StringBuilder errMessage = new StringBuilder();
                    boolean printReturn = false;

                    // 蓝牙打印机
                    if (billPrintType == 2 || billPrintType == 800) {
                        // Bluetooth types connect when there is no link, then wait up to 50 × 100
                        // ms for STATE_CONNECTED; still not connected sends 999 and stops.
                        if (blueComm == null || blueComm.getState() == BluetoothCommunication.STATE_NONE) {
                            connectBluetoothPrinterHandler();
                        }
                        // 最多等待约5秒，直到蓝牙连接成功
                        for (int i = 0; i < 50; i++) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (blueComm != null && blueComm.getState() == BluetoothCommunication.STATE_CONNECTED) {
                                break;
                            }
                        }

                        if (blueComm != null && blueComm.getState() != BluetoothCommunication.STATE_CONNECTED) {
                            msg.what = 999;
                            msg.obj = "连接蓝牙打印机失败";
                            handler.sendMessage(msg);
                            return;
                        }
                        printReturn = prn.printBill(mContext, blueComm, billInfo.SaleMoney,
                                false, false, billInfo,
                                saleFlowList, theArrayPayFlow, errMessage, false, false, false, handler);

                    } else if (billPrintType == 1) {
                        printReturn = prn.printBill(mContext, null, billInfo.SaleMoney,
                                false, false, billInfo,
                                saleFlowList, theArrayPayFlow, errMessage, false, false, false, handler);
                    }
                    //新大陆
                    else if (billPrintType == 900) {
                        printReturn = NewLandPrint(errMessage, theArrayPayFlow);
                    }

                    // A bill printer type with no branch above leaves printReturn false and is
                    // reported as a failure with an empty message.
                    if (!printReturn) {
                        msg = handler.obtainMessage();
                        msg.what = 999;
                        msg.obj = errMessage.toString();
                        handler.sendMessage(msg);
                    } else {
                        msg = handler.obtainMessage();
                        msg.what = 1000;
                        msg.obj = "打印成功";
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        billPrintThread.start();
    }

    //新大陆打印机打印账单
    private boolean NewLandPrint(StringBuilder errMessage, ArrayList<PayFlow> theArrayPayFlow) {
        // Initializes the printer, then stops with an error when its status contains the paper-out
        // text 缺纸; any exception's message goes into errMessage and gives false.
        NewLandPrinter print = new NewLandPrinter(mContext);
        try {
            print.myInitPrint();
        } catch (Exception e) {
            errMessage.append(e.getMessage());
            return false;
        }

        String status = print.getStatus();
        if (status.contains("缺纸")) {
            errMessage.append("打印机缺纸");
            return false;
        } else {
            try {
                print.printBill(billInfo, saleFlowList, theArrayPayFlow);
                return true;
            } catch (Exception e) {
                errMessage.append(e.getMessage());
                return false;
            }
        }
    }

    //新大陆打印机打印换桌单
    private boolean NewLandPrint(Context mContext, BillInfo bill, ArrayList<TablesInfo> outTableList
            , ArrayList<TablesInfo> inTableList, StringBuilder errMessage) {
        // Same checks as the other NewLandPrint, but prints the table-change slip with the given
        // out and in tables.
        NewLandPrinter print = new NewLandPrinter(mContext);
        try {
            print.myInitPrint();
        } catch (Exception e) {
            errMessage.append(e.getMessage());
            return false;
        }

        String status = print.getStatus();
        if (status.contains("缺纸")) {
            errMessage.append("打印机缺纸");
            return false;
        } else {
            try {
                print.printTableChangeBill(bill, outTableList, inTableList);
                return true;
            } catch (Exception e) {
                errMessage.append(e.getMessage());
                return false;
            }
        }
    }

    //CashierMode为1时，需要同步更换的桌台状态
    private void tableSyncOperation(TablesInfo tablesInfo) {
        // Table changes are pushed to the local service only while CashierMode is "1", using
        // handler for the callback.
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            LocalServiceData.updateTable(tablesInfo, handler);
        }
    }

    //CashierMode为1且已连接本地服务时返回true
    private boolean isCancelSubCashier() {
        // True only when CashierMode is "1" and "isConnectLocalService" is "1"; these actions then
        // ask for confirmation and switch CashierMode off.
        String mode = DbSQLite.GetSysParam("CashierMode", "0");
        String isConnectLocalService = DbSQLite.GetSysParam("isConnectLocalService", "0");
        return mode.equals("1") && "1".equals(isConnectLocalService);
    }

    //将选中的会员信息写入账单并保存
    private void checkMemberInfo() {
        // The member's own DiscountRate is overwritten later in this method by the category rate,
        // so the category rate is what the bill keeps.
        billInfo.MemberInfo.MemberId = memberInfo.Id;
        billInfo.MemberInfo.AccountScore = memberInfo.AccountScore;
        billInfo.MemberInfo.Birthday = memberInfo.Birthday;
        billInfo.MemberInfo.MemberCode = memberInfo.Code;
        billInfo.MemberInfo.DiscountRate = memberInfo.DiscountRate;
        billInfo.MemberInfo.MemberName = memberInfo.Name;
        billInfo.MemberInfo.hasPwd = memberInfo.hasPwd;
        billInfo.MemberInfo.isSaving = memberInfo.isSaving;
        billInfo.MemberInfo.MemberPhone = memberInfo.Phone;
        billInfo.MemberInfo.remainValue = memberInfo.RemainAmt;
        billInfo.MemberInfo.remainScore = memberInfo.RemainScore;
        billInfo.MemberInfo.Status = memberInfo.Status;
        billInfo.MemberInfo.Sex = memberInfo.Sex;

        billInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
        billInfo.MemberInfo.CategoryCode = memberInfo.category.Code;
        billInfo.MemberInfo.CategoryName = memberInfo.category.Name;
        billInfo.MemberInfo.Scheme = memberInfo.category.Scheme;
        billInfo.MemberInfo.DiscountRate = memberInfo.category.DiscountRate;
        billInfo.MemberInfo.IsCountScore = memberInfo.category.IsCountScore;
        try {
            DbSQLite.updateBillInfo(billInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    @Override
    public void onClick(View v) {
        final View v1 = v;
        // Every action except Back is wrapped the same way: when isCancelSubCashier is true, a
        // confirm dialog turns CashierMode off before the action runs.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_people:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            selectCustomerNum();
                        }
                    };
                } else {
                    selectCustomerNum();
                }
                break;
            case R.id.ll_table:
                // Fast-food bills use a pick-up number rather than a table, so table change is
                // refused.
                if (billInfo.billType.getValue() == PosEnumBillType.FASTFOOD.getValue()) {
                    showMessageDialog("暂不支持修改牌号!");
                } else {
                    if (isCancelSubCashier()) {
                        int width = (int) (activity_bill_detail.getWidth() * 0.76);
                        int height = (int) (activity_bill_detail.getHeight() * 0.34);
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                        confirmDialog.show();
                        confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                            @Override
                            public void sure() {
                                try {
                                    DbSQLite.SetSysParam("CashierMode", "0");
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                                selectTable();
                            }
                        };
                    } else {
                        selectTable();
                    }
                }
                break;
            case R.id.ll_more:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            showBillMoreWindow(v1);
                        }
                    };

                } else {
                    showBillMoreWindow(v);
                }

                break;
            case R.id.rl_add_food:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            billAddFood();
                        }
                    };
                } else {
                    billAddFood();

                }
                break;
            case R.id.rl_pre_settle:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            tableOperation();
                            // On the confirm path the bill is marked pre-settle printed even when
                            // no bill printer is set, and no message is shown then.
                            isKitBill = false;
                            if (billPrintType != 0) {
                                preSettlePrint();
                            }

                        }
                    };

                } else {
                    tableOperation();
                    isKitBill = false;
                    if (billPrintType != 0) {
                        preSettlePrint();
                    } else {
                        // Without a bill printer the bill is still marked pre-settle printed, then
                        // the operator is told to set one.
                        showMessageDialog("检测到未开启打印机，请先设置打印机");
                    }
                }
                break;
            case R.id.rl_settle_account:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            //判断操作员是否有这个权限
                            boolean isGranted = ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.SettleAccounts.getValue());
                            // The operator's SettleAccounts grant bit decides whether settlement
                            // asks for authorization first.
                            doSettleAccountQuery(isGranted);
                        }
                    };

                } else {
                    //判断操作员是否有这个权限
                    boolean isGranted = ExtFunc.checkGrant(mAppcts.PosGrant, PosEnumOperatorGrant.SettleAccounts.getValue());
                    doSettleAccountQuery(isGranted);
                }
                break;
            case R.id.ll_member:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            selectMember();
                        }
                    };
                } else {
                    selectMember();
                }
                break;
            case R.id.ll_remark:
                if (isCancelSubCashier()) {
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                DbSQLite.SetSysParam("CashierMode", "0");
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            Intent intent = new Intent(BillDetailActivity.this, RemarkActivity.class);
                            intent.putExtra("RemarkContent", billInfo.memo);
                            startActivityForResult(intent, 99);
                        }
                    };

                } else {
                    Intent intent = new Intent(this, RemarkActivity.class);
                    intent.putExtra("RemarkContent", billInfo.memo);
                    startActivityForResult(intent, 99);
                }
                break;
            default:
                break;
        }
    }
}
