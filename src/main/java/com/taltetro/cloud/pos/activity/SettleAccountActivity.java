package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.alipay.AliUtil;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.scan.BeepManager;
import com.taltetro.cloud.pos.scan.CameraManager;
import com.taltetro.cloud.pos.scan.CaptureActivityHandler;
import com.taltetro.cloud.pos.scan.CreateCodeTask;
import com.taltetro.cloud.pos.scan.InactivityTimer;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.MyPayFlowList;
import com.taltetro.cloud.pos.util.SheetOperationUtil;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.SxPayUtil;
import com.taltetro.cloud.pos.weixin.WxUtil;
import com.taltetro.cloud.rpos.mobile.R;
import java.util.ArrayList;
import java.util.Observer;

/**
 * 结账界面（可指定会员）
 *
 */
public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback, View.OnClickListener,
        Observer {
    public static final int CHECK_BILL_TOTAL = 3;

    private WxUtil wxUtil;
    private SxPayUtil sxUtil;
    // 请求次数
    private int CHECK_COUNT = 1;
    public final ArrayList<PayFlow> mListPayFlow = new MyPayFlowList<PayFlow>();

    // 支付提示语信息
    @SuppressWarnings("unused")
    private final int MESSAGE_PROGESS_TEXT = 100;
    // 打印成功
    private final int MESSAGE_PRINTER_SUCCESS = 101;
    // 打印失败
    private final int MESSAGE_PRINTER_FAILED = 102;
    // 后厨打印成功
    private final int MESSAGE_KITPRINTER_SUCCESS = 103;
    // 后厨打印失败
    private final int MESSAGE_KITPRINTER_FAILED = 104;
    // 后厨总单打印失败
    private final int MESSAGE_TOTAL_KIT_BILL_FAILED = 105;
    // 后厨总单打印成功
    private final int MESSAGE_TOTAL_KIT_BILL_SUCCESS = 106;
    // 结账成功
    private final int MESSAGE_BILL_OPERATION_SUCCESS = 107;
    // 订单同步失败
    private final int MESSAGE_BILL_OPERATION_FAILED = 108;
    // 桌台操作
    private final int MESSAGE_BILL_TABLE_OPERATION = 109;

    public double mTotalNeedPay = 0.0;
    public double mCurrentPay = 0.0;
    public double mTotalPaiedAmt = 0.0;
    public double mTotalSaleAmt = 0.0;
    boolean flag = false;
    private Context mContext = this;
    private ApplicationExt mAppctx = null;
    private String mCurrentCategoryId = "";
    private ArrayList<RelativeLayout> relativeLayouts = new ArrayList<RelativeLayout>();
    private ArrayList<SaleFlow> saleFlowList = new ArrayList<SaleFlow>();
    private MemberInfo memberInfo = new MemberInfo();
    private boolean hasMember = false;
    /**
     * This is -1 until read from the intent.
     */
    private int type = -1;

    private LinearLayout ll_back; // 返回
    private RelativeLayout rl_sure; // 提交打印
    private CloudUtil mUtil;
    public double waitPayMoney; // 待支付
    private SheetOperationUtil util;
    private WaitDialog waitDialog;
    private BillInfo billInfo;
    private double allOriginalMoney;// 所有菜品原价
    private double discountMoney;
    private TextView tv_all_bill_discount; // 整单折扣比例

    private EditText et_money_input;
    private TextView tv_money_wait_pay;
    private TextView tv_money_should_pay; // 应收
    private TextView tv_money_before; // 抹零

    private LinearLayout ll_cash_pay; // 现金支付
    private LinearLayout ll_wechat_pay; // 微信支付
    private LinearLayout ll_alipay; // 支付宝支付
    private LinearLayout ll_bank_pay; // 银行卡支付
    private LinearLayout ll_custom_pay; // 自定义支付
    private LinearLayout ll_value_card_pay; // 储值卡支付

    private LinearLayout ll_siss_pay; // 二维码中台支付

    Intent intent;
    private String memberCode;
    private long memberId;
    private int payType;
    private Payment payment;
    private RelativeLayout rl_sure_recharge;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;
    LinearLayout layoutCategory;
    private CameraManager cameraManager;
    private CaptureActivityHandler handler;
    private BeepManager beepManager;
    private double changeAmt;
    private TextView tv_wechatpay_price;
    private TextView tv_alipay_price;
    private TextView tv_cashpay_price;
    private TextView tv_bankpay_price;
    private TextView tv_custompay_price;
    private TextView tv_valuecardpay_price;

    private TextView tv_sisspay_price;

    private AliUtil aliUtil;

    private LinearLayout ll_wechat;


    private TextView tvMyCode;
    private TextView tv_scan;

    private LinearLayout ll_qrcode;

    private LinearLayout ll_cash;
    private ImageView iv_qrcode;

    private CreateCodeTask mCreateCodeTask;
    private View view_hide;
    private TextView tv_discount_value;
    private TextView tv_money_codepay;
    private InactivityTimer inactivityTimer;

    private TextView tv_zfb;
    private TextView tv_wx;


    private FrameLayout activity_settle_account;

    private LinearLayout ll_pay_siss_wx;
    private LinearLayout ll_pay_siss_ali;

    private TextView tv_pay_siss_wx_price;

    private TextView tv_pay_siss_ali_price;




    // 充值、赠送输入框
    private EditText et_recharge_money;
    private EditText et_send_money;
    private LinearLayout ll_member_recharge;
    // 充值金额
    private double rechargeMoney = 0.0;
    // 赠送金额
    private double sendMoney = 0.0;
    private LinearLayout ll_sxpay_code;

    /**
     * 点击保存进行提交
     */
    private boolean isCommitting = false;
    //打印用的账单、菜品和支付数据
    private BillInfo mPrintBillInfo = new BillInfo();
    private ArrayList<SaleFlow> mPrintSaleFlow = new ArrayList<SaleFlow>();
    private ArrayList<PayFlow> mPrintPayFlow = new ArrayList<PayFlow>();

    private SurfaceView scanPreview = null;
    private Rect mCropRect = null;
    private boolean isHasSurface = false;
    private boolean hasBillDiscount = false;
    private boolean isReturn = false;
    /**
     * 0 means no bill print before settlement.
     */
    private int printType = 0;

    //交易单打印与结账处理
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 打印成功
                case MESSAGE_PRINTER_SUCCESS: {
                    Toast.makeText(mContext, "打印成功", Toast.LENGTH_SHORT).show();
                    // KitBillPrinterType defaults to "0", meaning no kitchen print. A non-numeric
                    // stored value makes parseInt throw.
                    int kitBillType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
                    // Only return bills with a kitchen printer type set go through a kitchen print
                    // after the bill print. Every other bill is settled as soon as the bill print
                    // succeeds.
                    if (isReturn && kitBillType != 0) {
                        doKitPrint(false);
                    } else {
                        billOperation();
                    }
                    break;
                }
                // Failure branches dismiss the wait dialog before prompting. Success branches
                // leave it open because the flow continues into printing or settlement.
                case MESSAGE_PRINTER_FAILED:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        billPrintFail(msg.obj.toString());
                    } else {
                        billPrintFail("");
                    }
                    break;
                //后厨打印成功
                case MESSAGE_KITPRINTER_SUCCESS:
                    doKitPrint(true);
                    break;
                // 后厨打印失败
                case MESSAGE_KITPRINTER_FAILED: {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        kitBillPrintFail(false, msg.obj.toString());
                    } else {
                        kitBillPrintFail(false, "");
                    }
                    break;
                }
                // 总单打印失败
                case MESSAGE_TOTAL_KIT_BILL_FAILED:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        kitBillPrintFail(true, msg.obj.toString());
                    } else {
                        kitBillPrintFail(true, "");
                    }
                    break;
                // 总单打印成功
                case MESSAGE_TOTAL_KIT_BILL_SUCCESS:
                    // Settlement runs only after the total kitchen bill has printed.
                    billOperation();
                    break;
                // 界面检测到结账完毕
                case MESSAGE_BILL_OPERATION_SUCCESS:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    toSettleSuccess();
                    break;
                // 账单服务器同步失败
                case MESSAGE_BILL_OPERATION_FAILED:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // The toast says checkout succeeded but the order sync failed, so the user
                    // still moves to the success screen just as on success.
                    Toast.makeText(mContext, "结账成功，但同步订单异常", Toast.LENGTH_SHORT)
                            .show();
                    toSettleSuccess();
                    break;
                // 桌台处理
                case MESSAGE_BILL_TABLE_OPERATION: {
                    TablesInfo table = (TablesInfo) msg.obj;
                    showSelectDialog(table);
                    break;
                }
                // 结账
                case 1000:
                    // Checkout starts here. With printType 0 the bill is settled directly.
                    // Otherwise settlement waits for the print result: print success, then the
                    // kitchen print where it applies, then billOperation.
                    if (printType != 0) {
                        doBillPrint(); // 打印
                    } else {
                        billOperation(); // 结账
                    }
                    break;

                case 1001: {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMessageDialog("MSG_HTTPREQUEST_FAILED" + msg.obj.toString());
                }
                break;

                case 1002: {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }

                    // A failed check is retried by querying consumption by bill number again until
                    // CHECK_COUNT exceeds 3. Only then is the error shown and isCommitting cleared
                    // so the user can submit again. The count is not changed in this handler.
                    if (CHECK_COUNT > 3) {
                        String errMessage = getResources().getString(R.string.pospay_Message1020);
                        errMessage += "\r\n";
                        errMessage += msg.obj.toString();
                        isCommitting = false;
                        showMessageDialog(errMessage);

                    } else {
                        checkConsumeByBillNo(billInfo.BillNo);
                    }
                }
                break;
            }
            super.handleMessage(msg);

        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The wait dialog is dismissed for every message, before the switch, including codes
            // that are otherwise ignored.
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            Intent intent = new Intent(SettleAccountActivity.this,
                    SettleSuccessActivity.class);
            // The change amount travels to SettleSuccessActivity under the key "ChangeAmt".
            intent.putExtra("ChangeAmt", changeAmt);
            switch (msg.what) {
                case 8: {
                    startActivity(intent);
                    break;
                }
                // A failed return-dish log upload is only reported with a toast. Navigation to the
                // success screen still happens.
                case 1002: {
                    Toast.makeText(mContext, "提交退菜日志失败", Toast.LENGTH_SHORT)
                            .show();
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler synchronizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    boolean isSelectCleanTable = false;

    @SuppressLint("HandlerLeak")
    private Handler memberQueryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (msg.what) {
                // A successful recharge returns the recharge amount, bonus amount and payment code
                // to the caller and closes this screen.
                case 8: {
                    Toast.makeText(mContext, "充值成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();

                    intent.putExtra("rechargeMoney", rechargeMoney);
                    intent.putExtra("sendMoney", sendMoney);
                    // payment must already be set when code 8 arrives, or this line throws.
                    intent.putExtra("PaymentCode", payment.Code);
                    setResult(RESULT_OK, intent);
                    finish();

                    break;
                }

                case 1001:
                case 1002: {
                    // msg.obj may be null here. The catch keeps that from crashing the handler.
                    try {
                        ShowAlertMessage.showMessageDialog(mContext, msg.obj.toString());
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                    break;
                }

                default:
                    break;
            }

        }
    };

    private BillInfo memberBillInfo = new BillInfo();

    // 输入金额变化时刷新待付金额
    private TextWatcher moneyInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The remaining amount is total due minus already paid minus the current input,
            // clamped at zero. For example, with 100 due and 30 paid, an input of 50 shows 20, and
            // an input of 80 shows 0 rather than -10.
            double waitMoney;
            if (!TextUtils.isEmpty(et_money_input.getText().toString().trim())) {
                double inputMoney = Double.valueOf(et_money_input.getText().toString().trim());
                waitMoney = mTotalNeedPay - mTotalPaiedAmt - inputMoney;
            } else {
                waitMoney = mTotalNeedPay - mTotalPaiedAmt;
            }
            if (waitMoney < 0.0) {
                waitMoney = 0.0;
            }
            tv_money_wait_pay.setText(ExtFunc.CutLastZero(waitMoney));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_account);
        // getData runs before the views are set up, so bill, sale lines and member state are
        // already loaded.
        getData();
        initView();
        initData();
        clickListener();
        touchListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 读取传入的账单或会员信息
    private void getData() {
        // Without extras nothing is loaded, and type stays -1.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getInt("type");
            try {
                // Type 1 settles an existing bill loaded from the local database by bill number.
                // Any other type looks up a member instead.
                if (type == 1) {
                    String billNo = bundle.getString("BillNo");
                    billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
                    // isReturn later decides whether a kitchen print follows the bill print.
                    isReturn = billInfo.SaleWay == PosEnumSellWay.RETURN;
                    DbSQLite.querySaleFlowByBillNo(saleFlowList, billNo);
                    // A MemberId of 0 means the bill carries no member.
                    if (billInfo.MemberInfo.MemberId != 0L) {
                        assignMember(memberInfo, billInfo.MemberInfo);
                        hasMember = true;
                    } else {
                        hasMember = false;
                    }
                } else {
                    util = new SheetOperationUtil(mContext, memberQueryHandler);
                    memberId = bundle.getLong("memberId");
                    memberCode = bundle.getString("memberCode");
                    // The lookup result arrives on memberQueryHandler, not on this thread.
                    util.getMemberInfo(memberCode, "api/clientmember/memberget", memberInfo);
                }
            } catch (Exception e) {
                // Exceptions are only printed, so the screen still opens with whatever was loaded
                // before the failure.
                e.printStackTrace();
            }
        }
        // 赠送、买一送一、自动赠送及零价菜品的折扣价为0
        for (SaleFlow flow : saleFlowList) {
            if (flow.DiscountType.getValue() != PosEnumDiscountType.PosPresent.getValue()
                    && flow.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()
                    && flow.Price != 0.0 && flow.DiscountType != PosEnumDiscountType.PromotionsAutoPresent) {
                flow.DiscountPrice = flow.Price;
            } else {
                flow.DiscountPrice = 0.0;
            }
        }
    }

}
