/*
 * Stand-in for the terminal SDK's external PIN pad module interface.
 */
package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;

import java.util.concurrent.TimeUnit;

public interface ExternalPinInput extends Module {
    void setPinpadType(ExternalPinpadType type);

    void pinPadPortInit(BaudrateType baudrate, DataBitType dataBit, OddEvenCheckType parity, StopBitType stopBit);

    byte[] loadMainKey(int index, byte[] key);

    byte[] loadWorkingKey(WorkingKeyType type, int mainKeyIndex, int workingKeyIndex, byte[] key);

    byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data, int keyType);

    byte[] encrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv, int keyType);

    byte[] decrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv, int keyType);

    PinInputEvent startExternalPinInput(WorkingKey key, KeyManageType keyManageType, AccountInputType accountInputType,
                                        String accountNo, int maxLength, byte[] writecard, boolean preCardSign,
                                        long timeout, TimeUnit unit, int writecardKeyType);

    void startExternalPinInput(WorkingKey key, KeyManageType keyManageType, AccountInputType accountInputType,
                               String accountNo, int maxLength, byte[] writecard, boolean preCardSign,
                               long timeout, TimeUnit unit, int writecardKeyType, DeviceEventListener<PinInputEvent> listener);

    void startExternalPlainPinInput(int minLength, int maxLength, int timeout, DeviceEventListener<PinInputEvent> listener);

    void cancelPinInput();

    ExtTransResult extKeyboardUnvTransmission(int command, int requestMode, TimeUnit unit, byte[] data);
}
