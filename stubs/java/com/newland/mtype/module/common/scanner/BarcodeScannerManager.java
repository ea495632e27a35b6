/*
 * Stand-in for the terminal SDK's barcode scanner module interface: hands out scanners by name.
 */
package com.newland.mtype.module.common.scanner;

import com.newland.mtype.Module;

public interface BarcodeScannerManager extends Module {
    BarcodeScanner getBarcodeScanner(String name);

    BarcodeScanner getDefault();
}
