package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.MyPayFlowList;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结账
 */
public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback,
        View.OnClickListener,Observer {

    /**
     * Payment rows in entry order. Both refreshAmtInfo and commitToServer read them.
     */
    public final ArrayList<PayFlow> mListPayFlow = new MyPayFlowList<PayFlow>();
    public double mTotalNeedPay;
    public double mTotalPaiedAmt;
    private TextView tv_money_wait_pay,tv_cashpay_price,tv_wechatpay_price,tv_alipay_price,tv_bankpay_price;
    private TextView tv_sisspay_price,tv_valuecardpay_price,tv_custompay_price,tv_pay_siss_ali_price,tv_pay_siss_wx_price;
    private LinearLayout ll_cash,ll_wechat,ll_cash_pay,ll_wechat_pay,ll_alipay,ll_bank_pay,ll_siss_pay;
    private LinearLayout ll_value_card_pay,ll_custom_pay,ll_pay_siss_ali,ll_pay_siss_wx;
    private BillInfo billInfo;
    public double mTotalSaleAmt;
    private CloudUtil mUtil;
    private ArrayList<SaleFlow> saleFlowList;
    /**
     * Set when a commit starts.
     */
    private boolean isCommitting;
    private WaitDialog waitDialog;
    /**
     * Change found by the last refreshAmtInfo call, or 0 if none.
     */
    private double changeAmt;

    /**
     * Rebuilds the amount due and the per-method payment rows from mListPayFlow. When onLoaded is
     * false and the bill is covered, it also starts the commit. It is synchronized so that two
     * refreshes do not interleave their totals or their commit check.
     */
    private synchronized void refreshAmtInfo(boolean onLoaded)
    {
        try {
            double numRemainAmt = 0;

            // The remaining amount is clamped to zero, so overpayment never shows a negative
            // amount due.
            if (mTotalNeedPay > mTotalPaiedAmt) {
                numRemainAmt = mTotalNeedPay - mTotalPaiedAmt;
            }

            tv_money_wait_pay.setText(ExtFunc.CutLastZero(numRemainAmt));
            changeAmt = 0;
            // Only the first row that carries change or is a small-change row counts. A
            // small-change amount is converted by CurrencyRate and rounded to 2 places, so 0.3 at
            // rate 1 gives 0.30.
            for (PayFlow m : mListPayFlow) {
                if (m.ChgAmount != 0) {
                    changeAmt = m.ChgAmount;
                    break;
                }
                //抹零行
                if (m.PayFlag == PosEnumPayFlag.SmallChange.ordinal()) {
                    changeAmt = ExtFunc.round(m.PayAmt * m.CurrencyRate, 2);
                    break;
                }
            }
            double cashPayAmt = 0;
            double wechatPayAmt = 0;
            double alipayPayAmt = 0;
            double bankPayAmt = 0;
            double sissPayAmt = 0;
            double valuePayAmt = 0;
            double customPayAmt = 0;
            double siss_ali_Pay = 0;
            double siss_wx_Pay = 0;
            for (PayFlow m : mListPayFlow) {
                // Change and small-change rows are left out of the per-method totals, so they
                // never show as a payment.
                if (m.ChgAmount == 0 && m.PayFlag != PosEnumPayFlag.SmallChange.ordinal()) {
                    if (m.PaymentCode.equals(PosEnumPayWay.Cash.getValue()))
                        cashPayAmt += m.PayAmt;
                    else if (m.PaymentCode.equals(PosEnumPayWay.AliPay.getValue()))
                        alipayPayAmt += m.PayAmt;
                    else if (m.PaymentCode.equals(PosEnumPayWay.BankCard.getValue()))
                        bankPayAmt += m.PayAmt;
                    else if (m.PaymentCode.equals(PosEnumPayWay.WxPay.getValue()))
                        wechatPayAmt += m.PayAmt;
                    else if (m.PaymentCode.equals(PosEnumPayWay.SissPay.getValue())) {
                        sissPayAmt += m.PayAmt;
                    } else if (m.PaymentCode.equals(PosEnumPayWay.ValueCard.getValue()))
                        valuePayAmt += m.PayAmt;
                    else if (m.PaymentCode.equals("SXP_ALI")) {
                        siss_ali_Pay += m.PayAmt;
                    } else if (m.PaymentCode.equals("SXP_WX")) {
                        siss_wx_Pay += m.PayAmt;
                    } else {
                        customPayAmt += m.PayAmt;
                    }
                }
            }
            // Totals are shown as magnitudes, so a sum of -12.5 displays 12.5 and keeps its row
            // visible. Only an exact zero hides a row.
            cashPayAmt = Math.abs(cashPayAmt);
            alipayPayAmt = Math.abs(alipayPayAmt);
            bankPayAmt = Math.abs(bankPayAmt);
            wechatPayAmt = Math.abs(wechatPayAmt);
            sissPayAmt = Math.abs(sissPayAmt);
            valuePayAmt = Math.abs(valuePayAmt);
            customPayAmt = Math.abs(customPayAmt);
            siss_ali_Pay = Math.abs(siss_ali_Pay);
            siss_wx_Pay = Math.abs(siss_wx_Pay);
            if (cashPayAmt > 0) {
                //现金支付
                ll_cash_pay.setVisibility(View.VISIBLE);
                tv_cashpay_price.setText(ExtFunc.CutLastZero(cashPayAmt));
            } else {
                ll_cash_pay.setVisibility(View.GONE);
            }
            if (alipayPayAmt > 0) {
                ll_alipay.setVisibility(View.VISIBLE);
                tv_alipay_price.setText(ExtFunc.CutLastZero(alipayPayAmt));
            } else {
                ll_alipay.setVisibility(View.GONE);
            }
            if (bankPayAmt > 0) {
                ll_bank_pay.setVisibility(View.VISIBLE);
                tv_bankpay_price.setText(ExtFunc.CutLastZero(bankPayAmt));
            } else {
                ll_bank_pay.setVisibility(View.GONE);
            }
            if (wechatPayAmt > 0) {
                ll_wechat_pay.setVisibility(View.VISIBLE);
                tv_wechatpay_price.setText(ExtFunc.CutLastZero(wechatPayAmt));
            } else {
                ll_wechat_pay.setVisibility(View.GONE);
            }
            if (sissPayAmt > 0) {
                ll_siss_pay.setVisibility(View.VISIBLE);
                tv_sisspay_price.setText(ExtFunc.CutLastZero(sissPayAmt));
            } else {
                ll_siss_pay.setVisibility(View.GONE);
            }
            if (valuePayAmt > 0) {
                ll_value_card_pay.setVisibility(View.VISIBLE);
                tv_valuecardpay_price.setText(ExtFunc.CutLastZero(valuePayAmt));
            } else {
                ll_value_card_pay.setVisibility(View.GONE);
            }
            if(siss_ali_Pay>0){
                //支付方式 SXP_ALI
                ll_pay_siss_ali.setVisibility(View.VISIBLE);
                tv_pay_siss_ali_price.setText(ExtFunc.CutLastZero(siss_ali_Pay));
            }else{
                ll_pay_siss_ali.setVisibility(View.GONE);
            }
            if(siss_wx_Pay>0){
                //支付方式 SXP_WX
                ll_pay_siss_wx.setVisibility(View.VISIBLE);
                tv_pay_siss_wx_price.setText(ExtFunc.CutLastZero(siss_wx_Pay));
            }else{
                ll_pay_siss_wx.setVisibility(View.GONE);
            }
            if (customPayAmt > 0) {
                //自定义支付
                ll_custom_pay.setVisibility(View.VISIBLE);
                tv_custompay_price.setText(ExtFunc.CutLastZero(customPayAmt));
            } else {
                ll_custom_pay.setVisibility(View.GONE);
            }
            //非初始化情况,并且付款金额已满足需付金额时，提交结账
            if (mTotalPaiedAmt >= mTotalNeedPay && !onLoaded) {
                commit();
            } else {
                // While the bill is still not covered, the cash panel is shown and the WeChat
                // panel is hidden.
                ll_cash.setVisibility(View.VISIBLE);
                ll_wechat.setVisibility(View.GONE);
            }
        }catch(Exception e) {
            // Any failure, including a missing view, is shown in a dialog instead of stopping the
            // screen.
            e.printStackTrace();
            showMessageDialog(e.toString());
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler;
    private Context mContext;
    private BillInfo mPrintBillInfo;
    private ArrayList<SaleFlow> mPrintSaleFlow;
    private ArrayList<PayFlow> mPrintPayFlow;

    //提交结账到服务器
    private void commit() {
        // The flag is set before the worker starts, so further refreshes while a commit is running
        // do not start a second request.
        if (isCommitting) {return;}
        isCommitting = true;
        waitDialog.putMessage(getResources().getString(R.string.tip_wait));
        waitDialog.show();

        // The request runs off the UI thread. Any failure reaches the handler as what 1002, with
        // the exception text as obj.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    commitToServer();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = e.toString();
                    myMessageHandler.sendMessage(msg);
                }
            }
        };

        thread.start();
    }

    /**
     * Builds the bill, sale lines and payments as JSON and posts them to api/clientbill/commit. It
     * runs on the worker thread started by commit().
     */
    private void commitToServer() throws Exception {
        try {
            //先构造主单信息JSON对象
            JSONObject param = new JSONObject();
            JSONObject bill = new JSONObject();
            JSONArray saleArray = new JSONArray();
            JSONArray paidArray = new JSONArray();

            bill.put("BillNo", billInfo.BillNo);
            // ClientCode comes from the local system parameters, with "" when it is not set.
            bill.put("ClientCode", DbSQLite.GetSysParam("ClientCode", ""));
            //销售方式
            bill.put("SaleWay", billInfo.SaleWay.getValue());
            // A return bill sends SaleMoney as a negative value. For example, 30 becomes -30.
            if (billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                bill.put("SaleMoney", mTotalSaleAmt * -1);
            } else {
                bill.put("SaleMoney", mTotalSaleAmt);
            }
            // Member fields are sent only when a member is attached, meaning MemberId is nonzero.
            if (billInfo.MemberInfo.MemberId != 0) {
                //会员Id
                bill.put("HexMemberId", Long.toHexString(billInfo.MemberInfo.MemberId));
                //会员编号
                bill.put("MemberCode", billInfo.MemberInfo.MemberCode);
                //剩余积分
                bill.put("RemainScore", billInfo.MemberInfo.remainScore);
                //剩余储值金额
                bill.put("SavingRemainAmt", billInfo.MemberInfo.remainValue);
            }

            // The bill Id and source id are sent only when they are positive.
            if (billInfo.Id > 0) {
                bill.put("HexId", Long.toHexString(billInfo.Id));
            }
            if (billInfo.SourceBillId > 0) {
                bill.put("HexSourceBillId", Long.toHexString(billInfo.SourceBillId));
            }
            // SourceBillNo and CardNo must be non-null here, because an empty string means "not
            // set".
            if (billInfo.SourceBillNo.length() > 0) {
                bill.put("SourceBillNo", billInfo.SourceBillNo);
            }
            if (billInfo.CardNo.length() > 0) {
                bill.put("CardNo", billInfo.CardNo);
            }

            bill.put("IsTakeAway", billInfo.IsTakeAway);
            bill.put("CustNum", billInfo.custNum);
            bill.put("Memo", billInfo.memo);
            bill.put("OperatorCode", billInfo.OperatorCode);
            bill.put("OperDate", billInfo.billDate);
            bill.put("SaleStatus", billInfo.saleStatus);
            bill.put("DiscountType", billInfo.DiscountType.getValue());
            bill.put("DiscountAmt", billInfo.DiscountAmt);

            int index = 0;
            //构造一个Jsonarray存放销售明细
            for (SaleFlow item : saleFlowList) {
                JSONObject sale = new JSONObject();
                //商品行金额
                sale.put("Amount", item.Amount);
                //商品所属分类
                sale.put("CategoryId", item.CategoryId);
                //商品行折后单价
                sale.put("DiscountPrice", item.DiscountPrice);
                //折扣类型
                sale.put("DiscountType", item.DiscountType.ordinal());
                //标记
                sale.put("Flag", item.flag);

                //加料加价金额
                sale.put("FlavorAddAmount", item.FlavorAddAmount);
                //销售明细Id
                sale.put("HexId", Long.toHexString(item.Id));
                //商品Id
                sale.put("HexItemId", Long.toHexString(item.ItemId));
                //食材成本
                sale.put("IngredientAmount", item.IngredientAmount);
                //商品编号
                sale.put("ItemCode", item.ItemCode);
                //商品名称
                sale.put("ItemName", item.ItemName);
                //商品销售类型 0单品 1套餐 2赠送 3推荐
                sale.put("ItemSaleType", item.packageType);
                //商品规格名称
                sale.put("ItemSpecName", item.itemSpecName);

                switch (item.packageType) {
                    case "0":
                        // 单品
                        sale.put("ItemType", 0);
                        break;
                    case "1":
                        //套餐

                        sale.put("ItemType", 1);
                        break;
                    case "2":
                        // 赠送

                        sale.put("ItemType", 0);
                        break;
                    case "3":
                        //推荐

                        sale.put("ItemType", 2);
                        break;
                    default:
                        sale.put("ItemType", 0);
                        break;
                }
                sale.put("ItemType", 0);
                //原销售单价(定义当前菜单之单价)(重要)
                sale.put("OriginalPrice", item.OriginalPrice);
                //折扣后的销售单价(重要)
                sale.put("Price", item.Price);
                //商品销售数量
                sale.put("Qty", item.Qty);
                //行号
                sale.put("RowNo", item.RowNo + 1);
                //营业员Id,没有的话无须传递此参
                if (item.SalesmanId != 0)
                    sale.put("SalesmanId", item.SalesmanId);
                //商品原料
                sale.put("SaleFlowIngredient", item.ingredient);

                JSONArray flavorsArray = new JSONArray();
                // The literal text "null" is treated like an empty value.
                if (!TextUtils.isEmpty(item.FlavorsIds) && !"null".equals(item.FlavorsIds)) {
                    List<Flavors> flavorses = FlavorsUtils.getFlavorsDetail(item.FlavorsIds);
                    if (flavorses != null && flavorses.size() != 0) {
                        for (Flavors flavors : flavorses) {
                            JSONObject f = new JSONObject();
                            f.put("HexId", Long.toHexString(flavors.Id));
                            f.put("Name", flavors.Name);
                            f.put("Price", flavors.price);
                            flavorsArray.put(f);
                        }
                    }
                }

                // FlavorTemp holds a JSON array. Its entries are appended to the same FlavorList
                // as the FlavorsIds entries, so one line can carry both.
                if (!TextUtils.isEmpty(item.FlavorTemp) && !"null".equals(item.FlavorTemp)) {

                    try {
                        JSONArray jsonArray = new JSONArray(item.FlavorTemp);
                        int length = jsonArray.length();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                if (jsonObject != null) {
                                    String name = jsonObject.optString("Name");
                                    // A missing Price or OriginalPrice reads as NaN, and put
                                    // rejects NaN with a JSONException. The catch below then stops
                                    // reading this row's remaining entries, but keeps the entries
                                    // already added.
                                    double price = jsonObject.optDouble("Price");
                                    double originalPrice = jsonObject.optDouble("OriginalPrice");
                                    JSONObject f = new JSONObject();
                                    // A missing Id reads as 0 and is sent as "0".
                                    f.put("HexId", Long.toHexString(jsonObject.optInt("Id")));
                                    f.put("Name", name);
                                    f.put("Price", price);
                                    f.put("OriginalPrice", originalPrice);
                                    flavorsArray.put(f);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                //设置套餐明细
                setSaleFlowJson(item, sale);
                sale.put("FlavorList", flavorsArray);
                // Rows are placed by position, so index must follow the loop exactly.
                saleArray.put(index, sale);
                index++;
            }
            bill.put("SaleFlows", saleArray);

            // The counter is reused for the payment array and must restart at 0.
            index = 0;
            //存放付款记录
            for (PayFlow model : this.mListPayFlow) {
                // Every row is sent except a small-change row whose amount is zero. Change rows
                // and nonzero small-change rows are still sent.
                if (model.PayAmt != 0 || model.PayFlag != PosEnumPayFlag.SmallChange.ordinal()) {
                    JSONObject paied = new JSONObject();
                    paied.put("RowNo", model.RowNo);
                    paied.put("PayFlag", model.PayFlag);
                    paied.put("PaymentId", model.PaymentId);
                    paied.put("PaymentName", model.PaymentName);
                    paied.put("PaymentCode", model.PaymentCode);
                    paied.put("CurrencyId", model.CurrencyId);
                    paied.put("CurrencyName", model.CurrencyName);
                    paied.put("CurrencyRate", model.CurrencyRate);
                    if (model.PayCardNo.length() > 0) {
                        paied.put("PayCardNo", model.PayCardNo);
                    }
                    paied.put("PayOrderNo", model.payOrderNo);
                    if (model.ChgAmount != 0.0) {
                        // Change is taken off the tendered amount. For example, 100 cash with 12.5
                        // change is sent as 87.5.
                        paied.put("PayAmt", model.PayAmt - model.ChgAmount);
                    } else
                        paied.put("PayAmt", model.PayAmt);

                    paidArray.put(index, paied);
                    index++;
                }
            }
            bill.put("PayFlows", paidArray);
            //签名认证
            param.put("AppName", mUtil.AppName());
            param.put("PKV", mUtil.PKV());
            param.put("TenantCode", mUtil.RequestTenantCode());
            param.put("SessionKey", mUtil.RequestSessionKey());
            param.put("Bill", bill);

            //发送请求
            JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,
                    "api/clientbill/commit", param, myMessageHandler, 1);
            // Only a non-null response leads to the success path. The server's OperDate, not the
            // local time, becomes the printed time.
            if (jsonResponse != null) {
                //接收服务端返回的时间
                billCommitSuc(jsonResponse.getString("OperDate"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is rethrown; commit() turns it into the 1002 message.
            throw new Exception(e.getMessage());
        }
    }
    //主单提交成功，保存打印数据并通知
    private void billCommitSuc(String OperDate) {

        // Print copies are filled before message 1000 is posted, so the handler sees complete
        // data. This runs on the worker thread.
        mPrintBillInfo.OperDate = OperDate;

        mPrintSaleFlow.clear();
        mPrintPayFlow.clear();

        // Only these bill fields are copied for printing. Other fields of mPrintBillInfo keep
        // their earlier values.
        mPrintBillInfo.BillNo = billInfo.BillNo;
        mPrintBillInfo.SaleWay = billInfo.SaleWay;
        mPrintBillInfo.SaleMoney = billInfo.SaleMoney;
        mPrintBillInfo.OperatorCode = billInfo.OperatorCode;
        mPrintBillInfo.MemberInfo.MemberId = billInfo.MemberInfo.MemberId;
        mPrintBillInfo.MemberInfo.MemberCode = billInfo.MemberInfo.MemberCode;
        mPrintBillInfo.MemberInfo.MemberName = billInfo.MemberInfo.MemberName;
        mPrintBillInfo.MemberInfo.remainScore = billInfo.MemberInfo.remainScore;
        mPrintBillInfo.MemberInfo.remainValue = billInfo.MemberInfo.remainValue;
        mPrintBillInfo.CardNo = billInfo.CardNo;
        mPrintBillInfo.IsTakeAway = billInfo.IsTakeAway;
        mPrintSaleFlow.addAll(saleFlowList);
        mPrintPayFlow.addAll(mListPayFlow);

        Message msg = new Message();
        msg.what = 1000;
        myMessageHandler.sendMessage(msg);
    }
    /**
     * Adds package data to one sale line. For a non-package line, PackageDetails is still sent, as
     * an empty array, along with PackageItemId.
     */
    private void setSaleFlowJson(SaleFlow saleFlow, JSONObject jsonItems) throws JSONException {
        //如果传过来的PackageDetails字段不为空，说明是套餐
        JSONArray saleFlowArray = new JSONArray();
        if (saleFlow.PackageDetails != null && saleFlow.PackageDetails.size() > 0) {
            jsonItems.put("ItemType", "1");
            for (SaleFlow sale : saleFlow.PackageDetails) {
                JSONObject jsonItem = new JSONObject();
                //商品行金额
                jsonItem.put("Amount", 0);
                //商品所属分类
                jsonItem.put("CategoryId", sale.CategoryId);
                //商品行折后单价
                jsonItem.put("DiscountPrice", 0);
                //折扣类型
                jsonItem.put("DiscountType", sale.DiscountType.ordinal());
                //标记
                jsonItem.put("Flag", sale.flag);

                //加料加价金额
                jsonItem.put("FlavorAddAmount", sale.FlavorAddAmount);
                //销售明细Id
                jsonItem.put("HexId", Long.toHexString(sale.Id));
                //商品Id
                jsonItem.put("HexItemId", Long.toHexString(sale.ItemId));
                //食材成本
                jsonItem.put("IngredientAmount", sale.IngredientAmount);
                //商品编号
                jsonItem.put("ItemCode", sale.ItemCode);
                //商品名称
                jsonItem.put("ItemName", "[套]" + sale.ItemName);

                //商品销售类型
                jsonItem.put("ItemSaleType", 2);

                //商品规格名称
                jsonItem.put("ItemSpecName", "");
                jsonItem.put("ItemType", 0);
                //原销售单价(定义当前菜单之单价)
                jsonItem.put("OriginalPrice", 0);
                //折扣后的销售单价
                jsonItem.put("Price", 0);
                //商品销售数量
                jsonItem.put("Qty", sale.Qty);
                //行号
                jsonItem.put("RowNo", sale.RowNo);
                //商品原料
                jsonItem.put("SaleFlowIngredient", sale.ingredient);

                JSONArray flavorArray = new JSONArray();

                if (!TextUtils.isEmpty(sale.FlavorsIds) && !"null".equals(sale.FlavorsIds)) {
                    List<Flavors> flavorList = FlavorsUtils.getFlavorsDetail(sale.FlavorsIds);
                    if (flavorList != null && flavorList.size() > 0) {
                        for (Flavors f : flavorList) {
                            JSONObject fItem = new JSONObject();
                            fItem.put("HexId", Long.toHexString(f.Id));
                            fItem.put("Name", f.Name);
                            fItem.put("Price", f.price);
                            flavorArray.put(fItem);
                        }
                    }
                }
                jsonItem.put("FlavorList", flavorArray);
                saleFlowArray.put(jsonItem);
            }
        }
        jsonItems.put("PackageItemId", saleFlow.PackageSaleFlowId);
        jsonItems.put("PackageDetails", saleFlowArray);
    }
}
