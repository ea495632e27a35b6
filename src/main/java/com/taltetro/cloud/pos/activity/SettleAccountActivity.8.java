package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.BillDiscountDialog;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.scan.CameraManager;
import com.taltetro.cloud.pos.scan.CaptureActivityHandler;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.MyPayFlowList;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.SxPayUtil;
import com.taltetro.cloud.pos.view.MessageDialog;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Observer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settlement screen. It implements the surface callback so the camera preview for scanning opens
 * only once a drawing surface exists.
 */
public class SettleAccountActivity  extends BluetoothPrintActivity implements SurfaceHolder.Callback, View.OnClickListener, Observer {

    //结算界面根布局
    private FrameLayout activity_settle_account;

    //现金支付界面
    private LinearLayout ll_cash;
    //水象扫码界面
    private LinearLayout ll_wechat;
    //支付界面-二维码
    private LinearLayout ll_qrcode;

    //会员充值界面
    private LinearLayout ll_member_recharge;

    private Context mContext;

    /**
     * 是否有整单折扣标记
     */
    private boolean hasBillDiscount;

    private EditText et_recharge_money;
    private EditText et_send_money;

    private double rechargeMoney;
    private double sendMoney;

    private CloudUtil mUtil;
    private MemberInfo memberInfo;
    private int type;

    private boolean hasMember;
    private long memberId;

    private Payment payment;

    private Rect mCropRect;
    private boolean isHasSurface;

    //水象识别工具类
    private SxPayUtil sxUtil;

    private BillInfo billInfo;

    private ArrayList<SaleFlow> saleFlowList;
    /**
     * 已发起的支付流水
     */
    public final ArrayList<PayFlow>          mListPayFlow = new MyPayFlowList<>();
    private CameraManager cameraManager;
    private CaptureActivityHandler handler;

    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;

    private WaitDialog waitDialog;

    /**
     * 会员信息查询返回
     */
    @SuppressLint("HandlerLeak")
    private Handler memberQueryHandler;

    private BillInfo memberBillInfo;

