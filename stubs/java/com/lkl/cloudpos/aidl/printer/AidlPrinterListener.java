/*
 * Stand-in for the Lakala printer's result listener (the two callbacks the app implements).
 */
package com.lkl.cloudpos.aidl.printer;

import android.os.Binder;
import android.os.RemoteException;

public interface AidlPrinterListener {

    void onPrintFinish() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinterListener {
    }
}
