/*
 * Drives a printer module by sending commands through the inherited execute method. Text and raw
 * data go out as single data commands. Bitmaps are flattened onto white, thresholded to black and
 * white, packed one bit per pixel and sent in row chunks sized to the buffer. Each chunk is a
 * 6-byte BCD header (width, row count, pixlevel) followed by rows of bytesForWidth(width) bytes,
 * built by buildHeader and filled by encodeRows through byteIndex and bitIndex. Scripted printing
 * with named bitmaps writes each image as a PNG under PRINT_DIR, rewrites the matching path lines
 * in the script, and clears the directory before and after the send.
 */
package com.newland.printer.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;

import com.newland.driver.command.printer.GetStatusCommand;
import com.newland.driver.command.printer.GetStatusCommand.GetStatusResponse;
import com.newland.driver.command.printer.InitCommand;
import com.newland.driver.command.printer.PaperThrowCommand;
import com.newland.driver.command.printer.PrintDataCommand;
import com.newland.driver.command.printer.PrintDataCommand.PrintDataResponse;
import com.newland.driver.command.printer.SetDensityCommand;
import com.newland.driver.command.printer.SetFontCommand;
import com.newland.driver.command.printer.SetLineSpaceCommand;
import com.newland.driver.command.printer.SetWordStockCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.BaseDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 通用打印模块，位图按数据包分段发送
 */
public class BitmapPrinter extends AbstractModule implements Printer {
    /**
     * Holds the PNG files written by the scripted print with bitmaps; its contents are removed
     * before the images are written and again after the command returns or fails.
     */
    private static final String PRINT_DIR = "/data/share/printBitmap";
    /**
     * RGB-only mask: encodeRows compares each pixel's red, green and blue against it, ignoring
     * alpha, so only pure white (0xFFFFFF) leaves a bit clear.
     */
    private int whiteMask = 0xFFFFFF;
    /**
     * Byte budget for the row data of one bitmap packet; print divides it by the bytes per row to
     * get rows per packet, e.g. 1024 / 48 = 21 rows for a 384-pixel width.
     */
    private int bufferSize = 1024;

    public BitmapPrinter(BaseDevice dev) {
        super(dev);
    }

    /**
     * Lets the caller set the per-packet byte budget that getBufferSize reports.
     */
    public BitmapPrinter(BaseDevice dev, int bufferSize) {
        super(dev);
        this.bufferSize = bufferSize;
    }

    /**
     * 构造一个位图起始字节数据 length为行数 width为位图宽度 pixlevel为位图调节亮暗等级
     */
    private byte[] buildHeader(int length, int width, int pixlevel) {
        // 6字节信头：宽度、行数、亮暗等级，各占2字节BCD
        byte[] data = new byte[6 + length * bytesForWidth(width)];
        Arrays.fill(data, (byte) 0);
        // Each header field is written as a 4-digit zero-padded decimal and packed into 2 BCD
        // bytes, e.g. width 384 becomes "0384", i.e. bytes 0x03 0x84.
        String widths = ISOUtils.padleft(width + "", 4, '0');
        byte[] width2byte = ISOUtils.str2bcd(widths, true);
        String lengths = ISOUtils.padleft(length + "", 4, '0');
        byte[] length2byte = ISOUtils.str2bcd(lengths, true);
        String pixleves = ISOUtils.padleft(pixlevel + "", 4, '0');
        byte[] pixleves2byte = ISOUtils.str2bcd(pixleves, true);
        // Fixed layout: bytes 0-1 hold the width, 2-3 the row count, 4-5 the pixlevel; row data
        // starts at byte 6, which byteIndex relies on.
        System.arraycopy(width2byte, 0, data, 0, 2);
        System.arraycopy(length2byte, 0, data, 2, 2);
        System.arraycopy(pixleves2byte, 0, data, 4, 2);
        return data;
    }

    /**
     * Pixels map most-significant bit first within each byte: x = 0 gives bit 7 and x = 9 gives
     * bit 6.
     */
    private int bitIndex(int position) {
        return 7 - position % 8;
    }

    /**
     * Offset into a packet buffer for pixel (x, y), with y counted from the packet's first row and
     * 6 added to skip the header; for width 384, x = 100 and y = 2 gives 48*2 + 12 + 6 = 114.
     */
    private int byteIndex(int x, int y, int width) {
        return bytesForWidth(width) * y + x / 8 + 6;
    }

    /**
     * Overridable: the chunking code reads the budget through this method, not the field, so a
     * subclass can change the packet size.
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * 每行所占数据字节长度 8个px为有一个字节，不足8位补0
     */
    protected int bytesForWidth(int width) {
        // Rounds up, so 384 pixels need 48 bytes and 385 need 49; the unused low bits of the last
        // byte are never set.
        return (width % 8 == 0) ? width / 8 : width / 8 + 1;
    }

