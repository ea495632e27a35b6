/*
 * Sends a fixed sample bill to a printer to test it, either over Wi-Fi by IP and port or through
 * an existing Bluetooth connection. Each test builds a Printer, then on a new thread fills a
 * BillInfo (regular or kitchen) plus three sale lines and a cash payment with change. It passes
 * these to Printer.printBill and reports the outcome only as a message to the caller's Handler.
 * The what codes are 1000 for success, 999 for failure with error text, 998 for an exception, and
 * 996 for no Bluetooth connection. Every call overwrites prn with the newest Printer.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.print.Printer;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PrintActivity extends BaseActivity {

    /**
     * These are the what values posted to the caller's handler, so the caller must switch on these
     * exact numbers.
     */
    protected final int PRINT_TEST_SUCCESS = 1000;                    // 成功
    protected final int PRINT_TEST_FAILURE = 999;                    // 失败
    protected final int PRINT_TEST_EXCEPTION = 998;                    // 异常
    protected final int BlueTooth_Connect_Wrong = 996;                // 蓝牙没有连接

    /**
     * Holds the Printer from the most recent test call; each call replaces it before its thread
     * starts.
     */
    Printer prn;

    /**
     * 生命周期部分
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * 打印部分
     */
    public void ipPrintTest(final Context context, final int type, final String printerIp, final String port, final Handler handler, final boolean isKitBill, final boolean isTotalKBillPrint, final boolean isTest) {

        // The printer is created on the calling thread; isKitBill is given both to its constructor
        // and later to printBill.
        final Printer printer = new Printer(context, isKitBill);
        prn = printer;

        // Printing and all reporting happen on this thread, so results reach the caller only
        // through the handler, which must be bound to a looper.
        Thread printThread = new Thread() {
            public void run() {

                // printBill writes its failure reason into this builder, which is appended after
                // "打印失败" in the failure message.
                final StringBuilder errMessage = new StringBuilder();

                try {
                    // 定义单据基本信息
                    BillInfo bill = new BillInfo();
                    // 销售流水
                    ArrayList<SaleFlow> theArraySaleFlow = new ArrayList<SaleFlow>();
                    // 付款流水
                    ArrayList<PayFlow> theArrayPayFlow = new ArrayList<PayFlow>();

                    // 初始化数据
                    if (isKitBill) {
                        // Kitchen tests use the kitchen sample bill and the kitchen Wi-Fi target;
                        // all other tests use the regular bill and target.
                        makeKitBillData(bill);
                        printer.setKitWifiTest(printerIp, port);
                    } else {
                        makeBillData(bill);
                        printer.setWifiTest(printerIp, port);
                    }

                    makeTestData(theArraySaleFlow, theArrayPayFlow);

                    // No Bluetooth link is passed on the Wi-Fi path; the printed total comes from
                    // bill.SaleMoney, which is 90 in both sample bills.
                    boolean printReturn = printer.printBill(context, null, bill.SaleMoney, false, false, bill, theArraySaleFlow, theArrayPayFlow, errMessage, isKitBill, isTotalKBillPrint, isTest, handler);

                    if (!printReturn) {
                        Message msg2 = handler.obtainMessage();
                        msg2.what = PRINT_TEST_FAILURE;
                        msg2.obj = "打印失败" + "\n" + errMessage.toString();
                        handler.sendMessage(msg2);
                    } else {
                        Message msg3 = handler.obtainMessage();
                        msg3.what = PRINT_TEST_SUCCESS;
                        msg3.obj = "打印成功";
                        handler.sendMessage(msg3);
                    }

                } catch (final Exception e) {
                    // Any exception, including one from printBill, becomes code 998 with
                    // getMessage() as obj, which may be null.
                    e.printStackTrace();
                    String msgStr = e.getMessage();
                    Message msg = handler.obtainMessage();
                    msg.what = PRINT_TEST_EXCEPTION;
                    msg.obj = msgStr;
                    handler.sendMessage(msg);
                }
            }
        };
        printThread.start();
    }

    public void bluetoothPrintTest(final Context context, final int type, final Handler handler, final BluetoothCommunication blueComm, final boolean isKitBill, final boolean isTest) {
        // The printer type is saved before the connection check, so it is stored even when the
        // test then reports 996.
        saveSetting("BillPrinterType", "" + type);
        final Printer printer = new Printer(context, isKitBill);
        prn = printer;
        Thread printThread = new Thread() {
            public void run() {

                final StringBuilder errMessage = new StringBuilder();

                try {

                    // 定义单据基本信息
                    BillInfo bill = new BillInfo();
                    // 销售流水
                    ArrayList<SaleFlow> theArraySaleFlow = new ArrayList<SaleFlow>();
                    // 付款流水
                    ArrayList<PayFlow> theArrayPayFlow = new ArrayList<PayFlow>();

                    // 初始化数据

                    makeBillData(bill);


                    // The Bluetooth path always uses the regular sample bill; isKitBill reaches
                    // only the Printer and printBill.
                    makeTestData(theArraySaleFlow, theArrayPayFlow);

                    // Both the connected and connecting states proceed to print; a null blueComm
                    // or any other state sends 996 with the not-connected string.
                    if (blueComm != null && (blueComm.getState() == BluetoothCommunication.STATE_CONNECTED || blueComm.getState() == BluetoothCommunication.STATE_CONNECTING)) {
                        // isTotalKBillPrint is fixed to false on this path.
                        boolean printReturn = printer.printBill(context, blueComm, bill.SaleMoney, false, false, bill, theArraySaleFlow, theArrayPayFlow, errMessage, isKitBill, false, isTest, handler);

                        if (!printReturn) {
                            Message msg2 = handler.obtainMessage();
                            msg2.what = PRINT_TEST_FAILURE;
                            msg2.obj = "打印失败" + "\n" + errMessage.toString();
                            handler.sendMessage(msg2);
                        } else {
                            Message msg3 = handler.obtainMessage();
                            msg3.what = PRINT_TEST_SUCCESS;
                            msg3.obj = "打印成功";
                            handler.sendMessage(msg3);
                        }

                    } else {
                        // 没有连接到打印机
                        handler.sendMessage(handler.obtainMessage(BlueTooth_Connect_Wrong, getResources().getString(R.string.posmain_Message0019)));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    String msgStr = e.getMessage();
                    Message msg = handler.obtainMessage();
                    msg.what = PRINT_TEST_EXCEPTION;
                    msg.obj = msgStr;
                    handler.sendMessage(msg);
                }
            }
        };
        printThread.start();
    }

    /**
     * 保存设置
     */
    private void saveSetting(String name, String value) {
        // Errors are only printed as a stack trace; the caller is not told that the save failed.
        try {
            DbSQLite.SetSysParam(name, value);
            Log.d("BillPrintActivity", "saveSetting \"" + name + "\" in [" + value + "] successed!");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 创建测试用单据基本信息
     */
    private void makeBillData(BillInfo bill) {

        // 创建测试用单据
        bill.CardNo = "80";
        bill.BillNo = "200001010001";

        bill.SaleWay = PosEnumSellWay.SALE;

        bill.OperatorCode = "1001";
        bill.OperDate = DateUtil.getLocalDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA));

        // The figures agree with the test flows: three lines of 15 × 2 = 30 make 90, and a cash
        // payment of 100 minus change of 10 also gives 90.
        bill.SaleMoney = 90.00;
        bill.realpay = 90.00;
        bill.change = 10.00;
        bill.MemberInfo.MemberId = 1;
        bill.MemberInfo.MemberName = "李某某";
    }

    /**
     * 创建测试用厨打单据基本信息
     */
    private void makeKitBillData(BillInfo bill) {
        // 创建测试用单据
        bill.BillNo = "201212060001";

        // The kitchen sample sets no realpay, change or member, only the fields a kitchen ticket
        // needs here.
        bill.SaleWay = PosEnumSellWay.SALE;
        bill.SaleMoney = 90.00;

        bill.CardNo = "68";

        bill.OperDate = DateUtil.getLocalDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA));
        bill.OperatorCode = "1001";
    }


    /**
     * 创建测试用销售及付款流水
     */
    private void makeTestData(ArrayList<SaleFlow> saleFlowList, ArrayList<PayFlow> payFlowList) {
        SaleFlow sale;

        sale = new SaleFlow();
        sale.ItemName = "红烧肉";
        sale.Price = 15.0f;
        sale.Qty = 2.0f;
        // ExtFunc.round(15.0 × 2.0, 2) gives 30.0 for each of the three lines.
        sale.Amount = ExtFunc.round(sale.Price * sale.Qty, 2);
        sale.printNo = "1";
        saleFlowList.add(sale);

        // The three lines differ only in itemSpecName (unset, "", then "大份"), covering printing
        // with and without a spec name.
        sale = new SaleFlow();
        sale.ItemName = "红烧肉";
        sale.itemSpecName = "";
        sale.Price = 15.0f;
        sale.Qty = 2.0f;
        sale.Amount = ExtFunc.round(sale.Price * sale.Qty, 2);
        sale.printNo = "1";
        saleFlowList.add(sale);

        sale = new SaleFlow();
        sale.ItemName = "红烧肉";
        sale.itemSpecName = "大份";
        sale.Price = 15.0f;
        sale.Qty = 2.0f;
        sale.Amount = ExtFunc.round(sale.Price * sale.Qty, 2);
        sale.printNo = "1";
        saleFlowList.add(sale);

        PayFlow itemPayFlow = new PayFlow();
        // PayFlag stores the enum's ordinal, so its value depends on the declaration order of
        // PosEnumPayFlag.
        itemPayFlow.PayFlag = PosEnumPayFlag.Pay.ordinal();
        itemPayFlow.PaymentCode = PosEnumPayWay.Cash.getValue();
        itemPayFlow.PaymentName = getString(R.string.cash);
        itemPayFlow.PayAmt = 100.00;
        itemPayFlow.CurrencyRate = 1.0f;
        payFlowList.add(itemPayFlow);

        PayFlow itemchageFlow = new PayFlow();
        // The SmallChange flow of 10 records the change given back and matches bill.change in the
        // regular sample bill.
        itemchageFlow.PayFlag = PosEnumPayFlag.SmallChange.ordinal();
        itemchageFlow.PaymentCode = PosEnumPayWay.Cash.getValue();
        itemchageFlow.PaymentName = getString(R.string.cash);
        itemchageFlow.PayAmt = 10.00;
        itemchageFlow.CurrencyRate = 1.0f;
        payFlowList.add(itemchageFlow);
    }
}
