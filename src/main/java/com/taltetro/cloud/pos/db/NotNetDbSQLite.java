/*
 * Stores bills, their sale lines and their payment lines in a local SQLite file, marks bills with
 * a Done status, and reads them back by bill number, status or time. All state is static: one
 * helper and one connection in shared fields, plus a flag that records whether a transaction is
 * open. Each public operation calls open(), then myBeginTransaction(), runs its SQL, and then
 * either commits or rolls back, and both of those close the connection, so no connection survives
 * between calls. While the flag is set, open() and close() do nothing, which keeps the connection
 * alive for the whole transaction. setContext must run before the first operation, and the nested
 * DatabaseHelper creates any missing tables when the file is opened.
 */
package com.taltetro.cloud.pos.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.NotNetBill;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;

import java.io.File;
import java.util.ArrayList;

public class NotNetDbSQLite {
	/**
	 * File name handed to SQLiteOpenHelper; the corruption branch of open() also uses it to find
	 * the file and its journal through getDatabasePath.
	 */
	public static final String DATABASE_NAME = "notnetcloudRpos.db";
	/**
	 * Only version 1 exists, and onUpgrade just re-runs createTable, which adds missing tables and
	 * never alters existing ones.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Application object set by setContext; it supplies the database path and the TenantId and
	 * BranchId that every insert writes, so it must be set before any call.
	 */
	private static ApplicationExt mAppcts = null;
	private static DatabaseHelper mDbHelper = null;
	/**
	 * Connection shared by all methods; it is null whenever close() has run outside a transaction,
	 * which is the state between operations.
	 */
	private static SQLiteDatabase mDb = null;
	/**
	 * While true, open() and close() are no-ops, so helper calls made inside a transaction reuse
	 * the same connection instead of dropping it.
	 */
	private static boolean isBeginTransaction = false;

	public static void setContext(ApplicationExt cts) {
		mAppcts = cts;
	}

	public static void execSql(String sql) {
		// The statement runs on the shared connection without opening it, so this must be called
		// between open() and close(); otherwise mDb is null.
		mDb.execSQL(sql);
	}

