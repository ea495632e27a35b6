/*
 * Keeps a Bluetooth printer link for activities that extend this class. The printer address comes
 * from the stored system parameter "BluePrinterAddress". When no BluetoothCommunication exists or
 * the current one is not connected, a new one is built with this activity's handler and told to
 * connect to the device at that address. Problems found before connecting are posted to the same
 * handler as message 6, with a "toast" string in its Bundle. onDestroy stops the communication
 * object before the activity is torn down.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.print.BluetoothCommunication;
import com.taltetro.cloud.rpos.mobile.R;

public class BluetoothPrintActivity extends BaseActivity {
    /**
     * Shared with subclasses. It is null until a connect attempt reaches a real device, and each
     * new attempt replaces it with a fresh instance.
     */
    protected BluetoothCommunication blueComm;

    @SuppressLint("HandlerLeak")
    private Handler mBluetoothPrinterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    switch (msg.arg1) {
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The null check is needed because the connect step is skipped entirely when no address is
        // stored.
        if (blueComm != null) {
            blueComm.stop();
        }
        super.onDestroy();
    }

    /**
     * 初始化打印机
     */
    protected void initBluePrint() {
        // Narrower than connectBluetoothPrinterHandler: it only tries when there is no object or
        // its state is STATE_NONE, so a link that is still being set up is not restarted.
        if (blueComm == null
                || blueComm.getState() == BluetoothCommunication.STATE_NONE) {
            connectBluetoothPrinterHandler();
        }
    }

    /**
     * 连接蓝牙打印机
     */
    public boolean connectBluetoothPrinterHandler() {
        try {
            // Defaults to an empty string, so a missing parameter skips every step and the method
            // still returns true.
            String blueStr = DbSQLite.GetSysParam("BluePrinterAddress", "");
            if (blueStr.length() != 0) {
                // An existing connected instance is kept as is, so no second connection is opened.
                if ((blueComm == null)
                        || (blueComm.getState() != BluetoothCommunication.STATE_CONNECTED)) {
                    BluetoothAdapter mBuletooth = BluetoothAdapter
                            .getDefaultAdapter();
                    // getDefaultAdapter returns null on hardware without Bluetooth.
                    if (mBuletooth == null) {
                        Message msg = mBluetoothPrinterHandler
                                .obtainMessage(6);
                        Bundle bundle = new Bundle();
                        bundle.putString("toast", getString(R.string.posmain_Message0015));
                        msg.setData(bundle);
                        mBluetoothPrinterHandler.sendMessage(msg);
                    } else if (!mBuletooth.isEnabled()) {
                        Message msg = mBluetoothPrinterHandler
                                .obtainMessage(6);
                        Bundle bundle = new Bundle();
                        bundle.putString("toast", getString(R.string.posmain_Message0016));
                        msg.setData(bundle);
                        mBluetoothPrinterHandler.sendMessage(msg);
                    } else {
                        String address = blueStr;
                        // Get the BluetoothDevice object
                        BluetoothDevice device = mBuletooth
                                .getRemoteDevice(address);
                        if (device == null) {
                            Message msg = mBluetoothPrinterHandler
                                    .obtainMessage(6);
                            Bundle bundle = new Bundle();
                            bundle.putString("toast", getString(R.string.posmain_Message0019));
                            msg.setData(bundle);
                            mBluetoothPrinterHandler.sendMessage(msg);
                        } else {
                            // Attempt to connect to the device
                            blueComm = new BluetoothCommunication(
                                    BluetoothPrintActivity.this,
                                    mBluetoothPrinterHandler);
                            blueComm.setmDevice(device);
                            blueComm.startConnect();
                        }
                    }
                }
            }

            // True only means no exception was thrown. Whether the connection succeeds is reported
            // later through the handler.
            return true;
        } catch (Exception ex) {
            Log.v("ConnectBluetoothPrinter", "连接蓝牙打印机失败");
            ex.printStackTrace();
            return false;
        }
    }

}
