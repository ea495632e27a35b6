package com.taltetro.cloud.pos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.ItemDetail;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.Operator;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.util.ExtFunc;
import java.util.ArrayList;

/**
 * Every public method is static synchronized, so calls on this class run one at a time. Each call
 * opens the database, runs inside its own transaction, and closes it again. mAppcts must be
 * assigned before any method that reads TenantId or BranchId, because these values are read to
 * build arguments, in some methods outside the try block.
 */
public class DbSQLite {
    private static ApplicationExt mAppcts = null;
    private static SQLiteDatabase mDb = null;

    /**
     * 根据会员Id查询会员信息
     *
     * @param id 会员Id
     * @return 会员信息
     * @throws Exception
     */
    public static synchronized MemberInfo queryMemberById(long id) throws Exception {
        // A non-null MemberInfo is always returned. When no row matches, or the query fails and
        // the error is swallowed, its fields keep their default values, so callers cannot rely on
        // a null check.
        MemberInfo member = new MemberInfo();

        String[] args = {String.valueOf(id), String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId)};
        Cursor cur = null;
        try {
            open();
            myBeginTransaction();
            // Data is scoped to the current tenant and branch.
            cur = mDb.rawQuery(
                    "select * from MemberInfo where Id = ? and TenantId = ? and BranchId = ? ",
                    args);
            // Only the first matching row is read. If a column is missing, getColumnIndex returns
            // -1 and the getter throws, which ends up in the catch block.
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
                // hasPwd is stored as the text "true" or "false". Any other value, or NULL, reads
                // as false. This must match the text written by updateMemberInfo.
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
            // The cursor is closed before close(), while the database it reads from is still open.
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
        // The row is matched by Id alone. The first parameter writes member.Id back into Id, so
        // this call never changes the key.
        String updateMember = "update MemberInfo set Id = ?, backId = ?, Code = ?, Name = ?, Sex = ?, Birthday = ?, Phone = ?, Email = ?, AccountScore = ?, RemainScore = ?, Status = ?, DiscountRate= ?, RemainAmt = ?, isSaving = ?, hasPwd = ?, categoryId = ?, categoryName = ?, categoryScheme = ?, categoryDiscountRate = ?, categoryIsCountScore = ? where Id = ?";
        String hasPwd = "false";
        if (member.hasPwd)
            hasPwd = "true";
        // The parameter order must follow the placeholders in updateMember exactly. Both the first
        // and the last entry are member.Id.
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
            // Unlike the delete and add methods, a failed update is rolled back and then reported
            // to the caller as a plain Exception, and the original cause is dropped.
            throw new Exception();
        } finally {
            close();
        }
    }

    // 【3】操作员
    public static synchronized void deleteOperators() throws Exception {
        try {

            // Only the current tenant and branch are cleared, so other branches stored on this
            // device keep their operators.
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

        // The values must line up with the column list in the insert statement. TenantId and
        // BranchId always come from the application, not from mode.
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
            // Insert failures are logged and rolled back but not rethrown, so the caller cannot
            // tell whether the row was added.
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    // 【4】获取操作员名字
    public static synchronized String getNameByCode(String pCode) throws Exception {
        // An empty string is returned both when no operator has this code and when the query
        // fails.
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
        try {

            // Only TenantId is filtered, because ItemDetail rows carry no BranchId.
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
        try {

            open();
            myBeginTransaction();
            // This deletes rows for every tenant and branch, not only the current ones.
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
        SpecItemDisplay item = null;
        Cursor cc = null;
        try {

            open();
            myBeginTransaction();
            // The query filters on ItemId only, with no tenant or branch filter, unlike
            // addItemSpec, which stores both.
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

    private static SpecItemDisplay createItemSpecWithCursor(Cursor cc) {
        SpecItemDisplay item = null;
        // The loop reads the whole cursor and each row replaces the one before, so the last row is
        // returned. It returns null when the cursor is empty.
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
        String[] args = {String.valueOf(ItemId)};
        // The list is cleared before the query, so on failure it is left empty or only partly
        // filled.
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
        try {

            open();
            myBeginTransaction();
            // This deletes promotions for every tenant and branch.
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
        Promotion model = null;
        // itemId + "" gives the same decimal text as String.valueOf, matching how ItemId is bound
        // elsewhere.
        String[] args = {String.valueOf(mAppcts.TenantId), itemId + ""};
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();
            cur = mDb
                    .rawQuery(
                            "select * from PromotionItems where TenantId = ? and ItemId = ?",
                            args);

            // Each matching row overwrites model, so the last row wins. null is returned when
            // there is no promotion or the query fails.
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
            // A failed insert is rethrown as a plain Exception, so callers can react to a
            // duplicate or rejected table.
            throw new Exception();
        } finally {
            close();
        }
    }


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

            // The method only reports whether at least one row exists. Query errors also give
            // false.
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

        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId)};
        try {

            open();
            myBeginTransaction();
            // The list is cleared only after open() and myBeginTransaction() succeed. If either
            // one throws, the caller's old contents stay in the list.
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

    private static void readTablesInfoCursor(Cursor cur,
                                             TablesInfo tablesInfo) {
        tablesInfo.Id = cur.getLong(cur.getColumnIndex("Id"));
        // BranchId and TenantId come from the application, not from the row. This is only correct
        // because every caller filters the query on those same two values.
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

        Cursor cur = null;
        String[] args = {String.valueOf(mAppcts.TenantId),
                String.valueOf(mAppcts.BranchId), name};
        try {
            // The list is cleared first, and at most one table is added even when several share
            // the name.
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
        // temp[0] is the total sale money and temp[1] a bill number. Both stay "0" when no bill
        // matches the card.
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
            // SaleMoney is summed as a double over every matching bill, so two rows of 12.5 and
            // 7.5 give 20.0 before it is passed to ExtFunc.CutLastZero.
            double SaleMoney = 0;
            while (cur.moveToNext()) {

                SaleMoney += cur.getDouble(cur.getColumnIndex("SaleMoney"));
                // Without an ORDER BY, SQLite does not guarantee row order, so temp[1] holds the
                // BillNo of whichever matching row comes last, not necessarily the newest bill.
                temp[1] = cur.getString(cur.getColumnIndex("BillNo"));
            }
            temp[0] = ExtFunc.CutLastZero(SaleMoney);

            myCommitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRollbackTransaction();
            // The bill total is not returned half-computed. Any failure reaches the caller as an
            // exception.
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
            // Quantities are summed as doubles, so rows with SaleQty 2 and 1.5 give 3.5. The
            // result is 0 when nothing matches.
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

        // The row is matched by Id only, and TenantId and BranchId are left unchanged. The first
        // parameter writes the same Id back.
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


}
