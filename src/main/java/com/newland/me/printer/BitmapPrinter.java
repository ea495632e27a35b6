/*
 * Sends a bitmap or a print script to a printer over a control endpoint, choosing a command path
 * from the device model and, for SA1 hardware, the firmware version. print scales wide bitmaps to
 * 384 pixels and then routes to one of three senders. One sender writes a rotated PNG into a
 * shared directory and sends only its path. The other two binarize the image, split it into row
 * chunks sized by getBufferSize, stage each chunk as a hex line in a temp file and send the lines
 * one command each. printByScript uses the same version test to pick between the current and the
 * legacy script command. The auto-threshold flag is static, so a setting made through one instance
 * affects every later rotated print.
 */
package com.newland.me.printer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

import com.newland.me.command.config.BitmapThresholdCommand;
import com.newland.me.command.module.printer.BitmapFilePrintCommand;
import com.newland.me.command.module.printer.LegacyPrintCommand;
import com.newland.me.command.module.printer.PrintCommand;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.ControlEndpoint;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Every command is sent through the inherited execute, passing on the caller's interval and unit
 * where they are given.
 */
public class BitmapPrinter extends BasePrinter implements Printer {

    /**
     * Byte budget for one chunk in the line-by-line paths; getBufferSize returns it, and nothing
     * in this class changes it.
     */
    private int dotsPerLine = 3900;
    private final static String HW_ID_SA1 = "SA1";
    private final static String HW_ID_SA2 = "SA2";
    private static final String BITMAP_DIR2 = "/data/share/printBitmap";
    private final static BigDecimal[] FIRMWARE_VERSION_1_1_10 = new BigDecimal[]{new BigDecimal(1), new BigDecimal(
            1), new BigDecimal(10)};
    private final static BigDecimal[] FIRMWARE_VERSION_1_1_0 = new BigDecimal[]{new BigDecimal(1), new BigDecimal(
            1), new BigDecimal(0)};

    /**
     * Read on each call to printRotatedBitmap and passed with the file command; it is volatile so
     * that a change made through autoSetThreshold on another thread is seen by the next print.
     */
    private static volatile boolean autoThreshold = true;
    /**
     * Compares the SA1 firmware version with {@code ver}.
     * Returns 1 if the firmware is newer, 0 if equal, -1 if older.
     * SA2 hardware always counts as equal, any other hardware as older.
     */
    private int compareFirmware(BigDecimal[] ver) {
        // SA2 returns before the firmware string is parsed, so on SA2 the routing in print and
        // printByScript behaves as if the firmware equals whatever version is asked about.
        String platform = android.newland.os.NlBuild.VERSION.NL_HARDWARE_ID;

        if (HW_ID_SA2.equals(platform)) {
            return 0;
        } else if (HW_ID_SA1.equals(platform)) {
            // The first character of the firmware string is dropped, and the rest must hold at
            // least three dot-separated numeric parts. BigDecimal compares them numerically, so a
            // part of 10 ranks above 9, which a string comparison would not do.
            String firmware = android.newland.os.NlBuild.VERSION.NL_FIRMWARE.substring(1);
            String[] vers = firmware.split("\\.");

            BigDecimal fv1 = new BigDecimal(vers[0]);
            BigDecimal fv2 = new BigDecimal(vers[1]);
            BigDecimal fv3 = new BigDecimal(vers[2]);

            int cmp1 = fv1.compareTo(ver[0]);
            int cmp2 = fv2.compareTo(ver[1]);
            int cmp3 = fv3.compareTo(ver[2]);

            // Parts are compared in order, major first. Against 1.1.10, a firmware of 1.1.9 gives
            // cmp1 = 0, cmp2 = 0 and cmp3 = -1, so the result is -1. A firmware of 1.2.0 gives
            // cmp2 = 1 and returns 1 without looking at the third part.
            if (cmp1 == 0) {
                return cmp2 == 0 ? cmp3 : cmp2;
            }

            return cmp1;
        }

        return -1;
    }

