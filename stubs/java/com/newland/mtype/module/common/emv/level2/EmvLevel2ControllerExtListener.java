/*
 * Stand-in for the terminal SDK's extended EMV listener: says whether it makes the transaction
 * sequence itself.
 */
package com.newland.mtype.module.common.emv.level2;

import com.newland.mtype.module.common.emv.EmvControllerListener;

public interface EmvLevel2ControllerExtListener extends EmvControllerListener {
    boolean isTransferSequenceGenerateInterceptor();
}
