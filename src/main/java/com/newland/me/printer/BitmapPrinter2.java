/*
 * Drives a printer module by turning each operation into a command object and running it through
 * the inherited execute or executeWithTimeout calls. Bitmaps are flattened on white and
 * thresholded to black and white. They are then cut into bands of rows whose packed one-bit
 * raster, behind a 6-byte BCD header, fits the buffer size, and each band goes out as an 'M' print
 * command. Text and scripts go out as 'Z' or 'J' commands. The script variant with images saves
 * each bitmap as a PNG in a shared directory, rewrites the matching path lines and empties that
 * directory before and after.
 */
package com.newland.me.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;

import com.newland.me.command.printer.DensityCommand;
import com.newland.me.command.printer.FontCommand;
import com.newland.me.command.printer.InitCommand;
import com.newland.me.command.printer.LineSpaceCommand;
import com.newland.me.command.printer.PaperThrowCommand;
import com.newland.me.command.printer.PrintCommand;
import com.newland.me.command.printer.StatusCommand;
import com.newland.me.command.printer.WordStockCommand;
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
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BitmapPrinter2 extends AbstractDeviceModule implements Printer {
    /**
     * Directory where printByScript writes its temporary PNG files; its files are deleted at the
     * start and in the finally block of that method.
     */
    private static final String BITMAP_DIR = "/data/share/printBitmap";
    /**
     * Mask that drops the alpha byte, so a pixel counts as white only when all 24 RGB bits are
     * set, whatever its alpha.
     */
    private int whiteMask = 0xffffff;
    /**
     * Packet size in bytes that sets how many rows each raster band holds; with the default 1024
     * and a width of 384, each row takes 48 bytes, giving 21 rows per band.
     */
    private int bufferSize = 1024;

    public int getBufferSize() {
        return bufferSize;
    }

    public BitmapPrinter2(DeviceConnection device) {
        super(device);
    }

    public BitmapPrinter2(DeviceConnection device, int bufferSize) {
        super(device);
        this.bufferSize = bufferSize;
    }


    /**
     * One bit per pixel, with the width rounded up to whole bytes: 384 gives 48 and 100 gives 13.
     */
    protected int bytesPerRow(int w) {
        if (w % 8 == 0) {
            return (w / 8);
        }
        return (w / 8) + 1;
    }

    /**
     * 6-byte header (BCD width, height, offset) followed by the zeroed raster area.
     */
    private byte[] buildHeader(int height, int width, int offset) {
        byte[] image = new byte[(bytesPerRow(width) * height) + 6];
        Arrays.fill(image, (byte) 0);
        // Each value is left-padded to four decimal digits and packed two digits per byte, so a
        // width of 384 becomes "0384" and fills header bytes 0 and 1.
        byte[] widthRawBytes = ISOUtils.str2bcd(ISOUtils.padleft(width + "", 4, '0'), true);
        byte[] heightRawBytes = ISOUtils.str2bcd(ISOUtils.padleft(height + "", 4, '0'), true);
        byte[] offsetRawBytes = ISOUtils.str2bcd(ISOUtils.padleft(offset + "", 4, '0'), true);
        System.arraycopy(widthRawBytes, 0, image, 0, 2);
        System.arraycopy(heightRawBytes, 0, image, 2, 2);
        System.arraycopy(offsetRawBytes, 0, image, 4, 2);
        return image;
    }

    /**
     * Pixels are packed most significant bit first: x=0 maps to bit 7, x=7 to bit 0, and x=8 to
     * bit 7 of the next byte.
     */
    private int bitPosition(int x) {
        final int w = 7;
        return w - (x % 8);
    }

    /**
     * Adds 6 to skip the header; for x=10, y=2 and w=384 the index is 48*2 + 1 + 6 = 103.
     */
    private int byteOffset(int x, int y, int w) {
        return bytesPerRow(w) * y + x / 8 + 6;
    }

    /**
     * Luminance is computed as 0.3R + 0.59G + 0.11B after transparency has been flattened onto
     * white. A value of 95 or less becomes black and anything else becomes white, with alpha kept:
     * grey (90,90,90) turns black and (100,100,100) turns white.
     */
    public Bitmap binarize(Bitmap src) {

        int w = src.getWidth();
        int h = src.getHeight();
        src = flattenOnWhite(src);
        // The ARGB copy is made mutable because setPixel below writes into it.
        Bitmap res = src.copy(Bitmap.Config.ARGB_8888, true);

        for (int i = 0; i < w; ++i) {
            for (int j = 0; j < h; ++j) {
                int color = res.getPixel(i, j);
                int alpha = 0xFF000000 & color;
                int R = (0x00FF0000 & color) >> 16;
                int G = (0x0000FF00 & color) >> 8;
                int B = (0x000000FF & color);
                double gray = (G * 0.59) + (R * 0.3) + (B * 0.11);

                if ((int) gray <= 95) {
                    gray = 0;
                } else {
                    gray = 255;
                }
                int grayColor = (int) gray;
                color = alpha | (grayColor << 16) | (grayColor << 8)
                        | grayColor;
                res.setPixel(i, j, color);
            }
        }
        return res;
    }

    /**
     * Scales uniformly, so height follows the same factor: a 768x200 image with maxWidth 384 gets
     * scale 0.5 and becomes 384x100, and narrower images are enlarged.
     */
    public Bitmap scaleToWidth(Bitmap txt, int maxWidth) {
        int w = txt.getWidth();
        int h = txt.getHeight();
        float scale = maxWidth / (float) w;

        Matrix m = new Matrix();
        m.postScale(scale, scale);

        txt = Bitmap
                .createBitmap(txt, 0, 0, w, h, m, true);

        return txt;
    }

    /**
     * Each colour channel is thresholded on its own. A pixel survives as opaque white only if R, G
     * and B are all above the threshold and alpha is 0xff; every other pixel becomes opaque black.
     * With 0xB4, (200,200,200) stays white and (200,170,200) turns black. ThumbnailUtils then fits
     * the result to the requested size.
     */
    public Bitmap thumbnail(Bitmap bitmap, int outWidth, int outHeight, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];

                int alpha = (0xff000000 & color) >> 24;
                int R = (0x00ff0000 & color) >> 16;
                int G = (0x0000ff00 & color) >> 8;
                int B = (0x000000ff & color);

                R = R > threshold ? 0xff : 0x00;
                G = G > threshold ? 0xff : 0x00;
                B = B > threshold ? 0xff : 0x00;

                color = (alpha << 24) | (R << 16) | (G << 8) | B;
                pixels[y * width + x] = color;

                // anything not opaque white becomes opaque black
                if (pixels[y * width + x] == 0xffffffff) {
                    pixels[y * width + x] = 0xffffffff;
                } else {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, outWidth, outHeight);

        return bitmap;
    }

    /**
     * Deletes all files below the given path; directories themselves are kept.
     */
    public void deleteRecursively(File path) {
        // Missing paths are ignored, files are deleted, and directories are walked by building
        // each child path from the parent's absolute path.
        if (!path.exists()) {
            return;
        }
        if (path.isFile()) {
            path.delete();
            return;
        }
        for (String file : path.list()) {
            deleteRecursively(new File(path.getAbsolutePath() + "/" + file));
        }
    }

    /**
     * Copies rows startRow to startRow+heightBand-1 into band-relative rows. Any pixel whose RGB
     * is not pure white sets its bit, which marks ink. leftOffset only goes into the header and
     * does not shift the bits.
     */
    protected byte[] toRasterBytes(Bitmap image, int startRow, int heightBand, int w, int leftOffset) {

        byte[] raster = buildHeader(heightBand, w, leftOffset);
        for (int y = startRow; y < startRow + heightBand; y++) {
            for (int x = 0; x < w; x++) {
                int bytePos = byteOffset(x, y - startRow, w);
                int bitPos = bitPosition(x);
                int color = image.getPixel(x, y) & whiteMask;
                if (color != whiteMask) {
                    raster[bytePos] = (byte) ((raster[bytePos] | (1 << bitPos)) & 0xFF);
                }
            }
        }
        return raster;
    }

    @Override
    public void autoSetThreshold(boolean enabled) {
        // Not offered by this printer; callers get an UnsupportedOperationException.
        throw new UnsupportedOperationException("not support this method!");
    }

    /**
     * Drawing the source onto a canvas already filled with opaque white blends semi-transparent
     * pixels over paper colour. Fully transparent areas then read as white instead of by their
     * hidden RGB values.
     */
    public Bitmap flattenOnWhite(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(0xffffffff);
        canvas.drawBitmap(src, new Rect(0, 0, w, h), new Rect(0, 0, w, h), null);
        return out;
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext printContext, byte[] script, long timeout, TimeUnit timeUnit) {
        // An empty or null script reports SUCCESS without contacting the device; anything else
        // goes through the 'Z' print path.
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        return print(printContext, script, timeout, timeUnit);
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
        // Any failure, including a timeout or an unexpected response type, is reported as BUSY
        // instead of being thrown.
        try {
            return ((StatusCommand.StatusResponse) execute(new StatusCommand())).getPrinterStatus();
        } catch (Exception e) {
            return PrinterStatus.BUSY;
        }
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
    public void paperThrow(ThrowType throwType, int value) {
        execute(new PaperThrowCommand(throwType, value));
    }

    @Override
    public PrinterResult print(int mode, Bitmap image, long maxWaitingTime, TimeUnit timeUnit) {
        image = binarize(image);
        int h = image.getHeight();
        int w = image.getWidth();
        int maxPacketSize = getBufferSize();
        int heightBand = maxPacketSize / bytesPerRow(w);
        int y;

        PrinterResult printRet = null;
        // send the image in bands of rows that fit into one packet
        for (y = 0; y <= h; y += heightBand) {
            if (y + heightBand < h) {
                byte[] imageByte = toRasterBytes(image, y, heightBand, w, mode);
                // The 'M' code carries a raster band and always uses the default print context.
                PrintCommand command = new PrintCommand((byte) 'M', PrintContext.defaultContext(), imageByte);
                executeWithTimeout(command, maxWaitingTime, timeUnit);
            } else {
                byte[] imageByte = toRasterBytes(image, y, h - y, w, mode);
                PrintCommand command = new PrintCommand((byte) 'M', PrintContext.defaultContext(), imageByte);
                PrintCommand.PrintResponse response = (PrintCommand.PrintResponse) executeWithTimeout(command, maxWaitingTime, timeUnit);
                y += h - y;
                printRet = response.getResult();
                break;
            }
        }
        return printRet;
    }

    @Override
    public PrinterResult print(PrintContext printContext, byte[] script, long maxWaitingTime, TimeUnit timeUnit) {
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // The 'Z' code sends the caller's bytes unchanged with the caller's context.
        PrintCommand command = new PrintCommand((byte) 'Z', printContext, script);
        return ((PrintCommand.PrintResponse) this.executeWithTimeout(command, maxWaitingTime, timeUnit)).getResult();
    }

    @Override
    public PrinterResult print(String str, long maxWaitingTime, TimeUnit timeUnit) {
        if (null == str) {
            return PrinterResult.SUCCESS;
        }
        byte[] data;
        try {
            // Text is encoded as GBK; a missing charset becomes DeviceRTException with code -105.
            data = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            throw new DeviceRTException(-105, e.getMessage(), e);
        }
        PrintCommand command = new PrintCommand((byte) 'Z', PrintContext.defaultContext(), data);
        return ((PrintCommand.PrintResponse) executeWithTimeout(command, maxWaitingTime, timeUnit)).getResult();
    }

    @Override
    public void print(Bitmap image, long maxWaitingTime, TimeUnit timeUnit) {
        // Images wider than 384 pixels are scaled down to 384, and narrower ones are centred; a
        // 200-pixel image gets an offset of (384-200)/2 = 92.
        Bitmap destImage = image;
        if (destImage == null) {
            return;
        }
        if (destImage != null && destImage.getWidth() > 384) {
            destImage = scaleToWidth(image, 384);
        }
        print((384 - destImage.getWidth()) / 2, destImage, maxWaitingTime, timeUnit);
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] script, long maxWaitingTime, TimeUnit timeUnit) {
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // The 'J' code sends a script; this overload does no path rewriting.
        PrintCommand command = new PrintCommand((byte) 'J', printContext, script);
        return ((PrintCommand.PrintResponse) this.executeWithTimeout(command, maxWaitingTime, timeUnit)).getResult();
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] script, Map<String, Bitmap> bitmapMap, long maxWaitingTime, TimeUnit timeUnit) {
        // Each map key is an image path that the script is expected to name as "path:<key>\n".
        // Every bitmap is scaled to at most 384 wide, thresholded and saved as a PNG, and the
        // matching script line is repointed to the saved file. The script is decoded and
        // re-encoded as GBK.
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrintCommand.PrintResponse response = null;
        FileOutputStream outputStream = null;
        try {
            /**
             * 这里要进行清理文件
             */
            deleteRecursively(new File(BITMAP_DIR));
            /**
             * 将指令二进制脚本转为字符串进行操作
             */
            String scriptStr = new String(script, "GBK");
            if (null != bitmapMap) {
                /**
                 * 该方法只有在有图片需要打印时才执行
                 */
                for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
                    String imagePath = entry.getKey();
                    Bitmap imageBitmap = entry.getValue();
                    if (imageBitmap != null && imageBitmap.getWidth() > 384) {
                        imageBitmap = scaleToWidth(imageBitmap, 384);
                    }
                    // Passing the bitmap's own size means extractThumbnail keeps its dimensions,
                    // so this step mostly thresholds at 0xB4.
                    Bitmap newbitmap = thumbnail(imageBitmap, imageBitmap.getWidth(), imageBitmap.getHeight(), 0xB4);
                    File fileBitMapFolder = new File(BITMAP_DIR);
                    /***************************************************************************************
                     * 创建文件夹
                     ***************************************************************************************/
                    if (!fileBitMapFolder.exists()) {
                        fileBitMapFolder.mkdirs();
                        // The directory and files are made writable by the owner only but readable
                        // and executable by everyone.
                        fileBitMapFolder.setWritable(true, true);
                        fileBitMapFolder.setReadable(true, false);
                        fileBitMapFolder.setExecutable(true, false);
                    }
                    /**
                     * 创建随机文件名
                     */
                    File fileBitMap = File.createTempFile("bitmap", ".png", fileBitMapFolder);
                    /**
                     * 设置文件可读可写可执行权限
                     */
                    fileBitMap.setWritable(true, true);
                    fileBitMap.setReadable(true, false);
                    fileBitMap.setExecutable(true, false);
                    outputStream = new FileOutputStream(fileBitMap);
                    newbitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // Cleared after closing so the finally block does not close the same stream a
                    // second time.
                    outputStream = null;
                    // Only the exact "path:<key>" text followed by a newline is replaced. A key
                    // with no such line still has its file written, but the script is left
                    // unchanged.
                    if (scriptStr.indexOf("path:" + imagePath + "\n") != -1) {
                        scriptStr = scriptStr.replace("path:" + imagePath + "\n", "path:" + fileBitMap.getAbsolutePath() + "\n");
                    }
                }
                // The script is re-encoded once, after every path has been replaced.
                response = (PrintCommand.PrintResponse) executeWithTimeout(new PrintCommand((byte) 'J', printContext, scriptStr.getBytes("GBK")), maxWaitingTime, timeUnit);
            } else {
                response = (PrintCommand.PrintResponse) executeWithTimeout(new PrintCommand((byte) 'J', printContext, script), maxWaitingTime, timeUnit);
            }
        } catch (UnsupportedEncodingException e) {
            return PrinterResult.GENERAL_ERROR;
        } catch (IOException e) {
            return PrinterResult.GENERAL_ERROR;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // ignored
                }
            }
            try {
                /**
                 * 这里要进行清理文件
                 */
                deleteRecursively(new File(BITMAP_DIR));
            } catch (Exception e) {
                // ignored
            }
        }
        return response.getResult();
    }

    @Override
    public Boolean setBitmapThreshold(int Bitmapthreshold) {
        // Not offered by this printer; callers get an UnsupportedOperationException.
        throw new UnsupportedOperationException("not support this method!");
    }

    @Override
    public void setDensity(int density) {
        // Each setter below sends a single command through execute, with no caller-supplied
        // timeout, and returns nothing from the response.
        execute(new DensityCommand(density));
    }

    @Override
    public void setFontType(LiteralType literalType, FontSettingScope fontSettingScope, FontType fontType) {
        execute(new FontCommand(literalType, fontSettingScope, fontType));
    }

    @Override
    public void setLineSpace(int distance) {
        execute(new LineSpaceCommand(distance));
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        execute(new WordStockCommand(wordStockType));
    }


}
