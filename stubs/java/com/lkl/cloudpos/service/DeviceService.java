/*
 * Stand-in for the Lakala device service that the app binds by the action
 * "lkl_cloudpos_mid_service". Its printer prints nothing: it keeps the text of every line it is
 * handed in printed (readable by tests), in order, and reports each job finished.
 */
package com.lkl.cloudpos.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceService extends Service {

    /** Every line printed, oldest first. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    private static final Printer printer = new Printer();

    private final AidlDeviceService.Stub binder = new AidlDeviceService.Stub() {
        @Override
        public IBinder getPrinter() {
            return printer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class Printer extends AidlPrinter.Stub {
        @Override
        public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
            for (PrintItemObj item : items) {
                printed.add(item.getText());
            }
            if (listener != null) {
                listener.onPrintFinish();
            }
        }
    }
}
