package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;

/**
 * Bill detail screen. Every action that touches the bill first checks the sync mode. While
 * CashierMode is "1" and the local service is connected, the user has to confirm dropping
 * CashierMode to "0" before the action runs.
 */
public class BillDetailActivity extends BluetoothPrintActivity implements View.OnClickListener {
    private LinearLayout activity_bill_detail;
    private TextView tv_back;
    private LinearLayout ll_people;
    private LinearLayout ll_table;
    private LinearLayout ll_more;
    private RelativeLayout rl_add_food;
    private RelativeLayout rl_pre_settle;
    private RelativeLayout rl_settle_account;
    private LinearLayout ll_remark;
    private LinearLayout ll_member;
    private Context mContext = this;
    private ApplicationExt mAppcts;
    private BillInfo billInfo;
    private WaitDialog waitDialog;

    private int billPrintType;

    /**
     * Results from the print thread and from the local-service table update are delivered through
     * this handler.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;

    /**
     * Prints the pre-settle bill on a background thread and reports the result through handler. A
     * what of 999 carries the error text and a what of 1000 carries "打印成功". An exception thrown
     * inside the thread is only printed, and no message is sent.
     */
    private void preSettlePrint() {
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
                    // This list stays empty, so the pre-settle bill is printed with no payment
                    // lines.
                    ArrayList<PayFlow> theArrayPayFlow = new ArrayList<>();
                    StringBuilder errMessage = new StringBuilder();
                    boolean printReturn = false;

                    // 蓝牙打印机
                    if (billPrintType == 2 || billPrintType == 800) {
                        if (blueComm == null || blueComm.getState() == 0) {
                            connectBluetoothPrinterHandler();
                        }
                        // 最多等待约5秒，直到蓝牙连接成功
                        for (int i = 0; i < 50; i++) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (blueComm != null && blueComm.getState() == 3) {
                                break;
                            }
                        }

                        // A failure is reported here only when blueComm exists but never reached
                        // state 3. The thread then stops without printing.
                        if (blueComm != null && blueComm.getState() != 3) {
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

                    // A billPrintType outside 1, 2, 800 and 900 leaves printReturn false. It is
                    // then reported as a failure with an empty error text.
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
        NewLandPrinter print = new NewLandPrinter(mContext);
        try {
            print.myInitPrint();
        } catch (Exception e) {
            errMessage.append(e.getMessage());
            return false;
        }

        String status = print.getStatus();
        // The paper check runs before printing, so an empty printer fails with a fixed text
        // instead of a printer exception.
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

    private ArrayList<SaleFlow> saleFlowList;
    private boolean isKitBill;
    private MemberInfo memberInfo;

    //region 同步
    private ArrayList<TablesInfo> outTableList;//调出桌台集合
    private ArrayList<TablesInfo> inTableList;//调入桌台集合

    //CashierMode为1时，需要同步更换的桌台状态
    private void tableSyncOperation(TablesInfo tablesInfo) {
        if ("1".equals(DbSQLite.GetSysParam("CashierMode", "0"))) {
            LocalServiceData.updateTable(tablesInfo, handler);
        }
    }

    //CashierMode为1且已连接本地服务时返回true
    private boolean isCancelSubCashier() {
        String mode = DbSQLite.GetSysParam("CashierMode", "0");
        String isConnectLocalService = DbSQLite.GetSysParam("isConnectLocalService", "0");
        boolean isCancel = (mode.equals("1") && "1".equals(isConnectLocalService));
        return isCancel;
    }

    //将选中的会员信息写入账单并保存
    private void checkMemberInfo() {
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
        // The category discount replaces the member's own DiscountRate written above, so the
        // category value is the one saved.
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
        // The final copy lets the confirm listener for ll_more reach the clicked view.
        final View v1 = v;
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_people:
                if (isCancelSubCashier()) {
                    // The confirm dialog takes 76% of the root layout's width and 34% of its
                    // height. For a 1080×1920 layout that is (int)820.8 = 820 by (int)652.8 = 652.
                    int width = (int) (activity_bill_detail.getWidth() * 0.76);
                    int height = (int) (activity_bill_detail.getHeight() * 0.34);
                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getString(R.string.synchronize_wrong));
                    confirmDialog.show();
                    // The action runs only when the user confirms. Dismissing the dialog leaves
                    // CashierMode unchanged and does nothing.
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            try {
                                // Once CashierMode is "0", isCancelSubCashier returns false, so
                                // later clicks skip this prompt. A failed write is only printed,
                                // and the action still runs.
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
                // Fast-food bills reject a table change before any sync-mode prompt is shown.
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
                            // tableOperation runs and isKitBill is cleared before printing starts.
                            // A billPrintType of 0 skips printing here without showing any
                            // message.
                            tableOperation();
                            isKitBill = false;
                            if (billPrintType != 0) {
                                preSettlePrint();
                            }

                        }
                    };

                } else {
                    // Without the prompt, the same order applies, but a billPrintType of 0 shows a
                    // message asking for a printer to be set up.
                    tableOperation();
                    isKitBill = false;
                    if (billPrintType != 0) {
                        preSettlePrint();
                    } else {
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
                            // The current memo is passed as RemarkContent. 99 is the request code
                            // the edited remark comes back under.
                            Intent intent = new Intent(BillDetailActivity.this, RemarkActivity.class);
                            intent.putExtra("RemarkContent", billInfo.memo);
                            startActivityForResult(intent, 99);
                        }
                    };

                } else {
                    // Same launch as the confirm path, keeping RemarkContent and request code 99.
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
