package com.taltetro.cloud.pos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import java.util.ArrayList;

/**
 * Static access to the SaleFlows and PayFlows tables. Every public method is static synchronized,
 * so calls run one at a time on the class lock. Each call opens the database, works in a
 * transaction and rolls back on error. Only cancelPayFlow passes the error on; the other methods
 * print it and return normally. DataFlag 0 marks cached lines and 1 marks sales records.
 */
public class DbSQLite {

    private static ApplicationExt mAppcts = null;


    private static SQLiteDatabase mDb = null;


    public static synchronized int getSaleCount(long itemId) throws Exception {
        Cursor cursor = null;
        int count = 0;
        try {
            // Counts open rows (DataFlag 0) of this item in the current tenant and branch,
            // skipping packageType '2' rows. It returns 0 when the query fails, because the error
            // is printed and swallowed.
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
            // Gift rows (isTreatment) are told apart by SalePrice = 0. The same item, flag and
            // discount type can have both a gift row and a paid row, and the price test picks
            // which one is deleted. Rows of any packageType can match.
            if (isTreatment) {
                sqlString = "delete from SaleFlows where TenantId = ? and ItemId = ? and Flag = ? and DiscountType = ? and SalePrice = 0";
            } else {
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

    public static synchronized void deletePackage(long itemId, long flag) throws Exception {
        try {
            open();
            myBeginTransaction();
            String sqlString;
            Object[] strArg;
            strArg = new Object[]{mAppcts.TenantId, itemId, flag};
            // Removes only rows with packageType '2' for this item and flag. Other package types
            // are handled by deleteSaleFlow.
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
        // Values are bound by position: the first 34 fill the SET list in order, then ItemId,
        // discountType and flag fill the WHERE clause. item.ItemId appears twice because it is
        // both written and matched, so this call cannot move a row to another ItemId.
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
        if (isTreatment) {
            // Flag is matched against the flag argument but set from item.flag, so a row can move
            // to a new flag. SalePrice = 0 limits the update to the gift row of that item, flag
            // and discount type.
            sqlString = "update SaleFlows set RowNo = ?,ItemId=?,ItemCode=?,OriginalPrice=?,SalePrice=?,SaleQty=?,SaleMoney=?," +
                    "DiscountType=?,DeductType=?,DeductValue=?,SalesmanId=?,SalesmanCode=?,SalesmanAmt=?,ItemName=?,CategoryId=?,Flag=?," +
                    "BakDiscountType=?,BakSalePrice=?,BakSaleMoney=?," +
                    "BakDiscountType2=?,BakSalePrice2=?,BakSaleMoney2=?,BakFlavorAddAmount=?,FlavorAddAmount=?,FlavorsIds=? ,packageType=?," +
                    "printNo =?,ItemSpecName=?,isPrint = ?,isLabelPrint=?,SaleFlowIngredient = ?, IngredientAmount = ?, BakIngredientAmount = ?," +
                    " FlavorTemp = ? where ItemId = ? and DiscountType = ? and SalePrice = 0 and Flag = ?";
        } else {
            // SalePrice != 0 limits the update to the paid row, leaving a gift row with the same
            // item, flag and discount type untouched.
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
        // With no price or discount-type test, this updates every row with this ItemId and flag,
        // both gift and paid.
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
        Cursor cursor = null;
        String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId)};
        try {
            open();
            myBeginTransaction();
            // The list is cleared before the query. If the query fails, the caller gets an empty
            // or partly filled list and no exception.
            array.clear();
            // Open rows (DataFlag 0) come back in RowNo order so the list shows lines in their
            // entered order.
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
        Cursor cursor = null;
        int qty = 0;
        try {
            open();
            myBeginTransaction();
            String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), String.valueOf(dataFlag), billNo};
            cursor = mDb.rawQuery("select * from SaleFlows where TenantId = ? and BranchId = ? and DataFlag = ? and BillNo = ?", strArgs);
            // Counts matching rows one at a time. It does not sum SaleQty, so a line with quantity
            // 3 counts as 1.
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
        Cursor cursor = null;
        String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId), strBill};
        try {
            open();
            myBeginTransaction();
            array.clear();
            // No DataFlag filter, so both open and recorded rows of the bill are returned.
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
        Cursor cursor = null;
        String[] strArgs = {String.valueOf(mAppcts.TenantId), String.valueOf(mAppcts.BranchId)};
        try {
            open();
            myBeginTransaction();
            array.clear();
            // Same filter as querySaleFlows but without ORDER BY, so row order is not defined.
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
        String sqlString;
        String[] strArg;
        if (isTreatment) {
            // Only rows without flavors or ingredients match, so a customised line is never picked
            // as the existing row of a plain item. When several rows match, only the first is
            // read.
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
        // This is never null. When nothing matches or the query fails, a new SaleFlow with default
        // field values is returned, so callers must check its fields.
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
        String sqlString;
        String[] strArg;
        // The flag is bound only for the gift lookup. The paid lookup matches any flag, so its
        // argument array has one element fewer.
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
        String sqlString;
        String[] strArg;
        // Unlike the other overloads, this does not filter on DataFlag, ItemSpecName, flavors or
        // ingredients.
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


    public static synchronized void getPackageList(ArrayList<SaleFlow> packageList, long flag, int type) throws Exception {
        String sqlString = "";
        String[] strArg;

        // type is matched as text against packageType. The list is cleared first and is left empty
        // if nothing matches.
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

    private static void readSaleFlowCursor(Cursor cursor, SaleFlow item) {
        // Columns are looked up by name, so every column read here must exist in SaleFlows.
        // SalePrice, SaleQty, SaleMoney and SaleFlowIngredient are read into Price, Qty, Amount
        // and ingredient.
        item.Id = cursor.getLong(cursor.getColumnIndex("Id"));
        item.DataFlag = cursor.getInt(cursor.getColumnIndex("DataFlag"));
        item.BillNo = cursor.getString(cursor.getColumnIndex("BillNo"));
        item.RowNo = cursor.getInt(cursor.getColumnIndex("RowNo"));
        item.ItemId = cursor.getInt(cursor.getColumnIndex("ItemId"));
        item.ItemCode = cursor.getString(cursor.getColumnIndex("ItemCode"));
        item.OriginalPrice = cursor.getDouble(cursor.getColumnIndex("OriginalPrice"));
        item.Price = cursor.getDouble(cursor.getColumnIndex("SalePrice"));
        item.Qty = cursor.getDouble(cursor.getColumnIndex("SaleQty"));
        item.Amount = cursor.getDouble(cursor.getColumnIndex("SaleMoney"));
        item.isDiscounted = cursor.getString(cursor.getColumnIndex("isDiscounted"));
        // DiscountType is stored as the enum ordinal, as the update methods write it with
        // ordinal(), so the PosEnumDiscountType constants must keep their order. A stored value
        // outside 0..values().length-1 throws an ArrayIndexOutOfBoundsException here.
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
        // Maps packageType to item.type: "0" and "2" give 0, "1" gives 1, "3" gives 2, and any
        // other text gives 0. A null packageType column makes this switch throw a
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
        // Builds the hex form from the long value of the column. For example, ItemId 255 gives
        // "ff" and 4096 gives "1000".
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
        Object[] strArg = null;
        Cursor cursor = null;
        // Tenant and branch come from the application object, not the model. The order of values
        // matches the column list of the insert below.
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
            // Runs inside the same transaction as the insert, so the largest Id is taken to be the
            // row just added. If no row is returned, model.Id keeps its old value.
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


    public static synchronized void cancelPayFlow(String strBill) throws Exception {
        try {
            Object[] deleArg = new Object[]{
                    mAppcts.TenantId,
                    mAppcts.BranchId,
                    strBill
            };
            open();
            myBeginTransaction();
            // Deletes every payment row of the bill in the current tenant and branch, whatever its
            // DataFlag.
            mDb.execSQL("delete from PayFlows where TenantId = ? and BranchId = ? AND BillNo = ?", deleArg);
            myCommitTransaction();
        } catch (Exception err) {
            err.printStackTrace();
            myRollbackTransaction();
            // The error is rethrown after the rollback, so callers learn that the payment rows
            // were not removed. The finally block still closes the database.
            throw err;
        } finally {
            close();
        }
    }
}
