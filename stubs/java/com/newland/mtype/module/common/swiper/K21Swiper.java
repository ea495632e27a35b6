/*
 * Stand-in for the terminal SDK's swiper interface of this terminal family (adds track data
 * calculation).
 */
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.module.common.pin.WorkingKey;

public interface K21Swiper extends Swiper {
    SwipResult calculateTrackData(String key, String track, WorkingKey workingKey, MSDAlgorithm algorithm);
}
