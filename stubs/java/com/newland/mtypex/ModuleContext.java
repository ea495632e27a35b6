/*
 * Stand-in for the terminal SDK's ModuleContext: one of the names under which a module gets the
 * connection that executes its commands.
 */
package com.newland.mtypex;

public interface ModuleContext extends DeviceConnection {
}
