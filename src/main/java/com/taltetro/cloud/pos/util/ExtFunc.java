/*
 * Shared helpers for the point-of-sale screens. They round and display amounts, parse text into
 * numbers leniently, split and reformat server text, test permission bits and measure the screen.
 * They also number bills, hash passwords and order sale lines. The methods are static and
 * independent, except getNewBillNo, which reads and writes the day's counter in the system
 * parameter table so that successive calls number bills in sequence.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.rpos.mobile.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 公共函数：金额取整、文本转换、单号、授权。
 */
public class ExtFunc {

    /**
     * 四舍五入保留 scale 位小数。按十进制文本计算，2.675 得 2.68。
     */
    public static double round(double v, int scale) {
        // Going through Double.toString rounds the printed decimal; rounding the binary value of
        // 2.675 would give 2.67.
        return new BigDecimal(Double.toString(v)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 金额、数量的显示文本：保留两位小数并去掉末尾的 0，20.0 显示 "20"，12.50 显示 "12.5"。
     */
    public static String CutLastZero(double v) {
        BigDecimal d = new BigDecimal(Double.toString(round(v, 2))).stripTrailingZeros();
        // Any amount that rounds to zero, including -0.004, prints as "0".
        if (d.signum() == 0) {
            return "0";
        }
        return d.toPlainString();
    }

    /**
     * 抹零：应付金额去掉分，50.37 应付 50.3，差额记为零头。销售和退货都按金额的绝对值抹。
     */
    public static double smallChangeRound(PosEnumSellWay sellWay, double amount) {
        // RoundingMode.DOWN cuts toward zero, so a refund of -50.37 becomes -50.3 just as a sale
        // of 50.37 becomes 50.3.
        return new BigDecimal(Double.toString(amount)).setScale(1, RoundingMode.DOWN).doubleValue();
    }

    /**
     * 空串或不是数字时返回 0。
     */
    public static double parseDouble(String s) {
        try {
            // A null string fails on trim() and, like any text that is not a number, yields 0.
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int ParseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long ParseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 按分隔符原样拆分（分隔符不是正则），末尾的空段也保留。
     */
    public static String[] RecvSplit(String src, String separator) {
        // For example, "a|b||" split on "|" gives four pieces, the last two empty; an empty source
        // gives one empty piece.
        return src.split(Pattern.quote(separator), -1);
    }

    /**
     * 服务器时间 "yyyy-MM-ddTHH:mm:ss.fff" 转成 "yyyy-MM-dd HH:mm:ss"。
     */
    public static String changeDate(String serverDate) {
        String date = serverDate.replace('T', ' ');
        // Text with no fraction part is returned with only the T replaced.
        int dot = date.indexOf('.');
        if (dot > 0) {
            date = date.substring(0, dot);
        }
        return date;
    }

    /**
     * 操作员是否有该权限（PosGrant 中对应的位）。
     */
    public static boolean checkGrant(int posGrant, int grant) {
        // A grant value with several bits passes when any one of those bits is set.
        return (posGrant & grant) != 0;
    }

    /**
     * 设备唯一标识。
     */
    public static String createGuid(Context context) {
        // A new random UUID is made on every call.
        return UUID.randomUUID().toString();
    }

    /**
     * 调试日志，带参数时按 String.format 格式化。
     */
    public static void d(String tag, String format, Object... args) {
        // With no arguments the text is logged as it is, so a literal % in it cannot break
        // formatting.
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 is 10.5,
        // and adding 0.5 gives 11.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 底部导航栏高度（像素），没有时为 0。
     */
    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // The system dimension is looked up by name; a device without it gives id 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 生成新单号并记为 LastBillNo：门店编码 + 机号 + yyMMdd + 当天流水号，共 21 位。
     * 流水号接着 BillMaxNo（登录时服务器给的当天最大号），换了日期从 1 开始。
     */
    public static String getNewBillNo() throws Exception {
        String BranchCode = DbSQLite.GetSysParam("BranchCode", "");
        String ClientCode = DbSQLite.GetSysParam("ClientCode", "");
        String today = DateUtil.getLocalDateTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        // Dropping the first two digits of the year and the dashes leaves a six-digit yyMMdd part.
        String prefix = BranchCode + ClientCode + today.substring(2).replace("-", "");
        long maxNo = 0;
        // The stored counter counts only for today; on a new day, or with no stored date,
        // numbering starts again at 1.
        if (today.equals(DbSQLite.GetSysParam("BillDate", ""))) {
            String billMaxNo = DbSQLite.GetSysParam("BillMaxNo", "0");
            // BillMaxNo may hold a full bill number with today's prefix or just the sequence; both
            // reduce to the sequence.
            if (billMaxNo.startsWith(prefix)) {
                billMaxNo = billMaxNo.substring(prefix.length());
            }
            maxNo = ParseLong(billMaxNo);
        }
        maxNo++;
        StringBuilder billNo = new StringBuilder(String.valueOf(maxNo));
        // Pads the sequence with zeros until the whole number is 21 characters. With a
        // 13-character prefix, sequence 7 becomes 00000007. A longer result is not cut.
        while (prefix.length() + billNo.length() < 21) {
            billNo.insert(0, '0');
        }
        billNo.insert(0, prefix);
        // Saved at once so that the next call continues from this number.
        DbSQLite.SetSysParam("BillDate", today);
        DbSQLite.SetSysParam("BillMaxNo", String.valueOf(maxNo));
        DbSQLite.SetSysParam("LastBillNo", billNo.toString());
        return billNo.toString();
    }

    /**
     * 没有权限时请主管授权：输入主管账号密码，服务器验证通过后回调 listener。
     */
    public static void grantOperation(Context context, String title, double discountRate, PosEnumOperatorGrant grant,
                                      DialogPosGrantCheck.OnSureListener listener, int width, int height) {
        // The dialog carries out the check; listener is only handed over, and this method returns
        // before any answer.
        DialogPosGrantCheck dialog = new DialogPosGrantCheck(context, R.style.BottomDialog, grant, discountRate, title, width, height);
        dialog.mSureListener = listener;
        dialog.show();
    }

    /**
     * 十六进制的 Id 转成 long（64 位都可用）。
     */
    public static long hexStr2Int(String hex) {
        // longValue keeps the low 64 bits, so "ffffffffffffffff" gives -1; empty or non-hex text
        // throws NumberFormatException.
        return new BigInteger(hex, 16).longValue();
    }

    /**
     * 是否含有字母、数字以外的字符。
     */
    public static boolean isSpecialChar(String str) {
        // find() stops at the first match, so "ab-1" gives true and "" gives false.
        return Pattern.compile("[^a-zA-Z0-9]").matcher(str).find();
    }

    /**
     * 密码在本地数据库里的保存形式：随机盐和它的 PBKDF2 摘要（Base64，以 ":" 相连），不存明文。
     */
    public static String passwordDigest(String password) throws Exception {
        byte[] salt = new byte[16];
        // A fresh 16-byte salt on each call means the same password gives different text each
        // time; checking a password must re-derive the digest with the stored salt.
        new SecureRandom().nextBytes(salt);
        byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * 新明细行的标识：当前毫秒数；同一步里连着加的行可能落在同一毫秒，所以取值总在单上已有的每个标识之后。
     */
    public static long newFlag(List<SaleFlow> rows) {
        long flag = System.currentTimeMillis();
        // For example, rows flagged 1000 and 1005 at time 1003 give 1006; an empty list gives the
        // current time.
        for (SaleFlow row : rows) flag = Math.max(flag, row.flag + 1);
        return flag;
    }
}
