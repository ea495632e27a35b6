/*
 * Lets a cashier pay part or all of a bill from a member's stored-value balance, inside the
 * settle-account screen. When the bill already has a member, OK checks the amount against the
 * balance and goes straight to the password step. Otherwise OK looks the member up by code,
 * attaches the member to the bill and reprices every sale line for member prices and promotions,
 * then reaches the same step. Without a password, the balance is checked on the server on a worker
 * thread. All results return through one handler, which finally hands the amount and the
 * value-card Payment row to the activity's doPayMoneyWithPayWay. The dialog shares the sale-line
 * list, bill and payment list with the activity, and writes price changes both to those objects
 * and through DbSQLite.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.SheetOperationUtil;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous Handler subclass held in memberQueryHandler. Because
 * it is a field initializer, that handler binds to the looper of the thread that constructs the
 * dialog, and worker-thread results and repricing steps are delivered there.
 */
@SuppressLint("HandlerLeak")
public class ValueCardPayDialog extends Dialog {
    /**
     * Message codes this dialog sends to memberQueryHandler to chain its own steps. The handler's
     * switch also takes 1001, 1002 and the member-result code, none of which is sent by code in
     * this class.
     */
    private static final int CASH_PAY_ENOUGH=12;
    private static final int UPDATE_SALEFLOW_FINISH = 13;
    private static final int CHECK_VALUE_CARD_PASSWORD=14;
    private Context context;
    private WaitDialog waitDialog;
    private int width;
    private LinearLayout ll_member_number;
    private LinearLayout ll_pay_money;
    private LinearLayout ll_member_info;
    private RelativeLayout rl_store_value;
    private EditText et_member_code;
    private EditText et_money_pay;
    private TextView tv_member_code;
    private TextView tv_member_name;
    private TextView tv_store_value;
    private TextView tv_tip;
    private TextView tv_cancel;
    private TextView tv_ok;
    /**
     * This is the caller's object. clearMember writes its fields in place, so the caller sees
     * those resets too.
     */
    private MemberInfo memberInfo;
    /**
     * Set once at construction from memberInfo.Id and never reassigned, so a member found later by
     * code does not switch the OK button to the known-member branch.
     */
    private boolean hasMember;
    private CloudUtil mUtil;
    private SheetOperationUtil util;
    /**
     * Parsed from memberInfo.RemainAmt only when the dialog opens with a member. On the lookup
     * path it stays 0 and is not consulted.
     */
    private double remainAmt = 0;
    private ArrayList<SaleFlow> saleFlows;
    private ArrayList<PayFlow> payFlows;
    private BillInfo billInfo;
    /**
     * Amount still owed when the dialog opens. updateSaleMoney replaces it with the repriced total
     * minus cash.
     */
    private double waitPayMoney;
    /**
     * Card amount read from the field when OK is pressed. It can be lowered twice: to waitPayMoney
     * at the button, and again after repricing.
     */
    private double finalPayAmt=0;
    private SettleAccountActivity settleAccount;
    /**
     * Cash already tendered on this bill. It is compared with the repriced total and forwarded to
     * the activity's password dialog.
     */
    private double cashMoney = 0;

