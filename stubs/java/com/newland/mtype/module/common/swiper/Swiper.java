/*
 * Stand-in for the terminal SDK's magnetic stripe swiper module interface.
 */
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * Declares the three swipe reads; each returns a SwipResult.
 */
public interface Swiper extends Module {
    SwipResult readPlainResult(SwiperReadModel[] readModels);

    SwipResult readEncryptResult(SwiperReadModel[] readModels, WorkingKey workingKey, MSDAlgorithm algorithm);

    SwipResult readEncryptResult(SwiperReadModel[] readModels, WorkingKey workingKey, byte[] secondKey, MSDAlgorithm algorithm);
}
