package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.taltetro.cloud.pos.adapter.BillDetailAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;

public class BillDetailActivity extends BluetoothPrintActivity implements
		View.OnClickListener {

	private TextView tv_table_no;
	private ListView lv_bill;
	private BillDetailAdapter billItemAdapter;
	private TextView tv_remark_content;
	/** 当前账单*/
	private BillInfo billInfo;
	private WaitDialog waitDialog;

	/** 打印类型配置*/
	private int billPrintType;
	/** 厨打小票打印类型配置*/
	private int kitBillPrintType;
	/** 传输过来的账单号*/
	private String billNo;
	ArrayList<TablesInfo> tablesList;
	private ArrayList<TablesInfo> afterTableList;
	SaleFlow saleFlow;
	private double sendNum;
	private long memberId;
	private double sumMoney;
	private MemberInfo memberInfo;
	private ArrayList<BillInfo> billList;
	private boolean hasPremiumItems;
	private LinearLayout activity_bill_detail;// 最外层的Layout

	private ArrayList<TablesInfo> outTableList, inTableList;

	private Context mContext = this;
	boolean flag;
	@SuppressLint("HandlerLeak")
	private Handler tableChangeHandler;

	/** 清台操作*/
	private void clearTables(TablesInfo t) {
		// Reset the table to its empty state, then persist it and sync. If the update throws, the
		// sync is skipped.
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
		// The flag is set in memory before the write, so it stays "Y" on the bill even if the
		// write fails.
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
				// More than one bill on this table means it is shared, and the table may not be
				// changed.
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
				// Any table on the bill marks premiums as present, so a table change always clears
				// the old table's premiums first.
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
		// Only table-type bills with a table name pass a TableId; if the lookup throws, no TableId
		// is put.
		if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)
				&& billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) {
			try {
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
		// This screen and the container's activities are closed; the bill is reopened from its
		// number.
		this.finish();
		AtyContainer.getInstance().finishAllActivity();
	}

	/**
	 * 换桌小票数据准备打印
	 */
	private void tableChangeDataPrint() {
		outTableList.clear();
		inTableList.clear();
		// Fresh copies are built on every call, so the print thread is not affected when
		// afterTableList is cleared after the table change.
		for (TablesInfo t : afterTableList) {
			inTableList.add(t.clone());
		}
		for (TablesInfo t : tablesList) {
			outTableList.add(t.clone());
		}
		int inTableSize = inTableList.size();
		int outTableSize;
		// Each match is removed in place, so i steps back and the bound shrinks to re-check the
		// element that slid into slot i. Afterwards inTableList holds only tables that are new.
		// Before {A,B} and after {B,C} gives in = {C} and out = {A}.
		for (int i = 0; i < inTableSize; i++) {
			for (int j = 0; j < tablesList.size(); j++) {
				if (inTableList.get(i).Id == tablesList.get(j).Id) {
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
		final Printer prn = new Printer(mContext, isKitBill);
		Thread tableChangeThread = new Thread() {
			@Override
			public void run() {
				boolean printReturn = false;
				Message msg = tableChangeHandler.obtainMessage();
				StringBuilder errMessage = new StringBuilder();
				if (billPrintType == 2 || billPrintType == 800) {
					// 检查蓝牙连接是否正常，若否，则尝试连接。
					if (blueComm == null
							|| blueComm.getState() == 0) {
						connectBluetoothPrinterHandler();
					}
					// Wait up to 50 × 100 ms = 5 s for the Bluetooth link to reach state 3,
					// polling so the loop can stop early.
					for (int i = 0; i < 50; i++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (blueComm != null
								&& blueComm.getState() == 3) {
							break;
						}
					}
					// If the link is not up in time, report code 990 and return without printing.
					if (blueComm != null
							&& blueComm.getState() != 3) {
						msg.what = 990;
						msg.obj = "连接蓝牙打印机失败";
						tableChangeHandler.sendMessage(msg);
						return;
					}
					printReturn = prn.printTableChangeBill(mContext, billInfo, outTableList,
							inTableList, blueComm, errMessage, tableChangeHandler,
							isKitBill);
				} else if (billPrintType == 1) {
					printReturn = prn.printTableChangeBill(mContext, billInfo, outTableList,
							inTableList, null, errMessage, tableChangeHandler,
							isKitBill);
				} else if (billPrintType == 900) {
					// 新大陆打印机。
					printReturn = NewLandPrint(mContext, billInfo, outTableList,
							inTableList, errMessage);
				}
				// Result codes: 987/989 mean kitchen/bill print failed, and 986/988 mean
				// kitchen/bill print succeeded.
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
		// The dialog is 78% of the layout's width and 28% of its height; a 1000 px wide layout
		// gives 780 px.
		int dialogWidth = (int) (activity_bill_detail.getWidth() * 0.78);
		int dialogHeight = (int) (activity_bill_detail.getHeight() * 0.28);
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
				// Retrying reuses the in/out table lists built for the failed attempt.
				tableChangePrint(isKitBill);
			}
		};
	}

	/**
	 * 处理子界面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 99:// 备注消息返回值
			if (resultCode == RESULT_OK) {
				String remarkContent = data.getStringExtra("RemarkContent");
				tv_remark_content.setText(remarkContent);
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
				boolean cancelChange = data.getBooleanExtra("CancelChangeTable", false);
				TablesInfo tablesInfo;

				if (!cancelChange) {
					// An empty name means no table is selected, so the table list and label are
					// cleared.
					if (TextUtils.isEmpty(afterTableName) || "".equals(afterTableName)) {

						afterTableList.clear();
						tv_table_no.setText(null);
					} else {
						tv_table_no.setText(afterTableName);// 赋值给页面中的台位号；
						String[] afterArray = afterTableName.split(",");
						afterTableList.clear();
						// Names whose lookup throws are skipped, so afterTableList may be shorter
						// than the selected names.
						for (String name : afterArray) {
							try {
								tablesInfo = DbSQLite.getTablesByTableName(name);
								afterTableList.add(tablesInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Print data is built while afterTableList is still filled, because it is
					// cleared at the end of this branch.
					if (billPrintType != 0 || kitBillPrintType != 0) {
						// 换台小票打印;
						tableChangeDataPrint();

					}
					// 更新换桌后的台位状态;
					doTableStateChange();
					// 如果存在赠送项，必须取消。
					if (hasPremiumItems) {
						clearPremiums();
						hasPremiumItems = false;
					}

					// Only the first selected table's premium items are added.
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
					// Clear so the next table selection starts from an empty list.
					afterTableList.clear();
				}
			}
			break;
		case 101:// 折扣返回界面调用
			if (resultCode == RESULT_OK) {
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
							for (int i = 0; i < saleFlow.PackageDetails.size(); i++) {
								SaleFlow sale = saleFlow.PackageDetails.get(i);
								// Scale each package detail by newQty / oldQty. An amount of 10 at
								// Qty 2 becomes 15 at Qty 3. This must run before saleFlow.Qty is
								// overwritten below.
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

					// Sync runs after both the send branch and the discount branch.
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
					String id = data.getStringExtra("MemberId");
					if (id != null && !TextUtils.isEmpty(id)) {

						// A non-numeric id throws here and falls back to 0, which clears the
						// member.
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
				// The member query and the money update run off the UI thread; memberId 0 means
				// unbind the member.
				Thread updateMemberThread = new Thread() {
					@Override
					public void run() {

						try {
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
				updateMemberThread.start();
			}
			break;
		case 103:
			// 在结账操作执行完毕后,返回
			Log.i("BillDetailActivity", "------------SETTLE_ACCOUNT_CODE----------");
			refreshBill();
			break;
		}

	}

	/**
	 * 选中会员信息
	 */
	private void useMember(MemberInfo memberInfo) {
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

		// Sale money is recalculated only after every member field has been copied onto the bill.
		updateSaleMoney();
	}

}
