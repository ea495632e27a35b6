/*
 * Runs the checkout screen: with type 1 it settles a stored bill, and with other values it tops up
 * a member's stored value. Payment tiles built from the local payment table send the cashier to
 * cash, bank card, value card, custom, WeChat Pay, Alipay or SissPay handling. Bill payments are
 * recorded by doPayMoneyWithPayWay as PayFlow rows in SQLite and in mListPayFlow, and top-ups are
 * sent by pay(). Once the paid total reaches the amount due, refreshAmtInfo calls commit, which
 * posts the bill as JSON on a worker thread. Worker threads report back by posting numbered
 * messages to the handlers, which drive receipt printing, kitchen printing, table clean-up and the
 * move to SettleSuccessActivity. A ZXing camera preview decodes customer payment codes, and
 * leaving a non-member bill after a value-card payment reverts the member pricing.
 */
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
import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.google.zxing.Result;
import com.taltetro.cloud.pos.dialog.InputPayMoneyDialog;
import com.taltetro.cloud.pos.dialog.RechargeMoneyDialog;
import com.taltetro.cloud.pos.entity.Member;
import com.taltetro.cloud.pos.util.DataObservable;
import com.taltetro.cloud.pos.dialog.BankCardPayDialog;
import com.taltetro.cloud.pos.dialog.CustomPayDialog;
import com.taltetro.cloud.pos.dialog.PasswordInputDialog;
import com.taltetro.cloud.pos.dialog.RechargeBankDialog;
import com.taltetro.cloud.pos.dialog.ValueCardPayDialog;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.util.HttpHelper;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.DialogInterface;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperType;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.pos.print.NewLandPrinter;
import com.taltetro.cloud.pos.print.Printer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import com.taltetro.cloud.pos.dialog.SelectDialog;
import android.view.Gravity;
import android.view.Window;
import com.taltetro.cloud.pos.dialog.BillDiscountDialog;
import java.io.IOException;
import java.lang.reflect.Field;
import com.taltetro.cloud.pos.entity.Promotion;
import java.util.HashMap;
import java.util.Map;
import android.graphics.Bitmap;
import java.text.ParseException;
import java.util.Date;
import java.util.Observable;

/**
 * 结账界面（可指定会员）
 *
 */
