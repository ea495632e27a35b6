package com.newland.me.emv.control;

import com.newland.me.module.emv.EmvInnerLevel2Base;
import com.newland.me.module.emv.EmvJni;
import com.newland.me.module.emv.EmvTransRequest;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The built-in EMV level-2 module ("EMV_INNERLEVEL2"): runs a transaction on the device's EMV
 * kernel (jni) and reads the data elements it holds into the transaction and card information.
 */
public class EmvInnerLevel2Module extends EmvInnerLevel2Base {
    /** Amount authorised, card number, expiry date, track 2 equivalent data, response code. */
    private static final Set<Integer> TRANS_TAGS = new HashSet<Integer>(Arrays.asList(0x9F02, 0x5A, 0x5F24, 0x57, 0x8A));

    public final EmvJni jni;

    public EmvInnerLevel2Module(EmvJni jni) {
        this.jni = jni;
    }

    @Override
    public String getExModuleType() {
        return "EMV_INNERLEVEL2";
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    /**
     * Gives the kernel the amount (tag 9F02, 12 BCD digits in cents: 12.34 is 000000001234), has
     * it read the card, and returns the transaction information filled from the kernel.
     */
    public EmvTransInfo startTransaction(EmvTransRequest req, EmvTransInfo emvTransInfo) {
        String cents = req.getAmountAuthorised().movePointRight(2).toBigInteger().toString();
        byte[] amount = ISOUtils.str2bcd(ISOUtils.padleft(cents, 12, '0'), true);
        jni.jniemvsetdata(0x9F02, amount, amount.length);
        if (jni.jniemvStartTrans() != 0) {
            throw new EmvTransferException("no card to read in the IC card slot");
        }
        return fill(emvTransInfo != null ? emvTransInfo : new EmvTransInfo(), TRANS_TAGS);
    }

    /** Gives the kernel the host's authorisation response code (tag 8A) and returns the information. */
    public EmvTransInfo startSecondIssuance(EmvTransRequest req, SecondIssuanceRequest request, EmvTransInfo emvTransInfo) {
        byte[] code = request.getAuthorisationResponseCode().getBytes();
        jni.jniemvsetdata(0x8A, code, code.length);
        return fill(emvTransInfo != null ? emvTransInfo : new EmvTransInfo(), TRANS_TAGS);
    }

    /** The transaction is over: the kernel drops its data elements. */
    public void onTransResult(EmvTransRequest req, boolean success) {
        jni.jniemvEndTrans();
    }

    /** A new info of the given type with the data elements of the given tags that the kernel holds. */
    public <T extends EmvCardInfo> T readInfo(Class<T> type, ModuleType moduleType, Set<Integer> tags) {
        try {
            return fill(type.newInstance(), tags);
        } catch (Exception e) {
            throw new EmvTransferException("cannot make " + type.getSimpleName() + ": " + e);
        }
    }

    /** Drops the selected application (tag 4F) from the kernel. */
    public void resetAid(ModuleType moduleType) {
        jni.jniemvsetdata(0x4F, new byte[0], 0);
    }

    public void switchStateMachine(int state) {
        jni.jniemvSuspend(state);
    }

    private <T extends EmvCardInfo> T fill(T info, Set<Integer> tags) {
        for (int tag : tags) {
            byte[] out = new byte[256];
            int[] len = new int[1];
            if (jni.jniemvICCGetDataByTagName(tag, out, len) == 0) {
                info.setTag(tag, Arrays.copyOf(out, len[0]));
            }
        }
        return info;
    }
}
