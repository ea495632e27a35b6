/*
 * Stand-in for the terminal SDK's barcode scanner interface.
 */
package com.newland.mtype.module.common.scanner;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

/**
 * Declares the scan calls only; startScan reports through a ScannerListener.
 */
public interface BarcodeScanner {
    void initScanner(Context context);

    void initScanner(Context context, SurfaceView surfaceView, int cameraId);

    boolean isSupScanCode(int cameraId);

    void setScanMode(int scanMode);

    void startScan(long timeout, TimeUnit unit, ScannerListener listener);

    void startScan(long timeout, TimeUnit unit, ScannerListener listener, boolean continuous);

    void stopScan();
}
