package com.taltetro.cloud.pos.device;

import android.content.Context;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.Device;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

import java.util.Arrays;

/**
 * The terminal's contactless reader as the member screen uses it: connect the device, power the
 * member card on (its serial number comes back), authenticate the member block with key A, and
 * read the member code from that block. It talks to the card through the terminal's RF card
 * module with the usual contactless reader APDUs (FF CA, FF 82, FF 86, FF B0).
 * The member block and key are those of the other card reader path in MemberActivity: block 2,
 * key A FFFFFFFFFFFF. The member code is the block's text, without its zero or space padding.
 */
public class N900Device {
    private static final String K21_DRIVER_NAME = "com.newland.me.K21Driver";
    private static final int MEMBER_BLOCK = 2;
    private static final byte[] KEY_A = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /** Power-on wait, 2 bytes: 10 seconds. */
    private static final byte[] POWER_ON_TIMEOUT = {0x00, 0x0A};

    private static N900Device instance;
    private final Context mContext;
    private DeviceManager deviceManager;
    private ExternalRFCard rfCard;

    private N900Device(Context context) {
        mContext = context;
    }

    public static synchronized N900Device getInstance(Context context) {
        if (instance == null) {
            instance = new N900Device(context.getApplicationContext());
        }
        return instance;
    }

    /** Connects the device; a failure leaves it not alive. */
    public void connectDevice() {
        try {
            deviceManager = ConnUtils.getDeviceManager();
            deviceManager.init(mContext, K21_DRIVER_NAME, new NSConnV100ConnParams(), null);
            deviceManager.connect();
            rfCard = (ExternalRFCard) deviceManager.getDevice().getExModule("RFCARD");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDeviceAlive() {
        Device device = deviceManager == null ? null : deviceManager.getDevice();
        return device != null && device.isAlive() && rfCard != null;
    }

    /** Powers the card on the reader on and returns its serial number (snr) as hex. */
    public String powerOn() throws Exception {
        if (!rfCard.powerOn(POWER_ON_TIMEOUT)) {
            throw new Exception("no card on the reader");
        }
        return ISOUtils.hexString(transmit(new byte[]{(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00}));
    }

    /** Loads key A and authenticates the member block of the card powered on (snr). */
    public void authenticate(String snr) throws Exception {
        byte[] loadKey = new byte[11];
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0x82, 0x00, 0x00, 0x06}, 0, loadKey, 0, 5);
        System.arraycopy(KEY_A, 0, loadKey, 5, 6);
        transmit(loadKey);
        transmit(new byte[]{(byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00, MEMBER_BLOCK, 0x60, 0x00});
    }

    /** Reads the member block and returns the member code written in it. */
    public String readCard() throws Exception {
        byte[] block = transmit(new byte[]{(byte) 0xFF, (byte) 0xB0, 0x00, MEMBER_BLOCK, 0x10});
        return new String(block, "GBK").replace("\0", "").trim();
    }

    /** Sends an APDU to the card; returns the answer's data when its status word is 90 00. */
    private byte[] transmit(byte[] apdu) throws Exception {
        byte[] answer = rfCard.communicate(apdu);
        int n = answer == null ? 0 : answer.length;
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0x00) {
            throw new Exception("card answered " + (answer == null ? "nothing" : ISOUtils.hexString(answer)));
        }
        return Arrays.copyOf(answer, n - 2);
    }
}