    public BitmapPrinter(ControlEndpoint commonControlEndpoint) {
        super(commonControlEndpoint);
    }

    @Override
    public int getBufferSize() {
        return dotsPerLine;
    }

    @Override
    public Bitmap scaleToWidth(Bitmap bitmap, int width) {
        float scaleRate;
        int height = bitmap.getHeight();
        int oldWidth = bitmap.getWidth();
        // One factor scales both axes, so the aspect ratio is kept: a 768 x 1000 bitmap scaled to
        // width 384 uses 0.5 and comes out 384 x 500.
        scaleRate = (float) width / oldWidth;

        Matrix matrix = new Matrix();

        matrix.postScale(scaleRate, scaleRate);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, height, matrix, true);
        return bitmap;
    }


    /**
     * 按行打印的逻辑
     */
    public PrinterResult printBitmapLines(int hilightThreshold, Bitmap bitmap, long interval, TimeUnit unit) {
        // 二值化
        Bitmap bmp = binarize(bitmap);

        int height = bmp.getHeight();
        int width = bmp.getWidth();
        File tempFile = null;
        FileOutputStream fos = null;
        FileReader fr = null;
        BufferedReader br = null;

        try {
            // createTempFile already creates an empty file, so the delete and createNewFile that
            // follow leave an empty file at the same path, ready for appending.
            tempFile = File.createTempFile("printData", ".txt");

            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();//建立文件

            fos = new FileOutputStream(tempFile, true);
            int bytesPerRow = bytesPerRow(width);

            int offset = 0;

            // Rows per chunk are the buffer budget divided by the bytes one row needs; if
            // bytesPerRow gives 48, each chunk carries 3900 / 48 = 81 rows.
            int writeLines = getBufferSize() / bytesPerRow;

            int useLine = 0;

            // Full chunks are written while another full one still fits below the image height,
            // and the remainder goes out in the else branch. With 200 rows and 81 per chunk,
            // chunks start at rows 0 and 81, and the last one holds 200 - 162 = 38 rows. useLine
            // counts the lines written so that the reading loop can tell which one is last.
            while (offset <= height) {
                if (offset + writeLines < height) {
                    // 还足够再来一次写入长度单位，先写出再增加偏移量
                    fos.write(ISOUtils.hexString(toRasterBytes(bmp, offset, writeLines, width,
                            hilightThreshold)).getBytes
                            ("GBK"));
                    fos.write("\n".getBytes("GBK"));//创建新行
                    useLine++;
                    offset += writeLines;
                } else {
                    // 不够再来一次写入单元。只写出，就跳出循环
                    useLine++;
                    int remaindLines = height - offset;
                    fos.write(ISOUtils.hexString(
                            toRasterBytes(bmp, offset, remaindLines, width, hilightThreshold))
                            .getBytes("GBK"));
                    fos.write("\n".getBytes("GBK"));//创建新行
                    fos.flush();
                    fos.close();
                    break;
                }
            }

            // Each line is the hex text of one chunk, so reading it back with the default charset
            // gives the same characters, which hex2byte turns back into raster bytes.
            fr = new FileReader(tempFile);
            br = new BufferedReader(fr);

            String s;
            int count = 1;

            while ((s = br.readLine()) != null) {
                if (count == useLine) {
                    // Only the last chunk is sent with flag value 2, and its response decides the
                    // result; earlier chunks use 1, and their responses are not checked.
                    PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0X4D, PrintContext
                            .defaultContext(), ISOUtils.hex2byte(s), (byte) 2), interval,
                            unit);
                    tempFile.delete();
                    fr.close();
                    br.close();
                    return result.getResult();
                } else {
                    execute(new PrintCommand((byte) 0X4D, PrintContext
                            .defaultContext(), ISOUtils.hex2byte(s), (byte) 1), interval,
                            unit);
                    count++;
                }
            }
            fr.close();
            br.close();
            return PrinterResult.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(br);
            closeQuietly(fr);
            if (tempFile != null) {
                tempFile.delete();
            }
            // This cleanup runs on every exit, including a return from inside the loop; any
            // exception other than IOException reaches the caller only after the streams are
            // closed, the temp file is deleted and the binarized bitmap is recycled.
            if (!bmp.isRecycled()) {
                bmp.recycle();
                System.gc();
            }
        }

        return PrinterResult.GENERAL_ERROR;
    }

    @Override
    public void autoSetThreshold(boolean enabled) {
        autoThreshold = enabled;
    }

    /**
     * Close failures are ignored so that one failing stream does not stop the other closes or the
     * temp file deletion from running.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 按行打印的逻辑
     */
    public PrinterResult printBitmapLinesAlt(int hilightThreshold, Bitmap bitmap, long interval, TimeUnit unit) {
        // 二值化
        Bitmap bmp = binarize(bitmap);

        int height = bmp.getHeight();
        int width = bmp.getWidth();
        File tempFile = null;
        FileOutputStream fos = null;
        FileReader fr = null;
        BufferedReader br = null;

        try {
            tempFile = File.createTempFile("printData", ".txt");

            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();//建立文件

            fos = new FileOutputStream(tempFile, true);
            int bytesPerRow = bytesPerRow(width);

            int offset = 0;

            int writeLines = getBufferSize() / bytesPerRow;

            int useLine = 0;

            while (offset <= height) {
                if (offset + writeLines < height) {
                    // 还足够再来一次写入长度单位，先写出再增加偏移量
                    fos.write(ISOUtils.hexString(toRasterBytes(bmp, offset, writeLines, width,
                            hilightThreshold)).getBytes
                            ("GBK"));
                    fos.write("\n".getBytes("GBK"));//创建新行
                    useLine++;
                    offset += writeLines;
                } else {
                    // 不够再来一次写入单元。只写出，就跳出循环
                    useLine++;
                    int remaindLines = height - offset;
                    fos.write(ISOUtils.hexString(
                            toRasterBytes(bmp, offset, remaindLines, width, hilightThreshold))
                            .getBytes("GBK"));
                    fos.write("\n".getBytes("GBK"));//创建新行
                    fos.flush();
                    fos.close();
                    break;
                }
            }

            fr = new FileReader(tempFile);
            br = new BufferedReader(fr);

            String s;
            int count = 1;

            while ((s = br.readLine()) != null) {
                if (count == useLine) {
                    // Staging and chunking are the same as in printBitmapLines, but each chunk
                    // goes out as a LegacyPrintCommand, which takes no per-chunk flag; only the
                    // last response is returned.
                    LegacyPrintCommand.Response result = (LegacyPrintCommand.Response) execute(new LegacyPrintCommand((byte) 0X4D, PrintContext
                            .defaultContext(), ISOUtils.hex2byte(s)), interval, unit);
                    tempFile.delete();
                    fr.close();
                    br.close();
                    return result.getResult();
                } else {
                    execute(new LegacyPrintCommand((byte) 0X4D, PrintContext.defaultContext(), ISOUtils.hex2byte(s)), interval, unit);
                    count++;
                }
            }
            fr.close();
            br.close();
            return PrinterResult.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(br);
            closeQuietly(fr);
            if (tempFile != null) {
                tempFile.delete();
            }
            if (!bmp.isRecycled()) {
                bmp.recycle();
                System.gc();
            }
        }

        return PrinterResult.GENERAL_ERROR;
    }

    public PrinterResult printRotatedBitmap(int hilightThreshold, Bitmap bitmap, long interval, TimeUnit unit) {
        // 首先旋转180°
        Bitmap bmp = thumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(), 180);
        File tempFile = null;
        FileOutputStream out = null;

        try {
            // Permissions are set only when the directory is created here; an existing directory
            // keeps whatever permissions it already has.
            File f = new File(BITMAP_DIR2);

            // The directory and file are readable by all users because the command carries only the
            // file path. Whatever reads the image opens it by that path.
            if (!f.exists()) {
                f.mkdirs();
                f.setWritable(true, true);
                f.setReadable(true, false);
                f.setExecutable(true, false);
            }

            tempFile = File.createTempFile("bitmap", ".png", f);

            // Only the owner may write the PNG, while read and execute permission are granted to
            // everyone.
            tempFile.setWritable(true, true);
            tempFile.setReadable(true, false);
            tempFile.setExecutable(true, false);

            out = new FileOutputStream(tempFile);
            // PNG is lossless and ignores the quality argument, so the receiver gets the rotated
            // pixels unchanged.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is flushed before the command carries the file path, so the whole image
            // is on disk when the receiver opens it. The path is sent as GBK bytes together with
            // the threshold and the shared auto-threshold flag.
            out.flush();

            // 生成了文件再传输关联命令
            BitmapFilePrintCommand.Response result = (BitmapFilePrintCommand.Response) execute(new BitmapFilePrintCommand(tempFile
                    .getAbsolutePath().getBytes("gbk"), hilightThreshold, autoThreshold), interval, unit);

            return result.getResult();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The file is deleted only after execute has returned, so it stays in place while the
            // command is pending. Any exception, whether from writing the file or from the
            // command, ends in GENERAL_ERROR.
            try {
                if (out != null) {
                    out.close();
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            } catch (Exception e) {
            }
        }

        return PrinterResult.GENERAL_ERROR;
    }

    @Override
    public PrinterResult print(int hilightThreshold, Bitmap bitmap, long interval, TimeUnit unit) {
        Bitmap bmp = bitmap;

        // Only bitmaps wider than 384 pixels are scaled, down to exactly 384 with the height in
        // proportion; narrower ones are sent as they are.
        if (bmp != null && bmp.getWidth() > 384) {
            bmp = scaleToWidth(bitmap, 384);
        }

        // Only the N900 and N910 models consult the firmware; every other model uses
        // printBitmapLines with PrintCommand.
        if (Build.MODEL.equalsIgnoreCase("N900") || Build.MODEL.equalsIgnoreCase("N910")) {
            // 其他版本的固件兼容方式走了这里
            if (compareFirmware(FIRMWARE_VERSION_1_1_10) > -1) {
                // Firmware at 1.1.10 or newer, and every SA2 device, sends the image as a file
                // path.
                return printRotatedBitmap(hilightThreshold, bmp, interval, unit);
            } else if (compareFirmware(FIRMWARE_VERSION_1_1_0) > -1) {
                // Firmware from 1.1.0 up to, but not including, 1.1.10 sends row chunks with
                // PrintCommand.
                return printBitmapLines(hilightThreshold, bmp, interval, unit);
            } else {
                // Older SA1 firmware, and hardware that is neither SA1 nor SA2, gets -1 from both
                // comparisons and falls through to the legacy chunk commands.
                return printBitmapLinesAlt(hilightThreshold, bmp, interval, unit);
            }
        } else {
            return printBitmapLines(hilightThreshold, bmp, interval, unit);
        }
    }

    @Override
    public PrinterResult printByScript(PrintContext printerContext,
                                       byte[] scriptData, long interval,
                                       TimeUnit unit) {
        // A null or empty script returns SUCCESS without sending anything.
        if (scriptData == null || scriptData.length == 0) {
            return PrinterResult.SUCCESS;
        }
        if (Build.MODEL.equalsIgnoreCase("N900") || Build.MODEL.equalsIgnoreCase("N910")) {
            // The split matches print: on an N900 or N910, firmware older than 1.1.0 or unknown
            // hardware uses the legacy command. Everything else, including newer firmware and
            // other models, uses PrintCommand with the caller's context.
            if (compareFirmware(FIRMWARE_VERSION_1_1_0) == -1) {
                LegacyPrintCommand.Response r = (LegacyPrintCommand.Response) execute(new LegacyPrintCommand((byte) 0X4A,
                        printerContext, scriptData), interval, unit);
                return r.getResult();
            }
        }

        PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0X4A,
                printerContext, scriptData), interval, unit);

        return result.getResult();
    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        try {
            // Any exception from the command becomes false; the response is not inspected, so true
            // means only that execute returned normally.
            execute(new BitmapThresholdCommand(threshold));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