	/**
	 * 打开数据库
	 * 
	 * @throws Exception
	 */
	public static void open() throws Exception {

		try {
			// Inside a transaction the current connection is kept, because reopening would abandon
			// the uncommitted work.
			if (!isBeginTransaction) {
				close();
				// A new helper is built on every open, after close() has released the previous
				// one, so each operation starts from a fresh connection.
				mDbHelper = new DatabaseHelper(mAppcts);
				// For a file that does not exist yet, getWritableDatabase triggers
				// DatabaseHelper.onCreate, which creates the three tables.
				mDb = mDbHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			// When the file is corrupt, the database file and its journal are deleted, which loses
			// every stored bill and flow. The exception is rethrown in every case. After a deletion
			// the next successful open builds empty tables through onCreate.
			close();
			if (e instanceof SQLiteDatabaseCorruptException) {
				// The database path and the path with "-journal" appended are derived from the
				// same location; the boolean results of delete() are not checked.
				File filedb = mAppcts.getDatabasePath(DATABASE_NAME);
				String tempPath1 = filedb.getAbsolutePath();
				String tempPath = filedb.getAbsolutePath() + "-journal";
				Log.d("LOG", tempPath1);
				Log.d("LOG", tempPath);
				File fileJournal = new File(tempPath);
				fileJournal.delete();
				File fileDb = new File(tempPath1);
				fileDb.delete();
			}
			Log.e("LOG", "打开数据库失败:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * 建表
	 */
	public static void createTable() {
		// Uses the shared helper and connection directly, so open() must have run first, or
		// mDbHelper is null.
		mDbHelper.createTable(mDb);
	}

	/**
	 * 关闭数据库
	 */
	public static void close() {
		// Inside a transaction nothing is closed; commit and rollback clear the flag first so that
		// their own close() call really closes.
		if (!isBeginTransaction) {
			try {
				if (mDb != null) {
					mDb.close();
				}
				if (mDbHelper != null) {
					mDbHelper.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The fields are cleared even when a close call throws, so the next open() always
				// builds a new helper.
				mDbHelper = null;
				mDb = null;
			}

		}
	}

	/**
	 * 开始事务
	 * 
	 * @throws Exception
	 */
	public static void myBeginTransaction() throws Exception {
		// In the normal sequence the caller has just run open(), so this only opens when no helper
		// exists yet.
		if (mDbHelper == null) {
			open();
		}
		mDb.beginTransaction();
		// The flag is set only after beginTransaction succeeds, so a failure there leaves open()
		// and close() working normally.
		isBeginTransaction = true;
	}

	/**
	 * 提交事务
	 */
	public static void myCommitTransaction() {
		// The flag is cleared before anything else, which lets the close() at the end of this
		// method release the connection.
		isBeginTransaction = false;
		// endTransaction commits only because setTransactionSuccessful was called first; without
		// it the same call rolls back.
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		close();
	}

	/**
	 * 回滚事务
	 */
	public static void myRollbackTransaction() {
		// Ending without setTransactionSuccessful discards the transaction's changes; the null
		// check covers a failure in open(), which leaves mDb null.
		isBeginTransaction = false;
		if (mDb != null) {
			mDb.endTransaction();
		}
		close();
	}

	/**
	 * 删除支付流水数据
	 * 
	 * @param num
	 *            账单号
	 * @throws Exception
	 */
	public static void deleteNotNetPayFlow(String num) throws Exception {
		// Deletes every payment line whose Num equals num; no matching rows is not an error.
		Object[] bindArgs = new Object[] { num };
		try {
			open();
			myBeginTransaction();
			mDb.execSQL("delete from NotNetPayFlows where Num= ?", bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are logged and rolled back but not rethrown, so the caller is not told that
			// the delete failed.
			myRollbackTransaction();
		} finally {
			close();
		}
	}

	/**
	 * 保存支付流水数据
	 * 
	 * @param model
	 *            支付流水
	 * @throws Exception
	 */
	public static void addNotNetPayFlow(PayFlow model) throws Exception {

		// Values are bound in the same order as the 17 listed columns; tenant and branch come from
		// the application object rather than the model, and the table's Done column is not
		// written.
		Object[] bindArgs = new Object[] { model.num, mAppcts.TenantId,
				mAppcts.BranchId, model.RowNo, model.PayFlag, model.PaymentId,
				model.PaymentCode, model.PaymentName, model.CurrencyId,
				model.CurrencyCode, model.CurrencyName, model.CurrencyRate,
				model.PayAmt, model.PayCardNo, model.ChgAmount, model.time,
				model.saleWay };

		try {
			// open() releases any leftover connection and opens a fresh one, and
			// myBeginTransaction then starts the transaction on it.
			open();
			myBeginTransaction();
			mDb.execSQL(
					"insert into NotNetPayFlows(Num,TenantId,BranchId,RowNo,PayFlag,PaymentId,PaymentCode,PaymentName,CurrencyId,CurrencyCode,CurrencyName,CurrencyRate,PayAmt,PayCardNo,ChgAmount,Time,SaleWay) values (?,?,?,?,?, ?,?,?,  ?,?,?,?,  ?,?,?,?,?)",
					bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			// Unlike the delete methods, insert failures are passed to the caller after the
			// rollback.
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * 从数据库读saleflow对象
	 */
	private static void readSaleFlowCursor(Cursor cur, SaleFlow row) {
		// Maps one NotNetSaleFlows row onto a SaleFlow; the cursor must already be positioned on a
		// row and must contain every column named here, because getColumnIndex returns -1 for a
		// missing column and the getter then fails.
		row.Id = cur.getLong(cur.getColumnIndex("Id"));
		row.DataFlag = cur.getInt(cur.getColumnIndex("DataFlag"));
		row.BillNo = cur.getString(cur.getColumnIndex("BillNo"));
		row.RowNo = cur.getInt(cur.getColumnIndex("RowNo"));
		row.ItemId = cur.getLong(cur.getColumnIndex("ItemId"));
		row.ItemCode = cur.getString(cur.getColumnIndex("ItemCode"));
		row.OriginalPrice = cur.getDouble(cur.getColumnIndex("OriginalPrice"));
		// Column and field names differ here: SalePrice, SaleQty and SaleMoney fill Price, Qty and
		// Amount.
		row.Price = cur.getDouble(cur.getColumnIndex("SalePrice"));
		row.Qty = cur.getDouble(cur.getColumnIndex("SaleQty"));
		row.Amount = cur.getDouble(cur.getColumnIndex("SaleMoney"));
		int tempIndex = cur.getInt(cur.getColumnIndex("DiscountType"));
		// The column holds an enum ordinal written by addNotNetSaleFlow, so a stored 2 maps to
		// values()[2]; a number outside the enum's range throws ArrayIndexOutOfBoundsException.
		row.DiscountType = PosEnumDiscountType.values()[tempIndex];
		row.DeductType = cur.getString(cur.getColumnIndex("DeductType"));
		row.DeductValue = cur.getDouble(cur.getColumnIndex("DeductValue"));
		row.SalesmanId = cur.getInt(cur.getColumnIndex("SalesmanId"));
		row.SalesmanCode = cur.getString(cur.getColumnIndex("SalesmanCode"));
		row.SalesmanAmt = cur.getDouble(cur.getColumnIndex("SalesmanAmt"));
		row.ItemName = cur.getString(cur.getColumnIndex("ItemName"));
		row.CategoryId = cur.getInt(cur.getColumnIndex("CategoryId"));
		tempIndex = cur.getInt(cur.getColumnIndex("BakDiscountType"));
		row.BakDiscountType = PosEnumDiscountType.values()[tempIndex];
		row.BakSalePrice = cur.getDouble(cur.getColumnIndex("BakSalePrice"));
		tempIndex = cur.getInt(cur.getColumnIndex("BakDiscountType2"));
		row.BakDiscountType2 = PosEnumDiscountType.values()[tempIndex];
		row.BakSalePrice2 = cur.getDouble(cur.getColumnIndex("BakSalePrice2"));
		row.FlavorsIds = cur.getString(cur.getColumnIndex("FlavorsIds"));
		row.Pic = cur.getString(cur.getColumnIndex("Pic"));
		row.FlavorAddAmount = cur.getDouble(cur
				.getColumnIndex("FlavorAddAmount"));
		// The field BakFlavorAddAmount is read from the column named BakFlavorAddAmount2, matching
		// the column list used by the insert.
		row.BakFlavorAddAmount = cur.getDouble(cur
				.getColumnIndex("BakFlavorAddAmount2"));
		row.BakSaleMoney2 = cur.getDouble(cur.getColumnIndex("BakSaleMoney2"));
		cur.getString(cur.getColumnIndex("packageType"));
		row.packageType = cur.getString(cur.getColumnIndex("packageType"));
		// Flag is declared varchar(24) but read as a long, so it is expected to hold a number.
		row.flag = cur.getLong(cur.getColumnIndex("Flag"));
	}

	/**
	 * 查询支付流水
	 * 
	 * @param payList
	 * @param num
	 * @throws Exception
	 */
	public static void queryNotNetPayFlows(ArrayList<PayFlow> payList,
			String num) throws Exception {
		String[] sArray = { num };
		// The list is emptied before the query, so on failure the caller gets an empty or partly
		// filled list.
		payList.clear();
		Cursor cur = null;
		try {
			open();
			myBeginTransaction();
			cur = mDb
					.rawQuery(
							"select * from NotNetPayFlows where Num = ? ",
							sArray);
			// Every payment line with this Num becomes one PayFlow; Time, SaleWay and Done are not
			// copied into the model here.
			while (cur.moveToNext()) {
				PayFlow model = new PayFlow();
				model.Id = cur.getLong(cur.getColumnIndex("Id"));
				model.RowNo = cur.getInt(cur.getColumnIndex("RowNo"));
				model.PayFlag = cur.getInt(cur.getColumnIndex("PayFlag"));
				model.PaymentId = cur.getLong(cur.getColumnIndex("PaymentId"));
				model.PaymentCode = cur.getString(cur
						.getColumnIndex("PaymentCode"));
				model.PaymentName = cur.getString(cur
						.getColumnIndex("PaymentName"));
				model.CurrencyId = cur.getLong(cur.getColumnIndex("CurrencyId"));
				model.CurrencyCode = cur.getString(cur
						.getColumnIndex("CurrencyCode"));
				model.CurrencyName = cur.getString(cur
						.getColumnIndex("CurrencyName"));
				model.CurrencyRate = cur.getDouble(cur
						.getColumnIndex("CurrencyRate"));
				model.PayAmt = cur.getDouble(cur.getColumnIndex("PayAmt"));
				model.PayCardNo = cur.getString(cur.getColumnIndex("PayCardNo"));
				model.ChgAmount = cur.getDouble(cur.getColumnIndex("ChgAmount"));
				payList.add(model);
			}
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * 添加单据
	 * 
	 * @param model
	 */
	public static void addNotNetBill(NotNetBill model) throws Exception {
		// Eleven values are bound in the same order as the column list, including Date, which the
		// query methods below do not read back.
		Object[] bindArgs = new Object[] { model.billNo, model.Done,
				model.ClientCode, model.SaleWay, model.SaleMoney,
				model.HexMemberId, model.SourceHexId, model.SourceBillNo,
				model.CardNo, model.IsTakeAway, model.Date };
		try {

			open();
			myBeginTransaction();
			mDb.execSQL(
					"insert into NotNetBill(BillNo,Done,ClientCode,"
							+ "SaleWay,SaleMoney,HexMemberId,SourceHexId,SourceBillNo,"
							+ "CardNo,IsTakeAway,Date) "
							+ "values (?,?,?,?,?,?,?,?,?,?,?)", bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally {

			close();
		}
	}

	/**
	 * 删除NotNetBill
	 * 
	 * @param num
	 */
	public static void deleteNotNetBill(String num) throws Exception {
		Object[] bindArgs = new Object[] { num };
		try {

			open();
			myBeginTransaction();
			mDb.execSQL("delete from NotNetBill where BillNo =?", bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// As with the other delete methods, failures are logged and rolled back but not
			// rethrown.
			myRollbackTransaction();
		} finally {

			close();
		}
	}

	/**
	 * 存储sale flow
	 * 
	 * @param item
	 */
	public static void addNotNetSaleFlow(SaleFlow item) throws Exception {
		// ordinal() is called while the array is built, before the try, so each of the three
		// discount type fields must be non-null or a NullPointerException escapes before the
		// database is opened.
		Object[] bindArgs = new Object[] { item.num, mAppcts.TenantId,
				mAppcts.BranchId, item.DataFlag, item.BillNo, item.RowNo,
				item.ItemId, item.ItemCode, item.OriginalPrice, item.Price,
				item.Qty, item.Amount, item.DiscountType.ordinal(),
				item.DeductType, item.DeductValue, item.SalesmanId,
				item.SalesmanCode, item.SalesmanAmt, item.ItemName,
				item.CategoryId, item.BakDiscountType.ordinal(),
				item.BakSalePrice, item.BakDiscountType2.ordinal(),
				item.BakSalePrice2, item.BakSaleMoney, item.BakSaleMoney2,
				item.BakFlavorAddAmount, item.FlavorAddAmount, item.FlavorsIds,
				item.Pic, item.packageType, item.flag };
		try {

			open();
			myBeginTransaction();
			// Writes 32 columns with 32 placeholders; TableNum and Time in NotNetSaleFlows stay
			// null because they are not in this list.
			mDb.execSQL(
					"insert into NotNetSaleFlows(Num,TenantId,BranchId,"
							+ "DataFlag,BillNo,RowNo,ItemId,ItemCode,OriginalPrice,SalePrice,SaleQty,SaleMoney,"
							+ "DiscountType,DeductType,DeductValue,SalesmanId,SalesmanCode,SalesmanAmt,"
							+ "ItemName,CategoryId,BakDiscountType,BakSalePrice,BakDiscountType2,BakSalePrice2,"
							+ "BakSaleMoney,BakSaleMoney2,BakFlavorAddAmount2,FlavorAddAmount,FlavorsIds,Pic,packageType,Flag)"
							+ " values (?,?,?,?,?,  ?,?,?,  ?,?,?,?,"
							+ " ?,?,?,?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?,?)",
					bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally {

			close();
		}
	}

	/**
	 * 删除未上传的sale flow
	 * 
	 * @param num
	 * @throws Exception
	 */
	public static void deleteNotNetSaleFlow(String num) throws Exception {
		Object[] bindArgs = new Object[] { num };
		try {

			open();
			myBeginTransaction();
			mDb.execSQL("delete from NotNetSaleFlows where Num= ?",
					bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are logged and rolled back but not rethrown.
			myRollbackTransaction();
		} finally {

			close();
		}
	}

	/**
	 * 查询NotNetSaleFlow
	 * 
	 * @param list
	 * @param num
	 */
	public static void queryNotNetSaleFlows(ArrayList<SaleFlow> list,
			String num) throws Exception {
		String[] sArray = { num };
		list.clear();
		Cursor cur = null;
		try {
			open();
			myBeginTransaction();

			cur = mDb
					.rawQuery(
							"select * from NotNetSaleFlows where Num = ?  ",
							sArray);
			// Every matching row becomes a new SaleFlow through the shared column mapping.
			while (cur.moveToNext()) {
				SaleFlow row = new SaleFlow();
				readSaleFlowCursor(cur, row);
				list.add(row);
			}
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * 按Num模糊查询NotNetSaleFlow
	 * 
	 * @param list
	 * @param num
	 */
	public static void queryNotNetSaleFlows1(ArrayList<SaleFlow> list,
			String num) throws Exception {
		String[] sArray = { num };
		list.clear();
		Cursor cur = null;
		try {
			open();
			myBeginTransaction();
			// num is used as the LIKE pattern exactly as passed, so the caller supplies any % or _
			// wildcards; without them this matches like equality, apart from SQLite's
			// case-insensitive LIKE for ASCII letters.
			cur = mDb.rawQuery(
					"select * from NotNetSaleFlows flow where flow.Num like ? ",
					sArray);
			while (cur.moveToNext()) {
				SaleFlow row = new SaleFlow();
				readSaleFlowCursor(cur, row);
				list.add(row);
			}
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike queryNotNetSaleFlows, a failure here is swallowed, leaving the list empty or
			// partly filled.
			myRollbackTransaction();
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * 更新单据状态
	 * 
	 * @param status
	 * @param num
	 */
	public static void updataNotNetBill(String status, String num)
			throws Exception {
		// Sets Done to status on every bill whose BillNo equals num; zero matching rows is not an
		// error.
		Object[] bindArgs = new Object[] { status, num };
		try {
			open();
			myBeginTransaction();
			mDb.execSQL("update NotNetBill set Done = ? where BillNo = ?",
					bindArgs);
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// There is no finally block, but both the commit and the rollback close the connection
			// themselves; failures are not rethrown.
			myRollbackTransaction();
		}

	}

	/**
	 * 查询Done为N的第一张NotNetBill，没有则返回null
	 */
	public static NotNetBill queryNotNetBillNo() throws Exception {
		// Only bills whose Done value is exactly "N" are selected.
		String[] sArray = new String[] { "N" };
		NotNetBill model = null;

		Cursor cur = null;
		try {

			open();
			myBeginTransaction();

			cur = mDb.rawQuery(
					"select * from NotNetBill where Done= ? ", sArray);
			// Each early return still passes through the finally block, which commits the read
			// transaction and closes the cursor.
			if (cur.getColumnCount() > 0) {

			} else {
				return model;
			}
			// Only the first row returned is read; without an ORDER BY, SQLite decides which
			// pending bill that is.
			if (cur.moveToFirst()) {

			} else {
				return model;
			}

			model = new NotNetBill();
			model.billNo = cur.getString(cur.getColumnIndex("BillNo"));
			model.Done = cur.getString(cur.getColumnIndex("Done"));
			model.ClientCode = cur.getString(cur.getColumnIndex("ClientCode"));
			model.SaleWay = cur.getInt(cur.getColumnIndex("SaleWay"));
			model.SaleMoney = cur.getString(cur.getColumnIndex("SaleMoney"));
			model.HexMemberId = cur.getString(cur.getColumnIndex("HexMemberId"));
			model.SourceHexId = cur.getString(cur.getColumnIndex("SourceHexId"));
			model.SourceBillNo = cur.getString(cur
					.getColumnIndex("SourceBillNo"));
			model.CardNo = cur.getString(cur.getColumnIndex("CardNo"));
			model.IsTakeAway = cur.getInt(cur.getColumnIndex("IsTakeAway"));

		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			return null;
		} finally {
			// After a rollback mDb is already null, so the commit is skipped; otherwise committing
			// here also closes the connection.
			if (mDb != null) {
				myCommitTransaction();
			}

			if (cur != null) {
				cur.close();
			}

		}
		return model;
	}

	/**
	 * 是否有未联网的单据
	 */
	public static Boolean hasNotNetData() {
		String[] sArray = new String[] { "N" };
		Cursor cur = null;
		try {
			open();
			myBeginTransaction();

			cur = mDb.rawQuery(
					"select BillNo from NotNetBill where Done= ?", sArray);
			// True as soon as one bill with Done "N" exists; the other rows are not read.
			if (cur.moveToNext()) {
				return true;
			}
			return false;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (mDb != null) {
				myCommitTransaction();
			}
			if (cur != null) {
				cur.close();
			}
			close();
		}
		// Reached only after an exception; it returns the transaction flag, which the commit in
		// the finally block has just reset to false whenever mDb was non-null.
		return isBeginTransaction;

	}

	/**
	 * 查询NotNetWrongSaleFlow
	 * 
	 * @param list
	 * @param num
	 */
	public static void queryNotNetWrongSaleFlows(ArrayList<SaleFlow> list,
			String num) throws Exception {
		// Runs the same exact-match query on Num as queryNotNetSaleFlows and fills the list the
		// same way.
		String[] sArray = { num };
		list.clear();
		Cursor cur = null;
		try {

			open();
			myBeginTransaction();

			cur = mDb
					.rawQuery(
							"select * from NotNetSaleFlows where  Num = ?   ",
							sArray);
			while (cur.moveToNext()) {
				SaleFlow row = new SaleFlow();
				readSaleFlowCursor(cur, row);
				list.add(row);
			}
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * 查询未上传账单
	 * 
	 * @param list
	 * @throws Exception
	 */
	public static void queryNotNetWrongVBillNo(ArrayList<NotNetBill> list)
			throws Exception {
		// Collects every bill whose Done value is "W"; the Date column is not copied into the
		// models.
		String[] sArray = { "W" };
		list.clear();
		Cursor cur = null;
		try {
			open();
			myBeginTransaction();

			cur = mDb.rawQuery("SELECT * FROM NotNetBill WHERE Done = ?  ",
					sArray);

			while (cur.moveToNext()) {
				NotNetBill model = new NotNetBill();
				model.billNo = cur.getString(cur.getColumnIndex("BillNo"));
				model.Done = cur.getString(cur.getColumnIndex("Done"));
				model.ClientCode = cur.getString(cur
						.getColumnIndex("ClientCode"));
				model.SaleWay = cur.getInt(cur.getColumnIndex("SaleWay"));
				model.SaleMoney = cur.getString(cur.getColumnIndex("SaleMoney"));
				model.HexMemberId = cur.getString(cur
						.getColumnIndex("HexMemberId"));
				model.SourceHexId = cur.getString(cur
						.getColumnIndex("SourceHexId"));
				model.SourceBillNo = cur.getString(cur
						.getColumnIndex("SourceBillNo"));
				model.CardNo = cur.getString(cur.getColumnIndex("CardNo"));
				model.IsTakeAway = cur.getInt(cur.getColumnIndex("IsTakeAway"));
				list.add(model);
			}
			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
			throw e;
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * 数据库中查询当前最大的流水号
	 * 
	 * @param seach
	 * @param result
	 * @throws Exception
	 */
	public static void queryNotNetWrongMostNo(String seach, StringBuffer result)
			throws Exception {
		// The search text is wrapped in wildcards, so "A01" becomes "%A01%" and matches any BillNo
		// containing it.
		String seearchStr = "%" + seach + "%";
		String[] sArray = { seearchStr };
		Cursor cur = null;

		try {
			open();
			myBeginTransaction();
			cur = mDb
					.rawQuery(
							"select BillNo from NotNetBill a  where  a.BillNo like ? order by substr(BillNo,-4,4) desc",
							sArray);
			if (cur.moveToNext()) {
				// The highest match is appended to result without clearing it first; when nothing
				// matches, result is left unchanged.
				result.append(cur.getString(0));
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
	 * 查询支付流水
	 * 
	 * @param payList
	 * @param begin
	 * @param end
	 * @throws Exception
	 */
	public static void queryNotNetTimePayFlows(ArrayList<PayFlow> payList,
			String begin, String end) throws Exception {
		// Time is stored as varchar, so the inclusive range and the descending sort compare text;
		// begin and end must use the same format as the stored values for this to follow time
		// order.
		String[] sArray = { begin, end };
		payList.clear();
		Cursor cur = null;
		try {
			open();
			myBeginTransaction();
			cur = mDb
					.rawQuery(
							"select * from NotNetPayFlows where Time >= ? and Time <= ?  order by Time desc",
							sArray);
			while (cur.moveToNext()) {
				PayFlow model = new PayFlow();
				// This mapping copies Time and SaleWay but not PayFlag, the reverse of
				// queryNotNetPayFlows.
				model.Id = cur.getLong(cur.getColumnIndex("Id"));
				model.RowNo = cur.getInt(cur.getColumnIndex("RowNo"));
				model.PaymentId = cur.getLong(cur.getColumnIndex("PaymentId"));
				model.PaymentCode = cur.getString(cur
						.getColumnIndex("PaymentCode"));
				model.PaymentName = cur.getString(cur
						.getColumnIndex("PaymentName"));
				model.CurrencyId = cur.getLong(cur.getColumnIndex("CurrencyId"));
				model.CurrencyCode = cur.getString(cur
						.getColumnIndex("CurrencyCode"));
				model.CurrencyName = cur.getString(cur
						.getColumnIndex("CurrencyName"));
				model.CurrencyRate = cur.getDouble(cur
						.getColumnIndex("CurrencyRate"));
				model.PayAmt = cur.getDouble(cur.getColumnIndex("PayAmt"));
				model.PayCardNo = cur.getString(cur.getColumnIndex("PayCardNo"));
				model.ChgAmount = cur.getDouble(cur.getColumnIndex("ChgAmount"));
				model.time = cur.getString(cur.getColumnIndex("Time"));
				model.saleWay = cur.getInt(cur.getColumnIndex("SaleWay"));
				payList.add(model);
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
	 * 数据库建表的具体实现
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Passes null as the cursor factory, so SQLite's default cursors are used.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Re-running onCreate only creates tables that are missing, because createTable checks
			// for each one first.
			onCreate(db);
		}

		// 创建表结构
		public void createTable(SQLiteDatabase db) {
			// Each table is created only if tableExists reports it missing, so calling this on a
			// database that already has the tables changes nothing.
			String strSQL;
			Log.v("TAG", "NotNetSQLiteDatabase onCreate");
			if (!tableExists(db, "NotNetSaleFlows")) {
				Log.v("CreateTable", "NotNetSaleFlows");
				// Num is the key used by the sale-line queries and deletes; prices and amounts are
				// declared decimal but are bound and read as doubles.
				strSQL = "create table NotNetSaleFlows ("
						+ "Id\t\t\tinteger\tprimary key autoincrement,"

						+ "Num\tvarchar(30)\t\tnull,"
						+ "TenantId\t\tbigint \tnot null,"
						+ "BranchId\t\tbigint \tnot null,"
						+ "DataFlag\t\tinteger \tnot null,"
						+ "BillNo\t\tvarchar(20)\tnot null,"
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
						+ "BakSaleMoney decimal(15,2)\tnull,"
						+ "BakDiscountType2\tinteger\t\tnull,"
						+ "BakSalePrice2\tdecimal(15,2)\tnull,"
						+ "Pic\t varchar(100) \tnull,"
						+ "TableNum\t varchar(24) \tnull,"
						+ "Time\t    varchar(100) \tnull,"
						+ "BakFlavorAddAmount2 decimal(15,2)\tnull,"
						+ "FlavorAddAmount decimal(15,2)\tnull,"
						+ "BakSaleMoney2 decimal(15,2)\tnull "
						+ ")";
				db.execSQL(strSQL);
			}
			if (!tableExists(db, "NotNetPayFlows")) {
				Log.v("CreateTable", "NotNetPayFlows");

				// Num links payment lines to a bill; SaleWay is not null, so every insert must
				// supply it.
				strSQL = "create table NotNetPayFlows ("
						+ "Id\t\t\tinteger \tprimary key autoincrement,"

						+ "Num\tvarchar(30)\t\tnull,"
						+ "Done\tvarchar(3)\t\tnull,"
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
						+ "Time\tvarchar(24)\t\tnull,"
						+ "SaleWay\tinteger\t\tnot null,"
						+ "ChgAmount\tdecimal(15,2)\tnull "

						+ ")";
				db.execSQL(strSQL);
			}
			if (!tableExists(db, "NotNetBill")) {
				Log.v("CreateTable", "NotNetBill");
				// Done holds a one-character status; the queries in this class look for "N" and
				// "W".
				strSQL = "create table NotNetBill ("
						+ "Id\t\t\tinteger \tprimary key autoincrement,"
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
						+ "IsTakeAway\ttinyint \tnull "
						+ ")";
				db.execSQL(strSQL);
			}

			Log.v("NotNetSQLite", "表结构创建成功");

		}

		/**
		 * Looks the name up in sqlite_master with both sides lowercased, so the match ignores
		 * case.
		 */
		private boolean tableExists(SQLiteDatabase db, String tableName) {
			boolean result = false;
			Cursor cursor = db
					.rawQuery(
							"select [sql] from sqlite_master where [type] = 'table' and lower(name) = ? ",
							new String[] { tableName.toLowerCase() });
			try {
				// A single row is enough to report the table as present.
				result = cursor.moveToNext();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return result;
		}

	}
}
