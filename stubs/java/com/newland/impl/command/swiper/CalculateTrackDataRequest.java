/*
 * Stand-in for the terminal SDK's request to work out track data with a key.
 * The stand-in reader holds no keys: it answers the track as given, with no encrypted data.
 */
package com.newland.impl.command.swiper;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.nio.charset.Charset;

public class CalculateTrackDataRequest extends Command {
    private final String track;

    public CalculateTrackDataRequest(String key, String track, WorkingKey workingKey, MSDAlgorithm algorithm) {
        this.track = track;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new CalculateTrackDataResponse(track.getBytes(Charset.forName("US-ASCII")));
    }

    public static class CalculateTrackDataResponse implements CommandResponse {
        private final byte[] trackData;

        CalculateTrackDataResponse(byte[] trackData) {
            this.trackData = trackData;
        }

        public SwipResultType getResultType() {
            return SwipResultType.SUCCESS;
        }

        public byte[] getTrackData() {
            return trackData;
        }

        public byte[] getEncryptedTrackData() {
            return null;
        }

        public byte[] getEncryptRandom() {
            return null;
        }
    }
}
