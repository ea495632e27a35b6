package com.taltetro.cloud.pos.activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.scan.BeepManager;
import com.taltetro.cloud.pos.scan.InactivityTimer;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Settlement screen shared by member recharge (type 0) and bill checkout (type 1). Payment buttons
 * are built from the local payment table, and it hosts the QR scan preview and optional Bluetooth
 * receipt printing.
 */
public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback, View
		.OnClickListener, Observer {
	private FrameLayout activity_settle_account;
	private BeepManager beepManager;
	private BillInfo billInfo;
	private EditText et_money_input;
	private EditText et_recharge_money;
	private EditText et_send_money;
	private InactivityTimer inactivityTimer;
	private ImageView iv_qrcode;
	LinearLayout layoutCategory;
	private LinearLayout ll_alipay;
	private LinearLayout ll_back;
	private LinearLayout ll_bank_pay;
	private LinearLayout ll_cash;
	private LinearLayout ll_cash_pay;
	private LinearLayout ll_custom_pay;
	private LinearLayout ll_member_recharge;
	private LinearLayout ll_pay_siss_ali;
	private LinearLayout ll_pay_siss_wx;
	private LinearLayout ll_qrcode;
	private LinearLayout ll_siss_pay;
	private LinearLayout ll_sxpay_code;
	private LinearLayout ll_value_card_pay;
	private LinearLayout ll_wechat;
	private LinearLayout ll_wechat_pay;
	private CloudUtil mUtil;
	private int payType;
	private Payment payment;
	private RelativeLayout rl_sure;
	private RelativeLayout rl_sure_recharge;
	private RelativeLayout scanContainer;
	private RelativeLayout scanCropView;
	private TextView tvMyCode;
	private TextView tv_alipay_price;
	private TextView tv_all_bill_discount;
	private TextView tv_bankpay_price;
	private TextView tv_cashpay_price;
	private TextView tv_custompay_price;
	private TextView tv_discount_value;
	private TextView tv_money_before;
	private TextView tv_money_codepay;
	private TextView tv_money_should_pay;
	private TextView tv_money_wait_pay;
	private TextView tv_pay_siss_ali_price;
	private TextView tv_pay_siss_wx_price;
	private TextView tv_scan;
	private TextView tv_sisspay_price;
	private TextView tv_valuecardpay_price;
	private TextView tv_wechatpay_price;
	private TextView tv_wx;
	private TextView tv_zfb;
	private View view_hide;
	private WaitDialog waitDialog;
	private Context mContext;
	private ApplicationExt mAppctx;
	private String mCurrentCategoryId;
	private ArrayList<RelativeLayout> relativeLayouts;
	private int type;
	private SurfaceView scanPreview;
	private int printType;

	/**
	 * 页面初始化 和界面数据的初始化
	 */
	private void initView() {
		tv_all_bill_discount = (TextView) findViewById(R.id.tv_all_bill_discount);
		tv_discount_value = (TextView) findViewById(R.id.tv_discount_value);
		tv_money_before = (TextView) findViewById(R.id.tv_money_before);
		tv_money_should_pay = (TextView) findViewById(R.id.tv_money_should_pay);
		tv_money_wait_pay = (TextView) findViewById(R.id.tv_money_wait_pay);
		tv_alipay_price = (TextView) findViewById(R.id.tv_alipay_price);
		tv_wechatpay_price = (TextView) findViewById(R.id.tv_wechatpay_price);
		tv_cashpay_price = (TextView) findViewById(R.id.tv_cashpay_price);
		tv_sisspay_price = (TextView) findViewById(R.id.tv_sisspay_price);
		tv_bankpay_price = (TextView) findViewById(R.id.tv_bankpay_price);
		tv_valuecardpay_price = (TextView) findViewById(R.id.tv_valuecardpay_price);
		tv_custompay_price = (TextView) findViewById(R.id.tv_custompay_price);
		tv_pay_siss_ali_price = (TextView) findViewById(R.id.tv_pay_siss_ali_price);
		tv_pay_siss_wx_price = (TextView) findViewById(R.id.tv_pay_siss_wx_price);
		tvMyCode = (TextView) findViewById(R.id.tvMyCode);
		tv_money_codepay = (TextView) findViewById(R.id.tv_money_codepay);
		tv_scan = (TextView) findViewById(R.id.tv_scan);
		tv_wx = (TextView) findViewById(R.id.tv_wx);
		tv_zfb = (TextView) findViewById(R.id.tv_zfb);
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		view_hide = findViewById(R.id.view_hide);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_alipay = (LinearLayout) findViewById(R.id.ll_alipay);
		ll_wechat_pay = (LinearLayout) findViewById(R.id.ll_wechat_pay);
		ll_cash_pay = (LinearLayout) findViewById(R.id.ll_cash_pay);
		ll_siss_pay = (LinearLayout) findViewById(R.id.ll_siss_pay);
		ll_sxpay_code = (LinearLayout) findViewById(R.id.ll_sxpay_code);
		ll_bank_pay = (LinearLayout) findViewById(R.id.ll_bank_pay);
		ll_cash = (LinearLayout) findViewById(R.id.ll_cash);
		ll_wechat = (LinearLayout) findViewById(R.id.ll_pay_wx_or_ali);
		ll_qrcode = (LinearLayout) findViewById(R.id.ll_qrcode_scan);
		ll_qrcode = (LinearLayout) findViewById(R.id.ll_qrcode_scan);
		ll_member_recharge = (LinearLayout) findViewById(R.id.ll_member_recharge);
		ll_value_card_pay = (LinearLayout) findViewById(R.id.ll_value_card_pay);
		ll_custom_pay = (LinearLayout) findViewById(R.id.ll_custom_pay);
		ll_pay_siss_ali = (LinearLayout) findViewById(R.id.ll_pay_siss_ali);
		ll_pay_siss_wx = (LinearLayout) findViewById(R.id.ll_pay_siss_wx);

		et_money_input = (EditText) findViewById(R.id.et_money_input);
		et_recharge_money = (EditText) findViewById(R.id.et_recharge_money);
		et_send_money = (EditText) findViewById(R.id.et_send_money);
		layoutCategory = (LinearLayout) findViewById(R.id.ll_payment_layout);
		rl_sure = (RelativeLayout) findViewById(R.id.rl_sure);
		rl_sure_recharge = (RelativeLayout) findViewById(R.id.rl_sure_recharge);
		activity_settle_account = (FrameLayout) findViewById(R.id.activity_settle_account);

		// 设置界面默认键盘不显示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mAppctx = (ApplicationExt) getApplicationContext();
		mUtil = new CloudUtil(mContext);
		waitDialog = new WaitDialog(mContext);

		// type 0 is member recharge. Every other value is handled as bill checkout.
		if (type == 0) {// 会员充值 显示充值选项 隐藏收银选项
			tv_all_bill_discount.setVisibility(View.GONE);
			ll_cash.setVisibility(View.GONE);
			ll_wechat.setVisibility(View.GONE);
			ll_qrcode.setVisibility(View.GONE);
			ll_member_recharge.setVisibility(View.VISIBLE);
		} else {// 否则 隐藏会员选项 显示收款选项
			ll_member_recharge.setVisibility(View.GONE);
			ll_wechat.setVisibility(View.GONE);
			ll_qrcode.setVisibility(View.GONE);
			ll_cash.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化和加载数据
	 */
	private void initData() {
		try {
			int intwidth = 120;
			// Each payment button is a fixed 120 x 55 dp, converted to pixels for the current
			// screen density.
			int width = ExtFunc.dip2px(mContext, intwidth);// 固定宽度
			int height = ExtFunc.dip2px(mContext, 55);// 固定高度
			int textSize = 16;// 类别字体

			layoutCategory.removeAllViews();
			// 加载支付列表
			ArrayList<Payment> paymentList = DbSQLite.queryPaymentList();
			// This counts only buttons actually added, so skipped codes do not affect which button
			// gets the leading margin.
			int index = 0;// 位置序号
			// 获取会员设置
			String IsMemberSavingOpen = DbSQLite.GetSysParam("IsMemberSavingOpen", "N");
			for (Payment model : paymentList) {
				Log.d("PaymentList:--->", model.toString());

				// These codes never get a button. The value card is also skipped when member
				// saving is off ("N" is the default when the parameter is absent) or in recharge
				// mode (type 0).
				if (model.Code.equals(PosEnumPayWay.KoolPay.getValue())
						|| model.Code.equals(PosEnumPayWay.SmallChange.getValue()) || model.Code.equals("SXP_WX")
						|| model.Code.equals("SXP_ALI") || (model.Code.equals(PosEnumPayWay.ValueCard.getValue())
						&& (IsMemberSavingOpen.equalsIgnoreCase("N") || type == 0))
						|| model.Code.equals(PosEnumPayWay.Score.getValue())) {
					continue;
				}
				boolean isRetureMode = false;
				// Return mode applies only to checkout (type 1) with a bill whose sale way is
				// RETURN. In recharge mode it is always false.
				if (type == 1 && billInfo != null && billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue())
					isRetureMode = true;
				if (model.Code.equals(PosEnumPayWay.SissPay.getValue())) {
					String SissPayCode = DbSQLite.GetSysParam("SissPayCode", "");
					// SissPay appears only when SissPayCode is set to something other than empty
					// or the literal text "null". It is also hidden in return mode.
					if ("".equals(SissPayCode) || "null".equals(SissPayCode)) {
						continue;
					} else {
						if (isRetureMode) {
							continue;
						}
					}
				}

				View view = View.inflate(mContext, R.layout.item_payment_type, null);
				ImageView iv_payment = (ImageView) view.findViewById(R.id.iv_payment);
				TextView tv_payment_name = (TextView) view.findViewById(R.id.tv_payment_name);
				RelativeLayout rl_payment = (RelativeLayout) view.findViewById(R.id.rl_payment);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				// Only buttons after the first get a 20 px left gap, so the first one sits flush
				// with the row start.
				if (index > 0)
					params.setMargins(20, 0, 0, 0);
				rl_payment.setLayoutParams(params);
				tv_payment_name.setText(model.Name);
				tv_payment_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				switch (model.Code) {
					case "ZFB":// 支付宝
						iv_payment.setVisibility(View.VISIBLE);
						iv_payment.setBackgroundResource(R.drawable.pay_ali);
						break;
					case "WX":// 微信
						iv_payment.setVisibility(View.VISIBLE);
						iv_payment.setBackgroundResource(R.drawable.pay_wechat);
						break;
					case "CRD":// 银行卡
						iv_payment.setVisibility(View.VISIBLE);
						iv_payment.setBackgroundResource(R.drawable.pay_bank);
						break;
					case "SAV":// 储值卡
						iv_payment.setVisibility(View.VISIBLE);
						iv_payment.setBackgroundResource(R.drawable.pay_stored_value);
						break;
					case "SXP":// 思迅支付
						iv_payment.setVisibility(View.VISIBLE);
						iv_payment.setBackgroundResource(R.drawable.pay_siss);
						break;
					default:
						iv_payment.setVisibility(View.GONE);
						break;
				}
				rl_payment.setPadding(0, 0, 0, 8);

				// The tag holds the payment Code string. The click handler, the default selection
				// and the highlight loop all read it back, so it must stay equal to model.Code.
				rl_payment.setTag(model.Code);
				rl_payment.setBackgroundResource(R.drawable.info_bg);

				rl_payment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentCategoryId = v.getTag().toString();
						showItemsByCategoryId();
					}
				});
				layoutCategory.addView(view);
				relativeLayouts.add(rl_payment);
				index++;
			}
			// The first button shown becomes the default selection, which immediately runs that
			// way's payment setup.
			if (paymentList.size() > 0) {
				mCurrentCategoryId = relativeLayouts.get(0).getTag().toString();
				showItemsByCategoryId();
			}
			// Amounts are refreshed only in checkout mode. Member recharge has no bill to total.
			if (type == 1) {
				changeData();
				calculateNeedPayAmt();
			}
			AtyContainer.getInstance().addActivity(this);
			scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
			scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
			scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
			ImageView scanLine = (ImageView) findViewById(R.id.capture_scan_line);

			inactivityTimer = new InactivityTimer((Activity) mContext);
			beepManager = new BeepManager((Activity) mContext);

			// The scan line slides from the top of its parent down to 80% of the parent's height
			// over 4 seconds, then jumps back and repeats forever.
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation
					.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
					0.8f);
			animation.setDuration(4000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			scanLine.startAnimation(animation);
			try {
				// A missing BillPrinterType reads as "0", and non-numeric text also falls back to
				// 0. Bluetooth printing is set up only for types 2 and 800.
				printType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				printType = 0;
			}
			if (printType == 2 || printType == 800) {
				initBluePrint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据类别id显示详细信息
	 */
	private void showItemsByCategoryId() {
		// initPaymentView runs before the highlight loop because it may reset mCurrentCategoryId
		// to Cash when a way is refused. The loop then highlights Cash rather than the button that
		// was tapped.
		initPaymentView();
		try {
			for (RelativeLayout rl_category : relativeLayouts) {
				if (rl_category.getTag().toString().equals(mCurrentCategoryId)) {
					rl_category.setBackgroundResource(R.drawable.shape_payment_sel);
				} else {
					rl_category.setBackgroundResource(R.drawable.shape_payment_unsel);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog dialog = new MessageDialog(mContext, ex.getMessage());
			dialog.show();
		}
	}

	/**
	 * 初始化支付界面
	 */
	private void initPaymentView() {
		// This sets up the panel for the selected payment code. A way that is refused (return
		// mode, or no local payment record) switches the selection back to Cash.
		if (mCurrentCategoryId.equals(PosEnumPayWay.Cash.getValue())) {
			ll_wechat.setVisibility(View.GONE);
			ll_qrcode.setVisibility(View.GONE);
			if (type == 0) {// type判断是会员充值还是支付
				ll_cash.setVisibility(View.GONE);
				ll_member_recharge.setVisibility(View.VISIBLE);
			} else {
				ll_cash.setVisibility(View.VISIBLE);
				ll_member_recharge.setVisibility(View.GONE);
			}

		} else if (mCurrentCategoryId.equals(PosEnumPayWay.BankCard.getValue())) {// 银行卡
			if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
				showMessageDialog("退单模式下不允许使用银行卡支付");
				mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
			} else {
				ll_wechat.setVisibility(View.GONE);
				ll_qrcode.setVisibility(View.GONE);
				if (type == 0) {// type判断是会员充值还是支付
					ll_cash.setVisibility(View.GONE);
					ll_member_recharge.setVisibility(View.VISIBLE);
				} else if (billInfo != null) {
					// When nothing is left to pay, this returns before changing panels or opening
					// the payment step, and the tapped way stays selected.
					if (!hasWaitPayMoney())
						return;
					ll_cash.setVisibility(View.VISIBLE);
					ll_member_recharge.setVisibility(View.GONE);
				}
				if (checkPayment(PosEnumPayWay.BankCard.getValue()))
					doBankCardPay();
				else {
					Toast.makeText(mContext, getResources().getString(R.string.pospay_Message1010), Toast.LENGTH_SHORT)
							.show();
					mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
				}
			}
		} else if (mCurrentCategoryId.equals(PosEnumPayWay.ValueCard.getValue())) {// 储值卡
			ll_wechat.setVisibility(View.GONE);
			ll_qrcode.setVisibility(View.GONE);
			if (type == 0) {// type判断是会员充值还是支付
				ll_cash.setVisibility(View.GONE);
				ll_member_recharge.setVisibility(View.VISIBLE);
				// In recharge mode the value card is refused with a message, but the selection is
				// not moved back to Cash.
				ShowAlertMessage.showMessageDialog(mContext, "会员充值不能使用储值卡支付");
			} else {
				if (billInfo != null) {
					if (!hasWaitPayMoney())
						return;
					ll_cash.setVisibility(View.VISIBLE);
					ll_member_recharge.setVisibility(View.GONE);
				}
				if (checkPayment(PosEnumPayWay.ValueCard.getValue()))
					doValueCardPay();
				else {
					Toast.makeText(mContext, getResources().getString(R.string.pospay_Message52), Toast.LENGTH_SHORT)
							.show();
					mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
				}
			}
		} else if (mCurrentCategoryId.equals(PosEnumPayWay.WxPay.getValue())) {// 微信
			if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
				showMessageDialog("退单模式下不允许使用微信支付");
				mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
			} else {
				if (billInfo != null && !hasWaitPayMoney())
					return;
				if (checkPayment(PosEnumPayWay.WxPay.getValue())) {
					// payType selects the dialog variant: 0 is WeChat, 1 is Alipay, 2 is SissPay.
					payType = 0;
					showPayMoneyDialog(payType);
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.pospay_Message10271), Toast.LENGTH_SHORT)
							.show();
					mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
				}
			}

		} else if (mCurrentCategoryId.equals(PosEnumPayWay.AliPay.getValue())) {// 支付宝
			if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
				showMessageDialog("退单模式下不允许使用支付宝支付");
				mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
			} else {
				if (billInfo != null && !hasWaitPayMoney())
					return;
				if (checkPayment(PosEnumPayWay.AliPay.getValue())) {
					payType = 1;
					showPayMoneyDialog(payType);
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.pospay_Message1027), Toast.LENGTH_SHORT)
							.show();
					mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
				}
			}
		} else if (mCurrentCategoryId.equals(PosEnumPayWay.SissPay.getValue())) {// 思迅pay
			if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
				showMessageDialog("退单模式下不允许使用思迅pay支付");
				mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
			} else {
				if (billInfo != null && !hasWaitPayMoney())
					return;
				if (checkPayment(PosEnumPayWay.SissPay.getValue())) {
					payType = 2;
					showPayMoneyDialog(payType);
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.pospay_Message10272), Toast.LENGTH_SHORT)
							.show();
					mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
				}
			}
		} else {
			if (billInfo != null && !hasWaitPayMoney())
				return;
			if (checkPayment(mCurrentCategoryId)) {
				doCustomPay();
			} else {
				Toast.makeText(mContext, "本地数据付款方式不完整(自定义),请先下传数据后再结算!", Toast.LENGTH_SHORT).show();
				mCurrentCategoryId = PosEnumPayWay.Cash.getValue();
			}
		}
	}

	/**
	 * @param paymentCode
	 *            付款代码
	 * @return 检查付款信息方法 存在数据库返回true 不存在返回false
	 */
	private boolean checkPayment(String paymentCode) {
		// This replaces the payment field with the record found for the code. It holds null when
		// no record exists.
		try {
			payment = DbSQLite.queryPaymentByCode(paymentCode);
			if (payment == null)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
