package com.taltetro.cloud.pos.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.util.SissLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DbSQLite {

	private static ApplicationExt mAppcts=null;
	private static DatabaseHelper mDbHelper=null;
	private static SQLiteDatabase mDb=null;
	
	/**
	 * While this flag is true, open() and close() do nothing, so every helper called inside a
	 * transaction reuses the one connection. Commit and rollback clear it before calling close(),
	 * so the connection is really released afterwards.
	 */
	private static boolean isBeginTransaction=false;
	private static final String TAG="DbSQLite";
	
	private static final String DATABASE_NAME = "cloudRpos.db";
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Must be called before any other method. Every query reads TenantId and BranchId from this
	 * object.
	 */
	public static void setContext(ApplicationExt cts){
		mAppcts=cts;
	}
	
	
	synchronized public static void open() throws Exception{
		try{	
			// Outside a transaction every open() drops the current connection and builds a new
			// one. Inside a transaction the open connection is kept, so nested open() calls don't
			// end the caller's transaction.
			if(!isBeginTransaction){
				close();
				mDbHelper = new DatabaseHelper(mAppcts);
				mDb = mDbHelper.getWritableDatabase();			
			}	
		}catch(Exception e){
			// On any failure the database file and its journal are removed, so a later open() does
			// not find the file that failed. The original exception is still rethrown to the
			// caller.
			close();
			
			// 打开失败时删除数据库及其日志文件
			File filedb = mAppcts.getDatabasePath(DATABASE_NAME);
			String file1=filedb.getAbsolutePath();
			String file2=filedb.getAbsolutePath()+"-journal";
			
			Log.d("LOG", file1);
			Log.d("LOG", file2);
			
			new File(file2).delete();
			new File(file1).delete();
			
			Log.e("LOG", "打开数据库失败:"+e.getMessage());
			throw e;
		}	
	}
	
	/**
	 * Requires a successful open() first, since it works on the current connection.
	 */
	synchronized public static void createTable(){
		mDbHelper.createTable(mDb);
	}
	
	synchronized public static void close(){
		if(isBeginTransaction){
			return;
		}
		try {
			if (mDb!=null) {
				mDb.close();
			}
			if (mDbHelper!=null) {
				mDbHelper.close();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mDbHelper=null;
			mDb=null;
		}		
	}
	
	synchronized public static void myBeginTransaction() throws Exception{
		// A connection is only opened here when none exists, so callers that already ran open()
		// begin the transaction on that same connection.
		if(mDbHelper==null){
			open();
		}
		mDb.beginTransaction();
		isBeginTransaction=true;
	}
	
	synchronized public static void myCommitTransaction() {
		isBeginTransaction=false;
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		close();
	}
	
	synchronized public static void myRollbackTransaction() {
		isBeginTransaction=false;
		if(mDb!=null){
			mDb.endTransaction();
		}		
		close();               
	}
	
	synchronized public static String GetSysParam(String keyid,String defaultValue){
		String keyValue=defaultValue;
		
		String sql="select KeyValue from SysParams where TenantId = ? and KeyId = ? ";
		Cursor cursor=null;
		try {
			open();
			myBeginTransaction();
			
			cursor=mDb.rawQuery(sql, new String[]{String.valueOf(mAppcts.TenantId),keyid});
			// If several rows match, the last one read wins. A NULL KeyValue falls back to
			// defaultValue.
			while (cursor.moveToNext()) {
				keyValue=cursor.getString(0);
				if(keyValue==null)keyValue=defaultValue;
			}
			
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		}finally{
			if(cursor!=null){
				cursor.close();
			}		
			close();
		}
		Log.d("GetSysParams",keyid+"/"+keyValue);
		return keyValue;
	}
	
	// 使用已打开的数据库连接读取参数，不开关数据库
	synchronized public static String GetSysParam2(String keyid,String defaultValue){
		String keyValue=defaultValue;		
		String sql="";
		Cursor cursor=null;
		try {
			sql="select KeyValue from SysParams where TenantId = ? and KeyId = ? ";
			cursor=mDb.rawQuery(sql, new String[]{String.valueOf(mAppcts.TenantId),keyid});
			while (cursor.moveToNext()) {
				keyValue=cursor.getString(0);
				if(keyValue==null)keyValue=defaultValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}		
		}
		Log.d("GetSysParams",keyid+"/"+keyValue);
		return keyValue;
	}
	
	/**
	 * Stores the value keyed by TenantId and KeyId, inserting when the count is 0 and updating
	 * otherwise. Exceptions are caught and rolled back here, not passed to the caller.
	 */
	synchronized public static void SetSysParam(String keyid, String keyValue) throws Exception {
		Cursor cursor=null;
		try {
			open();
			myBeginTransaction();
			
			int flag=0;
			String sql = "select count(1) from SysParams where TenantId = ? and KeyId = ? ";
			cursor = mDb.rawQuery(sql,
					new String[] { String.valueOf(mAppcts.TenantId), keyid });
			while (cursor.moveToNext()) {
				flag = cursor.getInt(0);
			}
			
			if (flag == 0) {
				sql = "insert into SysParams(TenantId,KeyId,KeyValue) values(?,?,?) ";
				mDb.execSQL(sql, new String[] {
						String.valueOf(mAppcts.TenantId), keyid, keyValue });
			} else {
				String sql1 = "update SysParams set KeyValue = ? where TenantId = ? and KeyId = ? ";
				mDb.execSQL(sql1, new String[] { keyValue,
						String.valueOf(mAppcts.TenantId), keyid });
			}

			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		}finally{
			if(cursor!=null){
				cursor.close();
			}		
			close();
		}
		Log.d("SetSysParams",keyid+"/"+keyValue);
	}
	
	// 使用已打开的数据库连接写入参数，不开关数据库
	synchronized public static void SetSysParam2(String keyid, String keyValue) throws Exception {
		Cursor cursor=null;
		String sql = "";
		try {
			int flag = 0;
			sql = "select count(1) from SysParams where TenantId = ? and KeyId = ? ";
			cursor = mDb.rawQuery(sql,
					new String[] { String.valueOf(mAppcts.TenantId), keyid });
			while (cursor.moveToNext()) {
				flag = cursor.getInt(0);
			}
			
			if (flag == 0) {
				sql = "insert into SysParams(TenantId,KeyId,KeyValue) values(?,?,?) ";
				mDb.execSQL(sql, new String[] {
						String.valueOf(mAppcts.TenantId), keyid, keyValue });
			} else {
				sql = "update SysParams set KeyValue = ? where TenantId = ? and KeyId = ? ";
				mDb.execSQL(sql, new String[] { keyValue,
						String.valueOf(mAppcts.TenantId), keyid });
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		}finally{
			if(cursor!=null){
				cursor.close();
			}		
		}
		Log.d("SetSysParams",keyid+"/"+keyValue);
	}
	
	
	/**
	 * This runs without a transaction, so each delete commits on its own. An exception stops at
	 * that table and leaves the tables before it already emptied.
	 */
	public static void clearDb(){
		try {
			open();
			mDb.delete("Categories", null, null);
			mDb.delete("Items", null, null);
			mDb.delete("Payments", null, null);
			mDb.delete("MemberCategories", null, null);
			mDb.delete("MemberInfo", null, null);
			mDb.delete("SaleFlows", null, null);
			mDb.delete("Flavors", null, null);
			mDb.delete("PayFlows", null, null);			
			mDb.delete("BillInfo", null, null);
			mDb.delete("Operators", null, null);
			mDb.delete("OperatorLog", null, null);
			mDb.delete("ItemSpec", null, null);
			
			mDb.delete("PromotionItems", null, null);
			mDb.delete("Tables", null, null);
			mDb.delete("BackUpTables", null, null);
			mDb.delete("TableAreas", null, null);
			mDb.delete("IngredientCategories", null, null);
			mDb.delete("Ingredients", null, null);
			mDb.delete("PremiumItems", null, null);

			SissLog.Log("数据清空成功...");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			close();
		}
	}
	
	synchronized public static void getAllSuspendedBills(
			ArrayList<BillInfo> billInfoList)throws Exception {
		BillInfo billInfo;
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		// DataFlag = 1 selects suspended bills. The list is cleared first, so on an exception it
		// is left empty or partly filled, and the exception reaches the caller.
		String sql = "select distinct " + "BillNo, "
				+ "CardNo, " + "BillDate, " + "SaleMoney, " + "OperCode, "
				+ "BillType from BillInfo " 
				+ "where TenantId = ? and BranchId=? and DataFlag = 1";
		Cursor cur=null;
		try {
			billInfoList.clear();
			
			open();
			
			cur = mDb.rawQuery(sql, args);
			while (cur.moveToNext()) {
				billInfo = new BillInfo();
				billInfo.BillNo = cur.getString(cur.getColumnIndex("BillNo"));
				billInfo.CardNo = cur.getString(cur.getColumnIndex("CardNo"));
				billInfo.billDate = cur.getString(cur.getColumnIndex("BillDate"));
				billInfo.SaleMoney = cur.getDouble(cur.getColumnIndex("SaleMoney"));
				billInfo.OperatorCode = cur.getString(cur.getColumnIndex("OperCode"));
				// The stored short is turned back into PosEnumBillType by getEnum.
				short billType = cur.getShort(cur.getColumnIndex("BillType"));
				billInfo.billType = PosEnumBillType.getEnum(billType);
				billInfoList.add(billInfo);
			}
		} finally {
			if (cur!=null) {
				cur.close();
			}
			close();
		}		
	}
	
	synchronized public static void markBillSuspended(String suspendedBillNo,
			String time, BillInfo billInfo) throws Exception {
		ContentValues values = new ContentValues();
		values.put("BillNo", suspendedBillNo);
		values.put("DataFlag", "1");
		values.put("Time", time);
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		try {
			open();
			myBeginTransaction();

			// Moves every open sale line of this branch (DataFlag 0) onto suspendedBillNo and
			// flags it 1. The bill header is only touched when at least one line moved.
			int count = mDb.update("SaleFlows", values, "TenantId=? and BranchId = ? and DataFlag=0", args);
			if (count > 0) {
				String sql = "";
				Cursor cursorBillInfo = null;
				String[] argsBillInfo = { mAppcts.TenantId + "",
						mAppcts.BranchId + "", suspendedBillNo };
				sql = "SELECT Id as cnt FROM BillInfo WHERE TenantId = ? AND BranchId = ? AND BillNo = ? ";
				cursorBillInfo = mDb.rawQuery(sql, argsBillInfo);
				int countBill = cursorBillInfo.getCount();
				// The open bill header is only rewritten when no BillInfo row for this branch
				// already carries suspendedBillNo.
				if (countBill == 0) {
					sql = "update BillInfo set BillNo = ?,"
							+ "DataFlag = ?, " + "SaleWay=?,"
							+ "SaleMoney=?, " + "SourceBillId=?,"
							+ "SourceBillNo=?, " + "OperId=?,"
							+ "OperCode=?,"     + "Memo=?,"
							+ "MemberId=?,"     + "MemberCode=?,"
							+ "MemberCardNo=?," + "MemberName=?,"
							+ "MemberPhone=?,"  + "MemberRemainAmt=?,"
							+ "Birthday=?,AccountScore=?,HasPwd=?,"
							+ "CategoryId=?,CategoryCode=?,CategoryName=?,"
							+ "Scheme=?,DiscountRate=?,CardNo=?,"
							+ "IsTakeAway=?,IsCountScore=?,BillDate=?,"
							+ "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? "
							+ "where TenantId = ? and BranchId = ? and DataFlag = 0";
					// HasPwd is stored as the text "true" or "false", not as 0 or 1.
					String hasPwd = "false";
					if (billInfo.MemberInfo.hasPwd)
						hasPwd = "true";
					
					// These values bind to the placeholders by position: the SET columns in order,
					// then TenantId and BranchId for the WHERE clause. Adding a column means
					// adding its value at the same place.
					Object[] argsUpdate = { suspendedBillNo, 1,
							billInfo.SaleWay.getValue(), billInfo.SaleMoney,
							billInfo.SourceBillId, billInfo.SourceBillNo,
							billInfo.OperId, billInfo.OperatorCode,
							billInfo.memo, billInfo.MemberInfo.MemberId,
							billInfo.MemberInfo.MemberCode,
							billInfo.MemberInfo.MemberCardNo,
							billInfo.MemberInfo.MemberName,
							billInfo.MemberInfo.MemberPhone,
							billInfo.MemberInfo.remainValue,
							billInfo.MemberInfo.Birthday,
							billInfo.MemberInfo.AccountScore, hasPwd,
							billInfo.MemberInfo.MemberCategoryId,
							billInfo.MemberInfo.CategoryCode,
							billInfo.MemberInfo.CategoryName,
							billInfo.MemberInfo.Scheme,
							billInfo.MemberInfo.DiscountRate, billInfo.CardNo,
							billInfo.IsTakeAway,
							billInfo.MemberInfo.IsCountScore,
							billInfo.billDate,
							billInfo.billType.ordinal(),
							billInfo.isPrintKitBill,
							billInfo.HasReadBill,
							billInfo.MemberInfo.isSaving,
							billInfo.custNum,
							billInfo.IsPrintAdvancePayBill,
							mAppcts.TenantId,
							mAppcts.BranchId };
					mDb.execSQL(sql, argsUpdate);
				}

				if (cursorBillInfo!=null) {
					cursorBillInfo.close();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally{
			myCommitTransaction();
			close();
		}
	}
	
	synchronized public static boolean markSaleFlow(String suspendedBillNo,
			String time) throws Exception {
		boolean result = true;
		ContentValues values = new ContentValues();
		values.put("BillNo", suspendedBillNo);
		values.put("DataFlag", "1");
		values.put("Time", time);
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		try {
			open();
			myBeginTransaction();
			// Returns false when no open sale line existed to move. The update is committed either
			// way.
			int count = mDb.update("SaleFlows", values,
					"TenantId=? and BranchId = ? and DataFlag=0", args);
			myCommitTransaction();
			if (count <= 0) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw new Exception();
		} finally{
			close();
		}
		return result;
	}
	
	synchronized public static void markSaleFlowPrint(SaleFlow flow) throws Exception {
		ContentValues values = new ContentValues();
		values.put("isPrint", "1");
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) ,
				String.valueOf(flow.ItemId),
				String.valueOf(flow.flag),
				String.valueOf(flow.DiscountType.getValue())};
		try {
			open();
			myBeginTransaction();
			// This matches on item, flag and discount type. Every sale line in the branch with
			// those three values gets isPrint set, not only this flow.
			mDb.update("SaleFlows", values,
					"TenantId=? and BranchId = ? and ItemId = ? and Flag = ? and DiscountType = ?", args);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw new Exception();
		} finally{
			close();
		}
	}
	
	synchronized public static void markBillInfo(BillInfo billInfo,String time) throws Exception {
		try {

			SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) ;
		    // time is epoch milliseconds as text. For example "1000" becomes one second past the
		    // epoch in the device time zone, formatted as yyyy-MM-dd HH:mm:ss. Text that is not a
		    // number throws NumberFormatException.
		    Date date =new Date(Long.parseLong(time));
		    String dateString = sDateFormat.format(date);
			
			String sql = "update BillInfo set BillNo = ?,"
					+ "DataFlag = ?, " + "SaleWay=?,"
					+ "SaleMoney=?, " + "SourceBillId=?,"
					+ "SourceBillNo=?, " + "OperId=?,"
					+ "OperCode=?,"     + "Memo=?,"
					+ "MemberId=?,"     + "MemberCode=?,"
					+ "MemberCardNo=?," + "MemberName=?,"
					+ "MemberPhone=?,"  + "MemberRemainAmt=?,"
					+ "Birthday=?,AccountScore=?,HasPwd=?,"
					+ "CategoryId=?,CategoryCode=?,CategoryName=?,"
					+ "Scheme=?,DiscountRate=?,CardNo=?,"
					+ "IsTakeAway=?,IsCountScore=?,BillDate=?,"
					+ "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? "
					+ "where TenantId = ? and BranchId = ? and DataFlag = 0";
			String hasPwd = "false";
			if (billInfo.MemberInfo.hasPwd)
				hasPwd = "true";
			
			Object[] argsUpdate = { billInfo.BillNo, 1,
					billInfo.SaleWay.getValue(), billInfo.SaleMoney,
					billInfo.SourceBillId, billInfo.SourceBillNo,
					billInfo.OperId, billInfo.OperatorCode,
					billInfo.memo, billInfo.MemberInfo.MemberId,
					billInfo.MemberInfo.MemberCode,
					billInfo.MemberInfo.MemberCardNo,
					billInfo.MemberInfo.MemberName,
					billInfo.MemberInfo.MemberPhone,
					billInfo.MemberInfo.remainValue,
					billInfo.MemberInfo.Birthday,
					billInfo.MemberInfo.AccountScore, hasPwd,
					billInfo.MemberInfo.MemberCategoryId,
					billInfo.MemberInfo.CategoryCode,
					billInfo.MemberInfo.CategoryName,
					billInfo.MemberInfo.Scheme,
					billInfo.MemberInfo.DiscountRate, billInfo.CardNo,
					billInfo.IsTakeAway,
					billInfo.MemberInfo.IsCountScore,
					dateString,
					billInfo.billType.ordinal(),
					billInfo.isPrintKitBill,
					billInfo.HasReadBill,
					billInfo.MemberInfo.isSaving,
					billInfo.custNum,
					billInfo.IsPrintAdvancePayBill,
					mAppcts.TenantId,
					mAppcts.BranchId };
			
			open();
			myBeginTransaction();
			mDb.execSQL(sql, argsUpdate);
		
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally{
			myCommitTransaction();
			close();
		}
	}
	
	synchronized public static void searchBillByTime(ArrayList<BillInfo> billList,
			String beginTime, String endTime) throws Exception {
		// BillDate is compared as text. Zero-padded "yyyy-MM-dd HH:mm:ss" values sort in time
		// order, so beginTime and endTime must use that same format. BETWEEN includes both ends.
		String sql = "select * from BillInfo where TenantId = ? and BranchId = ? and DataFlag = 1 and (BillDate between ? and ?)";
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId), beginTime, endTime };		
		Cursor cur = null;
		billList.clear();
		try {
			open();
			myBeginTransaction();
			
			cur = mDb.rawQuery(sql, args);
			while (cur.moveToNext()) {
				BillInfo billInfo = new BillInfo();
				readBillInfoCursor(cur, billInfo);
				billList.add(billInfo);
			}
			
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		}finally{
			if(cur!=null){
				cur.close();
			}		
			close();
		}
	}
	
	synchronized public static BillInfo getBillInfoByBillNo(String billNo,
			int dataFlag) throws Exception {
		BillInfo billInfo=new BillInfo();
		String sql= "";
		String[] args = null;
		
		//通过单据号或卡号获取单据
		if(!TextUtils.isEmpty(billNo)){
			// The given text is matched against both BillNo and CardNo, across all branches of the
			// tenant. Only the first row found is read. When nothing matches, the empty BillInfo
			// created above is returned.
			sql="select * from BillInfo where TenantId = ? and (BillNo = ? or CardNo = ?) and DataFlag = ?";
			args = new String[]{ String.valueOf(mAppcts.TenantId), billNo ,billNo,String.valueOf(dataFlag)};	
		}
		Cursor cur=null;
		try {
			open();
			myBeginTransaction();
			
			cur = mDb.rawQuery(sql, args);
			while (cur.moveToNext()) {
				readBillInfoCursor(cur, billInfo);
				break;	
			}			
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw new Exception();
		}finally{
			if(cur!=null){
				cur.close();
			}		
			close();
		}
		return billInfo;
	}
	
	synchronized public static boolean deleteSuspendedBill(String suspendedBillNo) throws Exception {
		boolean result = true;
		String[] args = { suspendedBillNo, String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		int count=0;
		try {
			open();
			myBeginTransaction();
			// Sale lines are deleted before the header, in the same transaction. The result
			// reflects only the BillInfo delete, so it is false when no header row had that
			// number.
			count = mDb.delete("SaleFlows", "BillNo=? and TenantId=? and BranchId=?",args);
			count = mDb.delete("BillInfo", "BillNo=? and TenantId=? and BranchId=?",args);
			myCommitTransaction();
			
			if (count <= 0) {
				result = false;
			}
		} catch (Exception e) {
			myRollbackTransaction();
			e.printStackTrace();
			if (count <= 0) {
				result = false;
			}
		} finally {
			close();
		}
		return result;
	}
	
	synchronized public static void addBillInfo(BillInfo billInfo) throws Exception {
		// There are 35 columns and 35 placeholders. argsBillInfo must list values in exactly this
		// column order.
		String sqlBillInfoInsert = "INSERT INTO BillInfo "
				+ "(DataFlag,SaleWay,SaleMoney,SourceBillId,SourceBillNo,OperId,OperCode,Memo,"
				+ "MemberId,MemberCode,MemberName,BirthDay,AccountScore,MemberRemainAmt,"
				+ "CategoryId,CategoryCode,CategoryName,Scheme,IsCountScore,HasPwd,"
				+ "DiscountRate,BillDate,BillType,IsPrintKitBill,CustNum,"
				+ "TenantId,BranchId,BillNo,MemberCardNo,MemberPhone,CardNo,IsTakeAway,HasReadBill, IsSaving, IsPrintAdvancePayBill ) "
				+ "VALUES (?, ?,?,?,?,?,?,?, ?,?,?,?,?,?, ?,?,?,?,?,?,  ?,?,?,?,?, ?,?,?,?,?,?,?,?, ?,?)";
		String hasPwd = "false";
		if (billInfo.MemberInfo.hasPwd)
			hasPwd = "true";
		
		// BillType is stored as the enum ordinal, so reordering PosEnumBillType changes what
		// stored rows mean.
		Object[] argsBillInfo = { billInfo.dataFlag, billInfo.SaleWay.ordinal(),
				billInfo.SaleMoney, billInfo.SourceBillId,
				billInfo.SourceBillNo, billInfo.OperId, billInfo.OperatorCode,
				billInfo.memo, billInfo.MemberInfo.MemberId,
				billInfo.MemberInfo.MemberCode, billInfo.MemberInfo.MemberName,
				billInfo.MemberInfo.Birthday, billInfo.MemberInfo.AccountScore,
				billInfo.MemberInfo.remainValue,
				billInfo.MemberInfo.MemberCategoryId,
				billInfo.MemberInfo.CategoryCode,
				billInfo.MemberInfo.CategoryName, billInfo.MemberInfo.Scheme,
				billInfo.MemberInfo.IsCountScore, hasPwd,
				billInfo.MemberInfo.DiscountRate, billInfo.billDate,
				billInfo.billType.ordinal(), billInfo.isPrintKitBill,
				billInfo.custNum, mAppcts.TenantId, mAppcts.BranchId,billInfo.BillNo,
				billInfo.MemberInfo.MemberCardNo, billInfo.MemberInfo.MemberPhone,
				billInfo.CardNo,billInfo.IsTakeAway,billInfo.HasReadBill, billInfo.MemberInfo.isSaving
				,billInfo.IsPrintAdvancePayBill
				};
		try {
			open();
			myBeginTransaction();
			mDb.execSQL(sqlBillInfoInsert, argsBillInfo);
			// A failed insert is rolled back and not reported. The caller can't tell it from
			// success.
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		}finally{
			close();
		}
	}

}
