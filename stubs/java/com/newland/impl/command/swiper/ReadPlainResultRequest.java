/*
 * Stand-in for the terminal SDK's request to read the swiped card's tracks in the clear.
 * The stand-in reader answers the tracks asked for of the card swiped through it, and the card
 * number and valid date (YYMM) of its second track (number=YYMM...); SWIP_FAILED when no card was
 * swiped.
 */
package com.newland.impl.command.swiper;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ReadPlainResultRequest extends Command {
    private final SwiperReadModel[] readModels;

    public ReadPlainResultRequest(SwiperReadModel[] readModels) {
        this.readModels = readModels;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new ReadPlainResultResponse(readModels, terminal.getMagstripeReader().take());
    }

    public static class ReadPlainResultResponse implements CommandResponse {
        private final SwiperReadModel[] readModels;
        private final String[] tracks;

        protected ReadPlainResultResponse(SwiperReadModel[] readModels, String[] tracks) {
            this.readModels = readModels;
            this.tracks = tracks;
        }

        public SwipResultType getResultType() {
            return tracks == null ? SwipResultType.SWIP_FAILED : SwipResultType.SUCCESS;
        }

        public SwiperReadModel[] getReadModels() {
            return readModels;
        }

        public byte[] getFirstTrackData() {
            return track(0, SwiperReadModel.READ_FIRST_TRACK);
        }

        public byte[] getSecondTrackData() {
            return track(1, SwiperReadModel.READ_SECOND_TRACK);
        }

        public byte[] getThirdTrackData() {
            return track(2, SwiperReadModel.READ_THIRD_TRACK);
        }

        public byte[] getKsn() {
            return null;
        }

        public String getAccount() {
            return tracks[1] == null ? null : tracks[1].split("=")[0];
        }

        public String getValidDate() {
            return tracks[1] == null || !tracks[1].contains("=") ? null : tracks[1].split("=")[1].substring(0, 4);
        }

        private byte[] track(int i, SwiperReadModel model) {
            boolean asked = Arrays.asList(readModels).contains(model);
            return asked && tracks[i] != null ? tracks[i].getBytes(Charset.forName("US-ASCII")) : null;
        }
    }
}
