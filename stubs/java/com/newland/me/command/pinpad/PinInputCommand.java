/*
 * Stand-in for the terminal SDK's command to take a PIN on the PIN pad.
 * The stand-in PIN pad answers with the digits the customer keyed in: their count and the PIN
 * block, ISO format 0 (with the card number when one is given), in the clear (the stand-in keeps
 * no keys); return code 6 when the customer cancelled or the entry was cancelled.
 */
package com.newland.me.command.pinpad;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandResponse;

public class PinInputCommand extends Command {
    private static final int CANCELLED = 6;
    private final String accountNo;
    private final AccountInputType accountInputType;
    private volatile boolean cancelled;

    public PinInputCommand(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
                           String accountNo, int maxLength, byte[] writecard, boolean preCardSign,
                           int timeoutSeconds, int writecardKeyType) {
        this.accountNo = accountNo;
        this.accountInputType = accountInputType;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public CommandResponse answer(K21Driver terminal) {
        String pin = terminal.getPinPad().take();
        if (cancelled || pin == null) {
            return new Result(CANCELLED, 0, null);
        }
        byte[] block = ISOUtils.hex2byte((String.format("%02X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        if (accountInputType == AccountInputType.USE_ACCOUNT && accountNo != null && accountNo.length() > 1) {
            String digits = accountNo.substring(0, accountNo.length() - 1);
            digits = digits.length() > 12 ? digits.substring(digits.length() - 12) : ISOUtils.padleft(digits, 12, '0');
            byte[] pan = ISOUtils.hex2byte("0000" + digits);
            for (int i = 0; i < 8; i++) {
                block[i] ^= pan[i];
            }
        }
        return new Result(0, pin.length(), block);
    }

    /** The end of the entry: return code (0 done, 6 cancelled), PIN length and PIN block. */
    public static class Result implements CommandResponse {
        private final int returnCode;
        private final int pinLength;
        private final byte[] pinBlock;

        Result(int returnCode, int pinLength, byte[] pinBlock) {
            this.returnCode = returnCode;
            this.pinLength = pinLength;
            this.pinBlock = pinBlock;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public int getPinLength() {
            return pinLength;
        }

        public byte[] getPinBlock() {
            return pinBlock;
        }
    }

    /** A key step during the entry (10 Backspace, 13 Enter). */
    public static class Notification implements CommandResponse {
        private final int notifyType;

        public Notification(int notifyType) {
            this.notifyType = notifyType;
        }

        public int getNotifyType() {
            return notifyType;
        }
    }
}
