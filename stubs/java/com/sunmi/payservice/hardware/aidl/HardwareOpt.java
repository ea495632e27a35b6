/*
 * Stand-in for the Sunmi pay service's hardware interface: an M1 card reader that holds the
 * card put into it with putCard and answers reads from it. checkCard reports the card at once
 * when one is in, or else when one is put in. Authentication succeeds (0) whenever a card is
 * in; a block read copies the block's bytes into the buffer and answers 0, or -1 when there is
 * no card or the block is not on it.
 */
package com.sunmi.payservice.hardware.aidl;

import android.os.RemoteException;

import com.sunmi.payservice.hardware.aidl.bean.PayCardInfo;

public class HardwareOpt {

    private static int cardBlock = -1;
    private static byte[] cardData;
    private static ReadCardCallback waiting;

    /** Puts a card in the reader whose block blockAddress holds data (replacing any card). */
    public static void putCard(int blockAddress, byte[] data) {
        ReadCardCallback callback;
        synchronized (HardwareOpt.class) {
            cardBlock = blockAddress;
            cardData = data.clone();
            callback = waiting;
            waiting = null;
        }
        if (callback != null) {
            try {
                callback.onCardDetected(new PayCardInfo());
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Takes the card out of the reader. */
    public static synchronized void takeCard() {
        cardBlock = -1;
        cardData = null;
    }

    public void checkCard(int cardType, ReadCardCallback callback, int timeout) throws RemoteException {
        callback.onStartCheckCard();
        boolean present;
        synchronized (HardwareOpt.class) {
            present = cardData != null;
            waiting = present ? null : callback;
        }
        if (present) {
            callback.onCardDetected(new PayCardInfo());
        }
    }

    public int mifareAuth(int keyType, int blockAddress, byte[] key) throws RemoteException {
        synchronized (HardwareOpt.class) {
            return cardData != null ? 0 : -1;
        }
    }

    public int mifareReadBlock(int blockAddress, byte[] data) throws RemoteException {
        synchronized (HardwareOpt.class) {
            if (cardData == null || blockAddress != cardBlock) {
                return -1;
            }
            System.arraycopy(cardData, 0, data, 0, Math.min(cardData.length, data.length));
            return 0;
        }
    }
}
