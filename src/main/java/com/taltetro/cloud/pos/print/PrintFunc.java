/*
 * Formats point-of-sale output into fixed-width text lines and printer command bytes, and hands
 * every byte to the subclass's SendData. The tickets are customer bills, kitchen tickets,
 * table-change slips, member recharge and points slips, and plain reports. The constructor reads
 * command strings, the character set and a 32- or 40-column layout from DbSQLite system
 * parameters, and those widths drive every alignment helper. Each public print method sets
 * bigFontCom for its ticket kind, sends the init command, writes content through SendLineText and
 * then calls PrintCut. Content builders catch their own exceptions and return a boolean, which the
 * public methods turn into an Exception with a localized message.
 */
package com.taltetro.cloud.pos.print;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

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
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the transport through ConnectPrinter, ClosePrinter and SendData. PrintCut also
 * checks for the BluetoothPrinter subclass by type.
 */
public abstract class PrintFunc{

	protected Context mContext;
	public double needAmount=0;
	public boolean flagSaveChangeAmtData=false;

	/**
	 * PrintBillContent reads this to add a centred reprint marker line. The constructor resets it
	 * to false, so a caller must set it after construction and before printBill.
	 */
	public boolean showPrintAgainText = false;// 重印小票需要添加 [重印] 标记

	/**
	 * These command strings are comma-separated decimal byte values parsed by SendCommand.
	 * bigFontCom and outTextCom also hold a "d" item; splitting on ",d," turns it into a part sent
	 * before the text and a part sent after it.
	 */
	private String initCom;//打印机初始化指令
	/**
	 * Customer and kitchen tickets share this field. InitBillParams and InitKBillParams overwrite
	 * it, so each public print method sets it before building lines.
	 */
	private String bigFontCom;//用于放大打印票头
	private String outTextCom;//用于替代无文本打印指令
	private String cutCom;//切纸指令
	/**
	 * Every byte measurement in the alignment helpers uses this encoding, so column widths are
	 * counted in its bytes. Under GB2312 a Chinese character counts as two bytes and an ASCII
	 * character as one.
	 */
	private String encodingType="GB2312";// 发送内容编码格式
	protected int PrintDelay=0;//打印延迟
	/**
	 * The constructor sets the column widths below together so that a row adds up to bytesOfLine:
	 * 18+8+6+8 = 40 on 80mm and 18+0+6+8 = 32 on 58mm. A zero price width drops that column from
	 * makeListHead and makeListItem.
	 */
	private int bytesOfLine=0;// 每行行宽 40或32
	private int bytesOfName=0;// 打印对齐处理
	private int bytesOfPrice=0;// 格式：名称 单价 数量 小计
	private int bytesOfNum=0;
	private int bytesOfSubtotal=0;
	/**
	 * Footer widths for makeFooter add up to the line: 10+10+20 = 40 on 80mm and 8+12+12 = 32 on
	 * 58mm.
	 */
	private int bytesOfInfo=0;// message footer start
	private int bytesOfPayway=0;
	private int bytesOfPay=0;

	/**
	 * Kitchen widths are 32+8 on 80mm and 24+8 on 58mm. makeAlignHead and makeAlignItem use only
	 * half of each.
	 */
	private int bytesOfKitName=0;// kitchenprint width
	private int bytesOfKitNum=0;

	/**
	 * Only the recharge and points printers fill this from the application context, and both read
	 * the operator code from it.
	 */
	private ApplicationExt mAppcts;

	/**
	 * Selects the character-count line breaks used for kitchen item names and package children.
	 */
	private boolean is80Width = false; // 默认是58mm打印机

	/**
	 * Reads every setting from DbSQLite system parameters; isKitBill picks the kitchen width
	 * parameter instead of the receipt one. Only the exact value "40" selects the 80mm layout. Any
	 * other value, including the "32" fallback, gives the 58mm layout.
	 */
	PrintFunc(Context ctx, boolean isKitBill) {
		try {
			mContext = ctx;
			//获取的打印机初始化字符串，默认初始化
			initCom=DbSQLite.GetSysParam("PrintInitCom", "27,64");
			//获取的打印大字体指令，默认大号头
			bigFontCom=DbSQLite.GetSysParam("PrintHeadCom", "27,33,16,d,27,33,0");
			//发送文本指令
			outTextCom=DbSQLite.GetSysParam("PrintTextCom","d");
			//cut com
			cutCom=DbSQLite.GetSysParam("PrintCutCom", "27,105");
			String charsWidth;
			if(isKitBill) {
				charsWidth = DbSQLite.GetSysParam("KitPrintCharsWidth","32");
			}else{
				charsWidth = DbSQLite.GetSysParam("CharsWidth","32");// 32/40列
			}

			if ("40".equals(charsWidth)) { // 80mm
				is80Width = true;
				bytesOfLine=40;// 每行行宽 40或32个英文字符
				bytesOfName=18;// 打印对齐处理
				bytesOfNum=6;// 格式：名称 数量 单价 小计
				bytesOfPrice=8;
				bytesOfSubtotal=8;
				bytesOfInfo=10;// message footer start
				bytesOfPay=20;
				bytesOfPayway=10;

				bytesOfKitName=32;// kitchenprint width
				bytesOfKitNum=8;
			} else { // 58mm
				is80Width = false;
				bytesOfLine=32;// 每行行宽 40或32个英文字符
				bytesOfName=18;// 打印对齐处理
				bytesOfNum=6;// 格式：名称 数量 单价 小计
				bytesOfPrice=0;
				bytesOfSubtotal=8;
				bytesOfInfo=8;// message footer start
				bytesOfPay=12;
				bytesOfPayway=12;

				bytesOfKitName=24;// kitchenprint width
				bytesOfKitNum=8;
			}

			showPrintAgainText = false;
			encodingType = DbSQLite.GetSysParam("CharSet", mContext.getString(R.string.CharSetGB2312));
		} catch (Exception e) {
			// If any parameter read fails, the error is only logged and later fields keep their
			// initial values, such as zero column widths and the GB2312 encoding default.
			Log.v("构造对象异常",e.getMessage());
		}
	}

	/**
	 * Restores the configured receipt big-font command after a kitchen or table-change print has
	 * replaced it.
	 */
	private void InitBillParams() {
		//获取的大字体指令
		bigFontCom=DbSQLite.GetSysParam("PrintHeadCom", "27,33,16,d,27,33,0");
	}

	/**
	 * Kitchen and table-change tickets use this fixed command instead of the configured one.
	 * Splitting it on ",d," gives "29,33,17" to send before large text and "29,33,0" to send after
	 * it.
	 */
	private void InitKBillParams() {
		//厨打大字体指令
		bigFontCom = "29,33,17,d,29,33,0";
	}

	/**
	 * 初始化打印机
	 */
	private boolean InitPrinter() {
		return SendCommand(initCom);
	}

	/**
	 * 发送前端控制指令
	 */
	private boolean SendCommand(String command) {
		// Turns a comma-separated list of decimal values into one byte array and sends it in a
		// single SendData call, so "27,64" becomes the bytes 27 and 64. Each value is cast to
		// byte, which keeps only the low eight bits of anything above 255. An empty command sends
		// nothing and still returns true; a failure while parsing or sending returns false.
		boolean send_result = true;
		if (command.length() != 0) {
			try {
				byte[] tmpByte;
				String[] sendArray = ExtFunc.RecvSplit(command, ",");
				tmpByte = new byte[sendArray.length];
				for (int i = 0; i < sendArray.length; i++) {
					String str = sendArray[i];
					tmpByte[i] = (byte) ExtFunc.ParseInt(str);
				}
				Log.v("发送指令", command);
				SendData(tmpByte);
			} catch (Exception e) {
				Log.v("发送指令失败", "发送打印指令失败");
				send_result = false;
			}
		}
		return send_result;
	}

