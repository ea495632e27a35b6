/*
 * Stand-in for the terminal SDK's listener of an EMV transaction (nothing the code calls).
 */
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {
}
