package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.RefundInputDialog;
import com.taltetro.cloud.pos.dialog.SelectDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.APNUtil;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;

public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener {

	@SuppressLint("HandlerLeak")
	private Handler handler;
	private BillInfo billInfo;
	private ArrayList<SaleFlow> saleFlowList;
	private double allOriginalPrice;
	private Context mContext = this;
	private TextView tv_money_sum;
	private TextView tv_money_dec;
	private LinearLayout activity_bill_detail;
	boolean flag;
	boolean flag2;
	private ArrayList<SaleFlow> printSaleFlow;
	private int kitBillPrintType;
	ArrayList<TablesInfo> tablesList;//合并餐台
	private TablesInfo beforeTable;
	private WaitDialog waitDialog;
	private BillInfo printBillInfo;
	private boolean isAllBillReturn;//退货
	private ArrayList<SaleFlow> refundSaleList;
	private boolean isKitBill;
	private ArrayList<BillInfo> billList;
	private ArrayList<SaleFlow> printSaleList;
	private String billNo;

	//厨打单打印失败提示框
	private void printFailure(final boolean isTotalKitPrint, String msg) {
		// Must be true by the time the dialog is dismissed; otherwise, in the whole-bill return
		// flow, the dismiss listener deletes the bill.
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
					// Closing the reprint prompt without confirming still completes the return, so
					// the bill and its table are cleared even though the kitchen ticket never
					// printed.
					deleteBill();
				}
			}
		});
	}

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
					// Declining the retry drops the pending kitchen items so they are not carried
					// into a later print.
					printSaleFlow.clear();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bluetooth printing stops whenever the screen leaves the foreground.
		if (blueComm != null) {
			blueComm.stop();
		}
	}

	//预结账单打印失败弹框
	private void billPrintFailure(String msg) {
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

	private void doSettleAccountQuery(Boolean isGranted) {
		// An empty bill cannot be settled; the grant check is skipped entirely.
		if (saleFlowList.size() == 0) {
			showMessageDialog(getResources().getString(R.string.posmain_Message0001));
			return;
		}
		if (!isGranted) {
			int width = (int) (activity_bill_detail.getWidth() * 0.84);
			int height = (int) (activity_bill_detail.getHeight() * 0.36);

			// Without the grant, the operator is asked for authorization, and on success this
			// method runs again with isGranted true.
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
			// With no bill number, nothing happens and settlement is not opened.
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
		double money = 0.0;
		allOriginalPrice = 0.0;
		for (SaleFlow sale : saleFlowList) {
			// Type "2" lines are skipped here; their ingredient and flavor amounts are added
			// through their parent's PackageDetails instead.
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
		// For example, original price 10 with Qty 2 plus 3 of ingredients gives 23; with Amount 18
		// the total is 21 and the discount is 2.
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
	private void changeMyTom(ArrayList<SaleFlow> list) {
		for (int i = 0; i < list.size(); i++) {
			SaleFlow sale = list.get(i);
			// Every other line with the same flag becomes a detail of this type "1" line. The list
			// is rebuilt on each call, at a cost of n squared comparisons.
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
				// 0 means no printer has been configured, so nothing is printed.
				if (kitBillPrintType != 0) {//不为0，表示是设置过
					billInfo.SaleWay = PosEnumSellWay.SALE;
					printSaleList.clear();
					for (SaleFlow flow : saleFlowList) {
						// Only lines not yet marked printed ("1") are reprinted; copies are used
						// so that printing does not change the displayed lines.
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
						// Submitting the refund does not depend on the print result; without a
						// network the bill can be deleted locally while no refund is sent.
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
				return false;
				// 这里如果返回true的话，touch事件将被拦截   
			}
		});
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));//透明
		final Window window = getWindow();
		final WindowManager.LayoutParams layoutParams = window.getAttributes();
		// The screen is dimmed while the popup is open and restored to full opacity in the dismiss
		// listener below.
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
		// Printing runs off the UI thread; the result goes back through handler as 995/997 on
		// failure and 996/998 on success (total and single ticket respectively).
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
		// Same flow as billPrint, but for an explicit bill and list; it always prints as a kitchen
		// ticket and reports with 991 to 994.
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
		int width = (int) (activity_bill_detail.getWidth() * 0.78);
		int height = (int) (activity_bill_detail.getHeight() * 0.28);
		SelectDialog selectDialog = new SelectDialog(mContext, width, height,
				R.style.BottomDialog, "所有菜品均已厨打，是否重新打印全部菜品厨打单？",
				"取消", "确定");
		selectDialog.show();
		selectDialog.selectListener = new SelectDialog.SelectListener() {
			@Override
			public void sure() {
				// Reached only when printSaleList is empty, so appending here means a reprint of
				// every line.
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
		try {
			// Merged tables are all cleared together, whatever the bill type.
			if (tablesList.size() > 1) {
				for (TablesInfo table : tablesList) {
					clearTables(table);
				}
			} else {
				// Only table bills with a real card number touch table state; other bills go
				// straight to deletion.
				if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo) && billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) {//餐台
					// billList still includes this bill, so a size of 1 or 0 leaves the table with
					// no other order.
					if (billList.size() <= 1) {//如果只剩1单或者0单（修改餐台）
						//清理餐台
						clearTables(beforeTable);
					} else {
						if (billList.size() > 2) {//如果多于2单，餐台的状态依然未点餐
							beforeTable.UseStatus = 2;
							// Seats are reduced only when enough remain, so CurrentSeats never
							// goes negative.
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
						// The local table row is updated before the new status is pushed.
						DbSQLite.updateTablesInfo(beforeTable);
						//推送餐台状态
						tableSyncOperation(beforeTable);
					}
				}
			}
			// Any exception above skips deletion and finish(), so the screen stays open with the
			// bill intact.
			deleteBillDataSync();//删除账单
			DbSQLite.deleteSuspendedBill(billNo);//删除挂单
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super so the container never holds a destroyed activity.
		AtyContainer.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