    /**
     * 水象识别获取支付流水
     */
    private void sxQueryPay() {
        // The listener is set before the query starts so that the result has a receiver. Any
        // exception in it, including a null trade number, is caught and only printed.
        sxUtil.mSureListener = new SxPayUtil.OnSureListener() {
            @Override
            public void onSure(double payamt, String tradeNo) {
                try {
                    // When type is not 0, the scan is taken as a payment. When type is 0, the
                    // scanned number is passed to pay() as the card number for a member recharge.
                    if (type != 0) {
                        //获取系统支付方式（支付宝、微信）
                        Payment paymentZFB = DbSQLite.queryPaymentByCode("SXP_ALI");
                        Payment paymentWX = DbSQLite.queryPaymentByCode("SXP_WX");
                        //匹配扫码输入是微信还是支付宝
                        if (tradeNo.startsWith("1")){
                            //支付宝付款
                            doPayMoneyWithPayWay(paymentZFB, payamt, tradeNo, "", 0);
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
            // The cash payment is looked up before any input is read. If the lookup fails, a
            // message is shown and the recharge stops.
            payment = DbSQLite.queryPaymentByCode(PosEnumPayWay.Cash.getValue());
        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertMessage.showMessageDialog(mContext, mContext.getResources().getString(R.string.pospay_Message1003));
            return;
        }
        String strRecharge = et_recharge_money.getText().toString().trim();
        String strSend = et_send_money.getText().toString().trim();
        if (TextUtils.isEmpty(strRecharge)) {
            Toast.makeText(mContext, "请输入充值金额", Toast.LENGTH_SHORT).show();
            return;
        } else {
             rechargeMoney = ExtFunc.parseDouble(strRecharge);
             sendMoney = ExtFunc.parseDouble(strSend);
             // Only an exact zero is rejected. Negative amounts pass as long as the balance stays
             // at zero or above.
             if (rechargeMoney==0){
                 Toast.makeText(mContext, "充值金额不能为0", Toast.LENGTH_SHORT).show();
                 return;
             }
             double remainAmt = ExtFunc.parseDouble(memberInfo.RemainAmt);
             //充值后储值余额不能为负数
            if ((rechargeMoney+sendMoney+remainAmt)<0){
                showMessageDialog("充值失败，失败原因：充值之后将会导致储值余额为负数");
                return;
            }
             // A cash recharge carries no card number, so an empty string is sent.
             pay("");

        }
    }

    /**
     * The request runs on a worker thread. The result reaches the UI only through
     * memberQueryHandler: what 1002 with a text when there is no response, and what 8 on success.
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
                    param.put("PaymentId", payment.Id);
                    // The member id is sent as lowercase hex, for example 255 becomes "ff".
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

    private void allBillDiscount() {
        // A whole-bill discount can only be started before any payment flow exists. Otherwise only
        // a toast is shown.
        if (mListPayFlow.size() <= 0) {
            // This becomes true as soon as one line is not marked "N". The discount is refused
            // only when every line is "N" or the list is empty.
            boolean isAllCouldDiscount = false;
            for (SaleFlow flow : saleFlowList) {
                if (!"N".equals(flow.isDiscounted)) {
                    isAllCouldDiscount = true;
                    break;
                }
            }

            // The flag ends true if any line already carries a bill discount. An empty list leaves
            // the previous value unchanged.
            for (SaleFlow flow : saleFlowList) {
                if (flow.DiscountType.getValue() == PosEnumDiscountType.DiscountBill.getValue()) {
                    hasBillDiscount = true;
                    break;
                } else {
                    hasBillDiscount = false;
                }
            }
            // An existing bill discount is not edited. The user may only cancel it and has to
            // start the discount again afterwards.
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
            // The current discount price is saved before the dialog opens so that
            // cancelBillDiscount can restore it.
            for (SaleFlow flow : saleFlowList) {
                flow.BakDiscountPrice = flow.DiscountPrice;
            }
            BillDiscountDialog discountDialog = new BillDiscountDialog(this, mContext, R.style.posmain_pay_dialog, saleFlowList, billInfo);
            discountDialog.show();
            // The window is sized to the root layout after show(), so the dialog covers the whole
            // settlement screen.
            try {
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
        double saleMoney = 0;
        // Lines with a bill discount get their saved type, price and amount back, and their
        // backups are reset.
        for (SaleFlow s : saleFlowList) {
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
            // Ingredient and flavor amounts always count, but Amount does not count for
            // packageType "2". For example, 10 + 2 + 1 gives 13 normally and 3 for packageType
            // "2".
            saleMoney += s.IngredientAmount + s.FlavorAddAmount;
            if (!"2".equals(s.packageType)) { //packageType为2的商品不计入金额
                saleMoney += s.Amount;
            }
            s.DiscountPrice = s.BakDiscountPrice;
        }
        // The bill totals must be restored before calculateNeedPayAmt runs, since it works from
        // them.
        billInfo.SaleMoney = saleMoney;
        billInfo.DiscountAmt = billInfo.BakDiscountAmt;
        billInfo.DiscountType = billInfo.BakDiscountType;
        billInfo.BakDiscountAmt = 0;
        billInfo.BakDiscountType = PosEnumDiscountType.None;
        calculateNeedPayAmt();
    }

    @Override
    public void onBackPressed() {
        // A return bill is always confirmed. On confirm, pay flows are cancelled, the sale lines
        // are deleted and the bill is cleared and stored. super.finish() skips this class's own
        // finish.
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
                    // A stored-value card payment with no member flag backs up and clears the
                    // member, recomputes money and cancels the flows. Setting hasMember stops this
                    // from repeating for further card flows.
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
                    // With type 1, the caller gets RESULT_OK instead of the default back handling.
                    if (type == 1) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        SettleAccountActivity.super.onBackPressed();
                    }
                }
            };
        } else if (type == 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e("SettleAccountActivity", "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag makes sure the camera opens once per surface. surfaceDestroyed resets it. A
        // null holder is only logged here, and initCamera then throws.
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
        isHasSurface = false;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w("SettleAccountActivity", "initCamera() while already open -- late SurfaceView callback?");
        } else {
            try {
                cameraManager.openDriver(surfaceHolder);
                if (handler == null) {
                    // The handler is created once and reused when the surface is recreated.
                    handler = new CaptureActivityHandler(this, cameraManager, 768);
                }
                initCrop();
            } catch (IOException ioe) {
                Log.w("SettleAccountActivity", ioe.getMessage());
                // On failure a dialog is shown, and the activity stays open.
                displayFrameworkBugMessageAndExit();
            } catch (RuntimeException e) {
                Log.w("SettleAccountActivity", "Unexpected error initializing camera", e);
                displayFrameworkBugMessageAndExit();
            }
        }
    }

    private void displayFrameworkBugMessageAndExit() {
        MessageDialog dialog = new MessageDialog(mContext, "Camera error");
        dialog.show();
    }

    public Rect getCropRect() {
        return mCropRect;
    }


    private void initCrop() {
        // The resolution's x and y are swapped: x becomes the height and y the width.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;


        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);


        int cropLeft = location[0];
        // The crop top is taken relative to the area below the status bar, which is why its height
        // is subtracted.
        int cropTop = location[1] - getStatusBarHeight();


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
            // The status bar height is read through reflection on an internal dimension. Any
            // failure returns 0, so no offset is applied.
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

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * 备份会员信息
     */
    private void backUpMemberBill() {
        // Fields are copied one by one into the existing backup object. Both MemberInfo objects
        // must be non-null.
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

}
