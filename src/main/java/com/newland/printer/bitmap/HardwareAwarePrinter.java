/*
 * Chooses how a bitmap or script reaches the printer from the device model and, for hardware IDs
 * SA1 and SA2, the firmware version. Bitmaps are capped at 384 pixels wide and binarized with
 * threshold 180. They are then either saved as a PNG whose path is sent in one command, or encoded
 * into header-plus-rows chunks through the inherited encodeRows, stored one hex line per chunk in
 * a temp file, and replayed with line or script-line commands. Chunk size comes from the
 * getBufferSize override. The static autoThreshold flag, shared by every instance, is set by
 * autoSetThreshold and sent with each PNG print.
 */
package com.newland.printer.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.newland.os.NlBuild;
import android.os.Build;

import com.newland.driver.command.ext.printer.PrintBitmapCommand;
import com.newland.driver.command.ext.printer.PrintBitmapCommand.PrintBitmapResponse;
import com.newland.driver.command.ext.printer.PrintLineCommand;
import com.newland.driver.command.ext.printer.PrintLineCommand.PrintLineResponse;
import com.newland.driver.command.ext.printer.PrintScriptLineCommand;
import com.newland.driver.command.ext.printer.PrintScriptLineCommand.PrintScriptLineResponse;
import com.newland.driver.command.printer.SetBitmapThresholdCommand;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 根据硬件型号/硬件版本选择打印方式
 */
public class HardwareAwarePrinter extends BitmapPrinter implements Printer {
    private final static String HW_ID_SA1 = "SA1";
    private final static String HW_ID_SA2 = "SA2";

    /**
     * Three-part minimum firmware levels that compareFirmware checks part by part: 1.1.10 gates
     * the PNG path and 1.1.0 gates the line-command path.
     */
    private final static BigDecimal[] SA1_MIN_VERSION = new BigDecimal[]{new BigDecimal(1), new BigDecimal(1), new BigDecimal(10)};
    private final static BigDecimal[] SA2_MIN_VERSION = new BigDecimal[]{new BigDecimal(1), new BigDecimal(1), new BigDecimal(0)};

    /**
     * Same directory as the base class's PRINT_DIR; printViaPngFile creates its PNG here and
     * deletes it after each print.
     */
    private static final String PRINT_DIR2 = "/data/share/printBitmap";
    /**
     * Per-chunk byte budget returned by getBufferSize; for a 384-pixel width that gives 9999 / 48
     * = 208 rows per chunk.
     */
    private int bufferLimit = 9999;

    /**
     * Static and volatile, so the last autoSetThreshold call on any instance applies to every
     * later PNG print in the process and is seen across threads.
     */
    private static volatile boolean autoThreshold = true;

    public HardwareAwarePrinter(BaseDevice dev) {
        super(dev);
    }

    /**
     * Returns 0 for hardware SA2 whatever the minimum, -1 for any hardware other than SA1 or SA2,
     * and for SA1 the sign of comparing its firmware against the minimum.
     */
    private int compareFirmware(final BigDecimal[] minVersion) {
        String hardwareId = NlBuild.VERSION.NL_HARDWARE_ID;
        int result = 0;
        if (HW_ID_SA2.equals(hardwareId)) {
            return result;
        }

        if (HW_ID_SA1.equals(hardwareId)) {
            String firmware = NlBuild.VERSION.NL_FIRMWARE;
            // Drops the firmware string's first character and reads three dot-separated numeric
            // parts, e.g. "x1.1.12" gives 1, 1 and 12.
            String firmVersion = firmware.substring(1);
            String[] versions = firmVersion.split("\\.");

            BigDecimal firstMinVersion = new BigDecimal(versions[0]);
            BigDecimal secondMinVersion = new BigDecimal(versions[1]);
            BigDecimal thirdMinVersion = new BigDecimal(versions[2]);
            result = firstMinVersion.compareTo(minVersion[0]);
            int result1 = secondMinVersion.compareTo(minVersion[1]);
            int result2 = thirdMinVersion.compareTo(minVersion[2]);

            // Lexicographic order: the second part decides only if the first parts are equal, the
            // third only if both are. Against minimum 1.1.10, firmware 1.1.12 gives 1, 1.1.10
            // gives 0 and 1.0.20 gives -1. BigDecimal.compareTo returns only -1, 0 or 1, so
            // callers can test against -1.
            if (result == 0) {
                result = result1 == 0 ? result2 : result1;
            }

            return result;
        }
        return -1;
    }

