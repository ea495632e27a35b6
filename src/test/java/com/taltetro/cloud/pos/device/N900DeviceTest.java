package com.taltetro.cloud.pos.device;

import com.newland.me.K21Driver;
import com.newland.me.terminal.MifareCard;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A member card held in the stand-in terminal's contactless reader is read by N900Device,
 * step by step as MemberActivity drives it, and its member code comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class N900DeviceTest {

    @Test
    public void readsTheMemberCodeOfTheCardOnTheReader() throws Exception {
        K21Driver terminal = K21Driver.getInstance();
        MifareCard card = new MifareCard(ISOUtils.hex2byte("A1B2C3D4"));
        card.writeBlock(2, "M0000123".getBytes("GBK"));
        terminal.getUart3().plug(terminal.getCardReader());
        terminal.getCardReader().putCard(card);

        N900Device device = N900Device.getInstance(RuntimeEnvironment.getApplication());
        device.connectDevice();
        assertTrue(device.isDeviceAlive());
        String snr = device.powerOn();
        assertEquals("A1B2C3D4", snr);
        device.authenticate(snr);
        assertEquals("M0000123", device.readCard());
    }
}