	/**
	 * 打印清单
	 */
	public void printBill(BillInfo bill, ArrayList<SaleFlow> listSaleFlow, ArrayList<PayFlow> listPayFlow) throws Exception{
		//预结账
		boolean isPrintAdvance = "Y".equals(bill.IsPrintAdvancePayBill);
		// An advance bill needs only sale rows, because its payment section is never printed. A
		// normal bill also needs at least one payment row.
		if(isPrintAdvance){
			if(listSaleFlow.size()==0){
				throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed5));
			}
		}else{
			if(listSaleFlow.size()==0||listPayFlow.size()==0){
				throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed5));
			}
		}

		// The steps run in a fixed order: font setup, printer init, head, items, then payments.
		// The first step that fails throws its own message, and whatever was already sent stays on
		// the paper.
		InitBillParams();
		if(!InitPrinter()){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed1));
		}
		if(!PrintBillHead(isPrintAdvance)){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed2));
		}
		if(!PrintBillContent(bill, listSaleFlow, isPrintAdvance)){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed3));
		}
		if(!isPrintAdvance){ // 预结账不打印付款的数据
			if(!PrintBillEnd(bill, listPayFlow)){
				throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed4));
			}
		}

		// Three blank lines feed the last text past the cutter before PrintCut.
		SendLineText(" ");
		SendLineText(" ");
		SendLineText(" ");
		PrintCut();
	}

	/**
	 * 打印厨打
	 */
	public void printKitBill(int printIndex, BillInfo bill, ArrayList<SaleFlow> listSaleFlow, boolean isTotalKBillPrint, boolean isTest, Handler handler) throws Exception {
		// 无数据抛出异常
		if(listSaleFlow.size() == 0){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed5));
		}

		// bigFontCom must be switched to the kitchen command before printKitBillContent splits it
		// into the large-font prefix and suffix.
		InitKBillParams();
		//初始化打印机
		if(!InitPrinter()){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed1));
		}

		//打印厨打小票
		if(!printKitBillContent(printIndex, bill, listSaleFlow, isTotalKBillPrint)){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed3));
		}

		//打印结束
		SendLineText(" ");
		SendLineText(" ");
		SendLineText(" ");
		PrintCut();
		// This kitchen path closes the printer itself after cutting.
		ClosePrinter();

		// Rows are marked printed only after every step above has succeeded, since any failure
		// throws first. Test prints leave the rows unmarked.
		if(!isTest){
			updateSaleFlow(listSaleFlow);
		}
	}

	/**
	 * Prints a table-change slip with the kitchen big-font command. printTableBillHead already
	 * feeds three blank lines, so only the cut follows.
	 */
	public void printTableChangeBill(BillInfo bill, ArrayList<TablesInfo> outTableList,ArrayList<TablesInfo> inTableList) throws Exception{

        InitKBillParams();
        if(!InitPrinter()){
            throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed1));
        }
        if(!printTableBillHead(bill, outTableList,inTableList)){
            throw new Exception("打印换桌单内容失败");
        }
        PrintCut();
    }

	/**
	 * 标记流水已打印
	 * @param listSaleFlow
	 */
	private void updateSaleFlow(ArrayList<SaleFlow> listSaleFlow) {
		// Each row is marked on its own: a database failure for one row is printed and the loop
		// moves on to the next.
		for (SaleFlow flow : listSaleFlow) {
			try {
				DbSQLite.markSaleFlowPrint(flow);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打印小票头
	 */
	private boolean PrintBillHead(boolean isAdvancePayBill){
		// GetSysParam is called with an empty default, so only a null result fails the header. An
		// empty branch name still prints a blank centred line.
		boolean printHeadResult = true;
		String branchName = DbSQLite.GetSysParam("BranchName", "");
		if(branchName!=null){
			PrintCenterString(branchName);//连锁名
			if (isAdvancePayBill) {
				PrintCenterString("预结账单");
			}
		}else{
			printHeadResult=false;
		}

		return printHeadResult;
	}

	/**
	 * 打印小票内容
	 */
	private boolean PrintBillContent(BillInfo bill, ArrayList<SaleFlow> saleFlowList, boolean isAdvanceBill){
		boolean printContentResult = true;
		try {
 			String tableName = "";
			// The table label appears only when CardNo holds text other than the literal "null"
			// and is not exactly 13 characters long.
			if (!TextUtils.isEmpty(bill.CardNo) && !"null".equals(bill.CardNo) && bill.CardNo.length() != 13) {
				tableName = "桌号:" + bill.CardNo;
			}
			String takeOut = "";
			if(bill.IsTakeAway){
				takeOut = "外卖";
			}
			String strAlignLeft = takeOut + tableName;
			if (!TextUtils.isEmpty(strAlignLeft)) {
				SendLineText(strAlignLeft);
			}

			// The date defaults to OperDate. An advance bill overrides it with billDate, whether
			// or not the reprint branch ran.
			String strDate=bill.OperDate;

			//重印判断
			if(showPrintAgainText){//重印
				String againFlag = mContext.getString(R.string.PrinterBaseBillAgainFlag);
				SendLineText(makeAlignCenter(againFlag));
				strDate = bill.OperDate;
			}

			//预结账
			if(isAdvanceBill){
				strDate = bill.billDate;
			}

			String no = mContext.getString(R.string.PrinterBaseNo);
			SendLineText(no + bill.BillNo);

			String name=mContext.getString(R.string.PrinterBaseSale);
			strAlignLeft=String.format("%s%s", name, bill.OperatorCode)+" "+strDate;
			SendLineText(strAlignLeft);
			SendLineText(makeListLine());
			SendLineText(makeListHead(mContext.getString(R.string.PrinterBaseBillColumnItem),
					mContext.getString(R.string.PrinterBaseBillColumnPrice),
					mContext.getString(R.string.PrinterBaseBillColumnQnty),
					mContext.getString(R.string.PrinterBaseBillColumnSub)));
			SendLineText(makeListLine());
			// Totals count only the top-level rows printed below, so package child rows
			// (packageType "2") add nothing to quantity, discount or money.
			double sumQty = 0;// 合计
			double sumDiscount = 0;// 优惠合计
			double sumMoney = 0;
			int rowNum = 0;
			for (SaleFlow item : saleFlowList) {
				if (!"2".equals(item.packageType)){ //套餐子项不打印
					rowNum++;
					sumQty = sumQty + item.Qty;
					// The discount is list price times quantity minus the charged amount, counted
					// only where a list price is set. For example, quantity 2 at original price 10
					// with amount 18 adds 2.
					if(item.OriginalPrice > 0){
						sumDiscount += item.Qty * item.OriginalPrice - item.Amount ;
					}
					String saleQnty = GetNumberString(item.Qty, true);
					String salePrice = GetNumberString(item.Price, false);
					// The line total adds flavour surcharges and ingredient amounts to Amount. For
					// a package head row (packageType "1") the children's surcharges are added as
					// well, because the children are skipped by this loop.
					double perTotalMoney = item.Amount + item.FlavorAddAmount + item.IngredientAmount;
					// 若原本是套餐主项,需要加上子项的口味加价与加料金额
					if ("1".equals(item.packageType) && item.PackageDetails != null) {
						for(SaleFlow flow : item.PackageDetails){
							perTotalMoney += flow.FlavorAddAmount + flow.IngredientAmount;
						}
					}
					sumMoney = sumMoney + perTotalMoney;
					String saleMoney = GetNumberString(perTotalMoney, false);
					String itemName = item.ItemName;
					String specName = item.itemSpecName;
					// 打印商品名字(规格)(可换行)
					if (!TextUtils.isEmpty(specName) && !"null".equalsIgnoreCase(specName)) {
						itemName = itemName + "(" + specName + ")";
					}
					// Width is measured in encoded bytes against bytesOfName-2 = 16. With a
					// one-digit row number and its dot, that exactly fills the 18-byte name
					// column.
					int nameLength = itemName.getBytes(encodingType).length;
					// 菜名+规格名字可能超过打印的两行
					if (nameLength > bytesOfName-2) {
						// 只有商品名字
						itemName = item.ItemName;
						// 商品名字太长,直接打印商品名字在内容，规格名字换行打印
						nameLength = itemName.getBytes(encodingType).length;
						// A bare name that is still too wide is split at (18-2)/2 = 8 characters.
						// A ten-character Chinese name (20 bytes in GB2312) prints its first eight
						// characters (16 bytes) on the item row and the last two on an indented
						// line, with the spec on a third line.
						if (nameLength > bytesOfName-2) {
							String str1 = itemName.substring(0, (bytesOfName-2)/2);
							String str2 = itemName.substring((bytesOfName-2)/2);
							String strText = makeListItem(rowNum + "." + str1, salePrice, saleQnty, saleMoney);
							SendLineText(strText);
							SendLineText("  " + str2);
							if (!TextUtils.isEmpty(specName) && !"null".equalsIgnoreCase(specName)) {
								SendLineText("  " + "(" + specName + ")");
							}
						}else {
							String strText = makeListItem(rowNum + "." + itemName, salePrice, saleQnty, saleMoney);
							SendLineText(strText);
							if (!TextUtils.isEmpty(specName) && !"null".equalsIgnoreCase(specName)) {
								SendLineText("  " + "(" + specName + ")");
							}
						}
					}else {
						String strText = makeListItem(rowNum + "." + itemName, salePrice, saleQnty, saleMoney);
						SendLineText(strText);
					}

					String flavors = item.FlavorsIds;

					// Java precedence reads this as: ingredients present, or flavours present and
					// not "null".
					if(!TextUtils.isEmpty(item.ingredient) || !TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors)){
						StringBuilder sb = new StringBuilder();

						if(!TextUtils.isEmpty(item.ingredient)){
							ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(item.ingredient);
							for(Ingredient ingredient : ingredients){
								// Each ingredient is written as name, "￥", unit price, "X",
								// quantity and a space, and the flavour text from FlavorsUtils
								// follows.
								sb.append(ingredient.Name).append("￥").append(ingredient.Price).append("X").append(ingredient.Qty).append(" ");
							}
						}
						if(!TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors)){
							// 口味
							String printFlavor = FlavorsUtils.showInSaleFlow(flavors, item.Qty);
							sb.append(printFlavor);
						}
						if(sb.length() > 0){
							int flavorsLength = sb.toString().getBytes(encodingType).length;
							// Add-on text wider than the name, price and quantity columns together
							// (32 bytes on 80mm, 24 on 58mm) is split into two indented lines at
							// character 14. A shorter string makes that substring throw, and the
							// split falls back to 10 and then to 6. For example, thirteen Chinese
							// characters are 26 bytes in GB2312, over 24 on 58mm, so the lines
							// hold 10 and 3 characters.
							if(flavorsLength > bytesOfName + bytesOfPrice + bytesOfNum ){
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
							}else{
								sb.insert(0, "  ");
								SendLineText(sb.toString());
							}
						}
					}

					// 加打套餐信息
					if (item.PackageDetails != null && item.PackageDetails.size() > 0) {
						// Package children are listed after the head row's add-ons, with
						// quantities only, through printPackageDetail.
						printPackageDetail(item.PackageDetails);
					}
				}
			}
			SendLineText(makeListLine());
			//打印优惠
			if(sumDiscount > 0){
				// The discount line appears only when the summed discount is positive; a net
				// negative sum prints nothing.
				String DiscountName=mContext.getString(R.string.PrinterBaseBillDiscount);
				SendLineText(makeFooter(DiscountName, "", GetNumberString(sumDiscount, false)));
			}
			//打印合计
			String totalQty = mContext.getString(R.string.PrinterBaseBillTotal);
			String Qty = GetNumberString(sumQty, true);
			// The total row reuses the item layout: the label in the name column, an empty price,
			// then total quantity and total money.
			String strAlignLeft1 = makeListItem(totalQty, "", Qty, GetNumberString(sumMoney, false));
			SendLineText(strAlignLeft1);
			SendLineText(makeListLine());

		} catch (Exception e) {
			// Any exception, including a RuntimeException from SendLineText, ends the content
			// early and returns false. printBill turns that into its content-failure message.
			Log.v("PrintEnd失败！", e.getMessage());
			e.printStackTrace();
			printContentResult = false;
		}
		return printContentResult;
	}

	/**
	 * 打印小票尾
	 */
	private boolean PrintBillEnd(BillInfo bill, ArrayList<PayFlow> listPayFlow){
		boolean printEndResult = true;
		try {
			for(int i = 0; i < listPayFlow.size(); i ++) {
				PayFlow pay = listPayFlow.get(i);
				// Rows whose PaymentCode matches the small-change pay-way value are skipped
				// entirely. Change is printed instead from rows whose PayFlag equals the
				// SmallChange ordinal.
				if(!pay.PaymentCode.equalsIgnoreCase(PosEnumPayWay.SmallChange.getValue())){
					String rpay = mContext.getString(R.string.PrinterBaseSaleRGet);
					if(bill.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()){
						rpay = mContext.getString(R.string.PrinterBaseBillRAmount);
					}
					// A change row prints its absolute amount, and only when that amount is
					// non-zero.
					if (pay.PayFlag == PosEnumPayFlag.SmallChange.ordinal()) {
						String change = mContext.getString(R.string.PrinterBaseBillChangeReturn);
						if(Math.abs(pay.PayAmt) > 0){
							SendLineText(makeFooter(change, pay.PaymentName, GetNumberString(Math.abs(pay.PayAmt), false)));
							flagSaveChangeAmtData=false;
						}
					}else {// 付款金额
						double payamt = pay.PayAmt;
						String strPay =  GetNumberString(payamt, false);
						// The received label, or the refund label on a return bill, goes only on
						// the row at list index 0, and later payments print with a blank label
						// column. If index 0 is a skipped or change row, no payment line carries
						// the label.
						if(i == 0){
							SendLineText(makeFooter(rpay, pay.PaymentName, strPay));
						}else{
							SendLineText(makeFooter("", pay.PaymentName, strPay));
						}

						if (!flagSaveChangeAmtData && pay.ChgAmount>0) {
						}
					}
				}
			}
			SendLineText(makeAlignCenter("谢谢惠顾!"));
		} catch (Exception e) {
			Log.v("PrintEnd失败！", e.getMessage());
			e.printStackTrace();
			printEndResult = false;
		}
		return printEndResult;
	}

	/**
	 * 打印厨打小票
	 */
	private boolean printKitBillContent(int printIndex, BillInfo bill, ArrayList<SaleFlow> listSaleFlow, boolean isTotalKitBill){
		boolean printContentFlag = true;
		try {
			String title = "厨打单";
			// A total ticket is titled "厨打总单", or "厨打退菜总单" for returns. A per-printer ticket
			// appends the printer index only when MoreKitPrinter is "Y" and printIndex is above 0.
			// Every other case is "厨打单", or "厨打退菜单" for returns.
			if(isTotalKitBill){
				title = "厨打总单";
				if(bill.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()){
					title = "厨打退菜总单";
				}
			}else{
				// 检查是否需要根据索引号来进行设置不同的标题
				String moreKitPrinter = DbSQLite.GetSysParam("MoreKitPrinter", "N");
				if("Y".equalsIgnoreCase(moreKitPrinter)){
					if(printIndex > 0){
						title = "厨打单 " + "打印机" + printIndex ;
						if(bill.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()){
							title = "厨打退菜单 " + "打印机" + printIndex;
						}
					}else{
						if(bill.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()){
							title = "厨打退菜单";
						}
					}
				}else{
					if(bill.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()){
						title = "厨打退菜单";
					}
				}
			}
			// 发送前置指令
			String[] sendArray = ExtFunc.RecvSplit(bigFontCom, ",d,");
			// bigFontCom must split into a prefix (index 0) and a suffix (index 1). Each
			// large-text section sends the prefix before it and the suffix after it.
			SendCommand(sendArray[0]);
			// 发送单名
			PrintCenterLargeString(title);
			// 发送后置指令
			SendCommand(sendArray[1]);

			String tableNum = "";
			if (!TextUtils.isEmpty(bill.CardNo)){
				tableNum = bill.CardNo;
			}
			// Fast-food bills label CardNo with "牌号" and all other bills with "桌号". The line
			// prints in large type, and only when CardNo is non-empty.
			if(bill.billType.getValue() == PosEnumBillType.FASTFOOD.getValue()){
				tableNum = "牌号:" + tableNum;
			}else{
				tableNum = "桌号:" + tableNum;
			}
			if (!TextUtils.isEmpty(bill.CardNo)) {
				SendCommand(sendArray[0]);
				SendLineText(tableNum);
				SendCommand(sendArray[1]);
			}

			String strDate = bill.billDate;
			// When billDate is empty or the text "null", the current time formatted as yyyy-MM-dd
			// HH:mm:ss takes its place.
			if (TextUtils.isEmpty(strDate) || "null".equals(strDate)) { // 只有厨打有这种情况
				long nowTime = System.currentTimeMillis();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				strDate = sdf.format(new Date(nowTime));
			}

			String no = mContext.getString(R.string.PrinterBaseNo);
			SendLineText(no + bill.BillNo);

			String name=mContext.getString(R.string.PrinterBaseSale);
			String strAlignLeft=String.format("%s%s", name, bill.OperatorCode)+" "+strDate;
			SendLineText(strAlignLeft);

			SendLineText(makeListLine());
			SendCommand(sendArray[0]);
			SendLineText(makeAlignHead(mContext.getString(R.string.PrinterBaseBillColumnItem), mContext.getString(R.string.PrinterBaseBillColumnQnty)));
			SendCommand(sendArray[1]);

			SendLineText(makeListLine());
			double sumQty = 0;// 合计
			// The large-font prefix stays in force through the whole item loop and is cancelled
			// only after it, so every item, flavour and ingredient line prints enlarged.
			// makeAlignItem's halved widths apply to these enlarged lines.
			SendCommand(sendArray[0]);
			// Only rows with a print number that is neither empty nor "0" reach the kitchen.
			// Package children ("2") and type "3" rows are left out here; a package head's
			// children are printed through printKitPackageDetail instead.
			for (SaleFlow item : listSaleFlow) {
				// 只有需要打印的才打印
				if(!"2".equals(item.packageType)&&!"3".equals(item.packageType)&&!TextUtils.isEmpty(item.printNo)&&!"0".equals(item.printNo)){
					sumQty = sumQty + item.Qty;

					String itemName = item.ItemName;
					String specName = item.itemSpecName;

					String addItemName1="";
					String addItemName2 ="";
					String addItemName3 = "";
					String addSpecName = "";

					// Name breaking counts characters, not bytes. Without a spec, 80mm breaks
					// after 7 characters and 58mm after 5 and 10, so a twelve-character name on
					// 58mm prints as lines of 5, 5 and 2.
					if("".equals(specName) || specName == null || "null".equals(specName)){
						// item name
						specName = "";
						if(is80Width) {
							if (itemName.length() > 7) {
								addItemName1 = itemName.substring(0, 7);
								addItemName2 = itemName.substring(7);
							} else {
								addItemName1 = itemName;
							}
						} else {
							if (itemName.length() > 10) {
								addItemName1 = itemName.substring(0, 5);
								addItemName2 = itemName.substring(5, 10);
								addItemName3 = itemName.substring(10);
							} else if (itemName.length() > 5) {
								addItemName1 = itemName.substring(0, 5);
								addItemName2 = itemName.substring(5);
							} else {
								addItemName1 = itemName;
							}
						}
					} else {
						specName = "(" + specName + ")";
						itemName = itemName + specName;

						// With a spec, the name plus the bracketed spec stays on one line when it
						// fits in 8 characters (80mm) or 6 (58mm). Otherwise the bare name is
						// broken as above, and its last piece is merged with the spec when the
						// result still fits. On 80mm, a 9-character name with spec "(大)" gives a
						// 7-character first line and a second line of 2 characters plus "(大)", 5
						// in all, so no separate spec line is printed.
						if (is80Width) { // 80mm
							// 一行打印不了，从第二行打印
							if (itemName.length() > 8) {
								itemName = item.ItemName;
								if (itemName.length() > 7) {
									addItemName1 = itemName.substring(0, 7);
									addItemName2 = itemName.substring(7);
									// 第二行放得下规格时合并打印
									itemName = addItemName2 + specName;
									if (itemName.length() <= 8) {
										addItemName2 = itemName;
										specName = "";
									}
								} else {
									addItemName1 = itemName;
								}
							} else {
								addItemName1 = itemName;
								specName = "";
							}
						} else {
							// 一行打印不了，从第二行打印
							if (itemName.length() > 6) {
								itemName = item.ItemName;
								if (itemName.length() > 10) {
									addItemName1 = itemName.substring(0, 5);
									addItemName2 = itemName.substring(5, 10);
									addItemName3 = itemName.substring(10);
									// On 58mm, a spec longer than 6 characters is split over two
									// lines: at 6 after a three-line name, and at 4 in the other
									// cases.
									if (specName.length() > 6) {
										addSpecName = specName.substring(6);
										specName = specName.substring(0, 6);
									}
								} else if (itemName.length() > 5) {
									addItemName1 = itemName.substring(0, 5);
									addItemName2 = itemName.substring(5);
									itemName = addItemName2 + specName;
									if (itemName.length() > 6) {
										if (specName.length() > 6) {
											addSpecName = specName.substring(4);
											specName = specName.substring(0, 4);
										}
									} else {
										addItemName2 = itemName;
										specName = "";
									}
								} else {
									addItemName1 = itemName;
									if (specName.length() > 6) {
										addSpecName = specName.substring(4);
										specName = specName.substring(0, 4);
									}
								}
							} else {
								addItemName1 = itemName;
								specName = "";
							}
						}
					}

					// Only the first name line carries the quantity, as its absolute value rounded
					// to two decimals. Continuation and spec lines leave the quantity empty.
					if (!TextUtils.isEmpty(addItemName1)) {
						SendLineText(makeAlignItem(addItemName1, String.valueOf(ExtFunc.round(Math.abs(item.Qty), 2))));
					}

					if (!TextUtils.isEmpty(addItemName2)) {
						SendLineText(makeAlignItem(addItemName2, ""));
					}

					if (!TextUtils.isEmpty(addItemName3)) {
						SendLineText(makeAlignItem(addItemName3, ""));
					}

					if(!TextUtils.isEmpty(specName)){
						SendLineText(makeAlignItem(specName, ""));
					}
					if (!TextUtils.isEmpty(addSpecName)) {
						SendLineText(makeAlignItem(addSpecName, ""));
					}

					String flavors = item.FlavorsIds;
					if(!TextUtils.isEmpty(flavors)&&!"null".equalsIgnoreCase(flavors)){
						// 口味
						String printFlavor = FlavorsUtils.showKitPrint(flavors);
						if(!TextUtils.isEmpty(printFlavor)){
							SendLineText(printFlavor);
						}
					}

					// 口味克数
					String flavorTemp = item.FlavorTemp;
					// FlavorTemp goes through its own formatter and prints on a separate line
					// after the flavour line.
					if(!TextUtils.isEmpty(flavorTemp)&& !"null".equals(flavorTemp)){
						String printFlavor = FlavorsUtils.showKitPrintFlavorTemp(flavorTemp);
						if(!TextUtils.isEmpty(printFlavor)){
							SendLineText(printFlavor);
						}
					}

					// 加料
					if(!TextUtils.isEmpty(item.ingredient)){
						// Kitchen ingredient lines list names only, with no prices or quantities.
						ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(item.ingredient);
						StringBuilder sb = new StringBuilder();
						for(Ingredient ingredient : ingredients){
							sb.append(ingredient.Name).append(" ");
						}
						if(sb.length() > 0){
							SendLineText(sb.toString());
						}
					}
					// 处理打印套餐内容
					if ("1".equals(item.packageType) && item.PackageDetails != null) { // 处理套餐
						printKitPackageDetail(item.PackageDetails);
					}
				}
			}

			SendCommand(sendArray[1]);
			SendLineText(makeListLine());
			//打印合计
			String totalQty = mContext.getString(R.string.PrinterBaseBillTotal);
			// The kitchen total is the sum of the signed row quantities, printed as an absolute
			// value.
			String Qty = GetNumberString(Math.abs(sumQty), true);
			SendLineText(makeAlignSideLeft(totalQty,Qty));
			SendLineText(makeListLine());

			//	打印备注信息
			if(!TextUtils.isEmpty(bill.memo) && !"null".equals(bill.memo)){
				// The memo prints enlarged and is followed by a "\n" line, which SendLineText
				// turns into two line feeds.
				SendCommand(sendArray[0]);
				SendLineText("备注："+bill.memo);
				SendCommand(sendArray[1]);
				SendLineText("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("PrintKitContent失败！", e.getMessage());
			printContentFlag = false;
		}
		return printContentFlag;
	}

	/**
	 * 打印中居标题
	 */
	private boolean PrintCenterString(String text) {
		SendLineText(makeAlignCenter(text));
		return true;
	}

	private boolean PrintCenterLargeString(String text) {
		SendLineText(makeAlignLargeCenter(text));
		return true;
	}

	/**
	 * Centres by treating each character as two units of width against half the line. On 80mm the
	 * three-character title "厨打单" gets (40/2 - 6)/2 = 7 leading spaces; on 58mm it gets (16 - 6)/2
	 * = 5.
	 */
	private String makeAlignLargeCenter(String str) {
		StringBuilder text = new StringBuilder(str);
		int spaceNum = (bytesOfLine / 2 - str.length() * 2) / 2;
		while (spaceNum > 0) {
			text.insert(0, " ");
			spaceNum--;
		}
		return text.toString();
	}

	/**
	 * Pads between the two texts by character count so the line spans bytesOfLine-4 characters. On
	 * 58mm, a 3-character label and "5" get 28-3-1 = 24 spaces. When the texts are longer,
	 * GetStringWithChar returns no spaces.
	 */
	private String makeAlignSideLeft(String txtLeft, String txtRight) {
		StringBuilder text = new StringBuilder();
		try {
			int spaceNum =  (bytesOfLine - 4) - txtLeft.length() - txtRight.length();
			String getStringWithChar = GetStringWithChar(" ", spaceNum);
			text.append(txtLeft).append(getStringWithChar).append(txtRight);
		} catch (Exception e) {
			Log.v("makeAlignSideLeft", e.getMessage());
		}
		return text.toString();
	}

	/**
	 * Package children on a kitchen ticket are prefixed with the packagechild string and broken by
	 * character count. The break comes after 11 on 80mm, and after 6 and 11 on 58mm, so a
	 * 14-character line gives 6, 5 and 3. Ingredients print as name, "X" and the absolute quantity
	 * rounded to two decimals.
	 */
	private void printKitPackageDetail(List<SaleFlow> listSaleFlow) {
		for (SaleFlow item : listSaleFlow) {
			String itemName = mContext.getString(R.string.packagechild)+item.ItemName;
			String addItemName1="";
			String addItemName2 ="";
			String addItemName3 = "";
			if(is80Width) {
				if (itemName.length() > 11) {
					addItemName1 = itemName.substring(0, 11);
					addItemName2 = itemName.substring(11);
				} else {
					addItemName1 = itemName;
				}
			} else {
				if (itemName.length() > 11) {
					addItemName1 = itemName.substring(0, 6);
					addItemName2 = itemName.substring(6, 11);
					addItemName3 = itemName.substring(11);
				} else if (itemName.length() > 6) {
					addItemName1 = itemName.substring(0, 6);
					addItemName2 = itemName.substring(6);
				} else {
					addItemName1 = itemName;
				}
			}

			if (!TextUtils.isEmpty(addItemName1)) {
				SendLineText(makeAlignItem(addItemName1, String.valueOf(ExtFunc.round(Math.abs(item.Qty), 2))));
			}

			if (!TextUtils.isEmpty(addItemName2)) {
				SendLineText(makeAlignItem(addItemName2, ""));
			}

			if (!TextUtils.isEmpty(addItemName3)) {
				SendLineText(makeAlignItem(addItemName3, ""));
			}

			String flavors = item.FlavorsIds;
			if(!TextUtils.isEmpty(flavors)&&!"null".equalsIgnoreCase(flavors)){
				// 口味
				String printFlavor = FlavorsUtils.showKitPrint(flavors);
				SendLineText(printFlavor);
			}

			// 加料
			if(!TextUtils.isEmpty(item.ingredient)){
				ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(item.ingredient);
				StringBuilder sb = new StringBuilder();
				for(Ingredient ingredient : ingredients){
					sb.append(ingredient.Name).append("X").append(ExtFunc.round(Math.abs(ingredient.Qty),2)).append(" ");
				}
				if(sb.length() > 0){
					SendLineText(sb.toString());
				}
			}

		}
	}

	/**
	 * 发送打印文本(template方式)
	 */
	private boolean SendLineText(String strText) {
		// Every line gets a trailing "\n" and is encoded with encodingType. When outTextCom is
		// empty or "d" the bytes go out directly; when it splits on ",d," into exactly two parts,
		// those are sent as commands before and after the text; any other shape sends the text
		// alone. Errors are logged and rethrown as RuntimeException, so this method either returns
		// true or throws.
		boolean sendLineTextResult = true;
		Log.d("打印发送内容:", "["+strText+"]");
		byte[] sendData;
		try {
			strText = strText+"\n";
			sendData=strText.getBytes(encodingType);
			if(outTextCom.length()==0||outTextCom.equalsIgnoreCase("d")){
				//未设置输出文本指令,直接发送文本
				SendData(sendData);
			}else{
				String[] array=outTextCom.split(",d,");
				if(array.length==2){
					SendCommand(array[0]);
					SendData(sendData);
					SendCommand(array[1]);
				}else{
					SendData(sendData);
				}
			}
		} catch (Exception e) {
			Log.v("发送文本指令失败原因",e.getMessage());
			sendLineTextResult = false;
			throw new RuntimeException(e);
		}
		return sendLineTextResult;
	}

	/**
	 * 切纸
	 *  Line feeds and partial cut|27,105|
	 */
	private boolean PrintCut() {
		// The cut command is skipped when it is null or empty.
		if(cutCom != null && !cutCom.equalsIgnoreCase("")) {
			SendCommand(cutCom);
		}
		//蓝牙打印每次打印结束后发送初始化指令
		if(this instanceof BluetoothPrinter){
			// For the BluetoothPrinter subclass, two extra bytes follow every cut: 0x1b and 0x40,
			// which are 27 and 64, the same values as the default initCom.
			byte[] cutData=new byte[2];
			cutData[0]=(byte)0x1b;
			cutData[1]=(byte)0x40;
			SendData(cutData);
		}
		return true;
	}

	/**
	 * Centres by encoded bytes, so on 58mm an 8-byte text gets (32-8)/2 = 12 leading spaces. Text
	 * wider than the line gets no spaces, and nothing pads the right side.
	 */
	private String makeAlignCenter(String str) {
		StringBuilder text = new StringBuilder(str);
		try {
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

	private String getHide(String str) {
		StringBuilder masked=new StringBuilder(str);
		for(int i=1;i<str.length()-1;i++){
			masked.setCharAt(i, '*');
		}
		return masked.toString();
	}

	/**
	 * Builds a footer row from three fields of fixed byte width: the label padded to bytesOfInfo,
	 * the pay-way name padded to bytesOfPayway, and the amount right-aligned in bytesOfPay less
	 * one byte. On 58mm, a 4-byte label, "现金" (4 bytes) and "12.50" get 4, 8 and 6 spaces, 31
	 * bytes in all. A field wider than its width gets no padding and pushes the rest of the row
	 * right.
	 */
	private String makeFooter(String info, String payway, String payamt) {
		StringBuilder text = new StringBuilder();
		int spaceNum;
		String strTmp = info;
		try {
			// 打印地址、电话等信息
			spaceNum = bytesOfInfo - strTmp.getBytes(encodingType).length;
			text.append(strTmp);
			// 打印付款方式
			text.append(GetSpaceWithNum(spaceNum));
			if (bytesOfPayway > 0) {
				strTmp = payway;
				spaceNum = bytesOfPayway - strTmp.getBytes(encodingType).length;
				text.append(strTmp);
				text.append(GetSpaceWithNum(spaceNum));
			}
			//打印付款金额
			if (bytesOfPay > 0) {
				strTmp = payamt;
				spaceNum = bytesOfPay - strTmp.getBytes(encodingType).length-1;
				text.append(GetSpaceWithNum(spaceNum));
				text.append(strTmp);
			}
		} catch (Exception e) {
			Log.v("makefooter", e.getMessage());
		}
		return text.toString();
	}

	/**
	 * 生成分隔线
	 */
	private  String makeListLine() {
		// A full-width rule of bytesOfLine dashes; a zero width gives an empty string.
		StringBuilder text=new StringBuilder();
		int spaceNum;
		spaceNum=bytesOfLine;
		while(spaceNum>0){
			text.insert(0, "-");
			spaceNum--;
		}
		return text.toString();
	}
	/**
	 * Centres each header title in its column, with equal halves of the spare bytes on each side.
	 * An odd leftover byte becomes one trailing space when the text falls short of the cumulative
	 * column width; for example, a 4-byte title in the 18-byte name column gets 7 spaces on each
	 * side. The subtotal title is shifted one space right. Zero-width columns, such as price on
	 * 58mm, are left out, and an encoding failure returns null.
	 */
	private String makeListHead(String name,String prc,String num,String sub){
		StringBuilder text=new StringBuilder();
		int spaceNum,intTmp;
		try{
			if(bytesOfName>0){
				intTmp = name.getBytes(encodingType).length;
				spaceNum=(bytesOfName-intTmp)/2;
				text.append(GetSpaceWithNum(spaceNum));
				text.append(name);
				text.append(GetSpaceWithNum(spaceNum));
				if((bytesOfName) > text.toString().getBytes(encodingType).length){
					text.append(" ");
				}
			}
			if(bytesOfPrice>0){
				intTmp = prc.getBytes(encodingType).length;
				spaceNum=(bytesOfPrice-intTmp)/2;
				text.append(GetSpaceWithNum(spaceNum));
				text.append(prc);
				text.append(GetSpaceWithNum(spaceNum));
				if((bytesOfName+bytesOfPrice)>text.toString().getBytes(encodingType).length){
					text.append(" ");
				}

			}
			if(bytesOfNum>0){
				intTmp = num.getBytes(encodingType).length;
				spaceNum=(bytesOfNum-intTmp)/2;
				text.append(GetSpaceWithNum(spaceNum));
				text.append(num);
				text.append(GetSpaceWithNum(spaceNum));
				if((bytesOfName+bytesOfNum+bytesOfPrice)>text.toString().getBytes(encodingType).length){
					text.append(" ");
				}
			}
			if(bytesOfSubtotal>0){
				intTmp = sub.getBytes(encodingType).length;
				spaceNum=(bytesOfSubtotal-intTmp)/2;
				text.append(GetSpaceWithNum(spaceNum+1));
				text.append(sub);
				text.append(GetSpaceWithNum(spaceNum-1));
				if((bytesOfName+bytesOfNum+bytesOfPrice+bytesOfSubtotal)>text.toString().getBytes(encodingType).length){
					text.append(" ");
				}
			}
		}catch(Exception e){
			Log.v("makeListHead","编码转换失败");
			return null;
		}
		return text.toString();
	}
	/**
	 * The name is left-aligned and padded to bytesOfName. A wider name is cut one character at a
	 * time from the end until it fits, so ten Chinese characters (20 bytes) become nine (18 bytes)
	 * with no padding. Price and quantity are centred with the odd spare byte on the left:
	 * quantity "2" in 6 bytes gets 3 spaces before and 2 after. The subtotal is right-aligned
	 * within bytesOfSubtotal-1 bytes, so "36.00" gets 2 spaces.
	 */
	private String makeListItem(String name,String prc,String num,String sub){
		StringBuilder text=new StringBuilder();
		int spaceNum,strNum,intTmp,mod;
		try{
			if(bytesOfName>0){
				spaceNum=bytesOfName-name.getBytes(encodingType).length;
				if(spaceNum<0){
					String strTmp=name;
					for(int i=name.length();i>0;i--){
						strTmp=name.substring(0, i);
						intTmp=bytesOfName-strTmp.getBytes(encodingType).length;
						if(intTmp>=0){
							break;
						}
					}
					strNum = strTmp.getBytes(encodingType).length;
					text.append(strTmp);
					text.append(GetSpaceWithNum(bytesOfName-strNum));
				}else{
					text.append(name);
					text.append(GetSpaceWithNum(spaceNum));
				}
			}
			if(bytesOfPrice>0){
				intTmp = prc.getBytes(encodingType).length;
				mod=(bytesOfPrice-intTmp)%2;
				spaceNum=(bytesOfPrice-intTmp)/2;
				if(mod==1){
					text.append(GetSpaceWithNum(spaceNum+1));
				}else{
					text.append(GetSpaceWithNum(spaceNum));
				}
				text.append(prc);
				text.append(GetSpaceWithNum(spaceNum));
			}
			if(bytesOfNum>0){
				intTmp = num.getBytes(encodingType).length;
				mod=(bytesOfNum-intTmp)%2;
				spaceNum=(bytesOfNum-intTmp)/2;
				if(mod==1){
					text.append(GetSpaceWithNum(spaceNum+1));
				}else{
					text.append(GetSpaceWithNum(spaceNum));
				}
				text.append(num);
				text.append(GetSpaceWithNum(spaceNum));
			}
			if(bytesOfSubtotal>0){
				String strTmp=sub;
				intTmp =strTmp.getBytes(encodingType).length;
				spaceNum=bytesOfSubtotal-intTmp-1;
				text.append(GetSpaceWithNum(spaceNum));
				text.append(strTmp);
			}
		}catch(Exception e){
			Log.v("------makelistitem-----", "转码失败");
			e.printStackTrace();
		}
		return text.toString();
	}

	/**
	 * 打印套餐
	 */
	private void printPackageDetail(List<SaleFlow> listSaleFlow) throws Exception {
			// Package children print indented by two spaces, with only their quantity. Their
			// add-ons follow the same ingredient, flavour and splitting rules as the head row in
			// PrintBillContent, and any exception goes up to PrintBillContent's catch.
			for(SaleFlow item:listSaleFlow){
				String saleQnty=GetNumberString(item.Qty, true);
				String itemName = mContext.getResources().getString(R.string.packagechild)+item.ItemName;
				if(itemName.isEmpty()){
					itemName=mContext.getResources().getString(R.string.packagechild)+item.ItemName;
				}
				String strText = makeListItem("  "+itemName,"",saleQnty,"");
				SendLineText(strText);

				String flavors = item.FlavorsIds;

				if(!TextUtils.isEmpty(item.ingredient) || !TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors)){
					StringBuilder sb = new StringBuilder();

					if(!TextUtils.isEmpty(item.ingredient)){
						ArrayList<Ingredient> ingredients = IngredientUtils.getIngreList(item.ingredient);
						for(Ingredient ingredient : ingredients){
							sb.append(ingredient.Name).append("￥").append(ingredient.Price).append("X").append(ingredient.Qty).append(" ");
						}
					}

					if(!TextUtils.isEmpty(flavors) && !"null".equalsIgnoreCase(flavors)){
						// 口味
						String printFlavor = FlavorsUtils.showInSaleFlow(flavors, item.Qty);
						sb.append(printFlavor);
					}

					if(sb.length() > 0){
						int flavorsLength = sb.toString().getBytes(encodingType).length;
						if(flavorsLength > bytesOfName + bytesOfPrice + bytesOfNum ){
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
						}else{
							sb.insert(0, "  ");
							SendLineText(sb.toString());
						}
					}
				}
			}

	}

	/**厨打表头：名称列与数量列对齐
	 * @param name 名称列标题
	 * @param nums 数量列标题
	 * @return
	 */
	private String makeAlignHead(String name,String nums) {
		// Uses the same layout as makeAlignItem for the kitchen column header, and also catches
		// and logs any exception.
		StringBuilder text=new StringBuilder();
		int spaceNum,intTmp;
		try{
			if(bytesOfKitName>0){
				//中文字符占两个字节
				try{
					intTmp = name.getBytes(encodingType).length;
					Log.i("encodingTypeLength---",name+"的length是"+intTmp);
				}catch( UnsupportedEncodingException e){
					e.printStackTrace();
					intTmp = name.length()*2;
				}
				spaceNum=(bytesOfKitName/2-intTmp);
				text.append(name);
				if(spaceNum>0){
					text.append(GetStringWithChar(" ",spaceNum));
				}
				if(!TextUtils.isEmpty(nums) && bytesOfKitNum > 0){
					spaceNum =  bytesOfKitNum/2-nums.length()*2;
					if(spaceNum > 0){
						text.append(GetStringWithChar(" ", spaceNum));
					}
					text.append(nums);
				}
			}
		}catch(Exception e){
			Log.v("makeAlignSideLeft",e.getMessage());
		}
		return text.toString();
	}

	/**厨打行：名称与数量对齐
	 * @param name 名称
	 * @param nums 数量，可为空
	 * @return
	 */
	private String makeAlignItem(String name,String nums) {
		// The name is followed by spaces up to half of bytesOfKitName, counted in encoded bytes,
		// or at two bytes per character if the encoding is unsupported. The quantity is padded to
		// half of bytesOfKitNum at two per character. On 80mm, a four-character Chinese name is 8
		// bytes in GB2312, so 16-8 = 8 spaces follow; a quantity "1" adds 4-2 = 2 spaces, while
		// "1.0" needs 6 and gets none.
		StringBuilder text=new StringBuilder();
		int spaceNum,intTmp;
		if(bytesOfKitName>0){
			//中文字符占两个字节
            try{
                intTmp = name.getBytes(encodingType).length;
                Log.i("encodingTypeLength---",name+"的length是"+intTmp);
            }catch( UnsupportedEncodingException e){
                e.printStackTrace();
                intTmp = name.length()*2;
            }
            spaceNum=(bytesOfKitName/2-intTmp);
			text.append(name);
			if(spaceNum>0){
				text.append(GetStringWithChar(" ",spaceNum));
			}
		}

		if(!TextUtils.isEmpty(nums) && bytesOfKitNum > 0){
			spaceNum =  bytesOfKitNum/2-nums.length()*2;
			if(spaceNum > 0){
				text.append(GetStringWithChar(" ", spaceNum));
			}
			text.append(nums);
		}
		return text.toString();
	}

	private String makeAlignRight(String str) {
		StringBuilder text=new StringBuilder(str);
		try {
			int spaceNum = (bytesOfLine - str.getBytes(encodingType).length);
			while(spaceNum>0){
				text.insert(0, " ");
				spaceNum--;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text.toString();
	}

	/**
	 * 得到指定几个字符的空格
	 */
	private String GetSpaceWithNum(int num){
		// Returns num spaces, capped at bytesOfLine. Zero or a negative number gives an empty
		// string, which is why overflowing fields end up without padding.
		StringBuilder str= new StringBuilder();
		if(num>bytesOfLine){
			num=bytesOfLine;
		}
		while (num > 0) {
			str.append(" ");
			num--;
		}
		return str.toString();
	}
	/**
	 * 将float小数转换成相应的String
	 */
	private String GetNumberString(double theFloat, boolean isCut){
		// Formats to two decimals first. With isCut, the trailing zeros of that result choose the
		// final pattern, so 3.0 prints "3", 2.5 prints "2.5" and 1.25 prints "1.25". Without
		// isCut, 3.0 prints "3.00". Rounding follows DecimalFormat's default half-even mode.
		DecimalFormat formater=new DecimalFormat("###0.00");//设置格式，结果只返回后两位小数
		String returnStr="";
		returnStr=formater.format(theFloat);
		if(isCut){
			if(returnStr.endsWith(".00")){
				formater.applyPattern("###0");
			}else {
				if(returnStr.endsWith("0")){
					formater.applyPattern("###0.0");
				}else{
					formater.applyPattern("###0.00");
				}
			}
		}
		return formater.format(theFloat);
	}

	/**
	 * 获取指定数量的字符
	 */
	private String GetStringWithChar(String theStr, int num){
		// Repeats theStr num times. Unlike GetSpaceWithNum it has no cap, and a num of zero or
		// less yields "".
		StringBuilder str= new StringBuilder();
		while (num > 0) {
			str.append(theStr);
			num--;
		}
		return str.toString();
	}

	/**
	 * 打印左对齐文本
	 */
	private boolean PrintLeftString(String str) {
		boolean printLeftResult = true;
		SendLineText(str);
		return printLeftResult;
	}

	/**
	 * 打印会员充值小票
	 */
	public void printRechargeBill(String paymentCode, MemberInfo member, String recharge, String payMoney, int score) throws Exception {
		// A score of 0 selects the recharge slip; any other value prints a points slip for that
		// score, and that slip's result is not checked. Both content methods send their own blank
		// lines and cut, so nothing follows them here.
		bigFontCom=DbSQLite.GetSysParam("PrintHeadCom", "27,33,16,d,27,33,0");

		InitBillParams();
		//初始化打印机
		if(!InitPrinter()){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed1));
		}

		//打印会员充值小票头
		if(!PrintBillHead(false)){
			throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed2));
		}

		// 打印小票
		if (score == 0) {
			if(!printRechargeBillContent(paymentCode, member, recharge, payMoney)){
				throw new Exception(mContext.getString(R.string.PrinterBasePrintBillFailed3));
			}
		} else {
			printScoreContent(member, score);
		}
	}

	/**
	 * 打印充值小票
	 */
	private boolean printRechargeBillContent(String paymentCode, MemberInfo member, String recharge, String payMoney) {
		boolean printContentFlag = true;
		mAppcts = (ApplicationExt) mContext.getApplicationContext();

		String payName = "";
		// The payment code is mapped to a fixed display name for five pay ways. Any other code
		// prints an empty pay-type value.
		if (paymentCode.equals(PosEnumPayWay.WxPay.getValue())) {
			payName = "微信";
		} else if (paymentCode.equals(PosEnumPayWay.AliPay.getValue())) {
			payName = "支付宝";
		} else if (paymentCode.equals(PosEnumPayWay.BankCard.getValue())) {
			payName = "银行卡";
		} else if (paymentCode.equals(PosEnumPayWay.Cash.getValue())) {
			payName = "现金";
		} else if (paymentCode.equals(PosEnumPayWay.SissPay.getValue())) {
			payName = "思迅pay";
		}

		String strAlignLeft = String.format("%s%s", mContext.getString(R.string.member_code_2), member.Code);
		SendLineText(strAlignLeft);

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.pay_type), payName);
		SendLineText(strAlignLeft);

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.rechargemoney), recharge);
		SendLineText(strAlignLeft);

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.paymoney), payMoney);
		SendLineText(strAlignLeft);

		// RemainAmt is parsed and rounded to two decimals. String.format's %s then shows the
		// double's own text form, so 12.5 prints as "12.5" rather than "12.50".
		double amt = ExtFunc.round(ExtFunc.parseDouble(member.RemainAmt), 2);

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.store_value_2), amt);
		SendLineText(strAlignLeft);

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.operator), mAppcts.OperatorCode);
		SendLineText(strAlignLeft);

		String BranchName = DbSQLite.GetSysParam("BranchName", "");
		strAlignLeft = String.format("%s%s", mContext.getString(R.string.branch), BranchName);
		SendLineText(strAlignLeft);

		String BranchCode = DbSQLite.GetSysParam("ClientCode", "");
		strAlignLeft = String.format("%s%s", mContext.getString(R.string.clientcode), BranchCode);
		SendLineText(strAlignLeft);

		// The print time is the current local time to the minute, from DateUtil.
		String time = DateUtil.getLocalDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA));

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.print_time), time);
		SendLineText(strAlignLeft);

		// Each "\n" line becomes two line feeds once SendLineText adds its own.
		SendLineText("\n");
		SendLineText("\n");
		SendLineText("\n");
		PrintCut();
		return printContentFlag;
	}

	/**
	 * 打印积分小票
	 */
	private boolean printScoreContent(MemberInfo member, int score) {
		// Uses the same footer fields as the recharge slip, with the score and the member's
		// remaining score in place of the amounts. It always returns true and ends with its own
		// cut.
		boolean printContentFlag = true;
		mAppcts = (ApplicationExt) mContext.getApplicationContext();
		String strAlignLeft;

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.member_code_2), member.Code);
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

		String time = DateUtil.getLocalDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA));

		strAlignLeft = String.format("%s%s", mContext.getString(R.string.print_time), time);
		SendLineText(strAlignLeft);

		SendLineText("\n");
		SendLineText("\n");
		SendLineText("\n");
		PrintCut();
		return printContentFlag;
	}

	/**
	 * 打印报表
	 */
	public boolean PrintReport(ArrayList<String> reportArray, StringBuilder errMsg) {
		// Sends each report row as a left-aligned line, then cuts. errMsg receives text only when
		// init fails. Any other exception is logged and leaves errMsg untouched, and both cases
		// return false.
		boolean isSucc=false;
		try {
			if(!InitPrinter()){
				errMsg.append("打印失败！\n打印机初始化失败.");
			}else {
				String rowStr;
				for(int i=0;i<reportArray.size();i++){
					rowStr=reportArray.get(i);

					PrintLeftString(rowStr);
				}
				PrintCut();
				isSucc=true;
			}

		}catch(Exception e){
			Log.v("printreport error",e.getMessage());
		}
		return isSucc;
	}

	protected abstract boolean ConnectPrinter();

	protected abstract void ClosePrinter();

	/**
	 * Every command and text line in this class reaches the printer through this method.
	 */
	protected abstract void SendData(byte[] strText);

    // 打印换桌单
    private boolean printTableBillHead(BillInfo bill, ArrayList<TablesInfo> outTableList,ArrayList<TablesInfo> inTableList) {
        // Joins table names with commas and no trailing comma after the "转出：" or "转入：" prefix; an
        // empty list prints only the prefix. Both table lines print between the large-font prefix
        // and suffix. The slip ends with the bill number, the current time and the operator, then
        // three blank lines before the caller's cut.
        boolean printStatus = true;
        try {
            // 发送前置指令
            String[] sendArray = ExtFunc.RecvSplit(bigFontCom, ",d,");
            SendCommand(sendArray[0]);
            // 发送单名
            PrintCenterLargeString("换桌单");
            // 发送后置指令
            SendCommand(sendArray[1]);

            SendLineText(makeListLine());
            StringBuilder outTableBuilder = new StringBuilder();
            for (int i = 0; i < outTableList.size(); i++) {
                if((i+1)!=outTableList.size()){
                    outTableBuilder.append(outTableList.get(i).Name).append(",");
                }else{
                    outTableBuilder.append(outTableList.get(i).Name);
                }
            }
            outTableBuilder.insert(0, "转出：");
            SendCommand(sendArray[0]);
            SendLineText(outTableBuilder.toString());
            StringBuilder inTableBuilder = new StringBuilder();
            for (int i = 0; i < inTableList.size(); i++) {
                if((i+1)!=inTableList.size()){
                    inTableBuilder.append(inTableList.get(i).Name).append(",");
                }else{
                    inTableBuilder.append(inTableList.get(i).Name);
                }
            }
            inTableBuilder.insert(0, "转入：");
            SendLineText(inTableBuilder.toString());
            SendCommand(sendArray[1]);

            SendLineText(makeListLine());
            SendLineText("单    号：" + bill.BillNo);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String time = DateUtil.getLocalDateTime(format);
            SendLineText("换桌时间：" + time);
            SendLineText("操 作 员：" + bill.OperatorCode);
            SendLineText(" ");
            SendLineText(" ");
            SendLineText(" ");
        } catch (Exception e) {
            e.printStackTrace();
            printStatus = false;
        }
        return printStatus;
    }

}
