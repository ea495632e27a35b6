/*
 * Stand-in for the Sunmi detected-card description; the app only passes it on.
 */
package com.sunmi.payservice.hardware.aidl.bean;

public class PayCardInfo {
}