    /**
     * Replaces the base 1024-byte budget, so the temp-file methods here chunk by 9999 bytes.
     */
    @Override
    public int getBufferSize() {
        return this.bufferLimit;
    }

    @Override
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Same uniform scale as the base method: a 1024-wide image scaled to 384 uses 0.375 on
        // both axes.
        float scale = newWidth / (float) width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Encoding every chunk into a file before sending yields lineCount, which the send loop needs
     * in order to recognise the last line.
     */
    public PrinterResult printViaTempFile(int pixlevel, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        PrinterResult result;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int offset = 0;
        byte[] feedData;
        //写入临时文件的数据行数
        int lineCount = 0;
        // With width 384 this is 208 rows per chunk; a 500-row image becomes chunks of 208, 208
        // and 84 rows, so lineCount ends at 3.
        int splitLines = this.getBufferSize() / bytesForWidth(width);
        // Binarizes into a new bitmap; that bitmap, not the caller's, is the one recycled in
        // finally.
        Bitmap preprocessed = toBinaryThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(), 180);
        try {

            File data;
            data = File.createTempFile("printData", ".txt");
            if (data.exists()) {

                data.delete();
            }
            data.createNewFile();
            // Append mode on a freshly created empty file; each chunk becomes one line of hex text
            // ended by a newline.
            FileOutputStream outputStream = new FileOutputStream(data, true);
            try {
            while (offset <= height) {
                if (offset + splitLines < height) {
                    feedData = encodeRows(preprocessed, offset, splitLines, width, pixlevel);
                    outputStream.write(ISOUtils.hexString(feedData).getBytes("GBK"));
                    outputStream.write("\n".getBytes("GBK"));
                    lineCount++;
                    offset = offset + splitLines;
                } else {
                    lineCount++;
                    feedData = encodeRows(preprocessed, offset, height - offset, width, pixlevel);
                    outputStream.write(ISOUtils.hexString(feedData).getBytes("GBK"));
                    outputStream.write("\n".getBytes("GBK"));
                    outputStream.flush();
                    outputStream.close();
                    break;
                }
            }
            } catch (IOException e) {
                data.delete();
                throw e;
            } finally {
                outputStream.close();
            }

            FileReader fileReader =new FileReader(data);
            BufferedReader reader =new BufferedReader(fileReader);
            try {
            String inputData ;
            // lines counts from 1, so it equals lineCount exactly on the last chunk.
            int lines = 1;
            while ((inputData = reader.readLine()) != null) {
                PrintLineCommand printLineCommand;
                if (lines == lineCount) {
                    // The last chunk carries flag 0x02 and its response is returned; earlier
                    // chunks carry 0x01 and their responses are not checked.
                    printLineCommand = new PrintLineCommand((byte) 0x4d, PrintContext.defaultContext(), ISOUtils.hex2byte(inputData), (byte)0x02);

                    PrintLineResponse printLineResponse = (PrintLineResponse) execute(printLineCommand, timeout, timeUnit);
                    result = printLineResponse.getResult();
                    // The temp file is deleted after the last line is sent, and also in finally
                    // if execute throws.
                    data.delete();
                    fileReader.close();
                    reader.close();
                    return result;
                }
                printLineCommand = new PrintLineCommand((byte) 0x4d, PrintContext.defaultContext(), ISOUtils.hex2byte(inputData), (byte)0x01);
                execute(printLineCommand, timeout, timeUnit);
                lines++;
            }
            } finally {
                fileReader.close();
                reader.close();
                data.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            if(!preprocessed.isRecycled()) {
                preprocessed.recycle();
                System.gc();
            }
        }
        // Reached only if the read-back loop ends without meeting line number lineCount.
        return PrinterResult.SUCCESS;
    }

