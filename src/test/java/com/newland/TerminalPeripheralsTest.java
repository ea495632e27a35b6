/*
 * Checks extra modules that the connected Device gives out by name: a USB serial port, a signature
 * pad and a contactless card reader, plus the default barcode scanner. The signature pad and card
 * reader share the driver's third UART. Each test prepares the driver side through its shared
 * instance, calls the module and compares the result. The signature test plugs the card reader
 * back in when it ends, leaving the UART as the contactless test expects.
 */
package com.newland;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.me.K21Driver;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.module.common.externalsignature.ExternalSignature;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtype.module.common.scanner.ScannerListener;
import com.newland.mtype.module.common.serialport.SerialModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The terminal's serial port, signature pad and barcode scanner answer a call through the
 * stand-in terminal with what the module code makes of the terminal's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalPeripheralsTest {
    private Device device;
    private K21Driver terminal;

    @Before
    public void connect() throws Exception {
        DeviceManager deviceManager = ConnUtils.getDeviceManager();
        deviceManager.init(RuntimeEnvironment.getApplication(), "com.newland.me.K21Driver", new NSConnV100ConnParams(), null);
        deviceManager.connect();
        device = deviceManager.getDevice();
        terminal = K21Driver.getInstance();
    }

    @Test
    public void serialPortReadsBackWhatWasWritten() {
        // The serial module is looked up by name among the extra modules, not by module type.
        SerialModule serial = (SerialModule) device.getExModule("USB_SERIAL");
        // open is expected to return 0, and write the number of bytes written.
        assertEquals(0, serial.open());
        assertEquals(5, serial.write("hello".getBytes(), 0, 5));
        // The bytes written are expected to come back as input, so the buffer is not empty until
        // they are read.
        assertFalse(serial.isBufferEmpty(true));

        byte[] buffer = new byte[8];
        // read returns the 5 bytes waiting even though the buffer has room for 8, and leaves the
        // buffer empty.
        assertEquals(5, serial.read(buffer, 0, 8));
        assertEquals("hello", new String(buffer, 0, 5));
        assertTrue(serial.isBufferEmpty(true));
    }

    @Test
    public void signaturePadGivesTheSignature() {
        // UART3 carries one peripheral at a time; the signature pad is plugged in for this test
        // only.
        terminal.getUart3().plug(terminal.getSignaturePad());
        try {
            // The pad holds these bytes as its signature before the module asks for it.
            terminal.getSignaturePad().sign(ISOUtils.hex2byte("0A0B0C0D0E"));
            ExternalSignature pad = (ExternalSignature) device.getExModule("SIGNATURE");

            assertTrue(pad.handShake());
            // signInput is expected to return the signature bytes given to the pad.
            assertArrayEquals(ISOUtils.hex2byte("0A0B0C0D0E"), pad.signInput("PAY00001"));
            assertTrue(pad.signEnd());
        } finally {
            // Puts the card reader back on UART3 even when an assertion fails, so later tests find
            // it there.
            terminal.getUart3().plug(terminal.getCardReader());
        }
    }

    @Test
    public void contactlessReaderPowersTheCardOff() {
        // Plugs the card reader in itself rather than relying on what an earlier test left on
        // UART3.
        terminal.getUart3().plug(terminal.getCardReader());
        assertTrue(((ExternalRFCard) device.getExModule("RFCARD")).powerOff());
    }

    @Test
    public void scannerReadsTheCodeHeldInFrontOfIt() throws Exception {
        BarcodeScannerManager manager = (BarcodeScannerManager) device.getStandardModule(ModuleType.COMMON_BARCODESCANNER);
        BarcodeScanner scanner = manager.getDefault();
        scanner.initScanner(RuntimeEnvironment.getApplication());
        terminal.holdBarcode("6901234567892");
        // The listener may be called from another thread, so codes is a synchronized list and the
        // end is awaited through a latch.
        final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch finished = new CountDownLatch(1);

        // Scans for 1 second; onResponse collects each batch of codes and onFinish releases the
        // wait.
        scanner.startScan(1, TimeUnit.SECONDS, new ScannerListener() {
            @Override
            public void onResponse(String[] barcodes) {
                codes.addAll(Arrays.asList(barcodes));
            }

            @Override
            public void onFinish() {
                finished.countDown();
            }
        });

        // Waits up to 10 seconds for onFinish; false here means the scan never finished.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("6901234567892"), codes);
    }
}
