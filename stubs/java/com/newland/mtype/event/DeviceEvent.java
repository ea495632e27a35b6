/*
 * Stand-in for the terminal SDK's device event (marker).
 */
package com.newland.mtype.event;

public interface DeviceEvent {
}
