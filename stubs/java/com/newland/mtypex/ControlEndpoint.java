/*
 * Stand-in for the terminal SDK's ControlEndpoint: one of the names under which a module gets the
 * connection that executes its commands.
 */
package com.newland.mtypex;

public interface ControlEndpoint extends DeviceConnection {
}
