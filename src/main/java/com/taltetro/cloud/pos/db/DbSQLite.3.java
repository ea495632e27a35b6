package com.taltetro.cloud.pos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;

/**
 * All methods are static synchronized, so they share the class lock. One method's open,
 * transaction and close sequence never overlaps another's.
 */
public class DbSQLite  {

    /**
     * TenantId and BranchId from here scope every statement, so this must be set before any method
     * runs. It starts as null.
     */
    private static ApplicationExt mAppcts =null;
    private static SQLiteDatabase mDb=null;

    /**
     * Every column read below must be in the cursor's query. getColumnIndex returns -1 for a
     * missing column, and the getter then fails.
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
        // These member values go into static fields of MemberInfo, not into item, so reading any
        // row replaces the one shared member state for the whole process.
        com.taltetro.cloud.pos.entity.MemberInfo.MemberId = cur.getLong(cur.getColumnIndex("MemberId"));
        com.taltetro.cloud.pos.entity.MemberInfo.MemberCode = cur.getString(cur.getColumnIndex("MemberCode"));
        com.taltetro.cloud.pos.entity.MemberInfo.MemberCardNo = cur.getString(cur.getColumnIndex("MemberCardNo"));
        com.taltetro.cloud.pos.entity.MemberInfo.MemberName = cur.getString(cur.getColumnIndex("MemberName"));
        com.taltetro.cloud.pos.entity.MemberInfo.MemberPhone = cur.getString(cur.getColumnIndex("MemberPhone"));
        com.taltetro.cloud.pos.entity.MemberInfo.remainValue = cur.getString(cur.getColumnIndex("MemberRemainAmt"));
        com.taltetro.cloud.pos.entity.MemberInfo.Birthday = cur.getString(cur.getColumnIndex("Birthday"));
        com.taltetro.cloud.pos.entity.MemberInfo.AccountScore = cur.getInt(cur.getColumnIndex("AccountScore"));
        com.taltetro.cloud.pos.entity.MemberInfo.MemberCategoryId = cur.getLong(cur.getColumnIndex("CategoryId"));
        com.taltetro.cloud.pos.entity.MemberInfo.CategoryCode = cur.getString(cur.getColumnIndex("CategoryCode"));
        com.taltetro.cloud.pos.entity.MemberInfo.CategoryName = cur.getString(cur.getColumnIndex("CategoryName"));
        com.taltetro.cloud.pos.entity.MemberInfo.Scheme = cur.getString(cur.getColumnIndex("Scheme"));
        com.taltetro.cloud.pos.entity.MemberInfo.DiscountRate = cur.getShort(cur.getColumnIndex("DiscountRate"));
        com.taltetro.cloud.pos.entity.MemberInfo.IsCountScore = cur.getString(cur.getColumnIndex("IsCountScore"));
        // HasPwd is stored as the text "true" or "false", so a null or any other value reads back
        // as false.
        com.taltetro.cloud.pos.entity.MemberInfo.hasPwd =  "true".equals(cur.getString(cur.getColumnIndex("HasPwd")));
        item.CardNo =cur.getString(cur.getColumnIndex ("CardNo"));
        String isTakeAway  = cur.getString(cur.getColumnIndex("IsTakeAway"));
        // A Boolean bound through execSQL is stored as 1 or 0, so only the text "1" reads back as
        // true.
        item.IsTakeAway = "1".equals(isTakeAway) ? true : false;
        item.billDate = cur.getString(cur.getColumnIndex("BillDate"));
        item.memo = cur.getString(cur.getColumnIndex("Memo"));

        short billType = cur.getShort(cur.getColumnIndex("BillType"));
        // BillType is written as ordinal() but read through getEnum, so the two must agree.
        // Reordering the PosEnumBillType constants changes what stored rows mean.
        item.billType=  PosEnumBillType.getEnum(billType);
        item.isPrintKitBill=cur.getInt(cur.getColumnIndex("IsPrintKitBill"));
        item.HasReadBill=cur.getInt(cur.getColumnIndex("HasReadBill"));
        com.taltetro.cloud.pos.entity.MemberInfo.isSaving = cur.getString(cur.getColumnIndex("IsSaving"));
        item.custNum = cur.getInt(cur.getColumnIndex("CustNum"));
        item.IsPrintAdvancePayBill = cur.getString(cur.getColumnIndex("IsPrintAdvancePayBill"));
    }

    /**
     * Creates the current bill row if none exists for this tenant and branch, and otherwise
     * overwrites it. Member data is taken from the static MemberInfo fields, not from item.
     */
    public static synchronized void setCurrentBillInfo(BillInfo item) throws Exception {
        // A DataFlag of 0 marks the current bill of this tenant and branch, and at most one such
        // row is meant to exist. count(1) always returns a single row, even when the table is
        // empty.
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

            // With no current row, a new one is created with DataFlag 0 and an empty BillNo. The
            // else branch also resets BillNo to empty.
            if (count == 0) {
                String strHasPwd = "false";

                if(com.taltetro.cloud.pos.entity.MemberInfo.hasPwd)
                    strHasPwd = "true";

                String sqlInsert = "insert into BillInfo (TenantId,BranchId,DataFlag,BillNo,SaleWay,SaleMoney,SourceBillId,SourceBillNo,OperId,OperCode,Memo," +
                        "MemberId,MemberCode,MemberCardNo,MemberName,MemberPhone,Birthday,AccountScore,CategoryId,CategoryCode,CategoryName,Scheme," +
                        "MemberRemainAmt,DiscountRate,CardNo,IsTakeAway,IsCountScore,HasPwd,BillDate,BillType,IsPrintKitBill,HasReadBill,IsSaving,CustNum,IsPrintAdvancePayBill ) values (?,?,?,  ?,?,?,   ?,?,?,?,?,  ?,?,?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?,?,?)";
                // Values bind by position. The insert lists Scheme before MemberRemainAmt, while
                // every update lists MemberRemainAmt before Scheme, so each array must follow its
                // own statement's column order. There are 35 columns here and 35 placeholders.
                Object[] argsInsert = {mAppcts.TenantId,mAppcts.BranchId, 0,"" , item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                                      com.taltetro.cloud.pos.entity.MemberInfo.MemberId,com.taltetro.cloud.pos.entity.MemberInfo.MemberCode,com.taltetro.cloud.pos.entity.MemberInfo.MemberCardNo,com.taltetro.cloud.pos.entity.MemberInfo.MemberName,com.taltetro.cloud.pos.entity.MemberInfo.MemberPhone,com.taltetro.cloud.pos.entity.MemberInfo.Birthday,com.taltetro.cloud.pos.entity.MemberInfo.AccountScore,com.taltetro.cloud.pos.entity.MemberInfo.MemberCategoryId,com.taltetro.cloud.pos.entity.MemberInfo.CategoryCode,com.taltetro.cloud.pos.entity.MemberInfo.CategoryName,com.taltetro.cloud.pos.entity.MemberInfo.Scheme,
                                      com.taltetro.cloud.pos.entity.MemberInfo.remainValue,com.taltetro.cloud.pos.entity.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,com.taltetro.cloud.pos.entity.MemberInfo.IsCountScore,strHasPwd,item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,com.taltetro.cloud.pos.entity.MemberInfo.isSaving,item.custNum,item.IsPrintAdvancePayBill};
                mDb.execSQL(sqlInsert, argsInsert);

                Log.d("DbSQLite", "insert into BillInfo done");
            } else {

                String strHasPwd = "false";

                if(com.taltetro.cloud.pos.entity.MemberInfo.hasPwd)
                    strHasPwd = "true";

                String sqlUpdate = "update BillInfo set BillNo = ?,SaleWay=?,SaleMoney=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                        "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?,CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                        "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 0";
                Object[] argsUpdate = { "",  item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                        com.taltetro.cloud.pos.entity.MemberInfo.MemberId,com.taltetro.cloud.pos.entity.MemberInfo.MemberCode,com.taltetro.cloud.pos.entity.MemberInfo.MemberCardNo,com.taltetro.cloud.pos.entity.MemberInfo.MemberName,com.taltetro.cloud.pos.entity.MemberInfo.MemberPhone,com.taltetro.cloud.pos.entity.MemberInfo.Birthday,com.taltetro.cloud.pos.entity.MemberInfo.AccountScore,com.taltetro.cloud.pos.entity.MemberInfo.MemberCategoryId,com.taltetro.cloud.pos.entity.MemberInfo.CategoryCode,com.taltetro.cloud.pos.entity.MemberInfo.CategoryName,
                        com.taltetro.cloud.pos.entity.MemberInfo.remainValue,com.taltetro.cloud.pos.entity.MemberInfo.Scheme,com.taltetro.cloud.pos.entity.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,com.taltetro.cloud.pos.entity.MemberInfo.IsCountScore,strHasPwd,item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,com.taltetro.cloud.pos.entity.MemberInfo.isSaving,
                        item.custNum,item.IsPrintAdvancePayBill,mAppcts.TenantId,mAppcts.BranchId};
                mDb.execSQL(sqlUpdate, argsUpdate);
                Log.d("DbSQLite", "update into BillInfo done");
            }



        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();

        }finally {
            myCommitTransaction();
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
    }

