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

public class BillDetailActivity extends BluetoothPrintActivity implements
		View.OnClickListener {

	private Context mContext = BillDetailActivity.this;// Context
	private ApplicationExt mAppcts;// Application
	private CloudUtil mUtil;

	private ListView lv_bill;// Bill item list, equivalent to the shopping cart
	private TextView tv_back; //Return button 
	private TextView tv_bill_no;// Bill number
	private TextView tv_time;// Order time
	private TextView tv_operator_code;// Operator code
	private TextView tv_table_no;// Table number
	private TextView tv_people_counting;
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
	private WaitDialog waitDialog;

	private SheetOperationUtil util;

	private TextView tv_table_type;// Table type
	private TextView tv_member_discount_value;// Membership discount
	private TextView tv_remark_content;// Remark content
	private TextView tv_money_dec;// Discount amount
	private RelativeLayout rl_pre_settle;
	private RelativeLayout rl_add_food;
	private RelativeLayout rl_settle_account;

	private long memberId;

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

	private ArrayList<SaleFlow> saleFlowList = new ArrayList<SaleFlow>();// Menu
	private ArrayList<SaleFlow> printSaleList = new ArrayList<SaleFlow>();

	private String billNo = "";// Bill number
	private BillInfo billInfo;// Bill actually operated on this interface
	ArrayList<TablesInfo> tablesList = new ArrayList<TablesInfo>();// Tables of the bill

	private ArrayList<TablesInfo> afterTableList = new ArrayList<TablesInfo>();// Tables after the table change
	private TablesInfo beforeTable = new TablesInfo();// Table before the table change
	private ArrayList<BillInfo> billList = new ArrayList<BillInfo>();

	private double sumMoney = 0;// Total amount of the bill

	private double allOriginalPrice = 0; // All menu prices
	boolean flag2 = false;
	boolean flag = false;
	private BillInfo memberBillInfo = new BillInfo();

	private ArrayList<SaleFlow> printSaleFlow = new ArrayList<SaleFlow>();
	private BillInfo printBillInfo = new BillInfo();

	private int billPrintType; // Bill printing type
	private int kitBillPrintType; // Kitchen bill printing type; 0 means none
	private boolean isKitBill = false;
	private boolean isAllBillReturn = false; //Whether all the dishes are returned
	private ArrayList<SaleFlow> refundSaleList = new ArrayList<SaleFlow>(); //Returning dishes

	SaleFlow saleFlow = new SaleFlow();

	private double sendNum = 0.0;
	private final int PromotionToofer = PosEnumDiscountType.
			PromotionsToofer.getValue();
	private final int PromotionEvenHalf = PosEnumDiscountType.PromotionsEvenHalfPrice.getValue();
	private MemberInfo memberInfo = new MemberInfo();//Membership information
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
	 * No case is handled here: every message falls to the default branch and is passed on to the
	 * base Handler unchanged.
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

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// A null obj throws inside the try. It is only logged, so no dialog is shown for that
			// message.
			case 1001:
			case 1002:
				try {
					showMessageDialog(msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SALEFLOW_UPDATING:
				// Unlike the other cases, this one does not check waitDialog for null, so
				// waitDialog must already be set before SALEFLOW_UPDATING is sent.
				waitDialog.putMessage("正在更新会员信息，请稍候...");
				waitDialog.show();
				break;
			case SALEFLOW_UPDATE_FINISH:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// The total must be recalculated before it is copied into billInfo.SaleMoney, or
				// the stale sum would be saved.
				calculateMoney();
				billInfo.SaleMoney = sumMoney;
				// A failed database update is only logged. The list, member panel and sync below
				// still run with the in-memory bill.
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

			case PRINT_EDIT_KIT_BILL_SUCCESS://Edited kitchen bill printed
				// Total kitchen printing is on only when the parameter is exactly "Y"; the default
				// "N" keeps it off.
				String isTotalKitPrint2 = DbSQLite.GetSysParam(
						"TotalKitPrinter", "N");
				if ("Y".equals(isTotalKitPrint2)) {
					// printSaleFlow is not cleared here, because the total kitchen print started
					// on this line reuses the same list. It is cleared only where the print chain
					// ends.
					kitBillPrint(printBillInfo, printSaleFlow, true);
				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(mContext, "已厨打", 0).show();
					printSaleFlow.clear();
				}
				break;
			case PRINT_EDIT_KIT_BILL_FAILURE://Edited kitchen bill print failure
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// This branch calls toString on msg.obj without a null check, so this failure code
				// must always carry an obj. Only PRINT_BILL_FAILURE accepts a null obj.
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

			case PRINT_KIT_BILL_SUCCESS://Kitchen bill printed
				String isTotalKitPrint = DbSQLite.GetSysParam("TotalKitPrinter",
						"N");
				// A line counts as printed only when Id, flag and discount type all match. The
				// same Id can appear on several lines that differ in flag or discount type. The
				// inner break stops at the first match.
				for (SaleFlow saleFlow2 : saleFlowList) {
						for (SaleFlow saleFlow : printSaleList) {
							if(saleFlow.Id == saleFlow2.Id&&saleFlow.flag==saleFlow2.flag&&saleFlow.DiscountType.getValue()==saleFlow2.DiscountType.getValue()){
								saleFlow2.isPrint = "1";//Already printed
								break;
							}
						}
				}
				// For the total kitchen print, printSaleList is rebuilt from clones of every bill
				// line, not just the newly printed ones. Later edits to saleFlowList therefore do
				// not change what is sent to the printer.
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
					// When every dish was returned, the bill is deleted only after the last print
					// in the chain succeeds. On the total-print path that happens in
					// PRINT_KIT_TOTAL_BILL_SUCCESS instead.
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
	@SuppressLint("HandlerLeak")
	private Handler tableChangeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
			case TABLE_CHANGE_BILL_SUCCESS://Table change bill printed
				// The table change bill prints first. The kitchen copy follows only when
				// kitBillPrintType is nonzero, and in that case the wait dialog stays open for it.
				if (kitBillPrintType != 0) {
					tableChangePrint(true);
				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					Toast.makeText(mContext, "换桌单打印成功", 0).show();
				}
			// The case above has no break, so it falls into default, which only breaks. This
			// handler also never calls super.handleMessage.
			default:
				break;
			}
		};
	};
	@SuppressLint("handlerLeak")
	private Handler memberQueryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Results here come from the SheetOperationUtil built in onCreate with this handler.
			case 1410211739:// Member exists, show the member information
				checkMemberInfo();
				ll_member_info.setVisibility(View.VISIBLE);
				tv_member_no.setText(billInfo.MemberInfo.MemberCode);
				tv_member_type.setText((billInfo.MemberInfo.MemberName));
				// The cast drops the fraction, so a DiscountRate of 8.5 is shown as "8折".
				String memberDiscount = (int) billInfo.MemberInfo.DiscountRate
						+ "折";
				tv_member_discount_value.setText(memberDiscount);
				break;
			case 1001:
			case 1002:// Member query failed
				// With a null obj, neither the dialog appears nor is the member panel hidden.
				if (msg.obj != null) {
					showMessageDialog("查询会员信息失败，请退出重新进入订单详情页!");
					ll_member_info.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		// The handler fields are initialized when the activity is constructed, so
		// memberQueryHandler is already non-null when util is created. util is created before
		// initView and initData run.
		util = new SheetOperationUtil(mContext, memberQueryHandler);
		initView();
		initData();
		clickListener();
	}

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

		// Registers this screen with AtyContainer so it can be handled together with the other
		// activities kept there.
		AtyContainer.getInstance().addActivity(BillDetailActivity.this);

	}

}
