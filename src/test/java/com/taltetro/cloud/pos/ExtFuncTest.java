package com.taltetro.cloud.pos;

import static org.junit.Assert.assertEquals;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.ExtFunc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the money on a bill rests on: rounding, the small-change (抹零) rule of checkout,
 * the amount texts, and the bill number.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtFuncTest {

    @Test
    public void roundIsHalfUpOnTheDecimalValue() {
        assertEquals(2.68, ExtFunc.round(2.675, 2), 0);
        assertEquals(1.01, ExtFunc.round(1.005, 2), 0);
        assertEquals(3, ExtFunc.round(2.5, 0), 0);
        assertEquals(-2.68, ExtFunc.round(-2.675, 2), 0);
        assertEquals(0.001, ExtFunc.round(0.0005, 3), 0);
        // A member price as OrderActivity works it out: 28.5 at 90 % with the float 0.01f.
        assertEquals(25.65, ExtFunc.round(28.5 * 90 * 0.01f, 2), 0);
        // Sums of prices that binary doubles get slightly wrong.
        assertEquals(0.3, ExtFunc.round(0.1 + 0.2, 2), 0);
    }

    @Test
    public void smallChangeDropsTheCentsAndLeavesTheRestAsTheOddRow() {
        // checkout: 50.37 for sale gives 50.30 due and a rounding (Odd) row of 0.07
        double due = ExtFunc.smallChangeRound(PosEnumSellWay.SALE, 50.37);
        assertEquals(50.3, due, 0);
        assertEquals(0.07, ExtFunc.round(50.37 - due, 2), 0);
        // amounts without cents are due in full, so no Odd row is made (mTotalNeedPay == mTotalSaleAmt)
        assertEquals(35.5, ExtFunc.smallChangeRound(PosEnumSellWay.SALE, 35.5), 0);
        assertEquals(20, ExtFunc.smallChangeRound(PosEnumSellWay.SALE, 20), 0);
        assertEquals(0.3, ExtFunc.smallChangeRound(PosEnumSellWay.SALE, Math.abs(ExtFunc.round(0.1 + 0.2, 2))), 0);
        // a return passes the amount's absolute value the same way
        assertEquals(12.3, ExtFunc.smallChangeRound(PosEnumSellWay.RETURN, 12.34), 0);
    }

    @Test
    public void cutLastZeroShowsAmountsWithoutTrailingZeros() {
        assertEquals("20", ExtFunc.CutLastZero(12.5 + 7.5));
        assertEquals("12.5", ExtFunc.CutLastZero(12.50));
        assertEquals("0", ExtFunc.CutLastZero(0));
        assertEquals("0.07", ExtFunc.CutLastZero(0.07));
        assertEquals("7.46", ExtFunc.CutLastZero(7.456));
        assertEquals("-3.1", ExtFunc.CutLastZero(-3.10));
        assertEquals("100000", ExtFunc.CutLastZero(100000));
        assertEquals("0.3", ExtFunc.CutLastZero(0.1 + 0.2));
    }

    @Test
    public void newBillNoFollowsTheDaysLastNumberAndIsKeptAsLastBillNo() throws Exception {
        ApplicationExt app = (ApplicationExt) RuntimeEnvironment.getApplication();
        app.TenantId = 7;
        DbSQLite.setContext(app);
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
        String yyMMdd = new SimpleDateFormat("yyMMdd", Locale.CHINA).format(now);
        // what login stores from clientinfo
        DbSQLite.SetSysParam("BranchCode", "001");
        DbSQLite.SetSysParam("ClientCode", "01");
        DbSQLite.SetSysParam("BillDate", today);
        DbSQLite.SetSysParam("BillMaxNo", "7");

        String first = ExtFunc.getNewBillNo();
        // OrderDishesActivity reuses a LastBillNo only if it has 21 characters and starts with
        // branch code + client code + today's yyMMdd.
        assertEquals("00101" + yyMMdd + "0000000008", first);
        assertEquals(21, first.length());
        assertEquals(first, DbSQLite.GetSysParam("LastBillNo", ""));
        assertEquals("00101" + yyMMdd + "0000000009", ExtFunc.getNewBillNo());

        // numbers of another day don't carry over
        DbSQLite.SetSysParam("BillDate", "2000-01-01");
        DbSQLite.SetSysParam("BillMaxNo", "41");
        assertEquals("00101" + yyMMdd + "0000000001", ExtFunc.getNewBillNo());
    }
}
