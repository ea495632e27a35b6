/*
 * Drives NewLandPrinter against the K21Driver paper, whose text the test can read back. It
 * prepares the local database with a branch name and builds a bill with one plain line, one
 * long-named line with a size, and a cash payment. It then prints the bill and checks the torn-off
 * text line by line. The schema must exist before SetSysParam writes the branch name. The paper is
 * torn off once after myInitPrint, so the second tearOff holds only the bill.
 */
package com.taltetro.cloud.pos.print;

import com.newland.me.K21Driver;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.PayFlow;
import com.taltetro.cloud.pos.entity.SaleFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A bill printed by NewLandPrinter lands on the stand-in terminal's paper whole: the shop's
 * name, the bill number, its line, its payment, the thanks and the feed at the end.
 * (Needs print/NewLandPrinter.java in the build.)
 */
@RunWith(RobolectricTestRunner.class)
public class NewLandPrinterTest {

    @Test
    public void billLandsOnTheTerminalPaperWhole() throws Exception {
        ApplicationExt app = (ApplicationExt) RuntimeEnvironment.getApplication();
        app.TenantId = 7;
        // The tables are created once here so that the SetSysParam call below has somewhere to
        // write. The branch name it stores is what the first printed line is checked against.
        DbSQLite.setContext(app);
        DbSQLite.open();
        DbSQLite.createTable();
        DbSQLite.close();
        DbSQLite.SetSysParam("BranchName", "测试餐厅");

        BillInfo bill = new BillInfo();
        bill.BillNo = "B20240501001";
        bill.OperatorCode = "1001";
        bill.OperDate = "2024-05-01 12:30";
        SaleFlow line = new SaleFlow();
        line.ItemName = "宫保鸡丁";
        line.Qty = 1;
        line.Price = 28;
        line.Amount = 28;
        // This second line has Price 0 and no Amount, and the payment covers only the first line's
        // 28. It is there to check how a long name wraps and where the size goes under it.
        SaleFlow longName = new SaleFlow();
        longName.ItemName = "秘制香辣烤全羊腿饭";
        longName.itemSpecName = "大份";
        longName.Qty = 1;
        longName.Price = 0;
        PayFlow cash = new PayFlow();
        cash.PaymentCode = "CASH";
        cash.PaymentName = "现金";
        cash.PayAmt = 28;

        NewLandPrinter printer = new NewLandPrinter(app);
        printer.myInitPrint();
        // Tearing off here throws away whatever myInitPrint put on the paper, so the next tearOff
        // returns the bill alone.
        K21Driver.getInstance().getPaper().tearOff();
        printer.printBill(bill, new ArrayList<SaleFlow>(Arrays.asList(line, longName)), new ArrayList<PayFlow>(Arrays.asList(cash)));

        // A split limit of -1 keeps trailing empty strings, so the newline after the feed shows up
        // as a final "" element.
        List<String> paper = Arrays.asList(K21Driver.getInstance().getPaper().tearOff().split("\n", -1));
        // The branch name is preceded by twelve spaces of centring.
        assertEquals("            测试餐厅", paper.get(0));
        assertTrue(paper.get(1).endsWith("B20240501001"));
        assertTrue(paper.contains("1.宫保鸡丁           1     28.00"));
        // a name too long for one line goes on two, and its size follows
        int rest = paper.indexOf("  饭");
        assertEquals("  (大份)", paper.get(rest + 1));
        // The payment row is found by its distance from the end, six back, so a line added or
        // removed between it and the feed moves it off this index.
        assertTrue(paper.get(paper.size() - 6).contains("现金") && paper.get(paper.size() - 6).endsWith("28.00"));
        assertTrue(paper.contains("           谢谢惠顾!"));
        // Three single-space lines make the feed; the empty fourth element is what split leaves
        // after the last newline.
        assertEquals(Arrays.asList(" ", " ", " ", ""), paper.subList(paper.size() - 4, paper.size()));
    }
}
