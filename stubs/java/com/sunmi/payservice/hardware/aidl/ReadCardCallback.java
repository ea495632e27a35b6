/*
 * Stand-in for the Sunmi card-check callback (the three callbacks the app implements).
 */
package com.sunmi.payservice.hardware.aidl;

import android.os.Binder;
import android.os.RemoteException;

import com.sunmi.payservice.hardware.aidl.bean.PayCardInfo;

public interface ReadCardCallback {

    void onStartCheckCard() throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    void onCardDetected(PayCardInfo info) throws RemoteException;

    abstract class Stub extends Binder implements ReadCardCallback {
    }
}
