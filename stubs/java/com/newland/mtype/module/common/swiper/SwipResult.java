/*
 * Stand-in for the terminal SDK's swipe result: the result type and, on success, what was read
 * (the second track, card number and valid date are kept; the stand-in reads no encrypted data).
 */
package com.newland.mtype.module.common.swiper;

public class SwipResult {
    private final SwipResultType rsltType;
    private byte[] secondTrackData;
    private String account;
    private String validDate;

    public SwipResult(SwipResultType rsltType) {
        this.rsltType = rsltType;
    }

    public SwipResult(SwiperReadModel[] readModels, byte[] firstTrackData, byte[] secondTrackData,
                      byte[] thirdTrackData, byte[] ksn, byte[] extInfo, String account, String validDate,
                      byte[] encryptedTrackData, byte[] encryptRandom) {
        this(SwipResultType.SUCCESS);
        this.secondTrackData = secondTrackData;
        this.account = account;
        this.validDate = validDate;
    }

    public SwipResultType getRsltType() {
        return rsltType;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public String getAccount() {
        return account;
    }

    public String getValidDate() {
        return validDate;
    }
}
