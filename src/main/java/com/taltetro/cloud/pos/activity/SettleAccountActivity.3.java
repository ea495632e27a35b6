package com.taltetro.cloud.pos.activity;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.alipay.AliUtil;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.InputPayMoneyDialog;
import com.taltetro.cloud.pos.dialog.RechargeMoneyDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Member;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.scan.BeepManager;
import com.taltetro.cloud.pos.scan.CaptureActivityHandler;
import com.taltetro.cloud.pos.scan.InactivityTimer;
import com.taltetro.cloud.pos.util.DataObservable;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.SxPayUtil;
import com.taltetro.cloud.pos.weixin.WxUtil;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Settlement screen: shows the amount due and takes cash, scanned payments and member recharge. It
 * also handles scanner surface callbacks and observer updates.
 */
public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback, View.OnClickListener, Observer {

    /**
     * Amounts are doubles in currency units; waitPayMoney is mTotalNeedPay minus mTotalPaiedAmt.
     */
    public double waitPayMoney;
    public double mTotalNeedPay, mCurrentPay, mTotalPaiedAmt, mTotalSaleAmt;
    private Context mContext;
    private String mCurrentCategoryId;
    private WxUtil wxUtil;
    private AliUtil aliUtil;
    private SxPayUtil sxUtil;
    private ArrayList<SaleFlow> saleFlowList;
    private BillInfo billInfo;
    private FrameLayout activity_settle_account;
    private LinearLayout ll_back, ll_wechat, ll_qrcode, ll_cash, ll_sxpay_code, ll_member_recharge;
    private RelativeLayout rl_sure, rl_sure_recharge;
    private TextView tv_money_should_pay, tv_money_wait_pay, tv_zfb, tv_wx, tv_all_bill_discount, tv_money_before, tv_discount_value, tv_scan;
    private View view_hide;
    private TextView tvMyCode;
    private double discountMoney;
    private double allOriginalMoney;

    private CaptureActivityHandler handler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private EditText et_money_input;

    private Payment payment;
    private double rechargeMoney, sendMoney;
    /**
     * 0 selects the recharge flow; any other value selects bill payment.
     */
    private int type;
    private TextWatcher moneyInputWatcher;

    /**
     * 是否还有待付金额，待付金额为0时提示
     */
    private boolean hasWaitPayMoney() {
        boolean hasWait = false;
        String waitMoneyStr = tv_money_wait_pay.getText().toString().trim();
        // Empty text counts as still owed. Text that is not a number makes Double.valueOf throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(waitMoneyStr)) {
            if (Double.valueOf(waitMoneyStr) <= 0.0) {
                Toast.makeText(mContext,
                        "\u5f85\u4ed8\u91d1\u989d\u4e3a0\uff0c\u4e0d\u9700\u8981\u518d\u9009\u62e9\u5176\u4ed6\u652f\u4ed8",
                        Toast.LENGTH_SHORT).show();
            } else {
                hasWait = true;
            }
        } else {
            hasWait = true;
        }
        return hasWait;
    }

    /**
     * 点击充值、现金、微信、支付宝控件的时候的顶部呈现状态
     *
     */
    private void showPayMoneyDialog(int types) {

        if (type == 0) {
            ll_cash.setVisibility(View.GONE);
            ll_wechat.setVisibility(View.GONE);
            ll_qrcode.setVisibility(View.GONE);
            ll_member_recharge.setVisibility(View.VISIBLE);
            // The dialog size is a share of the root layout, for example 1000×600 gives 820×204.
            // Before layout getWidth() returns 0.
            int width = (int) (activity_settle_account.getWidth() * 0.82);
            int height = (int) (activity_settle_account.getHeight() * 0.34);
            RechargeMoneyDialog rechargeDialog = new RechargeMoneyDialog(mContext, width, height, types);
            rechargeDialog.show();
            rechargeDialog.rechargeListener = new RechargeMoneyDialog.RechargeListener() {
                @Override
                public void onRecharge(double realMoney, double send, int types) {
                    // Only the real amount is charged by scan; the bonus amount is kept apart in
                    // sendMoney.
                    mCurrentPay = realMoney;
                    rechargeMoney = realMoney;
                    sendMoney = send;
                    initScanView(types);
                }
            };
        } else {

            ll_qrcode.setVisibility(View.GONE);
            ll_wechat.setVisibility(View.GONE);
            ll_member_recharge.setVisibility(View.GONE);
            ll_cash.setVisibility(View.VISIBLE);
            // The remaining amount is read from the displayed text, so that label must be current
            // before the dialog opens.
            final double remainAmt = ExtFunc.parseDouble(tv_money_wait_pay.getText().toString());
            double cashMoney = 0;
            if (!TextUtils.isEmpty(et_money_input.getText().toString().trim())) {
                cashMoney = Double.valueOf(et_money_input.getText().toString().trim());
            }
            int width = (int) (activity_settle_account.getWidth() * 0.76);
            int height = (int) (activity_settle_account.getHeight() * 0.28);

            InputPayMoneyDialog payDialog = new InputPayMoneyDialog(mContext, width, height, remainAmt, types, cashMoney);
            payDialog.show();
            payDialog.scanPayListener = new InputPayMoneyDialog.ScanPayListener() {
                @Override
                public void onSure(int types, double payMoney, double cashMoney) {
                    // The cash part is recorded first, and mCurrentPay then holds only the part
                    // still to be paid by scan.
                    if (cashMoney > 0) {
                        doCashPay(cashMoney);// 先付款现金
                    }
                    mCurrentPay = payMoney;
                    initScanView(types);
                }
            };

        }
    }

    private void clickListener() {
        ll_back.setOnClickListener(this);
        tv_all_bill_discount.setOnClickListener(this);
        rl_sure.setOnClickListener(this);
        rl_sure_recharge.setOnClickListener(this);
        tvMyCode.setOnClickListener(this);
        tv_wx.setOnClickListener(this);
        tv_zfb.setOnClickListener(this);
        tv_scan.setOnClickListener(this);
        et_money_input.addTextChangedListener(moneyInputWatcher);
    }


    private void touchListener() {
        rl_sure.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_sure_recharge.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * Copies member fields into memberInfo1, whose category must not be null. DiscountRate is
     * written both on the category and on the member info.
     */
    private void assignMember(final MemberInfo memberInfo1, Member member) {
        memberInfo1.Id = member.MemberId;
        memberInfo1.Code = member.MemberCode;
        memberInfo1.Name = member.MemberName;
        memberInfo1.Sex = member.Sex;
        memberInfo1.Birthday = member.Birthday;
        memberInfo1.Phone = member.MemberPhone;
        memberInfo1.AccountScore = member.AccountScore;
        memberInfo1.RemainScore = member.remainScore;
        memberInfo1.Status = member.Status;
        memberInfo1.category.Id = member.MemberCategoryId;
        memberInfo1.category.Code = member.CategoryCode;
        memberInfo1.category.Name = member.MemberName;
        memberInfo1.category.Scheme = member.Scheme;
        memberInfo1.category.DiscountRate = member.DiscountRate;
        memberInfo1.category.IsCountScore = member.IsCountScore;
        memberInfo1.DiscountRate = member.DiscountRate;
        memberInfo1.RemainAmt = member.remainValue;
        memberInfo1.isSaving = member.isSaving;

        memberInfo1.hasPwd = member.hasPwd;
    }


    private void changeData() {
        // 将套餐明细从bill表中挑出来,并添加到套餐下
        // 将套餐明细,套餐从list中拿出来,并添加到套餐下

        int size = saleFlowList.size();
        // Entries whose packageType is "2" are removed in place. Both i and size are stepped back
        // so the element shifted into slot i is checked next and the bound follows the shorter
        // list. Entries of type "1" get their details loaded from the database by flag.
        for (int i = 0; i < size; i++) {
            if ("1".equals(saleFlowList.get(i).packageType)) {
                ArrayList<SaleFlow> packageList = new ArrayList<>();
                try {
                    DbSQLite.getPackageList(packageList, saleFlowList.get(i).flag, 2);
                    if (saleFlowList.get(i).PackageDetails == null) {
                        saleFlowList.get(i).PackageDetails = new ArrayList<>();
                    }
                    // The loaded rows are appended, so running this twice on the same list adds
                    // the details a second time.
                    saleFlowList.get(i).PackageDetails.addAll(packageList);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if ("2".equals(saleFlowList.get(i).packageType)) {
                saleFlowList.remove(i);
                i--;
                size--;
            }
        }

    }


    /**
     * 获取所要支付的金额
     */
    public void calculateNeedPayAmt() {
        discountMoney = 0.0;
        // 按四舍五入计算金额
        mTotalNeedPay = 0;
        mTotalSaleAmt = billInfo.SaleMoney;
        // The amount is rounded to two decimals before small-change rounding. Because of the abs,
        // a negative bill total is shown as a positive amount, for example -12.34 becomes 12.34.
        mTotalSaleAmt = Math.abs(ExtFunc.round(mTotalSaleAmt, 2));
        mTotalNeedPay = ExtFunc.smallChangeRound(billInfo.SaleWay, mTotalSaleAmt);
        // What is still owed, for example 35.5 due with 20 paid leaves 15.5. Zero or below means
        // nothing is left; hasWaitPayMoney then refuses further payment ways.
        waitPayMoney = mTotalNeedPay - mTotalPaiedAmt;

        tv_money_should_pay.setText(ExtFunc.CutLastZero(mTotalNeedPay));
        tv_money_wait_pay.setText(ExtFunc.CutLastZero(waitPayMoney));
        // Moves the cursor to the end of the input text.
        if (et_money_input.getText() != null) {
            et_money_input.setSelection(et_money_input.getText().toString().trim().length());
        }
        allOriginalMoney = 0.0;
        for (SaleFlow sale : saleFlowList) {
            // Original amount is quantity times original price plus flavour and ingredient
            // add-ons, for example 2 × 15 + 1 + 3 = 34. Package details add only their add-ons,
            // because the price sits on the package entry.
            allOriginalMoney += sale.Qty * sale.OriginalPrice + sale.FlavorAddAmount + sale.IngredientAmount;
            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                for (SaleFlow flow : sale.PackageDetails) {
                    allOriginalMoney += flow.IngredientAmount + flow.FlavorAddAmount;
                }
            }
        }
        if (billInfo.SaleWay == PosEnumSellWay.SALE) {
            // The discount is the original amount minus the rounded amount due, so small-change
            // rounding also shows up as discount. For example, original 34 and due 30 show "(-4)"
            // with 34 as the before price. Only a SALE bill gets a discount; every other sale way
            // keeps 0 and hides the labels.
            discountMoney = allOriginalMoney - mTotalNeedPay;
        }
        if (discountMoney > 0 && billInfo.SaleWay == PosEnumSellWay.SALE) {
            tv_discount_value.setVisibility(View.VISIBLE);
            tv_discount_value.setText("(-" + ExtFunc.CutLastZero(discountMoney) + ")");
            tv_money_before.setVisibility(View.VISIBLE);
            tv_money_before.setText(ExtFunc.CutLastZero(allOriginalMoney));
            view_hide.setVisibility(View.VISIBLE);
        } else {
            tv_discount_value.setVisibility(View.GONE);
            tv_money_before.setVisibility(View.GONE);
            view_hide.setVisibility(View.GONE);
        }
    }

    /**
     * 重新计算并刷新金额显示，待付金额不重新计算
     */
    public void refreshMoney() {
        discountMoney = 0.0;
        // 按四舍五入计算金额
        mTotalNeedPay = 0;
        mTotalSaleAmt = billInfo.SaleMoney;
        mTotalSaleAmt = Math.abs(ExtFunc.round(mTotalSaleAmt, 2));
        mTotalNeedPay = ExtFunc.smallChangeRound(billInfo.SaleWay, mTotalSaleAmt);

        tv_money_should_pay.setText(ExtFunc.CutLastZero(mTotalNeedPay));
        // This shows the stored waitPayMoney as it is, so it must already be up to date when this
        // is called.
        tv_money_wait_pay.setText(ExtFunc.CutLastZero(waitPayMoney));

        allOriginalMoney = 0.0;
        for (SaleFlow sale : saleFlowList) {
            allOriginalMoney += sale.Qty * sale.OriginalPrice + sale.FlavorAddAmount + sale.IngredientAmount;
            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                for (SaleFlow flow : sale.PackageDetails) {
                    allOriginalMoney += flow.IngredientAmount + flow.FlavorAddAmount;
                }
            }
        }
        if (billInfo.SaleWay == PosEnumSellWay.SALE) {
            discountMoney = allOriginalMoney - mTotalNeedPay;
        }
        if (discountMoney > 0 && billInfo.SaleWay == PosEnumSellWay.SALE) {
            tv_discount_value.setVisibility(View.VISIBLE);
            tv_discount_value.setText("(-" + ExtFunc.CutLastZero(discountMoney) + ")");
            tv_money_before.setVisibility(View.VISIBLE);
            tv_money_before.setText(ExtFunc.CutLastZero(allOriginalMoney));
            view_hide.setVisibility(View.VISIBLE);
        } else {
            tv_discount_value.setVisibility(View.GONE);
            tv_money_before.setVisibility(View.GONE);
            view_hide.setVisibility(View.GONE);
        }
    }


    /**
     * 初始化扫码的公用布局相关
     */
    public void initScanView(int types) {

        DataObservable.getInstance().addObserver(this);
        ((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ll_cash.setVisibility(View.GONE);
        ll_member_recharge.setVisibility(View.GONE);
        ll_qrcode.setVisibility(View.GONE);
        ll_wechat.setVisibility(View.VISIBLE);
        // Code 2 shows the sx pay code panel in place of tvMyCode.
        if (types == 2) {
            ll_sxpay_code.setVisibility(View.VISIBLE);
            tvMyCode.setVisibility(View.GONE);
        } else {
            ll_sxpay_code.setVisibility(View.GONE);
            tvMyCode.setVisibility(View.VISIBLE);
        }


    }

    public void handleDecode(Result rawResult, Bundle bundle) {
        inactivityTimer.onActivity();
        // A decode only beeps and pays while the scan panel is shown.
        if (ll_wechat.getVisibility() != View.GONE) {
            beepManager.playBeepSoundAndVibrate();
            if (ll_wechat.getVisibility() == View.GONE) {
                handler.continuScan();
            } else {
                // The scanned code goes to the payment way in mCurrentCategoryId, which must not
                // be null here. A code for none of the three ways is dropped, but scanning still
                // resumes.
                if (mCurrentCategoryId.equals(PosEnumPayWay.WxPay.getValue())) {
                    wxpay(rawResult.getText());
                } else if (mCurrentCategoryId.equals(PosEnumPayWay.AliPay.getValue())) {

                        aliPay(rawResult.getText());

                } else if (mCurrentCategoryId.equals(PosEnumPayWay.SissPay.getValue())) {
                    sxPay(rawResult.getText());
                }
                // 3秒后恢复扫码
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (handler != null) {
                            handler.continuScan();
                        }

                    }
                }.start();
            }
        }
    }

    private void wxpay(String code) {
        Log.d("SettleAccountActivity", "-----wxpay-------");
        wxUtil = new WxUtil(mContext);
        // The amount charged is mCurrentPay, as set by the last dialog callback.
        wxUtil.pay(code, mCurrentPay, "", 0);
        wxUtil.mSureListener = new WxUtil.OnSureListener() {
            @Override
            public void onSure(double payAmt, String tradeNo) {
                try {
                    // When type is 0 (recharge), the trade number finishes through pay().
                    // Otherwise the confirmed amount is recorded under the WeChat payment way. Any
                    // exception is only printed, so nothing is recorded in that case.
                    if (type == 0) {
                        pay(tradeNo);
                    } else {
                        Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.WxPay.getValue());
                        doPayMoneyWithPayWay(payment, payAmt, tradeNo, "", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

    }


    private void aliPay(final String code) {

        try {
            aliUtil = new AliUtil(mContext);
            // The listener is attached before the payment starts, so it is in place when the
            // result arrives.
            aliUtil.onSureListener=new AliUtil.OnSureListener() {
                @Override
                public void onSure(double payAmt, String tradeNo) {
                    try {
                        if (type == 0) {
                            pay(tradeNo);
                        } else {
                            Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.AliPay.getValue());
                            doPayMoneyWithPayWay(payment, payAmt, tradeNo, "", 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            aliUtil.pay(code, mCurrentPay, getCurrentTime(), "", PosEnumSellWay.SALE, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sxPay(final String code) {

        sxUtil = new SxPayUtil(mContext);
        sxUtil.pay(code, mCurrentPay, saleFlowList, 0);
        sxUtil.mSureListener = new SxPayUtil.OnSureListener() {
            @Override
            public void onSure(double payamt, String tradeNo) {
                try {
                    DbSQLite.queryPaymentByCode(PosEnumPayWay.SissPay.getValue());
                    Payment paymentZFB = DbSQLite.queryPaymentByCode("SXP_ALI");
                    Payment paymentWX = DbSQLite.queryPaymentByCode("SXP_WX");
                    if (type == 0) {
                        pay(tradeNo);

                    } else {
                        // A trade number starting with "1" is recorded under SXP_ALI, and any
                        // other under SXP_WX.
                        if (tradeNo.startsWith("1")) {// 支付宝
                            doPayMoneyWithPayWay(paymentZFB, payamt, tradeNo, "", 0);
                        } else {// 微信支付
                            doPayMoneyWithPayWay(paymentWX, payamt, tradeNo, "", 0);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        };
    }


}
