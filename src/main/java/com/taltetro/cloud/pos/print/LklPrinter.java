/*
 * Formats receipt and report text for a card-terminal printer that is reached through a remote
 * device service, and sends it in one print call. Lines are queued as PrintItemObj entries in a
 * static list. PrintReport adds the report rows and trailing blank lines, passes the whole list to
 * printText, then clears it. The constructor starts an asynchronous bind when no service is held,
 * and reads column widths and print options from system parameters. Every width is counted in
 * encoded bytes, not characters, so a GB2312 Chinese character takes two of the 32 columns.
 */
package com.taltetro.cloud.pos.print;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;
import com.lkl.cloudpos.util.Debug;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.util.ExtFunc;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LklPrinter {

    /**
     * Shared by every instance and emptied by getInstance and after each PrintReport send, so
     * lines queued through one printer are sent by the next PrintReport on any instance.
     */
    private static ArrayList<PrintItemObj> dataList = new ArrayList<PrintItemObj>();
    /**
     * Set only by onServiceConnected and shared by all instances, so the constructor binds only
     * while it is still null; PrintReport cannot reach the printer until the bind has completed.
     */
    public static AidlDeviceService serviceManager = null;

    /**
     * Replaced by each getInstance call, so every call yields a fresh instance rather than a
     * shared one.
     */
    private static LklPrinter printer = null;

    /**
     * Looked up again from serviceManager at the start of every PrintReport.
     */
    private AidlPrinter printerDev = null;
    public StringBuilder printPreview;
    public boolean isPreview = false;
    public double needAmount = 0.00;                //找零金额
    public boolean flagSaveChangeAmtData = false;   //找零情况下是否保存至数据库
    public boolean showPrintAgainText = false;      //是否显示重打印重印标志

    private Context mContext;
    private ApplicationExt mAppcts;


    /**
     * Number of blank lines PrintReport appends after the report rows; initParam sets it to
     * PrintFootLine plus 2.
     */
    private int footLine = 0;                 //结尾空行
    private int printCount = 1;
    /**
     * All byte counts used for padding and truncation are measured in this encoding, where ASCII
     * takes one byte and a Chinese character takes two.
     */
    private String encodingType = "GB2312";        //制定编码

    protected int PrintDelay = 0;
    /**
     * Printable width of one line in bytes, set to 32 in initParam.
     */
    private int bytesOfLine = 0;                   //每行打印数量

    /**
     * Widths of the goods-list columns; the name column takes whatever the other three leave of
     * the line.
     */
    private int bytesOfName = 0;
    private int bytesOfPrice = 0;
    private int bytesOfNum = 0;
    private int bytesOfSubtotal = 0;
    private int bytesOfInfo = 0;


    /**
     * Widths of the payway and amount columns in makeFooter; together with bytesOfInfo they fill
     * the 32-byte line.
     */
    private int bytesOfPayway = 0;
    private int bytesOfPay = 0;

    private boolean bPrintItemCode = false;
    private boolean bPrintOriginalPrice = false;
    private boolean bIsPrintSmallChange = true;
    private boolean bIsPrintSumDiscount = false;


    final public static String LKL_SERVICE_ACTION = "lkl_cloudpos_mid_service";

    /**
     * Shared by every instance; a connect stores the device service in serviceManager, while a
     * disconnect only logs and leaves the old reference in place.
     */
    private static ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debug.d("AidlService服务断开了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            if (serviceBinder != null) {
                serviceManager = AidlDeviceService.Stub.asInterface(serviceBinder);
            }
        }
    };

    public LklPrinter(Context context) {
        mContext = context;
        if(null==serviceManager){
            bindService(mContext);
        }
        initParam();
    }

    /**
     * Clears the shared queue before building the new instance, which drops any lines queued
     * earlier and not yet printed.
     */
    public static LklPrinter getInstance(Context context) {
        dataList.clear();
        printer=new LklPrinter(context);
        return printer;
    }

    /**
     * Android rejects implicit intents for bindService from 5.0 on, so the action is resolved to
     * one concrete component. Null is returned when no service or more than one service matches.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        Intent explicitIntent = null;

        // Make sure only one match was found
        if(resolveInfo!=null){
            if(resolveInfo.size() == 1) {
                ResolveInfo serviceInfo = resolveInfo.get(0);
                // Get component info and create ComponentName
                String packageName = serviceInfo.serviceInfo.packageName;
                String className = serviceInfo.serviceInfo.name;
                ComponentName component = new ComponentName(packageName, className);

                // Create a new intent. Use the old one for extras and such reuse
                explicitIntent = new Intent(implicitIntent);

                // Set the component to be explicit
                explicitIntent.setComponent(component);
            }
        }


        return explicitIntent;
    }

    /**
     * When the action does not resolve to exactly one service, nothing is bound and serviceManager
     * stays null, so later PrintReport calls return false.
     */
    public static void bindService(Context context){
        Intent intent = new Intent();
        intent.setAction(LKL_SERVICE_ACTION);

        Intent explicitIntent = createExplicitFromImplicitIntent(context, intent);
        if (explicitIntent == null) {
            return;
        }
        Intent eintent = new Intent(explicitIntent);
        context.bindService(eintent, conn, Context.BIND_AUTO_CREATE);
    }

    public static void unBind(Context context){
        if(conn!=null) {
            context.unbindService(conn);
        }
    }

    /**
     * With these widths the name column gets 32 - 6 - 0 - 8 = 18 bytes; the price column is 0
     * wide, so list rows carry no price.
     */
    private void initParam() {
        bytesOfLine = 32;

        bytesOfNum = 6;
        bytesOfPrice = 0;
        bytesOfSubtotal = 8;
        bytesOfName = bytesOfLine - bytesOfNum - bytesOfPrice - bytesOfSubtotal;
        bytesOfInfo = 8;
        bytesOfPayway = 12;
        bytesOfPay = 12;


        // The default "3" gives 3 + 2 = 5 trailing blank lines.
        footLine = ExtFunc.ParseInt(DbSQLite.GetSysParam("PrintFootLine", "3")) + 2;
        printCount = ExtFunc.ParseInt(DbSQLite.GetSysParam("PrintNoteCount", "1"));

        //是否打印合计折扣
        bIsPrintSumDiscount = DbSQLite.GetSysParam("IsPrintSumDiscount", "N").equalsIgnoreCase("Y");

        //是否打印项目编码
        String strTmp = DbSQLite.GetSysParam("xp_param", "00");
        // The first character of xp_param switches item codes on and everything after it switches
        // original prices on, so "10" enables codes only and "11" enables both. The value needs at
        // least one character or substring throws.
        if (strTmp.substring(0, 1).equalsIgnoreCase("1"))
            bPrintItemCode = true;

        //是否打印原价
        if (strTmp.substring(1).equalsIgnoreCase("1"))
            bPrintOriginalPrice = true;
    }

    /**
     * 打印数量修改，每行设定
     *
     * @param str 本次打印信息
     */
    public void changePrintLineNum(String str) {
        // Splits by characters, not bytes, into chunks of bytesOfLine / 2 = 16, so even 16
        // double-byte characters fit one line. For example, 40 characters give x = 39 / 16 + 1 = 3
        // chunks of 16, 16 and 8. An empty string gives x = 1 and queues one empty line.
        String data = "";
        int lengh = str.length();
        int x = (lengh - 1) / (bytesOfLine / 2) + 1;
        for (int i = 0; i < x; i++) {
            if (i == x - 1) {
                data = str.substring(bytesOfLine / 2 * i, str.length());
            } else {
                data = str.substring(bytesOfLine / 2 * i, bytesOfLine / 2 * (i + 1));
            }

            PrintLeftString(data);
        }
    }

    /**
     * 打印文本居中格式化
     *
     * @param str 需要居中的字符串
     */
    private String makeAlignCenter(String str) {
        StringBuilder text = new StringBuilder(str);
        try {
            // For example "合计" is 4 bytes, so (32 - 4) / 2 = 14 spaces go in front; text wider
            // than the line gets no padding.
            int spaceNum = (bytesOfLine - str.getBytes(encodingType).length) / 2;
            while (spaceNum > 0) {
                text.insert(0, " ");
                spaceNum--;
            }
        } catch (Exception e) {
            Log.v("makeAlignCenter", e.getMessage());
        }

        return text.toString();
    }

    /**
     * 打印文本居右格式化
     *
     * @param str 需要居右的字符串
     */
    private String makeAlignRight(String str) {
        StringBuilder text = new StringBuilder(str);
        try {
            // Pads on the left until the byte length reaches 32; longer text is returned
            // unchanged.
            int spaceNum = bytesOfLine - str.getBytes(encodingType).length;
            while (spaceNum > 0) {
                text.insert(0, " ");
                spaceNum--;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * 底部打印信息
     *
     * @param info   打印的信息
     * @param payway 支付方式描述
     * @param payamt 支付金额描述
     * @return 格式化后输出的字符串
     */
    private String makeFooter(String info, String payway, String payamt) {
        StringBuilder text = new StringBuilder("");
        String strTmp = info;


        try {
            // The info text is left-aligned in 8 bytes, the payway left-aligned in 12 and the
            // amount right-aligned in 12. An overlong field gets no padding (negative counts give
            // no spaces) and pushes the later fields to the right.
            int spaceNum = bytesOfInfo - strTmp.getBytes(encodingType).length;
            text.append(strTmp);
            text.append(GetSpaceWithNum(spaceNum));


            if (bytesOfPayway > 0) {
                strTmp = payway;
                spaceNum = bytesOfPayway - strTmp.getBytes(encodingType).length;
                text.append(strTmp);
                text.append(GetSpaceWithNum(spaceNum));
            }
            if (bytesOfPay > 0) {
                strTmp = payamt;
                spaceNum = bytesOfPay - strTmp.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(strTmp);
            }
        } catch (Exception e) {
            Log.v("makefooter", e.getMessage());
        }

        return text.toString();
    }

    // 截取指定长度字符串 判断长度是否大于指定长度
    private String subMaxLenghtString(String source, int length) throws UnsupportedEncodingException {
        String returnStr = null;
        String strTmp = "";
        if (source.getBytes(encodingType).length > length) {

            for (int I = source.length(); I > 0; I--) {
                strTmp = source.substring(0, I);
                if (length - strTmp.getBytes(encodingType).length >= 0) {
                    break;
                }
            }
            returnStr = strTmp;
        } else {
            returnStr = source;
        }
        return returnStr;
    }

    /**
     * 商品清单项格式化
     */
    private String makeListItem(String name, String prc, String num, String sub) {
        StringBuilder text = new StringBuilder("");

        try {
            int spaceNum = 0;
            int strNum = 0;

            // The name is left-aligned and cut to 18 bytes by removing whole characters, and any
            // byte left over after a cut is filled with a space. Number and subtotal are
            // right-aligned: name "薯条", num "2" and sub "12.50" give 4 + 14, then 5 + 1, then 3 +
            // 5, which is exactly 32 bytes.
            if (bytesOfName > 0) {
                String value = name;
                spaceNum = bytesOfName - value.getBytes(encodingType).length;
                String strTmp = name;
                if (spaceNum < 0) {
                    for (int I = name.length(); I > 0; I--) {
                        strTmp = name.substring(0, I);
                        if (bytesOfName - strTmp.getBytes(encodingType).length >= 0) {
                            break;
                        }
                    }
                    strNum = strTmp.getBytes(encodingType).length;
                    text.append(strTmp);
                    text.append(GetSpaceWithNum(bytesOfName - strNum));
                } else {
                    text.append(value);
                    text.append(GetSpaceWithNum(spaceNum));
                }
            }
            if (bytesOfPrice > 0) {
                String value = prc;
                spaceNum = bytesOfPrice - value.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
            }
            if (bytesOfNum > 0) {
                String value = num;
                spaceNum = bytesOfNum - value.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
            }
            if (bytesOfSubtotal > 0) {
                String value = sub;
                spaceNum = bytesOfSubtotal - value.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
            }
        } catch (Exception e) {
            Log.v("makelistitem", "转码失败");
            e.printStackTrace();
        }


        return text.toString();
    }

    /**
     * Repeats theStr num times; zero or a negative num gives an empty string.
     */
    private String GetStringWithChar(String theStr, int num) {
        StringBuilder str = new StringBuilder("");
        while (num > 0) {
            str.append(theStr);
            num--;
        }

        return str.toString();
    }

    /**
     * Callers pass raw width differences, so negative counts must give no spaces, and counts above
     * the line width are capped at 32.
     */
    private String GetSpaceWithNum(int num) {
        StringBuilder str = new StringBuilder("");
        if (num > bytesOfLine) {
            num = bytesOfLine;
        }
        while (num > 0) {
            str.append(" ");
            num--;
        }
        return str.toString();
    }


    /**
     * 根据0.00的类型转化为去0后的字符串
     */
    private String GetNumberString(double theFloat, boolean isCut) {
        // The value is always rounded to two decimals first, and with isCut the trailing zeros are
        // then dropped. So 12.00 gives "12", 12.50 gives "12.5" and 12.34 stays "12.34".
        DecimalFormat formater = new DecimalFormat("###0.00");
        String returnStr = formater.format(theFloat);
        if (isCut) {
            if (returnStr.endsWith(".00")) {
                formater.applyPattern("###0");
            } else if (returnStr.endsWith("0")) {
                formater.applyPattern("###0.0");
            } else {
                formater.applyPattern("###0.00");
            }
        }
        return formater.format(theFloat);
    }

    /**
     * 清单打印行表头
     *
     * @param name 名称表头文字
     * @param prc  单价表头文字
     * @param num  数量表头文字
     * @param sub  小计表头文字
     * @return 本行数据<h2>
     * <font color=#E47833 >与makeListItem配合用于商品清单表头和商品行的统一行格式</font>
     * </h2>
     */
    private String makeListHead(String name, String prc, String num, String sub) {
        StringBuilder text = new StringBuilder("");
        int spaceNum;
        int len = 0;
        String returnStr = null, value;
        try {
            if (bytesOfName > 0) {
                value = name;
                len = value.getBytes(encodingType).length;
                spaceNum = (bytesOfName - len) / 2;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
                text.append(GetSpaceWithNum(spaceNum));

                if (bytesOfName > text.toString().getBytes(encodingType).length)
                    text.append(" ");
            }
            if (bytesOfPrice > 0) {
                value = prc;
                len = value.getBytes(encodingType).length;
                spaceNum = (bytesOfPrice - len) / 2;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
                text.append(GetSpaceWithNum(spaceNum));

                if (bytesOfName + bytesOfPrice > text.toString().getBytes(encodingType).length)
                    text.append(" ");
            }
            if (bytesOfNum > 0) {
                value = num;
                len = value.getBytes(encodingType).length;
                spaceNum = (bytesOfNum - len) / 2;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
                text.append(GetSpaceWithNum(spaceNum));

                if (bytesOfName + bytesOfNum + bytesOfPrice > text.toString().getBytes(encodingType).length)
                    text.append(" ");
            }
            if (bytesOfSubtotal > 0) {
                value = sub;
                len = value.getBytes(encodingType).length;
                spaceNum = (bytesOfSubtotal - len) / 2;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(value);
                text.append(GetSpaceWithNum(spaceNum));

                if (bytesOfName + bytesOfNum + bytesOfPrice + bytesOfSubtotal > text.toString().getBytes(encodingType).length)
                    text.append(" ");
            }

            returnStr = text.toString();
        } catch (Exception ex) {
            Log.v("makeListHead", "编码转换失败");
        }

        return returnStr;
    }


    /**
     * 发送单行文本格式，加入待打印列表
     *
     * @param strText 需要打印的字符串
     * @return 总是返回true
     */
    private boolean SendLineText(String strText) {
        // Only queues the line in the shared list; nothing reaches the device until PrintReport
        // sends it.
        dataList.add(new PrintItemObj(strText));
        return true;
    }

    /**
     * 打印左右位置（不等）文本格式化
     */
    private String makeAlignSideLeft(String txtLeft, String txtRight) {
        StringBuilder text = new StringBuilder("");
        try {
            // The left text and the right text are separated by spaces so the pair fills 32 bytes,
            // for example "合计" (4) and "25.00" (5) with 23 spaces. When no space is left,
            // including an exact fit, the right text moves to its own line after a newline.
            int spaceNum = bytesOfLine - txtLeft.getBytes(encodingType).length - txtRight.getBytes(encodingType).length;

            if (spaceNum > 0) {
                text.append(txtRight);
            } else {
                text.append("\n" + txtRight);
            }

            while (spaceNum > 0) {
                text.insert(0, " ");
                spaceNum--;
            }

            text.insert(0, txtLeft);
        } catch (Exception e) {
            Log.v("makeAlignSideLeft", e.getMessage());
        }

        return text.toString();
    }


    /**
     * A full-width rule of 32 dashes.
     */
    private String makeListLine() {
        StringBuilder text = new StringBuilder("");
        int spaceNum = bytesOfLine;

        while (spaceNum > 0) {
            text.insert(0, "-");
            spaceNum--;
        }

        return text.toString();
    }

    /**
     * 打印报表
     *
     * @param reportArray 报表的每一行内容扩充到reportArray 行收集完毕，可一次性发送到打印
     * @param errMsg      错误信息
     * @return 发送成功返回true，出错返回false
     */
    public boolean PrintReport(ArrayList<String> reportArray, StringBuilder errMsg) {
        boolean result = true;
        try {
            // If the bind has not completed, serviceManager is null and the outer catch returns
            // false. That path skips the clear, so the queued lines stay for the next call.
            printerDev = AidlPrinter.Stub.asInterface(serviceManager.getPrinter());

            for (String rowStr : reportArray) {
                PrintLeftString(rowStr);
            }

            // Blank lines sent after the report, counted from the PrintFootLine setting.
            for (int i = 0; i < footLine; i++) {
                SendLineText("  ");
            }
            try {
                // Sends every queued line, including lines queued before this report; the list is
                // cleared afterwards.
                printerDev.printText(dataList, new AidlPrinterListener.Stub() {

                    // Both callbacks are empty, so finish and error events from the device are
                    // ignored. A true result only means the printText call returned without a
                    // RemoteException.
                    @Override
                    public void onPrintFinish() throws RemoteException {
                    }

                    @Override
                    public void onError(int errorCode) throws RemoteException {
                    }
                });
            } catch (RemoteException e) {
                // A failed remote call is logged and makes the method return false.
                e.printStackTrace();
                result = false;
            }
            // Cleared whether or not the remote call failed, so lines from a failed send are not
            // retried.
            dataList.clear();
        } catch (Exception e) {
            Log.v("printreport error", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * 发送居中字符串
     *
     * @param str 居中的字符串
     */
    private boolean PrintCenterString(String str) {
        SendLineText(makeAlignCenter(str));
        return true;
    }

    /**
     * 发送居左字符串
     *
     * @param str 居左的字符串
     */
    private boolean PrintLeftString(String str) {
        // Queues the text as it is, with no width check or wrapping.
        SendLineText(str);
        return true;
    }


    /**
     * Keeps the first and last characters and masks every one in between, so "1234567" becomes
     * "1*****7". Strings of two characters or fewer come back unchanged.
     */
    public String getHide(String str) {

        StringBuilder masked = new StringBuilder(str);
        for (int i = 1; i < str.length() - 1; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    /**
     * Public way to queue a raw line in the shared list; the line is printed by the next
     * PrintReport on any instance.
     */
    public void printLine(String lineString) {
        dataList.add(new PrintItemObj(lineString));
    }
}
