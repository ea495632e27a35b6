/*
 * Stand-in for the Lakala printer's remote interface. The printer behind it is
 * com.lkl.cloudpos.service.DeviceService.Printer, which keeps the text it is handed.
 */
package com.lkl.cloudpos.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter {

    void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {

        /** The binder is the printer object itself (same process), or null when it is not one. */
        public static AidlPrinter asInterface(IBinder binder) {
            return binder instanceof AidlPrinter ? (AidlPrinter) binder : null;
        }
    }
}
