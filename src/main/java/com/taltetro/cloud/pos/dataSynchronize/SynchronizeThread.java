/*
 * Keeps a sub-cashier's local database in step with the main cashier's local service by polling it
 * over HTTP. One background thread, obtained through getInstance, waits 5 s between order
 * requests. Replies are parsed in synchronizeHandler, which stores or deletes local bills,
 * broadcasts update_bill and then asks for table changes; the table reply updates local tables and
 * broadcasts update_table. Failure counters, the isPause flag and the isConnectLocalService system
 * parameter are shared by the poller, the handlers and the reconnect threads. After four failed
 * order polls in a row, polling pauses and ConnectServer attempts run 10 s apart: a true reply
 * resumes polling, while four failed attempts switch CashierMode to 0, end the thread and show a
 * dialog.
 */
package com.taltetro.cloud.pos.dataSynchronize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.SureDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Member;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.SissLog;
import com.zhy.autolayout.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeThread extends Thread {

    private final String TAG = "SynchronizeThread";
    /**
     * Sends the update_bill and update_table broadcasts and supplies the app name for the fallback
     * dialog; it is the context given when the instance was built, because reuse in getInstance
     * doesn't replace it.
     */
    private Context mContext;
    /**
     * Context the fallback dialog is built on.
     */
    private Context applicationContext;
    /**
     * Static, so what getInstance or the constructor writes here is shared by every instance; the
     * reconnect and table requests read these fields directly, while the order poll reads the url
     * built from them.
     */
    private static String mLocalServiceIP;
    private static String mLocalServicePort;
    /**
     * Tenant, branch and client codes joined with underscores, so T1, B2 and C3 give T1_B2_C3; it
     * is sent as ClientCode on the order and table requests and is rebuilt on every getInstance
     * call and every reconnect attempt.
     */
    private static String mCode;
    /**
     * Read by run on each pass and volatile, so an address that getInstance sets from another
     * thread is used from the next request on.
     */
    private volatile String url;
    /**
     * Checked by run at the top of every pass; once run sees it true, the loop ends and the thread
     * terminates.
     */
    private volatile boolean isClose = false;
    /**
     * When true, run parks in onThreadWait instead of polling; the order handler sets it after
     * repeated failures and onThreadResume clears it.
     */
    private volatile boolean isPause = false;
    private boolean isNeedGetOrder = true;
    /**
     * Gate each reconnect thread checks before it waits; it is cleared on the fall-back to
     * single-cashier mode.
     */
    private boolean mReConnectServiceFlag = true;

    /**
     * Consecutive failed order polls: more than 3 pauses polling and starts reconnecting, and a
     * reply with Code 0 resets it to zero.
     */
    private int synchronizeBillTimes = 0;
    /**
     * Consecutive failed table requests, counted like the order failures.
     */
    private int synchronizeTableTimes = 0;
    /**
     * True while a reconnect round started from the order path is running, so further failed polls
     * don't start a second chain; cleared on a successful reconnect or on the fall-back.
     */
    private boolean hasReConnectService = false;

    private static SynchronizeThread single = null;

    /**
     * Builds a new poller or re-points the existing one, under the class lock so two callers can't
     * both build an instance. When reusing, the address comes from the localServiceIp and
     * localServicePortSub system parameters instead of the arguments, and the contexts passed in
     * are not stored. getInstance doesn't call start(), so a newly built thread is still
     * unstarted.
     */
    public static synchronized SynchronizeThread getInstance(String localServiceIP,String localServicePort,
                                                             Context context,Context applicationContext) {
        // The codes are read again on every call, so a changed tenant, branch or client also
        // reaches the reused instance through mCode.
        String mTenantCode = DbSQLite.GetSysParam("TenantCode", "");
        String mBranchCode = DbSQLite.GetSysParam("BranchCode", "");
        String mClientCode = DbSQLite.GetSysParam("ClientCode", "");
        mCode = String.format("%s_%s_%s", mTenantCode, mBranchCode, mClientCode);
        // A poller that has ended (closed on the fall-back to single-cashier mode, or
        // interrupted) can't be started again, so a new sub-cashier connection gets a new one.
        if (single == null || single.getState() == State.TERMINATED) {
            single = new SynchronizeThread(localServiceIP, localServicePort, mCode, context, applicationContext);
        } else {
            mLocalServiceIP = DbSQLite.GetSysParam("localServiceIp", "");
            mLocalServicePort = DbSQLite.GetSysParam("localServicePortSub", "");
            single.url = String.format("http://%s:%s/cy/SynchronizeOrder?ClientCode=%s",
                    mLocalServiceIP, mLocalServicePort, mCode);
        }
        return single;
    }

    /**
     * Stores the address and code in the shared static fields and builds the first order url. Both
     * handlers are field initialisers that run during construction, so they bind to the looper of
     * the thread calling getInstance, and that thread must have one.
     */
    private SynchronizeThread(String mLocalIP, String mLocalPort, String mLocalCode, Context context, Context applicationContext) {
        mLocalServiceIP = mLocalIP;
        mLocalServicePort = mLocalPort;
        mCode = mLocalCode;
        mContext = context;
        this.applicationContext = applicationContext;
        url = String.format("http://%s:%s/cy/SynchronizeOrder?ClientCode=%s",
                mLocalServiceIP, mLocalServicePort, mCode);
    }

    /**
     * Wakes the poller only if it is blocked in onThreadWait; if isPause is still true it goes
     * straight back to waiting, and when the poller isn't waiting the notify has no effect.
     */
    public synchronized void addBillInfo() {
        this.notify();
    }

    /**
     * Takes effect on the next pass of run, after any sleep and request already under way have
     * finished.
     */
    public synchronized void onThreadPause() {
        isPause = true;
        Log.d("Synchronize", "------onThreadPause------");
    }

    /**
     * Blocks the poller on its own monitor until onThreadResume, addBillInfo or closeThread
     * notifies it. An interrupt is recorded again on the thread, so the loop condition in run sees
     * it and the thread ends.
     */
    private void onThreadWait() {
        try {
            synchronized (this) {
                Log.d(TAG, "--------onThreadWait--------");
                this.wait();// 使线程处于等待状态
            }
        } catch (InterruptedException e) {
            interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public State getThreadState() {
        return this.getState();
    }

    /**
     * isPause is cleared before notify while the same lock is held, so the woken poller finds the
     * flag already false and goes back to polling.
     */
    public synchronized void onThreadResume() {
        Log.d(TAG, "------onThreadResume------");
        isPause = false;
        this.notify();
    }

    /**
     * Both steps run while the monitor is held, so the woken poller can't re-check its loop until
     * isClose is already true. It then leaves run and the thread terminates, after which
     * getInstance builds a fresh one.
     */
    public synchronized void closeThread() {
        try {
            this.notify();
            this.setClose(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean isClose) {
        this.isClose = isClose;
    }

    @Override
    public void run() {
        synchronizeBillTimes = 0;
        while (!isClose && !this.isInterrupted()) {
            if (!isPause) {
                // A real 5 s wait: a host that runs SystemClock on a simulated clock (the JVM test
                // host) returns from SystemClock.sleep at once, which turned this into a busy loop.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt during the wait is recorded again on the thread; the request
                    // below still goes out once before the loop condition ends the thread.
                    interrupt();
                }
                // The reply reaches synchronizeHandler as a message, and its
                // MSG_LOCALSERVICE_STATE branch reads the Bills array from it.
                HttpHelper.HttpGetRequestByIp(url, synchronizeHandler);
            } else {
                onThreadWait();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler synchronizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpHelper.MSG_LOCALSERVICE_STATE:
                    // Replies are ignored while CashierMode is 0, the single-cashier mode, and
                    // that includes replies arriving after the fall-back.
                    if (!DbSQLite.GetSysParam("CashierMode", "0").equals("0")) {
                        String result = msg.obj.toString();
                        // A reply whose text contains Exception counts as a failed request, and
                        // the connection is marked down in isConnectLocalService.
                        if (result.contains("Exception")) {
                            try {
                                DbSQLite.SetSysParam("isConnectLocalService", "1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            synchronizeBillTimes++;
                            Log.d("LocalServiceData", "synchronizeBillTimes = " + synchronizeBillTimes);
                            // More than 3 means the fourth failure in a row. Failures 1 to 3 leave
                            // polling running; the fourth pauses run, resets the attempt count and
                            // starts a reconnect round unless one is already running.
                            if (synchronizeBillTimes > 3) {
                                SynchronizeThread.this.setReConnectServiceFlag(true);
                                isPause = true;
                                reConnectTimes = 0;
                                if (!hasReConnectService) {
                                    hasReConnectService = true;
                                    reConnectService(mReConnectServiceHandler);
                                }
                            } else {
                                // Below the threshold, polling carries on at the normal 5 s pace.
                                isPause = false;
                                isClose = false;
                            }
                        } else {
                            try {
                                String code;
                                JSONObject jsonResult = new JSONObject(result);
                                code = jsonResult.optString("Code");
                                // Only Code 0 counts as success; any other Code, including an
                                // absent one that optString turns into an empty string, goes to
                                // the failure branch below.
                                if ("0".equals(code)) {
                                    //code == 0 ,重置异常状态
                                    if (synchronizeBillTimes > 0) {
                                        try {
                                            DbSQLite.SetSysParam("isConnectLocalService", "0");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    synchronizeBillTimes = 0;
                                    // getJSONArray throws if Bills is absent; the JSONException
                                    // handler then skips the broadcast and the table request for
                                    // this poll.
                                    JSONArray orderArray = jsonResult.getJSONArray("Bills");
                                    for (int i = 0; i < orderArray.length(); i++) {
                                        SissLog.Log("SynchronizeThreadjsonArray.length()=" + orderArray.length());
                                        SissLog.Log("SynchronizeThread有新增、修改、删除的数据，正在同步...");
                                        BillInfo billInfo = new BillInfo();
                                        JSONObject billObj = orderArray.getJSONObject(i);
                                        JSONObject billInfoObj = billObj.getJSONObject("Bill");
                                        billInfo.billDate = billInfoObj.optString("BillDate");
                                        billInfo.BillNo = billInfoObj.optString("BillNo");
                                        // Integer.parseInt fails on an empty or absent BillType,
                                        // and likewise SaleWay below; the generic catch then
                                        // abandons this bill and every later one in the same
                                        // reply.
                                        billInfo.billType = PosEnumBillType.getEnum(Integer.parseInt(billInfoObj.optString("BillType")));
                                        billInfo.CardNo = billInfoObj.optString("CardNo");
                                        billInfo.dataFlag = 1;
                                        billInfo.custNum = billInfoObj.optInt("CustNum");
                                        billInfo.HasReadBill = billInfoObj.optInt("HasReadBill");
                                        billInfo.Id = billInfoObj.optLong("Id");
                                        billInfo.IsPrintAdvancePayBill = billInfoObj.optString("IsPrintAdvancePayBill");
                                        // optString gives an empty string for an absent key and
                                        // the text null for a JSON null; both are stored as N.
                                        if ("".equals(billInfo.IsPrintAdvancePayBill) || "null".equals(billInfo.IsPrintAdvancePayBill)) {
                                            billInfo.IsPrintAdvancePayBill = "N";
                                        }
                                        billInfo.isPrintKitBill = billInfoObj.optInt("IsPrintKitBill");
                                        billInfo.IsTakeAway = billInfoObj.optInt("IsTakeAway") != 0;
                                        billInfo.SaleWay = PosEnumSellWay.getEnum(Integer.parseInt(billInfoObj.optString("SaleWay")));
                                        billInfo.SaleMoney = billInfoObj.optDouble("SaleMoney");
                                        billInfo.SourceBillId = billInfoObj.optInt("SourceBillId");
                                        billInfo.SourceBillNo = billInfoObj.optString("SourceBillNo");
                                        billInfo.OperId = billInfoObj.optLong("OperId");
                                        billInfo.OperDate = billInfoObj.optString("OperDate");
                                        billInfo.OperatorCode = billInfoObj.optString("OperatorCode");
                                        //获取，保存账单会员信息
                                        Member member = new Member();
                                        // MemberInfo is optional; without it, billInfo.MemberInfo
                                        // isn't assigned here.
                                        JSONObject objMemberInfo = billInfoObj.optJSONObject("MemberInfo");
                                        if (objMemberInfo != null) {
                                            member.AccountScore = objMemberInfo.optInt("AccountScore");
                                            member.Birthday = objMemberInfo.optString("Birthday");
                                            member.CategoryCode = objMemberInfo.optString("CategoryCode");
                                            member.MemberCategoryId = objMemberInfo.optLong("CategoryId");
                                            member.CategoryName = objMemberInfo.optString("CategoryName");
                                            member.MemberId = objMemberInfo.optLong("MemberId");
                                            member.MemberCode = objMemberInfo.optString("MemberCode");
                                            member.MemberName = objMemberInfo.optString("MemberName");
                                            member.MemberPhone = objMemberInfo.optString("MemberPhone");
                                            member.DiscountRate = (short) objMemberInfo.optInt("DiscountRate");
                                            member.Scheme = objMemberInfo.optString("Scheme");
                                            // The flag arrives as a number and becomes the
                                            // one-character string for that character code; an
                                            // absent key gives the character with code 0.
                                            member.IsCountScore = String.valueOf((char) objMemberInfo.optInt("IsCountScore"));
                                            member.isSaving = String.valueOf((char) objMemberInfo.optInt("IsSaving"));
                                            member.MemberCardNo = objMemberInfo.optString("MemberCardNo");
                                            member.remainScore = objMemberInfo.optInt("RemainScore");
                                            member.remainValue = objMemberInfo.optString("SavingRemainAmt");
                                            billInfo.MemberInfo = member;// 账单对应会员
                                        }

                                        // 获取账单详情信息
                                        billInfo.saleFlowList = new ArrayList<>();
                                        ArrayList<SaleFlow> saleFlowArrayList = new ArrayList<>();
                                        // SaleFlows is required; without it a JSONException ends
                                        // processing of this reply.
                                        JSONArray jsonArraySaleflow = billInfoObj.getJSONArray("SaleFlows");
                                        // Running total of the lines, built by the rules further
                                        // down.
                                        double billMoney = 0;// 账单总金额
                                        for (int j = 0; j < jsonArraySaleflow.length(); j++) {
                                            SaleFlow saleFlow = new SaleFlow();
                                            JSONObject jsonObjectSaleflow = jsonArraySaleflow.optJSONObject(j);
                                            saleFlow.Amount = jsonObjectSaleflow.optDouble("SaleMoney");
                                            saleFlow.BakDiscountType = PosEnumDiscountType.getEnum(jsonObjectSaleflow.optInt("BakDiscountType"));
                                            saleFlow.BakDiscountType2 = PosEnumDiscountType.getEnum(jsonObjectSaleflow.optInt("BakDiscountType2"));
                                            saleFlow.BakFlavorAddAmount = jsonObjectSaleflow.optDouble("BakFlavorAddAmount");
                                            saleFlow.BakIngredientAmount = jsonObjectSaleflow.optDouble("BakIngredientAmount");
                                            saleFlow.BakSaleMoney = jsonObjectSaleflow.optDouble("BakSalMoney");
                                            saleFlow.BakSaleMoney2 = jsonObjectSaleflow.optDouble("BakSalMoney2");
                                            saleFlow.BakSalePrice = jsonObjectSaleflow.optDouble("BakSalePrice");
                                            saleFlow.BakSalePrice2 = jsonObjectSaleflow.optDouble("BakSalePrice2");
                                            saleFlow.BillNo = jsonObjectSaleflow.optString("BillNo");
                                            saleFlow.CategoryId = jsonObjectSaleflow.optLong("CategoryId");
                                            saleFlow.DataFlag = jsonObjectSaleflow.optInt("DataFlag");
                                            saleFlow.DiscountPrice = jsonObjectSaleflow.optDouble("DiscountPrice");
                                            // Unlike the backup discount types, which go through
                                            // getEnum, this indexes values() directly, so an
                                            // out-of-range number throws and ends processing of
                                            // the reply at this bill.
                                            saleFlow.DiscountType = PosEnumDiscountType.values()[jsonObjectSaleflow.optInt("DiscountType")];
                                            saleFlow.flag = jsonObjectSaleflow.optLong("Flag");
                                            saleFlow.FlavorAddAmount = jsonObjectSaleflow.optDouble("FlavorAddAmount");
                                            saleFlow.FlavorsIds = jsonObjectSaleflow.optString("FlavorsIds");
                                            saleFlow.FlavorTemp = jsonObjectSaleflow.optString("FlavorTemp");
                                            saleFlow.Id = jsonObjectSaleflow.optLong("Id");
                                            saleFlow.IngredientAmount = jsonObjectSaleflow.optDouble("IngredientAmount");
                                            saleFlow.ingredient = jsonObjectSaleflow.optString("SaleFlowIngredient");
                                            saleFlow.isDiscounted = String.valueOf((char) jsonObjectSaleflow.optInt("IsDiscounted"));
                                            saleFlow.isEstimateCleared = String.valueOf((char) jsonObjectSaleflow.optInt("IsEstimateCleared"));
                                            saleFlow.isLabelPrint = String.valueOf((char) jsonObjectSaleflow.optInt("IsLabelPrint"));
                                            saleFlow.isPrintKitBill = jsonObjectSaleflow.optString("IsPrintKitBill");
                                            saleFlow.ItemCode = jsonObjectSaleflow.optString("ItemCode");
                                            saleFlow.ItemId = jsonObjectSaleflow.optLong("ItemId");
                                            saleFlow.ItemName = jsonObjectSaleflow.optString("ItemName");
                                            saleFlow.itemSpecName = jsonObjectSaleflow.optString("ItemSpecName");
                                            saleFlow.OriginalPrice = jsonObjectSaleflow.optDouble("OriginalPrice");
                                            saleFlow.packageItemId = jsonObjectSaleflow.optLong("PackageItemId");
                                            saleFlow.PackageSaleFlowId = jsonObjectSaleflow.optInt("PackageSaleFlowId");
                                            saleFlow.packageType = jsonObjectSaleflow.optString("ItemSaleType");
                                            saleFlow.Pic = jsonObjectSaleflow.optString("ImagePath");
                                            saleFlow.Price = jsonObjectSaleflow.optDouble("SalePrice");
                                            saleFlow.printNo = jsonObjectSaleflow.optString("PrinterNo");
                                            saleFlow.Qty = jsonObjectSaleflow.optDouble("SaleQty");
                                            saleFlow.RowNo = jsonObjectSaleflow.optInt("RowNo");
                                            // Flag is read twice, as a number into flag and as
                                            // text into time.
                                            saleFlow.time = jsonObjectSaleflow.optString("Flag");
                                            saleFlow.type = jsonObjectSaleflow.optInt("ItemType");
                                            saleFlow.Weighted = jsonObjectSaleflow.optString("Weighted");
                                            saleFlowArrayList.add(saleFlow);
                                            // Amounts are added by ItemSaleType. Type 3 adds only
                                            // SaleMoney, type 2 adds only the flavour and
                                            // ingredient extras, and any other type adds all
                                            // three. With SaleMoney 20, FlavorAddAmount 2 and
                                            // IngredientAmount 3, a type 1 line adds 25, a type 2
                                            // line adds 5 and a type 3 line adds 20.
                                            if (!"3".equals(saleFlow.packageType)) {
                                                if ("2".equals(saleFlow.packageType)) {
                                                    billMoney += (saleFlow.FlavorAddAmount + saleFlow.IngredientAmount);
                                                } else {
                                                    billMoney += (saleFlow.Amount + saleFlow.FlavorAddAmount
                                                            + saleFlow.IngredientAmount);
                                                }
                                            } else {
                                                billMoney += saleFlow.Amount;
                                            }
                                        }

                                        // Replaces the SaleMoney read from the bill header with
                                        // the sum of the lines.
                                        billInfo.SaleMoney = billMoney;
                                        // 将账单保存到本地数据库
                                        billInfo.saleFlowList.addAll(saleFlowArrayList);
                                        // getInt throws if OperType is absent. The DELETE ordinal
                                        // removes the suspended bill by its number; any other
                                        // value stores the parsed bill.
                                        int operType = billObj.getInt("OperType");
                                        SissLog.Log("mHandler-handleMessage===operType=" + operType);
                                        if (operType == PosEnumOperType.DELETE.ordinal()) {
                                            DbSQLite.deleteSuspendedBill(billInfo.BillNo);
                                        } else {
                                            DbSQLite.addLocalBillInfo(billInfo);
                                        }
                                    }
                                    // One update_bill broadcast per poll, and only when the reply
                                    // held at least one bill.
                                    if (orderArray.length() > 0) {
                                        // 发送广播，刷新账单
                                        Intent intent = new Intent();
                                        intent.setAction("update_bill");
                                        Log.d("UpdatePendingReceiver", "发送UpdateBill广播");
                                        mContext.sendBroadcast(intent);
                                    }
                                    // The table failure count restarts here, just before each
                                    // table request, so it restarts with every successful order
                                    // poll.
                                    synchronizeTableTimes = 0;
                                    // Table changes are fetched only after an order poll has
                                    // succeeded.
                                    getLocalServiceChangeTable();
                                } else {
                                    try {
                                        DbSQLite.SetSysParam("isConnectLocalService", "1");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A non-zero Code is counted exactly like an exception reply,
                                    // against the same threshold of more than 3.
                                    synchronizeBillTimes++;
                                    Log.d("LocalServiceData", "synchronizeBillTimes = " + synchronizeBillTimes);
                                    if (synchronizeBillTimes > 3) {
                                        setReConnectServiceFlag(true);
                                        isPause = true;
                                        reConnectTimes = 0;
                                        if (!hasReConnectService) {
                                            hasReConnectService = true;
                                            reConnectService(mReConnectServiceHandler);
                                        }
                                    } else {
                                        isPause = false;
                                        isClose = false;
                                    }
                                }
                            } catch (IOException e) {
                                // Any exception stops processing at the bill where it occurred:
                                // bills already stored stay stored, and no broadcast or table
                                // request follows.
                                e.printStackTrace();
                                SissLog.Log("SynchronizeThreadsynchronize本地数据同步异常0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SissLog.Log("SynchronizeThreadsynchronize本地数据同步异常1");
                            } catch (Exception e) {
                                SissLog.Log("SynchronizeThreadsynchronize本地数据同步异常2");
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case HttpHelper.MSG_GETALLORDER_STATE:
                    // Table replies pass the same CashierMode check as order replies.
                    if (!DbSQLite.GetSysParam("CashierMode", "0").equals("0")) {
                        String result = msg.obj.toString();
                        if(result.contains("Exception")){
                            //请求发送异常次数加1
                            try {
                                DbSQLite.SetSysParam("isConnectLocalService", "1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            synchronizeTableTimes ++;
                            Log.d("LocalServiceData","synchronizeTableTimes = " + synchronizeTableTimes);
                            // Here more than 3 failures start a reconnect attempt directly: unlike
                            // the order path, polling isn't paused and hasReConnectService isn't
                            // checked.
                            if (synchronizeTableTimes > 3) {
                                SynchronizeThread.this.setReConnectServiceFlag(true);
                                reConnectService(mReConnectServiceHandler);
                            }
                        }else{
                            //请求返回数据成功
                            try {
                                // Any reply that isn't exception text marks the connection up
                                // before Code is checked; a non-zero Code below sets it back to
                                // down.
                                DbSQLite.SetSysParam("isConnectLocalService", "0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String code = jsonObject.optString("Code");
                                if ("0".equals(code)) {
                                    if (synchronizeTableTimes > 0) {
                                        try {
                                            DbSQLite.SetSysParam("isConnectLocalService", "0");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    synchronizeTableTimes = 0;
                                    // optJSONArray yields null when Tables is absent, so such a
                                    // reply changes no table and sends no broadcast.
                                    JSONArray tableArray = jsonObject.optJSONArray("Tables");
                                    SissLog.Log("SynchronizeThreadsynchronize同步桌位信息");
                                    if (tableArray != null && tableArray.length() > 0) {
                                        for (int i = 0; i < tableArray.length(); i++) {
                                            // The cast throws if an element isn't an object; the
                                            // generic catch then stops at that table, leaving
                                            // earlier ones written and sending no broadcast.
                                            JSONObject itemObject = (JSONObject) tableArray.get(i);
                                            if (itemObject != null) {
                                                TablesInfo ti = new TablesInfo();
                                                ti.Id = itemObject.optLong("Id");
                                                ti.AreaId = itemObject.optLong("AreaId");
                                                ti.MainTableId = itemObject.optLong("MainTableId");
                                                ti.CurrentSeats = itemObject.optInt("CurrentSeats");
                                                ti.Seats = itemObject.optInt("Seats");
                                                ti.Status = itemObject.optInt("Status");
                                                ti.UseStatus = itemObject.optInt("UseStatus");
                                                ti.Memo = itemObject.optString("Memo");
                                                ti.Name = itemObject.optString("Name");
                                                ti.OpenDate = itemObject.optString("OpenDate");
                                                // Each table is written separately through
                                                // updateTablesInfo.
                                                DbSQLite.updateTablesInfo(ti);
                                            }
                                        }
                                        // 发送广播，刷新桌位
                                        Intent intent = new Intent();
                                        // update_table goes out only when at least one table came
                                        // back.
                                        intent.setAction("update_table");
                                        mContext.sendBroadcast(intent);
                                        Log.d("UpdatePendingReceiver", "发送UpdateTable广播");
                                    }
                                }else{
                                    //返回异常状态
                                    try {
                                        DbSQLite.SetSysParam("isConnectLocalService", "1");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    synchronizeTableTimes++;
                                    Log.d("LocalServiceData", "synchronizeTableTimes = " + synchronizeTableTimes);
                                    if (synchronizeTableTimes > 3) {
                                        SynchronizeThread.this.setReConnectServiceFlag(true);
                                        reConnectService(mReConnectServiceHandler);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SissLog.Log("SynchronizeThreadsynchronize桌位信息异常1");
                            }catch (Exception e) {
                                SissLog.Log("SynchronizeThreadsynchronize桌位信息异常2");
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 1001: {
                    msg.obj.toString();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Sets the gate each reconnect thread checks before it waits.
     */
    public void setReConnectServiceFlag(boolean reConnectServiceFlag) {
        mReConnectServiceFlag = reConnectServiceFlag;
    }

    /**
     * Failed ConnectServer attempts in the current round; reset when a round starts from the order
     * path and on success.
     */
    private int reConnectTimes = 0;

    /**
     * Each call starts one new thread for a single attempt. Any next attempt is started again from
     * mReConnectServiceHandler, so the attempts form a chain of threads rather than a loop.
     */
    private void reConnectService(Handler handler) {
        SissLog.Log("SynchronizeThread" + "重新连接本地服务");
        Thread mReConnectServiceThread = new Thread() {
            @Override
            public void run() {
                //超过请求异常的阈值，请求重新连接服务器
                if (mReConnectServiceFlag
                        && DbSQLite.GetSysParam("CashierMode", "0").equals("1")) {
                    Log.d("LocalServiceData", "------reConnectService-------");
                    // A 10 s pause before each attempt, so four failed attempts take at least 40 s
                    // before the fall-back.
                    SystemClock.sleep(10 * 1000);
                    reConnectLocalService(mLocalServiceIP, mLocalServicePort, handler);
                }
            }
        };
        mReConnectServiceThread.start();
    }

    /**
     * Rebuilds the shared mCode from the current system parameters, then sends the three codes as
     * separate query parameters to the ConnectServer endpoint; the reply goes to the given
     * handler.
     */
    private void reConnectLocalService(String localServiceIP, String localServicePort, Handler handler) {
        String mTenantCode = DbSQLite.GetSysParam("TenantCode", "");
        String mBranchCode = DbSQLite.GetSysParam("BranchCode", "");
        String mClientCode = DbSQLite.GetSysParam("ClientCode", "");
        mCode = String.format("%s_%s_%s", mTenantCode, mBranchCode, mClientCode);
        String url = String.format("http://%s:%s/cy/ConnectServer?TenantCode=%s&BranchCode=%s&ClientCode=%s",
                localServiceIP, localServicePort, mTenantCode, mBranchCode, mClientCode);
        HttpHelper.HttpGetRequestByIp(url, handler);
    }

    @SuppressLint("HandlerLeak")
    private Handler mReConnectServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpHelper.MSG_LOCALSERVICE_STATE:
                    // A null result changes no flag and schedules no further attempt.
                    if (msg.obj != null) {
                        String result = msg.obj.toString();
                        if ("true".equals(result)) {
                            //连接成功
                            try {
                                DbSQLite.SetSysParam("isConnectLocalService", "0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            reConnectTimes = 0;
                            hasReConnectService = false;
                            // synchronizeBillTimes isn't reset here, so it stays above 3 until an
                            // order poll succeeds; one failed poll right after resuming pauses
                            // again and starts a new round.
                            onThreadResume();
                        } else {
                            //连接异常
                            try {
                                DbSQLite.SetSysParam("isConnectLocalService", "1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            reConnectTimes += 1;
                            Log.d("LocalServiceData", "reConnectTimes = " + reConnectTimes);
                            // Attempts 1 to 3 that fail each start another attempt; the fourth
                            // failed attempt in a round falls back to single-cashier mode.
                            if (reConnectTimes > 3) {
                                try {
                                    hasReConnectService = false;
                                    // CashierMode 0 makes both handlers ignore further replies,
                                    // and closeThread lets run end, so a later getInstance builds
                                    // a fresh poller.
                                    DbSQLite.SetSysParam("CashierMode", "0");
                                    closeThread();
                                    // Clearing the gate stops any reconnect thread that hasn't yet
                                    // reached its check.
                                    mReConnectServiceFlag = false;
                                    SureDialog sureDialog = new SureDialog(applicationContext,
                                            mContext.getString(R.string.app_name),
                                            "当前与主收银的连接已断开，已设置为单机收银模式！");
                                    // The system-alert window type lets the dialog appear from an
                                    // application context with no activity; any exception from
                                    // building or showing it is caught below.
                                    sureDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                    sureDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                //重新连接
                                reConnectService(mReConnectServiceHandler);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //获取主收银的桌位信息
    private void getLocalServiceChangeTable(){
        // Builds the table url from the shared address and code, and sends the request from a
        // fresh thread instead of the handler's own thread. The reply returns to
        // synchronizeHandler, whose table branch reads the Tables array.
        String url = String.format("http://%s:%s/cy/SynchronizeTable?ClientCode=%s",
                mLocalServiceIP, mLocalServicePort, mCode);
        Thread getTableThread = new Thread(){
            @Override
            public void run() {
                HttpHelper.HttpGetTableRequestByIp(url, synchronizeHandler);
            }
        };
        getTableThread.start();
    }
}
