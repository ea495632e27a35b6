/*
 * Stand-in for the terminal SDK's request to read the swiped card's tracks, encrypted.
 * The stand-in reader holds no keys: it answers as a plain read, with no encrypted data.
 */
package com.newland.impl.command.swiper;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class ReadEncryptResultRequest extends Command {
    private final SwiperReadModel[] readModels;

    public ReadEncryptResultRequest(SwiperReadModel[] readModels, WorkingKey workingKey, byte[] secondKey, MSDAlgorithm algorithm) {
        this.readModels = readModels;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        return new ReadEncryptResultResponse(readModels, terminal.getMagstripeReader().take());
    }

    public static class ReadEncryptResultResponse extends ReadPlainResultRequest.ReadPlainResultResponse {
        ReadEncryptResultResponse(SwiperReadModel[] readModels, String[] tracks) {
            super(readModels, tracks);
        }

        public byte[] getEncryptedTrackData() {
            return null;
        }

        public byte[] getEncryptRandom() {
            return null;
        }
    }
}
