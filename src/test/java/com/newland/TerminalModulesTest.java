/*
 * Checks that device modules taken from a connected DeviceManager turn calls into the expected
 * results, using state put into the terminal driver beforehand: screen text, a swiped track, keyed
 * digits, an inserted chip card, and records and files. Each test fetches its module from the
 * Device by module type and prepares the driver side through its shared instance. It then makes
 * one or two calls and compares what comes back. The EMV test takes its card out again at the end.
 */
package com.newland;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.me.K21Driver;
import com.newland.me.emv.control.EmvController;
import com.newland.me.module.emv.EmvTransRequest;
import com.newland.me.terminal.ChipCard;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.module.common.storage.ReadFileResult;
import com.newland.mtype.module.common.storage.Storage;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtype.module.common.storage.WriteFileResult;
import com.newland.mtype.module.common.swiper.K21Swiper;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The terminal's device modules (LCD, swiper, PIN pad, EMV, storage, security) answer a
 * call through the stand-in terminal with what the module code makes of the terminal's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalModulesTest {
    private Device device;
    private K21Driver terminal;

    @Before
    public void connect() throws Exception {
        // The manager is initialised with the driver class name and connection parameters, then
        // connected, before the device is taken from it.
        DeviceManager deviceManager = ConnUtils.getDeviceManager();
        deviceManager.init(RuntimeEnvironment.getApplication(), "com.newland.me.K21Driver", new NSConnV100ConnParams(), null);
        deviceManager.connect();
        device = deviceManager.getDevice();
        // The driver instance lets the tests feed input to the terminal's screen, readers and
        // keypad and read output back.
        terminal = K21Driver.getInstance();
    }

    @Test
    public void lcdShowsTheTextAndItsCursorFollows() {
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        // Clearing first leaves the screen holding only the two texts drawn here.
        lcd.clearScreen();
        lcd.draw("Total 32.00");
        lcd.setCursorPosition(new Point(0, 1));
        lcd.draw("Thanks");

        // Rows are joined by a newline: text drawn after moving the cursor to row 1 shows as the
        // second line.
        assertEquals("Total 32.00\nThanks", terminal.getScreen().getText());
        Point cursor = lcd.getCursorPosition();
        // The cursor is expected to end after the text just drawn: "Thanks" starts at column 0 and
        // has 6 characters, so x is 6 on row 1.
        assertEquals(6, cursor.getX());
        assertEquals(1, cursor.getY());
    }

    @Test
    public void swiperReadsTheCardSwiped() {
        K21Swiper swiper = (K21Swiper) device.getStandardModule(ModuleType.COMMON_SWIPER);
        terminal.getMagstripeReader().swipe(null, "6222021234567890123=25121010000000000", null);

        SwipResult result = swiper.readPlainResult(new SwiperReadModel[]{SwiperReadModel.READ_SECOND_TRACK});

        assertEquals(SwipResultType.SUCCESS, result.getRsltType());
        // The account is the part of track 2 before '=', and the valid date the four digits after
        // it, 2512.
        assertEquals("6222021234567890123", result.getAccount());
        assertEquals("2512", result.getValidDate());
        assertEquals("6222021234567890123=25121010000000000", new String(result.getSecondTrackData()));
        // The swipe is used up by the first read, so a second read without a new swipe is expected
        // to fail.
        assertEquals(SwipResultType.SWIP_FAILED,
                swiper.readPlainResult(new SwiperReadModel[]{SwiperReadModel.READ_SECOND_TRACK}).getRsltType());
    }

    @Test
    public void pinPadGivesThePinBlockOfTheDigitsKeyedIn() {
        ExternalPinInput pinInput = (ExternalPinInput) device.getStandardModule(ModuleType.EXTERNAL_PININPUT);
        // Six digits wait on the pad before the entry starts, so the PIN input call finds them at
        // once.
        terminal.getPinPad().keyIn("123456");

        PinInputEvent entered = pinInput.startExternalPinInput(new WorkingKey(1), KeyManageType.MKSK,
                AccountInputType.USE_ACCOUNT, "6222021234567890123", 12, null, false, 30, TimeUnit.SECONDS, 0);
        // 06123456FFFFFFFF xor 0000123456789012 (12 card digits without the check digit)
        assertEquals(6, entered.getPinLength());
        assertArrayEquals(ISOUtils.hex2byte("06122662A9876FED"), entered.getPinBlock());

        // No digits are left after the first entry, so this second entry is expected to end as a
        // cancel by the user.
        PinInputEvent cancelled = pinInput.startExternalPinInput(new WorkingKey(1), KeyManageType.MKSK,
                AccountInputType.USE_ACCOUNT, "6222021234567890123", 12, null, false, 30, TimeUnit.SECONDS, 0);
        assertTrue(cancelled.isUserCanceled());
    }

    @Test
    public void emvTransactionReadsTheChipCard() {
        // Tag 5A holds the card number padded with F to whole bytes, 5F24 the expiry as YYMMDD and
        // 5F20 the cardholder name; each set returns the card, so the tags chain.
        terminal.insertChipCard(new ChipCard()
                .set(0x5A, ISOUtils.hex2byte("6222021234567890123F"))
                .set(0x5F24, ISOUtils.hex2byte("251231"))
                .set(0x5F20, "ZHANG/SAN WEI MING".getBytes()));
        EmvController controller = new EmvController(device, null);
        EmvTransRequest request = new EmvTransRequest();
        request.setAmountAuthorised(new BigDecimal("12.34"));

        EmvTransInfo info = controller.startTransaction(request, new EmvTransInfo());

        // The card number is expected without the trailing F pad.
        assertEquals("6222021234567890123", info.getCardNo());
        // Tag 9F02 is the amount as 12 digits in minor units, two per byte: 12.34 is 1234 cents,
        // 000000001234.
        assertArrayEquals(ISOUtils.hex2byte("000000001234"), controller.getTagData(0x9F02));
        assertArrayEquals(ISOUtils.hex2byte("251231"), controller.getTagData(0x5F24));
        assertArrayEquals("ZHANG/SAN WEI MING".getBytes(), controller.getTagData(0x5F20));
        // Takes the card out again, so no later test finds a card still inserted in the shared
        // driver.
        terminal.insertChipCard(null);
    }

    @Test
    public void storageKeepsRecordsAndFiles() {
        Storage storage = (Storage) device.getStandardModule(ModuleType.COMMON_STORAGE);
        assertTrue(storage.initializeRecord("members", 1, 1, 16, 6, 0));
        assertEquals(StorageResult.SUCCESS, storage.addRecord("members", "M00001Alice".getBytes()));
        assertEquals(StorageResult.SUCCESS, storage.addRecord("members", "M00002Bob".getBytes()));
        // Index 1 names the first record: the record keyed M00001 is replaced while M00002 is
        // still found below, so record indexes are expected to count from 1.
        assertEquals(StorageResult.SUCCESS, storage.updateRecord("members", 1, null, null, "M00001Carol".getBytes()));

        // The update replaced a record, so the count stays at 2.
        assertEquals(2, storage.fetchRecordCount("members"));
        assertArrayEquals("M00001Carol".getBytes(), storage.fetchRecord("members", 1, null, null));
        // With index 0, the record is found by the key M00002, the start of the second record.
        assertArrayEquals("M00002Bob".getBytes(), storage.fetchRecord("members", 0, "M00002", null));

        assertEquals(WriteFileResult.WriteFileResultCode.SUCCESS,
                storage.writeFile("/shop/notice.txt", 5, "hello".getBytes()).getResultCode());
        // Reads 3 bytes from offset 1 of "hello", giving "ell".
        ReadFileResult read = storage.readFile("/shop/notice.txt", 1, 3);
        assertEquals(ReadFileResult.ReadFileResultCode.SUCCESS, read.getResultCode());
        assertEquals(3, read.getLength());
        assertArrayEquals("ell".getBytes(), read.getData());
        // A file never written is expected to give the read-failed code, not empty data.
        assertEquals(ReadFileResult.ReadFileResultCode.CMD_READFILE_FAILED,
                storage.readFile("/shop/none.txt", 0, 3).getResultCode());
    }

    @Test
    public void securityModuleReportsTheDeviceInfo() {
        K21SecurityModule security = (K21SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
        // The CSN is set through the module first, so the device info should report the same value
        // next to the terminal's own serial number.
        security.setCSN("CSN-0042");

        DeviceInfo info = security.getDeviceInfo();

        assertEquals("00000001", info.getSN());
        assertEquals("CSN-0042", info.getCSN());
    }
}
