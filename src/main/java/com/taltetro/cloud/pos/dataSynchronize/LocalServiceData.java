/*
 * Keeps a point-of-sale client in step with a local cashier service over HTTP. It connects to the
 * service, pulls changed bills and tables into the SQLite store through DbSQLite, pushes local
 * bills and tables up as JSON, and falls back to reconnecting when responses fail. Each request
 * runs on a new thread and hands its result to a Handler. synchronizeHandler stores the pulled
 * data, and after a bill batch it asks for changed tables, whose result comes back to the same
 * handler. More than three failed results start a reconnect loop that reports to
 * mReConnectServiceHandler, and more than three failed reconnects set CashierMode to "0". The
 * service address and mCode are static, so every instance and the static upload methods share
 * them.
 */
package com.taltetro.cloud.pos.dataSynchronize;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Member;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.SissLog;
import com.zhy.autolayout.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地数据同步类
 */
public class LocalServiceData {

    /**
     * Prefix added to every SissLog line written by this class.
     */
    private static final String TAG = "LocalServiceData---------------->";
    /**
     * Static, so the static updateOrder and updateTable methods can reach them. Only the
     * three-argument constructor sets them, and instances built later with the one-argument
     * constructor reuse the last values set.
     */
    private static String mLocalServiceIP;
    private static String mLocalServicePort;
    private String mTenantCode;
    private String mBranchCode;
    private String mClientCode;
    /**
     * The client key "tenant_branch_client", rebuilt on every connect attempt. For example, tenant
     * T1, branch B2 and client C3 give "T1_B2_C3". It is sent as the ClientCode query parameter
     * and inside upload bodies, so a connect attempt must run first for these to carry a real key.
     */
    private static String mCode;
    private Context mContext;
    /**
     * Set true on each successful sync or reconnect and false on the fall back to standalone mode.
     * In this class it is only read for logging in getLocalServiceChangeTable.
     */
    private boolean isNeedGetOrder = true;
    /**
     * Volatile because the handlers and setReConnectServiceFlag write it without the lock, while
     * the reconnect loop thread reads it before each pass.
     */
    private volatile boolean mReConnectServiceFlag = true;
    /**
     * Guarded by this object's monitor. It is set before a loop thread starts and cleared by that
     * thread as it exits, so at most one reconnect loop runs per instance.
     */
    private boolean mReConnectLoopRunning = false;
    /**
     * Count consecutive failed bill and table results. A fourth failure (count above 3) starts
     * reconnecting, and the success paths reset the counts to zero.
     */
    private int synchronizeBillTimes = 0;
    private int synchronizeTableTimes = 0;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this object, and handleMessage runs there. This matters for the dialog shown
     * in case 1001.
     */
    @SuppressLint("HandlerLeak")
    private Handler synchronizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpHelper.MSG_GETALLORDER_STATE:// 同步桌位信息
                    // Both sync cases ignore results while CashierMode is "0" (or unset, which
                    // defaults to "0"). This drops any responses that arrive after the fall back
                    // to standalone mode.
                    String sysParam = DbSQLite.GetSysParam("CashierMode", "0");
                    if (sysParam.equals("0")) {
                        break;
                    }
                    String tables = msg.obj.toString();
                    // Any response text containing "Exception" counts as a failure. Failures 1 to
                    // 3 re-request changed tables at once. The fourth failure marks the service
                    // disconnected and hands over to the reconnect loop.
                    if (tables.contains("Exception")) {
                        ++synchronizeTableTimes;
                        Log.d("LocalServiceData", "synchronizeTableTimes = " + synchronizeTableTimes);
                        if (synchronizeTableTimes > 3) {
                            // 重新连接本地服务
                            setReConnectServiceFlag(true);
                            try {
                                // Records the reconnecting state in the isConnectLocalService
                                // system parameter; the success paths set it back to "0".
                                DbSQLite.SetSysParam("isConnectLocalService", "1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This starts a background loop thread unless one is already running.
                            // The loop runs while mReConnectServiceFlag is true and CashierMode is
                            // "1".
                            reConnectService(mReConnectServiceHandler);
                            break;
                        } else {
                            // Retries straight away with no delay, and the result returns to this
                            // same case.
                            getLocalServiceChangeTable();
                            break;
                        }
                    }
                    // 本地数据连接成功
                    setReConnectServiceFlag(false);
                    setIsNeedGetOrder(true);
                    try {
                        DbSQLite.SetSysParam("isConnectLocalService", "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(tables);
                        // optJSONArray yields null when "Tables" is missing. A missing or empty
                        // array updates nothing and sends no broadcast.
                        JSONArray jsonArray = jsonObject.optJSONArray("Tables");
                        SissLog.Log(TAG + "synchronize同步桌位信息");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                // A non-object entry makes this cast throw ClassCastException. The
                                // general catch below handles it, and the remaining rows are
                                // skipped.
                                JSONObject jsonObject2 = (JSONObject) jsonArray.get(i);
                                if (jsonObject2 != null) {
                                    TablesInfo tablesInfo = new TablesInfo();
                                    // The opt getters turn missing numbers into 0 and missing
                                    // strings into "", so a partial row still overwrites every
                                    // column through updateTablesInfo.
                                    tablesInfo.Id = jsonObject2.optLong("Id");
                                    tablesInfo.AreaId = jsonObject2.optLong("AreaId");
                                    tablesInfo.MainTableId = jsonObject2.optLong("MainTableId");
                                    tablesInfo.CurrentSeats = jsonObject2.optInt("CurrentSeats");
                                    tablesInfo.Seats = jsonObject2.optInt("Seats");
                                    tablesInfo.Status = jsonObject2.optInt("Status");
                                    tablesInfo.UseStatus = jsonObject2.optInt("UseStatus");
                                    tablesInfo.Memo = jsonObject2.optString("Memo");
                                    tablesInfo.Name = jsonObject2.optString("Name");
                                    tablesInfo.OpenDate = jsonObject2.optString("OpenDate");
                                    DbSQLite.updateTablesInfo(tablesInfo);
                                }
                            }
                            // Sent once per response, and only when at least one table row was
                            // present.
                            Intent intent = new Intent();
                            intent.setAction(UpdatePendingReceiver.UpdateTable);
                            mContext.sendBroadcast(intent);
                            Log.d("UpdatePendingReceiver", "发送UpdateTable广播");
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        SissLog.Log(TAG + "synchronize桌位信息异常1");
                    } catch (Exception e) {
                        SissLog.Log(TAG + "synchronize桌位信息异常2");
                        e.printStackTrace();
                    }
                    break;

                case HttpHelper.MSG_LOCALSERVICE_STATE:// 同步账单
                    String sysParam2 = DbSQLite.GetSysParam("CashierMode", "0");
                    if (sysParam2.equals("0")) {
                        break;
                    }
                    String bills = msg.obj.toString();
                    // Uses the same "Exception" test as tables. Unlike the table case, failures 1
                    // to 3 send no retry; they only clear the reconnect flag. The fourth failure
                    // starts reconnecting.
                    if (bills.contains("Exception")) {
                        ++synchronizeBillTimes;
                        Log.d("LocalServiceData", "synchronizeBillTimes = " + synchronizeBillTimes);
                        if (synchronizeBillTimes > 3) {
                            // 重新连接本地服务
                            setReConnectServiceFlag(true);
                            try {
                                DbSQLite.SetSysParam("isConnectLocalService", "1");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            reConnectService(mReConnectServiceHandler);
                            break;
                        } else {
                            setReConnectServiceFlag(false);
                            setIsNeedGetOrder(true);
                            break;
                        }
                    }

                    synchronizeBillTimes = 0;
                    // 本地数据连接成功
                    setReConnectServiceFlag(false);
                    setIsNeedGetOrder(true);
                    try {
                        DbSQLite.SetSysParam("isConnectLocalService", "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonResult;
                    try {
                        jsonResult = new JSONObject(bills);
                        // getJSONArray throws JSONException when "Bills" is missing. In that case
                        // nothing is stored and no table sync follows.
                        JSONArray jsonArray = jsonResult.getJSONArray("Bills");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            SissLog.Log(TAG + "jsonArray.length()=" + jsonArray.length());
                            SissLog.Log(TAG + "有新增、修改、删除的数据，正在同步...");
                            BillInfo billInfo = new BillInfo();
                            // Each entry wraps a "Bill" object with an "OperType" integer, and the
                            // OperType decides whether the bill is stored or deleted.
                            JSONObject save = jsonArray.getJSONObject(i);
                            JSONObject jsonObject1 = save.getJSONObject("Bill");
                            billInfo.billDate = jsonObject1.optString("BillDate");
                            billInfo.BillNo = jsonObject1.optString("BillNo");
                            // parseInt on optString means a missing BillType ("") throws
                            // NumberFormatException. The general catch takes it, and bills already
                            // processed in this batch stay stored while later ones are skipped.
                            // The same holds for SaleWay.
                            billInfo.billType = PosEnumBillType.getEnum(Integer.parseInt(jsonObject1.optString("BillType")));
                            billInfo.CardNo = jsonObject1.optString("CardNo");
                            // Every bill pulled from the service is stored with dataFlag 1.
                            billInfo.dataFlag = 1;
                            billInfo.custNum = jsonObject1.optInt("CustNum");
                            billInfo.HasReadBill = jsonObject1.optInt("HasReadBill");
                            billInfo.Id = jsonObject1.optLong("Id");
                            billInfo.IsPrintAdvancePayBill = jsonObject1.optString("IsPrintAdvancePayBill");
                            // An absent value or the literal text "null" is normalised to "N".
                            if ("".equals(billInfo.IsPrintAdvancePayBill) || "null".equals(billInfo.IsPrintAdvancePayBill)) {
                                billInfo.IsPrintAdvancePayBill = "N";
                            }
                            billInfo.isPrintKitBill = jsonObject1.optInt("IsPrintKitBill");
                            // Any non-zero integer means take-away.
                            billInfo.IsTakeAway = jsonObject1.optInt("IsTakeAway") != 0;
                            billInfo.SaleWay = PosEnumSellWay.getEnum(Integer.parseInt(jsonObject1.optString("SaleWay")));
                            billInfo.SaleMoney = jsonObject1.optDouble("SaleMoney");
                            billInfo.SourceBillId = jsonObject1.optInt("SourceBillId");
                            billInfo.SourceBillNo = jsonObject1.optString("SourceBillNo");
                            billInfo.OperId = jsonObject1.optLong("OperId");
                            billInfo.OperDate = jsonObject1.optString("OperDate");
                            billInfo.OperatorCode = jsonObject1.optString("OperatorCode");

                            Member member = new Member();
                            JSONObject jsonObjectMember = jsonObject1.optJSONObject("MemberInfo");
                            if (null != jsonObjectMember) {
                                member.AccountScore = jsonObjectMember.optInt("AccountScore");
                                member.Birthday = jsonObjectMember.optString("Birthday");
                                member.CategoryCode = jsonObjectMember.optString("CategoryCode");
                                member.MemberCategoryId = jsonObjectMember.optLong("CategoryId");
                                member.CategoryName = jsonObjectMember.optString("CategoryName");
                                member.MemberId = jsonObjectMember.optLong("MemberId");
                                member.MemberCode = jsonObjectMember.optString("MemberCode");
                                member.MemberName = jsonObjectMember.optString("MemberName");
                                member.MemberPhone = jsonObjectMember.optString("MemberPhone");
                                member.DiscountRate = (short) jsonObjectMember.optInt("DiscountRate");
                                member.Scheme = jsonObjectMember.optString("Scheme");
                                // The service sends these flags as character codes, and casting to
                                // char makes a one-character string; for example, 89 becomes "Y".
                                // getJsonObject reverses this by sending charAt(0), which is
                                // widened back to an int. A missing key gives 0, which becomes the
                                // NUL character.
                                member.IsCountScore = String.valueOf((char) jsonObjectMember.optInt("IsCountScore"));
                                member.isSaving = String.valueOf((char) jsonObjectMember.optInt("IsSaving"));
                                member.MemberCardNo = jsonObjectMember.optString("MemberCardNo");
                                member.remainScore = jsonObjectMember.optInt("RemainScore");
                                member.remainValue = jsonObjectMember.optString("SavingRemainAmt");
                                billInfo.MemberInfo = member;
                            }

                            billInfo.saleFlowList = new ArrayList<SaleFlow>();
                            ArrayList<SaleFlow> saleArrayList = new ArrayList<SaleFlow>();
                            // getJSONArray makes "SaleFlows" mandatory. If it is missing,
                            // JSONException aborts this bill and every later bill in the batch.
                            JSONArray jsonArraySaleflow = jsonObject1.getJSONArray("SaleFlows");
                            for (int j = 0; j < jsonArraySaleflow.length(); j++) {
                                SaleFlow saleFlow = new SaleFlow();
                                JSONObject jsonObjectSaleflow = jsonArraySaleflow.optJSONObject(j);
                                // JSON keys differ from field names here: SaleMoney maps to
                                // Amount, SalePrice to Price, and SaleQty to Qty. getJsonObject
                                // writes the same keys, so the two mappings must change together.
                                saleFlow.Amount = jsonObjectSaleflow.optDouble("SaleMoney");
                                saleFlow.BakDiscountType = PosEnumDiscountType.getEnum(jsonObjectSaleflow.optInt("BakDiscountType"));
                                saleFlow.BakDiscountType2 = PosEnumDiscountType.getEnum(jsonObjectSaleflow.optInt("BakDiscountType2"));
                                saleFlow.BakFlavorAddAmount = jsonObjectSaleflow.optDouble("BakFlavorAddAmount");
                                saleFlow.BakIngredientAmount = jsonObjectSaleflow.optDouble("BakIngredientAmount");
                                // The keys "BakSalMoney" and "BakSalMoney2" are spelled the same
                                // way in getJsonObject.
                                saleFlow.BakSaleMoney = jsonObjectSaleflow.optDouble("BakSalMoney");
                                saleFlow.BakSaleMoney2 = jsonObjectSaleflow.optDouble("BakSalMoney2");
                                saleFlow.BakSalePrice = jsonObjectSaleflow.optDouble("BakSalePrice");
                                saleFlow.BakSalePrice2 = jsonObjectSaleflow.optDouble("BakSalePrice2");
                                saleFlow.BillNo = jsonObjectSaleflow.optString("BillNo");
                                saleFlow.CategoryId = jsonObjectSaleflow.optLong("CategoryId");
                                saleFlow.DataFlag = jsonObjectSaleflow.optInt("DataFlag");
                                saleFlow.DiscountPrice = jsonObjectSaleflow.optDouble("DiscountPrice");
                                // Unlike the other discount fields, this one indexes the enum by
                                // ordinal directly. A value outside the enum's range throws
                                // ArrayIndexOutOfBoundsException, which the general catch takes.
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
                                saleFlow.Pic = jsonObjectSaleflow.optString("ImagePath");
                                saleFlow.Price = jsonObjectSaleflow.optDouble("SalePrice");
                                saleFlow.printNo = jsonObjectSaleflow.optString("PrinterNo");
                                saleFlow.Qty = jsonObjectSaleflow.optDouble("SaleQty");
                                saleFlow.RowNo = jsonObjectSaleflow.optInt("RowNo");
                                // "Flag" is read twice, as a long into flag and as text into time.
                                saleFlow.time = jsonObjectSaleflow.optString("Flag");
                                saleFlow.packageType = jsonObjectSaleflow.optString("ItemSaleType");
                                saleFlow.Weighted = jsonObjectSaleflow.optString("Weighted");
                                saleArrayList.add(saleFlow);
                            }
                            billInfo.saleFlowList.addAll(saleArrayList);
                            // OperType is matched against the ordinal of PosEnumOperType.DELETE,
                            // so the service's numbering must follow the enum's declaration order.
                            // DELETE removes the suspended bill by BillNo, and any other value
                            // passes the bill to addLocalBillInfo.
                            int operType = save.getInt("OperType");
                            SissLog.Log("mHandler-handleMessage===operType=" + operType);
                            if (operType == PosEnumOperType.DELETE.ordinal()) {
                                DbSQLite.deleteSuspendedBill(billInfo.BillNo);
                            } else {
                                DbSQLite.addLocalBillInfo(billInfo);
                            }
                        }

                        // One UpdateBill broadcast per batch, and only when the batch was not
                        // empty.
                        if (jsonArray.length() > 0) {
                            Intent intent = new Intent();
                            intent.setAction(UpdatePendingReceiver.UpdateBill);
                            Log.d("UpdatePendingReceiver", "发送UpdateBill广播");
                            mContext.sendBroadcast(intent);
                        }
                        // Runs even for an empty batch, so each successful bill result is followed
                        // by a fetch of changed tables.
                        synchronizeTableTimes = 0;
                        // 调用同步桌位信息接口
                        getLocalServiceChangeTable();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        SissLog.Log(TAG + "synchronize本地数据同步异常0");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        SissLog.Log(TAG + "synchronize本地数据同步异常1");
                    } catch (Exception e) {
                        SissLog.Log(TAG + "synchronize本地数据同步异常2");
                        e.printStackTrace();
                    }
                    break;

                // Message 1001 shows the message object's text in a dialog; this needs this
                // handler's thread to be able to show UI.
                case 1001:// 提示异常
                    String str = msg.obj.toString();
                    showMessageDialog(str);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Consecutive failed reconnect attempts. It is reset only by a successful reconnect.
     */
    private int reConnectTimes = 0;

    /**
     * 自动重连后调用
     */
    @SuppressLint("HandlerLeak")
    private Handler mReConnectServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpHelper.MSG_LOCALSERVICE_STATE:
                    if (msg.obj != null) {
                        String result = msg.obj.toString();

                        // On success the flags and both sync counters are reset and changed tables
                        // are fetched. The loop then exits at its next check because
                        // mReConnectServiceFlag is false.
                        if ("true".equals(result)) {
                            reConnectTimes = 0;
                            setReConnectServiceFlag(false);
                            setIsNeedGetOrder(true);
                            synchronizeBillTimes = 0;
                            synchronizeTableTimes = 0;
                            try {
                                DbSQLite.SetSysParam("isConnectLocalService", "0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getLocalServiceChangeTable();
                        } else {
                            ++reConnectTimes;
                            Log.d("LocalServiceData", "reConnectTimes = " + reConnectTimes);
                            // Attempts 1 to 3 keep the loop alive. The fourth failure switches to
                            // standalone mode ("0"), and because the loop needs CashierMode "1",
                            // it exits at its next check.
                            if (reConnectTimes > 3) {
                                try {
                                    Log.d("LocalServiceData", "当前与主收银的连接已断开，已设置为单机收银模式");
                                    DbSQLite.SetSysParam("CashierMode", "0");
                                    setIsNeedGetOrder(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Each failure at or below the threshold keeps the reconnect loop
                                // going, starting it only if none is running.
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

    /**
     * Leaves the shared static address unchanged, so it relies on an earlier three-argument
     * construction.
     */
    public LocalServiceData(Context context) {
        mContext = context;
    }

    /**
     * Sets the static address that every instance and the static upload methods use.
     */
    public LocalServiceData(Context context, String localServiceIP, String localServicePort) {
        mContext = context;
        mLocalServiceIP = localServiceIP;
        mLocalServicePort = localServicePort;
    }

    /**
     * 获取离线时所有的订单及支付流水
     *
     * @param mHandler
     */
    public void getLocalServiceAllOrder(final Handler mHandler) {
        // Requests all orders held by the service for this client on a new thread, and the result
        // goes to the caller's handler. The URL is built on the calling thread, so it uses mCode
        // as it is at the time of the call.
        final String url = String.format("http://%s:%s/cy/Order?ClientCode=%s", mLocalServiceIP, mLocalServicePort, mCode);
        new Thread() {
            @Override
            public void run() {
                HttpHelper.HttpGetRequestByIp(url, mHandler);
            }
        }.start();
    }

    /**
     * 获取离线时所有桌位信息
     *
     * @param mHandler
     */
    public void getLocalServiceAllTable(final Handler mHandler) {
        // Same pattern as getLocalServiceAllOrder, but for every table on the service.
        final String url = String.format("http://%s:%s/cy/Table?ClientCode=%s", mLocalServiceIP, mLocalServicePort, mCode);
        new Thread() {
            @Override
            public void run() {
                HttpHelper.HttpGetTableRequestByIp(url, mHandler);
            }
        }.start();
    }

    /**
     * 传入订单上传到本地收银服务
     *
     * @param billInfo
     */
    public static void updateOrder(BillInfo billInfo, PosEnumOperType posEnumOperType, final Handler mHandler) {
        // The JSON is built on the caller's thread before the thread starts, so later changes to
        // billInfo do not affect the upload. The POST then runs on a new thread and reports to
        // mHandler.
        final JSONObject json = getJsonObject(billInfo, posEnumOperType);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = String.format("http://%s:%s/cy/Order/Update", mLocalServiceIP, mLocalServicePort);
                HttpHelper.updateOrderWithIp(url, json, mHandler);
            }
        }).start();
    }

    /**
     * 构造要上传到收银服务的json
     *
     * @param billInfo
     * @param posEnumOperType
     * @return
     */
    private static JSONObject getJsonObject(BillInfo billInfo, PosEnumOperType posEnumOperType) {
        // Builds the body {OperType, ClientCode, Data:{bill fields, optional MemberInfo,
        // SaleFlows, PayFlows}}. Only JSONException is caught, and it returns whatever was built
        // before the failure. billInfo.MemberInfo must be non-null, because its MemberName is read
        // unconditionally.
        JSONObject json = new JSONObject();
        JSONObject jsonObjectBill = new JSONObject();
        JSONObject jsonObjectMember = new JSONObject();
        JSONArray jsonArraySaleFlow = new JSONArray();
        JSONArray jsonArrayPayFlow = new JSONArray();
        Member memberInfo = billInfo.MemberInfo;
        ArrayList<SaleFlow> saleFlows = billInfo.saleFlowList;

        // 构造账单
        try {
            int operType = posEnumOperType.ordinal();
            json.put("OperType", operType);
            json.put("ClientCode", mCode);
            jsonObjectBill.put("BillNo", billInfo.BillNo);
            jsonObjectBill.put("BillDate", billInfo.billDate);
            // Enums are sent as ordinals, and the bill case of synchronizeHandler reads them back
            // with getEnum on the same integers.
            jsonObjectBill.put("BillType", billInfo.billType.ordinal());
            jsonObjectBill.put("CardNo", billInfo.CardNo);
            jsonObjectBill.put("CustNum", billInfo.custNum);
            jsonObjectBill.put("HasReadBill", billInfo.HasReadBill);
            jsonObjectBill.put("Id", billInfo.Id);
            jsonObjectBill.put("IsPrintAdvancePayBill", billInfo.IsPrintAdvancePayBill);
            jsonObjectBill.put("IsPrintKitBill", billInfo.isPrintKitBill);
            int isTakeAway = billInfo.IsTakeAway ? 1 : 0;
            jsonObjectBill.put("IsTakeAway", isTakeAway);
            jsonObjectBill.put("OperId", billInfo.OperId);
            jsonObjectBill.put("OperatorCode", billInfo.OperatorCode);
            jsonObjectBill.put("SaleMoney", ExtFunc.CutLastZero(billInfo.SaleMoney));
            jsonObjectBill.put("SaleWay", billInfo.SaleWay.ordinal());
            jsonObjectBill.put("SourceBillId", billInfo.SourceBillId);
            jsonObjectBill.put("SourceBillNo", billInfo.SourceBillNo);
            jsonObjectBill.put("Memo", billInfo.memo);

            // MemberInfo is included only for a member whose name is non-empty and not "null" in
            // any letter case.
            if (memberInfo.MemberName != null
                    && !"".equals(memberInfo.MemberName)
                    && !"null".equalsIgnoreCase(memberInfo.MemberName)) {
                jsonObjectMember.put("MemberId", memberInfo.MemberId);
                jsonObjectMember.put("MemberPhone", memberInfo.MemberPhone);
                // MemberCardNo is always sent empty, whatever the member holds.
                jsonObjectMember.put("MemberCardNo", "");
                jsonObjectMember.put("AccountScore", memberInfo.AccountScore);
                jsonObjectMember.put("Birthday", memberInfo.Birthday);
                jsonObjectMember.put("CategoryCode", memberInfo.CategoryCode);
                jsonObjectMember.put("CategoryId", memberInfo.MemberCategoryId);
                jsonObjectMember.put("CategoryName", memberInfo.CategoryName);
                // The key is "DisCountRate", while the bill case of synchronizeHandler reads
                // "DiscountRate".
                jsonObjectMember.put("DisCountRate", memberInfo.DiscountRate);
                /**
                 * 两个重要的参数，目前只传递过去
                 */
                char c1 = memberInfo.IsCountScore.charAt(0);
                // put has an int overload, so the char is widened and goes out as its code; for
                // example, 'Y' is sent as 89. IsCountScore and isSaving must be non-empty, or
                // charAt(0) throws.
                jsonObjectMember.put("IsCountScore", c1);
                char c2 = memberInfo.isSaving.charAt(0);
                jsonObjectMember.put("IsSaving", c2);
                jsonObjectMember.put("MemberCode", memberInfo.MemberCode);
                jsonObjectMember.put("MemberName", memberInfo.MemberName);
                jsonObjectMember.put("RemainScore", memberInfo.remainScore);
                jsonObjectMember.put("SavingRemainAmt", memberInfo.remainValue);
                // In org.json, putting null removes the key, so ConsumeScore never appears in the
                // body.
                jsonObjectMember.put("ConsumeScore", null);
                jsonObjectMember.put("Scheme", memberInfo.Scheme);
                jsonObjectBill.put("MemberInfo", jsonObjectMember);
            }

            // 构造saleflow
            if (posEnumOperType != PosEnumOperType.DELETE) {
                for (SaleFlow saleFlow : saleFlows) {
                    JSONObject jsonObjectSaleFlow = new JSONObject();
                    jsonObjectSaleFlow.put("BakDiscountType", saleFlow.BakDiscountType.ordinal());
                    jsonObjectSaleFlow.put("BakDiscountType2", saleFlow.BakDiscountType2.ordinal());
                    jsonObjectSaleFlow.put("BakFlavorAddAmount", saleFlow.BakFlavorAddAmount);
                    jsonObjectSaleFlow.put("BakIngredientAmount", saleFlow.BakIngredientAmount);
                    jsonObjectSaleFlow.put("BakSalMoney", saleFlow.BakSaleMoney);
                    jsonObjectSaleFlow.put("BakSalMoney2", saleFlow.BakSaleMoney2);
                    jsonObjectSaleFlow.put("BakSalePrice", saleFlow.BakSalePrice);
                    jsonObjectSaleFlow.put("BakSalePrice2", saleFlow.BakSalePrice2);
                    jsonObjectSaleFlow.put("BillNo", saleFlow.BillNo);
                    jsonObjectSaleFlow.put("CategoryId", saleFlow.CategoryId);
                    // 全部按新增单据提交
                    int DataFlag = 1;
                    jsonObjectSaleFlow.put("DataFlag", DataFlag);
                    jsonObjectSaleFlow.put("DiscountPrice", saleFlow.DiscountPrice);
                    jsonObjectSaleFlow.put("DiscountType", saleFlow.DiscountType.ordinal());
                    jsonObjectSaleFlow.put("Flag", saleFlow.flag);
                    jsonObjectSaleFlow.put("FlavorAddAmount", saleFlow.FlavorAddAmount);
                    jsonObjectSaleFlow.put("FlavorsIds", saleFlow.FlavorsIds);
                    jsonObjectSaleFlow.put("FlavorTemp", saleFlow.FlavorTemp);
                    jsonObjectSaleFlow.put("Id", saleFlow.Id);
                    jsonObjectSaleFlow.put("ImagePath", saleFlow.Pic);
                    jsonObjectSaleFlow.put("IngredientAmount", saleFlow.IngredientAmount);
                    // These flags need non-empty strings, and they are sent as character codes,
                    // mirroring the char cast used when parsing.
                    int isDiscounted = saleFlow.isDiscounted.charAt(0);
                    jsonObjectSaleFlow.put("IsDiscounted", isDiscounted);
                    int isEstimateCleared = saleFlow.isEstimateCleared.charAt(0);
                    jsonObjectSaleFlow.put("IsEstimateCleared", isEstimateCleared);
                    int isLabelPrint = saleFlow.isLabelPrint.charAt(0);
                    jsonObjectSaleFlow.put("IsLabelPrint", isLabelPrint);
                    // IsOrderBill is always the string "1".
                    jsonObjectSaleFlow.put("IsOrderBill", "1");
                    jsonObjectSaleFlow.put("IsPrintKitBill", saleFlow.isPrintKitBill);
                    jsonObjectSaleFlow.put("ItemCode", saleFlow.ItemCode);
                    jsonObjectSaleFlow.put("ItemId", saleFlow.ItemId);
                    jsonObjectSaleFlow.put("ItemName", saleFlow.ItemName);
                    jsonObjectSaleFlow.put("ItemSaleType", saleFlow.packageType);
                    // An empty spec name or the literal text "null" is sent as "".
                    if(TextUtils.isEmpty(saleFlow.itemSpecName) || "null".equals(saleFlow.itemSpecName)){
                        jsonObjectSaleFlow.put("ItemSpecName", "");
                    } else {
                        jsonObjectSaleFlow.put("ItemSpecName",saleFlow.itemSpecName);
                    }
                    jsonObjectSaleFlow.put("OriginalPrice", ExtFunc.CutLastZero(saleFlow.OriginalPrice));
                    jsonObjectSaleFlow.put("PackageItemId", saleFlow.packageItemId);
                    jsonObjectSaleFlow.put("PrinterNo", saleFlow.printNo);
                    jsonObjectSaleFlow.put("RowNo", saleFlow.RowNo);
                    jsonObjectSaleFlow.put("SaleMoney", ExtFunc.CutLastZero(saleFlow.Amount));
                    jsonObjectSaleFlow.put("SalePrice", ExtFunc.CutLastZero(saleFlow.Price));
                    jsonObjectSaleFlow.put("SaleQty", saleFlow.Qty);
                    jsonObjectSaleFlow.put("Weighted", saleFlow.Weighted);
                    jsonObjectSaleFlow.put("SaleFlowIngredient", saleFlow.ingredient);
                    jsonArraySaleFlow.put(jsonObjectSaleFlow);
                }
            }
            jsonObjectBill.put("SaleFlows", jsonArraySaleFlow);
            jsonObjectBill.put("PayFlows", jsonArrayPayFlow);
            json.put("Data", jsonObjectBill);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 更新桌位信息
     *
     * @param tablesInfo
     * @param mHandler
     */
    public static void updateTable(TablesInfo tablesInfo, final Handler mHandler) {
        // Uses the same build-then-post pattern as updateOrder, against the table update endpoint.
        final JSONObject json = getTableJson(tablesInfo);
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = String.format("http://%s:%s/cy/Table/Update", mLocalServiceIP, mLocalServicePort);
                HttpHelper.updateOrderWithIp(url, json, mHandler);
            }
        }).start();
    }

    /**
     * 构造要上传的桌位信息json
     *
     * @param tablesInfo
     * @return
     */
    private static JSONObject getTableJson(TablesInfo tablesInfo) {
        // The body is {Data:{table fields}, ClientCode}, with no OperType, unlike bill uploads.
        JSONObject json = new JSONObject();
        JSONObject jsonTable = new JSONObject();
        try {
            jsonTable.put("Id", tablesInfo.Id);
            jsonTable.put("Name", tablesInfo.Name);
            jsonTable.put("AreaId", tablesInfo.AreaId);
            jsonTable.put("Seats", tablesInfo.Seats);
            jsonTable.put("CurrentSeats", tablesInfo.CurrentSeats);
            jsonTable.put("OpenDate", tablesInfo.OpenDate);
            jsonTable.put("Status", tablesInfo.Status);
            jsonTable.put("UseStatus", tablesInfo.UseStatus);
            jsonTable.put("MainTableId", tablesInfo.MainTableId);
            jsonTable.put("Memo", tablesInfo.Memo);
            json.put("Data", jsonTable);
            json.put("ClientCode", mCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取离线期间有变化的桌位信息（多点收银模式下）
     */
    private void getLocalServiceChangeTable() {
        // The result always goes to synchronizeHandler, whose table case stores the rows and
        // counts failures. Retries in that case call this method again.
        final String url = String.format("http://%s:%s/cy/SynchronizeTable?ClientCode=%s", mLocalServiceIP, mLocalServicePort, mCode);
        Thread getTableThread = new Thread() {
            @Override
            public void run() {
                SissLog.Log(TAG + "getLocalServiceChangeTable===isNeedGetOrder:" + isNeedGetOrder);

                HttpHelper.HttpGetTableRequestByIp(url, synchronizeHandler);
            }
        };
        getTableThread.start();
    }

    /**
     * 转发收到的广播
     */
    public class UpdatePendingReceiver extends BroadcastReceiver {
        /**
         * Action names. UpdateTable and UpdateBill are sent by synchronizeHandler.
         */
        public static final String UpdatePendingReceiver_Action = "update_pending_action";
        public static final String UpdateTable = "update_table";
        public static final String UpdateBill = "update_bill";
        public static final String DisConnectLocalService = "disconnect_local_service";
        public static final String ConnectLocalService = "connect_local_service";
        public static final String SynchronizeException = "synchronize_exception";
        public static final String GetTableFinish = "get_table_finish";
        public static final String GetBillFinish = "get_bill_finish";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is copied, so any extras or data on the incoming intent are not
            // forwarded. As an inner class, this receiver needs a LocalServiceData instance to be
            // constructed.
            Intent intent2 = new Intent();
            intent2.setAction(intent.getAction());
            context.sendBroadcast(intent2);
        }
    }

    public void setReConnectServiceFlag(boolean reConnectServiceFlag) {
        this.mReConnectServiceFlag = reConnectServiceFlag;
    }

    public void setIsNeedGetOrder(boolean isNeedGetOrder) {
        this.isNeedGetOrder = isNeedGetOrder;
    }

    /**
     * 重新连接本地服务
     */
    public void reConnectService(final Handler handler) {
        SissLog.Log(TAG + "重新连接本地服务");
        synchronized (this) {
            if (mReConnectLoopRunning) {
                return;
            }
            mReConnectLoopRunning = true;
        }

        Thread mReConnectServiceThread = new Thread() {
            @Override
            public void run() {
                // 10s秒后尝试重新连接
                while (true) {
                    synchronized (LocalServiceData.this) {
                        if (!(mReConnectServiceFlag && DbSQLite.GetSysParam("CashierMode", "0").equals("1"))) {
                            mReConnectLoopRunning = false;
                            return;
                        }
                    }
                    Log.d("LocalServiceData", "------reConnectService-------");
                    SystemClock.sleep(1000 * 10);
                    // The first attempt comes 10 seconds after the loop starts, never immediately.
                    reConnectLocalService(mLocalServiceIP, mLocalServicePort, handler);

                }
            }
        };
        mReConnectServiceThread.start();
    }

    /**
     * 连接本地服务
     */
    public void connectService(final Handler handler) {
        SissLog.Log(TAG + "连接本地服务");

        new Thread() {
            @Override
            public void run() {
                connectLocalService(mLocalServiceIP, mLocalServicePort, handler);
            }
        }.start();
    }

    /**
     * 连接本地收银服务，只有返回true才为连接成功
     *
     * @param localServiceIP
     * @param localServicePort
     * @param handler
     */
    private void connectLocalService(String localServiceIP, String localServicePort, Handler handler) {
        // Reads the tenant, branch and client codes from system parameters on every call and
        // rebuilds the shared static mCode before the request.
        mTenantCode = DbSQLite.GetSysParam("TenantCode", "");
        mBranchCode = DbSQLite.GetSysParam("BranchCode", "");
        mClientCode = DbSQLite.GetSysParam("ClientCode", "");
        mCode = String.format("%s_%s_%s", mTenantCode, mBranchCode, mClientCode);
        String url = String.format("http://%s:%s/cy/ConnectServer?TenantCode=%s&BranchCode=%s&ClientCode=%s", localServiceIP, localServicePort, mTenantCode, mBranchCode, mClientCode);
        HttpHelper.HttpGetRequestByIp(url, handler);
    }

    /**
     * 重新连接本地收银服务，只有返回true才为连接成功
     *
     * @param localServiceIP
     * @param localServicePort
     * @param handler
     */
    private void reConnectLocalService(String localServiceIP, String localServicePort, Handler handler) {
        // Sends the same request as connectLocalService and also refreshes mCode. It is called
        // from the reconnect loop's thread.
        mTenantCode = DbSQLite.GetSysParam("TenantCode", "");
        mBranchCode = DbSQLite.GetSysParam("BranchCode", "");
        mClientCode = DbSQLite.GetSysParam("ClientCode", "");
        mCode = String.format("%s_%s_%s", mTenantCode, mBranchCode, mClientCode);
        String url = String.format("http://%s:%s/cy/ConnectServer?TenantCode=%s&BranchCode=%s&ClientCode=%s", localServiceIP, localServicePort, mTenantCode, mBranchCode, mClientCode);
        HttpHelper.HttpGetRequestByIp(url, handler);
    }

    /**
     * Builds a dialog titled with the app name whose single button only dismisses it. mContext
     * must be able to host a dialog, such as an Activity, and the call must run on that context's
     * UI thread.
     */
    public void showMessageDialog(CharSequence str) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(mContext.getResources().getString(R.string.app_name));
        dialog.setMessage(str);
        dialog.setPositiveButton(com.taltetro.cloud.rpos.mobile.R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
}
