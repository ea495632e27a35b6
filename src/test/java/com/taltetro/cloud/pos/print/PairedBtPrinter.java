package com.taltetro.cloud.pos.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A Bluetooth receipt printer for the tests, paired with the (Robolectric) phone: keeps every byte
 * the app writes to its serial link. Not a test.
 */
class PairedBtPrinter extends KeptPaper {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "BT-58 Printer";

    PairedBtPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric gives every RFCOMM socket of every device as one socket: its output is our paper.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread() {
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    while (true) {
                        int n = sink.available();
                        if (n > 0) {
                            n = sink.read(buf, 0, Math.min(n, buf.length));
                            keep(buf, n);
                        } else {
                            Thread.sleep(20);
                        }
                    }
                } catch (Exception e) {
                    // test over
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
