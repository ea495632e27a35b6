/*
 * Saves a bill with its sale lines through DbSQLite.addLocalBillInfo and checks what
 * getLocalBillInfo, querySaleFlowByBillNo and getBillInfoByCardNo read back. Before each test the
 * application's tenant and branch ids are set, then the store is opened, its tables created and
 * the store closed again. The test then saves the same bill number a second time with fewer lines.
 * It checks that this replaces both the bill and its lines rather than adding to them.
 */
package com.taltetro.cloud.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store of bills as the main-cashier sync fills it (addLocalBillInfo) and the order
 * screens read it back (getLocalBillInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class DbSQLiteTest {

    @Before
    public void openStore() throws Exception {
        // Tenant and branch ids are set on the application before it is handed to DbSQLite as its
        // context.
        ApplicationExt app = (ApplicationExt) RuntimeEnvironment.getApplication();
        app.TenantId = 7;
        app.BranchId = 3;
        DbSQLite.setContext(app);
        DbSQLite.open();
        // createTable runs between open and close; the test methods then call DbSQLite without
        // opening it themselves.
        DbSQLite.createTable();
        DbSQLite.close();
    }

    /**
     * Builds one sale line with Amount as price times quantity, e.g. 28.5 × 2 = 57, and fixed
     * flavour and spec values, so each field can be compared after a read.
     */
    private static SaleFlow line(String billNo, int rowNo, long itemId, String name, double price, double qty,
                                 PosEnumDiscountType discountType) {
        SaleFlow s = new SaleFlow();
        s.DataFlag = 1;
        s.BillNo = billNo;
        s.RowNo = rowNo;
        s.ItemId = itemId;
        s.ItemCode = "I" + itemId;
        s.ItemName = name;
        s.OriginalPrice = price;
        s.Price = price;
        s.Qty = qty;
        s.Amount = price * qty;
        s.DiscountType = discountType;
        s.FlavorAddAmount = 1.5;
        s.FlavorsIds = "11,12";
        s.itemSpecName = "大份";
        return s;
    }

    @Test
    public void billWithItsLinesReadsBackWholeAndASecondSaveReplacesIt() throws Exception {
        String billNo = "0010126060100000001";
        BillInfo bill = new BillInfo();
        bill.BillNo = billNo;
        bill.dataFlag = 1;
        bill.SaleWay = PosEnumSellWay.SALE;
        bill.billType = PosEnumBillType.FASTFOOD;
        bill.CardNo = "A12";
        bill.custNum = 4;
        bill.IsTakeAway = true;
        bill.OperatorCode = "1001";
        bill.billDate = "2026-06-01";
        bill.MemberInfo.MemberId = 55;
        bill.MemberInfo.MemberCode = "M55";
        bill.MemberInfo.MemberName = "张三";
        bill.MemberInfo.DiscountRate = 90;
        bill.MemberInfo.hasPwd = true;
        bill.saleFlowList = new ArrayList<>();
        // The second line's item id 3000000102 is above the int range, so reading it back checks
        // that ids keep their full long value.
        bill.saleFlowList.add(line(billNo, 1, 101, "宫保鸡丁", 28.5, 2, PosEnumDiscountType.None));
        bill.saleFlowList.add(line(billNo, 2, 3000000102L, "米饭", 2, 3, PosEnumDiscountType.PromotionsToofer));
        // SaleMoney is saved as set here; the read expects the same 69, not a total of the lines.
        bill.SaleMoney = 66 + 3;

        DbSQLite.addLocalBillInfo(bill);
        BillInfo read = DbSQLite.getLocalBillInfo(billNo);

        assertEquals(billNo, read.BillNo);
        assertEquals(1, read.dataFlag);
        assertEquals(PosEnumSellWay.SALE, read.SaleWay);
        assertEquals(PosEnumBillType.FASTFOOD, read.billType);
        assertEquals(69, read.SaleMoney, 0);
        assertEquals("A12", read.CardNo);
        assertEquals(4, read.custNum);
        assertTrue(read.IsTakeAway);
        assertEquals("2026-06-01", read.billDate);
        assertEquals(55, read.MemberInfo.MemberId);
        assertEquals("M55", read.MemberInfo.MemberCode);
        assertEquals("张三", read.MemberInfo.MemberName);
        assertEquals(90, read.MemberInfo.DiscountRate);
        assertTrue(read.MemberInfo.hasPwd);
        assertEquals(2, read.saleFlowList.size());
        for (SaleFlow expected : bill.saleFlowList) {
            // Lines are expected back in RowNo order, so RowNo 1 sits at index 0.
            SaleFlow got = read.saleFlowList.get(expected.RowNo - 1);
            assertEquals(expected.RowNo, got.RowNo);
            assertEquals(expected.ItemId, got.ItemId);
            assertEquals(expected.ItemName, got.ItemName);
            assertEquals(expected.Price, got.Price, 0);
            assertEquals(expected.Qty, got.Qty, 0);
            assertEquals(expected.Amount, got.Amount, 0);
            assertEquals(expected.DiscountType, got.DiscountType);
            assertEquals(expected.FlavorAddAmount, got.FlavorAddAmount, 0);
            assertEquals(expected.FlavorsIds, got.FlavorsIds);
            assertEquals(expected.itemSpecName, got.itemSpecName);
        }
        ArrayList<SaleFlow> lines = new ArrayList<>();
        DbSQLite.querySaleFlowByBillNo(lines, billNo);
        // querySaleFlowByBillNo fills the given list; the check accepts either order and picks the
        // line with RowNo 2 to compare its long item id.
        assertEquals(3000000102L, lines.get(0).RowNo == 2 ? lines.get(0).ItemId : lines.get(1).ItemId);

        // The same bill comes again with one line changed and one gone.
        bill.saleFlowList.clear();
        bill.saleFlowList.add(line(billNo, 1, 101, "宫保鸡丁", 28.5, 1, PosEnumDiscountType.None));
        bill.SaleMoney = 28.5;
        DbSQLite.addLocalBillInfo(bill);

        read = DbSQLite.getLocalBillInfo(billNo);
        assertEquals(28.5, read.SaleMoney, 0);
        // Only one line is read back, so the second save replaced the bill's lines instead of
        // adding to them.
        assertEquals(1, read.saleFlowList.size());
        assertEquals(1, read.saleFlowList.get(0).Qty, 0);
        ArrayList<BillInfo> byCard = new ArrayList<>();
        DbSQLite.getBillInfoByCardNo(byCard, "A12");
        // One bill for card A12 means the second save did not add a second bill row.
        assertEquals(1, byCard.size());
    }
}
