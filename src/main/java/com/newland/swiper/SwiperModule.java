/*
 * Reads swiped card track data through the device, either as plain track data or encrypted under a
 * working key with an optional second key. Each read builds a request for the chosen read models,
 * runs it through executeWithTimeout with the shared 15-second limit and converts the response
 * into a SwipResult. The three read methods share one mapping: a null response gives SWIP_FAILED,
 * a non-success type is returned alone, and a success copies the track fields, KSN, account and
 * validity date.
 */
package com.newland.swiper;

import com.newland.impl.command.swiper.ReadEncryptResultRequest;
import com.newland.impl.command.swiper.ReadEncryptResultRequest.ReadEncryptResultResponse;
import com.newland.impl.command.swiper.ReadPlainResultRequest;
import com.newland.impl.command.swiper.ReadPlainResultRequest.ReadPlainResultResponse;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceContext;

import java.util.concurrent.TimeUnit;

public class SwiperModule extends AbstractModule implements Swiper {

	/**
	 * Applied to all three read calls here; calculateTrackData in the subclass uses plain execute
	 * and does not use this limit.
	 */
	private static final int timeoutSeconds = 15;

	public SwiperModule(DeviceContext context) {
		super(context);
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SWIPER;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] readModels, WorkingKey workingkey, MSDAlgorithm algorithm) {
		// This overload passes null as the second key, so it behaves like the four-argument form
		// called without one.
		ReadEncryptResultRequest readEncryptRequest = new ReadEncryptResultRequest(readModels, workingkey, null,
				algorithm);
		ReadEncryptResultResponse response = (ReadEncryptResultResponse) this.executeWithTimeout(readEncryptRequest, timeoutSeconds,
				TimeUnit.SECONDS);
		if(response != null){
			if (response.getResultType() == SwipResultType.SUCCESS) {
				// The sixth constructor argument is always null here, and the encrypted track data
				// and encryption random are also taken from the response.
				return new SwipResult(response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(), response.getThirdTrackData(),
				response.getKsn(), null, response.getAccount(), response.getValidDate(), response.getEncryptedTrackData(),
				response.getEncryptRandom());
			}else{
				return new SwipResult(response.getResultType());
			}
		}else{
			return new SwipResult(SwipResultType.SWIP_FAILED);
		}

	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] readModels, WorkingKey workingkey, byte[] secondKey, MSDAlgorithm algorithm) {
		ReadEncryptResultRequest readEncryptRequest = new ReadEncryptResultRequest(readModels, workingkey, secondKey,
				algorithm);
		ReadEncryptResultResponse response = (ReadEncryptResultResponse) this.executeWithTimeout(readEncryptRequest, timeoutSeconds,
				TimeUnit.SECONDS);
		if(response != null){
			if (response.getResultType() == SwipResultType.SUCCESS) {
				return new SwipResult(response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(), response.getThirdTrackData(),
				response.getKsn(), null, response.getAccount(), response.getValidDate(), response.getEncryptedTrackData(),
				response.getEncryptRandom());
			}else{
				return new SwipResult(response.getResultType());
			}
		}else{
			return new SwipResult(SwipResultType.SWIP_FAILED);
		}
	}

	@Override
	public SwipResult readPlainResult(SwiperReadModel[] readModels) {
		ReadPlainResultRequest readPlainRequest = new ReadPlainResultRequest(readModels);
		ReadPlainResultResponse response = (ReadPlainResultResponse) this.executeWithTimeout(readPlainRequest, timeoutSeconds,
				TimeUnit.SECONDS);
		
		if(response != null){
			if (response.getResultType() == SwipResultType.SUCCESS) {
				// Plain reads pass null for the encrypted track data and encryption random, since
				// no key is involved.
				return new SwipResult(response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(), response.getThirdTrackData(),
				response.getKsn(), null, response.getAccount(), response.getValidDate(), null, null);
			}else{
				return new SwipResult(response.getResultType());
			}
		}else{
			return new SwipResult(SwipResultType.SWIP_FAILED);
		}
	}

}
