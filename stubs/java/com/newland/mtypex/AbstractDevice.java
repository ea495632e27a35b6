/*
 * Stand-in for the terminal SDK's abstract device (the type extended modules are built on).
 */
package com.newland.mtypex;

public abstract class AbstractDevice extends BaseDevice {
}
