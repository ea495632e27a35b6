/*
 * Stand-in for the terminal SDK's EMV transaction controller interface.
 */
package com.newland.mtype.module.common.emv;

import com.newland.me.module.emv.EmvTransRequest;

import java.math.BigDecimal;
import java.util.Set;

public interface EmvTransController {
    EmvTransInfo startTransaction(EmvTransRequest request, EmvTransInfo info);

    void setEmvData(int tag, byte[] data);

    void writeNlTagData(int tag, byte[] data, int length);

    byte[] getTagData(int tag);

    EmvCardInfo getCardInfo(Set<Integer> tags);

    EmvTransInfo getTransferInfo(Set<Integer> tags);

    void selectApplication(byte[] aid);

    void sendAmtInputResult(BigDecimal amount);

    void sendPinInputResult(byte[] pin);

    void sendIccResult(byte[] data);

    void cancelPinInput();
}
