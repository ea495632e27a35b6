/*
 * Stand-in for the terminal SDK's EMV controller base: the device and listener of a transaction,
 * and the steps a controller provides. The stand-in runs transactions on the contact card reader.
 */
package com.newland.me.module.emv;

import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

import java.util.List;

public abstract class AbstractEmvController {
    private final Device device;
    private final EmvControllerListener listener;

    public AbstractEmvController(Device device, EmvControllerListener listener) {
        this.device = device;
        this.listener = listener;
    }

    public AbstractEmvController(Device device, int level, EmvControllerListener listener) {
        this(device, listener);
    }

    public AbstractEmvController(Device device, EmvControllerListener listener, List<EmvListenerEntry> entries) {
        this(device, listener);
    }

    protected Device getDevice() {
        return device;
    }

    public EmvControllerListener getListener() {
        return listener;
    }

    protected ModuleType getModuleType() {
        return ModuleType.COMMON_CARDREADER;
    }

    /** 0: contact card reader, 1: contactless. */
    protected int getModuleTypeCode() {
        return 0;
    }

    protected abstract EmvTransInfo startSecondIssuance(EmvTransRequest request, SecondIssuanceRequest secondIssuance, EmvTransInfo info);

    protected abstract void onTransStart(EmvTransRequest request);

    protected abstract void onTransResult(EmvTransRequest request, boolean success);

    protected abstract void beforeEmvStart(boolean isRFCardTransfer);

    protected abstract EmvInnerLevel2Base getLevel2Module();
}
