/*
 * Stand-in for the terminal SDK's extended-module base (modules that talk to their own
 * hardware rather than through device commands).
 */
package com.newland.mtypex;

import com.newland.mtype.Module;

public abstract class AbstractExModule implements Module {
    public AbstractExModule(AbstractDevice device) {
    }
}
