package com.taltetro.cloud.pos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.entity.Category;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.ItemDetail;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.entity.MemberCategory;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.enumEntity.EnumSheetType;
import java.util.ArrayList;

/**
 * Static access layer over the local SQLite store. Every public method is static synchronized, so
 * calls are serialized on the class lock. Each call runs open, begin transaction, work, commit or
 * rollback, and then close in finally. Rows are scoped by the current mAppcts.TenantId unless
 * noted otherwise.
 */
public class DbSQLite {

    //region 字段

    private static ApplicationExt mAppcts = null;
    /**
     * Used only between open() and close() within a single call.
     */
    private static SQLiteDatabase mDb = null;

    //endregion


    //region 支付方式

    public synchronized static void addPayment(Payment model) throws Exception {

        // Failures are printed and rolled back but not rethrown, so the caller cannot tell whether
        // the row was stored.
        try {

            // The order must match the eleven columns in the insert below. TenantId comes from the
            // application, not from the model.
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

    public synchronized static void deletePayments() throws Exception {

        // Clears the table for every tenant, not only the current one.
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

    public synchronized static ArrayList<Payment> queryPaymentList() throws Exception {

        ArrayList<Payment> paymentList = new ArrayList<>();

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        Cursor cur = null;

        try {

            open();
            myBeginTransaction();

            // Only payment types '0' and '1' are returned, plus the CAS row whatever its type.
            // They are sorted by SortNo ascending, and the list keeps that order.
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

                // A row with a null Code throws NullPointerException here. Like any failure in
                // this method, it is rolled back and rethrown as a bare Exception, so the original
                // cause only reaches the log.
                switch (model.Code) {

                    // WX is offered only when wx_sub_mch_id is set. The literal text "null" counts
                    // as unset.
                    case "WX":
                        String wxId = GetSysParam2("wx_sub_mch_id", "");
                        if(!TextUtils.isEmpty(wxId) && !"null".equals(wxId)){
                            paymentList.add(model);
                        }
                        break;

                    // ZFB is offered only when isUserAliPayV2 is exactly "Y". A missing value
                    // defaults to "N" and hides it.
                    case "ZFB":
                        String isUserAliPayV2= GetSysParam2("isUserAliPayV2","N");
                        if("Y".equals(isUserAliPayV2)){
                            paymentList.add(model);
                        }
                        break;

                    // SXP needs SissPayCode, with the same empty and "null" checks as WX.
                    case "SXP":
                        String SissPayCode= GetSysParam2("SissPayCode","");
                        if(!TextUtils.isEmpty(SissPayCode) && !"null".equals(SissPayCode)){
                            paymentList.add(model);
                        }
                        break;

                    // These codes are never returned, whatever their type.
                    case "SXP_WX":
                    case "SXP_ALI":
                    case "SYT":
                    case "SCO":
                        break;

                    // Any other code that passes the SQL filter is always offered.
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

    public synchronized static Payment queryPaymentByCode(String code) throws Exception {

        Payment model = null;

        String[] args = new String[]{String.valueOf(mAppcts.TenantId), code};
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            // If more than one row matches, the last one read wins. A null result means no match.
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
                // PaymentType is not read here, so it keeps the Payment default.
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
        // Failures are printed and rolled back, not rethrown.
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

    public synchronized static void queryTopCategories(ArrayList<Category> array) throws Exception {

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        // The list is cleared before the query, so on failure the caller gets an empty or partly
        // filled list and no exception.
        array.clear();
        Cursor cur = null;
        try {

            open();
            myBeginTransaction();

            cur = mDb.rawQuery("select Id,Name from Categories where TenantId = ? order by SortNo desc", args);

            while (cur.moveToNext()) {

                Category row = new Category();
                // Columns are read by position, which follows the select list, so reorder both
                // together.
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

        // The list is cleared first. On failure it stays empty or partly filled, and no exception
        // reaches the caller.
        array.clear();

        // The id is bound as its decimal text against CategoryId.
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

            // The item with code 99999999 is never listed.
            sql += " and a.Code != '99999999' ";

            // At most mAppcts.LIMITS rows are returned, highest SortNo first. The value is
            // concatenated into the SQL text, so it must be a plain number.
            sql += " order by SortNo desc limit " + mAppcts.LIMITS + " offset 0";

            cur = mDb.rawQuery(sql, args);

            while (cur.moveToNext()) {

                ItemDisplay row = new ItemDisplay();
                // Positions follow the select list. Index 6 (SortNo) is not copied, and index 7 is
                // Weighted.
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

        // Unlike the other deletes, a failure here propagates to the caller instead of being
        // caught.
        try {

            Object[] args = new Object[]{mAppcts.TenantId};

            open();
            myBeginTransaction();

            mDb.execSQL("delete from Items where TenantId = ?", args);

            myCommitTransaction();

        } finally {
            close();
        }
    }

    public synchronized static void addItems(Item model) throws Exception {
        Log.i("DbSQLite", "-----------addItems-----------");
        // Sixteen values in the order of the column list below. ItemCode and ItemName go into the
        // Code and Name columns.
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

    public synchronized static Item getItem(long Id) throws Exception {

        Item model = null;
        Cursor cc = null;

        try {

            open();
            myBeginTransaction();

            // Looks up by Id alone, without TenantId. The result is null when no row matches or
            // the query fails, and failures are only printed.
            cc = mDb.rawQuery("select * from Items where Id = ?", new String[]{String.valueOf(Id)});

            model = createItemWithCursor(cc);

            myCommitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cc != null)
                cc.close();
            close();
        }

        return model;
    }

    private static Item createItemWithCursor(Cursor cc) {

        // Reads every row and keeps the last one, so an empty cursor gives null. Description,
        // SortNo and Status are not read back.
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

    public synchronized static ArrayList<ItemDetail> getItemDetail(long Id) throws Exception {

        ArrayList<ItemDetail> list = new ArrayList<ItemDetail>();
        Cursor cc = null;
        try {

            open();
            myBeginTransaction();

            // Returns an empty list when the item has no details or the query fails.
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
        // Failures are printed and rolled back, not rethrown.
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

    public synchronized static void addFlavors(Flavors model) throws Exception {

        // TenantId comes from the application. The value order matches the four columns below.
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

    public synchronized static void getAllFlavors(ArrayList<Flavors> flavorsList) {

        String[] args = new String[]{String.valueOf(mAppcts.TenantId)};
        // Not declared to throw. On failure flavorsList is left empty or partly filled.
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

        try {

            // Failures are printed and rolled back, not rethrown.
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

    public synchronized static void addMemberCategories(MemberCategory model) throws Exception {

        try {

            // Seven values in the order of the column list below. TenantId comes from the
            // application.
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
                // DiscountRate is read as a short, so any fraction is dropped (a stored 9.5 reads
                // back as 9), and the value must fit in -32768 to 32767.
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
        try {

            open();
            myBeginTransaction();

            // Member rows are also scoped by branch, so this clears only the current branch's
            // members.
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

    public synchronized static void addMemberInfo(MemberInfo memberInfo) throws Exception {

        try {

            // hasPwd is stored as the text "true" or "false", not as 0 or 1.
            String hasPwd = "false";

            if (memberInfo.hasPwd) {
                hasPwd = "true";
            }

            // category must not be null. A null one throws while these values are built, so
            // nothing is inserted and the error is only printed. The order matches the 22 columns
            // below.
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

}
