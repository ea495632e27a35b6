/*
 * Stand-in for the terminal SDK's base of the built-in EMV level-2 module.
 */
package com.newland.me.module.emv;

import com.newland.mtype.Module;

public abstract class EmvInnerLevel2Base implements Module {
}