    /**
     * No view is touched here, because views exist only after onCreate sets the content view.
     * memberInfo must be non-null, since its Id is read at once.
     */
    public ValueCardPayDialog(SettleAccountActivity settleAccount, Context context, int width, double waitPayMoney, MemberInfo memberInfo, ArrayList<SaleFlow> saleFlows, BillInfo billInfo, ArrayList<PayFlow> payFlows, double cashMoney) {
        super(context, R.style.BottomDialog);

        this.settleAccount = settleAccount;
        this.context = context;
        this.width = width;
        this.waitPayMoney = waitPayMoney;
        this.memberInfo = memberInfo;
        hasMember = this.memberInfo.Id != 0 ? true : false;
        this.billInfo = billInfo;
        // saleFlows and payFlows are the activity's own list objects, so lines added or removed
        // here change what the activity holds.
        this.saleFlows = saleFlows;
        this.payFlows = payFlows;
        this.cashMoney = cashMoney;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_value_card);
        setCanceledOnTouchOutside(false);
        // The root layout takes the width passed by the caller and a height that wraps its
        // content; setLayoutParams applies the changed params.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_value_card_dialog);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = width;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);
        // initView must run first, because initData reads and fills the views it looks up.
        initView();
        initData();
    }

    private void initView() {
        // SheetOperationUtil receives memberQueryHandler here, which is how a lookup result can
        // reach the handler's switch.
        waitDialog = new WaitDialog(context);
        this.mUtil = new CloudUtil(settleAccount);
        util = new SheetOperationUtil(context, memberQueryHandler);
        ll_member_number = (LinearLayout) findViewById(R.id.ll_member_number);
        ll_pay_money = (LinearLayout) findViewById(R.id.ll_pay_money);
        ll_member_info = (LinearLayout) findViewById(R.id.ll_member_info);
        rl_store_value = (RelativeLayout) findViewById(R.id.rl_store_value);
        et_member_code = (EditText) findViewById(R.id.et_member_code);
        et_money_pay = (EditText) findViewById(R.id.et_money_pay);
        tv_member_code = (TextView) findViewById(R.id.tv_member_code);
        tv_member_name = (TextView) findViewById(R.id.tv_member_name);
        tv_store_value = (TextView) findViewById(R.id.tv_store_value);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
    }

    private void initData() {
        // With a known member, the code entry is hidden and name, code and balance are shown.
        // Without one, only the code entry and the amount are visible.
        if (hasMember) {
            ll_member_number.setVisibility(View.GONE);
            ll_pay_money.setVisibility(View.VISIBLE);
            ll_member_info.setVisibility(View.VISIBLE);
            rl_store_value.setVisibility(View.VISIBLE);
            // The amount starts at the full amount owed, with the cursor placed after the last
            // character.
            et_money_pay.setText(ExtFunc.CutLastZero(waitPayMoney));
            et_money_pay.setSelection(et_money_pay.length());
            tv_member_code.setText(memberInfo.Code);
            tv_member_name.setText(memberInfo.Name);
            // Example: RemainAmt "80" with 100 owed shows 80 and the tip, because the balance
            // cannot cover the default amount. The cashier can still lower the amount.
            remainAmt = ExtFunc.parseDouble(memberInfo.RemainAmt);
            tv_store_value.setText(ExtFunc.CutLastZero(remainAmt));
            if (remainAmt < waitPayMoney) {
                tv_tip.setVisibility(View.VISIBLE);
            } else {
                tv_tip.setVisibility(View.GONE);
            }
        } else {
            ll_member_number.setVisibility(View.VISIBLE);
            ll_pay_money.setVisibility(View.VISIBLE);
            ll_member_info.setVisibility(View.GONE);
            rl_store_value.setVisibility(View.GONE);
            et_money_pay.setText(ExtFunc.CutLastZero(waitPayMoney));
        }
        // Cancel only closes the dialog; no bill or sale line has been changed before OK is
        // pressed.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read on every press, so a second press after an alert starts again
                // from what is typed.
                finalPayAmt = ExtFunc.parseDouble(et_money_pay.getText().toString().trim());
                if (hasMember) {
                    // The amount is capped before the balance test: with 50 owed and 60 typed, 50
                    // is tested against the balance.
                    if (finalPayAmt > waitPayMoney) {
                        finalPayAmt = waitPayMoney;
                    }
                    // 检查会员余额是否充足
                    if (finalPayAmt > remainAmt) {
                        ShowAlertMessage.showMessageDialog(context, "会员储值余额不足");
                    } else if (finalPayAmt == 0) {
                        ShowAlertMessage.showMessageDialog(context, "付款金额不能为0");
                    } else {
                        checkHasPwd();
                    }
                } else {
                    // No balance check runs on this branch here. The member is first looked up by
                    // the typed code, and the amount stays as typed until repricing caps it.
                    String memberCode = et_member_code.getText().toString().trim();
                    if (TextUtils.isEmpty(memberCode)) {
                        ShowAlertMessage.showMessageDialog(context, "请先输入会员号");
                    } else if (finalPayAmt == 0) {
                        ShowAlertMessage.showMessageDialog(context, "付款金额不能为0");
                    } else {
                        onQueryMemberInfo(memberCode);
                    }
                }
            }
        });
    }

    /**
     * Both the known-member OK path and the UPDATE_SALEFLOW_FINISH message end here. For a member
     * with a password, the activity's password dialog gets the chosen and cash amounts and this
     * dialog closes. Otherwise the server balance check starts.
     */
    private void checkHasPwd() {
        if (memberInfo.hasPwd) {
            //输入密码
            settleAccount.showPwdDialog(memberInfo, finalPayAmt, cashMoney);
            dismiss();
        } else {
            confirmValue();
        }
    }

    /**
     * The balance check runs on a new thread because the HTTP call blocks, and its outcome goes
     * back through memberQueryHandler. The request carries the putProtocol fields, the member id
     * in hex, the amount as text, and fixed score and sale-way values.
     */
    private void confirmValue() {
        waitDialog.putMessage(context.getString(R.string.tip_wait));
        waitDialog.show();
        Thread queryThread = new Thread() {
            public void run() {
                // With a null memberInfo the id sent is 0, which Long.toHexString renders as "0";
                // an id of 255 would be sent as "ff".
                long memberId = 0;
                if (memberInfo != null) {
                    memberId = memberInfo.Id;
                }

                try {
                    JSONObject param = putProtocol();
                    param.put("HexMemberId", Long.toHexString(memberId));
                    param.put("IsCheckScore", false);
                    param.put("Password", mUtil.UsrEncrypt(""));
                    // The amount is sent as the double's decimal text; for example 22.5 becomes
                    // "22.5".
                    param.put("PayAmount", finalPayAmt + "");
                    param.put("PayScore", "0");
                    param.put("SaleWay", "0");

                    // The call blocks this worker thread. Only whether the returned object is null
                    // decides which branch follows.
                    JSONObject memberGetResponse = HttpHelper.RequestWithReturn(context, "api/clientmember/MemberSavingPayCheck", param, memberQueryHandler, 1);

                    // A null response means the server balance check did not succeed. If no
                    // value-card payment is recorded on this bill yet, the member is detached from
                    // the bill and prices are recomputed without the member, on the handler's
                    // thread because that touches the views. The payment then stops there.
                    if (memberGetResponse == null) {
                        memberQueryHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With an empty payFlows list nothing is reverted and the member
                                // stays on the bill; only the wait dialog is closed.
                                if (payFlows.size() > 0) {
                                    // 检查是否已经使用储值卡支付
                                    boolean hasValueCardPay = false;
                                    for (PayFlow pay : payFlows) {
                                        // A payment counts as value-card when its PaymentCode
                                        // equals the ValueCard pay-way value. The first match ends
                                        // the scan.
                                        if (PosEnumPayWay.ValueCard.getValue().equals(pay.PaymentCode)) {
                                            hasValueCardPay = true;
                                            break;
                                        }
                                    }
                                    if (!hasValueCardPay) {
                                        waitDialog.putMessage("验证储值余额失败，正在更新会员信息...");
                                        // The order matters. The backup must copy the member
                                        // before clearBillMember wipes it, and the backup then
                                        // serves as the comparison bill, so lines are judged
                                        // against the member state just removed.
                                        backUpMemberBill();
                                        clearBillMember();
                                        updateSaleMoney(billInfo, backUpBillInfo);
                                        // This runnable runs on the handler's thread, so the
                                        // message queued by updateSaleMoney just above cannot have
                                        // been handled yet. A queued CASH_PAY_ENOUGH is not
                                        // removed and still runs showCashPay.
                                        memberQueryHandler.removeMessages(UPDATE_SALEFLOW_FINISH);
                                    }
                                }

                                // The wait dialog closes whether or not anything was reverted.
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.dismiss();
                                }
                            }
                        });
                    } else {
                        // A non-null response moves on to recording the value-card payment on the
                        // handler's thread.
                        Message msg = memberQueryHandler.obtainMessage();
                        msg.what = CHECK_VALUE_CARD_PASSWORD;
                        memberQueryHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    // On a JSON error the thread ends here and nothing is posted to the handler.
                    e.printStackTrace();
                }
            }
        };
        queryThread.start();
    }

    /**
     * The wait dialog is shown and SheetOperationUtil is asked for the member by code. The
     * handler's member-result case then reads memberInfo, the same object passed here.
     */
    private void onQueryMemberInfo(String memberCode) {
        waitDialog.putMessage(context.getString(R.string.tip_wait));
        waitDialog.show();
        util.getMemberInfo(memberCode, "api/clientmember/memberget", memberInfo);
    }

    /**
     * Every message first closes the wait dialog. A branch that needs it again reopens it.
     */
    private final Handler memberQueryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (msg.what) {
                // 会员信息查询结果
                case 1410211739:
                    // A member is accepted only when Status is exactly "0" and isSaving is not
                    // "N". A rejected member is reset with clearMember, and the bill is left
                    // unchanged because useMember never runs.
                    if (!"0".equals(memberInfo.Status)) {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        ShowAlertMessage.showMessageDialog(context, "该会员已停用或挂失");
                        clearMember();
                    } else // 检查会员是否禁止储值
                        if ("N".equals(memberInfo.isSaving)) {
                            if (waitDialog != null && waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                            ShowAlertMessage.showMessageDialog(context, context.getString(R.string.membernocharge));
                            clearMember();
                        } else {
                            // 获取会员信息更新账单
                            if (waitDialog != null) {
                                // The wait dialog was dismissed at the top of handleMessage, so it
                                // is shown again for the repricing step.
                                waitDialog.putMessage("正在更新会员信息...");
                                if (!waitDialog.isShowing()) {
                                    waitDialog.show();
                                }
                            }
                            // useMember must come before updateSaleMoney, because repricing reads
                            // MemberId and DiscountRate from billInfo.MemberInfo.
                            useMember();

                            // The toast appears only for a rate strictly between 0 and 100. For
                            // example, a rate of 88 turns an original price of 25 into 22 on a
                            // plain line.
                            if (billInfo.MemberInfo.DiscountRate < 100 && billInfo.MemberInfo.DiscountRate > 0) {
                                Toast.makeText(context, "当前会员可享受折扣，待付金额将重新计算", Toast.LENGTH_SHORT).show();
                            }
                            // billInfo now holds the member, and memberBillInfo is passed as the
                            // comparison bill.
                            updateSaleMoney(billInfo, memberBillInfo);
                        }
                    break;
                // 请求失败，显示错误信息
                case 1001:
                case 1002:
                    // msg.obj may be null, in which case the caught NullPointerException skips the
                    // alert.
                    try {
                        ShowAlertMessage.showMessageDialog(context, msg.obj.toString());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                // Repricing finished with money still owed by card, so the password or server step
                // follows.
                case UPDATE_SALEFLOW_FINISH:
                    checkHasPwd();
                    break;
                case CASH_PAY_ENOUGH:
                    showCashPay();
                    break;
                case CHECK_VALUE_CARD_PASSWORD:
                    // The dialog closes first, then the value-card Payment row is looked up and
                    // handed to the activity with finalPayAmt. A failure in either step is shown
                    // as an alert carrying the exception message.
                    try {
                        dismiss();
                        Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.ValueCard.getValue());
                        settleAccount.doPayMoneyWithPayWay(payment, finalPayAmt, "", "", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowAlertMessage.showMessageDialog(context, "储值支付记录失败：" + e.getMessage());
                    }
                    break;
            }
        }
    };

    /**
     * 使用会员信息更新账单
     */
    private void updateSaleMoney(BillInfo billInfo, BillInfo memberBillInfo) {
        // Works in two passes over saleFlows. The first pass reprices each line from its promotion
        // and two promotionRange answers, one for billInfo and one for the comparison bill. The
        // second pass halves split lines and sums the bill. The total then goes to the bill,
        // DbSQLite and the activity, and one message queues the next step.
        double sumMoney = 0;
        // 获取半价商品数量
        Map<String, Integer> halfFoodNum = new HashMap<String, Integer>();
        // size is read once and lowered together with i whenever a line is removed, so the index
        // stays in step. Lines appended during this pass lie beyond size and are visited only by
        // the second pass.
        for (int i = 0, size = saleFlows.size(); i < size; i++) {
            SaleFlow sale = saleFlows.get(i);

            // Package types "2" and "3", and present lines, keep their prices in this pass.
            if ("2".equals(sale.packageType) || "3".equals(sale.packageType)) {
                continue;
            }

            // 不更新赠送商品
            if (sale.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                continue;
            }

            // isSend is true for a zero-priced line and is passed through to each database update.
            boolean isSend = false;
            if (sale.Price == 0) {
                isSend = true;
            }

            int type = sale.DiscountType.getValue();
            Promotion mPromotion = null;

            // A failed promotion lookup leaves mPromotion null, so modeType stays 0 and the line
            // falls to the plain branch.
            try {
                mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // ModeType is text, and a value that does not parse also gives 0.
                int modeType = 0;
                if (mPromotion != null) {

                    try {
                        modeType = Integer.parseInt(mPromotion.ModeType);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        modeType = 0;
                    }
                }

                // Member prices apply only with a nonzero member id and a rate from 0 to 100.
                // Otherwise the else branch restores original or promotion prices.
                if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate >= 0 && billInfo.MemberInfo.DiscountRate <= 100) {
                    // Example: original 25 at rate 88 gives 25 × 88 × 0.01f, about 21.9999995
                    // because 0.01f is a float. Rounding to two places yields 22.00.
                    double memberPrice = ExtFunc.round(sale.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f,2);

                    // Each promotion mode below branches on two flags: promotionRange for the
                    // current bill first, then for the comparison bill.
                    if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            // Both flags true: a zero-priced Toofer line stays as it is, and every
                            // other line gets the member price.
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                if (sale.Price == 0 && sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue()) {
                                    continue;
                                }
                                updateMemberSaleFlow(sale, memberPrice, isSend);
                            } else {
                                // Current true, comparison false: the line gets the member price,
                                // and a zero-priced Toofer copy is appended.
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                                addSendSaleFlow(sale);
                            }
                        } else {
                            // Current false, comparison true: a zero-priced Toofer line is deleted
                            // from the database and the list, and i and size drop by one so the
                            // next line is not skipped. Other lines get the member price.
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                if (sale.Price == 0 && sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue()) {
                                    DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(), sale.Price == 0);
                                    saleFlows.remove(i);
                                    i--;
                                    size--;
                                } else {
                                    updateMemberSaleFlow(sale, memberPrice,isSend);
                                }
                            } else {
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                            }
                        }
                    } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                        // halfNum is this line's occurrence count for its item code: the first
                        // line of an item gives 1, the second 2, and so on.
                        int halfNum = 0;
                        if (halfFoodNum.containsKey(sale.ItemCode)) {
                            halfNum = halfFoodNum.get(sale.ItemCode);
                            halfNum++;
                            halfFoodNum.put(sale.ItemCode, halfNum);
                        } else {
                            halfNum = 1;
                            halfFoodNum.put(sale.ItemCode, halfNum);
                        }

                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                // Only odd occurrences get the member price; even ones keep their
                                // current price.
                                if (halfNum % 2 == 1) {
                                    updateMemberSaleFlow(sale, memberPrice,isSend);
                                }
                            } else {
                                // Example: a non-weighted line of quantity 3 becomes three lines,
                                // two new single lines at the member rate plus this one cut to
                                // quantity 1 at the member price. Weighted lines are not split.
                                if (!"Y".equals(sale.Weighted)) {
                                    if (sale.Qty > 1) {
                                        for (int j = 0; j < (sale.Qty - 1); j++) {
                                            addAllPriceSale(sale, true);
                                        }
                                        sale.Qty = 1;
                                        updateMemberSaleFlow(sale, memberPrice,isSend);
                                    } else {
                                        updateMemberSaleFlow(sale, memberPrice,isSend);
                                    }
                                } else {
                                    updateMemberSaleFlow(sale, memberPrice,isSend);
                                }
                            }
                        } else {
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                // Odd occurrences get the member price. Even ones go through
                                // changeHalfForFormer, which gives the member price only when the
                                // rate is below 100.
                                if (halfNum % 2 == 1) {
                                    updateMemberSaleFlow(sale, memberPrice,isSend);
                                } else {
                                    changeHalfForFormer(sale);
                                }
                            } else {
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                            }
                        }
                    } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            // If SpecialPrice does not parse, specPrice stays 1000000, so the
                            // member price is used unless it is above that.
                            double specPrice = 1000000;
                            try {
                                specPrice = Double.parseDouble(mPromotion.SpecialPrice);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // The lower price wins: a member price of 22 against a special price
                            // of 20 gives 20, and against 24 it gives 22.
                            if (memberPrice <= specPrice) {
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                            } else {
                                updateSpecPriceSaleFlow(sale, specPrice,isSend);
                            }
                        } else {
                            updateMemberSaleFlow(sale, memberPrice,isSend);
                        }
                    } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            // If Discount does not parse, the rate stays 100, so the comparison
                            // below is against the original price.
                            double discountValue = 100;
                            try {
                                discountValue = Double.parseDouble(mPromotion.Discount);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // discountPrice is not rounded. Original 25 at discount 80 gives about
                            // 20, which beats a member price of 22.
                            double discountPrice = sale.OriginalPrice * discountValue * 0.01f;

                            if (memberPrice <= discountPrice) {
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                            } else {
                                sale.Price = discountPrice;
                                sale.Amount = sale.Price * sale.Qty;
                                int discountType = sale.DiscountType.getValue();
                                sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;

                                DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
                            }
                        } else {
                            updateMemberSaleFlow(sale, memberPrice,isSend);
                        }
                    } else {
                        // A line whose price was changed or discounted singly takes the member
                        // price only if that is not higher. A line changed to 18 keeps 18 against
                        // a member price of 22.
                        if (type == PosEnumDiscountType.ChangePriceOne.getValue()) {
                            if (memberPrice <= sale.Price) {
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                            }
                        } else if (type == PosEnumDiscountType.DiscountOne.getValue()) {
                            if (memberPrice <= sale.Price) {
                                updateMemberSaleFlow(sale, memberPrice,isSend);
                            }
                        } else {
                            updateMemberSaleFlow(sale, memberPrice,isSend);
                        }

                        // For a type "1" package, each detail's current Price, not its original
                        // price, is scaled by the member rate. Each detail also takes the parent
                        // line's new discount type.
                        if ("1".equals(sale.packageType)) {
                            if (sale.PackageDetails != null) {
                                for (SaleFlow flow : sale.PackageDetails) {
                                    flow.Price = flow.Price * billInfo.MemberInfo.DiscountRate * 0.01f;
                                    flow.Amount = flow.Price * flow.Qty;
                                    flow.DiscountType = sale.DiscountType;
                                    DbSQLite.updateSaleFlow(flow, flow.flag);
                                }
                            }
                        }
                    }
                } else {
                    // Without a member, the same two flags decide how promotion prices are
                    // restored from original prices.
                    if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            // Both flags true: a zero-priced Toofer line is kept, and other lines
                            // go back to the original price under the Toofer type.
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                if (sale.Price == 0 && sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue()) {
                                    continue;
                                }
                                updateTooferSaleFlow(sale,isSend);
                            } else {
                                // Current true, comparison false: lines other than zero-priced
                                // Toofer lines are reset the same way, and a free Toofer copy is
                                // always appended.
                                if (sale.Price != 0 || sale.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()) {
                                    updateTooferSaleFlow(sale,isSend);
                                }
                                addSendSaleFlow(sale);
                            }
                        } else {
                            // Current false, comparison true: free Toofer lines are deleted with
                            // the same index adjustment. Other lines return to the original price
                            // with no discount type.
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                if (sale.Price == 0 && sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue()) {
                                    DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(), sale.Price == 0);
                                    saleFlows.remove(i);
                                    i--;
                                    size--;
                                } else {
                                    updateNoneSaleFlow(sale,isSend);
                                }
                            } else {
                                updateNoneSaleFlow(sale,isSend);
                            }
                        }
                    } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                        int halfNum = 0;
                        if (halfFoodNum.containsKey(sale.ItemCode)) {
                            halfNum = halfFoodNum.get(sale.ItemCode);
                            halfNum++;
                            halfFoodNum.put(sale.ItemCode, halfNum);
                        } else {
                            halfNum = 1;
                            halfFoodNum.put(sale.ItemCode, halfNum);
                        }

                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            // Both flags true: odd occurrences return to the original price under
                            // the even-half type, and even occurrences are left as they are.
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                if (halfNum % 2 == 1) {
                                    sale.Price = sale.OriginalPrice;
                                    sale.Amount = sale.Price * sale.Qty;
                                    int discountType = sale.DiscountType.getValue();
                                    sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                    DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
                                }
                            } else {
                                // Current true, comparison false: a non-weighted line is split
                                // into single full-price lines and cut to quantity 1. Every
                                // resulting line takes the original price under the even-half
                                // type, and the second pass then halves every second line of the
                                // item.
                                if (!"Y".equals(sale.Weighted)) {
                                    if (sale.Qty > 1) {
                                        for (int j = 0; j < (sale.Qty - 1); j++) {
                                            addAllPriceSale(sale, false);
                                        }
                                    }
                                    sale.Qty = 1;
                                }

                                sale.Price = sale.OriginalPrice;
                                sale.Amount = sale.Price * sale.Qty;
                                int discountType = sale.DiscountType.getValue();
                                sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
                            }
                        } else {
                            if (settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                                // Current false, comparison true: odd occurrences drop the
                                // promotion, with non-weighted ones cut to quantity 1. Even
                                // occurrences go through changeHalfForFormer.
                                if (halfNum % 2 == 1) {
                                    if (!"Y".equals(sale.Weighted)) {
                                        sale.Qty = 1;
                                    }
                                    updateNoneSaleFlow(sale,isSend);
                                } else {
                                    changeHalfForFormer(sale);
                                }
                            } else {
                                updateNoneSaleFlow(sale,isSend);
                            }
                        }
                    } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            try {
                                double specPrice = Double.parseDouble(mPromotion.SpecialPrice);
                                updateSpecPriceSaleFlow(sale, specPrice,isSend);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                sale.Amount = sale.Price * sale.Qty;
                                int discountType = sale.DiscountType.getValue();
                                sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
                                DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
                            }
                        } else {
                            updateNoneSaleFlow(sale,isSend);
                        }
                    } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                        if (settleAccount.promotionRange(billInfo, mPromotion)) {
                            double discountValue = 100;
                            try {
                                discountValue = Double.parseDouble(mPromotion.Discount);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Example: original 25 at discount 80 gives 25 × 80 × 0.01f, about 20,
                            // left unrounded.
                            sale.Price = sale.OriginalPrice * discountValue * 0.01f;
                            sale.Amount = sale.Price * sale.Qty;
                            int discountType = sale.DiscountType.getValue();
                            sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;

                            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
                        } else {
                            updateNoneSaleFlow(sale,isSend);
                        }
                    } else {
                        // Lines with no handled promotion return to the original price with no
                        // discount type. Type "1" package details are reset to their own original
                        // prices.
                        updateNoneSaleFlow(sale,isSend);

                        if ("1".equals(sale.packageType)) {
                            if (sale.PackageDetails != null) {
                                for (SaleFlow flow : sale.PackageDetails) {
                                    flow.Price = flow.OriginalPrice;
                                    flow.Amount = flow.Price * flow.Qty;
                                    flow.DiscountType = sale.DiscountType;
                                    DbSQLite.updateSaleFlow(flow, flow.flag);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception on one line is printed, and the pass moves on to the next line.
                e.printStackTrace();
            }
        }

        // 计算半价金额并汇总销售金额
        Map<String, Integer> evenHalfMap = new HashMap<String, Integer>();

        // The list size is read on every iteration, so lines appended by the first pass are
        // included. Lines are counted per item code again, but only even-half lines where the
        // current bill is in range and the comparison bill is not, which is the case the first
        // pass split into single lines.
        for (int i = 0; i < saleFlows.size(); i++) {
            SaleFlow sale = saleFlows.get(i);

            Promotion mPromotion = null;
            try {
                mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int modeType = 0;
            if (mPromotion != null) {
                try {
                    modeType = Integer.parseInt(mPromotion.ModeType);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    modeType = 0;
                }
            }

            if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                if (settleAccount.promotionRange(billInfo, mPromotion)) {
                    if (!settleAccount.promotionRange(memberBillInfo, mPromotion)) {
                        // The first line of an item records 1 and keeps full price, and each later
                        // line is halved when the count so far is odd. With three lines, the
                        // second is halved (count 1) and the third is not (count 2).
                        if (!evenHalfMap.containsKey(sale.ItemCode)) {
                            evenHalfMap.put(sale.ItemCode, 1);
                        } else {
                            int num = evenHalfMap.get(sale.ItemCode);
                            if (num % 2 == 1) {
                                changeFormerForHalf(sale);
                            }
                            evenHalfMap.put(sale.ItemCode, ++num);
                        }
                    }
                }
            }

            // Package type "2" adds only its flavor and ingredient amounts. Every other line,
            // including those the first pass skipped, adds its Amount as well.
            if ("2".equals(sale.packageType)) {
                sumMoney += sale.FlavorAddAmount + sale.IngredientAmount;
            } else {
                sumMoney += sale.Amount + sale.FlavorAddAmount + sale.IngredientAmount;
            }
        }

        // SaleMoney is stored with its sign. Only the activity's total and the cash comparison use
        // the absolute value.
        billInfo.SaleMoney = sumMoney;
        try {
            DbSQLite.updateBillInfo(billInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a total of -40 becomes 40, both for mTotalSaleAmt and for the test against
        // cash.
        sumMoney = Math.abs(sumMoney);
        settleAccount.mTotalSaleAmt = sumMoney;
        // Cash equal to the total also counts as enough: 100 cash against a total of 100 takes
        // this branch.
        if (cashMoney >= sumMoney) {
            // Results are posted to the handler rather than called directly, so the next step runs
            // after this pass; a failed balance check in confirmValue takes the finish message back.
            Message msg = new Message();
            msg.what = CASH_PAY_ENOUGH;
            memberQueryHandler.sendMessage(msg);
        } else {
            // The card amount is clamped to the recomputed amount still owed after cash. For
            // example, total 100, cash 30 and card 80 gives waitPayMoney 70, the card amount
            // becomes 70 and the activity's remaining amount 0. With card 50, it becomes 20.
            waitPayMoney = sumMoney - cashMoney;
            if (finalPayAmt > waitPayMoney) {
                finalPayAmt = waitPayMoney;
            }
            settleAccount.waitPayMoney = sumMoney - cashMoney - finalPayAmt;
            settleAccount.refreshMoney();
            Message msg = new Message();
            msg.what = UPDATE_SALEFLOW_FINISH;
            memberQueryHandler.sendMessage(msg);
        }

    }

    /**
     * Cash covers the repriced bill, so the activity's amount owed is set to 0. The cashier is
     * told no card payment is needed, and the dialog closes without charging the card.
     */
    private void showCashPay() {
        settleAccount.waitPayMoney = 0;
        settleAccount.refreshMoney();
        ShowAlertMessage.showMessageDialog(context, "支付的现金金额可以用于当前结算，不需要使用储值卡支付，请确认");
        dismiss();
    }

    /**
     * Sets the member price and Amount = Qty × price; quantity 2 at 22 gives 44. The type held
     * before the change and isSend go to the database update along with the line's flag.
     */
    private void updateMemberSaleFlow(SaleFlow sale, double memberPrice, boolean isSend) {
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

    /**
     * Appends a free Toofer line for the same item, with price and amount 0 and flavors and
     * ingredients cleared. Its quantity and flag come from the source line. It goes into both
     * saleFlows and the database.
     */
    private void addSendSaleFlow(SaleFlow sale) {
        SaleFlow flow = new SaleFlow();

        int qty = 0;
        try {
            // RowNo comes from querySaleFlowQty for the bill, or stays 0 if that call fails.
            qty = DbSQLite.querySaleFlowQty(sale.BillNo, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        flow.Amount = 0;
        flow.BakDiscountType = sale.BakDiscountType;
        flow.BakDiscountType2 = sale.BakDiscountType2;
        flow.BakFlavorAddAmount = sale.BakFlavorAddAmount;
        flow.BakSaleMoney = sale.BakSaleMoney;
        flow.BakSaleMoney2 = sale.BakSaleMoney2;
        flow.BakSalePrice = sale.BakSalePrice;
        flow.BakSalePrice2 = sale.BakSalePrice2;
        flow.BillNo = sale.BillNo;
        flow.CategoryId = sale.CategoryId;
        flow.CurrentReturnQty = sale.CurrentReturnQty;
        flow.DataFlag = sale.DataFlag;
        flow.DiscountType = PosEnumDiscountType.PromotionsToofer;
        flow.DeductType = sale.DeductType;
        flow.DeductValue = sale.DeductValue;
        flow.FlavorsIds = "";
        flow.FlavorAddAmount = 0;
        flow.FlavorList = null;
        // Unlike addAllPriceSale, this copy keeps the source's flag instead of taking a new one.
        flow.flag = sale.flag;
        flow.hexId = sale.hexId;
        flow.hexItemId = sale.hexItemId;
        flow.ItemId = sale.ItemId;
        flow.ItemCode = sale.ItemCode;
        flow.ItemName = sale.ItemName;
        flow.itemSpecName = sale.itemSpecName;
        flow.isEstimateCleared = sale.isEstimateCleared;
        flow.isLabelPrint = sale.isLabelPrint;
        flow.ischangePrice = sale.ischangePrice;
        flow.isDiscounted = sale.isDiscounted;
        flow.isFetch = sale.isFetch;
        flow.isPrint = sale.isPrint;
        flow.isPrintKitBill = sale.isPrintKitBill;
        flow.num = sale.num;
        flow.OriginalPrice = sale.OriginalPrice;
        flow.Price = 0;
        flow.Pic = sale.Pic;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = sale.packageType;
        flow.position = sale.position;
        flow.Qty = sale.Qty;
        flow.ReturnQty = sale.ReturnQty;
        flow.RowNo = qty;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = sale.type;
        flow.ingredient = "";
        flow.IngredientAmount = 0;
        flow.BakIngredientAmount = 0;

        saleFlows.add(flow);

        try {
            DbSQLite.addSaleFlow(flow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This adds one unit of a split line. It carries the source's flavor and ingredient amounts,
     * so each unit adds them to the total. The flag is the current time in milliseconds, or one past
     * the latest flag on the bill, and RowNo is the list size before the add.
     */
    private void addAllPriceSale(SaleFlow sale, boolean isMember) {
        long time = ExtFunc.newFlag(saleFlows);
        int index = saleFlows.size();
        SaleFlow flow = new SaleFlow();
        flow.OriginalPrice = sale.OriginalPrice;
        flow.Qty = 1;

        // With isMember, the unit price is original × rate × 0.01f without rounding, unlike the
        // rounded member price in updateSaleMoney. Otherwise it is the full original price under
        // the even-half type.
        if (isMember) {
            flow.Price = flow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f;
            flow.Amount = flow.Price * flow.Qty;
            flow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            flow.Price = flow.OriginalPrice;
            flow.Amount = flow.Price * flow.Qty;
            flow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }

        flow.BakDiscountType = sale.BakDiscountType;
        flow.BakDiscountType2 = sale.BakDiscountType2;
        flow.BakFlavorAddAmount = sale.BakFlavorAddAmount;
        flow.BakSaleMoney = sale.BakSaleMoney;
        flow.BakSaleMoney2 = sale.BakSaleMoney2;
        flow.BakSalePrice = sale.BakSalePrice;
        flow.BakSalePrice2 = sale.BakSalePrice2;
        flow.BillNo = sale.BillNo;
        flow.CategoryId = sale.CategoryId;
        flow.CurrentReturnQty = sale.CurrentReturnQty;
        flow.DataFlag = sale.DataFlag;
        flow.DeductType = sale.DeductType;
        flow.DeductValue = sale.DeductValue;
        flow.FlavorsIds = sale.FlavorsIds;
        flow.FlavorAddAmount = sale.FlavorAddAmount;
        flow.FlavorList = sale.FlavorList;
        flow.flag = time;
        flow.hexId = sale.hexId;
        flow.hexItemId = sale.hexItemId;
        flow.ItemId = sale.ItemId;
        flow.ItemCode = sale.ItemCode;
        flow.ItemName = sale.ItemName;
        flow.itemSpecName = sale.itemSpecName;
        flow.isEstimateCleared = sale.isEstimateCleared;
        flow.isLabelPrint = sale.isLabelPrint;
        flow.ischangePrice = sale.ischangePrice;
        flow.isDiscounted = sale.isDiscounted;
        flow.isFetch = sale.isFetch;
        flow.isPrint = sale.isPrint;
        flow.isPrintKitBill = sale.isPrintKitBill;
        flow.num = sale.num;
        flow.Pic = sale.Pic;
        // PackageDetails refers to the same list object as the source line's, so changes to one
        // line's details show in the other.
        flow.PackageDetails = sale.PackageDetails;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = sale.packageType;
        flow.position = sale.position;
        flow.Qty = 1;
        flow.ReturnQty = sale.ReturnQty;
        flow.RowNo = index;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = sale.type;

        flow.ingredient = sale.ingredient;
        flow.IngredientAmount = sale.IngredientAmount;
        flow.BakIngredientAmount = sale.BakIngredientAmount;

        // Lines appended here fall outside the first pass's cached size, so only the second pass
        // sees them.
        saleFlows.add(flow);

        try {
            DbSQLite.addSaleFlow(flow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for even occurrences when the current bill is out of range and the comparison bill is
     * in range. With a member and a rate below 100, price and flavor add amount are scaled and
     * rounded, so 25 at 88 gives 22.00. Otherwise the line takes its original price and no
     * discount type. This update passes no previous type or isSend.
     */
    private void changeHalfForFormer(SaleFlow saleFlow) {
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            saleFlow.Price = ExtFunc.round(saleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f,2);
            saleFlow.FlavorAddAmount = ExtFunc.round(saleFlow.FlavorAddAmount * billInfo.MemberInfo.DiscountRate * 0.01f,2);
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
     * Sets a fixed price; a special price of 20 at quantity 3 gives Amount 60.
     */
    private void updateSpecPriceSaleFlow(SaleFlow sale, double specPrice, boolean isSend) {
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

    /**
     * Restores the original price while keeping the line under the Toofer type.
     */
    private void updateTooferSaleFlow(SaleFlow sale, boolean isSend) {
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

    /**
     * Restores the original price, sets the discount type to None, and passes the previous type to
     * the update.
     */
    private void updateNoneSaleFlow(SaleFlow sale, boolean isSend) {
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

    /**
     * Halves the original price, so 25 becomes 12.5. A non-weighted line is first set to quantity
     * 1, giving Amount 12.5. A weighted line keeps its quantity: 0.8 at 12.5 gives 10.
     */
    private void changeFormerForHalf(SaleFlow saleFlow) {
        if (!"Y".equals(saleFlow.Weighted)) {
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
     * backUpBillInfo receives the member removed on the failed-check path, and memberBillInfo is
     * the comparison bill for the lookup path. Both are created once with the dialog and reused.
     */
    private BillInfo backUpBillInfo = new BillInfo();
    private BillInfo memberBillInfo=new BillInfo();
    /**
     * Copies the looked-up member and its category onto the bill's member record. DiscountRate
     * comes from the category and is the rate repricing uses.
     */
    private void useMember() {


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
    }

    /**
     * Detaches the member from the bill. MemberId 0 and rate 100 send updateSaleMoney down its
     * no-member branch.
     */
    private void clearBillMember() {
        billInfo.MemberInfo.AccountScore = 0;
        billInfo.MemberInfo.Birthday = "";
        billInfo.MemberInfo.MemberCategoryId = 0;
        billInfo.MemberInfo.MemberCode = "";
        billInfo.MemberInfo.MemberName = "";
        billInfo.MemberInfo.CategoryName = "";
        billInfo.MemberInfo.CategoryCode = "";
        billInfo.MemberInfo.DiscountRate = 100;
        billInfo.MemberInfo.IsCountScore = "";
        billInfo.MemberInfo.MemberCategoryId = 0;
        billInfo.MemberInfo.Scheme = "N";
        billInfo.MemberInfo.MemberId = 0;
        billInfo.MemberInfo.Sex = "";
        billInfo.MemberInfo.MemberPhone = "";
        billInfo.MemberInfo.remainValue = "0";
        billInfo.MemberInfo.remainScore = 0;
        billInfo.MemberInfo.hasPwd = false;
        billInfo.MemberInfo.isSaving = "N";
        billInfo.MemberInfo.Status = "0";
    }

    /**
     * Resets memberInfo in place after a rejected lookup. Because it is the caller's object, the
     * caller's copy holds no member afterwards either.
     */
    private void clearMember() {
        memberInfo.AccountScore = 0;
        memberInfo.Birthday = "";
        memberInfo.category.Id = 0;
        memberInfo.Code = "";
        memberInfo.Name = "";
        memberInfo.category.Name = "";
        memberInfo.category.Code = "";
        memberInfo.category.DiscountRate = 100;
        memberInfo.category.IsCountScore = "";
        memberInfo.category.Id = 0;
        memberInfo.category.Scheme = "N";
        memberInfo.Id = 0;
        memberInfo.Sex = "";
        memberInfo.Phone = "";
        memberInfo.RemainAmt = "0";
        memberInfo.RemainScore = 0;
        memberInfo.hasPwd = false;
        memberInfo.isSaving = "N";
        memberInfo.Status = "0";
    }

    /**
     * Copies the bill's member fields into backUpBillInfo, and must run before clearBillMember.
     */
    private void backUpMemberBill() {
        backUpBillInfo.MemberInfo.AccountScore = billInfo.MemberInfo.AccountScore;
        backUpBillInfo.MemberInfo.Birthday = billInfo.MemberInfo.Birthday;
        backUpBillInfo.MemberInfo.MemberCategoryId = billInfo.MemberInfo.MemberCategoryId;
        backUpBillInfo.MemberInfo.MemberCode = billInfo.MemberInfo.MemberCode;
        backUpBillInfo.MemberInfo.MemberName = billInfo.MemberInfo.MemberName;
        backUpBillInfo.MemberInfo.CategoryName = billInfo.MemberInfo.CategoryName;
        backUpBillInfo.MemberInfo.CategoryCode = billInfo.MemberInfo.CategoryCode;
        backUpBillInfo.MemberInfo.DiscountRate = billInfo.MemberInfo.DiscountRate;
        backUpBillInfo.MemberInfo.IsCountScore = billInfo.MemberInfo.IsCountScore;
        backUpBillInfo.MemberInfo.MemberCategoryId = billInfo.MemberInfo.MemberCategoryId;
        backUpBillInfo.MemberInfo.Scheme = billInfo.MemberInfo.Scheme;
        backUpBillInfo.MemberInfo.MemberId = billInfo.MemberInfo.MemberId;
        backUpBillInfo.MemberInfo.Sex = billInfo.MemberInfo.Sex;
        backUpBillInfo.MemberInfo.MemberPhone = billInfo.MemberInfo.MemberPhone;
        backUpBillInfo.MemberInfo.remainValue = billInfo.MemberInfo.remainValue;
        backUpBillInfo.MemberInfo.remainScore = billInfo.MemberInfo.remainScore;
        backUpBillInfo.MemberInfo.hasPwd = billInfo.MemberInfo.hasPwd;
        backUpBillInfo.MemberInfo.isSaving = billInfo.MemberInfo.isSaving;
        backUpBillInfo.MemberInfo.Status = billInfo.MemberInfo.Status;
    }

    /**
     * Builds the shared request fields as a new object on each call; confirmValue then adds its
     * own fields to it.
     */
    private JSONObject putProtocol() throws JSONException {
        JSONObject param = new JSONObject();
        param.put("AppName", mUtil.AppName());
        param.put("PKV", mUtil.PKV());
        param.put("TenantCode", mUtil.RequestTenantCode());
        param.put("SessionKey", mUtil.RequestSessionKey());
        return param;
    }
}
