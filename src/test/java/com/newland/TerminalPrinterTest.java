/*
 * Prints through the printer module of a freshly connected device and compares what the terminal
 * driver's paper holds afterwards. connectPrinter initialises and connects the DeviceManager and
 * sets the connection parameters as the device bundle. It then takes and initialises the printer
 * and tears off any earlier output, so each test sees only its own prints.
 */
package com.newland;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.me.K21Driver;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * A receipt printed through the terminal's printer module, the way print.NewLandPrinter
 * connects the device and sends its lines, lands on the stand-in terminal's paper whole; a bitmap
 * lands on it as an image.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalPrinterTest {

    private Printer connectPrinter() throws Exception {
        DeviceManager deviceManager = ConnUtils.getDeviceManager();
        deviceManager.init(RuntimeEnvironment.getApplication(), "com.newland.me.K21Driver", new NSConnV100ConnParams(), null);
        deviceManager.connect();
        deviceManager.getDevice().setBundle(new NSConnV100ConnParams());
        Printer printer = (Printer) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
        K21Driver.getInstance().getPaper().tearOff();
        return printer;
    }

    @Test
    public void receiptLandsOnThePaperWhole() throws Exception {
        Printer printer = connectPrinter();

        String[] receipt = {
                "            测试餐厅",
                "单号:B20240501001",
                "--------------------------------",
                "1.宫保鸡丁              1  28.00",
                "2.米饭                  2   4.00",
                "合计:                      32.00",
                " "};
        for (String line : receipt) {
            // Each line is printed by its own call with a 30 second limit.
            printer.print(line, 30, TimeUnit.SECONDS);
        }

        StringBuilder expected = new StringBuilder();
        for (String line : receipt) {
            expected.append(line).append('\n');
        }
        // Every printed line, the last blank one included, is expected on the paper followed by a
        // newline; tearOff returns the paper's text.
        assertEquals(expected.toString(), K21Driver.getInstance().getPaper().tearOff());
    }

    @Test
    public void bitmapLandsOnThePaperAsAnImage() throws Exception {
        Printer printer = connectPrinter();
        Bitmap logo = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        // The left half, columns 0 to 49, is painted black and the right half stays white.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 50; x++) {
                logo.setPixel(x, y, Color.BLACK);
            }
        }

        printer.print(logo, 30, TimeUnit.SECONDS);

        List<BufferedImage> images = K21Driver.getInstance().getPaper().getImages();
        // A bitmap is expected to land as one image of the same 100 by 200 size, not as text.
        assertEquals(1, images.size());
        assertEquals(100, images.get(0).getWidth());
        assertEquals(200, images.get(0).getHeight());
        // Column 10 falls in the black half and column 80 in the white half; getRGB gives opaque
        // ARGB, so black is 0xFF000000.
        assertEquals(0xFF000000, images.get(0).getRGB(10, 150));
        assertEquals(0xFFFFFFFF, images.get(0).getRGB(80, 150));
    }
}
