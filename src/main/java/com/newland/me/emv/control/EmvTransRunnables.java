package com.newland.me.emv.control;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;

/**
 * The steps of an EMV transaction that wait for the app's answer (PIN entry, application
 * selection, amount entry, card communication). Each one, run on the transaction's thread, waits
 * until the controller hands it the answer.
 */
public class EmvTransRunnables {

    private abstract static class AnswerRunnable implements Runnable {
        private final CountDownLatch answered = new CountDownLatch(1);

        void answer() {
            answered.countDown();
        }

        @Override
        public void run() {
            try {
                answered.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static class PinEntryRunnable extends AnswerRunnable {
        private int pinResult;
        private byte[] pin;

        /** pinResult: the PIN length, or -1 when the entry was cancelled. */
        public void setPinResult(int pinResult, byte[] pin) {
            this.pinResult = pinResult;
            this.pin = pin;
            answer();
        }
    }

    public static class AidSelectRunnable extends AnswerRunnable {
        private byte[] selectedAid;

        public void setSelectedAid(byte[] selectedAid) {
            this.selectedAid = selectedAid;
            answer();
        }
    }

    public static class AmtEntryRunnable extends AnswerRunnable {
        private BigDecimal amount;

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
            answer();
        }
    }

    public static class IccCommRunnable extends AnswerRunnable {
        private byte[] iccResult;

        public void setIccResult(byte[] iccResult) {
            this.iccResult = iccResult;
            answer();
        }
    }
}
