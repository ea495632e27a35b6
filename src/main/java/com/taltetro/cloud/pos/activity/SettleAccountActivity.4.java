package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.BankCardPayDialog;
import com.taltetro.cloud.pos.dialog.CustomPayDialog;
import com.taltetro.cloud.pos.dialog.PasswordInputDialog;
import com.taltetro.cloud.pos.dialog.RechargeBankDialog;
import com.taltetro.cloud.pos.dialog.ValueCardPayDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.MyPayFlowList;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.Observer;

public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback, View.OnClickListener, Observer {
	
	private int CHECK_COUNT = 1;
	// 所有支付记录
	public final ArrayList<PayFlow> mListPayFlow = new MyPayFlowList<PayFlow>();
	// 各种金额
	public double mTotalSaleAmt;// 销售总额(销售或退货总额)
	public double mTotalNeedPay;// 应支总额（还要考虑到抹零、四舍五入）
	public double mTotalPaiedAmt;// 已支总额
	private FrameLayout activity_settle_account;
	private EditText et_money_input;
	private TextView tv_money_wait_pay;
	private WaitDialog waitDialog;
	private Context mContext;
	private ApplicationExt mAppctx;
	private Payment payment;
	private BillInfo billInfo;//主表
	private ArrayList<SaleFlow> saleFlowList;
	private MemberInfo memberInfo;
	private boolean hasMember;//付款时是否有会员
	private int type;//充值标识 0:银行卡 1：自定义
	private double rechargeMoney;//充值金额
	private double sendMoney;//赠送金额

    /**
     * After each recorded payment this equals mTotalNeedPay minus mTotalPaiedAmt.
     */
    public double waitPayMoney;
    private double changeAmt;

    /**
     * Records a zero-amount cash row, plus a rounding row when the amount due differs from the
     * sale total, so a bill with nothing to pay still gets payment rows.
     */
    private void makeFreePayFlow()    {
        try {
            // 现金
            Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
            // When no cash payment is stored, a built-in default is used so the row can still be
            // written.
            if (payment == null)    {
                payment = new Payment();
                payment.Id = 1L;
                payment.TenantId = 0L;
                payment.Code = "CAS";
                payment.Name = "现金";
                payment.CurrencyId = 1L;
                payment.CurrencyCode = "RMB";
                payment.CurrencyName = "人民币";
                payment.CurrencyRate = 1.0;
            }

            PayFlow pay, rnd = null;
            int rowNo = mListPayFlow.size();
            double payamt = ExtFunc.round(0, 2);
            // 1. 正常的支付记录
            pay = new PayFlow();
            pay.RowNo = ++rowNo;// 支付序号
            pay.PayFlag = PosEnumPayFlag.Pay.ordinal(); // 支付
            pay.PaymentId = payment.Id;
            pay.PaymentCode = payment.Code;
            pay.PaymentName = payment.Name;
            pay.CurrencyId = payment.CurrencyId;
            pay.CurrencyCode = payment.CurrencyCode;
            pay.CurrencyName = payment.CurrencyName;
            pay.CurrencyRate = payment.CurrencyRate;
            pay.billNo = billInfo.BillNo;
            pay.dataFlag = 1;
            if (billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue())    {
                pay.PayAmt = -1 * payamt;
                pay.ChgAmount = 0.0;
            }
            else {
                pay.PayAmt = payamt;
            }
            // This is an exact double comparison, so any difference, however small, creates a
            // rounding row.
            if (mTotalNeedPay != mTotalSaleAmt)    {
                // 2. 零头 = 销售总额 - 应付总额
                Payment paymentOdd = DbSQLite
                        .queryPaymentByCode(PosEnumPayWay.SmallChange.getValue());
                if (paymentOdd == null) {
                    Toast.makeText(mContext,
                            getResources().getString(R.string.pospay_Message1004), Toast.LENGTH_SHORT).show();
                    // This returns before any row is saved, so the zero cash row is dropped as
                    // well.
                    return;
                }
                rnd = new PayFlow();
                rnd.RowNo = ++rowNo;
                rnd.PayFlag = 1; // 零头
                rnd.PaymentId = paymentOdd.Id;
                rnd.PaymentCode = paymentOdd.Code;
                rnd.PaymentName = paymentOdd.Name;
                rnd.CurrencyId = paymentOdd.CurrencyId;
                rnd.CurrencyCode = paymentOdd.CurrencyCode;
                rnd.CurrencyName = paymentOdd.CurrencyName;
                rnd.CurrencyRate = 1.0;
                rnd.ChgAmount = 0.0;
                rnd.billNo = billInfo.BillNo;
                rnd.dataFlag = 1;
                rnd.PayAmt = ExtFunc.round(mTotalSaleAmt-mTotalNeedPay,2);
                if (billInfo.SaleWay.getValue()== PosEnumSellWay.RETURN.getValue())  {
                    rnd.PayAmt *= -1; // 退货为负
                }
            }

            try {
                // Here each row goes into the list right after its own insert. A failure on the
                // rounding row therefore leaves the pay row both stored and listed.
                DbSQLite.addPayFlow(pay);
                mListPayFlow.add(pay);
                if (rnd != null)
                {
                    DbSQLite.addPayFlow(rnd);
                    mListPayFlow.add(rnd);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ShowAlertMessage.showMessageDialog(mContext, ex.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ShowAlertMessage.showMessageDialog(mContext, e.toString());
        }
    }

    private  void doCashPay(double cashPayValue)    {
        try {
            // 现金
            Payment payment = DbSQLite
                    .queryPaymentByCode(PosEnumPayWay.Cash.getValue());
            if (payment == null)    {
                payment = new Payment();
                payment.Id = 1L;
                payment.TenantId = 0L;
                payment.Code = "CAS";
                payment.Name = "现金";
                payment.CurrencyId = 1L;
                payment.CurrencyCode = "RMB";
                payment.CurrencyName = "人民币";
                payment.CurrencyRate = 1.0;
            }
            // Exceptions are only printed, so the user sees no message from this path.
            doPayMoneyWithPayWay(payment,cashPayValue, "", "", 0L);
        }catch (Exception ex)    {
            ex.printStackTrace();
        }
    }

	/**
	 * 银行卡支付
	 */
	private void doBankCardPay(){
		int width = (int) (activity_settle_account.getWidth()*0.84);
		final int height = (int) (activity_settle_account.getHeight()*0.32);
		// type 0 is a bank-card recharge. The amounts are kept in rechargeMoney and sendMoney
		// before pay runs with the card number.
		if(type==0){
			RechargeBankDialog rechargeBankDialog = new RechargeBankDialog(mContext);
			rechargeBankDialog.show();
			rechargeBankDialog.rechargeBankListener = new RechargeBankDialog.RechargeBankListener() {
				@Override
				public void bankRecharge(double recharge, double send,String cardNo) {
					rechargeMoney = recharge;
					sendMoney = send;
					pay(cardNo);
				}
			};
		}else{
			double cashMoney = 0;
			// A non-numeric entry makes Double.valueOf throw NumberFormatException.
			if(!TextUtils.isEmpty(et_money_input.getText().toString().trim())){
				cashMoney = Double.valueOf(et_money_input.getText().toString().trim());
			}
			BankCardPayDialog bankCardPayDialog = new BankCardPayDialog(this,mContext,width,height,R.style.BottomDialog,ExtFunc.parseDouble(tv_money_wait_pay.getText().toString()),cashMoney);
			bankCardPayDialog.show();
		}
	}

	/**
	 * 储值卡支付
	 */
	private void doValueCardPay(){
		//查看参数中是否允许储值
		String MemberSaving = DbSQLite.GetSysParam("IsMemberSavingOpen","N");
		// The parameter defaults to "N" when missing, so stored-value payment stays off unless the
		// parameter enables it.
		if (MemberSaving.equals("N")){
			ShowAlertMessage.showMessageDialog(mContext,mContext.getResources().getString(R.string.norecharge));
		}else{
			int width = (int) (activity_settle_account.getWidth()*0.82);
			double cashMoney = 0;
			if(!TextUtils.isEmpty(et_money_input.getText().toString().trim())){
				cashMoney = Double.valueOf(et_money_input.getText().toString().trim());
			}
			ValueCardPayDialog dialog = new ValueCardPayDialog(this,mContext,width,ExtFunc.parseDouble(tv_money_wait_pay.getText().toString()),memberInfo,saleFlowList,billInfo,mListPayFlow,cashMoney);
			dialog.show();

		}
	}

	public void showPwdDialog(MemberInfo memberInfo, double payMoney, double cashMoney){
		int width = (int) (activity_settle_account.getWidth()*0.78);
		int height = (int) (activity_settle_account.getHeight()*0.3);
		PasswordInputDialog pwdInputDialog = new PasswordInputDialog(this,mContext,width,height,memberInfo,payMoney,cashMoney);
		pwdInputDialog.show();
		pwdInputDialog.cancelListener = new PasswordInputDialog.PwdCancelListener() {
			@Override
			public void onCancel() {
				boolean hasValueCardPay = false;
				for (PayFlow p : mListPayFlow){
					if (PosEnumPayWay.ValueCard.getValue().equals(p.PaymentCode)){
						hasValueCardPay = true;
						break;
					}
				}
				// Member pricing is undone only when no stored-value row has been recorded and no
				// member was present at payment time.
				if (!hasValueCardPay && !hasMember){
					if (waitDialog != null){
						waitDialog.putMessage("正在更新订单信息...");
						if (!waitDialog.isShowing()){
							waitDialog.show();
						}
					}
					// The steps run in this order: back up the member bill, drop the member,
					// re-price the sale, then recompute the amount due.
					backUpMemberBill();
					clearMember();
					updateSaleMoney();
					calculateNeedPayAmt();
					if (waitDialog != null){
						waitDialog.dismiss();
					}
				}
			}
		};
	}


	private void doCustomPay(){
		int width;
		try {
			width = (int) (activity_settle_account.getWidth()*0.82);
			double cashMoney = 0;
			if(!TextUtils.isEmpty(et_money_input.getText().toString().trim())){
				cashMoney = Double.valueOf(et_money_input.getText().toString().trim());
			}
			CustomPayDialog customPayDialog = new CustomPayDialog(mContext,width,payment,ExtFunc.parseDouble(tv_money_wait_pay.getText().toString()),type,cashMoney);
			customPayDialog.show();
			customPayDialog.sureListener = new CustomPayDialog.SureListener() {
				@Override
				public void onSure( double cashMoney,double payMoney) {
					// The cash part is recorded first as its own payment. Each call runs the full
					// checks, so the cash row can be kept while the custom amount is refused.
					if(cashMoney>0){
						doCashPay(cashMoney);
					}
					doPayMoneyWithPayWay(payment,payMoney,"","",0L);

				}

				@Override
				public void customRecharge(double payMoney,double send) {
					rechargeMoney = payMoney;
					sendMoney = send;
					pay("");
				}
			};
		}catch (Exception ex)    {
			ex.printStackTrace();
		}
	}

    /**
     * 通过支付方式支付
     */
    public synchronized void doPayMoneyWithPayWay(Payment payment, double payamt, String payVoucherNo,String orderNo,long needScore) {
		// The method is synchronized, so callbacks on this activity cannot read the same totals
		// and row number at the same time.
		Log.i("支付---->",payment.toString() + "\n===payamt: "+payamt+
                "\n===payVoucherNo: "+payVoucherNo+
                "\n===orderNo:"+orderNo+
                "\n===needScore:"+needScore);
		CHECK_COUNT = 1;
        try {
            PayFlow pay, chg = null, rnd = null;
            // Row numbers continue from the list size. The pay, rounding and change rows take
            // consecutive numbers in that order.
            int rowNo = mListPayFlow.size();
            // Once the bill is covered, a positive amount is refused, while zero or a negative
            // amount only refreshes the display.
            if (mTotalPaiedAmt >= mTotalNeedPay) {
                //已经全款，不允许继续填金额
                if (payamt > 0) {
                    Toast.makeText(mContext,
                            getResources().getString(R.string.pospay_Message1001), Toast.LENGTH_LONG).show();
                } else {
                    //刷新应付总额
                    refreshAmtInfo(false);
                }
            } else {
                Payment paymentCash = DbSQLite
                        .queryPaymentByCode(PosEnumPayWay.Cash.getValue());
                // The cash payment is needed for a possible change row, so without it nothing is
                // recorded, whichever payment is being used.
                if (paymentCash == null) {
                    Toast.makeText(mContext,
                            getResources().getString(R.string.pospay_Message1003), Toast.LENGTH_SHORT).show();
                } else {
                    // This is the amount in local currency. payamt stays in the payment's own
                    // currency, and that is what the pay row stores.
                    double payCoinAmt = ExtFunc.round(payment.CurrencyRate * payamt, 2);
                    // Overpayment is checked before any row is built. Returns may never overpay.
                    // Sales may overpay by at most MaxChangeAmount, so with 50.00 due and a limit
                    // of 100.00, tendering 200.00 is refused.
                    if ((mTotalPaiedAmt + payCoinAmt) > mTotalNeedPay) {
                        // 允许找零：支付总金额 - 预支付总额  > 最大允许找零值
                        if (billInfo!=null && billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                            // 退货
                            Toast.makeText(mContext,
                                    getResources().getString(R.string.pospay_Message1021), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if ((mTotalPaiedAmt + payCoinAmt - mTotalNeedPay) > mAppctx.MaxChangeAmount) {
                            String fmt = getResources().getString(
                                    R.string.pospay_Message1006);
                            String msg = String.format(fmt,
                                    mAppctx.MaxChangeAmount);
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // With 50.00 due, nothing paid yet and 100.00 tendered at rate 1, payCoinAmt
                    // becomes 50.00 and changeAmt 50.00, so totalPaidAmt below is 100.00.
                    if ((mTotalPaiedAmt + payCoinAmt) > mTotalNeedPay) {
                        // 有找零
                        changeAmt = payCoinAmt; // 该支付方式因为支付了多余的金额而移交的。与零头不一样
                        payCoinAmt = ExtFunc.round(
                                mTotalNeedPay - mTotalPaiedAmt, 2);
                        changeAmt -= payCoinAmt;

                        Log.v("找零", String.format("%.2f",
                                changeAmt));
                    } else {
                        changeAmt = 0;
                    }
                    // totalPaidAmt counts the whole tendered amount including change, so it
                    // exceeds mTotalNeedPay exactly when change is due, and mTotalPaiedAmt can end
                    // above the amount due.
                    double totalPaidAmt = ExtFunc.round(mTotalPaiedAmt
                            + payCoinAmt + changeAmt, 2);

                    // 1. 正常的支付记录：扣除找零部分，该支付方式实际支付的付款金额（存数据库）

                    pay = new PayFlow();
                    pay.RowNo = ++rowNo;// 支付序号
                    pay.PayFlag = PosEnumPayFlag.Pay.ordinal(); // 支付
                    pay.PaymentId = payment.Id;
                    pay.PaymentCode = payment.Code;
                    pay.PaymentName = payment.Name;
                    pay.CurrencyId = payment.CurrencyId;
                    pay.CurrencyCode = payment.CurrencyCode;
                    pay.CurrencyName = payment.CurrencyName;
                    pay.CurrencyRate = payment.CurrencyRate;
                    pay.PayCardNo = payVoucherNo;  //储值卡号
                    pay.payOrderNo = orderNo;       //第三方支付订单号

                    if (billInfo!=null){
                        pay.billNo = billInfo.BillNo;
                    }
                    pay.dataFlag = 1;
                    // A non-zero score replaces the card number with the member code, so billInfo
                    // and its MemberInfo must be set.
                    if (needScore!=0){
                        pay.PayCardNo = billInfo.MemberInfo.MemberCode;
                        pay.payScore = (int) needScore;
                    }
                    //退货
                    if (billInfo !=null && billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                        pay.PayAmt = -1 * payamt;
                        pay.ChgAmount = 0.0;
                    }
                    else {
                        pay.PayAmt = payamt;
                    }
                    //已付满且应付与销售总额不同时，需要生成零头记录
                    if (totalPaidAmt >= mTotalNeedPay && mTotalNeedPay != mTotalSaleAmt   ) {
                        // 2. 零头 = 销售总额 - 应付总额
                        Payment paymentOdd = DbSQLite
                                .queryPaymentByCode(PosEnumPayWay.SmallChange.getValue());
                        // Leaving here records nothing, including the pay row built above.
                        if (paymentOdd == null) {
                            Toast.makeText(mContext,
                                    getResources().getString(R.string.pospay_Message1004), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only the payment that covers the bill adds the rounding row. A sale of
                        // 50.37 with 50.30 due gives 0.07, which is stored as -0.07 for returns.
                        rnd = new PayFlow();
                        rnd.RowNo = ++rowNo;
                        rnd.PayFlag = 1; // 零头
                        rnd.PaymentId = paymentOdd.Id;
                        rnd.PaymentCode = paymentOdd.Code;
                        rnd.PaymentName = paymentOdd.Name;
                        rnd.CurrencyId = paymentOdd.CurrencyId;
                        rnd.CurrencyCode = paymentOdd.CurrencyCode;
                        rnd.CurrencyName = paymentOdd.CurrencyName;
                        rnd.CurrencyRate = 1.0;
                        rnd.ChgAmount = 0.0;
                        rnd.billNo = billInfo.BillNo;
                        rnd.dataFlag = 1;
                        rnd.PayAmt = ExtFunc.round(mTotalSaleAmt-mTotalNeedPay,2);
                        if (billInfo!=null && billInfo.SaleWay.getValue()== PosEnumSellWay.RETURN.getValue())  {
                            rnd.PayAmt *= -1; // 退货为负
                        }
                    }

                    if (totalPaidAmt > mTotalNeedPay) {
                        // 3. 找零纪录
                        chg = new PayFlow();
                        chg.RowNo = ++rowNo;
                        chg.PayFlag = 2;// 找零
                        chg.PaymentId = paymentCash.Id;
                        chg.PaymentCode = paymentCash.Code;
                        chg.PaymentName = paymentCash.Name;
                        chg.CurrencyId = paymentCash.CurrencyId;
                        chg.CurrencyName = paymentCash.CurrencyName;
                        chg.CurrencyCode = paymentCash.CurrencyCode;
                        chg.CurrencyRate = paymentCash.CurrencyRate;
                        chg.billNo = billInfo.BillNo;
                        chg.dataFlag = 1;
                        // The change row is negative: in the example above, 50.00 - 100.00 =
                        // -50.00.
                        chg.PayAmt = ExtFunc.round(mTotalNeedPay
                                - totalPaidAmt, 2);
                        chg.ChgAmount = 0.0;
                    }

                    // Every row is written to the database before any is added to the list. If a
                    // later insert throws, the earlier rows stay written while the list and totals
                    // keep their previous values.
                    try {
                        DbSQLite.addPayFlow(pay);
                        if (rnd != null)
                            DbSQLite.addPayFlow(rnd);
                        if (chg != null)
                            DbSQLite.addPayFlow(chg);
                        mListPayFlow.add(pay);
                        if (rnd != null )
                            mListPayFlow.add(rnd);
                        if (chg != null)
                            mListPayFlow.add(chg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showMessageDialog(ex.toString());
                        return;
                    }
                    // The totals change only after every row is stored.
                    mTotalPaiedAmt = totalPaidAmt;
                    // This goes negative when change was given, for example -50.00 in the example
                    // above.
                    waitPayMoney = mTotalNeedPay - mTotalPaiedAmt;
                    et_money_input.setText(null);
                    //刷新应付总额
                    refreshAmtInfo(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(e.toString());
        }
    }
}
