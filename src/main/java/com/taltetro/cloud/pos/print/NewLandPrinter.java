/*
 * Turns restaurant bills, table-change slips, member top-ups and report rows into fixed-width text
 * and prints them on a device printer reached through the device SDK's DeviceManager. myInitPrint
 * must run first: it connects the device and fills the printer field, which every print call uses.
 * Public entry points build a receipt section by section. Each section lays out columns with
 * helpers such as makeListItem, makeFooter, makeListHead and makeAlignCenter, which pad by GB2312
 * byte count against the 32-byte widths set in initParam, and sends one print call per string.
 * Most section methods catch their own errors and return false, and the entry points turn that
 * into an exception with a localised message.
 */
package com.taltetro.cloud.pos.print;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.nseries.NSConnV100ConnParams;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayFlag;
import com.taltetro.cloud.pos.enumEntity.PosEnumPayWay;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One instance holds one printer handle plus the layout widths; callers can set showPrintAgainText
 * before printBill to add the reprint marker to the bill content.
 */
public class NewLandPrinter {

    /**
     * Static, so every instance shares one manager; connectDevice fetches it again and overwrites
     * it on each connection.
     */
    private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
    private Context mContext;
    /**
     * Stays null until myInitPrint has run; SendLineText, printLine and getStatus all dereference
     * it.
     */
    private com.newland.mtype.module.common.printer.Printer printer;

    private String bigFontCom = "27,33,16,d,27,33,0";
    public boolean isPreview = false;
    public StringBuilder printPreview;
    public double needAmount = 0;//需要找零的金额
    /**
     * printBillEnd sets this back to false each time it prints a change line.
     */
    public boolean flagSaveChangeAmtData = false;//找零金额数据是否已保存

    //重打
    public boolean showPrintAgainText = false;

    private int footLine = 0;
    private int printCount = 1;
    //编码
    private String encodingType = "GB2312";
    //打印间隔
    protected int PrintDelay = 0;
    //单行宽度设置
    private int bytesOfLine = 0;
    //设置列宽
    //商品名称
    private int bytesOfName = 0;
    //商品单价
    private int bytesOfPrice = 0;
    //商品数量
    private int bytesOfNum = 0;
    //商品金额
    private int bytesOfSubtotal = 0;
    //信息
    private int bytesOfInfo = 0;
    //支付方式
    private int bytesOfPayway = 0;
    //支付金额
    private int bytesOfPay = 0;
    /**
     * Driver class name handed to DeviceManager.init in connectDevice.
     */
    private static final String K21_DRIVER_NAME="com.newland.me.K21Driver";
    private boolean bPrintItemCode = false;
    private boolean bPrintOriginalPrice = false;
    //小票打印：找零打印
    private boolean bIsPrintSmallChange = true;
    //小票打印-打印合计折扣
    private boolean bIsPrintSumDiscount = false;

    /**
     * Filled from the application context inside the recharge and score printers just before its
     * OperatorCode is read.
     */
    private ApplicationExt mAppcts;

    /**
     * Only stores the context and sets column widths; no device connection happens here, so
     * myInitPrint is still required before printing.
     */
    public NewLandPrinter(Context con)
    {
        mContext = con;
        initParam();
    }

    /**
     * Appending to an empty string turns whatever printer.getStatus() returns into text; fails if
     * myInitPrint has not run.
     */
    public String getStatus(){
        String status ="";
        status +=   printer.getStatus();
        return status;
    }

    /**
     * Connection errors are rethrown unchanged, since connectDevice already wraps them; the
     * printer module is looked up on the device only after connect() succeeds, then initialised.
     */
    public void myInitPrint() throws Exception
    {
        try{
            connectDevice();
        }catch (Exception exp) {
            throw exp;
        }
        printer = (com.newland.mtype.module.common.printer.Printer) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
    }

    //参数初始化
    private void initParam() {
        // All widths are GB2312 byte counts on a 32-byte line. The name column takes what is left:
        // 32 - 6 - 0 - 8 = 18. A price width of 0 makes makeListItem and makeListHead leave that
        // column out. Footer columns add up to 8 + 12 + 12 = 32.
        bytesOfLine = 32;
        bytesOfNum = 6;
        bytesOfPrice = 0;
        bytesOfSubtotal = 8;
        bytesOfName = bytesOfLine - bytesOfNum - bytesOfPrice - bytesOfSubtotal;;
        bytesOfInfo = 8;
        bytesOfPayway = 12;
        bytesOfPay = 12;
    }

    /**
     * Fetches the manager again, initialises it with the driver name, connection params and a
     * close-event listener, then connects. Any failure prints the original stack trace and is
     * replaced by a generic exception carrying a fixed disconnect message.
     */
    public void connectDevice() throws Exception {
        try{
            //连接设备
            deviceManager = ConnUtils.getDeviceManager();
            // The listener only logs: isSuccess means the device was closed on purpose, isFailed
            // means the link dropped; getUIHandler returning null supplies no UI handler for these
            // events.
            deviceManager.init(mContext, K21_DRIVER_NAME, new NSConnV100ConnParams(), new DeviceEventListener<ConnectionCloseEvent>() {// 设备链接断开事件监听器
                @Override
                public void onEvent(ConnectionCloseEvent event, Handler handler) {
                    if (event.isSuccess()) {
                        Log.v("NewLandPrinter--->","设备被主动断开");
                    }
                    if (event.isFailed()) {
                        Log.v("NewLandPrinter--->","设备链接异常断开");
                    }
                }
                @Override
                public Handler getUIHandler() {
                    return null;
                }
            });
            deviceManager.connect();
            // A fresh params object is set on the connected device after connect(), separate from
            // the one passed to init.
            deviceManager.getDevice().setBundle(new NSConnV100ConnParams());
        }catch (Exception exp){
            exp.printStackTrace();
            throw new Exception("设备链接异常断开");
        }
    }

