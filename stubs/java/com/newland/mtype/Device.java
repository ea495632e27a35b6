/*
 * Stand-in for the terminal SDK's connected device: hands out its modules by standard type or
 * by extended name.
 */
package com.newland.mtype;

import com.newland.mtypex.nseries.NSConnV100ConnParams;

public interface Device {
    Module getStandardModule(ModuleType type);

    Module getExModule(String name);

    void setBundle(NSConnV100ConnParams params);

    boolean isAlive();
}
