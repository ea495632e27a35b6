/*
 * Stand-in for the terminal SDK's printer module interface.
 */
package com.newland.mtype.module.common.printer;

import android.graphics.Bitmap;

import com.newland.mtype.Module;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Declares the printer calls the app can make. As an interface it supplies no printing behaviour.
 */
public interface Printer extends Module {
    void init();

    PrinterStatus getStatus();

    PrinterResult print(String text, long timeout, TimeUnit unit);

    PrinterResult print(int offset, Bitmap bitmap, long timeout, TimeUnit unit);

    void print(Bitmap bitmap, long timeout, TimeUnit unit);

    PrinterResult print(PrintContext context, byte[] data, long timeout, TimeUnit unit);

    PrinterResult checkThenPrint(PrintContext context, byte[] data, long timeout, TimeUnit unit);

    PrinterResult printByScript(PrintContext context, byte[] script, long timeout, TimeUnit unit);

    PrinterResult printByScript(PrintContext context, byte[] script, Map<String, Bitmap> bitmaps, long timeout, TimeUnit unit);

    void paperThrow(ThrowType type, int value);

    void setDensity(int density);

    void setFontType(LiteralType literalType, FontSettingScope scope, FontType fontType);

    void setLineSpace(int space);

    void setWordStock(WordStockType type);

    Boolean setBitmapThreshold(int threshold);

    void autoSetThreshold(boolean enabled);
}
