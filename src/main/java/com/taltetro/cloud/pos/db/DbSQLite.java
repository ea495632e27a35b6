/*
 * Keeps a point-of-sale client's local data in one SQLite file through static methods, nearly all
 * synchronized on the class, and scopes most queries by the TenantId and BranchId of the
 * application object given to setContext, which must run first. Most methods call open() for a
 * fresh connection, then myBeginTransaction(), whose shared flag turns later open() and close()
 * calls into no-ops, run their SQL, and finish with myCommitTransaction() or
 * myRollbackTransaction(), which clear the flag and really close. The nested helper creates the
 * tables when the file is new and drops and recreates most of them on a version change;
 * createTable() adds any that are missing.
 */
package com.taltetro.cloud.pos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Category;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientCategory;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.ItemDetail;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.entity.MemberCategory;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.Operator;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.entity.TableAreas;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.EnumSheetType;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.SissLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DbSQLite {

	/**
	 * Application object that supplies TenantId, BranchId, LIMITS and the database path; it stays
	 * null until setContext runs, and almost every method dereferences it, so any earlier call
	 * fails with a NullPointerException.
	 */
	private static ApplicationExt mAppcts=null;
	/**
	 * Helper and connection for the one open database; both are null whenever nothing is open, and
	 * open() replaces them with new instances instead of reusing them.
	 */
	private static DatabaseHelper mDbHelper=null;
	private static SQLiteDatabase mDb=null;
	
	/**
	 * While true, open() and close() return without touching the connection, so the open() that
	 * myBeginTransaction may issue and any close() reached before the commit keep the
	 * transaction's connection; only myCommitTransaction and myRollbackTransaction reset it.
	 */
	private static boolean isBeginTransaction=false;
	private static final String TAG="DbSQLite";
	
	/**
	 * open() uses this name to find the database file and its journal when opening fails; the
	 * helper's constructor passes the same name as a literal, so a rename has to change both.
	 */
	private static final String DATABASE_NAME = "cloudRpos.db";
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Must be called before any other method, since table scoping and the database path both come
	 * from this object; it is not synchronized and simply replaces the stored reference.
	 */
	public static void setContext(ApplicationExt cts){
		mAppcts=cts;
	}
	
	
	/**
	 * Ignored while a transaction is active; otherwise discards any current connection and builds
	 * a new helper, whose getWritableDatabase call creates the tables on a new file or runs
	 * onUpgrade on a version change. If that fails, both handles are reset and the database file
	 * and its journal are deleted before the exception is rethrown, so one failed open wipes all
	 * local data and the next successful open starts from empty tables.
	 */
	synchronized public static void open() throws Exception{
		try{	
			if(!isBeginTransaction){
				// Closing first guarantees that each open() yields a new connection even if a
				// previous method left one open.
				close();
				mDbHelper = new DatabaseHelper(mAppcts);
				mDb = mDbHelper.getWritableDatabase();			
			}	
		}catch(Exception e){
			// Resets mDb and mDbHelper so the failed helper is dropped before the files are
			// removed and the next call starts from null handles.
			close();
			
			// 打开失败时删除数据库及其日志文件
			File filedb = mAppcts.getDatabasePath(DATABASE_NAME);
			String file1=filedb.getAbsolutePath();
			// SQLite keeps its rollback journal beside the database under the same path with
			// "-journal" appended; deleting both leaves no journal next to the new file that the
			// next open creates.
			String file2=filedb.getAbsolutePath()+"-journal";
			
			Log.d("LOG", file1);
			Log.d("LOG", file2);
			
			// The boolean results of both deletes are ignored, so a file that cannot be removed is
			// not reported beyond the rethrown exception.
			new File(file2).delete();
			new File(file1).delete();
			
			Log.e("LOG", "打开数据库失败:"+e.getMessage());
			// Rethrows the original exception, so callers such as GetSysParam see the failure and
			// roll back even though the files are already gone.
			throw e;
		}	
	}
	
	/**
	 * Runs the helper's table creation, which skips existing tables, on the current connection;
	 * open() must have succeeded first, because both handles are null otherwise.
	 */
	synchronized public static void createTable(){
		mDbHelper.createTable(mDb);
	}
	
	/**
	 * Returns at once while a transaction is running, so an inner close() cannot end it. Otherwise
	 * closes the connection and then the helper, only logging any error, and in every case sets
	 * both handles to null so the next open() starts clean.
	 */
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
	
	/**
	 * Opens only when no helper exists, so after a preceding open() it reuses that connection. The
	 * flag is set after beginTransaction succeeds; if beginning throws, the flag stays false and
	 * open() and close() keep working normally.
	 */
	synchronized public static void myBeginTransaction() throws Exception{
		if(mDbHelper==null){
			open();
		}
		mDb.beginTransaction();
		isBeginTransaction=true;
	}
	
	/**
	 * The flag is cleared before close() so that close really releases the connection;
	 * setTransactionSuccessful followed by endTransaction is what commits on Android's
	 * SQLiteDatabase.
	 */
	synchronized public static void myCommitTransaction() {
		isBeginTransaction=false;
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		close();
	}
	
	/**
	 * Ends the transaction without marking it successful, which makes Android discard every change
	 * made since myBeginTransaction. The null check covers a failure in open() before any
	 * connection existed; close() then releases the handles.
	 */
	synchronized public static void myRollbackTransaction() {
		isBeginTransaction=false;
		if(mDb!=null){
			mDb.endTransaction();
		}		
		close();               
	}
	
	/**
	 * Returns the stored value for keyid under the current tenant, or defaultValue when there is
	 * no row, when the stored value is NULL, or when any database error occurs, which is only
	 * logged. Each call opens, commits and closes its own connection, so it must not run inside
	 * another method's transaction; GetSysParamOpen covers that case.
	 */
	synchronized public static String GetSysParam(String keyid,String defaultValue){
		String keyValue=defaultValue;
		
		String sql="select KeyValue from SysParams where TenantId = ? and KeyId = ? ";
		Cursor cursor=null;
		try {
			// open() then myBeginTransaction() is the order used throughout: open builds the
			// connection, and the begin call raises the flag that keeps it alive until the commit.
			open();
			myBeginTransaction();
			
			cursor=mDb.rawQuery(sql, new String[]{String.valueOf(mAppcts.TenantId),keyid});
			// The primary key on (TenantId, KeyId) allows at most one row, so this loop runs zero
			// times or once.
			while (cursor.moveToNext()) {
				keyValue=cursor.getString(0);
				// A NULL KeyValue column reads as null and is replaced by the default, so a stored
				// NULL and a missing row look the same to callers.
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
			// After a commit or rollback the handles are already null and this does nothing; it
			// matters when open() or myBeginTransaction() threw before a transaction began.
			close();
		}
		// Logs the key together with the value actually returned, including a default.
		Log.d("GetSysParams",keyid+"/"+keyValue);
		return keyValue;
	}
	
	// 使用已打开的数据库连接读取参数，不开关数据库
	synchronized public static String GetSysParamOpen(String keyid,String defaultValue){
		// Runs against mDb exactly as it stands and never opens, begins, commits or closes, so the
		// caller must already hold an open connection; queryPaymentList calls it inside its own
		// transaction for this reason. Errors are logged and the default is returned.
		String keyValue=defaultValue;		
		String sql="";
		Cursor cursor=null;
		try {
			sql="select KeyValue from SysParams where TenantId = ? and KeyId = ? ";
			cursor=mDb.rawQuery(sql, new String[]{String.valueOf(mAppcts.TenantId),keyid});
			// Same single-row rule as GetSysParam: the (TenantId, KeyId) primary key allows at
			// most one match.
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
	 * Inserts or updates one parameter for the current tenant inside its own transaction. A count
	 * query picks the branch: no row for a key gives count 0 and an insert, a second call with the
	 * same key gives 1 and an update. Despite the throws clause, database errors are logged and
	 * rolled back here, not passed to the caller.
	 */
	synchronized public static void SetSysParam(String keyid, String keyValue) throws Exception {
		Cursor cursor=null;
		try {
			open();
			myBeginTransaction();
			
			int flag=0;
			// count(1) returns exactly one row, so flag ends up as the number of existing rows, 0
			// or 1 under the primary key.
			String sql = "select count(1) from SysParams where TenantId = ? and KeyId = ? ";
			cursor = mDb.rawQuery(sql,
					new String[] { String.valueOf(mAppcts.TenantId), keyid });
			while (cursor.moveToNext()) {
				flag = cursor.getInt(0);
			}
			
			// Insert binds TenantId, KeyId, KeyValue; the update below binds KeyValue first
			// because it fills the set clause before the where clause.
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
	synchronized public static void SetSysParamOpen(String keyid, String keyValue) throws Exception {
		// Same insert-or-update as SetSysParam, but on the caller's already open connection and
		// inside the caller's transaction, with no open, commit or close of its own. Any failure
		// is logged and rethrown as a new Exception without message or cause, so the caller has to
		// roll back its own transaction.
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
	 * Empties every listed table for all tenants, one autocommitted delete at a time with no
	 * transaction, so a failure part-way leaves the earlier tables already empty and is only
	 * logged. SysParams, ItemDetail, records and NotNetBill are not in the list and keep their
	 * rows.
	 */
	public static synchronized void clearDb(){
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
	
	/**
	 * Fills billInfoList with the suspended bills (DataFlag 1) of the current tenant and branch.
	 * No transaction is used; the list is cleared before the query, and any exception reaches the
	 * caller after the cursor and connection are released.
	 */
	synchronized public static void getAllSuspendedBills(
			ArrayList<BillInfo> billInfoList)throws Exception {
		BillInfo billInfo;
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		// distinct applies to the six selected columns together, so two rows that differ only in
		// unselected columns collapse into one entry.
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
				// BillType is read as a short and mapped through PosEnumBillType.getEnum; the
				// writers in this class store billType.ordinal() in that column.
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
	
	/**
	 * Suspends the current draft under suspendedBillNo in one transaction: all draft sale lines
	 * (DataFlag 0) of this tenant and branch get that number, DataFlag 1 and time. Only if at
	 * least one line moved and no BillInfo row already carries the number is the draft BillInfo
	 * row rewritten from billInfo with DataFlag 1. With no draft lines nothing changes; any error
	 * rolls back and is rethrown.
	 */
	synchronized public static void markBillSuspended(String suspendedBillNo,
			String time, BillInfo billInfo) throws Exception {
		ContentValues values = new ContentValues();
		values.put("BillNo", suspendedBillNo);
		// Throughout this class DataFlag 0 marks the current, unfinished bill and 1 a saved one;
		// the update below moves lines from the first state to the second.
		values.put("DataFlag", "1");
		values.put("Time", time);
		String[] args = { String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		try {
			open();
			myBeginTransaction();

			// update returns the number of rows changed, and that count decides whether the
			// BillInfo header is touched at all.
			int count = mDb.update("SaleFlows", values, "TenantId=? and BranchId = ? and DataFlag=0", args);
			if (count > 0) {
				String sql = "";
				Cursor cursorBillInfo = null;
				String[] argsBillInfo = { mAppcts.TenantId + "",
						mAppcts.BranchId + "", suspendedBillNo };
				// Only the number of matching rows is used; the selected column is never read.
				sql = "SELECT Id as cnt FROM BillInfo WHERE TenantId = ? AND BranchId = ? AND BillNo = ? ";
				cursorBillInfo = mDb.rawQuery(sql, argsBillInfo);
				int countBill;
				try {
					countBill = cursorBillInfo.getCount();
				} finally {
					cursorBillInfo.close();
				}
				// When a BillInfo row already has this number, the draft header stays as it is
				// with DataFlag 0.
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
					// Password presence is stored as the text "true" or "false" in HasPwd, which
					// the readers in this class turn back into a boolean with "true".equals.
					String hasPwd = "false";
					if (billInfo.MemberInfo.hasPwd)
						hasPwd = "true";
					
					// Values follow the set clause in order and end with TenantId and BranchId for
					// the where clause, 35 values for 35 placeholders; adding a column means
					// adding it to both lists at the same position.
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
			// The commit also closes the connection, so the close() in finally only clears handles
			// that are already null.
			myCommitTransaction();
			
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally{
			close();
		}
	}
	
	/**
	 * Moves the draft sale lines to suspendedBillNo with DataFlag 1 and the given time, like
	 * markBillSuspended but without touching BillInfo. Returns false when no draft line existed;
	 * errors roll back and surface as a new Exception with no message.
	 */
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
			int count = mDb.update("SaleFlows", values,
					"TenantId=? and BranchId = ? and DataFlag=0", args);
			myCommitTransaction();
			// The count is checked after the commit, so a false result still means a completed
			// transaction that changed nothing.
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
	
	/**
	 * Sets isPrint to "1" on every line of the current tenant and branch that matches the flow's
	 * ItemId, Flag and discount-type value, whatever its DataFlag or bill number.
	 */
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
	
	/**
	 * Stamps the draft BillInfo row with billInfo's number, DataFlag 1 and a formatted BillDate.
	 * time must be epoch milliseconds as decimal text, formatted as "yyyy-MM-dd HH:mm:ss" in the
	 * device's default time zone. Non-numeric text makes Long.parseLong throw before any
	 * connection opens; the error is rolled back and rethrown.
	 */
	synchronized public static void markBillInfo(BillInfo billInfo,String time) throws Exception {
		try {

			SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) ;
		    Date date =new Date(Long.parseLong(time));
		    String dateString = sDateFormat.format(date);
			
			// Same 33-column set list as markBillSuspended, but BillDate takes the formatted time
			// instead of billInfo.billDate; the where clause hits every draft row of the tenant
			// and branch, with no number check.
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
			
			// The connection is opened only after the arguments are built, so a bad time string or
			// a null enum field fails without opening the database.
			open();
			myBeginTransaction();
			mDb.execSQL(sql, argsUpdate);
			myCommitTransaction();
		
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally{
			close();
		}
	}
	
	/**
	 * Fills billList with the saved bills (DataFlag 1) of this tenant and branch whose BillDate
	 * lies between beginTime and endTime inclusive. BillDate is text, so the range is compared as
	 * strings; with a fixed-width layout such as the one markBillInfo writes, string order equals
	 * time order. Errors are only logged, leaving whatever rows were already added.
	 */
	synchronized public static void searchBillByTime(ArrayList<BillInfo> billList,
			String beginTime, String endTime) throws Exception {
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
	
	/**
	 * Returns the first row of this tenant, any branch, whose BillNo or CardNo equals billNo and
	 * whose DataFlag equals dataFlag, or a BillInfo with default fields when nothing matches. A
	 * database error rolls back and becomes a new Exception with no message.
	 */
	synchronized public static BillInfo getBillInfoByBillNo(String billNo,
			int dataFlag) throws Exception {
		BillInfo billInfo=new BillInfo();
		String sql= "";
		String[] args = null;
		
		//通过单据号或卡号获取单据
		if(!TextUtils.isEmpty(billNo)){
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
				// Only the first row is read; without order by SQLite promises no order, so with
				// several matches the row returned is unspecified.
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
	
	/**
	 * Deletes the sale lines and the BillInfo row carrying suspendedBillNo for this tenant and
	 * branch in one transaction. The result comes from the BillInfo delete alone, since its count
	 * replaces the SaleFlows count: true when at least one header row was removed. Errors are
	 * logged and rolled back, and the result then depends on how far the deletes got.
	 */
	synchronized public static boolean deleteSuspendedBill(String suspendedBillNo) throws Exception {
		boolean result = true;
		String[] args = { suspendedBillNo, String.valueOf(mAppcts.TenantId),
				String.valueOf(mAppcts.BranchId) };
		int count=0;
		try {
			open();
			myBeginTransaction();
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
	
	/**
	 * Inserts billInfo as a new BillInfo row in its own transaction, storing SaleWay and billType
	 * as ordinals; database errors are logged and rolled back, not rethrown.
	 */
	synchronized public static void addBillInfo(BillInfo billInfo) throws Exception {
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
		
		// Values follow the insert's column list, not the table's column order: 35 columns whose
		// placeholders are grouped 8, 6, 6, 5, 8 and 2, with TenantId, BranchId and BillNo placed
		// after CustNum.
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
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		}finally{
			close();
		}
	}

    /**
     * Saves a whole bill under billInfo.BillNo in one transaction: existing sale lines with that
     * number are deleted, every line in billInfo.saleFlowList is inserted, the existing header is
     * deleted and billInfo is inserted as the new header. Any failure rolls back all four steps
     * and is rethrown. Each line is inserted with its own BillNo and DataFlag, so a later save
     * only replaces lines whose BillNo equals the header's.
     */
    public static synchronized void addLocalBillInfo(BillInfo billInfo) throws Exception {
        ArrayList<SaleFlow> saleFlowList = billInfo.saleFlowList;

        Cursor c = null;
        Cursor c2 = null;
        // 44 columns and 44 placeholders, grouped 12, 7, 8, 6, 7 and 4; Time and PackageSaleFlowId
        // are not written and stay NULL.
        String sql = "INSERT INTO SaleFlows (TenantId,BranchId,DataFlag,BillNo,RowNo,ItemId,ItemCode,OriginalPrice,SalePrice,SaleQty,SaleMoney,DiscountType,"
                + "DeductType,DeductValue,SalesmanId,SalesmanCode,SalesmanAmt,ItemName,CategoryId,BakDiscountType,BakSalePrice,BakDiscountType2,"
                + "BakSalePrice2,BakSaleMoney,BakSaleMoney2,BakFlavorAddAmount,FlavorAddAmount,FlavorsIds,Pic,packageType,Flag,printNo,isPrint,isPrintKitBill,"
                + "isDiscounted,isLabelPrint,isEstimateCleared,packageItemId,ItemSpecName,Weighted,SaleFlowIngredient,IngredientAmount, " +
                "BakIngredientAmount, FlavorTemp) "
                + "VALUES (?,?,?,?,?, ?,?, ?,?,?,?,?, "
                + " ?,?,?,?,?, ?,?, "
                + " ?,?,?,?, ?,?,?,?, "
                + " ?,?,?,?,?,?, "
                + " ?,?,?, ?,?,?,?, "
                + " ?,?,?,?)";

        // HasPwd is text "true" or "false", the form readBillInfoCursor expects.
        String isMemberPwd = "false";
        if (billInfo.MemberInfo.hasPwd)
            isMemberPwd = "true";
        String sql2 = "INSERT INTO BillInfo (DataFlag,SaleWay,SaleMoney,SourceBillId,SourceBillNo,OperId,OperCode,Memo,MemberId,MemberCode,MemberName,"
                + "BirthDay,AccountScore,MemberRemainAmt,CategoryId,CategoryCode,CategoryName,Scheme,IsCountScore,HasPwd,"
                + "DiscountRate,BillDate,BillType,IsPrintKitBill,CustNum,TenantId,BranchId,BillNo,MemberCardNo,MemberPhone,CardNo,IsTakeAway,HasReadBill, IsSaving, IsPrintAdvancePayBill ) "
                + "VALUES (?, ?,?,?,?,?,?,?, ?,?,?,?,?,?, ?,?,?,?,?,?, "
                + " ?,?,?,?,?, ?,?,?,?,?,?,?,?, ?,?)";

        // Same 35-column order as addBillInfo, with SaleWay and billType stored as ordinals.
        Object[] params = new Object[]{billInfo.dataFlag, billInfo.SaleWay.ordinal(), billInfo.SaleMoney, billInfo.SourceBillId, billInfo.SourceBillNo, billInfo.OperId,
                billInfo.OperatorCode, billInfo.memo, billInfo.MemberInfo.MemberId, billInfo.MemberInfo.MemberCode, billInfo.MemberInfo.MemberName,
                billInfo.MemberInfo.Birthday, billInfo.MemberInfo.AccountScore, billInfo.MemberInfo.remainValue, billInfo.MemberInfo.MemberCategoryId, billInfo.MemberInfo.CategoryCode,
                billInfo.MemberInfo.CategoryName, billInfo.MemberInfo.Scheme, billInfo.MemberInfo.IsCountScore, isMemberPwd, billInfo.MemberInfo.DiscountRate,
                billInfo.billDate, billInfo.billType.ordinal(), billInfo.isPrintKitBill, billInfo.custNum, mAppcts.TenantId, mAppcts.BranchId,
                billInfo.BillNo, billInfo.MemberInfo.MemberCardNo, billInfo.MemberInfo.MemberPhone, billInfo.CardNo, billInfo.IsTakeAway, billInfo.HasReadBill, billInfo.MemberInfo.isSaving, billInfo.IsPrintAdvancePayBill};

        // These two lookups only decide whether a delete is needed; getCount() gives the number of
        // existing rows for the number, and the Id column is not read.
        String sqlBillNo = "SELECT Id as cnt FROM SaleFlows WHERE TenantId = ? AND BranchId = ?  AND BillNo = ? ";
        String sqlBillNo2 = "SELECT Id as cnt FROM BillInfo  WHERE TenantId = ? AND BranchId = ?  AND BillNo = ? ";
        String[] SqlParams = new String[]{mAppcts.TenantId + "", mAppcts.BranchId + "", billInfo.BillNo};
        try {

            open();
            int count = 0;
            myBeginTransaction();

            c = mDb.rawQuery(sqlBillNo, SqlParams);
            count = c.getCount();
            // The delete runs only when rows exist, so a new bill number goes straight to the
            // inserts.
            if (count != 0) {
                mDb.delete("SaleFlows", " BillNo=? AND TenantId=? AND BranchId=?", new String[]{
                        billInfo.BillNo, mAppcts.TenantId + "", mAppcts.BranchId + ""});
                Log.d("DbSQLite", "delete SaleFlows done");
            }
            // Lines are inserted in list order, so their autoincrement Ids grow in that order;
            // RowNo comes from each SaleFlow and is not renumbered.
            for (int i = 0; i < saleFlowList.size(); i++) {
                SaleFlow saleFlow = saleFlowList.get(i);
                int rowNo = saleFlow.RowNo;
                SissLog.Log("rowNo = " + rowNo);
                // Enum fields are stored with ordinal(); readSaleFlowCursor reverses them with
                // PosEnumDiscountType.values()[n], so reordering or inserting enum constants
                // changes the meaning of rows already stored.
                Object[] rows = new Object[]{mAppcts.TenantId, mAppcts.BranchId, saleFlow.DataFlag, saleFlow.BillNo, saleFlow.RowNo, saleFlow.ItemId, saleFlow.ItemCode, saleFlow.OriginalPrice, saleFlow.Price, saleFlow.Qty,
                        saleFlow.Amount, saleFlow.DiscountType.ordinal(), saleFlow.DeductType, saleFlow.DeductValue, saleFlow.SalesmanId, saleFlow.SalesmanCode, saleFlow.SalesmanAmt,
                        saleFlow.ItemName, saleFlow.CategoryId, saleFlow.BakDiscountType.ordinal(), saleFlow.BakSalePrice, saleFlow.BakDiscountType2.ordinal(), saleFlow.BakSalePrice2,
                        saleFlow.BakSaleMoney, saleFlow.BakSaleMoney2, saleFlow.BakFlavorAddAmount, saleFlow.FlavorAddAmount, saleFlow.FlavorsIds, saleFlow.Pic, saleFlow.packageType,
                        saleFlow.flag, saleFlow.printNo, saleFlow.isPrint, saleFlow.isPrintKitBill, saleFlow.isDiscounted, saleFlow.isLabelPrint,
                        saleFlow.isEstimateCleared, saleFlow.packageItemId, saleFlow.itemSpecName, saleFlow.Weighted, saleFlow.ingredient, saleFlow.IngredientAmount, saleFlow.BakIngredientAmount, saleFlow.FlavorTemp};
                mDb.execSQL(sql, rows);
                Log.d("DbSQLite", "insert into SaleFlows done");
            }
            c2 = mDb.rawQuery(sqlBillNo2, SqlParams);
            count = c2.getCount();
            // Deleting and reinserting the header gives it a new autoincrement Id every time the
            // bill is saved.
            if (count != 0) {
                mDb.delete("BillInfo", " BillNo = ? AND TenantId = ? AND BranchId = ?  ", new String[]{billInfo.BillNo, mAppcts.TenantId + "", mAppcts.BranchId + ""});
                Log.d("DbSQLite", "delete BillInfo done");
            }

            mDb.execSQL(sql2, params);
            Log.d("DbSQLite", "insert into BillInfo done");
            // The commit also closes the connection; both cursors are closed afterwards in
            // finally.
            myCommitTransaction();
        } catch (Exception ex) {
            myRollbackTransaction();
            throw ex;
        } finally {
            if (c2 != null) {
                c2.close();
            }
            if (c != null) {
                c.close();
            }
            close();
        }
    }


    /**
     * Loads the header and all sale lines stored under BillNo for this tenant and branch, any
     * DataFlag. If no header exists the returned BillInfo keeps its default fields but still
     * carries the lines found; on any database error the transaction is rolled back and null is
     * returned, so callers must check for null.
     */
    public static synchronized BillInfo getLocalBillInfo(String BillNo) {
        BillInfo billInfo = new BillInfo();
        String sql = "SELECT * FROM BillInfo WHERE TenantId = ? AND BranchId = ? AND BillNo = ?";
        String sql2 = "SELECT * FROM SaleFlows WHERE TenantId = ? AND BranchId = ? AND BillNo = ?";
        String[] SqlParams = new String[]{String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), BillNo};

        Cursor c = null;
        Cursor c2 = null;

        try {

            open();
            myBeginTransaction();

            c = mDb.rawQuery(sql, SqlParams);
            // With several header rows for the number, each pass overwrites the fields and the
            // last row read wins. Header columns are read inline rather than through
            // readBillInfoCursor, and OperCode, Memo and IsCountScore are not copied onto the
            // result here.
            while (c.moveToNext()) {

                billInfo.dataFlag = c.getInt(c.getColumnIndex("DataFlag"));
                billInfo.BillNo = c.getString(c.getColumnIndex("BillNo"));

                int saleWay = c.getInt(c.getColumnIndex("SaleWay"));
                billInfo.SaleWay = PosEnumSellWay.getEnum(saleWay);

                billInfo.SaleMoney = c.getDouble(c.getColumnIndex("SaleMoney"));

                billInfo.SourceBillId = c.getLong(c.getColumnIndex("SourceBillId"));

                billInfo.SourceBillNo = c.getString(c.getColumnIndex("SourceBillNo"));

                billInfo.OperId = c.getLong(c.getColumnIndex("OperId"));

                billInfo.MemberInfo.MemberId = c.getLong(c.getColumnIndex("MemberId"));

                billInfo.MemberInfo.MemberCode = c.getString(c.getColumnIndex("MemberCode"));

                billInfo.MemberInfo.MemberCardNo = c.getString(c.getColumnIndex("MemberCardNo"));

                billInfo.MemberInfo.MemberName = c.getString(c.getColumnIndex("MemberName"));

                billInfo.MemberInfo.MemberPhone = c.getString(c.getColumnIndex("MemberPhone"));

                billInfo.MemberInfo.remainValue = c.getString(c.getColumnIndex("MemberRemainAmt"));

                billInfo.MemberInfo.Birthday = c.getString(c.getColumnIndex("Birthday"));

                billInfo.MemberInfo.AccountScore = c.getInt(c.getColumnIndex("AccountScore"));

                billInfo.MemberInfo.MemberCategoryId = c.getLong(c.getColumnIndex("CategoryId"));

                billInfo.MemberInfo.CategoryName = c.getString(c.getColumnIndex("CategoryName"));

                billInfo.MemberInfo.CategoryCode = c.getString(c.getColumnIndex("CategoryCode"));

                billInfo.MemberInfo.Scheme = c.getString(c.getColumnIndex("Scheme"));

                billInfo.MemberInfo.DiscountRate = c.getShort(c.getColumnIndex("DiscountRate"));

                billInfo.MemberInfo.isSaving = c.getString(c.getColumnIndex("IsSaving"));

                String ishaspwd = c.getString(c.getColumnIndex("HasPwd"));

                // Only the exact text "true" counts as having a password; NULL, "false" or any
                // other text gives false.
                billInfo.MemberInfo.hasPwd = "true".equals(ishaspwd) ? true : false;

                billInfo.CardNo = c.getString(c.getColumnIndex("CardNo"));

                billInfo.billDate = c.getString(c.getColumnIndex("BillDate"));

                billInfo.CardNo = c.getString(c.getColumnIndex("CardNo"));

                // IsTakeAway is an integer column; Android binds a Boolean as 1 or 0, and
                // getString reads it back as "1" or "0", so "1".equals restores the flag and NULL
                // reads as false.
                String isTakeAway = c.getString(c.getColumnIndex("IsTakeAway"));

                billInfo.IsTakeAway = "1".equals(isTakeAway) ? true : false;

                billInfo.billDate = c.getString(c.getColumnIndex("BillDate"));

                short billType = c.getShort(c.getColumnIndex("BillType"));

                billInfo.billType = PosEnumBillType.getEnum(billType);

                billInfo.isPrintKitBill = c.getInt(c.getColumnIndex("IsPrintKitBill"));

                billInfo.HasReadBill = c.getInt(c.getColumnIndex("HasReadBill"));

                billInfo.custNum = c.getInt(c.getColumnIndex("CustNum"));

                billInfo.IsPrintAdvancePayBill = c.getString(c.getColumnIndex("IsPrintAdvancePayBill"));


            }


            c2 = mDb.rawQuery(sql2, SqlParams);
            // The line list is replaced by a new list even when the bill has no lines, so after
            // success saleFlowList is empty rather than null.
            billInfo.saleFlowList = new ArrayList<SaleFlow>();
            while (c2.moveToNext()) {
                SaleFlow saleFlow = new SaleFlow();

                saleFlow.DataFlag = c2.getInt(c2.getColumnIndex("DataFlag"));

                saleFlow.BillNo = c2.getString(c2.getColumnIndex("BillNo"));

                saleFlow.RowNo = c2.getInt(c2.getColumnIndex("RowNo"));

                saleFlow.ItemId = c2.getLong(c2.getColumnIndex("ItemId"));

                saleFlow.flag = c2.getLong(c2.getColumnIndex("Flag"));

                saleFlow.ItemCode = c2.getString(c2.getColumnIndex("ItemCode"));

                saleFlow.OriginalPrice = c2.getDouble(c2.getColumnIndex("OriginalPrice"));

                saleFlow.Price = c2.getDouble(c2.getColumnIndex("SalePrice"));

                saleFlow.Qty = c2.getDouble(c2.getColumnIndex("SaleQty"));

                saleFlow.Amount = c2.getDouble(c2.getColumnIndex("SaleMoney"));

                // The stored discount number is mapped through PosEnumDiscountType.getEnum here,
                // whereas readSaleFlowCursor indexes values() directly.
                int discount = c2.getInt(c2.getColumnIndex("DiscountType"));
                saleFlow.DiscountType = PosEnumDiscountType.getEnum(discount);

                saleFlow.SalesmanId = c2.getLong(c2.getColumnIndex("SalesmanId"));

                saleFlow.SalesmanCode = c2.getString(c2.getColumnIndex("SalesmanCode"));

                saleFlow.SalesmanAmt = c2.getDouble(c2.getColumnIndex("SalesmanAmt"));

                saleFlow.FlavorsIds = c2.getString(c2.getColumnIndex("FlavorsIds"));

                saleFlow.FlavorAddAmount = c2.getDouble(c2.getColumnIndex("FlavorAddAmount"));

                saleFlow.packageType = c2.getString(c2.getColumnIndex("packageType"));

                saleFlow.ItemName = c2.getString(c2.getColumnIndex("ItemName"));

                saleFlow.CategoryId = c2.getLong(c2.getColumnIndex("CategoryId"));

                saleFlow.Pic = c2.getString(c2.getColumnIndex("Pic"));

                // Time is only set when lines are moved by markBillSuspended or markSaleFlow;
                // lines saved through addLocalBillInfo or addSaleFlow hold NULL here.
                saleFlow.time = c2.getString(c2.getColumnIndex("Time"));

                saleFlow.printNo = c2.getString(c2.getColumnIndex("printNo"));

                saleFlow.isPrint = c2.getString(c2.getColumnIndex("isPrint"));

                saleFlow.isPrintKitBill = c2.getString(c2.getColumnIndex("isPrintKitBill"));

                saleFlow.isDiscounted = c2.getString(c2.getColumnIndex("isDiscounted"));

                saleFlow.isLabelPrint = c2.getString(c2.getColumnIndex("isLabelPrint"));

                saleFlow.isEstimateCleared = c2.getString(c2.getColumnIndex("isEstimateCleared"));

                saleFlow.packageItemId = c2.getLong(c2.getColumnIndex("packageItemId"));

                saleFlow.itemSpecName = c2.getString(c2.getColumnIndex("ItemSpecName"));

                saleFlow.Weighted = c2.getString(c2.getColumnIndex("Weighted"));

                saleFlow.ingredient = c2.getString(c2.getColumnIndex("SaleFlowIngredient"));

                saleFlow.IngredientAmount = c2.getDouble(c2.getColumnIndex("IngredientAmount"));

                saleFlow.BakIngredientAmount = c2.getDouble(c2.getColumnIndex("BakIngredientAmount"));

                saleFlow.FlavorTemp = c2.getString(c2.getColumnIndex("FlavorTemp"));

                billInfo.saleFlowList.add(saleFlow);
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            return null;
        } finally {
            if (c != null)
                c.close();
            if (c2 != null)
                c2.close();
            close();
        }

        return billInfo;
    }








    /**
     * Fills billList with every bill of this tenant and branch carrying cardNo, any DataFlag, each
     * mapped by readBillInfoCursor. The list is cleared first; errors roll back and are rethrown
     * as a new Exception with no message.
     */
    public static synchronized void getBillInfoByCardNo(ArrayList<BillInfo> billList, String cardNo) throws Exception {
        billList.clear();
        BillInfo billInfo = null;
        String sql = "select * from BillInfo where TenantId = ? and BranchId = ? and CardNo = ?";
        String[] SqlParams = new String[]{String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), cardNo};
        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb.rawQuery(sql, SqlParams);
            while (cur.moveToNext()) {
                billInfo = new BillInfo();
                readBillInfoCursor(cur, billInfo);

                billList.add(billInfo);
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null)
                cur.close();
            DbSQLite.close();
        }
    }

    /**
     * Copies one BillInfo row from a select * cursor into item, whose MemberInfo must already be
     * non-null. Lookups are by column name, so the cursor must contain every column read here; the
     * member category is stored on the bill row as CategoryId, CategoryCode and CategoryName.
     */
    private static void readBillInfoCursor(Cursor cur, BillInfo item) {
        item.dataFlag =cur.getInt(cur.getColumnIndex("DataFlag"));
        item.BillNo =cur.getString(cur.getColumnIndex("BillNo"));
        int SaleWay=cur.getInt(cur.getColumnIndex("SaleWay"));
        item.SaleWay= PosEnumSellWay.getEnum(SaleWay);
        item. SaleMoney = cur.getDouble(cur.getColumnIndex("SaleMoney"));
        item. SourceBillId = cur.getLong(cur.getColumnIndex("SourceBillId"));
        item. SourceBillNo = cur.getString(cur.getColumnIndex("SourceBillNo"));
        item. OperId = cur.getLong(cur.getColumnIndex("OperId"));
        item.OperatorCode = cur.getString(cur.getColumnIndex("OperCode"));
        // The member columns go into item.MemberInfo.
        item.MemberInfo.MemberId = cur.getLong(cur.getColumnIndex("MemberId"));
        item.MemberInfo.MemberCode = cur.getString(cur.getColumnIndex("MemberCode"));
        item.MemberInfo.MemberCardNo = cur.getString(cur.getColumnIndex("MemberCardNo"));
        item.MemberInfo.MemberName = cur.getString(cur.getColumnIndex("MemberName"));
        item.MemberInfo.MemberPhone = cur.getString(cur.getColumnIndex("MemberPhone"));
        item.MemberInfo.remainValue = cur.getString(cur.getColumnIndex("MemberRemainAmt"));
        item.MemberInfo.Birthday = cur.getString(cur.getColumnIndex("Birthday"));
        item.MemberInfo.AccountScore = cur.getInt(cur.getColumnIndex("AccountScore"));
        item.MemberInfo.MemberCategoryId = cur.getLong(cur.getColumnIndex("CategoryId"));
        item.MemberInfo.CategoryCode = cur.getString(cur.getColumnIndex("CategoryCode"));
        item.MemberInfo.CategoryName = cur.getString(cur.getColumnIndex("CategoryName"));
        item.MemberInfo.Scheme = cur.getString(cur.getColumnIndex("Scheme"));
        item.MemberInfo.DiscountRate = cur.getShort(cur.getColumnIndex("DiscountRate"));
        item.MemberInfo.IsCountScore = cur.getString(cur.getColumnIndex("IsCountScore"));
        // HasPwd text "true" becomes true; NULL or anything else becomes false.
        item.MemberInfo.hasPwd =  "true".equals(cur.getString(cur.getColumnIndex("HasPwd")));
        item.CardNo =cur.getString(cur.getColumnIndex ("CardNo"));
        String isTakeAway  = cur.getString(cur.getColumnIndex("IsTakeAway"));
        // IsTakeAway was bound as a Boolean, which Android stores as 1 or 0 and which reads back
        // as the text "1" or "0".
        item.IsTakeAway = "1".equals(isTakeAway) ? true : false;
        item.billDate = cur.getString(cur.getColumnIndex("BillDate"));
        item.memo = cur.getString(cur.getColumnIndex("Memo"));

        // BillType is declared varchar(2), so the ordinal the writers bind is kept as text;
        // getShort parses it back, e.g. "2" becomes (short)2, before PosEnumBillType.getEnum maps
        // it.
        short billType = cur.getShort(cur.getColumnIndex("BillType"));
        item.billType=  PosEnumBillType.getEnum(billType);
        item.isPrintKitBill=cur.getInt(cur.getColumnIndex("IsPrintKitBill"));
        item.HasReadBill=cur.getInt(cur.getColumnIndex("HasReadBill"));
        item.MemberInfo.isSaving = cur.getString(cur.getColumnIndex("IsSaving"));
        item.custNum = cur.getInt(cur.getColumnIndex("CustNum"));
        item.IsPrintAdvancePayBill = cur.getString(cur.getColumnIndex("IsPrintAdvancePayBill"));
    }

    /**
     * Creates the current bill row if none exists for this tenant and branch, and otherwise
     * overwrites it. Member data is taken from item.MemberInfo.
     */
    public static synchronized void setCurrentBillInfo(BillInfo item) throws Exception {
        // count(1) returns one row holding the number of draft rows (DataFlag 0) for this tenant
        // and branch; zero leads to an insert, anything else to an update of every draft row.
        String sqlGetId = "select count(1) as cnt from BillInfo where TenantId = ? and BranchId = ? and DataFlag = 0";
        long count = 0;
        String[] argsGetId = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId)};

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb.rawQuery(sqlGetId, argsGetId);
            if (cur.moveToNext())
                count = cur.getLong(0);

            // The new draft row gets DataFlag 0 and an empty BillNo; it only receives a number
            // later, through markBillSuspended, markBillInfo or updateBillInfo.
            if (count == 0) {
                String strHasPwd = "false";

                if(item.MemberInfo.hasPwd)
                    strHasPwd = "true";

                String sqlInsert = "insert into BillInfo (TenantId,BranchId,DataFlag,BillNo,SaleWay,SaleMoney,SourceBillId,SourceBillNo,OperId,OperCode,Memo," +
                        "MemberId,MemberCode,MemberCardNo,MemberName,MemberPhone,Birthday,AccountScore,CategoryId,CategoryCode,CategoryName,Scheme," +
                        "MemberRemainAmt,DiscountRate,CardNo,IsTakeAway,IsCountScore,HasPwd,BillDate,BillType,IsPrintKitBill,HasReadBill,IsSaving,CustNum,IsPrintAdvancePayBill ) values (?,?,?,  ?,?,?,   ?,?,?,?,?,  ?,?,?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?,?,?)";
                // 35 values for 35 placeholders, grouped 3, 3, 5, 7, 5, 5 and 7, beginning with
                // TenantId, BranchId, DataFlag 0 and an empty BillNo.
                Object[] argsInsert = {mAppcts.TenantId,mAppcts.BranchId, 0,"" , item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                                      item.MemberInfo.MemberId,item.MemberInfo.MemberCode,item.MemberInfo.MemberCardNo,item.MemberInfo.MemberName,item.MemberInfo.MemberPhone,item.MemberInfo.Birthday,item.MemberInfo.AccountScore,item.MemberInfo.MemberCategoryId,item.MemberInfo.CategoryCode,item.MemberInfo.CategoryName,item.MemberInfo.Scheme,
                                      item.MemberInfo.remainValue,item.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,item.MemberInfo.IsCountScore,strHasPwd,item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,item.MemberInfo.isSaving,item.custNum,item.IsPrintAdvancePayBill};
                mDb.execSQL(sqlInsert, argsInsert);

                Log.d("DbSQLite", "insert into BillInfo done");
            } else {

                String strHasPwd = "false";

                if(item.MemberInfo.hasPwd)
                    strHasPwd = "true";

                String sqlUpdate = "update BillInfo set BillNo = ?,SaleWay=?,SaleMoney=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                        "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?,CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                        "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 0";
                // The leading "" resets BillNo, so any number earlier set on the draft row is
                // cleared by this update; the last two values fill the where clause.
                Object[] argsUpdate = { "",  item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                        item.MemberInfo.MemberId,item.MemberInfo.MemberCode,item.MemberInfo.MemberCardNo,item.MemberInfo.MemberName,item.MemberInfo.MemberPhone,item.MemberInfo.Birthday,item.MemberInfo.AccountScore,item.MemberInfo.MemberCategoryId,item.MemberInfo.CategoryCode,item.MemberInfo.CategoryName,
                        item.MemberInfo.remainValue,item.MemberInfo.Scheme,item.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,item.MemberInfo.IsCountScore,strHasPwd,item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,item.MemberInfo.isSaving,
                        item.custNum,item.IsPrintAdvancePayBill,mAppcts.TenantId,mAppcts.BranchId};
                mDb.execSQL(sqlUpdate, argsUpdate);
                Log.d("DbSQLite", "update into BillInfo done");
            }
            // The commit also closes the connection; the finally block closes the cursor and
            // clears the handles.
            myCommitTransaction();



        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw ex;

        }finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
    }

    /**
     * Writes item and item.MemberInfo onto the current bill, or onto a numbered bill
     * when addFood is set. When no row matches, nothing changes and no error is raised.
     */
    public static synchronized void updateBillInfo(BillInfo item,boolean addFood) throws Exception {

        String strHasPwd = "false";

        if(item.MemberInfo.hasPwd)
            strHasPwd = "true";

        // Both statements share the same 32-column set clause; this one updates every draft row
        // (DataFlag 0) of the tenant and branch, with 34 values including TenantId and BranchId.
        String sqlUpdate = "update BillInfo set BillNo = ?,SaleWay=?,SaleMoney=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?," +
                "CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 0";

        Object[] argsUpdate = { item.BillNo, item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                item.MemberInfo.MemberId,item.MemberInfo.MemberCode,item.MemberInfo.MemberCardNo,item.MemberInfo.MemberName,item.MemberInfo.MemberPhone,
                item.MemberInfo.Birthday,item.MemberInfo.AccountScore,item.MemberInfo.MemberCategoryId,item.MemberInfo.CategoryCode,item.MemberInfo.CategoryName,
                item.MemberInfo.remainValue,item.MemberInfo.Scheme,item.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,item.MemberInfo.IsCountScore,strHasPwd,
                item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,item.MemberInfo.isSaving,item.custNum,item.IsPrintAdvancePayBill,
                mAppcts.TenantId,mAppcts.BranchId};

        // With addFood the target becomes the saved bill (DataFlag 1) numbered item.BillNo, and
        // the argument array grows from 34 to 35 with that number repeated for the where clause;
        // because the set clause writes the same number back, this path cannot renumber a bill.
        if(addFood){
            sqlUpdate =  "update BillInfo set BillNo = ?,SaleWay=?,SaleMoney=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                    "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?," +
                    "CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                    "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 1 and BillNo = ?";

            argsUpdate =  new Object[]{ item.BillNo, item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                    item.MemberInfo.MemberId,item.MemberInfo.MemberCode,item.MemberInfo.MemberCardNo,item.MemberInfo.MemberName,item.MemberInfo.MemberPhone,
                    item.MemberInfo.Birthday,item.MemberInfo.AccountScore,item.MemberInfo.MemberCategoryId,item.MemberInfo.CategoryCode,item.MemberInfo.CategoryName,
                    item.MemberInfo.remainValue,item.MemberInfo.Scheme,item.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,item.MemberInfo.IsCountScore,strHasPwd,
                    item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,item.MemberInfo.isSaving,item.custNum,item.IsPrintAdvancePayBill,
                    mAppcts.TenantId,mAppcts.BranchId,item.BillNo};
        }
        // Failures are rolled back and replaced by a new Exception without message; an update that
        // matches no row is not an error.
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sqlUpdate, argsUpdate);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        }finally {
            close();
        }
    }

    /**
     * Changes only SaleMoney on the saved bill (DataFlag 1) numbered item.BillNo for this tenant
     * and branch; no match changes nothing and raises no error.
     */
    public static synchronized void updateBillInfoMoney(BillInfo item) throws Exception {
        String sqlUpdate = "update BillInfo set SaleMoney = ?  where TenantId = ? and BranchId = ? and DataFlag = 1 and BillNo = ?";
        Object[] argsUpdate = { item.SaleMoney,mAppcts.TenantId,mAppcts.BranchId,item.BillNo};
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sqlUpdate, argsUpdate);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        }finally {
            close();
        }

    }

    /**
     * Rewrites the saved bill (DataFlag 1) currently numbered BillNo with item's fields, so it can
     * both renumber the bill to item.BillNo and change its DataFlag to item.dataFlag. CardNo
     * appears twice in the set clause and both get item.CardNo; 37 values fill 34 set placeholders
     * and 3 where placeholders.
     */
    public static synchronized void updateBillInfoByBillNo(BillInfo item,String BillNo) throws Exception {
        String strHasPwd = "false";

        if(item.MemberInfo.hasPwd)
            strHasPwd = "true";

        String sqlUpdate = "update BillInfo set BillNo = ?,DataFlag=?,SaleWay=?,SaleMoney=?,CardNo=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?," +
                "CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 1 and BillNo = ?";
        Object[] argsUpdate = { item.BillNo,item.dataFlag,item.SaleWay.getValue(),item.SaleMoney,item.CardNo, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                item.MemberInfo.MemberId,item.MemberInfo.MemberCode,item.MemberInfo.MemberCardNo,item.MemberInfo.MemberName,item.MemberInfo.MemberPhone,item.MemberInfo.Birthday,item.MemberInfo.AccountScore,item.MemberInfo.MemberCategoryId,item.MemberInfo.CategoryCode,item.MemberInfo.CategoryName,
                item.MemberInfo.remainValue,item.MemberInfo.Scheme,item.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,item.MemberInfo.IsCountScore,strHasPwd,item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,item.MemberInfo.isSaving,
                item.custNum,item.IsPrintAdvancePayBill,mAppcts.TenantId,mAppcts.BranchId,BillNo};
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sqlUpdate, argsUpdate);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        }finally {
            close();
        }
    }

    /**
     * In one transaction, removes the current draft: its sale lines (DataFlag 0), the PayFlows
     * rows of this tenant and branch, and the draft BillInfo row. Any error rolls back all three
     * and becomes a new Exception without message.
     */
    public static synchronized void deleteCurrentBillData() throws Exception {
        try {
            open();
            myBeginTransaction();
            Object[] args = {mAppcts.TenantId,mAppcts.BranchId};
            mDb.execSQL("delete from SaleFlows where TenantId = ? and BranchId = ? and DataFlag = 0", args);

            if(mDb  ==null){
                open();
            }
            // PayFlows are not filtered by DataFlag; only rows whose BillNo starts with MB are
            // kept. SQLite's LIKE ignores ASCII case, so a prefix "mb" is kept too, and rows with
            // a NULL BillNo survive because NOT LIKE on NULL is not true.
            mDb.execSQL("delete from PayFlows  where TenantId = ? and BranchId = ? AND BillNo NOT LIKE 'MB%' ", args);

            mDb.execSQL("delete from BillInfo  where TenantId = ? and BranchId = ? and DataFlag = 0", args);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        }finally {
            close();
        }
    }

    /**
     * Inserts one sale line and writes its new row id back into item.Id. Errors are rolled back
     * and rethrown, and item.Id is then left unchanged.
     */
    public static synchronized void addSaleFlow(SaleFlow item) throws Exception {
        Object[] args = {mAppcts.TenantId, mAppcts.BranchId,item.DataFlag, item.BillNo,item.RowNo, item. ItemId,item.ItemCode, item.OriginalPrice,item.Price,item.Qty,
                item.Amount, item.DiscountType.ordinal(),item.DeductType,item.DeductValue,item.SalesmanId,item.SalesmanCode,item.SalesmanAmt, item.ItemName,item.CategoryId,
                item.BakDiscountType.ordinal(),item.BakSalePrice,item.BakDiscountType2.ordinal(), item.BakSalePrice2,item.BakSaleMoney,item.BakSaleMoney2,
                item.BakFlavorAddAmount, item.FlavorAddAmount,item.FlavorsIds,item.Pic,item.packageType,item.flag,item.printNo,item.isPrint, item.isPrintKitBill,
                item.isDiscounted,item.isLabelPrint,item.isEstimateCleared,item.packageItemId,item.itemSpecName,item.Weighted,
                item.ingredient,item.IngredientAmount,item.BakIngredientAmount,item.FlavorTemp, };

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL("insert into SaleFlows(TenantId,BranchId,DataFlag,BillNo,RowNo,ItemId,ItemCode,OriginalPrice,SalePrice,SaleQty,SaleMoney,DiscountType,DeductType,DeductValue," +
                    "SalesmanId,SalesmanCode,SalesmanAmt,ItemName,CategoryId,BakDiscountType,BakSalePrice,BakDiscountType2,BakSalePrice2,BakSaleMoney,BakSaleMoney2,BakFlavorAddAmount," +
                    "FlavorAddAmount,FlavorsIds,Pic,packageType,Flag,printNo,isPrint,isPrintKitBill,isDiscounted,isLabelPrint,isEstimateCleared," +
                    "packageItemId,ItemSpecName,Weighted,SaleFlowIngredient,IngredientAmount, BakIngredientAmount, FlavorTemp) values (?,?,?,?,?,  ?,?,  ?,?,?,?,?,  ?,?,?,?,?,?,?,  ?,?,?,?,  ?,?,?,?,  ?,?,?,?,?,?, ?,?,?,?, ?,?,?,?,?,?, ?)", args
            );
            // Reading max(Id) inside the same transaction yields the row just inserted: the column
            // is autoincrement, so the new Id is larger than any existing one, and class-wide
            // synchronization keeps the other writers in this class out meanwhile.
            cur = mDb.rawQuery("select max(Id) from SaleFlows", null);
            if (cur.moveToNext())
                item.Id = cur.getLong(0);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw ex;
        }finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
    }

    /**
     * Deletes the draft sale lines (DataFlag 0) of the tenant across all branches; errors are only
     * logged.
     */
    public static synchronized void deleteSaleFlow() throws Exception {
        try {
            open();
            myBeginTransaction();
            Object[] args = {mAppcts.TenantId};
            mDb.execSQL("delete from SaleFlows where TenantId = ? and DataFlag = 0", args);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        }finally {
            close();
        }
    }

    /**
     * Deletes every line of the tenant numbered BillNo, in any branch and with any DataFlag;
     * errors are only logged.
     */
    public static synchronized void deleteSaleFlowByBillNo(String BillNo) throws Exception {
        try {
            open();
            myBeginTransaction();
            Object[] args = {mAppcts.TenantId,BillNo};
            mDb.execSQL("delete from SaleFlows where TenantId = ? and BillNo = ?", args);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        }finally {
            close();
        }
    }

    /**
     * Counts the draft lines of this tenant and branch for itemId, excluding packageType '2'. A
     * NULL packageType is excluded too, since != against NULL is not true in SQL. Errors are
     * logged and count keeps its last value, 0 if the query failed; the commit or rollback
     * releases the connection.
     */
    public static synchronized int getSaleCount(long itemId) throws Exception {
        Cursor cursor = null;
        int count = 0;
        try {
            String sqlString = "select * from SaleFlows where TenantId = ? and BranchId=? and ItemId=? and DataFlag=0 and packageType != '2'";
            String[] strArg = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), String.valueOf(itemId)};
            open();
            myBeginTransaction();
            cursor = mDb.rawQuery(sqlString, strArg);
            count = cursor.getCount();
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * 根据控件id删除销售单
     *
     * @param flag        主键
     * @param isTreatment 是否赠品
     * @throws Exception
     */
    public static synchronized void deleteSaleFlow(long itemId, long flag, int discountType, boolean isTreatment) throws Exception {
        try {
            open();
            myBeginTransaction();
            String sqlString;
            Object[] strArg;
            strArg = new Object[]{mAppcts.TenantId, itemId, flag, discountType};
            // SalePrice 0 versus non-zero separates zero-price lines from priced ones, so the same
            // item, flag and discount type can exist once of each kind and be deleted separately.
            if (isTreatment) {
                sqlString = "delete from SaleFlows where TenantId = ? and ItemId = ? and Flag = ? and DiscountType = ? and SalePrice = 0";
            } else {
                // Neither statement filters by BranchId or DataFlag; the match is tenant, item,
                // Flag and DiscountType, and errors are only logged.
                sqlString = "delete from SaleFlows where TenantId = ? and ItemId = ? and Flag = ? and DiscountType = ? and SalePrice != 0";
            }
            mDb.execSQL(sqlString, strArg);
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Removes the packageType '2' lines that share itemId and flag, across branches and DataFlag
     * values; errors are only logged.
     */
    public static synchronized void deletePackage(long itemId, long flag) throws Exception {
        try {
            open();
            myBeginTransaction();
            String sqlString;
            Object[] strArg;
            strArg = new Object[]{mAppcts.TenantId, itemId, flag};
            sqlString = "delete from SaleFlows where TenantId = ? and ItemId = ? and Flag = ? and packageType = '2'";
            mDb.execSQL(sqlString, strArg);
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * 根据控件Id修改销售单
     *
     * @param item        对应修用SaleFlow实体修改
     * @param flag        主键
     * @param isTreatment 赠品
     * @throws Exception
     */
    public static synchronized void updateSaleFlow(SaleFlow item, long flag, int discountType, boolean isTreatment) throws Exception {
        Object[] strArg = null;
        String sqlString;
        // 37 values: 34 for the set clause in its own order (BakSaleMoney comes before
        // BakDiscountType2 here, unlike the insert), then ItemId, discountType and flag for the
        // where clause.
        strArg = new Object[]{
                item.RowNo,
                item.ItemId,
                item.ItemCode,
                item.OriginalPrice,
                item.Price,
                item.Qty,
                item.Amount,
                item.DiscountType.ordinal(),
                item.DeductType,
                item.DeductValue,
                item.SalesmanId,
                item.SalesmanCode,
                item.SalesmanAmt,
                item.ItemName,
                item.CategoryId,
                item.flag,
                item.BakDiscountType.ordinal(),
                item.BakSalePrice,
                item.BakSaleMoney,
                item.BakDiscountType2.ordinal(),
                item.BakSalePrice2,
                item.BakSaleMoney2,
                item.BakFlavorAddAmount,
                item.FlavorAddAmount,
                item.FlavorsIds,
                item.packageType,
                item.printNo,
                item.itemSpecName,
                item.isPrint,
                item.isLabelPrint,
                item.ingredient,
                item.IngredientAmount,
                item.BakIngredientAmount,
                item.FlavorTemp,
                item.ItemId,
                discountType,
                flag};
        // The where clause matches on item.ItemId, discountType and the passed flag, while the set
        // clause writes item.flag, so a different item.flag moves the line to a new Flag. No
        // tenant, branch or DataFlag filter applies; Pic, isPrintKitBill, isDiscounted,
        // isEstimateCleared, packageItemId and Weighted keep their stored values.
        if (isTreatment) {
            sqlString = "update SaleFlows set RowNo = ?,ItemId=?,ItemCode=?,OriginalPrice=?,SalePrice=?,SaleQty=?,SaleMoney=?," +
                    "DiscountType=?,DeductType=?,DeductValue=?,SalesmanId=?,SalesmanCode=?,SalesmanAmt=?,ItemName=?,CategoryId=?,Flag=?," +
                    "BakDiscountType=?,BakSalePrice=?,BakSaleMoney=?," +
                    "BakDiscountType2=?,BakSalePrice2=?,BakSaleMoney2=?,BakFlavorAddAmount=?,FlavorAddAmount=?,FlavorsIds=? ,packageType=?," +
                    "printNo =?,ItemSpecName=?,isPrint = ?,isLabelPrint=?,SaleFlowIngredient = ?, IngredientAmount = ?, BakIngredientAmount = ?," +
                    " FlavorTemp = ? where ItemId = ? and DiscountType = ? and SalePrice = 0 and Flag = ?";
        } else {
            sqlString = "update SaleFlows set RowNo = ?,ItemId=?,ItemCode=?,OriginalPrice=?,SalePrice=?,SaleQty=?,SaleMoney=?," +
                    "DiscountType=?,DeductType=?,DeductValue=?,SalesmanId=?,SalesmanCode=?,SalesmanAmt=?,ItemName=?,CategoryId=?,Flag=?," +
                    "BakDiscountType=?,BakSalePrice=?,BakSaleMoney=?," +
                    "BakDiscountType2=?,BakSalePrice2=?,BakSaleMoney2=?,BakFlavorAddAmount=?,FlavorAddAmount=?,FlavorsIds=? ,packageType=?," +
                    "printNo =?,ItemSpecName=?,isPrint = ?,isLabelPrint=?,SaleFlowIngredient = ?, IngredientAmount = ?, BakIngredientAmount = ?," +
                    " FlavorTemp = ? where ItemId = ? and DiscountType = ? and SalePrice != 0 and Flag = ?";
        }
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sqlString, strArg);
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }


    /**
     * 根据控件Id修改销售单
     *
     * @param item 对应修用SaleFlow实体修改
     * @param flag 主键
     * @throws Exception
     */
    public static synchronized void updateSaleFlow(SaleFlow item, long flag) throws Exception {
        // Same 34-value set clause as the overload above, followed by item.ItemId and flag for the
        // where clause: 36 values in total.
        Object[] strArg = null;
        String sqlString;
        strArg = new Object[]{
                item.RowNo,
                item.ItemId,
                item.ItemCode,
                item.OriginalPrice,
                item.Price,
                item.Qty,
                item.Amount,
                item.DiscountType.ordinal(),
                item.DeductType,
                item.DeductValue,
                item.SalesmanId,
                item.SalesmanCode,
                item.SalesmanAmt,
                item.ItemName,
                item.CategoryId,
                item.flag,
                item.BakDiscountType.ordinal(),
                item.BakSalePrice,
                item.BakSaleMoney,
                item.BakDiscountType2.ordinal(),
                item.BakSalePrice2,
                item.BakSaleMoney2,
                item.BakFlavorAddAmount,
                item.FlavorAddAmount,
                item.FlavorsIds,
                item.packageType,
                item.printNo,
                item.itemSpecName,
                item.isPrint,
                item.isLabelPrint,
                item.ingredient,
                item.IngredientAmount,
                item.BakIngredientAmount,
                item.FlavorTemp,
                item.ItemId,
                flag};
        // Without discount-type or price conditions, every line of item.ItemId with Flag equal to
        // flag is overwritten, zero-price and priced alike; errors are only logged.
        sqlString = "update SaleFlows set RowNo = ?,ItemId=?,ItemCode=?,OriginalPrice=?,SalePrice=?,SaleQty=?,SaleMoney=?," +
                "DiscountType=?,DeductType=?,DeductValue=?,SalesmanId=?,SalesmanCode=?,SalesmanAmt=?,ItemName=?,CategoryId=?,Flag=?," +
                "BakDiscountType=?,BakSalePrice=?,BakSaleMoney=?," +
                "BakDiscountType2=?,BakSalePrice2=?,BakSaleMoney2=?,BakFlavorAddAmount=?,FlavorAddAmount=?,FlavorsIds=? ,packageType=?," +
                "printNo =?,ItemSpecName=?,isPrint = ?,isLabelPrint=?,SaleFlowIngredient = ?, IngredientAmount = ?, BakIngredientAmount = ?," +
                " FlavorTemp = ? where ItemId = ? and Flag = ?";
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sqlString, strArg);
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * 查询所有暂存销售单
     *
     * @param array 返回值由SaleFlowd集合封装
     */
    public static synchronized void querySaleFlows(ArrayList<SaleFlow> array) {
        // Fills array with the draft lines of this tenant and branch ordered by RowNo. The list is
        // cleared only after the connection opens, so if opening fails the old contents stay;
        // later errors leave the rows read so far.
        Cursor cursor = null;
        String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId)};
        try {
            open();
            myBeginTransaction();
            array.clear();
            cursor = mDb.rawQuery("select * from SaleFlows where TenantId = ? and BranchId = ? and DataFlag = 0 order by RowNo asc", strArgs);
            while (cursor.moveToNext()) {
                SaleFlow item = new SaleFlow();
                readSaleFlowCursor(cursor, item);
                array.add(item);
            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
    }

    /**
     * 获取指定单据的销售流水数量
     *
     * @param billNo
     * @param dataFlag
     * @return 找到的销售流水数量
     */
    public static synchronized int querySaleFlowQty(String billNo, int dataFlag) throws Exception {
        // Returns the number of matching lines, not the sum of their quantities: two lines with
        // SaleQty 3 and 1.5 give 2. Errors are logged and the count reached so far is returned.
        Cursor cursor = null;
        int qty = 0;
        try {
            open();
            myBeginTransaction();
            String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), String.valueOf(dataFlag), billNo};
            cursor = mDb.rawQuery("select * from SaleFlows where TenantId = ? and BranchId = ? and DataFlag = ? and BillNo = ?", strArgs);
            while (cursor.moveToNext()) {
                qty++;

            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return qty;
    }

    /**
     * 根据BillNo查询订单
     *
     * @param array   要查询出来的数组
     * @param strBill 订单号
     */
    public static synchronized void querySaleFlowByBillNo(ArrayList<SaleFlow> array, String strBill) {
        // Lines of this tenant and branch numbered strBill, any DataFlag, in no defined order;
        // errors are only logged.
        Cursor cursor = null;
        String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), strBill};
        try {
            open();
            myBeginTransaction();
            array.clear();
            cursor = mDb.rawQuery("select * from SaleFlows where TenantId = ? and BranchId = ? and BillNo = ?", strArgs);
            while (cursor.moveToNext()) {
                SaleFlow item = new SaleFlow();
                readSaleFlowCursor(cursor, item);
                array.add(item);
            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
    }

    /**
     * 查询缓存的商品
     *
     * @param array
     */
    public static synchronized void queryTemporarySaleFlow(ArrayList<SaleFlow> array) {
        // Same filter as querySaleFlows, the draft lines of this tenant and branch, but without
        // ordering.
        Cursor cursor = null;
        String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId)};
        try {
            open();
            myBeginTransaction();
            array.clear();
            cursor = mDb.rawQuery("select * from SaleFlows where TenantId = ? and BranchId = ? and DataFlag = 0", strArgs);
            while (cursor.moveToNext()) {
                SaleFlow item = new SaleFlow();
                readSaleFlowCursor(cursor, item);
                array.add(item);
            }

            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
    }

    /**
     * 根据ID查询订单
     *
     * @param id          ID
     * @param dataFlag    0:缓存 ，1：销售记录
     * @param isTreatment 赠品
     * @return SaleFlow
     * @throws Exception
     */
    public static synchronized SaleFlow querySaleFlowById(long id, String specName, int discountType, int dataFlag, boolean isTreatment, String packageType) throws Exception {
        // Looks for a line of this item, spec name, discount type, DataFlag and packageType that
        // carries neither flavors nor ingredients, zero-priced or priced according to isTreatment.
        // The first match is copied into a new SaleFlow; with no match or an error the default
        // SaleFlow is returned.
        String sqlString;
        String[] strArg;
        if (isTreatment) {
            // ItemSpecName = ? never matches rows whose spec name is NULL, and Android rejects a
            // null bind value, so specName must be non-null (an empty string matches only ''); a
            // null takes the logged-error path.
            sqlString = "select * from SaleFlows where ItemId = ? and TenantId = ? and BranchId = ? and ItemSpecName = ? and DiscountType = ? and DataFlag = ? and (FlavorsIds = '' or FlavorsIds is null) and (SaleFlowIngredient = '' or SaleFlowIngredient is null) and SalePrice = 0 and packageType = ?";
        } else {
            sqlString = "select * from SaleFlows where ItemId = ? and TenantId = ? and BranchId = ? and ItemSpecName = ? and DiscountType = ? and DataFlag = ? and (FlavorsIds = '' or FlavorsIds is null) and (SaleFlowIngredient = '' or SaleFlowIngredient is null) and SalePrice != 0 and packageType = ?";
        }
        Cursor cursor = null;
        strArg = new String[]{String.valueOf(id), String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), specName, String.valueOf(discountType), String.valueOf(dataFlag), packageType};
        SaleFlow item = new SaleFlow();
        try {
            open();
            myBeginTransaction();
            cursor = mDb.rawQuery(sqlString, strArg);
            if (cursor.moveToNext()) {
                readSaleFlowCursor(cursor, item);

            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return item;
    }

    /**
     * 根据ID查询订单
     *
     * @param flag        临时单据编号
     * @param dataFlag    0:缓存 ，1：销售记录
     * @param isTreatment 赠品
     * @return SaleFlow
     * @throws Exception
     */
    public static synchronized SaleFlow querySaleFlowById(long id, String specName, long flag, int discountType, int dataFlag, boolean isTreatment) throws Exception {
        // Only the zero-price query filters by Flag; the priced one returns the first priced line
        // of that item, spec, discount type and DataFlag whatever its Flag. Lines with flavors or
        // ingredients are excluded in both.
        String sqlString;
        String[] strArg;
        if (isTreatment) {
            strArg = new String[]{String.valueOf(id), String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), specName, String.valueOf(flag), String.valueOf(discountType), String.valueOf(dataFlag)};
            sqlString = "select * from SaleFlows where ItemId = ? and TenantId = ? and BranchId = ? and ItemSpecName = ? and Flag = ? and DiscountType = ? and DataFlag = ? and SalePrice = 0 and (FlavorsIds = '' or FlavorsIds is null) and (SaleFlowIngredient = '' or SaleFlowIngredient is null)";
        } else {
            strArg = new String[]{String.valueOf(id), String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), specName, String.valueOf(discountType), String.valueOf(dataFlag)};
            sqlString = "select * from SaleFlows where ItemId = ? and TenantId = ? and BranchId = ? and ItemSpecName = ? and DiscountType = ? and DataFlag = ? and SalePrice != 0 and (FlavorsIds = '' or FlavorsIds is null) and (SaleFlowIngredient = '' or SaleFlowIngredient is null)";
        }
        Cursor cursor = null;
        SaleFlow item = new SaleFlow();
        try {
            open();
            myBeginTransaction();
            cursor = mDb.rawQuery(sqlString, strArg);
            if (cursor.moveToNext()) {
                readSaleFlowCursor(cursor, item);

            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return item;
    }

    /**
     * 查询主商品的对应的套餐并且折扣方式相同的条件
     *
     * @param id
     * @param discountType
     * @param isTreatment
     * @return
     * @throws Exception
     */
    public static synchronized SaleFlow querySaleFlowById(long id, long flag, int discountType, Boolean isTreatment) throws Exception {
        // Matches item, flag and discount type across any DataFlag, flavors and packageType;
        // isTreatment is a Boolean object, so passing null throws a NullPointerException before
        // the database is touched.
        String sqlString;
        String[] strArg;
        if (isTreatment) {
            sqlString = "select * from SaleFlows where ItemId = ? and TenantId = ? and BranchId = ? and Flag = ? and DiscountType = ? and SalePrice = 0";
            strArg = new String[]{String.valueOf(id), String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), String.valueOf(flag), String.valueOf(discountType)};
        } else {
            sqlString = "select * from SaleFlows where ItemId = ? and TenantId = ? and BranchId = ? and Flag = ? and DiscountType = ? and SalePrice != 0";
            strArg = new String[]{String.valueOf(id), String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), String.valueOf(flag), String.valueOf(discountType)};
        }
        Cursor cursor = null;
        SaleFlow item = new SaleFlow();
        try {
            open();
            myBeginTransaction();
            cursor = mDb.rawQuery(sqlString, strArg);
            if (cursor.moveToNext()) {
                readSaleFlowCursor(cursor, item);

            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return item;
    }


    /**
     * Fills packageList with every line of this tenant and branch that shares flag and has
     * packageType equal to type as text, e.g. type 2 matches '2', in any DataFlag.
     */
    public static synchronized void getPackageList(ArrayList<SaleFlow> packageList, long flag, int type) throws Exception {
        String sqlString = "";
        String[] strArg;

        sqlString = "select * from SaleFlows where Flag = ? and TenantId = ? and BranchId = ? and packageType = ?";
        strArg = new String[]{String.valueOf(flag), String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), String.valueOf(type)};
        Cursor cursor = null;
        try {
            open();
            myBeginTransaction();
            packageList.clear();
            cursor = mDb.rawQuery(sqlString, strArg);
            while (cursor.moveToNext()) {
                SaleFlow item = new SaleFlow();
                readSaleFlowCursor(cursor, item);
                packageList.add(item);
            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
    }

    /**
     * Copies one SaleFlow row from a select * cursor into item. The three discount types index
     * PosEnumDiscountType.values() directly with the stored number, so a value outside the enum
     * throws ArrayIndexOutOfBoundsException, while a NULL reads as 0 on Android's cursor and gives
     * the first constant.
     */
    private static void readSaleFlowCursor(Cursor cursor, SaleFlow item) {
        item.Id = cursor.getLong(cursor.getColumnIndex("Id"));
        item.DataFlag = cursor.getInt(cursor.getColumnIndex("DataFlag"));
        item.BillNo = cursor.getString(cursor.getColumnIndex("BillNo"));
        item.RowNo = cursor.getInt(cursor.getColumnIndex("RowNo"));
        item.ItemId = cursor.getLong(cursor.getColumnIndex("ItemId"));
        item.ItemCode = cursor.getString(cursor.getColumnIndex("ItemCode"));
        item.OriginalPrice = cursor.getDouble(cursor.getColumnIndex("OriginalPrice"));
        item.Price = cursor.getDouble(cursor.getColumnIndex("SalePrice"));
        item.Qty = cursor.getDouble(cursor.getColumnIndex("SaleQty"));
        item.Amount = cursor.getDouble(cursor.getColumnIndex("SaleMoney"));
        item.isDiscounted = cursor.getString(cursor.getColumnIndex("isDiscounted"));
        int discountType = cursor.getInt(cursor.getColumnIndex("DiscountType"));
        item.DiscountType = PosEnumDiscountType.values()[discountType];
        item.DeductType = cursor.getString(cursor.getColumnIndex("DeductType"));
        item.DeductValue = cursor.getDouble(cursor.getColumnIndex("DeductValue"));
        item.SalesmanId = cursor.getInt(cursor.getColumnIndex("SalesmanId"));
        item.SalesmanCode = cursor.getString(cursor.getColumnIndex("SalesmanCode"));
        item.SalesmanAmt = cursor.getDouble(cursor.getColumnIndex("SalesmanAmt"));
        item.ItemName = cursor.getString(cursor.getColumnIndex("ItemName"));
        item.CategoryId = cursor.getInt(cursor.getColumnIndex("CategoryId"));
        discountType = cursor.getInt(cursor.getColumnIndex("BakDiscountType"));
        item.BakDiscountType = PosEnumDiscountType.values()[discountType];
        item.BakSalePrice = cursor.getDouble(cursor.getColumnIndex("BakSalePrice"));
        discountType = cursor.getInt(cursor.getColumnIndex("BakDiscountType2"));
        item.BakDiscountType2 = PosEnumDiscountType.values()[discountType];
        item.BakSalePrice2 = cursor.getDouble(cursor.getColumnIndex("BakSalePrice2"));
        item.FlavorsIds = cursor.getString(cursor.getColumnIndex("FlavorsIds"));
        item.Pic = cursor.getString(cursor.getColumnIndex("Pic"));
        item.FlavorAddAmount = cursor.getDouble(cursor.getColumnIndex("FlavorAddAmount"));
        item.BakFlavorAddAmount = cursor.getDouble(cursor.getColumnIndex("BakFlavorAddAmount"));
        item.BakSaleMoney2 = cursor.getDouble(cursor.getColumnIndex("BakSaleMoney2"));
        item.packageType = cursor.getString(cursor.getColumnIndex("packageType"));
        // Derives type from the packageType text: "1" gives 1, "3" gives 2, and "0", "2" or
        // anything else gives 0. A NULL packageType makes the string switch throw a
        // NullPointerException.
        switch (item.packageType) {
            case "0":
                item.type = 0;
                break;
            case "1":
                item.type = 1;
                break;
            case "2":
                item.type = 0;
                break;
            case "3":
                item.type = 2;
                break;
            default:
                item.type = 0;
                break;
        }
        item.flag = cursor.getLong(cursor.getColumnIndex("Flag"));
        item.printNo = cursor.getString(cursor.getColumnIndex("printNo"));
        item.isPrint = cursor.getString(cursor.getColumnIndex("isPrint"));
        item.isLabelPrint = cursor.getString(cursor.getColumnIndex("isLabelPrint"));
        item.itemSpecName = cursor.getString(cursor.getColumnIndex("ItemSpecName"));
        item.Weighted = cursor.getString(cursor.getColumnIndex("Weighted"));
        long itemId = cursor.getLong(cursor.getColumnIndex("ItemId"));
        // The hex form is derived from ItemId, e.g. 255 gives "ff" and 4096 gives "1000"; a
        // negative id comes out as 16 hex digits in two's complement.
        item.hexItemId = Long.toHexString(itemId);
        item.ingredient = cursor.getString(cursor.getColumnIndex("SaleFlowIngredient"));
        item.IngredientAmount = cursor.getDouble(cursor.getColumnIndex("IngredientAmount"));
        item.BakIngredientAmount = cursor.getDouble(cursor.getColumnIndex("BakIngredientAmount"));
        item.FlavorTemp = cursor.getString(cursor.getColumnIndex("FlavorTemp"));
    }

    // PayFlows表方法
    /**
     * 增加 支付类型
     *
     * @param model
     * @throws Exception
     */
    public static synchronized void addPayFlow(PayFlow model) throws Exception {
        // Inserts one payment line for this tenant and branch and sets model.Id from max(Id),
        // which the autoincrement key makes the new row's id. Errors are logged and rolled back
        // without rethrowing, leaving model.Id unchanged.
        Object[] strArg = null;
        Cursor cursor = null;
        strArg = new Object[]{
                mAppcts.TenantId,
                mAppcts.BranchId,
                model.RowNo,
                model.PayFlag,
                model.PaymentId,
                model.PaymentCode,
                model.PaymentName,
                model.CurrencyId,
                model.CurrencyCode,
                model.CurrencyName,
                model.CurrencyRate,
                model.PayAmt,
                model.PayCardNo,
                model.ChgAmount,
                model.billNo,
                model.dataFlag
        };
        try {
            open();
            myBeginTransaction();
            mDb.execSQL("insert into PayFlows(TenantId,BranchId,RowNo,PayFlag,PaymentId,PaymentCode,PaymentName,CurrencyId,CurrencyCode," +
                    "CurrencyName,CurrencyRate,PayAmt,PayCardNo,ChgAmount,BillNo,DataFlag ) " +
                    "values (?,?,?,?,  ?,?,?,  ?,?,?,?,  ?,?,?,?,?)", strArg);
            cursor = mDb.rawQuery("select max(Id) from PayFlows", null);
            if (cursor.moveToNext()) {
                model.Id = cursor.getLong(0);
            }
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
    }


    /**
     * Deletes every payment line of this tenant and branch numbered strBill, whatever its
     * DataFlag; failures are rolled back and rethrown unchanged.
     */
    public static synchronized void cancelPayFlow(String strBill) throws Exception {
        try {
            Object[] deleArg = new Object[]{
                    mAppcts.TenantId,
                    mAppcts.BranchId,
                    strBill
            };
            open();
            myBeginTransaction();
            mDb.execSQL("delete from PayFlows where TenantId = ? and BranchId = ? AND BillNo = ?", deleArg);
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
            throw err;
        } finally {
            close();
        }
    }

    //region 支付方式

    public synchronized static void addPayment(Payment model) throws Exception {

        // Inserts a payment method with the Id supplied by the model; Id is the primary key, so
        // inserting the same Id twice fails, and that error is only logged and rolled back.
        try {

            Object[] params = new Object[]{

                    model.Id,
                    mAppcts.TenantId,
                    model.Code,
                    model.Name,
                    model.CurrencyId,
                    model.CurrencyCode,
                    model.CurrencyName,
                    model.CurrencyRate,
                    model.PaymentType,
                    model.SortNo,
                    model.isRechargeUsed,

            };

            open();
            myBeginTransaction();

            mDb.execSQL("insert into Payments(Id,TenantId,Code,Name,CurrencyId,CurrencyCode,CurrencyName,CurrencyRate,PaymentType,SortNo,IsRechargeUsed ) " +
                    "values (?,?,?,?,?,  ?,?,?,?, ?,?)", params);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Deletes the payment methods of every tenant, not only the current one; errors are only
     * logged.
     */
    public synchronized static void deletePayments() throws Exception {

        try {

            open();
            myBeginTransaction();

            mDb.execSQL("delete from Payments", new Object[]{});

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Returns the current tenant's payment methods with PaymentType '1' or '0', or with code CAS,
     * ordered by SortNo; '==' is SQLite's alias for '='. Some codes are then kept or dropped
     * according to system parameters read over the same connection inside this transaction. Errors
     * roll back and become a new Exception without message.
     */
    public synchronized static ArrayList<Payment> queryPaymentList() throws Exception {

        ArrayList<Payment> paymentList = new ArrayList<>();

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        Cursor cur = null;

        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("SELECT * FROM Payments WHERE TenantId = ? AND (paymentType == '1' or paymentType == '0' or Code = 'CAS') ORDER BY SortNo ASC ", args);

            while (cur.moveToNext()) {

                Payment model = new Payment();
                model.Id = cur.getLong(cur.getColumnIndex("Id"));
                model.Code = cur.getString(cur.getColumnIndex("Code"));
                model.Name = cur.getString(cur.getColumnIndex("Name"));
                model.CurrencyId = cur.getLong(cur.getColumnIndex("CurrencyId"));
                model.CurrencyCode = cur.getString(cur.getColumnIndex("CurrencyCode"));
                model.CurrencyName = cur.getString(cur.getColumnIndex("CurrencyName"));
                model.CurrencyRate = cur.getDouble(cur.getColumnIndex("CurrencyRate"));
                model.PaymentType = cur.getString(cur.getColumnIndex("PaymentType"));
                model.SortNo = cur.getInt(cur.getColumnIndex("SortNo"));
                model.isRechargeUsed = cur.getString(cur.getColumnIndex("IsRechargeUsed"));

                // WX is kept only when wx_sub_mch_id is non-empty and not the text "null", ZFB
                // only when isUserAliPayV2 is "Y", and SXP only when SissPayCode is non-empty and
                // not "null". GetSysParamOpen is used because GetSysParam would end by closing the
                // connection this loop is still reading from.
                switch (model.Code) {

                    case "WX":
                        String wxId = GetSysParamOpen("wx_sub_mch_id", "");
                        if(!TextUtils.isEmpty(wxId) && !"null".equals(wxId)){
                            paymentList.add(model);
                        }
                        break;

                    case "ZFB":
                        String isUserAliPayV2= GetSysParamOpen("isUserAliPayV2","N");
                        if("Y".equals(isUserAliPayV2)){
                            paymentList.add(model);
                        }
                        break;

                    case "SXP":
                        String SissPayCode= GetSysParamOpen("SissPayCode","");
                        if(!TextUtils.isEmpty(SissPayCode) && !"null".equals(SissPayCode)){
                            paymentList.add(model);
                        }
                        break;

                    // These four codes are dropped unconditionally; any other code falls to the
                    // default branch and is kept.
                    case "SXP_WX":
                    case "SXP_ALI":
                    case "SYT":
                    case "SCO":
                        break;

                    default:
                        paymentList.add(model);
                        break;
                }

            }

            myCommitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null) {
                cur.close();
            }
            close();
        }

        return paymentList;
    }

    /**
     * Returns the last payment method of this tenant with the given code, or null when none
     * exists; PaymentType is not copied onto the result. Errors roll back and become a new
     * Exception without message.
     */
    public synchronized static Payment queryPaymentByCode(String code) throws Exception {

        Payment model = null;

        String[] args = new String[]{String.valueOf(mAppcts.TenantId), code};
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("select * from Payments where TenantId = ? and Code = ?", args);

            while (cur.moveToNext()) {

                model = new Payment();
                model.Id = cur.getLong(cur.getColumnIndex("Id"));
                model.Code = cur.getString(cur.getColumnIndex("Code"));
                model.Name = cur.getString(cur.getColumnIndex("Name"));
                model.CurrencyId = cur.getLong(cur.getColumnIndex("CurrencyId"));
                model.CurrencyCode = cur.getString(cur.getColumnIndex("CurrencyCode"));
                model.CurrencyName = cur.getString(cur.getColumnIndex("CurrencyName"));
                model.CurrencyRate = cur.getDouble(cur.getColumnIndex("CurrencyRate"));
                model.SortNo = cur.getInt(cur.getColumnIndex("SortNo"));
                model.isRechargeUsed = cur.getString(cur.getColumnIndex("IsRechargeUsed"));

            }

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null) {
                cur.close();
            }
            close();
        }

        return model;
    }

    //endregion


    //region 商品类别

    public synchronized static void deleteItemCategories() throws Exception {
        // Removes all product categories of the current tenant; errors are only logged.
        try {

            Object[] args = new Object[]{mAppcts.TenantId};

            open();
            myBeginTransaction();

            mDb.execSQL("delete from Categories where TenantId = ?", args);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Inserts one category with the caller's Id as primary key, so a repeated Id fails; errors are
     * only logged.
     */
    public synchronized static void addItemCategory(Category model) throws Exception {

        try {

            Object[] params = new Object[]{

                    model.Id,
                    model.SortNo,
                    mAppcts.TenantId,
                    model.Name,
                    model.Type

            };

            open();
            myBeginTransaction();

            mDb.execSQL("insert into Categories(Id,SortNo,TenantId,Name,Type) values (?,?,?,?,?)", params);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Fills array with the tenant's categories ordered by SortNo descending, reading Id and Name
     * by position 0 and 1; errors leave the rows read so far.
     */
    public synchronized static void queryTopCategories(ArrayList<Category> array) throws Exception {

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        array.clear();
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("select Id,Name from Categories where TenantId = ? order by SortNo desc", args);

            while (cur.moveToNext()) {

                Category row = new Category();
                row.Id = cur.getLong(0);
                row.Name = cur.getString(1);

                array.add(row);
            }

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }
            close();
        }
    }

    //endregion


    //region 商品


    public synchronized static void queryItemByCategoryId(long CategoryId, ArrayList<ItemDisplay> array, EnumSheetType sheetType) throws Exception {

        Log.i("DbSQLite", "------------------queryItemByCategoryId-------------------");

        // The list is cleared before the connection opens, so on any error the caller gets an
        // empty or partly filled list; errors are only logged.
        array.clear();

        // The category id is matched as text built from the long, e.g. 12 becomes "12"; CategoryId
        // is a bigint column with integer affinity, so SQLite converts the bound text back to a
        // number before comparing.
        String code = String.valueOf(CategoryId);
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            Log.v("商品类别Code", code);

            // nothing to query without a category code
            if (code.length() == 0) {
                return;
            }

            code = code.trim();

            String[] args = new String[]{String.valueOf(mAppcts.TenantId), code};
            String sql = "select a.Id,a.Code,a.Name,a.SalePrice,a.pic,a.PrintNo,a.SortNo,a.Weighted " +
                    "from Items a " +
                    "where a.TenantId = ? and a.CategoryId=?";

            // Rows with the literal code '99999999' are left out of every category listing.
            sql += " and a.Code != '99999999' ";

            // LIMITS is concatenated into the SQL, so its value sets the page size, e.g. 50 gives
            // "limit 50 offset 0"; with offset 0 only the first page is returned.
            sql += " order by SortNo desc limit " + mAppcts.LIMITS + " offset 0";

            cur = mDb.rawQuery(sql, args);

            while (cur.moveToNext()) {

                ItemDisplay row = new ItemDisplay();
                // Columns are read by their position in the select list; SortNo at position 6 is
                // selected but not copied.
                row.ItemId = cur.getLong(0);
                row.ItemCode = cur.getString(1);
                row.ItemName = cur.getString(2);
                row.SalePrice = cur.getDouble(3);
                row.pic = cur.getString(4);
                row.printNo = cur.getString(5);
                row.Weighted = cur.getString(7);

                array.add(row);
            }

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }
            close();
        }
    }

    public synchronized static void deleteItems() throws Exception {

        // Unlike the other deletes, a failure here is rolled back and passed on to the caller
        // instead of being swallowed.
        try {

            Object[] args = new Object[]{mAppcts.TenantId};

            open();
            myBeginTransaction();

            mDb.execSQL("delete from Items where TenantId = ?", args);

            myCommitTransaction();

        } catch (Exception e) {
            myRollbackTransaction();
            throw e;
        } finally {
            close();
        }
    }

    /**
     * Inserts one product with 16 values whose order must match the column list; Id is the primary
     * key and (TenantId, Code) has a unique index, so a repeated Id or code fails and is only
     * logged.
     */
    public synchronized static void addItems(Item model) throws Exception {
        Log.i("DbSQLite", "-----------addItems-----------");
        Object[] params = new Object[]{

                model.Id,
                mAppcts.TenantId,
                model.ItemCode,
                model.ItemName,
                model.CategoryId,
                model.SalePrice,
                model.ItemType,
                model.pic,
                model.Description,
                model.isDiscounted,
                model.printNo,
                model.Mnemonic,
                model.SortNo,
                model.Weighted, //称重商品
                model.LabelPrintOpened,
                model.Status,
        };
        try {

            open();
            myBeginTransaction();

            mDb.execSQL("insert into Items( " +
                    "Id,TenantId,Code,Name,CategoryId,SalePrice,ItemType,Pic,Description,isDiscounted,PrintNo,Mnemonic,SortNo,Weighted,LabelPrintOpened, Status) " +
                    "values (?,?,  ?,?,?,?,?,?, ?,?,?,?,?,?,?,  ?)", params);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Looks the product up by Id alone, without a tenant filter, and returns null when nothing
     * matches or an error occurs.
     */
    public synchronized static Item getItem(long Id) throws Exception {

        Item model = null;
        Cursor cc = null;

        try {

            open();
            myBeginTransaction();

            cc = mDb.rawQuery("select * from Items where Id = ?", new String[]{String.valueOf(Id)});

            model = createItemWithCursor(cc);

            myCommitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cc != null)
                cc.close();
            close();
        }

        return model;
    }

    /**
     * Returns null for an empty cursor; with several rows each pass replaces the model, so the
     * last one wins. Description, SortNo and Status are not copied.
     */
    private static Item createItemWithCursor(Cursor cc) {

        Item model = null;
        while (cc.moveToNext()) {
            model = new Item();
            model.Id = cc.getLong(cc.getColumnIndex("Id"));
            model.ItemCode = cc.getString(cc.getColumnIndex("Code"));
            model.ItemName = cc.getString(cc.getColumnIndex("Name"));
            model.SalePrice = cc.getDouble(cc.getColumnIndex("SalePrice"));
            model.ItemType = cc.getString(cc.getColumnIndex("ItemType"));
            model.CategoryId = cc.getLong(cc.getColumnIndex("CategoryId"));
            model.pic = cc.getString(cc.getColumnIndex("Pic"));
            model.isDiscounted = cc.getString(cc.getColumnIndex("isDiscounted"));
            model.printNo = cc.getString(cc.getColumnIndex("PrintNo"));
            model.Mnemonic = cc.getString(cc.getColumnIndex("Mnemonic"));
            model.Weighted = cc.getString(cc.getColumnIndex("Weighted"));
            model.LabelPrintOpened = cc.getString(cc.getColumnIndex("LabelPrintOpened"));
        }

        return model;
    }

    /**
     * Returns the combo components of product Id for this tenant; the list is empty rather than
     * null when none exist or the query fails.
     */
    public synchronized static ArrayList<ItemDetail> getItemDetail(long Id) throws Exception {

        ArrayList<ItemDetail> list = new ArrayList<ItemDetail>();
        Cursor cc = null;
        try {

            open();
            myBeginTransaction();

            cc = mDb.rawQuery("select * from ItemDetail where ItemId = ? and TenantId = ?", new String[]{String.valueOf(Id), String.valueOf(mAppcts.TenantId)});

            list = createItemDetailWithCursor(cc);

            myCommitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cc != null)
                cc.close();
            close();
        }

        return list;
    }

    /**
     * One ItemDetail per row, in cursor order; an empty cursor gives an empty list.
     */
    private static ArrayList<ItemDetail> createItemDetailWithCursor(Cursor cc) {

        ArrayList<ItemDetail> details = new ArrayList<ItemDetail>();
        while (cc.moveToNext()) {
            ItemDetail model = new ItemDetail();
            model.Id = cc.getLong(cc.getColumnIndex("Id"));
            model.ItemId = cc.getLong(cc.getColumnIndex("ItemId"));
            model.DetailItemId = cc.getLong(cc.getColumnIndex("DetailItemId"));
            model.Qty = cc.getDouble(cc.getColumnIndex("Qty"));
            details.add(model);
        }
        return details;
    }

    //endregion


    //region 商品口味

    public synchronized static void deleteFlavors() throws Exception {
        // Removes the tenant's flavors; errors are only logged.
        try {

            Object[] args = new Object[]{mAppcts.TenantId};

            open();
            myBeginTransaction();

            mDb.execSQL("delete from Flavors where TenantId = ?", args);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Inserts one flavor with the caller's Id as primary key; a repeated Id fails and is only
     * logged.
     */
    public synchronized static void addFlavors(Flavors model) throws Exception {

        try {

            Object[] params = new Object[]{

                    model.Id,
                    mAppcts.TenantId,
                    model.Name,
                    model.price

            };

            open();
            myBeginTransaction();

            mDb.execSQL("insert into Flavors(Id,TenantId,Name,Price) values (?,?,?,?)", params);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Fills flavorsList with the tenant's flavors read by position (Id, Name, Price); the list is
     * cleared before opening and errors are only logged.
     */
    public synchronized static void getAllFlavors(ArrayList<Flavors> flavorsList) {

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        flavorsList.clear();
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("select Id,Name,Price from Flavors where TenantId = ?", args);

            while (cur.moveToNext()) {

                Flavors flavors = new Flavors();

                flavors.Id = cur.getLong(0);
                flavors.Name = cur.getString(1);
                flavors.price = cur.getDouble(2);

                flavorsList.add(flavors);
            }

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }
            close();
        }
    }

    //endregion


    //region 会员等级

    public synchronized static void deleteMemberCategories() throws Exception {

        // Removes the tenant's member categories; errors are only logged.
        try {

            Object[] args = new Object[]{mAppcts.TenantId};

            open();
            myBeginTransaction();

            mDb.execSQL("delete from MemberCategories where TenantId = ?", args);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }

    }

    /**
     * Inserts one member category with the caller's Id as primary key; errors, including a
     * repeated Id, are only logged.
     */
    public synchronized static void addMemberCategories(MemberCategory model) throws Exception {

        try {

            Object[] params = new Object[]{

                    model.Id,
                    mAppcts.TenantId,
                    model.Code,
                    model.Name,
                    model.Scheme,
                    model.DiscountRate,
                    model.IsCountScore,

            };

            open();
            myBeginTransaction();

            mDb.execSQL("insert into MemberCategories(Id,TenantId,Code,Name,Scheme,DiscountRate,IsCountScore) " +
                    "values (?,?,  ?,?,  ?,?,?)", params);

            myCommitTransaction();

        } catch (Exception e) {

            e.printStackTrace();
            myRollbackTransaction();

        } finally {

            close();
        }

    }

    /**
     * Fills array with the tenant's member categories; DiscountRate comes from a smallint column
     * and is read as a short.
     */
    public synchronized static void queryMemberCategories(ArrayList<MemberCategory> array) throws Exception {

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        array.clear();
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("select * from MemberCategories where TenantId = ? ", args);

            while (cur.moveToNext()) {

                MemberCategory row = new MemberCategory();
                row.Id = cur.getLong(cur.getColumnIndex("Id"));
                row.Code = cur.getString(cur.getColumnIndex("Code"));
                row.Name = cur.getString(cur.getColumnIndex("Name"));
                row.Scheme = cur.getString(cur.getColumnIndex("Scheme"));
                row.DiscountRate = cur.getShort(cur.getColumnIndex("DiscountRate"));
                row.IsCountScore = cur.getString(cur.getColumnIndex("IsCountScore"));

                array.add(row);
            }

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }
            close();
        }
    }

    //endregion


    //region 会员信息

    public synchronized static void deleteMemberInfo() throws Exception {
        // Removes the member rows of the current tenant and branch; errors are only logged.
        try {

            open();
            myBeginTransaction();

            Object[] args = new Object[]{mAppcts.TenantId, mAppcts.BranchId};

            mDb.execSQL("delete from MemberInfo where TenantId = ? and BranchId = ?", args);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Inserts a member row with 22 values; the member's category object is flattened into the
     * category columns, so memberInfo.category must be non-null, and a null one fails before the
     * database opens. HasPwd is stored as "true" or "false"; errors are only logged.
     */
    public synchronized static void addMemberInfo(MemberInfo memberInfo) throws Exception {

        try {

            String hasPwd = "false";

            if (memberInfo.hasPwd) {
                hasPwd = "true";
            }

            Object[] params = new Object[]{

                    memberInfo.Id,
                    mAppcts.TenantId,
                    mAppcts.BranchId,

                    memberInfo.backId,
                    memberInfo.Code,
                    memberInfo.Name,
                    memberInfo.Sex,
                    memberInfo.Birthday,
                    memberInfo.Phone,
                    memberInfo.Email,
                    memberInfo.AccountScore,
                    memberInfo.RemainScore,
                    memberInfo.Status,
                    memberInfo.DiscountRate,
                    memberInfo.RemainAmt,
                    memberInfo.isSaving,
                    hasPwd,

                    memberInfo.category.Id,
                    memberInfo.category.Name,
                    memberInfo.category.Scheme,
                    memberInfo.category.DiscountRate,
                    memberInfo.category.IsCountScore,
            };

            open();
            myBeginTransaction();

            mDb.execSQL(

                    "insert into MemberInfo(" +
                            "Id, TenantId, BranchId, " +
                            "backId, Code, Name, Sex, Birthday," +
                            "Phone, Email, AccountScore, RemainScore, Status, DiscountRate," +
                            "RemainAmt, isSaving, hasPwd, categoryId, categoryName, categoryScheme, categoryDiscountRate, categoryIsCountScore) " +
                            "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params);

            myCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    //endregion

    /**
     * 根据会员Id查询会员信息
     *
     * @param id 会员Id
     * @return 会员信息
     * @throws Exception
     */
    public static synchronized MemberInfo queryMemberById(long id) throws Exception {
        // Returns the member of this tenant and branch with the given Id, or a MemberInfo with
        // default fields when none exists or the query fails; the category columns are copied into
        // member.category, which must already be non-null.
        MemberInfo member = new MemberInfo();

        String[] args = {String.valueOf(id), String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId)};
        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb.rawQuery(
                    "select * from MemberInfo where Id = ? and TenantId = ? and BranchId = ? ",
                    args);
            if (cur.moveToNext()) {
                member.Id = cur.getLong(cur.getColumnIndex("Id"));
                member.backId = cur.getLong(cur.getColumnIndex("backId"));
                member.Code = cur.getString(cur.getColumnIndex("Code"));
                member.Name = cur.getString(cur.getColumnIndex("Name"));
                member.Sex = cur.getString(cur.getColumnIndex("Sex"));
                member.Birthday = cur.getString(cur.getColumnIndex("Birthday"));
                member.Phone = cur.getString(cur.getColumnIndex("Phone"));
                member.Email = cur.getString(cur.getColumnIndex("Email"));
                member.AccountScore = cur.getInt(cur.getColumnIndex("AccountScore"));
                member.RemainScore = cur.getInt(cur.getColumnIndex("RemainScore"));
                member.Status = cur.getString(cur.getColumnIndex("Status"));
                member.DiscountRate = cur.getShort(cur.getColumnIndex("DiscountRate"));
                member.RemainAmt = cur.getString(cur.getColumnIndex("RemainAmt"));
                member.isSaving = cur.getString(cur.getColumnIndex("isSaving"));
                member.hasPwd = "true".equals(cur.getString(cur.getColumnIndex("hasPwd")))?true:false;
                member.category.Id = cur.getLong(cur.getColumnIndex("categoryId"));
                member.category.Name = cur.getString(cur.getColumnIndex("categoryName"));
                member.category.Scheme = cur.getString(cur.getColumnIndex("categoryScheme"));
                member.category.DiscountRate = cur.getShort(cur.getColumnIndex("categoryDiscountRate"));
                member.category.IsCountScore = cur.getString(cur.getColumnIndex("categoryIsCountScore"));
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
        return member;
    }

    /**
     * 更新会员信息
     *
     * @param member
     * @throws Exception
     */
    public static synchronized void updateMemberInfo(MemberInfo member) throws Exception {
        // Overwrites the member row matched by Id alone, with no tenant or branch filter; Id is
        // written back to itself, so the key does not change here. Errors roll back and become a
        // new Exception without message.
        String updateMember = "update MemberInfo set Id = ?, backId = ?, Code = ?, Name = ?, Sex = ?, Birthday = ?, Phone = ?, Email = ?, AccountScore = ?, RemainScore = ?, Status = ?, DiscountRate= ?, RemainAmt = ?, isSaving = ?, hasPwd = ?, categoryId = ?, categoryName = ?, categoryScheme = ?, categoryDiscountRate = ?, categoryIsCountScore = ? where Id = ?";
        String hasPwd = "false";
        if (member.hasPwd)
            hasPwd = "true";
        Object[] argsUpdate = new Object[]{member.Id, member.backId, member.Code, member.Name,
                member.Sex, member.Birthday, member.Phone, member.Email, member.AccountScore,
                member.RemainScore, member.Status, member.DiscountRate, member.RemainAmt,
                member.isSaving, hasPwd, member.category.Id, member.category.Name,
                member.category.Scheme, member.category.DiscountRate, member.category.IsCountScore, member.Id};
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(updateMember, argsUpdate);
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    // 【3】操作员
    public static synchronized void deleteOperators() throws Exception {
        // Removes the operators of this tenant and branch; errors are only logged.
        try {

            Object[] argsInsert = new Object[]{mAppcts.TenantId, mAppcts.BranchId};

            open();
            myBeginTransaction();

            String sql = "delete from Operators where TenantId = ? and BranchId = ?";
            mDb.execSQL(sql, argsInsert);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * 添加操作员
     *
     * @param mode
     * @throws Exception
     */
    public static synchronized void addOperators(Operator mode) throws Exception {

        // 12 values in column order; Id is the primary key and (TenantId, BranchId, Code) is
        // unique, so a repeated Id or a code repeated in one branch fails, as does a null pwd
        // against the not-null Pwd column, and each failure is only logged.
        Object[] argsInsert = new Object[]{mode.Id, mAppcts.TenantId, mAppcts.BranchId, mode.Code, mode.Name,
                mode.EmployeeId, mode.Status, mode.IsCashier, mode.PosGrant, mode.DiscountLimit,
                mode.DiscountAmount, mode.pwd};
        try {

            open();
            myBeginTransaction();

            String sql = "insert into Operators(Id,TenantId,BranchId,Code,Name,EmployeeId,Status,IsCashier,PosGrant,DiscountLimit,DiscountAmount,Pwd) values (?,?,?,  ?,?,?,  ?,?,?,  ?,?,?)";
            mDb.execSQL(sql, argsInsert);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    // 【4】获取操作员名字
    public static synchronized String getNameByCode(String pCode) throws Exception {
        // Returns the operator name for pCode in this tenant and branch, or "" when none exists or
        // on error; the unique index allows at most one row.
        String name = "";

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb
                    .rawQuery(
                            "select * from Operators where Code = ? and TenantId = ? and BranchId = ?",
                            new String[]{pCode, String.valueOf(mAppcts.TenantId),
                                    String.valueOf(mAppcts.BranchId)});

            if (cur.moveToNext()) {

                name = cur.getString(cur.getColumnIndex("Name"));
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
        return name;
    }

    // ------------------------------组合商品子项目--------------------------:
    // 删除
    public static synchronized void deleteItemDetails() throws Exception {
        // Removes the tenant's combo component rows; errors are only logged.
        try {

            Object[] args = {mAppcts.TenantId};

            open();
            myBeginTransaction();

            String sql = "delete from ItemDetail where TenantId = ?";
            mDb.execSQL(sql, args);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    // 插入数据
    public static synchronized void addItemDetail(ItemDetail item) throws Exception {
        // The primary key is (Id, TenantId), so the same Id can exist once per tenant; errors are
        // only logged.
        Log.i("DbSQLite", "-----------addItemDetail-----------");
        Object[] argsInsert = new Object[]{item.Id, mAppcts.TenantId, item.ItemId, item.DetailItemId,
                item.Qty};
        try {

            open();
            myBeginTransaction();

            String sql = "insert into ItemDetail( Id,TenantId,ItemId,DetailItemId,Qty)values (?,?,?,?,?)";
            mDb.execSQL(sql, argsInsert);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    // 3.2 规格商品:

    /**
     * 清空规格商品数据表
     *
     * @throws Exception
     */
    public static synchronized void deleteItemSpec() throws Exception {
        // Empties ItemSpec for all tenants and branches; errors are only logged.
        try {

            open();
            myBeginTransaction();
            String sql = "delete from ItemSpec";
            mDb.execSQL(sql, new Object[]{});
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * 添加规格商品
     *
     * @param item
     * @throws Exception
     */
    public static synchronized void addItemSpec(SpecItemDisplay item) throws Exception {

        // Id is an autoincrement key but the caller's id is inserted explicitly, so a repeated id
        // fails; Price is not null, so specPrice must be set.
        Object[] argsInsert = new Object[]{item.id, mAppcts.TenantId, mAppcts.BranchId, item.itemId,
                item.specId, item.specName, item.specPrice};
        try {

            open();
            myBeginTransaction();

            String sql = "insert into ItemSpec(Id,TenantId,BranchId,ItemId,SpecId,SpecName,Price)values (?,?,?,?,?,?,?)";

            mDb.execSQL(sql, argsInsert);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * 根据商品ID查询规格商品，有多条时返回最后一条
     *
     * @param Id 商品ID
     * @throws Exception
     */
    public static synchronized SpecItemDisplay getItemSpec(long Id)
            throws Exception {
        // Looks specs up by ItemId alone, any tenant, and returns the last row read, or null when
        // none exists or on error.
        SpecItemDisplay item = null;
        Cursor cc = null;
        try {

            open();
            myBeginTransaction();
            cc = mDb.rawQuery("select * from ItemSpec where ItemId = ?",
                    new String[]{String.valueOf(Id)});
            item = createItemSpecWithCursor(cc);
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cc != null) {
                cc.close();
            }
            close();
        }
        return item;
    }

    /**
     * Each row replaces the previous result, so only the last spec read survives.
     */
    private static SpecItemDisplay createItemSpecWithCursor(Cursor cc) {
        SpecItemDisplay item = null;
        while (cc.moveToNext()) {
            item = new SpecItemDisplay();
            item.id = cc.getLong(cc.getColumnIndex("Id"));
            item.itemId = cc.getLong(cc.getColumnIndex("ItemId"));
            item.specId = cc.getLong(cc.getColumnIndex("SpecId"));
            item.specName = cc.getString(cc.getColumnIndex("SpecName"));
            item.specPrice = cc.getString(cc.getColumnIndex("Price"));
        }
        return item;
    }

    /**
     * 根据商品ID查询商品数据SpecItemDisplay数组类型
     *
     * @param array
     * @param ItemId
     * @throws Exception
     */
    public static synchronized void queryItemSpec(ArrayList<SpecItemDisplay> array, long ItemId)
            throws Exception {
        // Fills array with every spec of the product across tenants; the list is cleared before
        // opening.
        String[] args = {String.valueOf(ItemId)};
        array.clear();
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("select * from ItemSpec where ItemId = ? ", args);

            while (cur.moveToNext()) {
                SpecItemDisplay item = null;
                item = new SpecItemDisplay();

                item.id = cur.getLong(cur.getColumnIndex("Id"));
                item.itemId = cur.getLong(cur.getColumnIndex("ItemId"));
                item.specId = cur.getLong(cur.getColumnIndex("SpecId"));
                item.specName = cur.getString(cur.getColumnIndex("SpecName"));
                item.specPrice = cur.getString(cur.getColumnIndex("Price"));

                array.add(item);
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
    }

    // 3.3 促销商品
    /**
     * 删除
     *
     * @throws Exception
     */
    public static synchronized void deletePromotion() throws Exception {
        // Empties PromotionItems for all tenants; errors are only logged.
        try {

            open();
            myBeginTransaction();
            String sql = "delete from PromotionItems";
            mDb.execSQL(sql, new Object[]{});
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * 插入数据
     *
     * @param item
     * @throws Exception
     */
    public static synchronized void addPromotion(Promotion item) throws Exception {

        // 19 values in column order; Id is the primary key, and ItemCode, ModeType, ItemId and
        // ItemName are declared not null.
        Object[] argsInsert = new Object[]{item.Id, item.ItemCode, mAppcts.TenantId, mAppcts.BranchId,
                item.SheetNo, item.ModeType, item.MemberCategoryId, item.BeginDate, item.EndDate,
                item.BeginTime, item.EndTime, item.Week, item.ItemId, item.ItemName, item.OriginalPrice,
                item.SpecialPrice, item.Discount, item.CategoryId, item.ScopeType};
        try {

            open();
            myBeginTransaction();
            String sql = "insert into PromotionItems(Id,ItemCode,TenantId,BranchId,SheetNo,ModeType,MemberCategoryId,BeginDate,EndDate,BeginTime,EndTime,Week,ItemId,ItemName,OriginalPrice,SpecialPrice,Discount,CategoryId,ScopeType)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            mDb.execSQL(sql, argsInsert);
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {

            close();
        }
    }

    /**
     * 根据商品ID查询促销信息，有多条时返回最后一条
     *
     * @param itemId
     * @return
     * @throws Exception
     */
    public static synchronized Promotion queryPromotionCode(long itemId)
            throws Exception {
        // Returns the last promotion row of this tenant for itemId, or null when none exists or on
        // error; SheetNo is not copied onto the result.
        Promotion model = null;
        String[] args = {String.valueOf(mAppcts.TenantId), itemId + ""};
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();
            cur = mDb
                    .rawQuery(
                            "select * from PromotionItems where TenantId = ? and ItemId = ?",
                            args);

            while (cur.moveToNext()) {
                model = new Promotion();
                model.Id = cur.getLong(cur.getColumnIndex("Id"));
                model.ModeType = cur.getString(cur.getColumnIndex("ModeType"));
                model.ItemId = cur.getString(cur.getColumnIndex("ItemId"));
                model.ItemCode = cur.getString(cur.getColumnIndex("ItemCode"));
                model.ItemName = cur.getString(cur.getColumnIndex("ItemName"));
                model.CategoryId = cur.getString(cur.getColumnIndex("CategoryId"));
                model.ScopeType = cur.getString(cur.getColumnIndex("ScopeType"));
                model.ModeType = cur.getString(cur.getColumnIndex("ModeType"));
                model.MemberCategoryId = cur
                        .getString(cur.getColumnIndex("MemberCategoryId"));
                model.BeginDate = cur.getString(cur.getColumnIndex("BeginDate"));
                model.EndDate = cur.getString(cur.getColumnIndex("EndDate"));
                model.OriginalPrice = cur.getString(cur.getColumnIndex("OriginalPrice"));
                model.SpecialPrice = cur.getString(cur.getColumnIndex("SpecialPrice"));
                model.Discount = cur.getString(cur.getColumnIndex("Discount"));
                model.BeginTime = cur.getString(cur.getColumnIndex("BeginTime"));
                model.EndTime = cur.getString(cur.getColumnIndex("EndTime"));
                model.Week = cur.getString(cur.getColumnIndex("Week"));

            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
        return model;
    }

    // 添加桌位信息
    public static synchronized void addTablesInfo(TablesInfo tablesInfo)
            throws Exception {

        // Inserts one table for this tenant and branch under the key (Id, TenantId). Errors roll
        // back and become a new Exception without message.
        Object[] argsInsert = new Object[]{tablesInfo.Id, mAppcts.TenantId, mAppcts.BranchId,
                tablesInfo.Name, tablesInfo.AreaId, tablesInfo.Seats, tablesInfo.CurrentSeats,
                tablesInfo.OpenDate, tablesInfo.Status, tablesInfo.UseStatus, tablesInfo.MainTableId,
                tablesInfo.Memo};
        try {

            open();
            myBeginTransaction();

            String sql = "insert into Tables(Id,TenantId,BranchId,Name,AreaId,Seats,CurrentSeats,OpenDate,Status,UseStatus,MainTableId,Memo)values (?,?,?,?,?,?,?,?,?,?,?,?)";
            mDb.execSQL(sql, argsInsert);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }


    /**
     * True when a table with tableId exists in this tenant and branch; false otherwise and on any
     * error.
     */
    public static synchronized boolean hasTable(long tableId) throws Exception {
        boolean isChkResult = false;
        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId), String.valueOf(tableId)};
        try {

            open();
            myBeginTransaction();
            cur = mDb
                    .rawQuery(
                            "select * from Tables where TenantId = ? and BranchId = ? and Id = ?",
                            args);

            if (cur.moveToNext()) {
                isChkResult = true;
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            isChkResult = false;
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }

        return isChkResult;
    }

    // 遍历桌位信息
    public static synchronized void getTablesInfo(
            ArrayList<TablesInfo> tablesInfoList) throws Exception {

        // Fills tablesInfoList with every table of this tenant and branch; the list is cleared
        // after the connection opens.
        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId)};
        try {

            open();
            myBeginTransaction();
            tablesInfoList.clear();
            cur = mDb
                    .rawQuery(
                            "select * from Tables where TenantId = ? and BranchId = ?",
                            args);

            while (cur.moveToNext()) {
                TablesInfo tablesInfo = new TablesInfo();

                readTablesInfoCursor(cur, tablesInfo);
                tablesInfoList.add(tablesInfo);
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
    }

    /**
     * TenantId and BranchId are taken from the application rather than the row, which gives the
     * same values because every query that calls this filters on them.
     */
    private static void readTablesInfoCursor(Cursor cur,
                                             TablesInfo tablesInfo) {
        tablesInfo.Id = cur.getLong(cur.getColumnIndex("Id"));
        tablesInfo.BranchId = mAppcts.BranchId;
        tablesInfo.TenantId = mAppcts.TenantId;
        tablesInfo.Name = cur.getString(cur.getColumnIndex("Name"));
        tablesInfo.AreaId = cur.getLong(cur.getColumnIndex("AreaId"));
        tablesInfo.Seats = cur.getInt(cur.getColumnIndex("Seats"));
        tablesInfo.CurrentSeats = cur.getInt(cur.getColumnIndex("CurrentSeats"));
        tablesInfo.OpenDate = cur.getString(cur.getColumnIndex("OpenDate"));
        tablesInfo.Status = cur.getInt(cur.getColumnIndex("Status"));
        tablesInfo.UseStatus = cur.getInt(cur.getColumnIndex("UseStatus"));
        tablesInfo.MainTableId = cur.getLong(cur.getColumnIndex("MainTableId"));
        tablesInfo.Memo = cur.getString(cur.getColumnIndex("Memo"));
    }


    // 根据桌子名称，查询信息
    public static synchronized void queryTableByName(
            ArrayList<TablesInfo> tablesInfoList, String name) throws Exception {

        // Adds at most one table, the first with that name; the list is cleared before opening and
        // errors are only logged.
        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId), name};
        try {
            tablesInfoList.clear();
            open();
            myBeginTransaction();
            cur = mDb
                    .rawQuery(
                            "select * from Tables where TenantId = ? and BranchId = ? and Name = ?",
                            args);

            if (cur.moveToNext()) {
                TablesInfo tablesInfo = new TablesInfo();

                readTablesInfoCursor(cur, tablesInfo);
                tablesInfoList.add(tablesInfo);
            }
            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
    }

    // 根据用户卡号，统计消费总额和单据号
    public static synchronized String[] getSaleMoneyByCardNo(String cardNo)
            throws Exception {
        // Returns {total, last bill number} for cardNo over all bills of this tenant and branch,
        // any DataFlag; bills of 12.5 and 7.5 sum to 20.0 before ExtFunc.CutLastZero formats it.
        // temp[1] stays "0" when no bill matches; errors become a new Exception without message.
        String[] temp = {"0", "0"};

        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId), cardNo};
        try {

            open();
            myBeginTransaction();

            cur = mDb
                    .rawQuery(
                            "select * from BillInfo where TenantId = ? and BranchId = ? and CardNo = ?",
                            args);
            double SaleMoney = 0;
            while (cur.moveToNext()) {

                SaleMoney += cur.getDouble(cur.getColumnIndex("SaleMoney"));
                temp[1] = cur.getString(cur.getColumnIndex("BillNo"));
            }
            temp[0] = ExtFunc.CutLastZero(SaleMoney);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
        return temp;
    }

    // 根据单号， 查询当前商品数量, packageType != '3'
    // and packageType != '2'
    public static synchronized double getSaleQtyByBillNo(String BillNo)
            throws Exception {
        // Sums SaleQty over the bill's lines, skipping packageType '2' and '3' and, since !=
        // against NULL is not true, lines with a NULL packageType; quantities 1 and 2 on type '0'
        // lines plus 1 on a type '2' line give 3.
        double saleQty = 0;

        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId), BillNo};
        try {

            open();
            myBeginTransaction();

            cur = mDb
                    .rawQuery(
                            "select * from SaleFlows where TenantId = ? and BranchId = ? and BillNo = ? and packageType != '3' and packageType != '2'",
                            args);
            while (cur.moveToNext()) {
                double num = cur.getDouble(cur.getColumnIndex("SaleQty"));
                saleQty += num;
            }

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null) {
                cur.close();
            }

            close();
        }
        return saleQty;
    }

    // 更新桌位信息
    public static synchronized void updateTablesInfo(TablesInfo tablesInfo)
            throws Exception {

        // Overwrites the table matched by Id alone, in any tenant or branch; the Id is written
        // back unchanged. Errors become a new Exception without message.
        String UPDATE_Banner = "update Tables set Id = ?, Name = ?, AreaId = ?, Seats = ?, CurrentSeats = ?, OpenDate = ?, Status = ?, UseStatus = ?, MainTableId = ?, Memo = ? where Id = ?";

        Object[] argsUpdate = new Object[]{tablesInfo.Id, tablesInfo.Name, tablesInfo.AreaId,
                tablesInfo.Seats, tablesInfo.CurrentSeats, tablesInfo.OpenDate, tablesInfo.Status,
                tablesInfo.UseStatus, tablesInfo.MainTableId, tablesInfo.Memo, tablesInfo.Id};
        try {

            open();
            myBeginTransaction();
            mDb.execSQL(UPDATE_Banner, argsUpdate);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {

            close();
        }
    }

    /**
     * 更新空闲餐桌
     *
     * @param tableInfo
     * @throws Exception
     */
    public synchronized static void updateFreeTables(TablesInfo tableInfo) throws Exception {
        // Same update as updateTablesInfo, but only while the stored Status is 0; otherwise no row
        // changes and no error is raised.
        String sql = "update Tables set Id = ?, Name = ?, AreaId = ?, Seats = ?, CurrentSeats = ?, OpenDate = ?, Status = ?, UseStatus = ?, MainTableId = ?, Memo = ? where Id = ? and Status = 0";
        Object[] objs = new Object[11];
        objs[0] = tableInfo.Id;
        objs[1] = tableInfo.Name;
        objs[2] = tableInfo.AreaId;
        objs[3] = tableInfo.Seats;
        objs[4] = tableInfo.CurrentSeats;
        objs[5] = tableInfo.OpenDate;
        objs[6] = tableInfo.Status;
        objs[7] = tableInfo.UseStatus;
        objs[8] = tableInfo.MainTableId;
        objs[9] = tableInfo.Memo;
        objs[10] = tableInfo.Id;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, objs);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 根据id和mainTableId获取餐桌
     *
     * @param id
     * @param mainTableId
     * @param tableInfo
     * @throws Exception 数据库操作错误
     */
    public synchronized static void getTablesByIdOrMainId(int id, long mainTableId, ArrayList<TablesInfo> tableInfo) throws Exception {
        // Chooses the filter from which ids are zero: id 0 with mainTableId 7 finds tables whose
        // MainTableId is 7; id 5 with mainTableId 0 finds table 5; any other mix, both zero
        // included, requires both to match, so (0, 0) looks for Id 0 with MainTableId 0.
        String sql = "";
        String[] selectionArgs = null;

        if (id == 0 && mainTableId != 0) {
            sql = "Select * from Tables where TenantId = ? and BranchId = ? and MainTableId = ?";
            selectionArgs = new String[3];
            selectionArgs[0] = String.valueOf(mAppcts.TenantId);
            selectionArgs[1] = String.valueOf(mAppcts.BranchId);
            selectionArgs[2] = String.valueOf(mainTableId);
        } else if (id != 0 && mainTableId == 0) {
            sql = "Select * from Tables where TenantId = ? and BranchId = ? and Id = ?";
            selectionArgs = new String[3];
            selectionArgs[0] = String.valueOf(mAppcts.TenantId);
            selectionArgs[1] = String.valueOf(mAppcts.BranchId);
            selectionArgs[2] = String.valueOf(id);
        } else {
            sql = "Select * from Tables where TenantId = ? and BranchId = ? and Id = ? and MainTableId = ?";
            selectionArgs = new String[4];
            selectionArgs[0] = String.valueOf(mAppcts.TenantId);
            selectionArgs[1] = String.valueOf(mAppcts.BranchId);
            selectionArgs[2] = String.valueOf(id);
            selectionArgs[3] = String.valueOf(mainTableId);
        }

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb.rawQuery(sql, selectionArgs);
            // The list is cleared only after the query succeeds, so a failing query leaves the
            // previous contents.
            tableInfo.clear();
            while (cur.moveToNext()) {
                TablesInfo t = new TablesInfo();
                readTablesInfoCursor(cur, t);
                tableInfo.add(t);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null)
                cur.close();
            close();
        }
    }

    /**
     * 根据桌台号获取餐桌
     *
     * @param tableNum 桌台号
     * @return 桌台信息
     * @throws Exception 数据库操作错误
     */
    public synchronized static TablesInfo getTablesByTableName(String tableNum) throws Exception {
        TablesInfo tableInfo = new TablesInfo();
        String sql = "Select * from Tables where TenantId = ? and BranchId = ? and Name = ?";

        String[] selectionArgs = new String[3];
        selectionArgs[0] = String.valueOf(mAppcts.TenantId);
        selectionArgs[1] = String.valueOf(mAppcts.BranchId);
        selectionArgs[2] = tableNum;

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb.rawQuery(sql, selectionArgs);
            if (cur.moveToNext()) {
                readTablesInfoCursor(cur, tableInfo);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null)
                cur.close();
            close();
        }

        return tableInfo;
    }

    /**
     * 获取空闲、使用中、全部、已开台、待清台的餐台数量
     *
     * @param areaId  区域ID，-1 表示全部区域
     * @param tableNo 各状态餐台数量
     * @throws Exception 数据库操作错误
     */
    public synchronized static void getTableNumArray(int tableNo[], long areaId) throws Exception {
        // Fills tableNo[0..4] with the counts of free (Status 0), in-use, all, opened and
        // to-be-cleaned (Status 2) tables, over all areas when areaId is -1 or one area otherwise;
        // tableNo needs at least five slots. Errors become a new Exception without message.
        String queryFreeStr = "";
        String queryUseStr = "";
        String queryAllStr = "";
        String queryOpenStr = "";
        String queryCleanStr = "";
        String[] selectionArgs = null;
        if (areaId == -1) {
            queryFreeStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 0";
            // Status 1 is split by OpenDate: a comparison with null is never true in SQL, so this
            // query counts rows with a non-empty OpenDate, while queryOpenStr counts those whose
            // OpenDate is NULL or empty; slots 1 and 3 together cover Status 1.
            queryUseStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 1 and (OpenDate != null or OpenDate != '')";
            queryAllStr = "Select * from Tables where TenantId = ? and BranchId = ?";
            queryOpenStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 1 and (OpenDate is null or OpenDate = '')";
            queryCleanStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 2";
            selectionArgs = new String[2];
            selectionArgs[0] = String.valueOf(mAppcts.TenantId);
            selectionArgs[1] = String.valueOf(mAppcts.BranchId);
        } else {
            queryFreeStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 0 and AreaId = ?";
            queryUseStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 1 and AreaId = ? and (OpenDate != null or OpenDate != '')";
            queryAllStr = "Select * from Tables where TenantId = ? and BranchId = ? and AreaId = ?";
            queryOpenStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 1 and AreaId = ? and (OpenDate is null or OpenDate = '')";
            queryCleanStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 2 and AreaId = ?";
            selectionArgs = new String[3];
            selectionArgs[0] = String.valueOf(mAppcts.TenantId);
            selectionArgs[1] = String.valueOf(mAppcts.BranchId);
            selectionArgs[2] = String.valueOf(areaId);
        }

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            // Each count uses its own cursor, closed before the next query reuses the variable;
            // the last one is closed in finally.
            cur = mDb.rawQuery(queryFreeStr, selectionArgs);
            tableNo[0] = cur.getCount();
            cur.close();

            cur = mDb.rawQuery(queryUseStr, selectionArgs);
            tableNo[1] = cur.getCount();
            cur.close();

            cur = mDb.rawQuery(queryAllStr, selectionArgs);
            tableNo[2] = cur.getCount();
            cur.close();

            cur = mDb.rawQuery(queryOpenStr, selectionArgs);
            tableNo[3] = cur.getCount();
            cur.close();

            cur = mDb.rawQuery(queryCleanStr, selectionArgs);
            tableNo[4] = cur.getCount();
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            if (cur != null)
                cur.close();
            close();
        }
    }

    /**
     * 删除所有区域
     *
     * @throws Exception
     */
    public synchronized static void deleteTableArea() throws Exception {
        // Empties TableAreas for all tenants; errors become a new Exception without message.
        String sql = "delete from TableAreas";
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, new Object[0]);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 插入区域
     *
     * @param tableAreas
     * @throws Exception
     */
    public synchronized static void addTableAreas(TableAreas tableAreas) throws Exception {
        // Id is the table's only key, so the same area Id cannot exist under two tenants.
        String sql = "insert into TableAreas(Id,TenantId,BranchId,Name)" +
                "values (?,?,?,?)";
        Object[] strArg = new Object[4];
        strArg[0] = tableAreas.Id;
        strArg[1] = mAppcts.TenantId;
        strArg[2] = mAppcts.BranchId;
        strArg[3] = tableAreas.Name;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, strArg);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 区域查询，首项为“全部区域”
     *
     * @param areas
     * @throws Exception
     */
    public synchronized static void getTableAreas(ArrayList<TableAreas> areas) throws Exception {
        // Appends to areas without clearing it: first a synthetic entry with Id -1, the value
        // getTableNumArray and queryTablesByAreaAndStatus treat as all areas, then one entry per
        // stored area. Errors are only logged, possibly after the synthetic entry was added.
        Cursor c = null;
        try {
            String sql = "select * from TableAreas where TenantId = ? and BranchId = ?";
            String[] para = new String[2];
            para[0] = String.valueOf(mAppcts.TenantId);
            para[1] = String.valueOf(mAppcts.BranchId);
            open();
            myBeginTransaction();
            c = mDb.rawQuery(sql, para);

            TableAreas ta = new TableAreas();
            ta.Name = "全部区域";
            ta.Id = -1;
            ta.TenantId = mAppcts.TenantId;
            ta.BranchId = mAppcts.BranchId;
            areas.add(ta);
            while (c.moveToNext()) {
                TableAreas tableArea = new TableAreas();
                readTableAreas(c, tableArea);
                areas.add(tableArea);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (c != null)
                c.close();
            close();
        }
    }

    /**
     * 读取区域信息
     *
     * @param cur
     * @param tableArea
     */
    private static void readTableAreas(Cursor cur, TableAreas tableArea) {
        // Tenant and branch come from the application, matching the filter the caller's query
        // used.
        tableArea.Id = cur.getLong(cur.getColumnIndex("Id"));
        tableArea.BranchId = mAppcts.BranchId;
        tableArea.TenantId = mAppcts.TenantId;
        tableArea.Name = cur.getString(cur.getColumnIndex("Name"));
    }

    /**
     * 根据状态和区域ID
     *
     * @param areaId
     * @param status
     * @param tablesList
     * @param date
     * @throws Exception
     */
    public synchronized static void queryTablesByAreaAndStatus(int status, long areaId, ArrayList<TablesInfo> tablesList, boolean date) throws Exception {
        // Builds one of five queries: status -1 with areaId -1 lists every table; status -1 alone
        // filters by area and ignores date; otherwise Status must match and date chooses tables
        // with a non-empty OpenDate (true) or with OpenDate stored as '' or the text 'null'
        // (false). Results are appended, since the list is not cleared.
        String sql = "";
        String[] para = null;
        if (status == -1 && areaId == -1) {
            sql = "select * from Tables where TenantId = ? and BranchId = ?";
            para = new String[2];
            para[0] = String.valueOf(mAppcts.TenantId);
            para[1] = String.valueOf(mAppcts.BranchId);
        } else {
            if (status == -1) {
                sql = "select * from Tables where TenantId = ? and BranchId = ? and AreaId = ?";
                para = new String[3];
                para[0] = String.valueOf(mAppcts.TenantId);
                para[1] = String.valueOf(mAppcts.BranchId);
                para[2] = String.valueOf(areaId);
            } else {
                if (areaId == -1) {
                    if (date) {
                        sql = "select * from Tables where TenantId = ? and BranchId = ? and Status = ? and (OpenDate is not null and OpenDate != '')";
                    } else {
                        // OpenDate = null is never true in SQL, so a NULL OpenDate does not match
                        // here; only '' and the text 'null' do.
                        sql = "select * from Tables where TenantId = ? and BranchId = ? and Status = ? and (OpenDate = null or OpenDate = '' or OpenDate = 'null')";
                    }
                    para = new String[3];
                    para[0] = String.valueOf(mAppcts.TenantId);
                    para[1] = String.valueOf(mAppcts.BranchId);
                    para[2] = String.valueOf(status);
                } else {
                    if (date) {
                        sql = "select * from Tables where TenantId = ? and BranchId = ? and AreaId = ? and Status = ? and (OpenDate is not null and OpenDate != '')";
                    } else {
                        sql = "select * from Tables where TenantId = ? and BranchId = ? and AreaId = ? and Status = ? and (OpenDate = null or OpenDate = '' or OpenDate = 'null')";
                    }
                    para = new String[4];
                    para[0] = String.valueOf(mAppcts.TenantId);
                    para[1] = String.valueOf(mAppcts.BranchId);
                    para[2] = String.valueOf(areaId);
                    para[3] = String.valueOf(status);
                }
            }
        }

        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            cur = mDb.rawQuery(sql, para);
            while (cur.moveToNext()) {
                TablesInfo t = new TablesInfo();
                readTablesInfoCursor(cur, t);
                tablesList.add(t);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cur != null)
                cur.close();
            close();
        }
    }


    /**
     * 删除所有食材基础数据
     *
     * @throws Exception
     */
    public synchronized static void deleteIngredient() throws Exception {
        // Empties Ingredients for all tenants; errors become a new Exception without message.
        String sql = "delete from Ingredients";
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, new Object[0]);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 插入食材基础数据
     *
     * @throws Exception
     */
    public synchronized static void addIngredient(Ingredient ingre) throws Exception {
        // 7 values in column order; Id is the primary key, so a repeated Id fails and is rethrown
        // as a new Exception.
        String sql = "insert into Ingredients(Id,TenantId,BranchId,Name,Price,CategoryId,SortNo)" +
                "values (?,?,?,?,?,?,?)";

        Object[] strArg = new Object[7];
        strArg[0] = ingre.Id;
        strArg[1] = mAppcts.TenantId;
        strArg[2] = mAppcts.BranchId;
        strArg[3] = ingre.Name;
        strArg[4] = ingre.Price;
        strArg[5] = ingre.CategoryId;
        strArg[6] = ingre.SortNo;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, strArg);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 食材查询
     */
    public synchronized static void getAllIngredient(ArrayList<Ingredient> ingreList) {
        // Fills ingreList with the tenant's ingredients read by position; the list is cleared
        // before opening and errors are only logged.
        String sql = "select Id,Name,Price,CategoryId,SortNo from Ingredients where TenantId = ?";
        String[] para = new String[1];
        para[0] = String.valueOf(mAppcts.TenantId);

        ingreList.clear();
        Cursor c = null;
        try {
            open();
            myBeginTransaction();
            c = mDb.rawQuery(sql, para);
            while (c.moveToNext()) {
                Ingredient ingre = new Ingredient();
                ingre.Id = c.getLong(0);
                ingre.Name = c.getString(1);
                ingre.Price = c.getDouble(2);
                ingre.CategoryId = c.getLong(3);
                ingre.SortNo = c.getInt(4);
                ingreList.add(ingre);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (c != null)
                c.close();
            close();
        }
    }

    /**
     * 根据食材类别ID查询食材信息
     *
     * @param categoryId
     * @param ingreList
     * @throws Exception
     */
    public synchronized static void queryIngreByCategoryId(long categoryId, ArrayList<Ingredient> ingreList) throws Exception {
        // Same as getAllIngredient but restricted to one ingredient category.
        String sql = "select Id,Name,Price,CategoryId,SortNo from Ingredients where TenantId = ? and CategoryId = ?";
        String[] para = new String[2];
        para[0] = String.valueOf(mAppcts.TenantId);
        para[1] = String.valueOf(categoryId);

        ingreList.clear();
        Cursor c = null;
        try {
            open();
            myBeginTransaction();
            c = mDb.rawQuery(sql, para);
            while (c.moveToNext()) {
                Ingredient ingre = new Ingredient();
                ingre.Id = c.getLong(0);
                ingre.Name = c.getString(1);
                ingre.Price = c.getDouble(2);
                ingre.CategoryId = c.getLong(3);
                ingre.SortNo = c.getInt(4);
                ingreList.add(ingre);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (c != null)
                c.close();
            close();
        }
    }


    /**
     * 删除食材类别信息
     *
     * @throws Exception
     */
    public synchronized static void deleteIngreCategory() throws Exception {
        // Empties IngredientCategories for all tenants; errors become a new Exception without
        // message.
        String sql = "delete from IngredientCategories";
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, new Object[0]);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 插入食材类别信息
     *
     * @throws Exception
     */
    public synchronized static void addIngreCategory(IngredientCategory ingreCategory) throws Exception {
        // 4 values in column order; Id is the primary key, so a repeated Id fails.
        String sql = "insert into IngredientCategories(Id,TenantId,BranchId,Name)" +
                "values (?,?,?,?)";

        Object[] strArg = new Object[4];
        strArg[0] = ingreCategory.Id;
        strArg[1] = mAppcts.TenantId;
        strArg[2] = mAppcts.BranchId;
        strArg[3] = ingreCategory.Name;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, strArg);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }


    /**
     * 食材类别查询
     *
     * @throws Exception
     */
    public synchronized static void getIngreCategory(ArrayList<IngredientCategory> ingreCategoryList) throws Exception {
        // Fills the list with the Id and Name of the tenant's ingredient categories; errors are
        // only logged.
        String sql = "select Id,Name from IngredientCategories where TenantId = ?";
        String[] para = new String[1];
        para[0] = String.valueOf(mAppcts.TenantId);

        ingreCategoryList.clear();
        Cursor c = null;
        try {
            open();
            myBeginTransaction();
            c = mDb.rawQuery(sql, para);
            while (c.moveToNext()) {
                IngredientCategory ingreCat = new IngredientCategory();
                ingreCat.Id = c.getLong(0);
                ingreCat.Name = c.getString(1);
                ingreCategoryList.add(ingreCat);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (c != null)
                c.close();
            close();
        }
    }


    /**
     * 删除所有加价信息
     *
     * @throws Exception
     */
    public synchronized static void deletePremiumItems() throws Exception {
        // Empties PremiumItems for all tenants; errors become a new Exception without message.
        String sql = "delete from PremiumItems";
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, new Object[0]);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }

    /**
     * 删除单据中 packageType 为 3 的销售流水
     */
    public synchronized static void deletePremiumSaleFlow(String billNo) throws Exception {
        // Removes the packageType '3' lines of the tenant numbered billNo, in any branch and with
        // any DataFlag; errors are only logged.
        String sql = "delete from SaleFlows where packageType = '3' and TenantId = ? and BillNo = ?";
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, new Object[]{Long.valueOf(mAppcts.TenantId), billNo});
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }


    /**
     * 插入加价信息
     *
     * @throws Exception
     */
    public synchronized static void addPremiumItems(PremiumItems premItems) throws Exception {
        // Id is an autoincrement key but is supplied here, so a repeated Id fails; the ten values
        // follow the column list.
        String sql = "insert into PremiumItems(Id,TenantId,BranchId,PremiumId,TableOrAreaId,RangeType,PremiumType,PremiumValue,PremiumName,ItemId)" +
                "values (?,?,?,?,?,?,?,   ?,?,?)";

        Object[] strArg = new Object[10];
        strArg[0] = premItems.Id;
        strArg[1] = mAppcts.TenantId;
        strArg[2] = mAppcts.BranchId;
        strArg[3] = premItems.PremiumId;
        strArg[4] = premItems.TableOrAreaId;
        strArg[5] = premItems.RangeType;
        strArg[6] = premItems.PremiumType;
        strArg[7] = premItems.PremiumValue;
        strArg[8] = premItems.PremiumName;
        strArg[9] = premItems.ItemId;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, strArg);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            throw new Exception();
        } finally {
            close();
        }
    }


    /**
     * 根据区域ID或者餐台Id查询加价id
     *
     * @throws Exception
     */
    public synchronized static PremiumItems getPremiumItemsById(long Id) throws Exception {
        // Returns the first surcharge row of the tenant whose TableOrAreaId equals Id, the one
        // column holding either a table id or an area id; with no match the default PremiumItems
        // is returned, and errors are only logged.
        PremiumItems pre = new PremiumItems();
        String sql = "select * from PremiumItems where TenantId = ? and TableOrAreaId = ?";
        String[] para = new String[2];
        para[0] = String.valueOf(mAppcts.TenantId);
        para[1] = String.valueOf(Id);

        Cursor c = null;
        try {
            open();
            myBeginTransaction();
            c = mDb.rawQuery(sql, para);
            if (c.moveToNext()) {
                getPremiumItems(pre, c);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (c != null)
                c.close();
            close();
        }

        return pre;
    }

    /**
     * 加价取值
     *
     * @param pre
     * @param cursor
     */
    private static void getPremiumItems(PremiumItems pre, Cursor cursor) {
        // TenantId and BranchId come from the application, not from the row.
        pre.Id = cursor.getInt(cursor.getColumnIndex("Id"));
        pre.TenantId = mAppcts.TenantId;
        pre.BranchId = mAppcts.BranchId;
        pre.PremiumId = cursor.getLong(cursor.getColumnIndex("PremiumId"));
        pre.TableOrAreaId = cursor.getLong(cursor.getColumnIndex("TableOrAreaId"));
        pre.RangeType = cursor.getInt(cursor.getColumnIndex("RangeType"));
        pre.PremiumType = cursor.getInt(cursor.getColumnIndex("PremiumType"));
        pre.PremiumValue = cursor.getDouble(cursor.getColumnIndex("PremiumValue"));
        pre.PremiumName = cursor.getString(cursor.getColumnIndex("PremiumName"));
        pre.ItemId = cursor.getLong(cursor.getColumnIndex("ItemId"));
    }

    /**
     * 有无商品
     */
    public synchronized static boolean hasItemInfo() {
        // Decides from Categories: true when the tenant has at least one category row, false when
        // it has none or the query fails.
        boolean result = false;
        Cursor cursor = null;
        try {
            open();
            myBeginTransaction();
            String sql = "select count(1) as cnt from Categories where TenantId=?";
            cursor = mDb.rawQuery(sql, new String[]{String.valueOf(mAppcts.TenantId)});
            if (cursor.moveToNext()) {
                int t = cursor.getInt(0);
                result = t != 0;
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return result;
    }

    /**
     * Appends a search term to records without checking for duplicates; hasData can be asked
     * first. Errors are only logged.
     */
    public synchronized static void addRecordData(String record) {
        try {
            String sql = "insert into records(name) values(?)";
            String strArg[] = {record};
            open();
            myBeginTransaction();
            mDb.execSQL(sql, strArg);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Returns the most recent record containing record as a substring, or "" when none matches; %
     * and _ in the input act as LIKE wildcards because they are not escaped.
     */
    public synchronized static String queryRecordData(String record) {
        Cursor cursor = null;
        String name = "";
        try {
            open();
            myBeginTransaction();

            String sql = "select id as _id,name from records where name like ? order by id desc ";
            cursor = mDb.rawQuery(sql, new String[]{"%" + record + "%"});
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                break;
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return name;
    }

    /**
     * True when a record equals tempName exactly; false when none does or the query fails.
     */
    public synchronized static boolean hasData(String tempName) {
        Cursor cursor = null;
        boolean check = false;
        try {
            open();
            myBeginTransaction();

            String sql = "select id as _id,name from records where name =?";
            cursor = mDb.rawQuery(sql, new String[]{tempName});
            while (cursor.moveToNext()) {
                check = true;
                break;
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return check;
    }

    /**
     * Clears the whole records table; errors are only logged.
     */
    public synchronized static void deleteRecordData() {
        try {
            open();
            myBeginTransaction();

            String sql = "delete from records";
            mDb.execSQL(sql);

            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    /**
     * Returns up to 20 records, newest first by Id; "limit 0,20" means offset 0 and count 20.
     */
    public synchronized static ArrayList<String> getRecentSearches() {

        Cursor cursor = null;
        ArrayList<String> recordsList = new ArrayList<>();
        try {
            open();
            myBeginTransaction();

            String sql = "select * from records order By Id desc limit 0,20";
            cursor = mDb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String record = cursor.getString(cursor.getColumnIndex("name"));
                recordsList.add(record);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return recordsList;
    }

    //获取本地库的商品信息
    public static synchronized void queryItemByString(String str, ArrayList<ItemDisplay> array, EnumSheetType sheetType) throws Exception {
        // Delegates to queryItems, whose match on code or name spans all tenants.
        queryItems(str, array, sheetType);
    }

	// 数据库更新辅助
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * The name and version are literals equal to DATABASE_NAME and DATABASE_VERSION;
		 * SQLiteOpenHelper runs onCreate for a new file and onUpgrade when the file's version is
		 * lower than 4.
		 */
		DatabaseHelper(Context context) {
			super(context, "cloudRpos.db", null, 4);
		}

		// 数据库第一次被创建的时候执行：创建表
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a new file; createTable's existence checks also let it run on an
			// existing one.
			createTable(db);
		}

		// 版本更新时候执行的动作：删除旧表后重建
		// 参数1 实例化SQLiteOpenHelper传入getWritableDatabase()的SQLiteDatabase对象
		// 参数2 表示旧版本号
		// 参数3 表示新版本号
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every dropped table loses its rows; SysParams, records and NotNetBill are not
			// dropped, keep their contents across a version change and are skipped by createTable
			// because they still exist. The same tables are dropped whatever the old version was.
			db.execSQL("DROP TABLE IF EXISTS BillInfo");

			db.execSQL("DROP TABLE IF EXISTS Categories");
			db.execSQL("DROP TABLE IF EXISTS Items"); // 商品表
			db.execSQL("DROP TABLE IF EXISTS Payments"); // 支付对象表

			db.execSQL("DROP TABLE IF EXISTS MemberCategories"); // 会员分类表
			db.execSQL("DROP TABLE IF EXISTS MemberInfo"); // 会员信息

			db.execSQL("DROP TABLE IF EXISTS SaleFlows"); // 销售流水表
			db.execSQL("DROP TABLE IF EXISTS PayFlows"); // 支付流水表

			db.execSQL("DROP TABLE IF EXISTS Flavors"); // 口味表

			db.execSQL("DROP TABLE IF EXISTS Operators"); // 操作员信息

			db.execSQL("DROP TABLE IF EXISTS ItemDetail"); // 捆绑商品明细

			db.execSQL("DROP TABLE IF EXISTS OperatorLog");

			db.execSQL("DROP TABLE IF EXISTS ItemSpec"); // 多规格商品表

			db.execSQL("DROP TABLE IF EXISTS PromotionItems"); // 特价商品信息

			db.execSQL("DROP TABLE IF EXISTS Tables"); // 桌台
			db.execSQL("DROP TABLE IF EXISTS BackUpTables"); // 桌台
			db.execSQL("DROP TABLE IF EXISTS TableAreas"); // 桌台区域

			db.execSQL("DROP TABLE IF EXISTS IngredientCategories"); // 商品配料分类
			db.execSQL("DROP TABLE IF EXISTS Ingredients"); // 商品配料

			db.execSQL("DROP TABLE IF EXISTS PremiumItems");

			// Recreation goes through onCreate, so the new schema is exactly what createTable
			// builds.
			onCreate(db);
		}

		/**
		 * 创建数据库表（已存在的表跳过）
		 */
		private void createTable(SQLiteDatabase db) {
			// Each table is created only when tableExists reports it missing, so on an existing
			// file this adds missing tables but never changes the columns of existing ones; a new
			// column therefore needs a version change so onUpgrade rebuilds the table.
			StringBuilder sqlScript;
			Log.v("DbSQLite", "SQLiteDatabase onCreate");

			// 操作员日志表
			if (!tableExists(db, "OperatorLog")) {

				// OperatorLog keeps OperDate as datetime text, which deletePosOperLogMonthAgo
				// compares through SQLite's datetime function.
				sqlScript = new StringBuilder().append("Create table ")
						.append("OperatorLog").append("(").append("Id ")
						.append("INTEGER  primary key autoincrement").append(",")
						.append("BillNo ").append("varchar(20)").append(",")
						.append("ItemCode ").append("varchar(24)").append(",")
						.append("CashierNo ").append("varchar(30)").append(",")
						.append("PosID ").append("varchar(30)").append(",")
						.append("OperType ").append("varchar(30)").append(",")
						.append("Money ").append("decimal(15,2)").append(",")
						.append("MemberCode ").append("varchar(30)").append(",")
						.append("Price ").append("decimal(15,2)").append(",")
						.append("Memo ").append("varchar(100)").append(",")
						.append("AwardGranter ").append("varchar(30)").append(",")
						.append("OperDate ").append("datetime ").append(")");
				db.execSQL(sqlScript.toString());
			}

			// 操作员表
			if (!tableExists(db, "Operators")) {

				// (TenantId, BranchId, Code) is made unique by the index below, so one code maps
				// to one operator per branch.
				String createSQL = "create table Operators ("
						+ "Id\t\t\tbigint\t\tnot null,"
						+ "TenantId\tbigint\t\tnot null,"
						+ "BranchId\tbigint\t\tnot null,"
						+ "Code\t\tvarchar(30)\t\tnot null,"
						+ "Pwd\t\tvarchar(32)\t\tnot null,"
						+ "Name\t\tnvarchar(32)\tnot null,"
						+ "EmployeeId\tbigint\t\tnot null,"
						+ "Status\tvarchar(1)\t\tnot null,"
						+ "IsCashier\tvarchar(1)\t\tnot null,"
						+ "PosGrant\tinteger\t\tnot null,"
						+ "DiscountLimit\tinteger\t\tnot null,"
						+ "DiscountAmount\tdecimal(15,2)\t\tnot null,"
						+ "constraint PK_Operators primary key (Id)"
						+ " )";
				db.execSQL(createSQL);

				createSQL = "create unique index Index_Operators on Operators "
						+ "(TenantId ASC,BranchId ASC,Code ASC)";
				db.execSQL(createSQL);
			}

			// 参数表
			if (!tableExists(db, "SysParams")) {

				// The composite primary key is what limits GetSysParam and SetSysParam to at most
				// one row per tenant and key.
				db.execSQL(
						"create table SysParams (" + "TenantId\tbigint\t\tnot null,"
								+ "KeyId\tvarchar(30)\tnot null, "
								+ "KeyValue\tvarchar(128), "
								+ "primary key (TenantId, KeyId))");

			}

			// 捆绑商品明细表
			if (!tableExists(db, "ItemDetail")) {

				// The key (Id, TenantId) allows the same Id under different tenants.
				db.execSQL(
						"create table ItemDetail (" + "Id  bigint not null,"
								+ "TenantId\tbigint\tnot null,"
								+ "ItemId\tbigint\tnot null, "
								+ "DetailItemId\tbigint not null, "
								+ "Qty\tdecimal(15,2)\tnot null," + "constraint PK_ITEMDETAIL primary key (Id,TenantId)"
								+ ")");
			}

			// 商品分类表
			if (!tableExists(db, "Categories")) {
				Log.v("CreateTable", "Categories");

				// Id alone is the primary key, so category ids must be unique across tenants; the
				// extra unique index on (TenantId, Id) adds no further restriction.
				String createSQL = "create table Categories ("
						+ "Id\t\t\tbigint\t\tnot null,"
						+ "SortNo\t bigint\t\tnot null,"
						+ "TenantId\tbigint\t\tnot null,"
						+ "Name\t\tnvarchar(32)\tnull,"
						+ "Type\t\tint\tnot null,"
						+ "constraint PK_Categories primary key (Id)" + " )";

				db.execSQL(createSQL);

				createSQL = "create unique index Index_Categories on Categories "
						+ "(TenantId ASC,Id ASC)";
				db.execSQL(createSQL);
			}

			// 口味主表
			if (!tableExists(db, "Flavors")) {
				Log.v("CreateTable", "Flavors");
				String createSQL = "create table Flavors ("
						+ "Id\t\t\tbigint\t\tnot null,"
						+ "TenantId\tbigint\t\tnot null,"
						+ "Name\t\tvarchar(32)\tnull,"
						+ "Price\tdecimal(15,2)\tnull,"
						+ "constraint PK_Flavors primary key (Id)" + " )";

				db.execSQL(createSQL);

			}

			// 商品信息表
			if (!tableExists(db, "Items")) {
				Log.v("CreateTable", "Items");

				// Code must be unique per tenant through Index_ItemCode; Mnemonic, PrintNo and
				// Status are not null, so every insert must supply them.
				String createSQL = "create table Items ("
						+ "Id                   bigint         not null,"
						+ "TenantId             bigint         not null,"
						+ "Code                 varchar(24)    not null,"
						+ "Mnemonic            varchar(24)     not null,"
						+ "Name                 nvarchar(64)   not null,"
						+ "CategoryId           bigint         not null,"
						+ "SalePrice            decimal(15,2)  not null,"
						+ "ItemType             smallint\t   not null,"// 商品类别
						+ "Pic                  varchar(128)         ,"
						+ "Description          nvarchar(256)     null,"// 商品描述
						+ "isDiscounted         nvarchar(64)     null,"// 商品是否参与打折
						+ "PrintNo              varchar(24)     not null,"
						+ "SortNo\t\t\t\tbigint\t\t\tnull,"
						+ "LabelPrintOpened     char(1),"
						+ "Weighted             char(1)         null,"// 是否是称重商品
						+ "Status               smallint        not null,"// 状态
						+ "constraint PK_ITEMS primary key (Id)" + " )";

				db.execSQL(createSQL);

				createSQL = "create unique index Index_ItemCode on Items (TenantId ASC,Code ASC)";
				db.execSQL(createSQL);

				createSQL = "create index Index_Category on Items (TenantId ASC,CategoryId ASC)";
				db.execSQL(createSQL);

				createSQL = "create index Index_Name on Items (TenantId ASC,Name ASC)";
				db.execSQL(createSQL);
			}

			// 支付对象表
			if (!tableExists(db, "Payments")) {
				Log.v("CreateTable", "Payments");

				// Payments is keyed by Id only and Index_Payments on (TenantId, Code) is not
				// unique, so a code may repeat, and queryPaymentByCode then returns the last
				// match.
				String createSQL = "create table Payments ("
						+ "Id         bigint\t\t\tnot null,"
						+ "TenantId   bigint\t\t\tnot null,"
						+ "Code       varchar(24)\t\tnot null,"
						+ "Name       nvarchar(20)\tnot null,"
						+ "CurrencyId\tbigint\t\t\tnot null,"
						+ "CurrencyCode varchar(3)\tnot null,"
						+ "CurrencyName nvarchar(15)\tnot null,"
						+ "CurrencyRate decimal(8,4)\tnot null,"
						+ "PaymentType varchar(3)\tnot null,"
						+ "SortNo int  default(0), "
						+ "IsRechargeUsed varchar(4) null, "
						+"constraint PK_Payments primary key (Id))";
				db.execSQL(createSQL);

				createSQL = "create index Index_Payments on Payments (TenantId ASC,Code ASC)";
				db.execSQL(createSQL);
			}

			// 会员分类表
			if (!tableExists(db, "MemberCategories")) {
				Log.v("CreateTable", "MemberCategories");

				String createSQL = "create table MemberCategories ("
						+ "Id         bigint\t\t\tnot null,"
						+ "TenantId   bigint\t\t\tnot null,"
						+ "Code       varchar(24)\t\tnot null,"
						+ "Name       nvarchar(20)\tnot null,"
						+ "Scheme\t\tchar(1)\t\t\tnot null,"
						+ "DiscountRate\tsmallint\tnull,"
						+ "IsCountScore\tchar(1)\t\tnull," + "constraint PK_MemberCategories primary key (Id))";

				db.execSQL(createSQL);

				createSQL = "create index Index_TenantId on MemberCategories (TenantId ASC,Code ASC)";
				db.execSQL(createSQL);
			}

			// 单据信息表
			if (!tableExists(db, "BillInfo")) {
				Log.v("CreateTable", "BillInfo");

				// Id autoincrements, so a header that is deleted and reinserted gets a new Id;
				// BillType, declared varchar(2), has text affinity and keeps the bound ordinal as
				// text. HasPwd is the only not-null member column, and every writer binds "true"
				// or "false" to it.
				String createSQL = "create table BillInfo ("
						+ "Id\t\t\tinteger \tprimary key autoincrement,"
						+ "TenantId\t\tbigint \t\tnot null,"
						+ "BranchId\t\tbigint \t\tnot null,"
						+ "DataFlag\t\tinteger \tnot null,"
						+ "BillNo\t\tvarchar(40)\t\tnull,"
						+ "SaleWay\t\tinteger\t\tnot null,"
						+ "SaleMoney  decimal(15,2) not null,"
						+ "SourceBillId\tinteger\t\t\tnull,"
						+ "SourceBillNo\tvarchar(20)\t\tnull,"
						+ "OperId\t\tbigint\t\t\tnull,"
						+ "OperCode\t\tnvarchar(10) \tnull,"
						+ "MemberId\t\tbigint \t\t\tnull,"
						+ "MemberCode\tvarchar(32)\t\tnull,"
						+ "MemberCardNo\tvarchar(32)\t    null,"
						+ "MemberName\tnvarchar(20)\tnull,"
						+ "MemberPhone\tvarchar(32)  \tnull,"
						+ "MemberRemainAmt varchar(12)  null,"
						+ "Birthday\t\tvarchar(12)\t\tnull,"
						+ "HasPwd\t\tvarchar(10)\tnot\tnull,"
						+ "AccountScore\tinteger\t\t\tnull,"
						+ "CategoryId\tbigint\t\t\tnull,"
						+ "CategoryCode\tvarchar(2)\t\tnull,"
						+ "CategoryName\tnvarchar(20)\tnull,"
						+ "Scheme\t\tvarchar(1)\t\tnull,"
						+ "DiscountRate\tsmallint\t\tnull,"
						+ "IsCountScore varchar(1)      null,"
						//银行卡
						+ "CardNo   \tvarchar(10)\t\tnull,"
						+ "IsTakeAway   integer         null,"
						+"BillDate \tvarchar(50) \tnull,"
						//备注信息
						+"Memo \t    varchar(50) \tnull,"
						//订单类型
						+ "BillType\t\tvarchar(2)\t\tnull,"
						+"IsPrintKitBill integer    \tnull,"
						//离线状态下是否点过餐
						+"HasReadBill  integer     \tnull,"
						//单据是否保存成功
						+"IsSaving \tvarchar(1)\t\tnull,"
						+ "CustNum\t\tinteger \t\tnull,"
						//是否打印
						+"IsPrintAdvancePayBill \tvarchar(1)\t\tnull)";

				db.execSQL(createSQL);
			}


			// 销售流水表
			if (!tableExists(db, "SaleFlows")) {
				Log.v("CreateTable", "SaleFlows");

				// ItemId and Flag are declared varchar and get text affinity, so numeric ids are
				// stored as text; a bound parameter compared with such a column takes text
				// affinity too, so lookups binding a long or its string form still match.
				String createSQL = "create table SaleFlows (" + "Id\t\t\tinteger\tprimary key autoincrement,"
						+ "TenantId\t\tbigint \tnot null,"
						+ "BranchId\t\tbigint \tnot null,"
						+ "DataFlag\t\tinteger \tnot null,"
						+ "BillNo\t\tvarchar(30)\tnot null,"
						+ "RowNo\t\tinteger \tnot null,"
						+ "ItemId\t\tvarchar(24)\tnot null,"
						+ "Flag\t\tvarchar(24)\t null,"
						+ "ItemCode\t\tvarchar(24)\tnot null,"
						+ "OriginalPrice\tdecimal(15,2)\tnot null,"
						+ "SalePrice\tdecimal(15,2)\tnot null,"
						+ "SaleQty\t\tdecimal(15,2)\tnot null,"
						+ "SaleMoney\tdecimal(15,2)\tnot null,"
						+ "DiscountType\tinteger\t\t\tnot null,"
						+ "DeductType\tvarchar(1)     null,"
						+ "DeductValue\tdecimal(15,2)\tnull,"
						+ "SalesmanId\t\tbigint\t\tnull,"
						+ "SalesmanCode\tvarchar(10)\t\tnull,"
						+ "FlavorsIds\tvarchar(20)\t\tnull,"
						+ "SalesmanAmt\tdecimal(15,2)\tnull,"
						+ "packageType\tvarchar(10)\t\tnull,"
						+ "ItemName\t\tnvarchar(40)\tnull,"
						+ "CategoryId\tbigint\t\t\tnot null,"
						+ "BakDiscountType\tinteger\t\tnull,"
						+ "BakSalePrice\tdecimal(15,2)\tnull,"
						+ "BakSaleMoney decimal(15,2)\tnull," + "BakDiscountType2\tinteger\t\tnull,"
						+ "BakSalePrice2\tdecimal(15,2)\tnull," + "Pic\t varchar(100) \tnull,"
						+ "Time\t    varchar(100) \tnull," + "BakFlavorAddAmount decimal(15,2)\tnull,"
						+ "FlavorAddAmount decimal(15,2)\tnull," +
						"BakSaleMoney2 decimal(15,2)\tnull,"
						+ "printNo varchar(2) null," + "isPrint varchar(2) null," + "isPrintKitBill varchar(2)\tnull,"
						+ "isDiscounted varchar(2) null," + "isLabelPrint varchar(2) null,"
						+ "isEstimateCleared varchar(2) null," + "packageItemId \tbigint \t\tnull,"
						+ "PackageSaleFlowId bigint\t\tnull,"
						+ "ItemSpecName\tvarchar(10)\t\tnull,"
						+ "Weighted     char(1)         null,"
						+ "SaleFlowIngredient nvarchar(256) null,"
						+"IngredientAmount decimal(16,2),"
						+"BakIngredientAmount decimal(16,2),"
						+"FlavorTemp nvarchar(256) null"+ " )";


				db.execSQL(createSQL);
			}

			// 支付流水表
			if (!tableExists(db, "PayFlows")) {
				Log.v("CreateTable", "PayFlows");

				// SQLite does not enforce declared lengths such as varchar(3), so longer payment
				// or currency codes are stored intact.
				String createSQL = "create table PayFlows (" + "Id\t\t\tinteger \tprimary key autoincrement,"
						+ "TenantId\t\tbigint \tnot null,"
						+ "BranchId\t\tbigint \tnot null,"
						+ "RowNo\t\tinteger \tnot null,"
						+ "PayFlag\t\tint\t\t\tnot null,"
						+ "PaymentId\tbigint\t\tnot null,"
						+ "PaymentCode\tvarchar(3)\t\tnull,"
						+ "PaymentName\tnvarchar(20)\tnull,"
						+ "CurrencyId\tbigint\t\tnot null,"
						+ "CurrencyCode\tvarchar(3)\t\tnull,"
						+ "CurrencyName\tnvarchar(15)\tnull,"
						+ "CurrencyRate\tdecimal(8,4)\tnull,"
						+ "PayAmt\t\tdecimal(15,2)\tnull,"
						+ "PayCardNo\tvarchar(24)\t\tnull,"
						+ "ChgAmount\tdecimal(15,2)\tnull,"
						+"BillNo \t\tvarchar(30) \tnull,"
						+"DataFlag\t\tint \t\t\tnull"
						+ " ) ";

				db.execSQL(createSQL);
			}

			// 商品规格表
			if (!tableExists(db, "ItemSpec")) {
				Log.v("CreateTable", "ItemSpec");

				// Price is not null, so every spec needs a price; Id autoincrements when no id is
				// supplied.
				String createSQL = "create table ItemSpec ("
						+ "Id\t\t\tinteger primary key autoincrement,"
						+ "TenantId     bigint  NOT NULL,"
						+ "BranchId     bigint  NOT NULL," + "ItemId\t\tbigint \tNOT NULL,"
						+ "SpecId\t\tbigint \tNOT NULL,"
						+ "SpecName     nvarchar(64)    NULL,"
						+ "Price\t\tdecimal(16,2)\tNOT NULL" + ")";

				db.execSQL(createSQL);
			}

			// 商品特价表
			if (!tableExists(db, "PromotionItems")) {
				Log.v("CreateTable", "PromotionItems");

				String createSQL = "create table PromotionItems ("
						+ "Id bigint NOT NULL,"
						+ "TenantId bigint NOT NULL,"
						+ "BranchId bigint NOT NULL,"
						+ "ItemCode bigint NOT NULL,"
						+ "SheetNo varchar(16) NULL,"
						+ "ModeType smallint NOT NULL,"
						+ "MemberCategoryId bigint NULL,"
						+ "BeginDate datetime NULL,"
						+ "EndDate datetime NULL,"
						+ "BeginTime smallint NULL,"
						+ "EndTime smallint NULL,"
						+ "Week tinyint NULL,"
						+ "ItemId bigint NOT NULL,"
						+ "ItemName nvarchar(64) not null,"
						+ "OriginalPrice money NULL,"
						+ "SpecialPrice money NULL,"
						+ "Discount smallint NULL,"
						+ "CategoryId bigint NULL,"
						+ "ScopeType tinyint NULL,"
						+ "constraint PK_PROMOTIONITEMS primary key (Id)" + " )";

				db.execSQL(createSQL);
			}

			// 创建桌台明细表
			if (!tableExists(db, "Tables")) {
				Log.v("CreateTable", "Tables");

				// AreaId is varchar, so area ids are stored as text, while MainTableId's declared
				// type "long" matches none of SQLite's affinity keywords and gets numeric
				// affinity.
				String createSQL = "create table Tables (" + "Id\t\t\tbigint  NOT NULL,"
						+ "TenantId\t\tbigint \tNOT NULL,"
						+ "BranchId\t\tbigint \tNOT NULL," + "Name\t\t    varchar(50)\tnull,"
						+ "AreaId       varchar(20) null," + "Seats\t\tint      \tnull,"
						// 桌台人数
						+ "CurrentSeats\tint      \tnull,"
						// 开台日期
						+ "OpenDate     varchar(20) null,"
						// 状态
						+ "Status       smallint NOT NULL,"
						// 是否被占用
						+ "UseStatus    smallint not null,"
						// 主表id
						+ "MainTableId  long         null,"
						+ "Memo         nvarchar(50)," + "constraint   PK_PROMOTIONITEMS primary key (Id, TenantId)" + ")";

				db.execSQL(createSQL);
			}

			// 创建桌台备份表
			if (!tableExists(db, "BackUpTables")) {
				Log.v("CreateTable", "BackUpTables");

				// Same layout and key as Tables.
				String createSQL = "create table BackUpTables (" + "Id\t\t\tbigint  NOT NULL,"
						+ "TenantId\t\tbigint \tNOT NULL,"
						+ "BranchId\t\tbigint \tNOT NULL," + "Name\t\t    varchar(50)\tnull,"
						+ "AreaId       varchar(20) null," + "Seats\t\tint      \tnull,"
						// 桌台人数
						+ "CurrentSeats\tint      \tnull,"
						// 开台日期
						+ "OpenDate     varchar(20) null,"
						// 状态
						+ "Status       smallint NOT NULL,"
						// 是否被占用
						+ "UseStatus    smallint not null,"
						// 主表id
						+ "MainTableId  long         null,"
						+ "Memo         nvarchar(50)," + "constraint   PK_PROMOTIONITEMS primary key (Id, TenantId)" + ")";

				db.execSQL(createSQL);
			}

			// 桌台区域表
			if (!tableExists(db, "TableAreas")) {
				Log.v("CreateTable", "TableAreas");

				String createSQL = "create table TableAreas (" + "Id\t\t\tbigint  NOT NULL,"
						+ "TenantId\t\tbigint \tNOT NULL,"
						+ "BranchId\t\tbigint \tNOT NULL," + "Name\t\t    varchar(50)\tnull,"
						+ "constraint PK_TableAreas primary key (Id)" + ")";

				db.execSQL(createSQL);
			}

			// 创建记录表
			if (!tableExists(db, "records")) {
				Log.v("CreateTable", "records");

				// records holds search terms in insertion order; the autoincrement Id gives their
				// recency.
				String createSQL = "create table records(" + "Id       integer primary key autoincrement,"
						+ "name     varchar(50))";

				db.execSQL(createSQL);
			}

			// 会员信息表
			if (!tableExists(db, "MemberInfo")) {
				Log.v("CreateTable", "MemberInfo");

				// MemberInfo keeps the member's category flattened into the category columns
				// rather than in a separate table.
				String createSQL = "create table MemberInfo (" + "Id           bigint    NOT NULL,"
						+ "TenantId\t\tbigint \t  NOT NULL,"
						+ "BranchId\t\tbigint \t  NOT NULL,"
						+ "backId       bigint        null,"
						+ "Code         varchar(20)   null,"
						+ "Name         varchar(20)   null,"
						+ "Sex          varchar(5)    null,"
						+ "Birthday     varchar(20)   null,"

						+ "Phone        varchar(20)   null,"
						+ "Email        varchar(20)   null,"
						+ "AccountScore int           null,"

						+ "RemainScore  int           null,"
						+ "Status       varchar(5)    null,"
						+ "DiscountRate smallint      null,"

						+ "RemainAmt    varchar(20)   null,"
						+ "isSaving     varchar(5)    null,"
						+ "hasPwd       varchar(20)   null,"

						+ "categoryId   bigint        null,"
						+ "categoryName varchar(20)   null,"
						+ "categoryScheme varchar(5)  null,"

						+ "categoryDiscountRate smallint null,"
						+ "categoryIsCountScore varchar(5) null,"
						+ "constraint PK_MemberInfo primary key (Id)"
						+ ")";

				db.execSQL(createSQL);
			}


			// 配菜分类表
			if (!tableExists(db, "IngredientCategories")) {
				Log.v("CreateTable", "IngredientCategories");

				String createSQL = "create table IngredientCategories ("
						+ "Id        bigint      NOT NULL primary key,"
						+ "TenantId  bigint      NOT NULL,"
						+ "BranchId  bigint      NOT NULL,"
						+ "Name      varchar(60) null"
						+ ")";

				db.execSQL(createSQL);
			}

			// 配菜表
			if (!tableExists(db, "Ingredients")) {
				Log.v("CreateTable", "Ingredients");

				String createSQL = "create table Ingredients ("
						+ "Id         bigint        not null primary key,"
						+ "TenantId   bigint        not null,"
						+ "BranchId   bigint        not null,"
						+ "Name       nvarchar(60)  null,"
						+ "Price      decimal(16,2) null,"
						+ "CategoryId bigint        not null,"
						+ "SortNo     int           null"
						+ ")";

				db.execSQL(createSQL);
			}

			// 对单加收品项表PremiumItems
			if (!tableExists(db, "PremiumItems")) {

				Log.v("CreateTable", "PremiumItems");

				// Id autoincrements but addPremiumItems supplies it; TableOrAreaId holds a table
				// or area id for getPremiumItemsById.
				String sql = "create table PremiumItems ("
						+ "Id integer primary key autoincrement,"
						+ "TenantId      bigint     not null,"
						+ "BranchId      bigint     not null,"
						+ "PremiumId     bigint     not null,"
						+ "TableOrAreaId bigint     not null,"
						+ "RangeType     int        not null,"
						+ "PremiumType   int        not null,"
						+ "PremiumValue  decimal(16,2)  null,"
						+ "PremiumName   nvarchar(64)   null,"
						+ "ItemId        bigint     not null"
						+ ")";

				db.execSQL(sql);
			}

			//离线未传账单信息
			if (!tableExists(db, "NotNetBill")) {

				Log.v("CreateTable", "NotNetBill");

				// Read here only by queryNotNetWrongMostNo, through BillNo and its last four
				// characters.
				String sql = "create table NotNetBill ("
							+"Id\t\t\tinteger \tprimary key autoincrement,"
				            + "BillNo\tvarchar(30)\t\tnull,"
							+ "Done\t     varchar(1)\t\tnull,"
							+ "ClientCode\tvarchar(30)\t\tnull,"
							+ "SaleWay\t\ttinyint \t null,"
							+ "SaleMoney\t\tvarchar(30) \t null,"
							+ "HexMemberId\t\tvarchar(30) \t null,"
							+ "SourceHexId\t\tvarchar(30)\t\t null,"
							+ "SourceBillNo\t     varchar(30)\t  null,"
							+ "Date\tvarchar(30)\t\tnull,"
							+ "CardNo\tvarchar(30)\t\tnull,"
							+ "IsTakeAway\ttinyint \tnull"
						+ " )";

				db.execSQL(sql);
			}

			Log.i("DbSQLite", "数据库表构建成功");
		}

		/**
		 * @function 检查现有数据库中某个表是否存在
		 * @param db
		 *            数据库
		 * @param tableName
		 *            表名（不区分大小写）
		 * @return 存在/true
		 */
		private synchronized boolean tableExists(SQLiteDatabase db, String tableName) {
			// Compares the name in lower case, so "Tables" and "tables" count as the same table;
			// one sqlite_master row of type 'table' is enough.
			boolean returnBool = false;
			String strSql = "select [sql] from sqlite_master where [type] = 'table' and lower(name) = ? ";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(strSql, new String[] { tableName.toLowerCase() });
				if (cursor.moveToNext()) {
					returnBool = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return returnBool;
		}


	}

	/////////////////////////////////////////////////////////////////////
	// 实体数据库操作封装

	private static void queryItems(String queryStr, ArrayList<ItemDisplay> items, EnumSheetType type) throws Exception {
		// Searches every product whose code or name contains queryStr, across all tenants; % and _
		// in queryStr act as wildcards. Duplicate entries are skipped through ItemDisplay's
		// equals, and errors are only logged.
		Log.i("DbSQLite", "------------------queryItems-------------------");
		ItemDisplay hasSearchItemDisplay;
		items.clear();
		Cursor cur = null;

		try {
			String sql = "select * from Items " + "where code like ? " + "or name like ?";
			String likeArg = "%" + queryStr + "%";

			open();
			myBeginTransaction();
			cur = mDb.rawQuery(sql, new String[] { likeArg, likeArg });
			while (cur.moveToNext()) {

				Log.i("hasSearchItem>>>>>>>>", cur.getString(cur.getColumnIndex("Name")));
				hasSearchItemDisplay = new ItemDisplay();
				hasSearchItemDisplay.ItemId = cur.getLong(cur.getColumnIndex("Id"));
				hasSearchItemDisplay.ItemCode = cur.getString(cur.getColumnIndex("Code"));
				hasSearchItemDisplay.ItemName = cur.getString(cur.getColumnIndex("Name"));
				hasSearchItemDisplay.SalePrice = cur.getDouble(cur.getColumnIndex("SalePrice"));
				hasSearchItemDisplay.pic = cur.getString(cur.getColumnIndex("Pic"));
				hasSearchItemDisplay.printNo = cur.getString(cur.getColumnIndex("PrintNo"));

				if (!items.contains(hasSearchItemDisplay)) {
					items.add(hasSearchItemDisplay);
				}
			}

			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * Deletes operator-log rows whose OperDate lies 30 days or more before now; SQLite's 'now' is
	 * UTC, and an OperDate that datetime() cannot parse yields NULL, so that row is kept.
	 */
	public static synchronized void deletePosOperLogMonthAgo() {
		StringBuilder sqlScript = new StringBuilder();
		sqlScript.append("DELETE FROM OperatorLog").append(" WHERE ")
				.append(" datetime(OperDate) <= datetime('now','-30 day')");

		try {
			open();
			myBeginTransaction();
			mDb.execSQL(sqlScript.toString());
			myCommitTransaction();

		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally {
			close();
		}
	}

	// 查询离线账单中包含该单号、末四位序号最大的单号，结果追加到StringBuffer
	public static synchronized void queryNotNetWrongMostNo(String currentBillNo,StringBuffer StringBuffer) throws Exception {
		// Appends to StringBuffer the BillNo of the offline bill that contains currentBillNo and
		// has the greatest last four characters; nothing is appended when none match, and errors
		// are only logged.
		String BillNoModel = "%" + currentBillNo + "%";
		String[] selectionArgs = { BillNoModel };

		Cursor cur = null;
		try {
			open();
			myBeginTransaction();
			// substr(BillNo,-4,4) takes the last four characters and sorts them as text, so
			// numbers ending 0009 and 0012 give the 0012 one first; for fixed-width digits text
			// order equals numeric order.
			cur = mDb.rawQuery("select BillNo from NotNetBill a  where  a.BillNo like ? order by substr(BillNo,-4,4) desc", selectionArgs);

			if (cur.moveToNext()) {
				StringBuffer.append(cur.getString(0));
			}

			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

}