    /**
     * Validates the lists, then prints head, content and, for normal bills only, the payment end,
     * followed by three blank lines. Each stage has its own failure message resource. A stage that
     * fails throws before later stages run, but lines already sent stay printed.
     */
    public void printBill(BillInfo bill, ArrayList<SaleFlow> saleFlowList, ArrayList<PayFlow> payFlowList) throws Exception
    {
        // Only the exact value "Y" selects a pre-settlement bill; any other value, null included,
        // means a normal bill that needs both sale lines and payment lines.
        boolean isPrintAdvance = "Y".equals(bill.IsPrintAdvancePayBill);
        if(isPrintAdvance){
            if(saleFlowList.size() == 0){
                throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed5));
            }
        }else if(saleFlowList.size() == 0 || payFlowList.size() == 0){
            throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed5));
        }
        if(!printBillHead(isPrintAdvance)){
            throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed2));
        }
        if(!printBillContent(bill, saleFlowList,isPrintAdvance)){
            throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed3));
        }
        if(!isPrintAdvance) {
            if(!printBillEnd(bill, payFlowList)){
                throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed4));
            }
        }
        SendLineText(" ");
        SendLineText(" ");
        SendLineText(" ");
    }

    /**
     * Centres the branch name read from system parameters. Returns false only when reading or
     * printing throws; an empty branch name prints nothing and still returns true.
     */
    private boolean printBillHead(boolean isAdvancePayBill)
    {
        boolean result = true;
        try
        {
            String branchName = DbSQLite.GetSysParam("BranchName", "");
            if(branchName != null && !"".equals(branchName)) {
                PrintCenterString(branchName);
                // The pre-settlement label sits inside the branch-name check, so with no branch
                // name an advance bill prints without it.
                if(isAdvancePayBill) PrintCenterString("预结账单");
            }
        }
        catch (Exception e)
        {
            Log.v("NewLandPrinter--->","PrintHead Fail! Reason:" + e.getMessage());
            result = false;
        }
        return result;
    }

    //打印票据信息
    private boolean printBillContent(BillInfo bill, ArrayList<SaleFlow> saleFlowList,boolean isAdvanceBill)
    {
        // Prints, in order: an optional reprint marker, the takeaway/table line, bill number,
        // operator with time, the column header between separator lines, one row per top-level
        // item with its modifiers and package children, then discount and totals.
        boolean result = true;
        try
        {
            String strDate = bill.OperDate;
            String no = "";
            // The date is reassigned to the same OperDate here; only the centred reprint marker
            // changes the output.
            if(showPrintAgainText)
            {
                String againFlag = mContext.getString(R.string.PrinterBaseBillAgainFlag);
                SendLineText(makeAlignCenter(againFlag));
                strDate = bill.OperDate;
            }
            // Pre-settlement bills show the bill date instead of the operation date.
            if(isAdvanceBill) strDate = bill.billDate;//预结账使用账单时间
            String tableName = "";
            // A table label is printed only when CardNo is non-empty, is not the literal text
            // "null", and is not exactly 13 characters long.
            if(!TextUtils.isEmpty(bill.CardNo) && !"null".equals(bill.CardNo.toString())&& bill.CardNo.length()!=13)
            {
                tableName = "桌号:" + bill.CardNo;
            }
            String takeOut = "";
            if(bill.IsTakeAway){
                takeOut = "外卖";
            }
            // The takeaway label comes before the table label on the same line, and the line is
            // skipped when both are empty.
            String strAlignLeft = takeOut + tableName;
            if(!TextUtils.isEmpty(strAlignLeft))SendLineText(strAlignLeft);
            no = mContext.getString(R.string.PrinterBaseNo);
            strAlignLeft = no + bill.BillNo;
            SendLineText(strAlignLeft);
            String name = mContext.getString(R.string.PrinterBaseSale);
            strAlignLeft = String.format("%s%s", name, bill.OperatorCode) + " " + strDate;
            SendLineText(strAlignLeft);
            //---------------------------------------------
            SendLineText(makeListLine());
            String qtyTitle = mContext.getString(R.string.PrinterBaseBillColumnQnty);
            String subtotalTitle = mContext.getString(R.string.PrinterBaseBillColumnSub);
            String price = mContext.getString(R.string.PrinterBaseBillColumnPrice);
            String item = mContext.getString(R.string.PrinterBaseBillColumnItem);
            strAlignLeft = makeListHead(item, price, qtyTitle, subtotalTitle);
            SendLineText(strAlignLeft);
            //---------------------------------------------
            SendLineText(makeListLine());
            // Totals are built only from top-level rows. Discount counts only items with a
            // positive OriginalPrice, as Qty * OriginalPrice - Amount: qty 2 at original 15 with
            // amount 25 adds 5.
            double sumQty = 0, sumDiscount = 0, sumMoney = 0;
            int rowNum = 0;//行数
            for(SaleFlow item1 : saleFlowList)
            {
                // 去除套餐子项
                if(!"2".equals(item1.packageType)) {
                    // Rows with packageType "2" are skipped entirely and do not take a row number;
                    // they appear only through their parent's PackageDetails in
                    // printPackageDetail.
                    rowNum = rowNum + 1;
                    sumQty = sumQty + item1.Qty;
                    if (item1.OriginalPrice > 0)
                    {
                        sumDiscount = sumDiscount + item1.Qty * item1.OriginalPrice - item1.Amount;
                    }
                    // Quantity drops trailing zeros (2.00 prints as 2); price and money always
                    // keep two decimals.
                    String saleQnty = GetNumberString(item1.Qty, true);
                    String salePrice = GetNumberString(item1.Price, false);
                    // A row's money adds flavour and ingredient surcharges and, for package
                    // parents ("1"), each child's surcharges but not the child's Amount. Example:
                    // amount 30 + flavour 2 + ingredient 3 + child flavour 1 = 36.00.
                    double perTotalMoney = item1.Amount+item1.FlavorAddAmount+item1.IngredientAmount;
                    if("1".equals(item1.packageType) && item1.PackageDetails!=null) {
                        for (SaleFlow pItem : item1.PackageDetails) {
                            perTotalMoney = perTotalMoney + pItem.FlavorAddAmount+pItem.IngredientAmount;
                        }
                    }
                    // The printed total is the sum of these surcharge-inclusive row amounts, not
                    // of Amount alone.
                    sumMoney = sumMoney + perTotalMoney;
                    String saleMoney = GetNumberString(perTotalMoney, false);
                    String itemName = item1.ItemName;
                    String specName = item1.itemSpecName;
                    if (!TextUtils.isEmpty(specName) && !"null".equalsIgnoreCase(specName)) itemName = itemName + "(" + specName + ")";
                    // The fit limit is bytesOfName - 2, 16 bytes by default. If name plus spec is
                    // too long, the spec is dropped and the name alone is tried. If that is still
                    // too long, the name is split.
                    int nameLength = itemName.getBytes(encodingType).length;
                    if (nameLength > (bytesOfName - 2))
                    {
                        itemName = item1.ItemName;
                        nameLength = itemName.getBytes(encodingType).length;
                        if (nameLength > (bytesOfName - 2))
                        {
                            // The split is by characters at (18 - 2) / 2 = 8, since a GB2312
                            // Chinese character takes 2 bytes. A 12-character Chinese name puts 8
                            // characters on the item row and 4 on an indented continuation line,
                            // and any spec follows on its own line.
                            String str1 = itemName.substring(0, (bytesOfName - 2) / 2);
                            String str2 = itemName.substring((bytesOfName - 2) / 2);
                            strAlignLeft = makeListItem(rowNum + "." + str1, salePrice, saleQnty, saleMoney);
                            SendLineText(strAlignLeft);
                            SendLineText("  " + str2);
                            if (!TextUtils.isEmpty(specName) && !"null".equalsIgnoreCase(specName))
                            {
                                SendLineText("  " + "(" + specName + ")");
                            }
                        }
                        else
                        {
                            strAlignLeft = makeListItem(rowNum + "." + itemName, salePrice, saleQnty, saleMoney);
                            SendLineText(strAlignLeft);
                            if (!TextUtils.isEmpty(specName) && !"null".equalsIgnoreCase(specName))
                            {
                                SendLineText("  " + "(" + specName + ")");
                            }
                        }
                    }
                    else
                    {
                        strAlignLeft = makeListItem(rowNum + "." + itemName, salePrice, saleQnty, saleMoney);
                        SendLineText(strAlignLeft);
                    }
                    //修法，加料，加份，份数
                    String flavors = item1.FlavorsIds;
                    // Ingredients print as name¥priceXqty followed by a space, then the flavour
                    // text that FlavorsUtils builds for the item quantity; both go under the row,
                    // indented two spaces.
                    if(!TextUtils.isEmpty(item1.ingredient) || (!TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors)))
                    {
                        StringBuilder sb=new StringBuilder();
                        if(!TextUtils.isEmpty(item1.ingredient)){
                            ArrayList<Ingredient> ingredients=IngredientUtils.getIngreList(item1.ingredient);
                            for(Ingredient ingredient:ingredients){
                                sb.append(ingredient.Name+"¥"+ingredient.Price+"X"+ingredient.Qty+" ");
                            }
                        }

                        if(!TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors))
                        {
                            String printFlavor = FlavorsUtils.showInSaleFlow(flavors, item1.Qty);
                            sb.append(printFlavor);
                        }
                        if(sb.length()>0) {
                            int flavorsLength = sb.toString().getBytes(encodingType).length;
                            // The limit is name + price + quantity widths, 24 bytes by default.
                            // Longer text is split at character 14. If the text is too short for
                            // that, substring throws and splits at 10 are tried, then at 6. A
                            // 13-character Chinese text (26 bytes) therefore splits 10 + 3. The
                            // second part is never wrapped again.
                            if (flavorsLength > bytesOfName + bytesOfPrice + bytesOfNum) {
                                try {
                                    String str1 = sb.toString().substring(0, 14);
                                    String str2 = sb.toString().substring(14);
                                    str1 = "  " + str1;
                                    str2 = "  " + str2;
                                    SendLineText(str1);
                                    SendLineText(str2);
                                } catch (StringIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    try {
                                        String str1 = sb.toString().substring(0, 10);
                                        String str2 = sb.toString().substring(10);
                                        str1 = "  " + str1;
                                        str2 = "  " + str2;
                                        SendLineText(str1);
                                        SendLineText(str2);
                                    } catch (StringIndexOutOfBoundsException e1) {
                                        e1.printStackTrace();
                                        String str1 = sb.toString().substring(0, 6);
                                        String str2 = sb.toString().substring(6);
                                        str1 = "  " + str1;
                                        str2 = "  " + str2;
                                        SendLineText(str1);
                                        SendLineText(str2);
                                    }
                                }
                            } else {
                                // Text within the limit prints on a single line with a two-space
                                // indent.
                                sb.insert(0, "  ");
                                SendLineText(sb.toString());
                            }
                        }
                    }
                    //打印套餐
                    if ( item1.PackageDetails!=null && item1.PackageDetails.size()>0){
                        // Package children print after the parent's own modifier lines.
                        printPackageDetail(item1.PackageDetails);
                    }
                }
            }
            //----------------------
            SendLineText(makeListLine());
            //-------------打印优惠-------------
            if (sumDiscount > 0)
            {
                // Printed in the payment-footer layout, and only when the accumulated discount is
                // positive.
                String DiscountName = mContext.getString(R.string.PrinterBaseBillDiscount);
                strAlignLeft = makeFooter(DiscountName, "", GetNumberString(sumDiscount, false));
                SendLineText(strAlignLeft);
            }
            //-------------打印合计-------------
            {
                // The total reuses the item-row layout: the label in the name column, the trimmed
                // total quantity, and sumMoney in the subtotal column.
                String totalQty = mContext.getString(R.string.PrinterBaseBillTotal);
                String Qty = GetNumberString(sumQty, true);
                strAlignLeft = makeListItem(totalQty, "", Qty, GetNumberString(sumMoney, false));
                SendLineText(strAlignLeft);
            }
            //---------------------------------------------
            SendLineText(makeListLine());
        }
        catch (Exception e)
        {
            // Any exception, including an encoding failure or a printer error, stops the remaining
            // content; rows already sent remain printed and the method returns false.
            Log.v("NewLandPrint--->", "PrintEnd失败:" + e.getMessage());
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 打印套餐
     * @param listSaleFlow
     * @throws Exception
     */
    private void printPackageDetail(List<SaleFlow> listSaleFlow) throws Exception {
        // Each child prints indented under its parent with a localised prefix and only its
        // quantity column; the price and subtotal columns stay blank. Modifiers wrap with the same
        // 24-byte, 14/10/6-character rule as parent rows, but use the full-width yen sign.
        // Exceptions are not caught here and reach printBillContent's handler.
        for(SaleFlow info:listSaleFlow){
            String saleQnty = GetNumberString(info.Qty, true);
            String itemName = mContext.getResources().getString(R.string.packagechild)+info.ItemName;
            if(itemName.isEmpty()){
                itemName = mContext.getResources().getString(R.string.packagechild)+info.ItemName;
            }
            String strAlignLeft = makeListItem("  "+itemName, "", saleQnty, "");
            SendLineText(strAlignLeft);
            //修法，加料，加份，份数
            String flavors = info.FlavorsIds;
            if (!TextUtils.isEmpty(info.ingredient) || (!TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors))) {
                StringBuilder sb=new StringBuilder();
                if(!TextUtils.isEmpty(info.ingredient)){
                    ArrayList<Ingredient> ingredients=IngredientUtils.getIngreList(info.ingredient);
                    for(Ingredient ingredient:ingredients){
                        sb.append(ingredient.Name+"￥"+ingredient.Price+"X"+ingredient.Qty+" ");
                    }
                }

                if (!TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors)) {
                    String printFlavor = FlavorsUtils.showInSaleFlow(flavors, info.Qty);
                    sb.append(printFlavor);
                }
                if (sb.length() > 0) {
                    int flavorsLength = sb.toString().getBytes(encodingType).length;
                    if (flavorsLength > bytesOfName + bytesOfPrice + bytesOfNum) {
                        try {
                            String str1 = sb.toString().substring(0, 14);
                            String str2 = sb.toString().substring(14);
                            str1 = "  " + str1;
                            str2 = "  " + str2;
                            SendLineText(str1);
                            SendLineText(str2);
                        } catch (StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            try {
                                String str1 = sb.toString().substring(0, 10);
                                String str2 = sb.toString().substring(10);
                                str1 = "  " + str1;
                                str2 = "  " + str2;
                                SendLineText(str1);
                                SendLineText(str2);
                            } catch (StringIndexOutOfBoundsException e1) {
                                e1.printStackTrace();
                                String str1 = sb.toString().substring(0, 6);
                                String str2 = sb.toString().substring(6);
                                str1 = "  " + str1;
                                str2 = "  " + str2;
                                SendLineText(str1);
                                SendLineText(str2);
                            }
                        }
                    } else {
                        sb.insert(0, "  ");
                        SendLineText(sb.toString());
                    }
                }
            }

        }
    }

    /**
     * Walks the payments in list order and skips entries whose PaymentCode is the small-change
     * code. Flagged change entries print as a change line. Every other entry prints its payment
     * name and amount, with a received or refund label only on index 0. A closing thanks line ends
     * the block.
     */
    private boolean printBillEnd(BillInfo bill, ArrayList<PayFlow> listPayFlow)
    {
        boolean result = true;
        String strAlignLeft;
        try
        {
            for(int i=0;i< listPayFlow.size();i++)
            {
                PayFlow pay = listPayFlow.get(i);
                if(pay.PaymentCode.equalsIgnoreCase(PosEnumPayWay.SmallChange.getValue()))
                    continue;
                String rpay = mContext.getString(R.string.PrinterBaseSaleRGet);
                // Return sales swap the received label for the refund label; the check compares
                // the SaleWay value with RETURN's value.
                if(bill.SaleWay.getValue()==PosEnumSellWay.RETURN.getValue()){
                    rpay = mContext.getString(R.string.PrinterBaseBillRAmount);
                }
                // PayFlag is compared with the enum ordinal, so this depends on the declaration
                // order of PosEnumPayFlag.
                if (pay.PayFlag == PosEnumPayFlag.SmallChange.ordinal())
                {
                    //找零金额
                    String change = mContext.getString(R.string.PrinterBaseBillChangeReturn);
                    // The absolute value is used both for the test and the printout, so a change
                    // of -5 prints as 5.00 and a zero change prints nothing.
                    if (Math.abs(pay.PayAmt) > 0)
                    {
                        strAlignLeft = makeFooter(change, pay.PaymentName, GetNumberString(Math.abs(pay.PayAmt), false));
                        SendLineText(strAlignLeft);
                        flagSaveChangeAmtData = false;
                    }
                }
                else
                {
                    double payamt = pay.PayAmt;
                    String strPay = GetNumberString(payamt, false);
                    if(i==0) {
                        strAlignLeft = makeFooter(rpay, pay.PaymentName, strPay);
                        SendLineText(strAlignLeft);
                    }
                    else {
                        strAlignLeft = makeFooter("" , pay.PaymentName, strPay);
                        SendLineText(strAlignLeft);
                    }
                    if (!flagSaveChangeAmtData)//不需要找零
                    {
                        if (pay.ChgAmount > 0 )
                        {
                        }
                    }
                }
            }
            //页脚感谢信息
            SendLineText(makeAlignCenter("谢谢惠顾!"));
        }
        catch (Exception e)
        {
            Log.v("NewLandPrinter--->", "PrintEnd失败:" + e.getMessage());
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 打印换桌单
     * @param bill
     * @param outTableList
     * @param inTableList
     * @throws Exception
     */
    public void printTableChangeBill(BillInfo bill,ArrayList<TablesInfo> outTableList,ArrayList<TablesInfo> inTableList)
            throws Exception{
        // Only delegates; a false result from the slip builder becomes an exception with a fixed
        // message.
        if(!printTableBillHead(bill,outTableList,inTableList)){
            throw new Exception("打印换桌单内容失败");
        }
    }

    /**
     * 打印换桌单的头部分
     * @param bill
     * @param outTableList
     * @param inTableList
     * @return
     */
    private boolean printTableBillHead(BillInfo bill,ArrayList<TablesInfo> outTableList,ArrayList<TablesInfo> inTableList){
        // Prints a centred title, the source tables after "转出：" and the target tables after "转入："
        // between separator lines, then bill number, the current time and the operator, with four
        // blank lines at the end. An empty table list prints just its prefix.
        boolean result = true;
        try{
            printCenterString("换桌单");
            SendLineText(makeListLine());
            StringBuilder outTableBuilder = new StringBuilder();
            // Joins names with a comma between items and none after the last, so A, B, C become
            // "A,B,C".
            for(int i=0;i<outTableList.size();i++) {
                if((i+1)!=outTableList.size()){
                    outTableBuilder.append(outTableList.get(i).Name).append(",");
                }else{
                    outTableBuilder.append(outTableList.get(i).Name);
                }
            }
            outTableBuilder.insert(0, "转出：");
            SendLineText(outTableBuilder.toString());
            StringBuilder inTableBuilder = new StringBuilder();
            for(int i=0;i<inTableList.size();i++) {
                if((i+1)!=inTableList.size()){
                    inTableBuilder.append(inTableList.get(i).Name).append(",");
                }else{
                    inTableBuilder.append(inTableList.get(i).Name);
                }
            }
            inTableBuilder.insert(0, "转入：");
            SendLineText(inTableBuilder.toString());
            SendLineText(makeListLine());
            SendLineText("单    号："+bill.BillNo);
            // The time is the device's current local time at printing, not a time taken from the
            // bill.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String time = DateUtil.getLocalDateTime(sdf);
            SendLineText("换桌时间："+time);
            SendLineText("操 作 员："+bill.OperatorCode);
            SendLineText(" ");
            SendLineText(" ");
            SendLineText(" ");
            SendLineText(" ");
        }catch (Exception exp){
            exp.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 储值或者积分打印
     * @param paymentCode
     * @param memberInfo
     * @param recharge
     * @param payMoney
     */
    public void printRechargeBill(String paymentCode,MemberInfo memberInfo,String recharge,String payMoney,int score)throws Exception {
        // Uses the normal bill head without the pre-settlement label. A score of 0 selects the
        // stored-value receipt; any other score, negative included, selects the points receipt,
        // whose return value is not checked.
        if(!printBillHead(false))
        {
            throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed2));
        }
        if (score==0){
            if(!printRechargeBillContent(paymentCode,memberInfo,recharge,payMoney))
            {
                throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed3));
            }
        }else {
            printScoreContent(memberInfo,score);
        }
    }

    /**
     * 打印储值
     * @param paymentCode
     * @param member
     * @param recharge
     * @param payMoney
     * @return
     */
    private boolean printRechargeBillContent(String paymentCode,MemberInfo member, String recharge, String payMoney)
    {
        // paymentCode must be non-null because equals is called on it. Five codes map to display
        // names, and any other code leaves the payment name empty.
        mAppcts = (ApplicationExt)mContext.getApplicationContext();
        String payName="";
        if(paymentCode.equals(PosEnumPayWay.WxPay.getValue())) {
            payName= "微信";
        } else if(paymentCode.equals(PosEnumPayWay.AliPay.getValue())) {
            payName= "支付宝";
        } else if(paymentCode.equals(PosEnumPayWay.BankCard.getValue())) {
            payName= "银行卡";
        } else if(paymentCode.equals(PosEnumPayWay.Cash.getValue())) {
            payName= "现金";
        } else if(paymentCode.equals(PosEnumPayWay.SissPay.getValue())) {
            payName= "示例pay";
        }
        String strAlignLeft = String.format("%s%s", mContext.getString(R.string.member_code_2), member.Code);
        SendLineText(strAlignLeft);

        strAlignLeft = String.format("%s%s", mContext.getString(R.string.pay_type), payName);
        SendLineText(strAlignLeft);

        strAlignLeft = String.format("%s%s", mContext.getString(R.string.rechargemoney), recharge);
        SendLineText(strAlignLeft);

        strAlignLeft = String.format("%s%s", mContext.getString(R.string.paymoney), payMoney);
        SendLineText(strAlignLeft);

        // The balance is parsed and rounded to 2 decimals, then printed through %s of a double, so
        // 12.5 prints as "12.5", not "12.50".
        double amt = ExtFunc.round(ExtFunc.parseDouble(member.RemainAmt),2);
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.store_value_2), amt);
        SendLineText(strAlignLeft);

        // The operator comes from the application object, not from the member record.
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.operator), mAppcts.OperatorCode);
        SendLineText(strAlignLeft);

        // Branch name and client code are read from system parameters with empty defaults, so
        // missing values print as a bare label.
        String BranchName = DbSQLite.GetSysParam("BranchName", "");
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.branch), BranchName);
        SendLineText(strAlignLeft);

        String BranchCode = DbSQLite.GetSysParam("ClientCode", "");
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.clientcode), BranchCode);
        SendLineText(strAlignLeft);

        // Minute precision here, unlike the table-change slip, which prints seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String time = DateUtil.getLocalDateTime(sdf);
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.print_time), time);
        SendLineText(strAlignLeft);

        SendLineText(" ");
        SendLineText(" ");
        SendLineText(" ");
        SendLineText(" ");
        // Always returns true when it returns; failures surface only as exceptions, which
        // printRechargeBill does not catch.
        return true;
    }

    /**
     * 积分充值打印
     * @param member
     * @param score
     * @return
     */
    private boolean printScoreContent(MemberInfo member,  int score)
    {
        // Prints member code, the given score, the member's remaining score as stored, operator,
        // branch, client code and time, then four blank lines; it returns true unless something
        // throws.
        mAppcts = (ApplicationExt)mContext.getApplicationContext();
        String strAlignLeft = String.format("%s%s", mContext.getString(R.string.member_code_2), member.Code);
        SendLineText(strAlignLeft);

        strAlignLeft = String.format("%s%s", mContext.getString(R.string.recharges), score);
        SendLineText(strAlignLeft);

        strAlignLeft = String.format("%s%s", mContext.getString(R.string.score_remain), member.RemainScore);
        SendLineText(strAlignLeft);

        strAlignLeft = String.format("%s%s", mContext.getString(R.string.operator), mAppcts.OperatorCode);
        SendLineText(strAlignLeft);

        String BranchName = DbSQLite.GetSysParam("BranchName", "");
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.branch), BranchName);
        SendLineText(strAlignLeft);

        String BranchCode = DbSQLite.GetSysParam("ClientCode", "");
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.clientcode), BranchCode);
        SendLineText(strAlignLeft);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String time = DateUtil.getLocalDateTime(sdf);
        strAlignLeft = String.format("%s%s", mContext.getString(R.string.print_time),time );
        SendLineText(strAlignLeft);

        SendLineText(" ");
        SendLineText(" ");
        SendLineText(" ");
        SendLineText(" ");
        return true;
    }


    /**
     * Same behaviour as PrintCenterString: centre, send, and return true.
     */
    private boolean printCenterString(String str)
    {
        boolean result = true;
        String strAlignLeft = makeAlignCenter(str);
        SendLineText(strAlignLeft);
        return result;
    }

    //按行数逐个打印
    public void changePrintLineNum(String str) {
        //按每行宽度一半的字符数换行
        int lengh = str.length();
        // Splits by characters, 16 per line, half of the 32-byte width. 40 characters give lines
        // of 16, 16 and 8, and 32 characters give two lines of 16.
        int changeNum = bytesOfLine / 2;
        // For an empty string, (0 - 1) / 16 truncates to 0, so x is 1 and a single empty string is
        // printed. The split counts characters, so 16 Chinese characters fill exactly 32 bytes.
        int x = (lengh - 1) / changeNum + 1;
        String data;
        for (int i = 0; i < x; i++) {
            if (i == x - 1) {
                data = str.substring(changeNum * i, str.length());

            } else {
                data = str.substring(changeNum * i, changeNum * (i + 1));
            }
            PrintLeftString(data);
        }
    }

    //将字符串居中对齐
    private String makeAlignCenter(String str) {
        // Pads only on the left with half the free bytes, rounded down. "谢谢惠顾!" is 4 * 2 + 1 = 9
        // bytes, giving (32 - 9) / 2 = 11 spaces. Text of 32 bytes or more gets no padding, and an
        // encoding error returns the text unchanged.
        StringBuilder text = new StringBuilder(str);
        try {
            //居中处理
            int spaceNum = (bytesOfLine - str.getBytes(encodingType).length) / 2;
            while (spaceNum > 0) {
                text.insert(0, " ");
                spaceNum--;
            }
        }
        catch (Exception exp)
        {
            Log.v("makeAlignCenter",exp.getMessage());
        }
        return text.toString();
    }

    //将字符串右对齐
    private String makeAlignRight(String str) {
        // Left-pads with spaces until the GB2312 byte length reaches the 32-byte line; longer text
        // is returned as is.
        StringBuilder text = new StringBuilder(str);
        try {
            //右对齐处理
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

    //生成货币栏
    private String makeFooter( String info, String payway, String payamt) {
        // Builds three columns: info left-aligned in 8 bytes, payway left-aligned in 12, amount
        // right-aligned in 12. "找零" + 4 spaces, "现金" + 8 spaces, then 8 spaces + "5.00" makes 32
        // bytes. A value wider than its column gets no padding and pushes the line past 32.
        StringBuilder text = new StringBuilder("");
        try {
            int spaceNum = 0;
            String strTmp = "";
            //信息
            strTmp = info;
            spaceNum = bytesOfInfo - strTmp.getBytes(encodingType).length;
            text.append(strTmp);
            text.append(GetSpaceWithNum(spaceNum));
            //支付方式
            if (bytesOfPayway > 0) {
                strTmp = payway;
                spaceNum = bytesOfPayway - strTmp.getBytes(encodingType).length;
                text.append(strTmp);
                text.append(GetSpaceWithNum(spaceNum));
            }
            //支付金额
            if (bytesOfPay > 0) {
                strTmp = payamt;
                spaceNum = bytesOfPay - strTmp.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(strTmp);
            }
        } catch (Exception exp) {
            Log.v("makefooter", exp.getMessage());
        }

        return text.toString();
    }
    //按编码字节数截取字符串
    private String subMaxLenghtString(String source, int length) throws UnsupportedEncodingException {
        // Drops characters from the end until the GB2312 byte length fits. With a limit of 5,
        // "ab中文" (6 bytes) becomes "ab中" (4 bytes), since a 2-byte character cannot be half kept.
        if (source.getBytes(encodingType).length > length) {
            String strTmp = "";
            for (int i = source.length(); i > 0; i--) {
                strTmp = source.substring(0, i);
                if (length - strTmp.getBytes(encodingType).length >= 0) {
                    break;
                }
            }
            source = strTmp;
        }
        return source;
    }

    //当列长度设置为0时，该列当前行为空不显示
    private String makeListItem(String name, String prc, String num, String sub) {
        // Builds one table row: the name left-aligned in 18 bytes, the price column omitted while
        // its width is 0, the quantity plus two trailing spaces right-aligned in 6, and the
        // subtotal right-aligned in 8. Quantity 2 and subtotal 36.00 give "   2  " and "   36.00".
        // Any column set to width 0 is left out.
        StringBuilder text = new StringBuilder("");
        int spaceNum = 0;
        String strTmp = "";
        try {
            //name 过长处理
            if (bytesOfName > 0) {
                spaceNum = bytesOfName - name.getBytes(encodingType).length;

                if (spaceNum >= 0) {
                    text.append(name);
                    text.append(GetSpaceWithNum(spaceNum));
                } else {
                    // An overlong name is cut back one character at a time until it fits 18 bytes.
                    // The padding then fills the gap, so a cut that would split a 2-byte character
                    // leaves one trailing space instead.
                    strTmp = name;
                    for (int i = name.length(); i > 0; i--) {
                        strTmp = name.substring(0, i);
                        if ((bytesOfName - strTmp.getBytes(encodingType).length >= 0)) {
                            break;
                        }
                    }
                    spaceNum = strTmp.getBytes(encodingType).length;
                    text.append(strTmp);
                    text.append(GetSpaceWithNum(bytesOfName - spaceNum));
                }
            }
            if (bytesOfPrice > 0) {
                strTmp = prc;
                spaceNum = bytesOfPrice - strTmp.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(strTmp);
            }
            if (bytesOfNum > 0) {
                strTmp = num + "  ";
                spaceNum = bytesOfNum - strTmp.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(strTmp);
            }
            if (bytesOfSubtotal > 0) {
                strTmp = sub;
                spaceNum = bytesOfSubtotal - strTmp.getBytes(encodingType).length;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(strTmp);
            }
        } catch (Exception exp) {
            Log.v("makelistitem", "转码失败");
            exp.printStackTrace();
        }

        return text.toString();

    }

    /**
     * Repeats theStr num times; a num of zero or less gives an empty string.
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
     * Caps the count at the line width and returns empty for zero or negative counts. This is why
     * overflowing columns in the layout helpers get no padding rather than an error.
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
     * Formats with two decimals using DecimalFormat's default HALF_EVEN rounding. With isCut,
     * trailing zeros are dropped by re-applying a shorter pattern: 2.00 becomes "2", 1.50 becomes
     * "1.5", 1.25 stays "1.25". The ".00" test comes first, so 10.00 gives "10", not "10.0".
     */
    private String GetNumberString(double theFloat, boolean isCut) {
        DecimalFormat formater = new DecimalFormat("###0.00");
        String returnStr = formater.format(theFloat);
        if (isCut) {
            //截取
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
     * Centres each title in its column with floor((width - len) / 2) spaces on both sides. When
     * the running text is still short of the summed widths, one space is added for the odd
     * remainder. A 5-byte title in the 18-byte column gets 6 + 5 + 6 = 17 bytes plus one space. On
     * an encoding failure it returns null.
     */
    private String makeListHead(String name, String prc, String num, String sub) {
        String s = null;
        StringBuilder text = new StringBuilder("");
        int len;
        int spaceNum;
        try {
            if (bytesOfName > 0) {
                len = name.getBytes(encodingType).length;
                spaceNum = (bytesOfName - len) / 2;//单侧空格数
                text.append(GetSpaceWithNum(spaceNum));
                text.append(name);
                text.append(GetSpaceWithNum(spaceNum));

                if (bytesOfName > text.toString().getBytes(encodingType).length) {
                    text.append(" ");
                }
            }
            if (bytesOfPrice > 0) {
                len = prc.getBytes(encodingType).length;
                spaceNum = (bytesOfPrice - len) / 2;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(prc);
                text.append(GetSpaceWithNum(spaceNum));

                if ((bytesOfName + bytesOfPrice) > text.toString().getBytes(encodingType).length) {
                    text.append(" ");
                }
            }
            if (bytesOfNum > 0) {
                len = num.getBytes(encodingType).length;
                spaceNum = (bytesOfNum - len) / 2;
                text.append(GetSpaceWithNum(spaceNum));
                text.append(num);
                text.append(GetSpaceWithNum(spaceNum));
                if ((bytesOfName + bytesOfNum + bytesOfPrice) > text.toString().getBytes(encodingType).length) {
                    text.append(" ");
                }
            }
            if (bytesOfSubtotal > 0) {
                len = sub.getBytes(encodingType).length;
                spaceNum = (bytesOfSubtotal - len) / 2;//单侧空格数
                text.append(GetSpaceWithNum(spaceNum));
                text.append(sub);
                text.append(GetSpaceWithNum(spaceNum));

                if ((bytesOfName + bytesOfNum + bytesOfPrice + bytesOfSubtotal) > text
                        .toString().getBytes(encodingType).length) {
                    text.append(" ");
                }
            }
            s = text.toString();

        } catch (Exception exp) {

            Log.v("makeListHead", "编码转换失败");
        }

        return s;
    }

    /**
     * Each call sends its string as one print command with a 30-second timeout and returns true.
     * Printer exceptions are not caught here and reach the calling section's handler.
     */
    private boolean SendLineText(String strText)
    {
        printer.print(strText,30, TimeUnit.SECONDS);
        return true;
    }

    /**
     * Puts the left text at the start and the right text at the end of the 32-byte line. "合计" (4
     * bytes) and "36.00" (5 bytes) get 23 spaces between them. If the two leave no room, including
     * exactly 0 bytes spare, the right text goes after a line break instead.
     */
    private String makeAlignSideLeft(String txtLeft, String txtRight) {

        StringBuilder text = new StringBuilder("");
        try {
            //左右对齐
            int spaceNum = bytesOfLine - txtLeft.getBytes(encodingType).length - txtRight.getBytes(encodingType).length;
            if (spaceNum > 0) {
                //空格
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
     * 生成分割线
     */
    private String makeListLine() {
        // A row of dashes as wide as the line, 32 by default.
        StringBuilder text = new StringBuilder("");
        int spaceNum = bytesOfLine;
        while (spaceNum > 0) {
            text.insert(0, "-");
            spaceNum--;
        }
        return text.toString();
    }

    //打印报表
    public boolean PrintReport(ArrayList<String> reportArray, StringBuilder errMsg)
    {
        // Sends each row unchanged, with no padding or wrapping, then three lines of two spaces.
        // Returns false if any print throws, and rows already sent stay printed.
        boolean result = true;
        try
        {
            for(String rowStr : reportArray)
            {
                PrintLeftString(rowStr);
            }
            SendLineText("  ");
            SendLineText("  ");
            SendLineText("  ");
        }
        catch (Exception e)
        {
            Log.v("NewLandPrinter--->", "printreport error:" + e.getMessage());
            result = false;
        }
        return result;
    }
    private boolean PrintCenterString(String str)
    {
        boolean result = true;
        String strAlignLeft = makeAlignCenter(str);
        SendLineText(strAlignLeft);
        return result;
    }

    /**
     * Sends the text unchanged, with no alignment, and always returns true.
     */
    private boolean PrintLeftString(String str)
    {
        boolean result = true;
        SendLineText(str);
        return result;
    }

    /**
     * Keeps the first and last characters and stars the rest: "13812345678" becomes "1*********8".
     * Strings of length 2 or less come back unchanged.
     */
    public String getHide(String str) {
        StringBuilder masked = new StringBuilder(str);
        for (int i = 1; i < str.length() - 1; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    /**
     * Raw public print with the same 30-second timeout as SendLineText; the printer must already
     * be set up by myInitPrint.
     */
    public void printLine(String lineString) {
        printer.print(lineString,30, TimeUnit.SECONDS);
    }
}
