/*
 * Extends the swiper module with a call that has the device compute track data from a supplied key
 * and track, after trimming a trailing F from even-length keys.
 */
package com.newland.swiper;

import com.newland.impl.command.swiper.CalculateTrackDataRequest;
import com.newland.impl.command.swiper.CalculateTrackDataRequest.CalculateTrackDataResponse;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.K21Swiper;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtypex.DeviceContext;

public class K21SwiperModule extends SwiperModule implements K21Swiper{


	public K21SwiperModule(DeviceContext context) {
		super(context);
	}
	
	@Override
	public SwipResult calculateTrackData(String key, String track1,
			WorkingKey workingkey, MSDAlgorithm algorithm) {
		// Only an even-length key ending in F loses that character, leaving an odd length:
		// "12345F" becomes "12345", while "1234F" and a null key pass through unchanged.
		String inputKey = key;
		//将末尾的F除去
		if (inputKey != null && inputKey.length() % 2 == 0
				&& inputKey.substring(inputKey.length() - 1).equals("F")) 
		{
			inputKey = inputKey
					.substring(0, inputKey.length() - 1);
		}
		CalculateTrackDataRequest calculateTrackDataRequest = new CalculateTrackDataRequest(
				inputKey, track1, workingkey, algorithm);
		CalculateTrackDataResponse response = (CalculateTrackDataResponse) this
				.execute(calculateTrackDataRequest);
		// A success result carries only the computed track data, encrypted track data and
		// encryption random; other result types are returned alone, and a null response becomes
		// SWIP_FAILED.
		if (response != null) {
			if (response.getResultType() == SwipResultType.SUCCESS) {
				return new SwipResult(null, null, null, response.getTrackData(), null,
						null, null, null, response.getEncryptedTrackData(), response.getEncryptRandom());
			} else {
				return new SwipResult(response.getResultType());
			}
		} else {
			return new SwipResult(SwipResultType.SWIP_FAILED);
		}
	}

}
