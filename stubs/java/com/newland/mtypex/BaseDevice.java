/*
 * Stand-in for the terminal SDK's base device: a device that is also the endpoint its modules
 * execute their commands on.
 */
package com.newland.mtypex;

import com.newland.mtype.Device;

public abstract class BaseDevice implements Device, ControlEndpoint, DeviceContext, ModuleContext {
}
