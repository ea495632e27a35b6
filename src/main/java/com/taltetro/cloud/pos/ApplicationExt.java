/*
 * Holds the logged-in session for the whole process. onCreate stores the instance that instance()
 * returns, starts the image loader, hands DbSQLite the context and then, when the "cloudPos"
 * preferences hold a saved tenant, refills the session fields from the system parameters kept by
 * DbSQLite. Screens read and change these fields directly. The static fields hold the
 * payment-service hardware interface and the version-update details.
 */
package com.taltetro.cloud.pos;

import android.app.Application;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sunmi.payservice.hardware.aidl.HardwareOpt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.util.AlphaTouch;

/**
 * 全局 Application：登录后的租户、门店、操作员信息都放在这里，各界面通过
 * (ApplicationExt) getApplicationContext() 读写。
 */
public class ApplicationExt extends Application {

    /**
     * Null until onCreate runs, so instance() returns null before then.
     */
    private static ApplicationExt mInstance = null;

    // 商米支付服务的硬件接口（读会员卡），连上支付服务时赋值
    public static HardwareOpt mHardwareOpt;

    // 版本更新信息
    public static String url;
    public static int size;
    public static String message;
    public static String newVersion;
    public static String nowVersion;

    public long TenantId;
    public long BranchId;
    public String Operator;         // 登录时输入的账号
    public String OperatorCode;
    public String mPassword;
    public boolean IsCashier;
    public int PosGrant;            // 操作员权限位，见 PosEnumOperatorGrant
    public int SheetGrant;
    public short DiscountLimit;     // 不用授权能打的最低折扣（%）
    public String HTTPURL;          // 租户服务地址，以 "/" 结尾
    public String isRecharge;       // 是否有会员储值权限 (HasMemberSavingGrant)
    public int LIMITS = 1000;       // 按类别查商品时最多取的条数
    public double MaxChangeAmount = 100;   // 最大找零金额

    public static ApplicationExt instance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // 图片加载（商品图片、消息图片）
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Called before any of the GetSysParam reads below.
        DbSQLite.setContext(this);
        // 进程被回收后重新启动时，恢复上次登录保存的租户地址、门店和操作员信息
        TenantId = getSharedPreferences("cloudPos", MODE_PRIVATE).getLong("LastLoginTenant", 0);
        // A missing key also reads as 0. In that case the session fields keep their defaults
        // (null, 0, false), except LIMITS and MaxChangeAmount.
        if (TenantId != 0) {
            HTTPURL = DbSQLite.GetSysParam("HTTPURL", "");
            // Each saved number is parsed. A stored value that is not a number makes the parse
            // throw NumberFormatException out of onCreate; the missing-value default "0" gives 0.
            BranchId = Long.parseLong(DbSQLite.GetSysParam("BranchId", "0"));
            Operator = DbSQLite.GetSysParam("LastLoginCode", "");
            OperatorCode = DbSQLite.GetSysParam("OperatorCode", "");
            // Only "Y" in either case means cashier. A missing value reads as "N" and gives false.
            IsCashier = DbSQLite.GetSysParam("IsCashier", "N").equalsIgnoreCase("Y");
            PosGrant = Integer.parseInt(DbSQLite.GetSysParam("PosGrant", "0"));
            DiscountLimit = Short.parseShort(DbSQLite.GetSysParam("DiscountLimit", "0"));
        }
    }

    /**
     * 按钮按下时的渐淡效果。
     */
    public View.OnTouchListener getTouchListener() {
        // A new AlphaTouch for each call, so no two views share one listener.
        return new AlphaTouch();
    }
}
