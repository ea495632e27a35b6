/*
 * Stand-in for the terminal SDK's signature pad module interface.
 */
package com.newland.mtype.module.common.externalsignature;

import com.newland.mtype.Module;

public interface ExternalSignature extends Module {
    boolean handShake();

    byte[] signInput(String message);

    boolean signEnd();

    boolean setBordLedBl(boolean on);

    boolean setBordMode(boolean singleMode);

    boolean setBordReSignTimes(int times);

    boolean setBordTimeout(int timeout);
}
