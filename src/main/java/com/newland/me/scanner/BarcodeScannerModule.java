/*
 * Registers the barcode scanner as a standard module of type COMMON_BARCODESCANNER and hands out
 * scanner instances by name. Only the name "DEFAULT_SCANNER" is recognised, and getDefault goes
 * through the same lookup.
 */
package com.newland.me.scanner;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.ModuleContext;

public class BarcodeScannerModule extends AbstractModule implements BarcodeScannerManager {

    public BarcodeScannerModule(ModuleContext moduleContext) {
        super(moduleContext);

    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_BARCODESCANNER;
    }


    @Override
    public BarcodeScanner getBarcodeScanner(String scannerName) {
        // Each successful lookup builds a new NlBarcodeScanner, so callers do not share state
        // between calls. Any other name, including null, yields null.
        return "DEFAULT_SCANNER".equals(scannerName) ? new NlBarcodeScanner() : null;
    }

    @Override
    public BarcodeScanner getDefault() {
        return getBarcodeScanner("DEFAULT_SCANNER");
    }

}
