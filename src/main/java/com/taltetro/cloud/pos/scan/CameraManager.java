/*
 * Opens the default camera on a surface, starts and stops its preview, and hands single preview
 * frames to a Handler. openDriver must come first, because every other call does nothing while no
 * camera is open. startPreview must come before requestPreviewFrame, which only works while
 * previewing. Each request delivers one frame, so the caller asks again for the next one. The
 * previewing flag makes repeated start or stop calls harmless.
 */
package com.taltetro.cloud.pos.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码用的摄像头：打开、预览、按帧取图、关闭
 * The preview is shown turned by 90 degrees for the portrait screen; getCameraResolution() gives
 * the preview size as the camera delivers it (landscape), so callers swap x and y.
 */
public class CameraManager {
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;

    public CameraManager(Context context) {
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        // Turns only the on-screen preview; the frame bytes stay in the camera's own orientation.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Read once per open; requestPreviewFrame sends these as each frame's width and height.
        cameraResolution = new Point(size.width, size.height);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // release() also ends the preview, so the flag is reset to let startPreview run after
            // the next open.
            previewing = false;
        }
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot request so that no frame arrives after the preview has
            // stopped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 取下一帧预览数据，交给 handler（what 为 message，obj 为数据，arg1/arg2 为宽高）
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Runs once per request; a one-shot callback is dropped by the camera after it
                    // fires.
                    handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
                }
            });
        }
    }
}
