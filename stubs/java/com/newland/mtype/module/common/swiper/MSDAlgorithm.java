/*
 * Stand-in for the terminal SDK's magnetic stripe data algorithms.
 */
package com.newland.mtype.module.common.swiper;

public enum MSDAlgorithm {
}