public class SettleAccountActivity extends BluetoothPrintActivity implements SurfaceHolder.Callback, View.OnClickListener,
        Observer {
    public static final int CHECK_BILL_TOTAL = 3;

    /**
     * Kept as a field so onDestroy can call setQueryThreadClose on the last WeChat Pay helper that
     * wxpay or wxQRCode created.
     */
    private WxUtil wxUtil;
    //水象识别工具类
    private SxPayUtil sxUtil;
    // 请求次数
    private int CHECK_COUNT = 1;
    // 所有支付记录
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

    /**
     * Amount due after small-change rounding, set by calculateNeedPayAmt and refreshMoney, and set
     * to the unrounded sum by updateSaleMoney. Every check on whether a payment is allowed, needs
     * change or completes the bill compares against this value.
     */
    public double mTotalNeedPay = 0.0;
    /**
     * Amount for the next scan or QR payment. It is taken from the amount dialogs, or from the
     * recharge amount in top-up mode, and handed to the WeChat Pay, Alipay and SissPay helpers.
     */
    public double mCurrentPay = 0.0;
    /**
     * Running total recorded by doPayMoneyWithPayWay, including any overpayment returned as
     * change. When it reaches mTotalNeedPay, refreshAmtInfo commits the bill, and the confirm
     * button treats the bill as fully paid.
     */
    public double mTotalPaiedAmt = 0.0;
    /**
     * Absolute sale total rounded to two places, before small-change rounding. When it differs
     * from mTotalNeedPay, the gap is written as a small-change PayFlow row once the bill is fully
     * paid.
     */
    public double mTotalSaleAmt = 0.0;
    //打印失败弹窗中选择重试时为 true
    boolean flag = false;
    /**
     * The activity itself; the anonymous handlers, dialogs and worker threads use it for toasts,
     * database helpers and HTTP calls.
     */
    private Context mContext = this;
    private ApplicationExt mAppctx = null;
    /**
     * Payment code of the selected tile, read from the tile's tag. initPaymentView and
     * handleDecode branch on it, and it is reset to the cash code whenever a payment way is
     * refused so the cash tile is highlighted instead.
     */
    private String mCurrentCategoryId = "";
    /**
     * Tile views in display order, so showItemsByCategoryId can repaint every tile and initData
     * can select the first one.
     */
    private ArrayList<RelativeLayout> relativeLayouts = new ArrayList<RelativeLayout>();
    /**
     * Line items of the bill being settled. getData fills it, changeData folds package detail rows
     * into their parents, and updateSaleMoney may add free or full-price rows or remove rows while
     * repricing.
     */
    private ArrayList<SaleFlow> saleFlowList = new ArrayList<SaleFlow>();
    /**
     * Member data handed to the value-card and password dialogs: copied from the bill in settle
     * mode, or passed to getMemberInfo in recharge mode.
     */
    private MemberInfo memberInfo = new MemberInfo();
    /**
     * True only when the loaded bill already carried a member. The exit paths and the
     * password-cancel path revert member pricing only when this is false, because the member was
     * then attached during checkout.
     */
    private boolean hasMember = false;
    /**
     * Screen mode from the intent: 1 settles a bill, 0 is member recharge; it stays -1 when the
     * intent has no extras.
     */
    private int type = -1;

    private LinearLayout ll_back; // 返回
    private RelativeLayout rl_sure; // 提交打印
    /**
     * Supplies AppName, PKV, tenant code and session key for every request body, and Encrypt for
     * the recharge amounts.
     */
    private CloudUtil mUtil;
    /**
     * Remaining amount after recorded payments. refreshMoney shows it without recomputing it. It
     * can go negative after an overpayment: 88 due and 100 paid leaves -12.
     */
    public double waitPayMoney; // 待支付
    /**
     * Created only in recharge mode; its member query reports through memberQueryHandler.
     */
    private SheetOperationUtil util;
    private WaitDialog waitDialog;
    /**
     * Bill loaded in getData; it stays null in recharge mode, which is why many payment paths test
     * it before use.
     */
    private BillInfo billInfo;
    /**
     * Sum of quantity times original price plus flavor and ingredient amounts, including package
     * detail extras; the shown discount is this minus the amount due.
     */
    private double allOriginalMoney;// 所有菜品原价
    private double discountMoney;
    /**
     * Tapping it opens the whole-bill discount flow in allBillDiscount; it is hidden in recharge
     * mode.
     */
    private TextView tv_all_bill_discount; // 整单折扣比例

    /**
     * Cash amount typed by the cashier. moneyInputWatcher derives the remaining figure from it,
     * and the card, custom and scan dialogs take it as a cash part that is recorded before their
     * own payment.
     */
    private EditText et_money_input;
    /**
     * Shows the remaining amount, and its text is also parsed back by hasWaitPayMoney and the
     * payment dialogs, so the text doubles as state.
     */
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

    //页面参数集合
    Intent intent;
    private String memberCode;
    /**
     * Sent in hex as HexMemberId by pay() when a top-up is submitted.
     */
    private long memberId;
    /**
     * Set by initPaymentView to 0 for WeChat Pay, 1 for Alipay and 2 for SissPay; showQRCode picks
     * the QR generator from it.
     */
    private int payType;
    /**
     * Shared Payment chosen by checkPayment or doRecharge. doCustomPay and pay() read it later, so
     * a checkPayment call made in between changes the payment they use.
     */
    private Payment payment;
    private RelativeLayout rl_sure_recharge;
    private RelativeLayout scanContainer;
    /**
     * The visible scan frame; initCrop maps its position inside scanContainer onto camera
     * coordinates.
     */
    private RelativeLayout scanCropView;
    LinearLayout layoutCategory;
    /**
     * Created anew on every onResume and closed in scanPause, so it is only valid between those
     * two calls.
     */
    private CameraManager cameraManager;
    /**
     * ZXing decode handler. It stays null until initCamera opens the camera and is cleared in
     * scanPause; the delayed restart in handleDecode checks it for null.
     */
    private CaptureActivityHandler handler;
    private BeepManager beepManager;
    /**
     * Change handed back to the customer, passed as ChangeAmt to SettleSuccessActivity.
     * doPayMoneyWithPayWay sets it, and refreshAmtInfo then rebuilds it from the PayFlow list.
     */
    private double changeAmt;
    private TextView tv_wechatpay_price;
    private TextView tv_alipay_price;
    private TextView tv_cashpay_price;
    private TextView tv_bankpay_price;
    private TextView tv_custompay_price;
    private TextView tv_valuecardpay_price;

    private TextView tv_sisspay_price;

    private AliUtil aliUtil;

    //水象扫码界面
    private LinearLayout ll_wechat;


    private TextView tvMyCode;
    private TextView tv_scan;

    //支付界面-二维码
    private LinearLayout ll_qrcode;

    //现金支付界面
    private LinearLayout ll_cash;
    /**
     * Shows the QR bitmap that update() receives from DataObservable.
     */
    private ImageView iv_qrcode;

    private CreateCodeTask mCreateCodeTask;
    /**
     * Shown together with the original total and the discount figure, and hidden with them when
     * there is no discount.
     */
    private View view_hide;
    private TextView tv_discount_value;
    private TextView tv_money_codepay;
    /**
     * Paused and resumed with the camera; handleDecode reports each decode to it.
     */
    private InactivityTimer inactivityTimer;

    private TextView tv_zfb;
    private TextView tv_wx;


    //结算界面根布局
    private FrameLayout activity_settle_account;

    private LinearLayout ll_pay_siss_wx;
    private LinearLayout ll_pay_siss_ali;

    private TextView tv_pay_siss_wx_price;

    private TextView tv_pay_siss_ali_price;




    // 充值、赠送输入框
    private EditText et_recharge_money;
    private EditText et_send_money;
    //会员充值界面
    private LinearLayout ll_member_recharge;
    // 充值金额
    private double rechargeMoney = 0.0;
    // 赠送金额
    private double sendMoney = 0.0;
    /**
     * Holds the WeChat and Alipay QR buttons used for SissPay; initScanView shows it only for
     * types 2.
     */
    private LinearLayout ll_sxpay_code;

    /**
     * 点击保存进行提交
     */
    private boolean isCommitting = false;
    //打印用的账单、菜品和支付数据
    private BillInfo mPrintBillInfo = new BillInfo();
    /**
     * Snapshot of the bill's lines taken in billCommitSuc so printing works on a fixed copy;
     * billOperation clears it once printing is over.
     */
    private ArrayList<SaleFlow> mPrintSaleFlow = new ArrayList<SaleFlow>();
    /**
     * Snapshot of the payments for the receipt; kitchen printing passes an empty list instead.
     */
    private ArrayList<PayFlow> mPrintPayFlow = new ArrayList<PayFlow>();

    /**
     * Camera preview surface; its holder callback is registered in initPreScan and removed in
     * scanPause.
     */
    private SurfaceView scanPreview = null;
    /**
     * Crop area in camera coordinates computed by initCrop and handed out by getCropRect.
     */
    private Rect mCropRect = null;
    /**
     * Tracks whether the preview surface exists, so onResume can open the camera at once or wait
     * for surfaceCreated.
     */
    private boolean isHasSurface = false;
    /**
     * 是否有整单折扣标记
     */
    private boolean hasBillDiscount = false;
    /**
     * True when the loaded bill is a return. After a successful receipt it routes the flow into
     * kitchen printing when KitBillPrinterType is nonzero, and toSettleSuccess then uploads a
     * returned-item log.
     */
    private boolean isReturn = false;
    /**
     * BillPrinterType parameter: 0 skips the receipt, 1 prints with no Bluetooth link, 2 and 800
     * print over Bluetooth and 900 uses NewLandPrinter. Any other nonzero value prints nothing and
     * ends in the print-failed dialog.
     */
    private int printType = 0;

    //交易单打印与结账处理
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {

        // Runs on the main thread and chains the steps after a commit. 1000 prints the receipt or
        // goes straight to billOperation; 101 continues to kitchen printing or billOperation; 103
        // prints the total kitchen slip; 106 goes to billOperation; 107 and 108 finish the
        // checkout. Failure codes open retry dialogs or show the error.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 打印成功
                case MESSAGE_PRINTER_SUCCESS: {
                    Toast.makeText(mContext, "打印成功", Toast.LENGTH_SHORT).show();
                    // KitBillPrinterType decides whether a return bill also gets kitchen slips;
                    // sale bills always go straight to billOperation here.
                    int kitBillType = Integer.parseInt(DbSQLite.GetSysParam("KitBillPrinterType", "0"));
                    if (isReturn && kitBillType != 0) {
                        // Prints the per-item kitchen slips first; their success (103) then prints
                        // the total slip, and that success (106) reaches billOperation.
                        doKitPrint(false);
                    } else {
                        billOperation();
                    }
                    break;
                }
                case MESSAGE_PRINTER_FAILED:
                    // The wait dialog is closed before the retry dialog opens, so the two are
                    // never shown together.
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        // msg.obj carries the error text collected by the printing thread; it may
                        // be null when an exception had no message.
                        billPrintFail(msg.obj.toString());
                    } else {
                        billPrintFail("");
                    }
                    break;
                //后厨打印成功
                case MESSAGE_KITPRINTER_SUCCESS:
                    // Kitchen slips done, so the total kitchen slip follows with isTotalKitBill
                    // set.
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
                    billOperation();
                    break;
                // 界面检测到结账完毕
                case MESSAGE_BILL_OPERATION_SUCCESS:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // Sync succeeded, so the screen moves to the success step, which may first
                    // upload a returned-item log.
                    toSettleSuccess();
                    break;
                // 账单服务器同步失败
                case MESSAGE_BILL_OPERATION_FAILED:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // The commit already reached the server; only the local clean-up or sync
                    // failed, so the cashier is told and checkout still completes.
                    Toast.makeText(mContext, "结账成功，但同步订单异常", Toast.LENGTH_SHORT)
                            .show();
                    toSettleSuccess();
                    break;
                // 桌台处理
                case MESSAGE_BILL_TABLE_OPERATION: {
                    // Posted by tableOperation with the table of this bill; the dialog asks
                    // whether to clean the table.
                    TablesInfo table = (TablesInfo) msg.obj;
                    showSelectDialog(table);
                    break;
                }
                // 结账
                case 1000:
                    // Posted by billCommitSuc once the server has the bill; printType 0 means no
                    // receipt, so the flow skips straight to billOperation.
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
                    // Clearing the commit guard lets the next full payment or confirm tap start a
                    // new commit.
                    isCommitting = false;
                    showMessageDialog("MSG_HTTPREQUEST_FAILED" + msg.obj.toString());
                }
                break;

                case 1002: {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }

                    // CHECK_COUNT is reset to 1 by each payment and raised by each query. Trace: a
                    // failed commit gives 1, so a check runs and count becomes 2; two more
                    // failures run checks at 2 and 3; at 4 the error shows. At most three checks
                    // run per payment.
                    if (CHECK_COUNT > 3) {
                        String errMessage = getResources().getString(R.string.pospay_Message1020);
                        errMessage += "\r\n";
                        errMessage += msg.obj.toString();
                        isCommitting = false;
                        showMessageDialog(errMessage);

                    } else {
                        // The commit threw, so ask the server whether the bill arrived anyway; a
                        // bill found there goes through billCommitSuc as if the commit had
                        // succeeded.
                        checkConsumeByBillNo(billInfo.BillNo);
                    }
                }
                break;
            }
            super.handleMessage(msg);

        }
    };

    /**
     * Receives the result of commitRefundData. Both 8 (log saved) and 1002 (log failed, with a
     * toast) open SettleSuccessActivity with the change amount, so a failed log never holds up the
     * checkout.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            Intent intent = new Intent(SettleAccountActivity.this,
                    SettleSuccessActivity.class);
            intent.putExtra("ChangeAmt", changeAmt);
            switch (msg.what) {
                case 8: {
                    startActivity(intent);
                    break;
                }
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

    /**
     * Passed to LocalServiceData.updateOrder; it takes no action on any message.
     */
    @SuppressLint("HandlerLeak")
    private Handler synchronizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Set by whichever of the clean-table dialog's sure, cancel or dismiss handlers runs first, so
     * the dismiss listener does not repeat the table work after a button press.
     */
    boolean isSelectCleanTable = false;

    /**
     * 会员信息查询返回
     */
    @SuppressLint("HandlerLeak")
    private Handler memberQueryHandler = new Handler() {
        // Receives results for recharge mode: the member query started in getData and the top-up
        // request in pay(). 8 returns the recharge, send amount and payment code to the caller and
        // closes the screen.
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (msg.what) {
                case 8: {
                    Toast.makeText(mContext, "充值成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();

                    intent.putExtra("rechargeMoney", rechargeMoney);
                    intent.putExtra("sendMoney", sendMoney);
                    intent.putExtra("PaymentCode", payment.Code);
                    setResult(RESULT_OK, intent);
                    finish();

                    break;
                }

                case 1001:
                case 1002: {
                    try {
                        // msg.obj may be null; the NullPointerException from toString is caught so
                        // the handler carries on.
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

    /**
     * Holds the member data that backUpMemberBill copies before clearMember wipes the bill's
     * member; updateSaleMoney checks each promotion against both the current bill and this copy to
     * see what changed.
     */
    private BillInfo memberBillInfo = new BillInfo();

    // 输入金额变化时刷新待付金额
    private TextWatcher moneyInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Remaining figure = due - already paid - typed cash, floored at 0. With 100 due and 30
        // paid, typing 50 shows 20, and typing 80 gives -10, which shows 0. An empty field shows
        // due - paid.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            double waitMoney;
            if (!TextUtils.isEmpty(et_money_input.getText().toString().trim())) {
                double inputMoney = ExtFunc.parseDouble(et_money_input.getText().toString().trim());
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

    /**
     * Order matters: getData must load type and billInfo before initView picks the panel and
     * initData builds tiles and totals, and listeners are attached last, once the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_account);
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
        // Reads the mode and either loads the bill with its lines and member, or starts the member
        // query for a top-up.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so a bundle without "type" falls into the
            // recharge branch below.
            type = bundle.getInt("type");
            try {
                if (type == 1) {
                    String billNo = bundle.getString("BillNo");
                    billInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
                    // Compared by identity, which works for enum constants.
                    isReturn = billInfo.SaleWay == PosEnumSellWay.RETURN;
                    DbSQLite.querySaleFlowByBillNo(saleFlowList, billNo);
                    // A MemberId of 0 means the bill has no member.
                    if (billInfo.MemberInfo.MemberId != 0L) {
                        assignMember(memberInfo, billInfo.MemberInfo);
                        hasMember = true;
                    } else {
                        hasMember = false;
                    }
                } else {
                    // Every type other than 1 is treated as recharge; the member query reports
                    // through memberQueryHandler.
                    util = new SheetOperationUtil(mContext, memberQueryHandler);
                    memberId = bundle.getLong("memberId");
                    memberCode = bundle.getString("memberCode");
                    util.getMemberInfo(memberCode, "api/clientmember/memberget", memberInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 赠送、买一送一、自动赠送及零价菜品的折扣价为0
        for (SaleFlow flow : saleFlowList) {
            // Free lines get a discount price of 0: presents, buy-one-get-one rows, automatic
            // presents and any zero-price line. Other lines start with their current price; for
            // example a line priced 18 gets DiscountPrice 18. allBillDiscount backs this value up
            // before the discount dialog changes it.
            if (flow.DiscountType.getValue() != PosEnumDiscountType.PosPresent.getValue()
                    && flow.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()
                    && flow.Price != 0.0 && flow.DiscountType != PosEnumDiscountType.PromotionsAutoPresent) {
                flow.DiscountPrice = flow.Price;
            } else {
                flow.DiscountPrice = 0.0;
            }
        }
    }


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
		// The application object supplies MaxChangeAmount and OperatorCode to the payment and
		// printing code later.
		mAppctx = (ApplicationExt) getApplicationContext();
		mUtil = new CloudUtil(mContext);
		// One wait dialog is shared by all background steps; each resets its message before
		// showing it.
		waitDialog = new WaitDialog(mContext);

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
			// Each tile is fixed at 120 x 55 dp converted to pixels; the 20 left margin applied
			// below is raw pixels.
			int width = ExtFunc.dip2px(mContext, intwidth);// 固定宽度
			int height = ExtFunc.dip2px(mContext, 55);// 固定高度
			int textSize = 16;// 类别字体

			layoutCategory.removeAllViews();
			// 加载支付列表
			ArrayList<Payment> paymentList = DbSQLite.queryPaymentList();
			int index = 0;// 位置序号
			// 获取会员设置
			String IsMemberSavingOpen = DbSQLite.GetSysParam("IsMemberSavingOpen", "N");
			for (Payment model : paymentList) {
				Log.d("PaymentList:--->", model.toString());

				// KoolPay, SmallChange, SXP_WX, SXP_ALI and Score never get a tile: small-change
				// rows are written automatically, and the SXP_ codes are only chosen from the
				// SissPay trade number. ValueCard is also hidden when saving is off or during
				// recharge.
				if (model.Code.equals(PosEnumPayWay.KoolPay.getValue())
						|| model.Code.equals(PosEnumPayWay.SmallChange.getValue()) || model.Code.equals("SXP_WX")
						|| model.Code.equals("SXP_ALI") || (model.Code.equals(PosEnumPayWay.ValueCard.getValue())
						&& (IsMemberSavingOpen.equalsIgnoreCase("N") || type == 0))
						|| model.Code.equals(PosEnumPayWay.Score.getValue())) {
					continue;
				}
				boolean isRetureMode = false;
				// Return bills cannot use SissPay, so its tile is dropped in that mode.
				if (type == 1 && billInfo != null && billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue())
					isRetureMode = true;
				if (model.Code.equals(PosEnumPayWay.SissPay.getValue())) {
					String SissPayCode = DbSQLite.GetSysParam("SissPayCode", "");
					// SissPay needs a configured SissPayCode; an empty or literal "null" value
					// hides the tile.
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

				// The payment code stored as the tag is what the click handler writes into
				// mCurrentCategoryId.
				rl_payment.setTag(model.Code);
				rl_payment.setBackgroundResource(R.drawable.info_bg);

				rl_payment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Selecting a tile runs the whole payment flow for that code at once, not
						// just the highlight.
						mCurrentCategoryId = v.getTag().toString();
						showItemsByCategoryId();
					}
				});
				layoutCategory.addView(view);
				relativeLayouts.add(rl_payment);
				index++;
			}
			// Selects the first visible tile so a payment way is active from the start; its
			// payment flow runs straight away.
			if (paymentList.size() > 0) {
				mCurrentCategoryId = relativeLayouts.get(0).getTag().toString();
				showItemsByCategoryId();
			}
			// Totals exist only for a bill; recharge mode has no billInfo to compute from.
			if (type == 1) {
				changeData();
				calculateNeedPayAmt();
			}
			// Registers this activity in the shared AtyContainer list; onDestroy removes it.
			AtyContainer.getInstance().addActivity(this);
			scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
			scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
			scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
			ImageView scanLine = (ImageView) findViewById(R.id.capture_scan_line);

			inactivityTimer = new InactivityTimer((Activity) mContext);
			beepManager = new BeepManager((Activity) mContext);

			// The scan line moves from the top of its parent to 80% of its height in 4 seconds and
			// restarts forever.
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation
					.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
					0.8f);
			animation.setDuration(4000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			scanLine.startAnimation(animation);
			try {
				// A missing or non-numeric BillPrinterType falls back to 0, meaning no receipt.
				printType = Integer.parseInt(DbSQLite.GetSysParam("BillPrinterType", "0"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				printType = 0;
			}
			// Only Bluetooth print modes need the link prepared up front.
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
		// initPaymentView runs first and may reset mCurrentCategoryId to the cash code, so the
		// loop then highlights the cash tile instead of the refused one.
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
		// Cash only swaps panels; the amount is typed and confirmed with the confirm button.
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
			// Bank card payments are refused for return bills, and the selection falls back to
			// cash.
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
					// With nothing left to pay the tap only shows a toast and opens no dialog.
					if (!hasWaitPayMoney())
						return;
					ll_cash.setVisibility(View.VISIBLE);
					ll_member_recharge.setVisibility(View.GONE);
				}
				// checkPayment also stores the Payment in the shared field; a missing bank-card
				// payment falls back to cash.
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
				// Value card cannot fund a top-up; only the message shows, and the selection
				// stays.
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
				// payType records the way so showQRCode can pick the right generator later.
				if (checkPayment(PosEnumPayWay.WxPay.getValue())) {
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
		// Returns false only when no payment with this code is stored; the result found is also
		// kept in the shared payment field for doCustomPay and pay().
		try {
			payment = DbSQLite.queryPaymentByCode(paymentCode);
			if (payment == null)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

    /**
     * 是否还有待付金额，待付金额为0时提示
     */
    private boolean hasWaitPayMoney() {
        // An empty remaining text counts as having something left to pay, so the dialogs still
        // open before totals are computed.
        boolean hasWait = false;
        String waitMoneyStr = tv_money_wait_pay.getText().toString().trim();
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

        // Recharge mode asks for the top-up and gift amounts, then opens the scan panel for that
        // amount.
        if (type == 0) {
            ll_cash.setVisibility(View.GONE);
            ll_wechat.setVisibility(View.GONE);
            ll_qrcode.setVisibility(View.GONE);
            ll_member_recharge.setVisibility(View.VISIBLE);
            // The dialog is sized from the root layout: 82% of its width and 34% of its height.
            int width = (int) (activity_settle_account.getWidth() * 0.82);
            int height = (int) (activity_settle_account.getHeight() * 0.34);
            RechargeMoneyDialog rechargeDialog = new RechargeMoneyDialog(mContext, width, height, types);
            rechargeDialog.show();
            rechargeDialog.rechargeListener = new RechargeMoneyDialog.RechargeListener() {
                @Override
                public void onRecharge(double realMoney, double send, int types) {
                    // The paid amount becomes the scan amount, and both figures are kept for the
                    // top-up request.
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
            // The remaining figure and any typed cash are passed to the dialog, which returns the
            // split.
            final double remainAmt = ExtFunc.parseDouble(tv_money_wait_pay.getText().toString());
            double cashMoney = 0;
            if (!TextUtils.isEmpty(et_money_input.getText().toString().trim())) {
                cashMoney = ExtFunc.parseDouble(et_money_input.getText().toString().trim());
            }
            int width = (int) (activity_settle_account.getWidth() * 0.76);
            int height = (int) (activity_settle_account.getHeight() * 0.28);

            InputPayMoneyDialog payDialog = new InputPayMoneyDialog(mContext, width, height, remainAmt, types, cashMoney);
            payDialog.show();
            payDialog.scanPayListener = new InputPayMoneyDialog.ScanPayListener() {
                @Override
                public void onSure(int types, double payMoney, double cashMoney) {
                    // The cash part is recorded first, so mTotalPaiedAmt already includes it when
                    // the scan payment arrives for its own amount only.
                    if (cashMoney > 0) {
                        doCashPay(cashMoney);// 先付款现金
                    }
                    mCurrentPay = payMoney;
                    initScanView(types);
                }
            };

        }
    }

    /**
     * Every clickable view routes into onClick; the amount field gets the watcher that keeps the
     * remaining figure current.
     */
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


    /**
     * Both confirm buttons share the application's touch listener.
     */
    private void touchListener() {
        rl_sure.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_sure_recharge.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * Copies a bill's Member record into the MemberInfo shape the dialogs use; both the member
     * category and the MemberInfo itself get the discount rate.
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
        memberInfo1.category.Name = member.CategoryName;
        memberInfo1.category.Scheme = member.Scheme;
        memberInfo1.category.DiscountRate = member.DiscountRate;
        memberInfo1.category.IsCountScore = member.IsCountScore;
        memberInfo1.DiscountRate = member.DiscountRate;
        memberInfo1.RemainAmt = member.remainValue;
        memberInfo1.isSaving = member.isSaving;

        memberInfo1.hasPwd = member.hasPwd;
    }


    /**
     * Rows with packageType "1" get their detail rows from DbSQLite by flag, and rows with
     * packageType "2" are removed so details appear only under their package. Example: rows [pkg,
     * detail, detail, item] become [pkg, item]; each removal steps i and size back so the next row
     * is not skipped.
     */
    private void changeData() {
        // 将套餐明细从bill表中挑出来,并添加到套餐下
        // 将套餐明细,套餐从list中拿出来,并添加到套餐下

        int size = saleFlowList.size();
        for (int i = 0; i < size; i++) {
            if ("1".equals(saleFlowList.get(i).packageType)) {
                ArrayList<SaleFlow> packageList = new ArrayList<>();
                try {
                    DbSQLite.getPackageList(packageList, saleFlowList.get(i).flag, 2);
                    if (saleFlowList.get(i).PackageDetails == null) {
                        saleFlowList.get(i).PackageDetails = new ArrayList<>();
                    }
                    saleFlowList.get(i).PackageDetails.addAll(packageList);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if ("2".equals(saleFlowList.get(i).packageType)) {
                // Removing shifts the later rows left, so i and size are both decreased.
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
        // Recomputes both totals from billInfo.SaleMoney and resets the remaining amount to due
        // minus paid.
        discountMoney = 0.0;
        // 按四舍五入计算金额
        mTotalNeedPay = 0;
        mTotalSaleAmt = billInfo.SaleMoney;
        // Returns carry negative amounts, so the absolute value is used here; the sign is put back
        // in commitToServer and on PayFlow rows.
        mTotalSaleAmt = Math.abs(ExtFunc.round(mTotalSaleAmt, 2));
        // ExtFunc.smallChangeRound applies the small-change rule for this sale way; the difference
        // from mTotalSaleAmt becomes a small-change row once the bill is fully paid.
        mTotalNeedPay = ExtFunc.smallChangeRound(billInfo.SaleWay, mTotalSaleAmt);
        waitPayMoney = mTotalNeedPay - mTotalPaiedAmt;

        tv_money_should_pay.setText(ExtFunc.CutLastZero(mTotalNeedPay));
        tv_money_wait_pay.setText(ExtFunc.CutLastZero(waitPayMoney));
        // Puts the cursor at the end of the amount text.
        if (et_money_input.getText() != null) {
            et_money_input.setSelection(et_money_input.getText().toString().trim().length());
        }
        allOriginalMoney = 0.0;
        for (SaleFlow sale : saleFlowList) {
            // Example: 2 x 30 with 2 of flavor extra and 1 x 20 give 60 + 2 + 20 = 82. If 75 is
            // due, the discount shown is 7 and the original 82 appears beside it.
            allOriginalMoney += sale.Qty * sale.OriginalPrice + sale.FlavorAddAmount + sale.IngredientAmount;
            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                for (SaleFlow flow : sale.PackageDetails) {
                    allOriginalMoney += flow.IngredientAmount + flow.FlavorAddAmount;
                }
            }
        }
        // Only sales show a discount; returns leave discountMoney at 0 so the figure stays hidden.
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
     * 重新计算并刷新金额显示，待付金额不重新计算
     */
    public void refreshMoney() {
        // Same totals and discount display as calculateNeedPayAmt, but the remaining amount keeps
        // the current waitPayMoney instead of being recomputed.
        discountMoney = 0.0;
        // 按四舍五入计算金额
        mTotalNeedPay = 0;
        mTotalSaleAmt = billInfo.SaleMoney;
        mTotalSaleAmt = Math.abs(ExtFunc.round(mTotalSaleAmt, 2));
        mTotalNeedPay = ExtFunc.smallChangeRound(billInfo.SaleWay, mTotalSaleAmt);

        tv_money_should_pay.setText(ExtFunc.CutLastZero(mTotalNeedPay));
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

        // Subscribes to DataObservable so update() can show the QR bitmap; onStop and onDestroy
        // remove the subscription.
        DataObservable.getInstance().addObserver(this);
        ((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ll_cash.setVisibility(View.GONE);
        ll_member_recharge.setVisibility(View.GONE);
        ll_qrcode.setVisibility(View.GONE);
        ll_wechat.setVisibility(View.VISIBLE);
        // Types 2 is SissPay, which offers the WeChat and Alipay QR buttons instead of the single
        // QR button.
        if (types == 2) {
            ll_sxpay_code.setVisibility(View.VISIBLE);
            tvMyCode.setVisibility(View.GONE);
        } else {
            ll_sxpay_code.setVisibility(View.GONE);
            tvMyCode.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Called by the decode handler with a scanned code. The code is used only while the scan panel
     * is visible, and it is sent to the helper for the selected payment way.
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        inactivityTimer.onActivity();
        // Decodes that arrive while the scan panel is hidden are ignored, so a stray scan cannot
        // start a payment.
        if (ll_wechat.getVisibility() != View.GONE) {
            beepManager.playBeepSoundAndVibrate();
            if (ll_wechat.getVisibility() == View.GONE) {
                handler.continuScan();
            } else {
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
                            // Waits 3 seconds before resuming scanning, so the same code is not
                            // decoded again while its payment is in progress.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // handler may have been cleared by onPause during the wait.
                        if (handler != null) {
                            handler.continuScan();
                        }

                    }
                }.start();
            }
        }
    }

    /**
     * Charges the scanned WeChat Pay code for mCurrentPay; the listener records the payment or, in
     * recharge mode, submits the top-up with the trade number.
     */
    private void wxpay(String code) {
        Log.d("SettleAccountActivity", "-----wxpay-------");
        wxUtil = new WxUtil(mContext);
        // The final argument is 0 here and 1 in wxQRCode, where the customer scans the screen
        // instead.
        wxUtil.pay(code, mCurrentPay, "", 0);
        wxUtil.mSureListener = new WxUtil.OnSureListener() {
            @Override
            public void onSure(double payAmt, String tradeNo) {
                try {
                    // In recharge mode the trade number is sent with the top-up instead of
                    // becoming a bill payment.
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


    /**
     * Same flow as wxpay for Alipay; the listener is attached before the call.
     */
    private void aliPay(final String code) {

        try {
            aliUtil = new AliUtil(mContext);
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

            // getCurrentTime supplies a millisecond timestamp string with the milliseconds
            // dropped.
            aliUtil.pay(code, mCurrentPay, getCurrentTime(), "", PosEnumSellWay.SALE, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Charges the scanned SissPay code; the line items are passed along with the amount.
     */
    private void sxPay(final String code) {

        sxUtil = new SxPayUtil(mContext);
        sxUtil.pay(code, mCurrentPay, saleFlowList, 0);
        sxUtil.mSureListener = new SxPayUtil.OnSureListener() {
            @Override
            public void onSure(double payamt, String tradeNo) {
                try {
                    DbSQLite.queryPaymentByCode(PosEnumPayWay.SissPay.getValue());
                    Payment paymentAlipay = DbSQLite.queryPaymentByCode("SXP_ALI");
                    Payment paymentWX = DbSQLite.queryPaymentByCode("SXP_WX");
                    if (type == 0) {
                        pay(tradeNo);

                    } else {
                        // A trade number starting with "1" is booked under SXP_ALI, any other
                        // under SXP_WX, so refreshAmtInfo totals them separately.
                        if (tradeNo.startsWith("1")) {// 支付宝
                            doPayMoneyWithPayWay(paymentAlipay, payamt, tradeNo, "", 0);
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

    /**
     * Used when the confirm button is pressed on a bill with nothing due. It writes a zero-amount
     * cash row and, if rounding made the due amount differ from the sale total, a small-change row
     * for the gap. Example: if smallChangeRound returns 0 for a 0.40 sale, the rows are cash 0 and
     * small change 0.40.
     */
    private void makeFreePayFlow()    {
        try {
            // 现金
            Payment payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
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
            // Row numbers continue after the rows already in mListPayFlow.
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
            // A gap between the sale total and the amount due is booked as small change; without a
            // SmallChange payment no row is written and a toast shows.
            if (mTotalNeedPay != mTotalSaleAmt)    {
                // 2. 零头 = 销售总额 - 应付总额
                Payment paymentOdd = DbSQLite
                        .queryPaymentByCode(PosEnumPayWay.SmallChange.getValue());
                if (paymentOdd == null) {
                    Toast.makeText(mContext,
                            getResources().getString(R.string.pospay_Message1004), Toast.LENGTH_SHORT).show();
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

            // Each row is saved to the database before it is added to the in-memory list.
            try {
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

    /**
     * Records a cash payment. When no cash payment is stored locally, a built-in cash Payment with
     * code "CAS" and rate 1.0 is used instead.
     */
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
            doPayMoneyWithPayWay(payment,cashPayValue, "", "", 0L);
        }catch (Exception ex)    {
            ex.printStackTrace();
        }
    }

	/**
	 * 银行卡支付
	 */
	private void doBankCardPay(){
		// Sized from the root layout; recharge uses the top-up bank dialog, which submits through
		// pay() with the card number.
		int width = (int) (activity_settle_account.getWidth()*0.84);
		final int height = (int) (activity_settle_account.getHeight()*0.32);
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
			// A non-numeric entry such as "." counts as 0.
			if(!TextUtils.isEmpty(et_money_input.getText().toString().trim())){
				cashMoney = ExtFunc.parseDouble(et_money_input.getText().toString().trim());
			}
			// The dialog gets this activity, the remaining amount and any typed cash; it can call
			// back into this activity's public methods.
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
		// Checked again here, because the tile can also be reached while the parameter is off.
		if (MemberSaving.equals("N")){
			ShowAlertMessage.showMessageDialog(mContext,mContext.getResources().getString(R.string.norecharge));
		}else{
			int width = (int) (activity_settle_account.getWidth()*0.82);
			double cashMoney = 0;
			if(!TextUtils.isEmpty(et_money_input.getText().toString().trim())){
				cashMoney = ExtFunc.parseDouble(et_money_input.getText().toString().trim());
			}
			// The dialog receives the live memberInfo, line items, bill and payment list, so it
			// can change pricing and payments directly.
			ValueCardPayDialog dialog = new ValueCardPayDialog(this,mContext,width,ExtFunc.parseDouble(tv_money_wait_pay.getText().toString()),memberInfo,saleFlowList,billInfo,mListPayFlow,cashMoney);
			dialog.show();

		}
	}

	/**
	 * Opens the member password dialog for a value-card payment. If the cashier cancels on a bill
	 * that had no member and no value-card payment yet, the member attached for this payment is
	 * removed and prices go back to non-member rules.
	 */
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
				if (!hasValueCardPay && !hasMember){
					if (waitDialog != null){
						waitDialog.putMessage("正在更新订单信息...");
						if (!waitDialog.isShowing()){
							waitDialog.show();
						}
					}
					// Order matters: the member is backed up before clearMember wipes it, because
					// updateSaleMoney compares promotions against that copy; calculateNeedPayAmt
					// then refreshes the totals on screen.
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


	/**
	 * Opens the custom payment dialog for the Payment chosen by checkPayment; in recharge mode its
	 * customRecharge callback submits a top-up instead.
	 */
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
		// Records one payment. It converts the amount by the currency rate, rejects overpayment on
		// returns or beyond MaxChangeAmount, and writes the payment row plus small-change and
		// change rows when they apply. The rows go to SQLite and mListPayFlow, then the totals are
		// updated, and refreshAmtInfo commits once the bill is fully paid.
		Log.i("支付---->",payment.toString() + "\n===payamt: "+payamt+
                "\n===payVoucherNo: "+payVoucherNo+
                "\n===orderNo:"+orderNo+
                "\n===needScore:"+needScore);
		// Each new payment resets the post-commit check counter used by the 1002 handling.
		CHECK_COUNT = 1;
        try {
            PayFlow pay, chg = null, rnd = null;
            int rowNo = mListPayFlow.size();
            // Already fully paid: a positive amount is refused, while a zero amount (the confirm
            // button's doCashPay(0)) just runs refreshAmtInfo, which commits.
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
                // The cash payment must exist because any change row is booked as cash.
                Payment paymentCash = DbSQLite
                        .queryPaymentByCode(PosEnumPayWay.Cash.getValue());
                if (paymentCash == null) {
                    Toast.makeText(mContext,
                            getResources().getString(R.string.pospay_Message1003), Toast.LENGTH_SHORT).show();
                } else {
                    // Converted to the local currency and rounded: 10 units at rate 6.5 count as
                    // 65.
                    double payCoinAmt = ExtFunc.round(payment.CurrencyRate * payamt, 2);
                    if ((mTotalPaiedAmt + payCoinAmt) > mTotalNeedPay) {
                        // 允许找零：支付总金额 - 预支付总额  > 最大允许找零值
                        if (billInfo!=null && billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                            // 退货
                            Toast.makeText(mContext,
                                    getResources().getString(R.string.pospay_Message1021), Toast.LENGTH_SHORT).show();
                            // Returns may not be overpaid, so nothing is recorded.
                            return;
                        }
                        // Example: with MaxChangeAmount 50, 88 due and 0 paid, paying 150 gives 62
                        // change, which is refused; paying 100 gives 12 and is accepted.
                        if ((mTotalPaiedAmt + payCoinAmt - mTotalNeedPay) > mAppctx.MaxChangeAmount) {
                            String fmt = getResources().getString(
                                    R.string.pospay_Message1006);
                            String msg = String.format(fmt,
                                    mAppctx.MaxChangeAmount);
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Trace with 88 due, 50 paid and 50 cash: changeAmt starts at 50, payCoinAmt
                    // becomes 38 (the part still owed) and changeAmt becomes 12. totalPaidAmt is
                    // then 50 + 38 + 12 = 100.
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
                    // Includes the change, so an overpaid bill ends with totalPaidAmt above the
                    // amount due, which triggers the change row below.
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
                    // Card or voucher number from the caller; scan payments pass the trade number
                    // here.
                    pay.PayCardNo = payVoucherNo;  //储值卡号
                    pay.payOrderNo = orderNo;       //第三方支付订单号

                    if (billInfo!=null){
                        pay.billNo = billInfo.BillNo;
                    }
                    pay.dataFlag = 1;
                    // A score payment is booked against the bill's member code with the score
                    // used.
                    if (needScore!=0){
                        pay.PayCardNo = billInfo.MemberInfo.MemberCode;
                        pay.payScore = (int) needScore;
                    }
                    //退货
                    if (billInfo !=null && billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                        // The payment row keeps the amount as entered, negated for returns; change
                        // is booked in its own row.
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
                        if (paymentOdd == null) {
                            Toast.makeText(mContext,
                                    getResources().getString(R.string.pospay_Message1004), Toast.LENGTH_SHORT).show();
                            // Leaves without recording even the payment row when no SmallChange
                            // payment is stored.
                            return;
                        }
                        // Small change = sale total - amount due. Example: 88.50 sold and 88 due
                        // gives a row of 0.50, negated for returns.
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

                    // The change row is booked as cash with a negative amount: 88 - 100 gives -12.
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
                        chg.PayAmt = ExtFunc.round(mTotalNeedPay
                                - totalPaidAmt, 2);
                        chg.ChgAmount = 0.0;
                    }

                    try {
                        // All rows are saved before any is added to the list; a database error
                        // shows the message and leaves the totals unchanged.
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
                    // In the trace above the paid total becomes 100 and waitPayMoney -12.
                    mTotalPaiedAmt = totalPaidAmt;
                    waitPayMoney = mTotalNeedPay - mTotalPaiedAmt;
                    // Clearing the field fires moneyInputWatcher, which redraws the remaining
                    // figure.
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

    /**
     * Redraws the remaining amount and the per-way payment totals from mListPayFlow. Unless
     * onLoaded is true, it commits the bill once the paid total covers the amount due; otherwise
     * it goes back to the cash panel.
     */
    private synchronized void refreshAmtInfo(boolean onLoaded)
    {
        try {
            double numRemainAmt = 0;

            // The remaining figure never shows a negative value; an overpaid bill shows 0.
            if (mTotalNeedPay > mTotalPaiedAmt) {
                numRemainAmt = mTotalNeedPay - mTotalPaiedAmt;
            }

            tv_money_wait_pay.setText(ExtFunc.CutLastZero(numRemainAmt));
            changeAmt = 0;
            // changeAmt is taken from the first row with a nonzero ChgAmount or flagged as small
            // change, converted by its rate; with neither it stays 0.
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
            // Rows with zero ChgAmount that are not flagged as small change are summed by
            // PaymentCode; any code not listed counts as a custom payment.
            for (PayFlow m : mListPayFlow) {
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
            // Return bills store negative amounts, so absolute values are shown.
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
                // Not yet paid, so the cash panel returns and the scan panel closes.
                ll_cash.setVisibility(View.VISIBLE);
                ll_wechat.setVisibility(View.GONE);
            }
        }catch(Exception e) {
            e.printStackTrace();
            showMessageDialog(e.toString());
        }
    }

    //提交结账到服务器
    private void commit() {
        // Only one commit may run; a second full-payment refresh or a double tap would otherwise
        // post the bill twice. The flag is cleared only by the 1001 handling and by 1002 after the
        // checks run out.
        if (isCommitting) {return;}
        isCommitting = true;
        waitDialog.putMessage(getResources().getString(R.string.tip_wait));
        waitDialog.show();

        // The network call runs off the main thread; any exception is posted as 1002, which starts
        // the server-side bill check.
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
     * Builds the bill JSON with its line items and payments plus the signed request header, and
     * posts it to api/clientbill/commit. A response leads to billCommitSuc with the server's
     * OperDate.
     */
    private void commitToServer() throws Exception {
        try {
            //先构造主单信息JSON对象
            JSONObject param = new JSONObject();
            JSONObject bill = new JSONObject();
            JSONArray saleArray = new JSONArray();
            JSONArray paidArray = new JSONArray();

            // Ids are sent in hexadecimal (HexId, HexMemberId, HexSourceBillId) as strings.
            bill.put("BillNo", billInfo.BillNo);
            bill.put("ClientCode", DbSQLite.GetSysParam("ClientCode", ""));
            //销售方式
            bill.put("SaleWay", billInfo.SaleWay.getValue());
            // mTotalSaleAmt is absolute, so returns are sent as a negative sale amount.
            if (billInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                bill.put("SaleMoney", mTotalSaleAmt * -1);
            } else {
                bill.put("SaleMoney", mTotalSaleAmt);
            }
            // Member fields are sent only when the bill has a member.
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

            // Ids of 0 or less are left out instead of being sent as "0".
            if (billInfo.Id > 0) {
                bill.put("HexId", Long.toHexString(billInfo.Id));
            }
            if (billInfo.SourceBillId > 0) {
                bill.put("HexSourceBillId", Long.toHexString(billInfo.SourceBillId));
            }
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
                // One JSON object per line item; the package detail rows folded in by changeData
                // are added by setSaleFlowJson.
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

                // Flavors come from two places: the stored id list resolved by FlavorsUtils, and
                // the JSON array kept in FlavorTemp. Both feed one FlavorList.
                JSONArray flavorsArray = new JSONArray();
                // An empty or literal "null" id list adds no flavors.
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

                // A malformed FlavorTemp is caught and logged, and the flavors from the id list
                // are still sent.
                if (!TextUtils.isEmpty(item.FlavorTemp) && !"null".equals(item.FlavorTemp)) {

                    try {
                        JSONArray jsonArray = new JSONArray(item.FlavorTemp);
                        int length = jsonArray.length();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                if (jsonObject != null) {
                                    String name = jsonObject.optString("Name");
                                    double price = jsonObject.optDouble("Price");
                                    double originalPrice = jsonObject.optDouble("OriginalPrice");
                                    JSONObject f = new JSONObject();
                                    // The id is read with optInt, so a missing Id becomes 0 and is
                                    // sent as "0".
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
                // FlavorList is set after setSaleFlowJson, so it always holds the merged flavors.
                sale.put("FlavorList", flavorsArray);
                // Entries are written at explicit positions counted by index.
                saleArray.put(index, sale);
                index++;
            }
            bill.put("SaleFlows", saleArray);

            // The same counter is reused for the payment array.
            index = 0;
            //存放付款记录
            for (PayFlow model : this.mListPayFlow) {
                // Every row is sent except small-change rows with a zero amount.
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
                    // A row with a nonzero ChgAmount is sent net of that change.
                    if (model.ChgAmount != 0.0) {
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
            // The signing fields come from CloudUtil, as in every other request here.
            param.put("PKV", mUtil.PKV());
            param.put("TenantCode", mUtil.RequestTenantCode());
            param.put("SessionKey", mUtil.RequestSessionKey());
            param.put("Bill", bill);

            //发送请求
            JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,
                    "api/clientbill/commit", param, myMessageHandler, 1);
            // With a null response nothing is posted from here; myMessageHandler is handed to
            // HttpHelper.RequestWithReturn as well.
            if (jsonResponse != null) {
                //接收服务端返回的时间
                billCommitSuc(jsonResponse.getString("OperDate"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so the commit thread posts 1002 with the message.
            throw new Exception(e.getMessage());
        }
    }
    //主单提交成功，保存打印数据并通知
    private void billCommitSuc(String OperDate) {

        // Runs on a worker thread. It copies the bill header, lines and payments into the print
        // snapshot, then posts 1000 so the main thread starts printing or skips to billOperation.
        mPrintBillInfo.OperDate = OperDate;

        mPrintSaleFlow.clear();
        mPrintPayFlow.clear();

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
        // 1000 is handled by myMessageHandler: receipt print when printType is nonzero, otherwise
        // billOperation.
        msg.what = 1000;
        myMessageHandler.sendMessage(msg);
    }
    /**
     * Adds the PackageItemId and a PackageDetails array to a line item. A package line with
     * details gets ItemType "1" and one entry per detail, with price and amount 0, the name
     * prefixed "[套]" and ItemSaleType 2. Any other line gets an empty array.
     */
    private void setSaleFlowJson(SaleFlow saleFlow, JSONObject jsonItems) throws JSONException {
        //如果传过来的PackageDetails字段不为空，说明是套餐
        JSONArray saleFlowArray = new JSONArray();
        if (saleFlow.PackageDetails != null && saleFlow.PackageDetails.size() > 0) {
            // Set as the string "1", replacing the number written earlier for the same line.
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
                // Details are priced at 0, so only their flavor and ingredient amounts reach the
                // server.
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
        // Always written, so the server receives both keys even for plain items.
        jsonItems.put("PackageItemId", saleFlow.PackageSaleFlowId);
        jsonItems.put("PackageDetails", saleFlowArray);
    }


	/**
	 * Prints the customer receipt from the snapshot on a worker thread and posts 101 on success or
	 * 102 with the error text, which myMessageHandler turns into the next step or a retry dialog.
	 */
	private void doBillPrint() {
		Printer prn = new Printer(mContext, false);
		if (waitDialog != null) {
			waitDialog.putMessage("正在打印小票，请稍候...");
			waitDialog.show();
		}

		Thread billPrintThread = new Thread() {
			@Override
			public void run() {

				Message msg = myMessageHandler.obtainMessage();
				try {
					boolean printReturn = false;
					StringBuilder errMessage = new StringBuilder();

					// The receipt is printed as a settlement receipt, not an advance-payment one.
					mPrintBillInfo.IsPrintAdvancePayBill = "N";//预收键打印

					if (printType == 2 || printType == 800) {
						printReturn = false;
						// Starts a connection when no Bluetooth link exists yet; the loop below
						// waits for it.
						if (blueComm == null || blueComm.getState() == BluetoothCommunication.STATE_NONE) {//未连接时先预连接一下
							connectBluetoothPrinterHandler();
						}
						// Polls 50 times at 100 ms, so it waits at most about 5 seconds for a
						// connected state.
						for (int i = 0; i < 50; i++) {//最多等待5秒，直到蓝牙连接成功
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (blueComm != null && blueComm.getState() == BluetoothCommunication.STATE_CONNECTED) {
								break;
							}
						}
						// Still not connected after the wait, so the receipt fails with a
						// Bluetooth message.
						if (blueComm != null && blueComm.getState() != BluetoothCommunication.STATE_CONNECTED) {
							msg.what = 102;
							msg.obj = "连接蓝牙打印机失败";
							myMessageHandler.sendMessage(msg);
							return;
						}

						// The receipt shows the operator currently signed in.
						mPrintBillInfo.OperatorCode = mAppctx.OperatorCode;
						printReturn = prn.printBill(mContext, blueComm, mPrintBillInfo.SaleMoney, false, false,
								mPrintBillInfo, mPrintSaleFlow, mPrintPayFlow, errMessage, false, false, false, myMessageHandler);
					} else if (printType == 1) {
						printReturn = prn.printBill(mContext, null, mPrintBillInfo.SaleMoney, false, false,
								mPrintBillInfo, mPrintSaleFlow, mPrintPayFlow, errMessage, false, false, false, myMessageHandler);
					} else if (printType == 900) {
						printReturn = NewLandPrint(errMessage);//新大陆打印小票
					}


					// A fresh message is taken here, because the one obtained at the start may
					// already have been sent.
					if (printReturn == false) {
						msg = myMessageHandler.obtainMessage();
						msg.what = 102;
						msg.obj = errMessage.toString();
						myMessageHandler.sendMessage(msg);
					} else {//打印成功
						msg = myMessageHandler.obtainMessage();
						msg.what = 101;
						msg.obj = "打印成功";
						myMessageHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg = myMessageHandler.obtainMessage();
					msg.what = 102;
					msg.obj = e.getMessage();
					myMessageHandler.sendMessage(msg);
				}

			}
		};
		billPrintThread.start();
	}




	/**
	 * Offers to retry a failed receipt. A retry prints again, and any dismissal without retry
	 * moves on to billOperation, since the bill is already committed.
	 */
	private void billPrintFail(String msg) {


		int width = (int) (activity_settle_account.getWidth() * 0.76);
		int height = (int) (activity_settle_account.getHeight() * 0.26);
		// flag records whether retry was chosen, so the dismiss listener knows whether to
		// continue.
		flag = false;
		if (!TextUtils.isEmpty(msg)) {
			msg = msg + "\n";
		} else {
			msg = "";
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height,
				R.style.BottomDialog, "结算成功，但小票打印失败\n" + msg + "是否重试打印？");

		confirmDialog.show();

		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				// Retry chosen, so the dismiss listener will not also start billOperation.
				flag = true;
				doBillPrint();
			}
		};

		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// No retry, so checkout continues without a receipt.
				if (!flag) {
					flag = false;
					billOperation();
				}
			}
		});

	}

	/**
	 * Prints kitchen slips from the snapshot on a worker thread; isTotalKitBill picks the total
	 * slip or the per-item slips and the message codes reported: 106/105 for the total, 103/104
	 * for the items.
	 */
	private void doKitPrint(final boolean isTotalKitBill) {
		if (waitDialog != null) {
			if (isTotalKitBill) {
				waitDialog.putMessage("正在打印厨打总单，请稍候...");
			} else {
				waitDialog.putMessage("正在打印厨打单，请稍候...");
			}
			waitDialog.show();
		}

		final Printer prn = new Printer(mContext, true);
		Thread kitPrintThread = new Thread() {
			@Override
			public void run() {

				try {
					boolean printReturn = false;
					// Kitchen slips carry no payments, so an empty list is passed.
					ArrayList<PayFlow> theArrayPayFlow = new ArrayList<PayFlow>();
					StringBuilder errMessage = new StringBuilder();
					Message msg = null;
					printReturn = prn.printBill(mContext, null, mPrintBillInfo.SaleMoney, false, false,
							mPrintBillInfo, mPrintSaleFlow, theArrayPayFlow, errMessage, true, isTotalKitBill, false, myMessageHandler);
					if (printReturn == false) {
						msg = myMessageHandler.obtainMessage();
						if (isTotalKitBill) {
							msg.what = 105;
						} else {
							msg.what = 104;
						}
						msg.obj = errMessage.toString();
						myMessageHandler.sendMessage(msg);
					} else {// 打印成功
						msg = myMessageHandler.obtainMessage();
						if (isTotalKitBill) {
							msg.what = 106;
						} else {
							msg.what = 103;
						}
						msg.obj = "打印成功";
						myMessageHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = myMessageHandler.obtainMessage();
					// Exceptions are reported with the failure code of the slip being printed.
					msg.what = isTotalKitBill ? 105 : 104;
					msg.obj = e.getMessage();
					myMessageHandler.sendMessage(msg);
				}

			}
		};
		kitPrintThread.start();
	}


	/**
	 * Same retry-or-continue dialog as billPrintFail, retrying the kitchen slip of the same kind.
	 */
	private void kitBillPrintFail(final boolean isTotalKitBill, String msg) {
		int width = (int) (activity_settle_account.getWidth() * 0.76);
		int height = (int) (activity_settle_account.getHeight() * 0.26);
		flag = false;
		if (!TextUtils.isEmpty(msg)) {
			msg = msg + "\n";
		} else {
			msg = "";
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height,
				R.style.BottomDialog, "结算成功，但厨打单打印失败\n" + msg + "是否重试打印？");

		confirmDialog.show();

		confirmDialog.sureListener = new ConfirmDialog.SureListener() {
			@Override
			public void sure() {
				flag = true;
				doKitPrint(isTotalKitBill);
			}
		};

		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!flag) {
					flag = false;
					billOperation();
				}
			}
		});
	}

	/**
	 * Prints the receipt on the NewLandPrinter. It returns false with the reason in errMessage
	 * when init fails, the status reports paper out or printing throws.
	 */
	private boolean NewLandPrint(StringBuilder errMessage) {
		boolean result = false;
		NewLandPrinter print = new NewLandPrinter(mContext);
		try {
			print.myInitPrint();
		} catch (Exception e) {
			errMessage.append(e.getMessage());
			return result;
		}
		// The status text is searched for the paper-out marker before printing starts.
		if (print.getStatus().contains("缺纸")) {
			errMessage.append("打印机缺纸");
		} else {
			try {
				print.printBill(mPrintBillInfo, mPrintSaleFlow, mPrintPayFlow);//结算
				result = true;
			} catch (Exception e) {
				errMessage.append(e.getMessage());
			}
		}

		return result;
	}


	/**
	 * Finishes the committed bill on a worker thread: table bills go through tableOperation, other
	 * bills are deleted from the suspended list and synced, then 107 or 108 is posted.
	 */
	private void billOperation() {

		if (waitDialog != null) {
			waitDialog.putMessage("正在处理订单信息，请稍候...");
			waitDialog.show();
		}

		Thread billThread = new Thread() {
			@Override
			public void run() {
				// Printing is over, so the snapshots are released.
				mPrintSaleFlow.clear();
				mPrintPayFlow.clear();

				// Only table bills with a real card number go through the table steps.
				if (!TextUtils.isEmpty(billInfo.CardNo) && !"null".equals(billInfo.CardNo)
						&& billInfo.billType.getValue() == PosEnumBillType.TABLE.getValue()) {
					tableOperation();
				} else {
					try {
						// The settled bill no longer belongs among the suspended bills.
						DbSQLite.deleteSuspendedBill(billInfo.BillNo);
						updateBillDataSync();
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 107;
						myMessageHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = myMessageHandler.obtainMessage();
						msg.what = 108;
						myMessageHandler.sendMessage(msg);
					}
				}
			}
		};
		billThread.start();
	}

	/**
	 * 结算成功后跳转到成功页面并传入找零金额
	 * 在进行退菜时，需要提交退菜日志
	 */
	private void toSettleSuccess() {
		// Return bills in settle mode first upload a returned-item log; its handler opens the
		// success screen either way.
		if (type == 1 && isReturn) {
			try {
				// ExtFunc.getNewBillNo runs before the log upload; an exception from it is only
				// logged.
				ExtFunc.getNewBillNo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			commitRefundData();
		} else {
			Intent intent = new Intent(this, SettleSuccessActivity.class);
			intent.putExtra("ChangeAmt", changeAmt);
			startActivity(intent);
		}
	}


	/**
	 * 提交退菜数据-RequestWithReturn
	 */
	private void commitRefundData() {
		// Uploads one log entry per line item of this bill to api/clientlog/commitreturnitemlog on
		// a worker thread, all stamped with the same local time and marked paid with an empty
		// reason.
		if (waitDialog != null) {
			waitDialog.putMessage("正在提交退菜日志，请稍候...");
			waitDialog.show();
		}

		Thread refundThread = new Thread() {
			@Override
			public void run() {
				JSONObject param = new JSONObject();
				try {
					param.put("AppName", mUtil.AppName());
					param.put("PKV", mUtil.PKV());
					param.put("TenantCode", mUtil.RequestTenantCode());
					param.put("SessionKey", mUtil.RequestSessionKey());
					long currentTime = System.currentTimeMillis();
					// The time is formatted as "yyyy-MM-dd HH:mm:ss" with Locale.CHINA.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					String date = sDateFormat.format(currentTime);
					JSONArray jsonArray = new JSONArray();
					for (SaleFlow flow : saleFlowList) {
						JSONObject flowObj = new JSONObject();
						flowObj.put("BillNo", billInfo.BillNo);
						flowObj.put("IsPaid", "Y");
						flowObj.put("ItemId", flow.ItemId);
						flowObj.put("OperDate", date);
						flowObj.put("Price", flow.Price);
						flowObj.put("Qty", flow.Qty);
						flowObj.put("Reason", "");
						jsonArray.put(flowObj);
					}
					param.put("Datas", jsonArray);
					JSONObject refundGetResponse = HttpHelper.RequestWithReturn(mContext, "api/clientlog/commitreturnitemlog", param, mHandler, 1);

					// A null response is posted as 1002, which still continues to the success
					// screen.
					if (refundGetResponse == null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1002;
						msg.obj = "提交退菜记录失败";
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = 8;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = 1002;
					msg.obj = "提交退菜记录失败";
					mHandler.sendMessage(msg);
				}
			}
		};
		refundThread.start();
	}

	/**
	 * When CashierMode is "1", the settled bill with its current lines is sent to LocalServiceData
	 * as a DELETE so other cashiers drop it.
	 */
	private void updateBillDataSync() {
		String strCashierMode = DbSQLite.GetSysParam("CashierMode", "0");
		if ("1".equals(strCashierMode)) {
			if (billInfo.saleFlowList == null) {
				billInfo.saleFlowList = new ArrayList<SaleFlow>();
			}
			billInfo.saleFlowList.clear();
			billInfo.saleFlowList.addAll(saleFlowList);
			LocalServiceData.updateOrder(billInfo, PosEnumOperType.DELETE, synchronizeHandler);
		}
	}

	//endregion

	@Override
	protected void onResume() {
		// The camera is opened on every resume and released in onPause.
		super.onResume();
		initPreScan();
	}

	/**
	 * 初始化二维码扫描预览
	 */
	private void initPreScan() {
		// A new CameraManager is made each time, and the old decode handler is dropped until
		// initCamera creates one.
		cameraManager = new CameraManager(((Activity) mContext).getApplication());
		handler = null;

		if (isHasSurface) {
			// The activity was paused but not stopped, so the surface still exists.
			// Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(scanPreview.getHolder());
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			scanPreview.getHolder().addCallback(this);
		}

		// The timer is resumed with the camera and paused in scanPause.
		inactivityTimer.onResume();
	}

	@Override
	protected void onPause() {
		// Frees the camera so other apps, or the next resume, can open it.
		super.onPause();
		scanPause();
	}

	/**
	 * 释放二维码扫描相关资源
	 */
	private void scanPause() {
		// Stops the decode handler before the camera driver closes, so no decode runs on a closed
		// camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		beepManager.close();
		cameraManager.closeDriver();

		// Without a surface the callback is removed, so a late surfaceCreated does not reopen the
		// camera.
		if (!isHasSurface) {
			scanPreview.getHolder().removeCallback(this);
		}
	}

	@Override
	protected void onStop() {
		// The screen no longer shows, so QR bitmaps stop being delivered.
		super.onStop();
		DataObservable.getInstance().deleteObserver(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the payment status queries and, for a non-member bill that used a value card,
		// reverts the member pricing and cancels the stored payments before the activity goes
		// away.
		super.onDestroy();

		if (aliUtil != null) {//支付宝支付
			// Ends the Alipay status query thread so it stops calling back into a finished screen.
			aliUtil.setQueryThreadClose(false);
		}
		if (wxUtil != null) {//微信支付
			wxUtil.setQueryThreadClose(false);
		}
		//非会员单据中存在储值卡支付时，撤销会员及支付流水
		if (mListPayFlow.size() > 0) {
			// Only a member attached during checkout is reverted; a member that came with the bill
			// stays.
			if (!hasMember) {
				boolean hasValueCardPay = false;
				for (PayFlow pay : mListPayFlow) {
					if (PosEnumPayWay.ValueCard.getValue().equals(pay.PaymentCode)) {
						hasValueCardPay = true;
						break;
					}
				}
				if (hasValueCardPay) {//若是存在储值卡等支付，则需要清空
					backUpMemberBill();//将会员备份
					clearMember();//清除会员
					updateSaleMoney();
					cancelPayFlow();
				}
			}
		}
		// Removes every observer of the shared DataObservable, not just this activity.
		DataObservable.getInstance().deleteObservers();
		AtyContainer.getInstance().removeActivity(this);
	}
	/**
	 * Queries api/clientbill/billcheckquery for a bill that failed to commit. If the server has
	 * it, billCommitSuc continues as after a normal commit; if the response holds no bill, 1002 is
	 * posted again so the count decides whether to retry.
	 */
	private void checkConsumeByBillNo(final String billNo) {
		Log.d("CheckBillByBillNo", "CHECK_COUNT = " + CHECK_COUNT + "===查询单据号---->" + billNo);
		new Thread() {
			@Override
			public void run() {

				try {
					// Raised before the request, so the 1002 handling sees the count including
					// this attempt.
					CHECK_COUNT++;
					JSONObject data = HttpHelper.getPostJson();
					data.put("BillNo", billNo);
					JSONObject jsonResponse = HttpHelper.RequestWithReturn(mContext,
							"api/clientbill/billcheckquery", data, myMessageHandler, 1);

					if (jsonResponse != null) {
						Log.d("单据查询ByBillNo----> ", jsonResponse.toString());
						// A null "Bill" means the server does not have it yet.
						if (!jsonResponse.isNull("Bill")) {
							JSONObject BillObj = jsonResponse.getJSONObject("Bill");
							billCommitSuc(BillObj.getString("OperDate"));
						} else {
							// The obj is a single space so the error text built in the 1002
							// handling has something to append.
							myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1002, " "));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 结账之后如果有桌台，进行处理
	private void tableOperation() {
		// Runs on the billOperation thread. Merged tables, and tables with at most one bill, ask
		// the cashier through 109 whether to clean them. A table that still has other bills just
		// drops this one, updates seats and status, syncs and posts 107.
		try {
			TablesInfo tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);

			// A nonzero MainTableId marks a table joined to a main table; the dialog then handles
			// the whole group.
			if (tablesInfo.MainTableId != 0) {
				Message msg = myMessageHandler.obtainMessage();
				msg.what = 109;
				msg.obj = tablesInfo;
				myMessageHandler.sendMessage(msg);
			} else {
				ArrayList<BillInfo> billList = new ArrayList<>();
				DbSQLite.getBillInfoByCardNo(billList, billInfo.CardNo);
				// This is the only bill on the table, so cleaning is offered.
				if (billList.size() <= 1) {
					Message msg = myMessageHandler.obtainMessage();
					msg.what = 109;
					msg.obj = tablesInfo;
					myMessageHandler.sendMessage(msg);
				} else {
					DbSQLite.deleteSuspendedBill(billInfo.BillNo);
					ArrayList<BillInfo> bills = new ArrayList<>();
					DbSQLite.getBillInfoByCardNo(bills, tablesInfo.Name);
					// Counted after the deletion: with 3 bills before, 2 remain and the status
					// becomes 2; with one left it becomes 0.
					if (bills.size() > 1) {
						tablesInfo.UseStatus = 2; //还有账单未结
					} else {
						tablesInfo.UseStatus = 0;   //未开台
					}
					// Seats drop by the bill's guests but never below 0: 4 seats and 6 guests give
					// 0.
					if (tablesInfo.CurrentSeats - billInfo.custNum < 0) {
						tablesInfo.CurrentSeats = 0;
					} else {
						tablesInfo.CurrentSeats -= billInfo.custNum;
					}
					DbSQLite.updateTablesInfo(tablesInfo);
					tableSyncOperation(tablesInfo);
					updateBillDataSync();
					Message msg = myMessageHandler.obtainMessage();
					msg.what = 107;
					myMessageHandler.sendMessage(msg);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Message msg = myMessageHandler.obtainMessage();
			msg.what = 107;
			myMessageHandler.sendMessage(msg);
		}
	}

	/**
	 * Asks whether to clean the table now. "Yes" cleans the table or its whole merged group, "No"
	 * marks it with status 2 and no seats, and dismissal without a choice acts like "Yes". Each
	 * path then deletes the bill, syncs it and goes to the success screen.
	 */
	private void showSelectDialog(final TablesInfo tablesInfo) {
		final int width = (int) (0.76 * activity_settle_account.getWidth());
		final int height = (int) (0.26 * activity_settle_account.getHeight());
		final SelectDialog selectDialog = new SelectDialog(mContext, width, height, R.style.BottomDialog, "是否马上清台?", "否", "是");
		selectDialog.show();
		// Back-press cannot close it, so one of the two buttons must decide.
		selectDialog.setCancelable(false);
		selectDialog.selectListener = new SelectDialog.SelectListener() {
			@Override
			public void sure() {
				try {
					// Set first so the dismiss listener skips its own clean-up.
					isSelectCleanTable = true;
					ArrayList<BillInfo> tableBillList = new ArrayList<>();
					ArrayList<TablesInfo> tablesList = new ArrayList<>();
					DbSQLite.getBillInfoByCardNo(tableBillList, billInfo.CardNo);
					// Tables are cleaned only when this is the table's last bill.
					if (tableBillList.size() == 1) {
						// For merged tables every table sharing the main id is cleaned and synced.
						if (tablesInfo.MainTableId != 0) {//清除所有的子台板
							DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
							for (int i = 0; i < tablesList.size(); i++) {
								cleanTable(tablesList.get(i));
								tableSyncOperation(tablesList.get(i));
							}
						} else {    //清台
							cleanTable(tablesInfo);
							tableSyncOperation(tablesInfo);
						}
					}
					DbSQLite.deleteSuspendedBill(billInfo.BillNo);
					updateBillDataSync();
					toSettleSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void cancel() {
				// Keeps the table occupied: seats 0, status 2 and memo cleared, for the group or
				// the single table.
				isSelectCleanTable = true;
				ArrayList<BillInfo> tableBillList = new ArrayList<>();
				ArrayList<TablesInfo> tablesList = new ArrayList<>();
				try {
					DbSQLite.getBillInfoByCardNo(tableBillList, billInfo.CardNo);
					if (tableBillList.size() == 1) {
						TablesInfo tablesInfo = DbSQLite.getTablesByTableName(billInfo.CardNo);
						if (tablesInfo.MainTableId != 0) {
							DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
							for (int i = 0; i < tablesList.size(); i++) {
								TablesInfo tables = tablesList.get(i);
								tables.CurrentSeats = 0;
								tables.Status = 2;
								tables.Memo = "";
								DbSQLite.updateTablesInfo(tables);
								tableSyncOperation(tables);
							}
						} else {
							tablesInfo.CurrentSeats = 0;
							tablesInfo.Status = 2;
							tablesInfo.Memo = "";
							DbSQLite.updateTablesInfo(tablesInfo);
							tableSyncOperation(tablesInfo);
						}
					}

					DbSQLite.deleteSuspendedBill(billInfo.BillNo);
					updateBillDataSync();
					toSettleSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only runs when neither button ran, and then performs the same clean-up as "Yes".
				if (!isSelectCleanTable) {
					try {
						isSelectCleanTable = true;
						ArrayList<BillInfo> tableBillList = new ArrayList<>();
						ArrayList<TablesInfo> tablesList = new ArrayList<>();
						DbSQLite.getBillInfoByCardNo(tableBillList, billInfo.CardNo);
						if (tableBillList.size() == 1) {
							if (tablesInfo.MainTableId != 0) {//清除所有的子台板
								DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesList);
								for (int i = 0; i < tablesList.size(); i++) {
									cleanTable(tablesList.get(i));
									tableSyncOperation(tablesList.get(i));
								}
							} else {    //清台
								cleanTable(tablesInfo);
								tableSyncOperation(tablesInfo);
							}
						}
						DbSQLite.deleteSuspendedBill(billInfo.BillNo);
						updateBillDataSync();
						toSettleSuccess();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Resets the table to unused: no seats, status 0, no main table, no open date, use status 0
	 * and no memo, then saves it.
	 */
	private void cleanTable(TablesInfo tablesInfo) {
		tablesInfo.CurrentSeats = 0;
		tablesInfo.Status = 0;
		tablesInfo.MainTableId = 0;
		tablesInfo.OpenDate = "";
		tablesInfo.UseStatus = 0;
		tablesInfo.Memo = "";
		try {
			DbSQLite.updateTablesInfo(tablesInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tables are synced to LocalServiceData only in CashierMode "1".
	 */
	private void tableSyncOperation(TablesInfo tablesInfo) {
		String cashMode = DbSQLite.GetSysParam("CashierMode", "0");
		if ("1".equals(cashMode)) {    //同步操作
			LocalServiceData.updateTable(tablesInfo, myMessageHandler);
		}
	}

	/**
	 * Handles the back link, the confirm and recharge buttons, the whole-bill discount and the QR
	 * and scan buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				// Recharge mode just closes; settle mode asks first once a return is in progress
				// or payments exist.
				if (type != 0) {
					// Leaving a return undoes it: its payments are cancelled, its lines deleted
					// and the bill record reset and saved.
					if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
						int width = (int) (0.78 * activity_settle_account.getWidth());
						int height = (int) (0.28 * activity_settle_account.getHeight());
						ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "该订单已发起了支付，是否退出支付？");
						confirmDialog.show();
						confirmDialog.sureListener = new ConfirmDialog.SureListener() {
							@Override
							public void sure() {
								try {
									cancelPayFlow();
									DbSQLite.deleteSaleFlowByBillNo(billInfo.BillNo);
									clearBill();
									DbSQLite.updateBillInfoByBillNo(billInfo, billInfo.BillNo);
									SettleAccountActivity.super.finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
					} else if (mListPayFlow.size() > 0) {
						int width = (int) (0.78 * activity_settle_account.getWidth());
						int height = (int) (0.28 * activity_settle_account.getHeight());
						ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "该订单已发起了支付，是否退出支付？");
						confirmDialog.show();
						confirmDialog.sureListener = new ConfirmDialog.SureListener() {
							@Override
							public void sure() {
								// A value card used on a bill that had no member reverts the
								// member, reprices the lines and cancels the stored payments.
								// Setting hasMember stops the loop from doing this again for a
								// second value-card row.
								for (PayFlow pay : mListPayFlow) {
									if (PosEnumPayWay.ValueCard.getValue().equals(pay.PaymentCode)) {
										if (!hasMember) {
											backUpMemberBill();
											clearMember();
											updateSaleMoney();
											cancelPayFlow();
											hasMember = true;
										}
									}
								}
								if (type == 1) {
									// -1 is the value of Activity.RESULT_OK.
									setResult(-1);
								}
								SettleAccountActivity.super.finish();
							}
						};
					} else {
						if (type == 1) {
							setResult(-1);
						}
						// Nothing paid yet, so the screen closes with no prompt.
						this.finish();
					}
				} else {
					if (type == 1) {
						setResult(-1);
					}
					this.finish();
				}

				break;

			case R.id.rl_sure://确认按钮结账
				// Recharge mode has no bill, so this button does nothing there.
				if (billInfo == null) return;

				String moneyInput = et_money_input.getText().toString().trim();
				// Fully paid, or nothing due: doCashPay(0) reaches doPayMoneyWithPayWay's
				// fully-paid branch, which runs refreshAmtInfo and so commits. A zero bill first
				// gets its zero-amount rows from makeFreePayFlow.
				if (mTotalPaiedAmt >= mTotalNeedPay) {
					if (mTotalNeedPay == 0) {
						makeFreePayFlow();
					}
					doCashPay(0);
				} else {
					// Otherwise the typed cash is recorded; an empty field or "0" shows the pay
					// error instead.
					if (!TextUtils.isEmpty(moneyInput) && !"0".equals(moneyInput)) {
						if (!TextUtils.isEmpty(moneyInput) && !"0".equals(moneyInput)) {
							double moneyPay = Double.valueOf(moneyInput);
							doCashPay(moneyPay);
						}
					} else {
						showMessageDialog(getResources().getString(R.string.pay_error));
					}
				}
				break;

			case R.id.rl_sure_recharge:// 充值确认按钮
				// Top-up paid in cash; doRecharge checks the amounts first.
				doRecharge();
				break;

			case R.id.tvMyCode:// 二维码按钮
				showQRCode();
				break;
			case R.id.tv_all_bill_discount://整单折扣
				allBillDiscount();
				break;

			case R.id.tv_scan: //扫码支付
				showScan();
				break;

			case R.id.tv_wx: //微信扫码
				showSxPayQRCode(2);
				break;

			case R.id.tv_zfb: //支付宝扫码
				showSxPayQRCode(1);
				break;

			default:
				break;
		}
	}

	// 显示二维码
	private void showQRCode() {
		// Shows the QR panel for the customer to scan and generates a QR for the way chosen in
		// initPaymentView.
		ll_cash.setVisibility(View.GONE);
		ll_wechat.setVisibility(View.GONE);
		ll_qrcode.setVisibility(View.VISIBLE);
		tv_money_codepay.setText(ExtFunc.CutLastZero(mCurrentPay));
		if (payType == 0) {
			wxQRCode();
		} else if (payType == 1) {
			aliQRCode();
		}
	}

	// 显示二维码，type：1支付宝，2微信
	private void showSxPayQRCode(int type) {
		ll_cash.setVisibility(View.GONE);
		ll_wechat.setVisibility(View.GONE);
		ll_qrcode.setVisibility(View.VISIBLE);
		tv_money_codepay.setText(ExtFunc.CutLastZero(mCurrentPay));
		// Types 1 asks SissPay for an Alipay code and 2 for a WeChat code.
		sxQRCode(type);
	}


	/**
	 * Requests a WeChat Pay QR for mCurrentPay. The first callback carries the code text to draw,
	 * and wxQueryPay then replaces the listener to wait for the payment itself.
	 */
	private void wxQRCode() {
		wxUtil = new WxUtil(mContext);
		wxUtil.pay("", mCurrentPay, "", 1);
		wxUtil.mSureListener = new WxUtil.OnSureListener() {
			@Override
			public void onSure(double payAmt, String tradeNo) {
				// The QR image is built from the returned text; update() shows any Bitmap that
				// DataObservable then publishes.
				mCreateCodeTask = new CreateCodeTask(mContext, tradeNo);
				mCreateCodeTask.createCodeImg();
				wxQueryPay();
			}
		};
	}

	/**
	 * SissPay version of wxQRCode: first the code, then sxQueryPay waits for the payment.
	 */
	private void sxQRCode(int wxOrAlipay) {
		sxUtil = new SxPayUtil(mContext);
		sxUtil.pay("", mCurrentPay, saleFlowList, wxOrAlipay);
		sxUtil.mSureListener = new SxPayUtil.OnSureListener() {
			@Override
			public void onSure(double payamt, String tradeNo) {
				mCreateCodeTask = new CreateCodeTask(mContext, tradeNo);
				mCreateCodeTask.createCodeImg();
				sxQueryPay();
			}
		};

	}

	/**
	 * 支付宝扫码支付，生成二维码图片
	 */
	private void aliQRCode() {
		// Alipay version of wxQRCode; the listener is attached before the request.
		try {
			aliUtil = new AliUtil(mContext);
			aliUtil.onSureListener = new AliUtil.OnSureListener() {
				@Override
				public void onSure(double payAmt, String tradeNo) {
					mCreateCodeTask = new CreateCodeTask(mContext, tradeNo);
					mCreateCodeTask.createCodeImg();
					aliQueryPay();
				}
			};
			aliUtil.pay("", mCurrentPay, getCurrentTime(), "", PosEnumSellWay.SALE, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 微信扫描支付，点击生成一个二维码图片
	 * 之后调用回调接口，获取扫码之后的微信支付成功返回单据编号
	 */
	private void wxQueryPay() {
		// The listener is replaced before the query starts, so the next callback means the
		// customer has paid; it records the payment or submits the top-up.
		wxUtil.mSureListener = new WxUtil.OnSureListener() {
			@Override
			public void onSure(double payAmt, String tradeNo) {
				try {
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
		// Starts WeChat Pay status polling through the helper's onAliPayQuery method.
		wxUtil.onAliPayQuery(1);
	}

	private void aliQueryPay() {
		// Same swap for Alipay: after the QR is shown, the next callback means payment done.
		aliUtil.onSureListener = new AliUtil.OnSureListener() {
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
		aliUtil.aliPayQuery();
	}

    /**
     * 水象识别获取支付流水
     */
    private void sxQueryPay() {
        // A finished SissPay QR payment is booked under SXP_ALI or SXP_WX by the first character
        // of the trade number, as in sxPay.
        sxUtil.mSureListener = new SxPayUtil.OnSureListener() {
            @Override
            public void onSure(double payamt, String tradeNo) {
                try {
                    if (type != 0) {
                        //获取系统支付方式（支付宝、微信）
                        Payment paymentAlipay = DbSQLite.queryPaymentByCode("SXP_ALI");
                        Payment paymentWX = DbSQLite.queryPaymentByCode("SXP_WX");
                        //匹配扫码输入是微信还是支付宝
                        if (tradeNo.startsWith("1")){
                            //支付宝付款
                            doPayMoneyWithPayWay(paymentAlipay, payamt, tradeNo, "", 0);
                        }else{
                            //微信付款
                            doPayMoneyWithPayWay(paymentWX, payamt, tradeNo, "", 0);
                        }
                    } else {
                        pay(tradeNo);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sxUtil.onSxPayQuery2();
    }

    /**
     * 显示水象识别界面
     */
    private void showScan() {
        // Shows the camera scan panel and hides the cash and recharge panels.
        ll_cash.setVisibility(View.GONE);
        ll_wechat.setVisibility(View.VISIBLE);
        ll_qrcode.setVisibility(View.GONE);
        ll_member_recharge.setVisibility(View.GONE);
    }

    /**
     * 会员充值
     */
    private void doRecharge(){
        //使用现金充值
        try {
            // Top-ups here are cash; a missing cash payment stops with a message.
            payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.pospay_Message1003));
            return;
        }
        if (payment == null) {
            ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.pospay_Message1003));
            return;
        }
        String strRecharge = et_recharge_money.getText().toString().trim();
        String strSend = et_send_money.getText().toString().trim();
        if (TextUtils.isEmpty(strRecharge)) {
            Toast.makeText(mContext, "请输入充值金额", Toast.LENGTH_SHORT).show();
            return;
        } else {
             // The gift amount may be empty and is parsed with the same helper.
             rechargeMoney = ExtFunc.parseDouble(strRecharge);
             sendMoney = ExtFunc.parseDouble(strSend);
             // A zero top-up is refused.
             if (rechargeMoney==0){
                 Toast.makeText(mContext, "充值金额不能为0", Toast.LENGTH_SHORT).show();
                 return;
             }
             // The member's stored balance arrives as text and is parsed. Example: balance -50
             // with 30 topped up and 0 given sums to -20, so the top-up is refused.
             double remainAmt = ExtFunc.parseDouble(memberInfo.RemainAmt);
             //充值后储值余额不能为负数
            if ((rechargeMoney+sendMoney+remainAmt)<0){
                // A negative total can only come from negative entries or a negative balance.
                showMessageDialog("充值失败，失败原因：充值之后将会导致储值余额为负数");
                return;
            }
             pay("");

        }
    }

    /**
     * Sends a top-up to api/clientmember/membersaving on a worker thread with the shared payment,
     * member id and card or trade number. The paid amount and the total credited are encrypted,
     * and the result goes to memberQueryHandler.
     */
    private void pay(String cardNo) {
        if (waitDialog != null){
            waitDialog.putMessage(mContext.getResources().getString(R.string.tip_wait));
            waitDialog.show();
        }
        Thread payThread = new Thread(){
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("AppName", mUtil.AppName());
                    param.put("PKV", mUtil.PKV());
                    param.put("TenantCode", mUtil.RequestTenantCode());
                    param.put("SessionKey", mUtil.RequestSessionKey());
                    // Uses the shared payment field, so it must already hold the payment the
                    // top-up was made with.
                    param.put("PaymentId", payment.Id);
                    param.put("HexMemberId", Long.toHexString(memberId));
                    param.put("PayCardNo", cardNo);
                    //加密充值金额信息
                    String encryRechargeStr = mUtil.Encrypt(String.valueOf(rechargeMoney));
                    param.put("RealAmount", encryRechargeStr);
                    //加密储值金额信息
                    String encrySavingStr = mUtil.Encrypt(String.valueOf(rechargeMoney+sendMoney));
                    param.put("SavingRemainAmt", encrySavingStr);
                    //开始充值
                    JSONObject memberGetResponse = HttpHelper.RequestWithReturn(mContext, "api/clientmember/membersaving", param, memberQueryHandler, 1);
                    // A null response is posted as 1002 with a failure message.
                    if (memberGetResponse == null) {
                        Message msg = memberQueryHandler.obtainMessage();
                        msg.what = 1002;
                        msg.obj = "充值失败";
                        memberQueryHandler.sendMessage(msg);
                    } else{
                        Message msg = memberQueryHandler.obtainMessage();
                        msg.what = 8;
                        memberQueryHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        payThread.start();
    }

    /**
     * Opens the whole-bill discount dialog, but only before any payment exists. A bill that
     * already has a whole-bill discount is offered its removal, and a bill whose lines all refuse
     * discounts gets a message.
     */
    private void allBillDiscount() {
        if (mListPayFlow.size() <= 0) {
            // True when at least one line is not marked "N" for discounts.
            boolean isAllCouldDiscount = false;
            for (SaleFlow flow : saleFlowList) {
                if (!"N".equals(flow.isDiscounted)) {
                    isAllCouldDiscount = true;
                    break;
                }
            }

            // The loop stops at the first whole-bill discounted line, so any such line sets the
            // flag.
            for (SaleFlow flow : saleFlowList) {
                if (flow.DiscountType.getValue() == PosEnumDiscountType.DiscountBill.getValue()) {
                    hasBillDiscount = true;
                    break;
                } else {
                    hasBillDiscount = false;
                }
            }
            // An existing whole-bill discount has to be removed before a new one is applied.
            if (hasBillDiscount) {
                int width = (int) (activity_settle_account.getWidth() * 0.8);
                int height = (int) (activity_settle_account.getHeight() * 0.28);
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, mContext.getResources().getString(R.string.pospay_Message1016));
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        cancelBillDiscount();
                    }
                };
                return;
            }
            if (!isAllCouldDiscount) {
                ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.pospay_Message1037));
                return;
            }
            // The current discount prices are saved so cancelBillDiscount can restore them.
            for (SaleFlow flow : saleFlowList) {
                flow.BakDiscountPrice = flow.DiscountPrice;
            }
            // The dialog edits the live lines and bill directly.
            BillDiscountDialog discountDialog = new BillDiscountDialog(this, mContext, R.style.posmain_pay_dialog, saleFlowList, billInfo);
            discountDialog.show();
            try {
                // Stretches the dialog over the whole root layout, anchored at the top-left.
                Window win = discountDialog.getWindow();
                if (win != null) {
                    WindowManager.LayoutParams params = win.getAttributes();
                    win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    win.setGravity(Gravity.LEFT | Gravity.TOP);
                    params.width = activity_settle_account.getWidth();
                    params.height = activity_settle_account.getHeight();
                    win.setAttributes(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.pospay_Message1015), Toast.LENGTH_SHORT).show();
        }
    }

    /** 取消整单折扣 */
    private void cancelBillDiscount() {
        // Restores every whole-bill discounted line from its backups, clears the backups, puts the
        // bill's previous discount back and recomputes SaleMoney and the totals.
        double saleMoney = 0;
        for (SaleFlow s : saleFlowList) {
            // Only lines carrying the whole-bill discount are restored; others keep their prices.
            if (s.DiscountType == PosEnumDiscountType.DiscountBill) {
                s.DiscountType = s.BakDiscountType2;
                s.Price = s.BakSalePrice2;
                s.Amount = s.BakSaleMoney2;
                s.DiscountPrice = s.BakDiscountPrice;
                s.BakSalePrice2 = 0;
                s.BakSaleMoney2 = 0;
                s.BakDiscountPrice = 0;
                s.BakDiscountType2 = PosEnumDiscountType.None;
            }
            // Extras always count; a package detail's own amount does not. Example: a 30 line with
            // 2 of flavor plus a detail with 1 of ingredient sum to 33.
            saleMoney += s.IngredientAmount + s.FlavorAddAmount;
            if (!"2".equals(s.packageType)) { //packageType为2的商品不计入金额
                saleMoney += s.Amount;
            }
        }
        // The new sale total feeds calculateNeedPayAmt below.
        billInfo.SaleMoney = saleMoney;
        billInfo.DiscountAmt = billInfo.BakDiscountAmt;
        billInfo.DiscountType = billInfo.BakDiscountType;
        billInfo.BakDiscountAmt = 0;
        billInfo.BakDiscountType = PosEnumDiscountType.None;
        calculateNeedPayAmt();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back link, but the closing paths here return RESULT_OK in settle mode.
        if (billInfo != null && billInfo.SaleWay == PosEnumSellWay.RETURN) {
            int width = (int)(activity_settle_account.getWidth() * 0.78);
            int height = (int)(activity_settle_account.getHeight() * 0.28);
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "该订单已发起了支付，是否退出支付？");
            confirmDialog.show();
            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                @Override
                public void sure() {
                    try {
                        cancelPayFlow();
                        DbSQLite.deleteSaleFlowByBillNo(billInfo.BillNo);
                        clearBill();
                        DbSQLite.updateBillInfoByBillNo(billInfo, billInfo.BillNo);
                        SettleAccountActivity.super.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (mListPayFlow.size() > 0) {
            int width = (int)(activity_settle_account.getWidth() * 0.78);
            int height = (int)(activity_settle_account.getHeight() * 0.28);
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, "该订单已发起了支付，是否退出支付？");
            confirmDialog.show();
            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                @Override
                public void sure() {
                    for (PayFlow pay : mListPayFlow) {
                        if (PosEnumPayWay.ValueCard.getValue().equals(pay.PaymentCode)) {
                            if (!hasMember) {
                                backUpMemberBill();
                                clearMember();
                                updateSaleMoney();
                                cancelPayFlow();
                                hasMember = true;
                            }
                        }
                    }
                    if (type == 1) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        SettleAccountActivity.super.onBackPressed();
                    }
                }
            };
        } else if (type == 1) {
            // Settle mode with nothing paid closes with RESULT_OK.
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera then throws IllegalStateException for it.
        if (holder == null) {
            Log.e("SettleAccountActivity", "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Opens the camera only on the first creation, since onResume may already have opened it
        // on a surviving surface.
        if (!isHasSurface) {
            isHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Makes the next resume wait for surfaceCreated.
        isHasSurface = false;
    }

    /**
     * Opens the camera on the preview surface, creates the decode handler if none exists and
     * computes the crop area. Opening twice only logs a warning.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w("SettleAccountActivity", "initCamera() while already open -- late SurfaceView callback?");
        } else {
            try {
                cameraManager.openDriver(surfaceHolder);
                // The handler is kept if one already exists.
                if (handler == null) {
                    handler = new CaptureActivityHandler(this, cameraManager, 768);
                }
                // The crop needs the camera resolution, which is only known once the driver is
                // open.
                initCrop();
            } catch (IOException ioe) {
                Log.w("SettleAccountActivity", ioe.getMessage());
                displayFrameworkBugMessageAndExit();
            } catch (RuntimeException e) {
                Log.w("SettleAccountActivity", "Unexpected error initializing camera", e);
                displayFrameworkBugMessageAndExit();
            }
        }
    }

    /**
     * Shows a "Camera error" dialog when the camera cannot be opened.
     */
    private void displayFrameworkBugMessageAndExit() {
        MessageDialog dialog = new MessageDialog(mContext, "Camera error");
        dialog.show();
    }

    /**
     * Read by the decoding code so only the framed area is scanned.
     */
    public Rect getCropRect() {
        return mCropRect;
    }


    /**
     * Maps the visible scan frame onto camera preview coordinates by scaling its offset and size
     * from the container size to the camera size.
     */
    private void initCrop() {
        // Width and height are swapped: the screen is portrait while the camera resolution is
        // given in landscape.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;


        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);
        // The scan frame's place is taken within the preview container, which the frame fills.
        int[] containerLocation = new int[2];
        scanContainer.getLocationInWindow(containerLocation);


        // The frame's offset inside the preview container, in screen pixels.
        int cropLeft = location[0] - containerLocation[0];
        int cropTop = location[1] - containerLocation[1];


        // Example: camera 1280x720 gives width 720 and height 1280; container 1080x1920; frame at
        // 180,400 sized 720x720. x = 180*720/1080 = 120, y = 400*1280/1920 = 266, width = 480,
        // height = 480, so the rect is 120,266 to 600,746.
        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();


        /** 获取布局容器的宽高 */
        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();


        /** 计算最终截取的矩形的左上角顶点x坐标 */
        int x = cropLeft * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的左上角顶点y坐标 */
        int y = cropTop * cameraHeight / containerHeight;


        /** 计算最终截取的矩形的宽度 */
        int width = cropWidth * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的高度 */
        int height = cropHeight * cameraHeight / containerHeight;


        /** 生成最终的截取的矩形 */
        mCropRect = new Rect(x, y, x + width, y + height);

    }

    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return mContext.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Used by the scanning classes to post decode results.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Lets the scanning classes reach the camera opened for this screen.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * 备份会员信息
     */
    private void backUpMemberBill() {
        // Copies the bill's member fields into memberBillInfo so updateSaleMoney can still compare
        // promotions against the member that is about to be cleared.
        memberBillInfo.MemberInfo.AccountScore = billInfo.MemberInfo.AccountScore;
        memberBillInfo.MemberInfo.Birthday = billInfo.MemberInfo.Birthday;
        memberBillInfo.MemberInfo.MemberCategoryId = billInfo.MemberInfo.MemberCategoryId;
        memberBillInfo.MemberInfo.MemberCode = billInfo.MemberInfo.MemberCode;
        memberBillInfo.MemberInfo.MemberName = billInfo.MemberInfo.MemberName;
        memberBillInfo.MemberInfo.CategoryName = billInfo.MemberInfo.CategoryName;
        memberBillInfo.MemberInfo.CategoryCode = billInfo.MemberInfo.CategoryCode;
        memberBillInfo.MemberInfo.DiscountRate = billInfo.MemberInfo.DiscountRate;
        memberBillInfo.MemberInfo.IsCountScore = billInfo.MemberInfo.IsCountScore;
        memberBillInfo.MemberInfo.MemberCategoryId = billInfo.MemberInfo.MemberCategoryId;
        memberBillInfo.MemberInfo.Scheme = billInfo.MemberInfo.Scheme;
        memberBillInfo.MemberInfo.MemberId = billInfo.MemberInfo.MemberId;
        memberBillInfo.MemberInfo.Sex = billInfo.MemberInfo.Sex;
        memberBillInfo.MemberInfo.MemberPhone = billInfo.MemberInfo.MemberPhone;
        memberBillInfo.MemberInfo.remainValue = billInfo.MemberInfo.remainValue;
        memberBillInfo.MemberInfo.remainScore = billInfo.MemberInfo.remainScore;
        memberBillInfo.MemberInfo.hasPwd  = billInfo.MemberInfo.hasPwd;
        memberBillInfo.MemberInfo.isSaving  = billInfo.MemberInfo.isSaving;
        memberBillInfo.MemberInfo.Status  = billInfo.MemberInfo.Status;
    }


    /**
     * Resets the bill's member to none: MemberId 0, DiscountRate 100 (full price), Scheme and
     * isSaving "N", Status "0" and empty texts.
     */
    private void clearMember() {
        //清空会员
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
        billInfo.MemberInfo.remainValue = "";
        billInfo.MemberInfo.remainScore = 0;
        billInfo.MemberInfo.hasPwd = false;
        billInfo.MemberInfo.isSaving = "N";
        billInfo.MemberInfo.Status="0";
    }

    /**
     * Resets the bill header after a return is abandoned, including its member, discounts, table
     * and ids; the caller saves the result.
     */
    private void clearBill() {
        clearMember();

        // The reset bill is typed as a table bill.
        billInfo.billType = PosEnumBillType.TABLE;
        billInfo.billDate = "";
        billInfo.BakDiscountType = PosEnumDiscountType.None;
        billInfo.BakDiscountAmt = 0;
        billInfo.custNum = 0;
        billInfo.change = 0;
        billInfo.CardNo = "";
        billInfo.dataFlag = 0;
        billInfo.DiscountType = PosEnumDiscountType.None;
        billInfo.DiscountAmt = 0;
        billInfo.hexId = "";
        billInfo.hexSourceBillId = "";
        billInfo.HasReadBill = 0;
        billInfo.isPrintKitBill = 1;
        billInfo.isreturn = false;
        billInfo.Id = 0;
        billInfo.IsTakeAway = false;
        billInfo.IsPrintAdvancePayBill = "N";
        billInfo.memo = "";
        billInfo.OperatorCode = "";
        billInfo.OperDate = "";
        billInfo.OperId = 0;
        billInfo.returnReason = "";
        billInfo.realpay = 0.0;
        billInfo.saleStatus = 0;
        billInfo.SaleMoney = 0.0;
        billInfo.SourceBillNo = "";
        billInfo.SourceBillId = 0;
    }

    /**
     * 刷新总金额
     */
    private void updateSaleMoney() {
        // Reprices every line after the member changed and rebuilds the totals. The first pass
        // applies member price or promotion rules per line, adding free or full-price rows or
        // removing them where a promotion stopped applying. The second pass halves every second
        // even-half line that became eligible, then sums the total into mTotalNeedPay,
        // mTotalSaleAmt and the stored bill.
        double sumMoney = 0.0;
        Map<String, Integer> halfFoodNum = new HashMap<>();
        // The size is read once, so rows that addSendSaleFlow or addAllPriceSale append are not
        // repriced in this pass; the second pass still counts them in the total.
        int size = saleFlowList.size();
        for (int i = 0; i < size; i++) {
            SaleFlow sale = saleFlowList.get(i);
            // Package detail rows and present rows keep their prices.
            if(!"2".equals(sale.packageType)&&sale.DiscountType.getValue() !=PosEnumDiscountType.PosPresent.getValue()) {//口味和套餐主属于都不计算
                boolean isSend;
                // A zero price marks the row as free; the flag goes to DbSQLite with every update.
                if (sale.Price == 0.0) isSend = true;
                else isSend = false;
                int type = sale.DiscountType.getValue();
                Promotion mPromotion = null;
                try {
                    // Each line's promotion is looked up by item id; its ModeType picks the rule
                    // below, and a missing or non-numeric one means no promotion.
                    mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    int modeType = 0;
                    if (mPromotion != null) {
                        try {
                            modeType = Integer.parseInt(mPromotion.ModeType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            modeType = 0;
                        }
                    }
                    // Member pricing applies only with a member and a discount rate between 0 and
                    // 100.
                    if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate >= 0 && billInfo.MemberInfo.DiscountRate <= 100) {
                        // Example: original 28 at rate 90 gives 28 * 90 * 0.01f, about 25.1999995
                        // in float arithmetic, which rounds to 25.20.
                        double memberPrice = ExtFunc.round(sale.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
                        //会员促销价有效
                        if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                            //本次符合赠送，
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {
                                    // Still in range for both: the free row stays free and the
                                    // paid row gets the member price.
                                    if(!(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue())){
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                    }
                                } else {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                    // Newly in range: the paid row gets the member price and a
                                    // free row is added.
                                    addSendSaleFlow(sale);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {
                                    if(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue()){
                                        // No longer in range: the free row is deleted from the
                                        // database and the list, and the index steps back.
                                        DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(), sale.Price == 0.0);
                                        saleFlowList.remove(i);
                                        i--;
                                        size--;
                                    }else{
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                    }
                                } else {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                }
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                            // Counts lines per item code: the first gets 1, the second 2, and so
                            // on, so odd counts are the full-price rows.
                            int t = 1;
                            if (halfFoodNum.containsKey(sale.ItemCode)) {
                                t = halfFoodNum.get(sale.ItemCode);
                                halfFoodNum.put(sale.ItemCode, ++t);
                            } else {
                                halfFoodNum.put(sale.ItemCode, t);
                            }
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {//一直符合
                                    if (t % 2 == 1)
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                } else {//原来符合这次不符合
                                    // Newly out of range: a non-weighed line with Qty above 1 is
                                    // split into single full-price rows.
                                    if (!"Y".equals(sale.Weighted)) {//非称重
                                        if (sale.Qty > 1) {//不存在单品称重情况，分开记录
                                            // Example: Qty 3 adds two rows of 1 at member price,
                                            // and this row drops to Qty 1.
                                            for (int j = 0; j <(sale.Qty-1); j++) {
                                                addAllPriceSale(sale, true);
                                            }
                                            sale.Qty = 1;
                                            updateMemberSaleFlow(sale, memberPrice, isSend);
                                        } else updateMemberSaleFlow(sale, memberPrice, isSend);
                                    } else updateMemberSaleFlow(sale, memberPrice, isSend);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {
                                    // Still in range for the backup only: odd rows get the member
                                    // price and even rows leave half price.
                                    if (t % 2 == 1) {
                                        updateMemberSaleFlow(sale, memberPrice, isSend);
                                    } else {//累计偶数次
                                        changeHalfForFormer(sale);
                                    }
                                } else updateMemberSaleFlow(sale, memberPrice, isSend);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                double specPrice;
                                try {
                                    specPrice = Double.parseDouble(mPromotion.SpecialPrice);
                                } catch (NumberFormatException e) {
                                    // With an unreadable special price the fallback 1000000 makes
                                    // the member price the lower one for any normal price.
                                    specPrice = 1000000;
                                    e.printStackTrace();
                                }
                                //会员价和促销价
                                if (memberPrice <= specPrice) {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                } else {
                                    updateSpecPriceSaleFlow(sale, specPrice, isSend);
                                }
                            } else updateMemberSaleFlow(sale, memberPrice, isSend);
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                double discountValue;
                                try {
                                    discountValue = Double.parseDouble(mPromotion.Discount);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // An unreadable discount falls back to 100, which is the
                                    // original price.
                                    discountValue = 100;
                                }
                                // Example: original 40 at discount 80 gives a promotion price of
                                // about 32, which beats a member price of 36.
                                double discountPrice = sale.OriginalPrice * discountValue * 0.01f;
                                //会员价和促销价  比较
                                if (memberPrice <= discountPrice) {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                } else {
                                    sale.Price = discountPrice;
                                    sale.Amount = sale.Price * sale.Qty;
                                    type = sale.DiscountType.getValue();
                                    sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
                                    DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                }
                            } else updateMemberSaleFlow(sale, memberPrice, isSend);
                        } else {
                            // A manual price change or line discount is kept unless the member
                            // price is at most that price.
                            if (type == PosEnumDiscountType.ChangePriceOne.getValue()) {
                                //改价，取低价
                                if (memberPrice <= sale.Price)
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                            } else if (type == PosEnumDiscountType.DiscountOne.getValue()) {
                                //打折，取低价
                                if (memberPrice <= sale.Price) {
                                    updateMemberSaleFlow(sale, memberPrice, isSend);
                                }
                            } else updateMemberSaleFlow(sale, memberPrice, isSend);
                            //原本就不是促销活动，改变加价口味和原料--调用完公式再调用套餐
                            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                                // Package details are scaled from their current price by the
                                // member rate and take the parent's discount type.
                                for (SaleFlow flow : sale.PackageDetails) {
                                    flow.Price = flow.Price * billInfo.MemberInfo.DiscountRate * 0.01f;
                                    flow.Amount = flow.Price * flow.Qty;
                                    flow.DiscountType = sale.DiscountType;
                                    DbSQLite.updateSaleFlow(flow, flow.flag);
                                }
                            }
                        }
                    } else {
                        //会员促销价无效
                        if (modeType == PosEnumDiscountType.PromotionsToofer.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {//一致
                                    if(!(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue())){
                                        updateTooferSaleFlow(sale, isSend);
                                    }
                                } else {//原本不符合，这次新增
                                    if (sale.Price != 0 || sale.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer.getValue()) {
                                        updateTooferSaleFlow(sale, isSend);
                                    }
                                    // The free row is added even when the paid row was already
                                    // priced, so the pair stays complete.
                                    addSendSaleFlow(sale);
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {//原本符合，这次不符合
                                    // Out of range now: the free row is removed and the paid row
                                    // goes back to full price.
                                    if(sale.Price==0&&sale.DiscountType.getValue() ==  PosEnumDiscountType.PromotionsToofer.getValue()){
                                        DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(), sale.Price == 0.0);
                                        saleFlowList.remove(i);
                                        i--;
                                        size--;
                                    }else{
                                        updateNoneSaleFlow(sale, isSend);
                                    }
                                } else updateNoneSaleFlow(sale, isSend);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()) {
                            int t = 1;
                            if (halfFoodNum.containsKey(sale.ItemCode)) {
                                t = halfFoodNum.get(sale.ItemCode);
                                halfFoodNum.put(sale.ItemCode, ++t);
                            } else {
                                halfFoodNum.put(sale.ItemCode, t);
                            }
                            if (promotionRange(billInfo, mPromotion)) {
                                if (promotionRange(memberBillInfo, mPromotion)) {//一直符合
                                    if (t % 2 == 1) {
                                        // Odd rows get the original price again and keep the
                                        // even-half type.
                                        sale.Price = sale.OriginalPrice;
                                        sale.Amount = sale.Price * sale.Qty;
                                        type = sale.DiscountType.getValue();
                                        sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                    }
                                } else {//原来符合这次不符合
                                    if (!"Y".equals(sale.Weighted)) {//非称重
                                        if (sale.Qty > 1) {//不存在单品称重情况，分开记录
                                            // Non-weighed rows with Qty above 1 become single
                                            // full-price rows, so the second pass can halve every
                                            // second one.
                                            for (int j = 0; j < (sale.Qty - 1); j++) {
                                                addAllPriceSale(sale, false);
                                            }
                                        }
                                        sale.Qty = 1;
                                        sale.Price = sale.OriginalPrice;
                                        sale.Amount = sale.Price * sale.Qty;
                                        type = sale.DiscountType.getValue();
                                        sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                    } else {
                                        sale.Price = sale.OriginalPrice;
                                        sale.Amount = sale.Price * sale.Qty;
                                        type = sale.DiscountType.getValue();
                                        sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
                                        DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                    }
                                }
                            } else {
                                if (promotionRange(memberBillInfo, mPromotion)) {//原本符合，这次不符合
                                    if (t % 2 == 1) {
                                        // Odd rows lose the promotion at Qty 1 (unless weighed);
                                        // even rows go back to their former price.
                                        if (!"Y".equals(sale.Weighted))
                                            sale.Qty = 1;
                                        updateNoneSaleFlow(sale, isSend);
                                    } else changeHalfForFormer(sale);
                                } else updateNoneSaleFlow(sale, isSend);
                            }
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecPrice.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                try {
                                    double specPrice = Double.parseDouble(mPromotion.SpecialPrice);
                                    updateSpecPriceSaleFlow(sale, specPrice, isSend);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // With an unreadable special price the current price is kept
                                    // but the line is still marked as special price.
                                    sale.Amount = sale.Price * sale.Qty;
                                    type = sale.DiscountType.getValue();
                                    sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
                                    DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                                }
                            } else updateNoneSaleFlow(sale, isSend);
                        } else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount.getValue()) {
                            if (promotionRange(billInfo, mPromotion)) {
                                double discountValue;
                                try {
                                    discountValue = Double.parseDouble(mPromotion.Discount);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    discountValue = 100;
                                }
                                // Example: original 50 at discount 70 gives about 35.
                                sale.Price = (sale.OriginalPrice * discountValue * 0.01f);
                                sale.Amount = sale.Price * sale.Qty;
                                type = sale.DiscountType.getValue();
                                sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
                                DbSQLite.updateSaleFlow(sale, sale.flag, type, isSend);
                            } else {
                                updateNoneSaleFlow(sale, isSend);
                            }
                        } else {
                            updateNoneSaleFlow(sale, isSend);
                            //原本就不是促销活动，改变加价口味和原料--调用完公式再调用套餐
                            if ("1".equals(sale.packageType) && sale.PackageDetails != null) {
                                for (SaleFlow flow : sale.PackageDetails) {
                                    // Without a member, package details go back to their original
                                    // price.
                                    flow.Price = flow.OriginalPrice;
                                    flow.Amount = flow.Price * flow.Qty;
                                    flow.DiscountType = sale.DiscountType;
                                    DbSQLite.updateSaleFlow(flow, flow.flag);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Second pass over the whole list, including rows added above.
        Map<String, Integer> evenHalfMap = new HashMap<>();
        for (int i = 0; i <saleFlowList.size(); i++) {
            SaleFlow sale = saleFlowList.get(i);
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
                }
            }
            if(modeType==PosEnumDiscountType.PromotionsEvenHalfPrice.getValue()){
                if (promotionRange(billInfo, mPromotion)) {
                    if(!promotionRange(memberBillInfo, mPromotion)){
                            if (!evenHalfMap.containsKey(sale.ItemCode)){
                                evenHalfMap.put(sale.ItemCode,1);
                            }else{
                                int num=evenHalfMap.get(sale.ItemCode);
                                if(num%2==1){
                                    changeFormerForHalf(sale);
                                }
                                evenHalfMap.put(sale.ItemCode,++num);
                            }
                    }
                }
            }
            // Package details add only their flavor and ingredient amounts.
            if("2".equals(sale.packageType)) {//套餐明细只计加价口味和原料
                sumMoney += sale.FlavorAddAmount + sale.IngredientAmount;
            } else {
                sumMoney += sale.Amount + sale.FlavorAddAmount + sale.IngredientAmount;
            }
        }
        // The amount due is the plain sum here, with no small-change rounding; calculateNeedPayAmt
        // applies that afterwards.
        mTotalNeedPay = sumMoney;
        billInfo.SaleMoney = sumMoney;
        mTotalSaleAmt = sumMoney;
        try {
            // The new total is saved to the bill record.
            DbSQLite.updateBillInfo(billInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the member price and amount, and saves the row under its previous discount type.
     */
    private void updateMemberSaleFlow(SaleFlow sale, double memberPrice, boolean isSend) {
        sale.Price = memberPrice;
        sale.Amount = sale.Qty * memberPrice;
        // Read before the type is replaced, because DbSQLite.updateSaleFlow receives the old value
        // together with flag and isSend.
        int discountType = sale.DiscountType.getValue();//原型
        sale.DiscountType = PosEnumDiscountType.MemberPrice;
        try {
            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加免一明细行
     *
     * @param sale 原明细行数据
     */
    private void addSendSaleFlow(SaleFlow sale) {
        // Appends the free row of a buy-one-get-one pair: same item and quantity as the source
        // line, price and amount 0, no flavors or ingredients. It is saved to the list and the
        // database.
        SaleFlow flow = new SaleFlow();
        int qty;
        try {
            // The row number comes from the database count for the bill; an error gives 0.
            qty = DbSQLite.querySaleFlowQty(sale.BillNo, 0);
        } catch (Exception e) {
            e.printStackTrace();
            qty = 0;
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
        // The free row shares the source row's flag.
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
        saleFlowList.add(flow);

        //添加数据库
        try {
            DbSQLite.addSaleFlow(flow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一件全价明细行
     *
     * @param sale     原明细行数据
     * @param isMember 是否是会员价格
     */
    private void addAllPriceSale(SaleFlow sale, boolean isMember) {
        // Appends one full-price row of quantity 1 copied from a line, at the member price or the
        // original price, with a fresh flag from ExtFunc.newFlag.
        long time = ExtFunc.newFlag(saleFlowList);
        int index = saleFlowList.size();
        SaleFlow flow = new SaleFlow();
        flow.OriginalPrice = sale.OriginalPrice;
        flow.Qty = 1;
        if (isMember) {
            // Example: original 30 at rate 85 gives about 25.5, left unrounded here.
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
        // A new flag keeps this row apart from the source row in the database.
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
        flow.PackageDetails = sale.PackageDetails;
        flow.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
        flow.PackageSaleFlowId = sale.PackageSaleFlowId;
        flow.packageItemId = sale.packageItemId;
        flow.printNo = sale.printNo;
        flow.packageType = sale.packageType;
        flow.position = sale.position;
        flow.Qty = 1;
        flow.ReturnQty = sale.ReturnQty;
        // The row number is the list size before adding, so it follows the last row.
        flow.RowNo = index;
        flow.SalesmanAmt = sale.SalesmanAmt;
        flow.SalesmanId = sale.SalesmanId;
        flow.SalesmanCode = sale.SalesmanCode;
        flow.time = sale.time;
        flow.type = sale.type;
        flow.ingredient = sale.ingredient;
        flow.IngredientAmount = sale.IngredientAmount;
        flow.BakIngredientAmount = sale.BakIngredientAmount;
        saleFlowList.add(flow);

        //添加数据库
        try {
            DbSQLite.addSaleFlow(flow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把半价明细恢复成原价（会员按折扣价）
     */
    private void changeHalfForFormer(SaleFlow saleFlow) {
        // A member with a rate under 100 gets the member price and a scaled flavor extra;
        // otherwise the line returns to its original price with no discount type.
        if (billInfo.MemberInfo.MemberId != 0 && billInfo.MemberInfo.DiscountRate < 100) {
            saleFlow.Price = ExtFunc.round(saleFlow.OriginalPrice * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
            // The flavor extra is scaled too, so the member rate applies to it as well.
            saleFlow.FlavorAddAmount = ExtFunc.round(saleFlow.FlavorAddAmount * billInfo.MemberInfo.DiscountRate * 0.01f, 2);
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
     * 明细改成特价
     *
     * @param specPrice 特价
     */
    private void updateSpecPriceSaleFlow(SaleFlow sale, double specPrice, boolean isSend) {
        // Sets the special price and amount and saves the row under its previous discount type.
        sale.Price = specPrice;
        sale.Amount = sale.Price * sale.Qty;
        int discountType = sale.DiscountType.getValue();
        sale.DiscountType = PosEnumDiscountType.PromotionsToofer == null ? null : PosEnumDiscountType.PromotionsSpecPrice;
        try {
            DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 明细按原价改成买赠类型
     */
    private void updateTooferSaleFlow(SaleFlow sale, boolean isSend) {
        // Sets the paid row of a buy-one-get-one pair back to the original price and saves it
        // under its previous discount type.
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
     * 明细改成无折扣
     */
    private void updateNoneSaleFlow(SaleFlow sale, boolean isSend) {
        // Drops any discount: original price, type None, saved under the previous type.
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
     * 把明细改成半价
     */
    private void changeFormerForHalf(SaleFlow saleFlow) {
        // Halves the original price and marks the row even-half; non-weighed rows drop to Qty 1.
        // Example: original 30 gives 15.
        if(!"Y".equals(saleFlow.Weighted)){
            saleFlow.Qty = 1;
        }
        saleFlow.Price = saleFlow.OriginalPrice / 2.0;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 撤销单据的支付流水
     */
    private void cancelPayFlow(){
        try {
            // Cancels the bill's stored payment rows in the database by bill number; mListPayFlow
            // in memory is not changed here.
            DbSQLite.cancelPayFlow(billInfo.BillNo);
        }catch (Exception e){
            e.printStackTrace();
            ShowAlertMessage.showMessageDialog(mContext,e.getMessage());
        }
    }

    /**
     * Returns the current time as epoch milliseconds in text, rounded down to the second by
     * formatting and parsing: 12:00:00.789 gives a value ending in 000.
     */
    @SuppressLint("SimpleDateFormat")
    private String getCurrentTime() throws ParseException {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        long time = sDateFormat.parse(date).getTime();
        return String.valueOf(time);

    }

    @Override
    public void update(Observable o, Object arg) {
        // Shows any Bitmap that DataObservable publishes in the QR image view; other data is
        // ignored.
        Object obj = ((DataObservable) o).getData();
        if (obj instanceof Bitmap) {
            iv_qrcode.setImageBitmap((Bitmap) obj);
        }
    }
}
