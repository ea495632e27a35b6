/*
 * Stand-in for the terminal SDK's barcode scan listener: the codes read, then the end of the scan.
 */
package com.newland.mtype.module.common.scanner;

public interface ScannerListener {
    void onResponse(String[] barcodes);

    void onFinish();
}
