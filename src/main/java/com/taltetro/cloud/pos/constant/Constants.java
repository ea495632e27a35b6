/*
 * Key names for printer settings, grouped into the bill printer, the kitchen printers and a
 * separately addressed printer. Each constant holds only a key string, never a setting value, so
 * renaming a string makes any settings already stored under the old key unreachable.
 */
package com.taltetro.cloud.pos.constant;

public class Constants {

    /**
     * Bill printer keys: printer type, network port and IP, and line width in characters.
     */
    public static final String BILL_PRINTER_TYPE = "BillPrinterType";
    public static final String BILL_PRINTER_PORT = "PrinterPort";
    public static final String BILL_PRINTER_IP = "PrinterIp";
    public static final String CHARS_WIDTH = "CharsWidth";

    /**
     * The unsuffixed kitchen pair plus suffixes 1 to 4 give five separate port/IP key pairs.
     */
    public static final String KIT_BILL_PRINTER_TYPE = "KitBillPrinterType";
    public static final String KIT_PRINTER_PORT = "KitPrinterPort";
    public static final String KIT_PRINTER_IP = "KitPrinterIp";
    public static final String KIT_PRINTER_PORT_1 = "KitPrinterPort1";
    public static final String KIT_PRINTER_IP_1 = "KitPrinterIp1";
    public static final String KIT_PRINTER_PORT_2 = "KitPrinterPort2";
    public static final String KIT_PRINTER_IP_2 = "KitPrinterIp2";
    public static final String KIT_PRINTER_PORT_3 = "KitPrinterPort3";
    public static final String KIT_PRINTER_IP_3 = "KitPrinterIp3";
    public static final String KIT_PRINTER_PORT_4 = "KitPrinterPort4";
    public static final String KIT_PRINTER_IP_4 = "KitPrinterIp4";
    /**
     * Keys for extra kitchen printers, a totals printer with its own IP and port, and one-dish
     * kitchen output.
     */
    public static final String MORE_KIT_PRINTER = "MoreKitPrinter";
    public static final String TOTAL_KIT_PRINTER = "TotalKitPrinter";
    public static final String KIT_PRINTER_TOTAL_IP = "KitPrinterTotalIp";
    public static final String KIT_PRINTER_TOTAL_PORT = "KitPrinterTotalPort";
    public static final String ONE_DISH_KIT = "OneDishKit";
    /**
     * The stored key is "KitPrintCharsWidth", not "KitPrinter...", so settings must use exactly
     * this spelling.
     */
    public static final String KIT_PRINTER_CHARS_WIDTH = "KitPrintCharsWidth";


    public static final String BLUE_PRINTER_ADDRESS = "BluePrinterAddress";

}
