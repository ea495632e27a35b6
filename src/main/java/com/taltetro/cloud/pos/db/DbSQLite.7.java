package com.taltetro.cloud.pos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientCategory;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.entity.TableAreas;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.EnumSheetType;
import java.util.ArrayList;

/**
 * All public methods are static and synchronized, so calls share the one class lock and the single
 * mDb handle. Each call opens the database, runs its statement inside a transaction (reads
 * included), and closes it in finally. Tenant and branch scoping comes from mAppcts rather than
 * from the arguments.
 */
public class DbSQLite {

    /**
     * Read by most methods for TenantId and BranchId, and dereferenced without a null check.
     */
    private static ApplicationExt mAppcts = null;
    private static SQLiteDatabase mDb = null;

    /**
     * 更新空闲餐桌
     *
     * @param tableInfo
     * @throws Exception
     */
    public synchronized static void updateFreeTables(TablesInfo tableInfo) throws Exception {
        // The trailing "Status = 0" means only a table that is currently free is changed. For any
        // other status the statement matches no rows and returns without error.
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
        // Id fills both the SET list and the WHERE clause, so the array holds 11 values for 11
        // placeholders. Keep this order in step with the SQL.
        objs[10] = tableInfo.Id;
        try {
            open();
            myBeginTransaction();
            mDb.execSQL(sql, objs);
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
            // The original exception is only printed. Callers get a bare Exception with no message
            // or cause, and the same holds for every method that rethrows this way.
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
        String sql = "";
        String[] selectionArgs = null;

        // Zero means "not given". With only mainTableId set, all tables grouped under that main
        // table are returned. With only id set, that one table is returned.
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
            // Reached when both values are non-zero or both are zero. Both must then match, so
            // passing two zeros matches only rows where Id and MainTableId are both 0.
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
            // The list is cleared only once the query has run. If open or the query throws, the
            // caller's list keeps its old contents.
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
        // A fresh object is returned even when no row matches, so callers get default field
        // values, never null. Only the first matching row is read.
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
        String queryFreeStr = "";
        String queryUseStr = "";
        String queryAllStr = "";
        String queryOpenStr = "";
        String queryCleanStr = "";
        String[] selectionArgs = null;
        if (areaId == -1) {
            queryFreeStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 0";
            queryUseStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 1 and (OpenDate != null or OpenDate != '')";
            queryAllStr = "Select * from Tables where TenantId = ? and BranchId = ?";
            queryOpenStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 1 and (OpenDate is null or OpenDate = '')";
            queryCleanStr = "Select * from Tables where TenantId = ? and BranchId = ? and Status = 2";
            // In the all-areas branch every query has two placeholders, so one args array serves
            // all five. The area branch likewise uses three for all five.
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
            // All five counts run inside one transaction, so they come from the same state of the
            // Tables table.
            myBeginTransaction();
            cur = mDb.rawQuery(queryFreeStr, selectionArgs);
            tableNo[0] = cur.getCount();
            // Each intermediate cursor is closed before cur is reassigned. Only the last one is
            // left for the finally block.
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
            // A synthetic first entry with Id -1 stands for all areas. It matches the -1 that
            // getTableNumArray and queryTablesByAreaAndStatus treat as "no area filter", so keep
            // the two values in step.
            ta.Name = "全部区域";
            ta.Id = -1;
            ta.TenantId = mAppcts.TenantId;
            ta.BranchId = mAppcts.BranchId;
            // The list is not cleared, so repeated calls keep appending another "all areas" entry
            // plus the stored areas.
            areas.add(ta);
            while (c.moveToNext()) {
                TableAreas tableArea = new TableAreas();
                readTableAreas(c, tableArea);
                areas.add(tableArea);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            // Errors are printed but not rethrown despite the throws clause. After a failure the
            // list may hold only the synthetic entry.
            ex.printStackTrace();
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
        tableArea.Id = cur.getLong(cur.getColumnIndex("Id"));
        // Tenant and branch are copied from the application, not from the row.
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
            // Results are appended without clearing tablesList first.
            while (cur.moveToNext()) {
                TablesInfo t = new TablesInfo();
                readTablesInfoCursor(cur, t);
                tablesList.add(t);
            }
            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The failure is rolled back and printed but not rethrown, so an error looks like an
            // empty or partial result.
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
        // Ingredients are filtered by TenantId only, not BranchId, unlike the table and area
        // queries.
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
                // Values are read by position, so indexes 0–4 must follow the column order in the
                // SELECT above.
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
        // Same column order as getAllIngredient. Both readers depend on it.
        String sql = "select Id,Name,Price,CategoryId,SortNo from Ingredients where TenantId = ? and CategoryId = ?";
        String[] para = new String[2];
        para[0] = String.valueOf(mAppcts.TenantId);
        para[1] = String.valueOf(categoryId);

        // The list is cleared before the query, so on failure the caller is left with an empty or
        // partial list.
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
        // Filtered by TenantId only. Index 0 is Id and index 1 is Name, matching the SELECT list.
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
        // packageType is compared with the text '3'. Errors are printed and not rethrown.
        String sql = "delete from SaleFlows where packageType = '3' and TenantId = ? and BillNo = ?";
        try {
            open();
            myBeginTransaction();
            // Bound in placeholder order: TenantId first, then BillNo.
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
        PremiumItems pre = new PremiumItems();
        // Id may be either a table id or an area id, since both are stored in TableOrAreaId. Only
        // the first matching row is used.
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

        // Never null. When nothing matches, or the query fails, the caller gets a PremiumItems
        // with default field values.
        return pre;
    }

    /**
     * 加价取值
     *
     * @param pre
     * @param cursor
     */
    private static void getPremiumItems(PremiumItems pre, Cursor cursor) {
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
        boolean result = false;
        Cursor cursor = null;
        try {
            open();
            myBeginTransaction();
            // Counts rows in Categories for the tenant as the test for "has items". One category
            // is enough to return true.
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
            // Any database error reports "no items" instead of propagating.
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return result;
    }

    /**
     * Appends one row to records. Errors are printed and swallowed.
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

    public synchronized static String queryRecordData(String record) {
        Cursor cursor = null;
        String name = "";
        try {
            open();
            myBeginTransaction();

            // Newest first, so the loop returns the most recently added matching name.
            String sql = "select id as _id,name from records where name like ? order by id desc ";
            // The argument is wrapped in % for a substring match. Any % or _ inside record also
            // acts as a LIKE wildcard.
            cursor = mDb.rawQuery(sql, new String[]{"%" + record + "%"});
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                // Only the first row is needed. The result is "" when nothing matches or the query
                // fails.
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

    public synchronized static boolean hasData(String tempName) {
        Cursor cursor = null;
        boolean check = false;
        try {
            open();
            myBeginTransaction();

            // Exact, case-sensitive match on name, unlike the LIKE search in queryRecordData.
            String sql = "select id as _id,name from records where name =?";
            cursor = mDb.rawQuery(sql, new String[]{tempName});
            // Any row at all is enough, so the loop stops after the first.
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

    public synchronized static void deleteRecordData() {
        try {
            open();
            myBeginTransaction();

            String sql = "delete from records";
            // Removes every row in records with no filter.
            mDb.execSQL(sql);

            myCommitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            myRollbackTransaction();
        } finally {
            close();
        }
    }

    public synchronized static ArrayList<String> get20Record() {

        Cursor cursor = null;
        ArrayList<String> recordsList = new ArrayList<>();
        try {
            open();
            myBeginTransaction();

            // "limit 0,20" skips none and takes at most 20 rows, newest first by Id. An empty
            // table gives an empty list, not null.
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
    public static void queryItemByString(String str, ArrayList<ItemDisplay> array, EnumSheetType sheetType) throws Exception {
        queryItems(str, array, sheetType);
    }
}
