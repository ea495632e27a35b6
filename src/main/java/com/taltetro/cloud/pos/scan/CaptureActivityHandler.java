/*
 * Runs barcode and QR scanning: preview frames go to a background decode thread, and results come
 * back to this handler on the thread that created it. Each cycle requests a frame and decodes it
 * on the decode thread. On failure it requests the next frame; on success it stops and passes the
 * result to the activity. The scanning flag, read and changed on the handler's thread, gates both
 * the frame requests and the delivery of results. quitSynchronously stops the preview, ends the
 * decode thread and drops pending replies.
 */
package com.taltetro.cloud.pos.scan;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码流程：摄像头预览帧交给解码线程，解出的码交给 SettleAccountActivity.handleDecode。
 * After a code is found no more frames are decoded until continuScan() is called.
 * decodeMode: 0x100 one-dimensional barcodes, 0x200 QR codes, 0x300 both.
 */
public class CaptureActivityHandler extends Handler {
    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int RESTART_PREVIEW = 4;
    private static final int QUIT = 5;

    private final SettleAccountActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean scanning;

    public CaptureActivityHandler(SettleAccountActivity activity, CameraManager cameraManager, int decodeMode) {
        this.activity = activity;
        this.cameraManager = cameraManager;

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // Each mode bit adds its own formats, so 0x300 passes both tests and gives the seven
        // barcode formats plus QR.
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.ITF);
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        // Decoding runs on its own looper so that a slow frame never holds up the handler's
        // thread.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == QUIT) {
                    // QUIT is queued behind any DECODE already waiting, so a frame in progress
                    // finishes before the thread ends.
                    Looper.myLooper().quit();
                }
            }
        };

        // The preview starts before the first frame request, since requestPreviewFrame does
        // nothing unless the camera is previewing.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // Clearing the flag first means that results from frames still in flight, or
                // arriving after quit, are dropped.
                if (scanning) {
                    scanning = false;
                    activity.handleDecode((Result) message.obj, new Bundle());
                }
                break;
            case DECODE_FAILED:
                // Only a failed frame asks for another, so frames are requested one at a time
                // while scanning.
                if (scanning) {
                    cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                }
                break;
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            default:
                break;
        }
    }

    /**
     * 恢复扫码（可在任意线程调用）
     */
    public void continuScan() {
        sendEmptyMessage(RESTART_PREVIEW);
    }

    public void quitSynchronously() {
        // Cleared before anything else so that a result handled meanwhile is ignored.
        scanning = false;
        cameraManager.stopPreview();
        decodeHandler.sendEmptyMessage(QUIT);
        try {
            // Waits at most half a second for the decode thread to end.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops replies already posted by the decode thread so that nothing reaches the activity
        // after quitting.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(RESTART_PREVIEW);
    }

    private void restartPreviewAndDecode() {
        // Does nothing while a scan is running, so repeated continuScan calls still start only one
        // frame request.
        if (!scanning) {
            scanning = true;
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /**
     * Turns the landscape frame (NV21, luminance first) to portrait, so that the crop rectangle of
     * the screen applies, and decodes the part inside it.
     */
    private void decode(byte[] data, int width, int height) {
        // Only the first width*height bytes, the luminance plane, are read; the rest of the frame
        // is skipped.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rotates clockwise: source pixel (x, y) lands in row x, column height-1-y of a
                // frame that is height pixels wide. With width 4 and height 2, pixel (0, 0) goes
                // to index 1 and pixel (3, 1) to index 6.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        int portraitWidth = height;
        int portraitHeight = width;

        // Without a crop rectangle the whole rotated frame is searched; otherwise only the
        // rectangle is searched, in portrait pixels.
        Rect rect = activity.getCropRect();
        PlanarYUVLuminanceSource source;
        if (rect == null) {
            source = new PlanarYUVLuminanceSource(rotated, portraitWidth, portraitHeight, 0, 0,
                    portraitWidth, portraitHeight, false);
        } else {
            source = new PlanarYUVLuminanceSource(rotated, portraitWidth, portraitHeight, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        }

        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every frame, whether a code was found or not, before
            // the next frame.
            reader.reset();
        }

        // The reply goes to this handler's thread, where handleMessage decides whether to keep
        // scanning.
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }
}
