/*
 * Stand-in for the terminal SDK's standard module types (the ones the modules name).
 */
package com.newland.mtype;

public enum ModuleType {
    COMMON_PRINTER, COMMON_LCD, COMMON_STORAGE, COMMON_SWIPER, COMMON_SECURITY,
    COMMON_BARCODESCANNER, COMMON_CARDREADER, COMMON_RFCARDREADER, EXTERNAL_PININPUT
}