    /**
     * Writes item and the static MemberInfo state onto the current bill, or onto a numbered bill
     * when addFood is set. When no row matches, nothing changes and no error is raised.
     */
    public static synchronized void updateBillInfo(BillInfo item,boolean addFood) throws Exception {

        String strHasPwd = "false";

        if(com.taltetro.cloud.pos.entity.MemberInfo.hasPwd)
            strHasPwd = "true";

        String sqlUpdate = "update BillInfo set BillNo = ?,SaleWay=?,SaleMoney=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?," +
                "CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 0";

        Object[] argsUpdate = { item.BillNo, item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                com.taltetro.cloud.pos.entity.MemberInfo.MemberId,com.taltetro.cloud.pos.entity.MemberInfo.MemberCode,com.taltetro.cloud.pos.entity.MemberInfo.MemberCardNo,com.taltetro.cloud.pos.entity.MemberInfo.MemberName,com.taltetro.cloud.pos.entity.MemberInfo.MemberPhone,
                com.taltetro.cloud.pos.entity.MemberInfo.Birthday,com.taltetro.cloud.pos.entity.MemberInfo.AccountScore,com.taltetro.cloud.pos.entity.MemberInfo.MemberCategoryId,com.taltetro.cloud.pos.entity.MemberInfo.CategoryCode,com.taltetro.cloud.pos.entity.MemberInfo.CategoryName,
                com.taltetro.cloud.pos.entity.MemberInfo.remainValue,com.taltetro.cloud.pos.entity.MemberInfo.Scheme,com.taltetro.cloud.pos.entity.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,com.taltetro.cloud.pos.entity.MemberInfo.IsCountScore,strHasPwd,
                item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,com.taltetro.cloud.pos.entity.MemberInfo.isSaving,item.custNum,item.IsPrintAdvancePayBill,
                mAppcts.TenantId,mAppcts.BranchId};

        // With addFood, the statement targets the already numbered bill (DataFlag 1) whose BillNo
        // equals item.BillNo, instead of the current bill. BillNo is written back unchanged.
        if(addFood){
            sqlUpdate =  "update BillInfo set BillNo = ?,SaleWay=?,SaleMoney=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                    "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?," +
                    "CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                    "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 1 and BillNo = ?";

            argsUpdate =  new Object[]{ item.BillNo, item.SaleWay.getValue(),item.SaleMoney, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                    com.taltetro.cloud.pos.entity.MemberInfo.MemberId,com.taltetro.cloud.pos.entity.MemberInfo.MemberCode,com.taltetro.cloud.pos.entity.MemberInfo.MemberCardNo,com.taltetro.cloud.pos.entity.MemberInfo.MemberName,com.taltetro.cloud.pos.entity.MemberInfo.MemberPhone,
                    com.taltetro.cloud.pos.entity.MemberInfo.Birthday,com.taltetro.cloud.pos.entity.MemberInfo.AccountScore,com.taltetro.cloud.pos.entity.MemberInfo.MemberCategoryId,com.taltetro.cloud.pos.entity.MemberInfo.CategoryCode,com.taltetro.cloud.pos.entity.MemberInfo.CategoryName,
                    com.taltetro.cloud.pos.entity.MemberInfo.remainValue,com.taltetro.cloud.pos.entity.MemberInfo.Scheme,com.taltetro.cloud.pos.entity.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,com.taltetro.cloud.pos.entity.MemberInfo.IsCountScore,strHasPwd,
                    item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,com.taltetro.cloud.pos.entity.MemberInfo.isSaving,item.custNum,item.IsPrintAdvancePayBill,
                    mAppcts.TenantId,mAppcts.BranchId,item.BillNo};
        }
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sqlUpdate, argsUpdate);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            // The original exception is printed but not passed on. Callers get a bare Exception
            // with no message or cause.
            throw new Exception();
        }finally {
            close();
        }
    }

    public static synchronized void updateBillInfoMoney(BillInfo item) throws Exception {
        // Only SaleMoney changes, and only on the numbered bill with this BillNo. No row changes
        // if that bill has been deleted or renumbered.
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
     * This finds the numbered bill (DataFlag 1) by the old BillNo given, then writes item.BillNo
     * and item.dataFlag over it. That can renumber the bill or change its flag.
     */
    public static synchronized void updateBillInfoByBillNo(BillInfo item,String BillNo) throws Exception {
        String strHasPwd = "false";

        if(com.taltetro.cloud.pos.entity.MemberInfo.hasPwd)
            strHasPwd = "true";

        String sqlUpdate = "update BillInfo set BillNo = ?,DataFlag=?,SaleWay=?,SaleMoney=?,CardNo=?,SourceBillId=?,SourceBillNo=?, OperId=?,OperCode=?,Memo=?," +
                "MemberId=?,MemberCode=?,MemberCardNo=?,MemberName=?,MemberPhone=?,Birthday=?,AccountScore=?,CategoryId=?,CategoryCode=?," +
                "CategoryName=?,MemberRemainAmt=?,Scheme=?,DiscountRate=?,CardNo=?,IsTakeAway=?,IsCountScore=?,HasPwd=?,BillDate=?," +
                "BillType=?,IsPrintKitBill=?,HasReadBill=?,IsSaving=?,CustNum=?,IsPrintAdvancePayBill=? where TenantId = ? and BranchId = ? and DataFlag = 1 and BillNo = ?";
        Object[] argsUpdate = { item.BillNo,item.dataFlag,item.SaleWay.getValue(),item.SaleMoney,item.CardNo, item.SourceBillId,item.SourceBillNo,item.OperId,item.OperatorCode,item.memo,
                com.taltetro.cloud.pos.entity.MemberInfo.MemberId,com.taltetro.cloud.pos.entity.MemberInfo.MemberCode,com.taltetro.cloud.pos.entity.MemberInfo.MemberCardNo,com.taltetro.cloud.pos.entity.MemberInfo.MemberName,com.taltetro.cloud.pos.entity.MemberInfo.MemberPhone,com.taltetro.cloud.pos.entity.MemberInfo.Birthday,com.taltetro.cloud.pos.entity.MemberInfo.AccountScore,com.taltetro.cloud.pos.entity.MemberInfo.MemberCategoryId,com.taltetro.cloud.pos.entity.MemberInfo.CategoryCode,com.taltetro.cloud.pos.entity.MemberInfo.CategoryName,
                com.taltetro.cloud.pos.entity.MemberInfo.remainValue,com.taltetro.cloud.pos.entity.MemberInfo.Scheme,com.taltetro.cloud.pos.entity.MemberInfo.DiscountRate,item.CardNo,item.IsTakeAway,com.taltetro.cloud.pos.entity.MemberInfo.IsCountScore,strHasPwd,item.billDate,item.billType.ordinal(),item.isPrintKitBill,item.HasReadBill,com.taltetro.cloud.pos.entity.MemberInfo.isSaving,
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
     * This clears the current bill: its sale flows, the branch's pay flows and its header row.
     */
    public static synchronized void deleteCurrentBillData() throws Exception {
        try {
            open();
            myBeginTransaction();
            Object[] args = {mAppcts.TenantId,mAppcts.BranchId};
            // Sale flows, pay flows and the bill header are removed in one transaction, so a
            // failure leaves all three as they were.
            mDb.execSQL("delete from SaleFlows where TenantId = ? and BranchId = ? and DataFlag = 0", args);

            if(mDb  ==null){
                open();
            }
            // Unlike the other two deletes, this one ignores DataFlag. It removes every pay flow
            // of the tenant and branch except bill numbers starting with MB. SQLite LIKE ignores
            // ASCII case by default, so "mb" prefixes are kept too.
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
     * Values bind by position. The order of args must match the SaleFlows column list, which has
     * 44 columns and 44 placeholders.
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
            // The highest Id in SaleFlows is read in the same transaction as the insert and taken
            // as the new row's Id. If anything fails, item.Id keeps its old value.
            cur = mDb.rawQuery("select max(Id) from SaleFlows", null);
            if (cur.moveToNext())
                item.Id = cur.getLong(0);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        }finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
    }

    public static synchronized void deleteSaleFlow() throws Exception {
        try {
            open();
            myBeginTransaction();
            Object[] args = {mAppcts.TenantId};
            // Only TenantId is matched here, so current-bill sale flows of every branch of the
            // tenant are removed.
            mDb.execSQL("delete from SaleFlows where TenantId = ? and DataFlag = 0", args);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        }finally {
            close();
        }
    }

    public static synchronized void deleteSaleFlowByBillNo(String BillNo) throws Exception {
        try {
            open();
            myBeginTransaction();
            Object[] args = {mAppcts.TenantId,BillNo};
            // This matches any DataFlag and any branch of the tenant that has this BillNo.
            mDb.execSQL("delete from SaleFlows where TenantId = ? and BillNo = ?", args);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        }finally {
            close();
        }
    }
}
