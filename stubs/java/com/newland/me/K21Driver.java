/*
 * Stand-in for the terminal's driver, which the app names ("com.newland.me.K21Driver") and the
 * device manager loads by that name: this class is the stand-in terminal itself, one a process
 * like the machine the app runs on.
 * It executes each command that a module sends by letting the command answer against the
 * terminal's parts (paper, screen, card readers, PIN pad, storage, ...), as the device would, so
 * that the project's own module classes do the work above it. For each module type it hands out
 * the project's own module class (the fullest one where several stand for one module: the printer
 * is me.printer.BitmapPrinter, the swiper K21SwiperModule, the security module
 * K21SecurityModuleImpl). Its system services are the serial lines: UART3, with the contactless
 * card reader plugged in at first, and the analog serial port, with a loopback plug.
 */
package com.newland.me;

import android.content.Context;
import android.content.ContextWrapper;
import android.newland.AnalogSerialManager;
import android.newland.NLUART3Manager;

import com.newland.me.emv.control.EmvInnerLevel2Module;
import com.newland.me.lcd.LcdModule;
import com.newland.me.module.emv.EmvJni;
import com.newland.me.pinpad.ExternalPinInputModule;
import com.newland.me.printer.BitmapPrinter;
import com.newland.me.rfcard.external.ExternalRFCardModule;
import com.newland.me.scanner.BarcodeScannerModule;
import com.newland.me.security.K21SecurityModuleImpl;
import com.newland.me.serial.UartSerialModule;
import com.newland.me.signature.DeviceSignatureModule;
import com.newland.me.terminal.ChipCard;
import com.newland.me.terminal.ContactlessReader;
import com.newland.me.terminal.MagstripeReader;
import com.newland.me.terminal.Paper;
import com.newland.me.terminal.PinPad;
import com.newland.me.terminal.Screen;
import com.newland.me.terminal.SignaturePad;
import com.newland.me.terminal.Storage;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.nseries.NSConnV100ConnParams;
import com.newland.storage.StorageModule;
import com.newland.swiper.K21SwiperModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class K21Driver extends AbstractDevice {
    private static final K21Driver INSTANCE = new K21Driver();

    private final Paper paper = new Paper();
    private final Screen screen = new Screen();
    private final MagstripeReader magstripeReader = new MagstripeReader();
    private final PinPad pinPad = new PinPad();
    private final Storage storage = new Storage();
    private final ContactlessReader cardReader = new ContactlessReader();
    private final SignaturePad signaturePad = new SignaturePad();
    private final NLUART3Manager uart3 = new NLUART3Manager(cardReader);
    private final AnalogSerialManager serialPort = new AnalogSerialManager();
    private final EmvJni emvKernel = new EmvJni(this);
    private final String serialNumber = "00000001";
    private String csn = "";
    private ChipCard chipCard;
    private String heldBarcode;
    private List<Module> modules = Collections.emptyList();
    private boolean connected;

    public static K21Driver getInstance() {
        return INSTANCE;
    }

    /** Connects the terminal for the device manager: its modules are made afresh. */
    public synchronized void connect(DeviceManager manager, Context context) {
        Context services = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                if ("uart3_service".equals(name)) {
                    return uart3;
                }
                if ("AnalogSerial_service".equals(name)) {
                    return serialPort;
                }
                return super.getSystemService(name);
            }
        };
        connected = true;
        modules = Arrays.<Module>asList(
                new BitmapPrinter(this),
                new LcdModule(manager),
                new StorageModule(this),
                new K21SwiperModule(this),
                new K21SecurityModuleImpl(this),
                new BarcodeScannerModule(this),
                new ExternalPinInputModule(this, services),
                new UartSerialModule(this, services),
                new DeviceSignatureModule(manager, services),
                new ExternalRFCardModule(this, services),
                new EmvInnerLevel2Module(emvKernel));
    }

    @Override
    public CommandResponse execute(Command command, long timeout, TimeUnit unit) {
        return command.answer(this);
    }

    @Override
    public synchronized Module getStandardModule(ModuleType type) {
        for (Module module : modules) {
            if (module.getStandardModuleType() == type) {
                return module;
            }
        }
        return null;
    }

    @Override
    public synchronized Module getExModule(String name) {
        for (Module module : modules) {
            if (name.equals(module.getExModuleType())) {
                return module;
            }
        }
        return null;
    }

    @Override
    public void setBundle(NSConnV100ConnParams params) {
    }

    @Override
    public synchronized boolean isAlive() {
        return connected;
    }

    public Paper getPaper() {
        return paper;
    }

    public Screen getScreen() {
        return screen;
    }

    public MagstripeReader getMagstripeReader() {
        return magstripeReader;
    }

    public PinPad getPinPad() {
        return pinPad;
    }

    public Storage getStorage() {
        return storage;
    }

    public ContactlessReader getCardReader() {
        return cardReader;
    }

    public SignaturePad getSignaturePad() {
        return signaturePad;
    }

    /** The serial line UART3, to plug the card reader or the signature pad into it. */
    public NLUART3Manager getUart3() {
        return uart3;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        return new DeviceInfo(serialNumber, csn);
    }

    public synchronized void setCsn(String csn) {
        this.csn = csn;
    }

    /** Inserts a chip card into the IC card slot; null takes it out. */
    public synchronized void insertChipCard(ChipCard card) {
        chipCard = card;
    }

    public synchronized ChipCard getChipCard() {
        return chipCard;
    }

    /** Holds a barcode in front of the scanner, until the scanner reads it. */
    public synchronized void holdBarcode(String code) {
        heldBarcode = code;
    }

    public synchronized String takeHeldBarcode() {
        String code = heldBarcode;
        heldBarcode = null;
        return code;
    }
}
