/*
 * Stand-in for the Lakala device service's remote interface: it hands out the printer.
 * The service behind it is com.lkl.cloudpos.service.DeviceService.
 */
package com.lkl.cloudpos.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlDeviceService {

    IBinder getPrinter() throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceService {

        /** The binder is the service object itself (same process), or null when it is not one. */
        public static AidlDeviceService asInterface(IBinder binder) {
            return binder instanceof AidlDeviceService ? (AidlDeviceService) binder : null;
        }
    }
}
