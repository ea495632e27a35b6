/*
 * Stand-in for the terminal SDK's EMV listener entry (only passed along).
 */
package com.newland.me.module.emv;

public class EmvListenerEntry {
}
