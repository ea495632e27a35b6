/*
 * Stand-in for the terminal SDK's module contract: what every device module says about itself.
 */
package com.newland.mtype;

public interface Module {
    String getExModuleType();

    ModuleType getStandardModuleType();

    boolean isStandardModule();
}
