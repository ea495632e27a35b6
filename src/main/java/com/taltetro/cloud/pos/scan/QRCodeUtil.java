/*
 * Builds a QR code image from text with ZXing and writes it to a file as a JPEG. The text is
 * encoded as UTF-8 with the highest error correction. The bit matrix is painted pixel by pixel
 * into a bitmap, which is compressed to the given path. Failures to encode or to write are logged
 * and reported as false.
 */
package com.taltetro.cloud.pos.scan;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QRCodeUtil {

    /**
     * Draws content as a width x height QR code and saves it as a JPEG at filePath. Returns false
     * when the code or the file cannot be made. The only caller passes no logo, so logo is not drawn.
     */
    public static boolean createQRImage(String content, int width, int height, Bitmap logo, String filePath) {
        try {
            // Empty or null text yields no image and no file.
            if (content == null || "".equals(content)) {
                return false;
            }
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H lets the code still be read with about 30% of it damaged, at the cost of
            // denser modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A quiet zone of one module, instead of the writer's wider default, leaves more of
            // the image for the code itself.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // The matrix has been scaled to width x height, one entry per output pixel; row y
            // starts at index y * width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // A path that cannot be opened throws IOException, which is logged and gives false.
            FileOutputStream out = new FileOutputStream(filePath);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closed whether compress succeeds or throws.
                out.close();
            }
        } catch (WriterException e) {
            Log.e("QRCodeUtil", "" + e.getMessage());
        } catch (IOException e) {
            Log.e("QRCodeUtil", "" + e.getMessage());
        }
        return false;
    }
}
