package com.taltetro.cloud.pos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.SissLog;
import java.util.ArrayList;

/**
 * All methods are static and synchronized on the class, so calls from different threads run one at
 * a time against the shared mDb.
 */
public class DbSQLite {
    private static ApplicationExt mAppcts = null;
    private static SQLiteDatabase mDb = null;




    /**
     * Replaces any stored copy of the bill: its sale-flow lines and header are deleted and
     * re-inserted in one transaction, so a failure leaves the previous copy intact.
     */
    public static synchronized void addLocalBillInfo(BillInfo billInfo) throws Exception {
        ArrayList<SaleFlow> saleFlowList = billInfo.saleFlowList;

        Cursor c = null;
        Cursor c2 = null;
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

        // HasPwd is stored as the text "true" or "false"; getLocalBillInfo compares against
        // "true", so both sides must change together.
        String isMemberPwd = "false";
        if (billInfo.MemberInfo.hasPwd)
            isMemberPwd = "true";
        String sql2 = "INSERT INTO BillInfo (DataFlag,SaleWay,SaleMoney,SourceBillId,SourceBillNo,OperId,OperCode,Memo,MemberId,MemberCode,MemberName,"
                + "BirthDay,AccountScore,MemberRemainAmt,CategoryId,CategoryCode,CategoryName,Scheme,IsCountScore,HasPwd,"
                + "DiscountRate,BillDate,BillType,IsPrintKitBill,CustNum,TenantId,BranchId,BillNo,MemberCardNo,MemberPhone,CardNo,IsTakeAway,HasReadBill, IsSaving, IsPrintAdvancePayBill ) "
                + "VALUES (?, ?,?,?,?,?,?,?, ?,?,?,?,?,?, ?,?,?,?,?,?, "
                + " ?,?,?,?,?, ?,?,?,?,?,?,?,?, ?,?)";

        // Values are bound by position and must follow the column list in sql2 exactly (35
        // columns, 35 placeholders).
        Object[] params = new Object[]{billInfo.dataFlag, billInfo.SaleWay.ordinal(), billInfo.SaleMoney, billInfo.SourceBillId, billInfo.SourceBillNo, billInfo.OperId,
                billInfo.OperatorCode, billInfo.memo, billInfo.MemberInfo.MemberId, billInfo.MemberInfo.MemberCode, billInfo.MemberInfo.MemberName,
                billInfo.MemberInfo.Birthday, billInfo.MemberInfo.AccountScore, billInfo.MemberInfo.remainValue, billInfo.MemberInfo.MemberCategoryId, billInfo.MemberInfo.CategoryCode,
                billInfo.MemberInfo.CategoryName, billInfo.MemberInfo.Scheme, billInfo.MemberInfo.IsCountScore, isMemberPwd, billInfo.MemberInfo.DiscountRate,
                billInfo.billDate, billInfo.billType.ordinal(), billInfo.isPrintKitBill, billInfo.custNum, mAppcts.TenantId, mAppcts.BranchId,
                billInfo.BillNo, billInfo.MemberInfo.MemberCardNo, billInfo.MemberInfo.MemberPhone, billInfo.CardNo, billInfo.IsTakeAway, billInfo.HasReadBill, billInfo.MemberInfo.isSaving, billInfo.IsPrintAdvancePayBill};

        String sqlBillNo = "SELECT Id as cnt FROM SaleFlows WHERE TenantId = ? AND BranchId = ?  AND BillNo = ? ";
        String sqlBillNo2 = "SELECT Id as cnt FROM BillInfo  WHERE TenantId = ? AND BranchId = ?  AND BillNo = ? ";
        // rawQuery takes only String arguments, so the numeric ids are turned into text here.
        String[] SqlParams = new String[]{mAppcts.TenantId + "", mAppcts.BranchId + "", billInfo.BillNo};
        try {

            open();
            int count = 0;
            // The existence checks, deletes and inserts below all run inside this transaction, so
            // another writer cannot see the bill half replaced.
            myBeginTransaction();

            c = mDb.rawQuery(sqlBillNo, SqlParams);
            count = c.getCount();
            // Only the row count is used. Any existing line rows for this bill are removed before
            // the loop, so saving the same bill twice does not duplicate its lines.
            if (count != 0) {
                // The argument order follows this WHERE clause (BillNo first), not the order of
                // SqlParams.
                mDb.delete("SaleFlows", " BillNo=? AND TenantId=? AND BranchId=?", new String[]{
                        billInfo.BillNo, mAppcts.TenantId + "", mAppcts.BranchId + ""});
                Log.d("DbSQLite", "delete SaleFlows done");
            }
            // An empty saleFlowList still saves the header, and it clears any lines stored
            // earlier.
            for (int i = 0; i < saleFlowList.size(); i++) {
                SaleFlow saleFlow = saleFlowList.get(i);
                int rowNo = saleFlow.RowNo;
                SissLog.Log("rowNo = " + rowNo);
                // Positional binding as for params: 44 values in the same order as the 44 columns
                // in sql.
                Object[] rows = new Object[]{mAppcts.TenantId, mAppcts.BranchId, saleFlow.DataFlag, saleFlow.BillNo, saleFlow.RowNo, saleFlow.ItemId, saleFlow.ItemCode, saleFlow.OriginalPrice, saleFlow.Price, saleFlow.Qty,
                        saleFlow.Amount, saleFlow.DiscountType.ordinal(), saleFlow.DeductType, saleFlow.DeductValue, saleFlow.SalesmanId, saleFlow.SalesmanCode, saleFlow.SalesmanAmt,
                        saleFlow.ItemName, saleFlow.CategoryId, saleFlow.BakDiscountType, saleFlow.BakSalePrice, saleFlow.BakDiscountType2, saleFlow.BakSalePrice2,
                        saleFlow.BakSaleMoney, saleFlow.BakSaleMoney2, saleFlow.BakFlavorAddAmount, saleFlow.FlavorAddAmount, saleFlow.FlavorsIds, saleFlow.Pic, saleFlow.packageType,
                        saleFlow.flag, saleFlow.printNo, saleFlow.isPrint, saleFlow.isPrintKitBill, saleFlow.isDiscounted, saleFlow.isLabelPrint,
                        saleFlow.isEstimateCleared, saleFlow.packageItemId, saleFlow.itemSpecName, saleFlow.Weighted, saleFlow.ingredient, saleFlow.IngredientAmount, saleFlow.BakIngredientAmount, saleFlow.FlavorTemp};
                mDb.execSQL(sql, rows);
                Log.d("DbSQLite", "insert into SaleFlows done");
            }
            // The header check runs after the line inserts, but both sit in the same transaction,
            // so their order has no visible effect outside it.
            c2 = mDb.rawQuery(sqlBillNo2, SqlParams);
            count = c2.getCount();
            if (count != 0) {
                mDb.delete("BillInfo", " BillNo = ? AND TenantId = ? AND BranchId = ?  ", new String[]{billInfo.BillNo, mAppcts.TenantId + "", mAppcts.BranchId + ""});
                Log.d("DbSQLite", "delete BillInfo done");
            }

            mDb.execSQL(sql2, params);
            Log.d("DbSQLite", "insert into BillInfo done");
            myCommitTransaction();
        } catch (Exception ex) {
            // Rolls back and rethrows the original exception. The finally block then closes both
            // cursors and the connection.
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
     * Returns an empty BillInfo, not null, when no header row matches. Returns null if any read
     * fails, including a column name that is not found.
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
            // The transaction gives both selects one consistent view of the header and its lines.
            myBeginTransaction();

            c = mDb.rawQuery(sql, SqlParams);
            // If several header rows share this BillNo, the fields end up holding the values from
            // the last one.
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

                // DiscountRate is read as a short, so any fractional part of the stored value is
                // lost.
                billInfo.MemberInfo.DiscountRate = c.getShort(c.getColumnIndex("DiscountRate"));

                billInfo.MemberInfo.isSaving = c.getString(c.getColumnIndex("IsSaving"));

                String ishaspwd = c.getString(c.getColumnIndex("HasPwd"));

                billInfo.MemberInfo.hasPwd = "true".equals(ishaspwd) ? true : false;

                billInfo.CardNo = c.getString(c.getColumnIndex("CardNo"));

                billInfo.billDate = c.getString(c.getColumnIndex("BillDate"));

                billInfo.CardNo = c.getString(c.getColumnIndex("CardNo"));

                String isTakeAway = c.getString(c.getColumnIndex("IsTakeAway"));

                // A boolean bound through execSQL is stored as 1 or 0, so it reads back as the
                // string "1" for true.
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
            // The list is always replaced, so an existing bill with no lines comes back with an
            // empty list, not null.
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
            // The error is only printed. Callers see just the null return value.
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
     * Fills billList with every header row for the card under the current tenant and branch. It
     * does not load sale-flow lines.
     */
    public static synchronized void getBillInfoByCardNo(ArrayList<BillInfo> billList, String cardNo) throws Exception {
        // The caller's list is cleared first, so it never keeps results from an earlier call.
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
            // The original exception is printed but not chained, so callers get an Exception with
            // no message or cause. billList may already hold the rows read before the failure.
            throw new Exception();
        } finally {
            if (cur != null)
                cur.close();
            DbSQLite.close();
        }
    }

}
