/*
 * Stand-in for the terminal SDK's result of powering a contactless card on (carried, not read).
 */
package com.newland.mtype.module.common.rfcard;

public class RFResult {
}
