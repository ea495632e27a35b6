/*
 * Stand-in for the terminal SDK's contactless card reader module interface.
 */
package com.newland.mtype.module.common.externalrfcard;

import com.newland.mtype.Module;

public interface ExternalRFCard extends Module {
    boolean powerOn(byte[] timeout);

    boolean powerOff();

    byte[] communicate(byte[] apdu);

    byte[] getVersion();
}
