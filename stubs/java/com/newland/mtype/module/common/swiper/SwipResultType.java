/*
 * Stand-in for the terminal SDK's swipe result types.
 */
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
    SUCCESS, SWIP_FAILED
}