    @Override
    public void autoSetThreshold(boolean isAuto) {
        // Only stores the flag; it reaches the device with the next printViaPngFile call.
        autoThreshold = isAuto;
    }

    /**
     * Same file-based chunking as printViaTempFile, but every chunk goes out as a script-line
     * command with no trailing flag byte; the last chunk is picked out only so its result can be
     * returned.
     */
    public PrinterResult printViaTempFileScript(int pixlevel, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        PrinterResult result;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int offset = 0;
        byte[] feedData;
        //写入临时文件的数据行数
        int lineCount = 0;
        int splitLines = this.getBufferSize() / bytesForWidth(width);
        Bitmap preprocessed = toBinaryThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(), 180);
        try {

            File data;
            data = File.createTempFile("printData", ".txt");
            if (data.exists()) {

                data.delete();
            }
            data.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(data, true);
            try {
            while (offset <= height) {
                if (offset + splitLines < height) {
                    feedData = encodeRows(preprocessed, offset, splitLines, width, pixlevel);
                    outputStream.write(ISOUtils.hexString(feedData).getBytes("GBK"));
                    outputStream.write("\n".getBytes("GBK"));
                    lineCount++;
                    offset = offset + splitLines;
                } else {
                    lineCount++;
                    feedData = encodeRows(preprocessed, offset, height - offset, width, pixlevel);
                    outputStream.write(ISOUtils.hexString(feedData).getBytes("GBK"));
                    outputStream.write("\n".getBytes("GBK"));
                    outputStream.flush();
                    outputStream.close();
                    break;
                }
            }
            } catch (IOException e) {
                data.delete();
                throw e;
            } finally {
                outputStream.close();
            }

            FileReader fileReader =new FileReader(data);
            BufferedReader reader =new BufferedReader(fileReader);
            try {
            String inputData ;
            int lines = 1;
            while ((inputData = reader.readLine()) != null) {
                PrintScriptLineCommand printLineCommand;
                if (lines == lineCount) {
                    printLineCommand = new PrintScriptLineCommand((byte) 0x4d, PrintContext.defaultContext(), ISOUtils.hex2byte(inputData));

                    PrintScriptLineResponse printLineResponse = (PrintScriptLineResponse) execute(printLineCommand, timeout, timeUnit);
                    result = printLineResponse.getResult();
                    data.delete();
                    fileReader.close();
                    reader.close();
                    return result;
                }
                printLineCommand = new PrintScriptLineCommand((byte) 0x4d, PrintContext.defaultContext(), ISOUtils.hex2byte(inputData));
                execute(printLineCommand, timeout, timeUnit);
                lines++;
            }
            } finally {
                fileReader.close();
                reader.close();
                data.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            if(!preprocessed.isRecycled()) {
                preprocessed.recycle();
                System.gc();
            }
        }
        return PrinterResult.SUCCESS;
    }