    /**
     * 灰度化图片
     *
     * @return 灰度化后的图片
     */
    public Bitmap toMonochrome(Bitmap bmp) {
        int avg;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Transparent areas are composited onto white first, so they come out white rather than
        // taking whatever color channels the transparent pixels carry.
        bmp = whiteBackground(bmp);
        Bitmap resultMap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) {
                int pixel = resultMap.getPixel(w, h);
                int a = pixel & 0xFF000000;
                int r = (pixel & 0x00FF0000) >> 16;
                int g = (pixel & 0x0000FF00) >> 8;
                int b = pixel & 0x000000FF;
                // Weighted luminance followed by a hard cut: an average of 95 or less becomes
                // black, anything above becomes white, e.g. r = g = b = 200 turns white and r = g
                // = b = 50 turns black.
                avg = (int) ((float) g * 0.59 + (float) r * 0.3 + (float) b * 0.11);
                if (avg <= 95) {
                    avg = 0;
                } else {
                    avg = 255;
                }
                // Alpha is kept as it was; only the color channels are forced to 0 or 255.
                int gray = a | (avg << 16) | (avg << 8) | avg;
                resultMap.setPixel(w, h, gray);
            }
        }
        // The result is a new mutable copy; the caller's bitmap is only read.
        return resultMap;

    }

    /**
     * 缩放位图大小
     */
    public Bitmap scaleBitmap(Bitmap bmp, int width) {
        int srcw = bmp.getWidth();
        int srch = bmp.getHeight();
        // Uniform scale keeps the aspect ratio: a 768 x 200 image scaled to 384 gets ratio 0.5 and
        // becomes 384 x 100, with filtering on.
        float scaleRatio = width / (float) srcw;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio);
        return Bitmap.createBitmap(bmp, 0, 0, srcw, srch, matrix, true);
    }

    /**
     * 根据参数阀值重画图片
     */
    public Bitmap toBinaryThumbnail(Bitmap bmp, int w, int h, int pxThreshold) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        int r = 0, g = 0, b = 0, a = 0;
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[width * y + x];
                // The arithmetic shift keeps the sign, so a fully opaque alpha gives -1 here, and
                // shifting back by 24 restores 0xFF000000.
                a = (color & 0xFF000000) >> 24;
                r = (color & 0x00FF0000) >> 16;
                g = (color & 0x0000FF00) >> 8;
                b = color & 0x000000FF;
                r = r > pxThreshold ? 255 : 0;
                g = g > pxThreshold ? 255 : 0;
                b = b > pxThreshold ? 255 : 0;
                pixels[width * y + x] = (a << 24) | (r << 16) | (g << 8) | b;
                // Only a pixel with alpha 0xFF and all three channels above the threshold stays
                // white; every other pixel, including any partly transparent one, becomes opaque
                // black. With threshold 100, (150, 150, 90) turns black because blue fails.
                if (pixels[width * y + x] == 0xffffffff)
                    pixels[width * y + x] = 0xffffffff;
                else
                    pixels[width * y + x] = 0xff000000;
            }
        }
        Bitmap map = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        map.setPixels(pixels, 0, width, 0, 0, width, height);
        // The result is w by h; the callers here pass the source's own width and height, so the
        // size is kept.
        return ThumbnailUtils.extractThumbnail(map, w, h);
    }

    /**
     * Depth-first delete: plain files are deleted and directories have their entries deleted, but
     * the directory passed in and each subdirectory stay in place, now empty. A missing path does
     * nothing and failed deletes are ignored.
     */
    public void deleteRecursively(File filePath) {
        if (filePath.exists()) {
            if (filePath.isFile()) {
                filePath.delete();
            } else {
                String[] childs = filePath.list();
                for (String child : childs) {
                    File fileDelete = new File(filePath.getAbsolutePath() + "/" + child);
                    deleteRecursively(fileDelete);
                }
            }
        }
    }


    @Override
    public void autoSetThreshold(boolean isAuto) {
        // Always throws here; HardwareAwarePrinter overrides it.
        throw new UnsupportedOperationException("not support this method!");
    }

    /**
     * 背景转白
     *
     * @param bmp 原始bitmap
     */
    public Bitmap whiteBackground(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bmp2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fill white first, then draw the source 1:1 over it, so transparent and semi-transparent
        // pixels are blended onto white in an ARGB_8888 result.
        new Canvas(bmp2).drawColor(Color.WHITE);
        new Canvas(bmp2).drawBitmap(bmp, new Rect(0, 0, width, height), new Rect(0, 0, width, height), null);
        return bmp2;
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext context, byte[] data,
                                        long timeout, TimeUnit timeUnit) {
        // Null or empty data returns SUCCESS without contacting the device; otherwise this behaves
        // exactly like print with a context.
        if (data == null || data.length == 0) {
            return PrinterResult.SUCCESS;
        } else {
            return print(context, data, timeout, timeUnit);
        }
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PRINTER;
    }

    @Override
    public PrinterStatus getStatus() {
        GetStatusCommand cmd = new GetStatusCommand();
        // Uses the one-argument execute, without the caller-supplied timeout that the print
        // methods take.
        return ((GetStatusResponse) execute(cmd)).getStatus();
    }

    @Override
    public void init() {
        execute(new InitCommand());
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public void paperThrow(ThrowType throwType, int v) {
        execute(new PaperThrowCommand(throwType, v));
    }

    @Override
    public PrinterResult print(int pixlevel, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // Converts to black and white first, so encodeRows only has to tell pure white from
        // everything else.
        bitmap = toMonochrome(bitmap);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int offset = 0;
        byte[] feedData;
        // Rows per packet: for width 384 and the default 1024-byte budget that is 1024 / 48 = 21.
        int splitLines = this.getBufferSize() / bytesForWidth(width);
        // Trace for height 50 at 21 rows per packet: rows 0-20 and 21-41 go out as intermediate
        // packets, then offset 42 falls into the else branch and sends the last 8 rows. A
        // zero-height bitmap sends one packet holding only the header.
        while (offset <= height) {
            if (offset + splitLines < height) {
                feedData = encodeRows(bitmap, offset, splitLines, width, pixlevel);
                // Intermediate responses are not inspected; only the final packet's result is
                // returned.
                execute(new PrintDataCommand((byte) 0x4d, PrintContext.defaultContext(), feedData), timeout, timeUnit);
                offset = offset + splitLines;
            } else {
                feedData = encodeRows(bitmap, offset, height - offset, width, pixlevel);
                PrintDataResponse printDataResponse = (PrintDataResponse) execute(new PrintDataCommand((byte) 0x4d, PrintContext.defaultContext(), feedData), timeout, timeUnit);
                return printDataResponse.getResult();
            }
        }
        return null;

    }

    @Override
    public PrinterResult print(PrintContext context, byte[] data, long timeout, TimeUnit timeUnit) {
        // Null or empty data returns SUCCESS without sending anything.
        if (data == null || data.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // Raw data goes out under command code 0x5a with the caller's context, in a single command
        // whatever its size.
        PrintDataCommand printDataCommand = new PrintDataCommand((byte) 0x5a, context, data);
        PrintDataResponse printDataResponse = (PrintDataResponse) execute(printDataCommand, timeout, timeUnit);
        return printDataResponse.getResult();
    }

    @Override
    public PrinterResult print(String string, long timeout, TimeUnit timeUnit) {
        // Only null short-circuits; an empty string is still sent as an empty payload.
        if (string == null) {
            return PrinterResult.SUCCESS;
        }
        byte[] data;
        try {
            // Text is encoded as GBK; a JVM without that charset surfaces as DeviceRTException
            // with code -105.
            data = string.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            throw new DeviceRTException(-105, e.getMessage(), e);
        }
        PrintContext context = PrintContext.defaultContext();
        PrintDataCommand printDataCommand = new PrintDataCommand((byte) 0x5a, context, data);
        PrintDataResponse printDataResponse = (PrintDataResponse) execute(printDataCommand, timeout, timeUnit);
        return printDataResponse.getResult();
    }

    @Override
    public void print(Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        if (bitmap == null) {
            return;
        }
        // Images wider than 384 pixels are scaled down to exactly 384 wide, keeping the aspect
        // ratio; narrower ones are sent unscaled.
        if (bitmap != null && bitmap.getWidth() > 384) {
            bitmap = scaleBitmap(bitmap, 384);
        }
        // The first argument is (384 - width) / 2, e.g. 42 for a 300-pixel-wide image and 0 for
        // anything scaled to 384. It is passed as pixlevel, and on HardwareAwarePrinter the
        // overriding four-argument print receives it.
        print((384 - bitmap.getWidth()) / 2, bitmap, timeout, timeUnit);
    }

    @Override
    public PrinterResult printByScript(PrintContext context, byte[] data, long timeout, TimeUnit timeUnit) {
        if (data == null || data.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // Script data is sent unchanged under command code 0x4a.
        PrintDataCommand printDataCommand = new PrintDataCommand((byte) 0x4a, context, data);
        PrintDataResponse printDataResponse = (PrintDataResponse) execute(printDataCommand, timeout, timeUnit);
        return printDataResponse.getResult();
    }

    @Override
    public PrinterResult printByScript(PrintContext context, byte[] data, Map<String, Bitmap> bitmaps, long timeout, TimeUnit timeUnit) {
        if (data == null || data.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrinterResult result = null;
        try {
            String script = null;
            // Clears leftovers from earlier runs before the new PNGs are written.
            deleteRecursively(new File(PRINT_DIR));
            // The script is decoded as GBK so path lines can be rewritten as text, then re-encoded
            // as GBK for the send.
            script = new String(data, "GBK");
            PrintDataCommand printDataCommand = null;
            if (bitmaps != null) {
                for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
                    String key = entry.getKey();
                    Bitmap bmp = entry.getValue();
                    // Each image is capped at 384 pixels wide and binarized with threshold 100
                    // before it is saved.
                    if (bmp != null && bmp.getWidth() > 384) {
                        bmp = scaleBitmap(bmp, 384);
                    }
                    Bitmap up = toBinaryThumbnail(bmp, bmp.getWidth(), bmp.getHeight(), 100);
                    File dir = new File(PRINT_DIR);
                    // Permissions are applied only when the directory is created: writable by the
                    // owner, readable and executable by everyone; each PNG gets the same settings.
                    if (!dir.exists()) {
                        dir.mkdirs();
                        dir.setWritable(true, true);
                        dir.setReadable(true, false);
                        dir.setExecutable(true, false);
                    }
                    // createTempFile gives every bitmap a unique name in the directory, so images
                    // from one call never overwrite each other.
                    File data1 = File.createTempFile("bitmap", ".png", dir);
                    data1.setWritable(true, true);
                    data1.setReadable(true, false);
                    data1.setExecutable(true, false);
                    FileOutputStream outputStream = new FileOutputStream(data1);
                    up.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();

                    // Every occurrence of the line "path:<key>\n" is replaced with the PNG's
                    // absolute path; a key with no such line still gets a file, but the script
                    // never points at it.
                    if (script.indexOf("path:" + key + "\n") != -1) {
                        script = script.replace("path:" + key + "\n", "path:" + data1.getAbsolutePath() + "\n");
                    }
                }
                // Sent only after all images are on disk; the files are removed in finally, after
                // execute has returned.
                printDataCommand = new PrintDataCommand((byte) 0x4a, context, script.getBytes("GBK"));
                PrintDataResponse printDataResponse = (PrintDataResponse) execute(printDataCommand, timeout, timeUnit);
                result = printDataResponse.getResult();
            } else {
                // With no bitmap map the original bytes are sent as they are, but PRINT_DIR is
                // still cleared.
                printDataCommand = new PrintDataCommand((byte) 0x4a, context, data);
                PrintDataResponse printDataResponse = (PrintDataResponse) execute(printDataCommand, timeout, timeUnit);
                result = printDataResponse.getResult();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            deleteRecursively(new File(PRINT_DIR));
        }
        return result;
    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        throw new UnsupportedOperationException("not support this method!");
    }

    @Override
    public void setDensity(int density) {
        execute(new SetDensityCommand(density));
    }

    @Override
    public void setFontType(LiteralType type, FontSettingScope fontSettingScope, FontType value) {
        execute(new SetFontCommand(type, fontSettingScope, value));
    }

    @Override
    public void setLineSpace(int space) {
        execute(new SetLineSpaceCommand(space));
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        execute(new SetWordStockCommand(wordStockType));
    }


    /**
     * 图像数据拆包
     *
     * @param bitmap 待打印图片
     * @param offset 偏移
     * @param num    拆包数据位图总行数
     * @param width  位图宽度
     */
    protected byte[] encodeRows(Bitmap bitmap, int offset, int num, int width, int pixlevel) {
        //1、构建头部信息
        byte[] data = buildHeader(num, width, pixlevel);
        // Only bitmap rows offset to offset + num - 1 are read, and they are written from packet
        // row 0, e.g. offset 21 puts bitmap row 21 at byte 6.
        for (int y_offset = offset; y_offset < offset + num; y_offset++) {
            for (int x = 0; x < width; x++) {
                int bufferIndex = byteIndex(x, y_offset - offset, width);
                int bitIndex = bitIndex(x);
                // Any pixel whose RGB is not exactly white sets its bit; alpha is ignored.
                int value = bitmap.getPixel(x, y_offset) & whiteMask;
                if (value != whiteMask) {
                    data[bufferIndex] |= 1 << bitIndex;
                    data[bufferIndex] = (byte) (data[bufferIndex] & 0xff);
                }
            }
        }
        return data;
    }
}