    /**
     * Sends a file path instead of image bytes: the binarized image is saved as a PNG, and the
     * command carries the GBK bytes of its absolute path together with pixlevel and the shared
     * autoThreshold flag.
     */
    public PrinterResult printViaPngFile(int pixlevel, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        Bitmap preprocessed = toBinaryThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(), 180);
        File data = null;
        FileOutputStream outputStream = null;
        try {
            // The command carries a path rather than image bytes. For that reason the directory
            // and file are made readable and executable for all users, writable by the owner only.
            File dir = new File(PRINT_DIR2);
            if (!dir.exists()) {
                dir.mkdirs();
                dir.setWritable(true, true);
                dir.setReadable(true, false);
                dir.setExecutable(true, false);
            }
            // createTempFile gives each print its own file name; the file is deleted in finally
            // once the response is back or an exception has occurred.
            data = File.createTempFile("bitmap", ".png", dir);
            data.setWritable(true, true);
            data.setReadable(true, false);
            data.setExecutable(true, false);
            outputStream = new FileOutputStream(data);
            preprocessed.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();

            PrintBitmapResponse printBitmapResponse = (PrintBitmapResponse) execute(new PrintBitmapCommand(
                    data.getAbsolutePath().getBytes("gbk"), pixlevel, autoThreshold),
                    timeout, timeUnit);

            return printBitmapResponse.getResult();

        } catch (Exception e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            // 无论成功与否都关闭流并删除临时图片，清理时的异常忽略
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (data != null) {
                    data.delete();
                }
            } catch (Exception ex) {
            }
        }

    }


    @Override
    public PrinterResult print(int pixlevel, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // Unlike the base version this does not call toMonochrome; each of the three paths
        // binarizes with threshold 180 itself.
        Bitmap preprocessed = null;

        // Caps the width at 384 by scaling; narrower bitmaps are passed on unchanged.
        if (bitmap != null && bitmap.getWidth() > 384) {
            preprocessed = scaleBitmap(bitmap, 384);
        } else {
            preprocessed = bitmap;
        }

        // Routing on N900 or N910 (case-insensitive): SA2, or SA1 at firmware 1.1.10 or later,
        // takes the PNG path; SA1 from 1.1.0 up to below 1.1.10 takes printViaTempFile; any other
        // hardware ID or older SA1 takes printViaTempFileScript. Every other model uses
        // printViaTempFile.
        if (Build.MODEL.equalsIgnoreCase("N900") || Build.MODEL.equalsIgnoreCase("N910")) {
            if (compareFirmware(SA1_MIN_VERSION) > -1) {
                return printViaPngFile(pixlevel, preprocessed, timeout, timeUnit);
            } else if (compareFirmware(SA2_MIN_VERSION) > -1) {
                return printViaTempFile(pixlevel, preprocessed, timeout, timeUnit);
            } else {
                return printViaTempFileScript(pixlevel, preprocessed, timeout, timeUnit);
            }
        } else {
            return printViaTempFile(pixlevel, preprocessed, timeout, timeUnit);
        }
    }

    @Override
    public PrinterResult printByScript(PrintContext context, byte[] data,
                                       long timeout, TimeUnit timeUnit) {
        if (data == null || data.length == 0) {
            return PrinterResult.SUCCESS;
        }

        // On N900 or N910, SA2 and SA1 at firmware 1.1.0 or later send a line command under code
        // 0x4a, while older SA1 and other hardware IDs send a script-line command; every other
        // model sends a line command.
        boolean isN900 = (Build.MODEL.equalsIgnoreCase("N900")
                || Build.MODEL.equalsIgnoreCase("N910"));
        if (isN900) {
            if (compareFirmware(SA2_MIN_VERSION) != -1) {
                PrintLineCommand printDataCommand = new PrintLineCommand((byte) 0x4a, context, data);
                PrintLineResponse printLineResponse = (PrintLineResponse) execute(printDataCommand, timeout, timeUnit);
                return printLineResponse.getResult();
            } else {
                PrintScriptLineCommand printDataCommand = new PrintScriptLineCommand((byte) 0x4a, context, data);
                PrintScriptLineResponse printScriptLineResponse = (PrintScriptLineResponse) execute(printDataCommand, timeout, timeUnit);
                return printScriptLineResponse.getResult();
            }
        } else {
            PrintLineCommand printDataCommand = new PrintLineCommand((byte) 0x4a, context, data);
            PrintLineResponse printLineResponse = (PrintLineResponse) execute(printDataCommand, timeout, timeUnit);
            return printLineResponse.getResult();
        }

    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        // Any exception from the command, including a device error, becomes false instead of
        // propagating.
        try {
            execute(new SetBitmapThresholdCommand(threshold));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
