/*
 * Stand-in for the terminal SDK's security module interface.
 */
package com.newland.mtype.module.common.security;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;

/**
 * Declares the security calls only; bidirectionalAuthentication and generateAsymmetricData both
 * answer with an AuthenticationResult.
 */
public interface SecurityModule extends Module {
    DeviceInfo getDeviceInfo();

    DeviceInfo getDeviceInfoByAudio();

    void setCSN(String csn);

    byte[] getSecurityRandom();

    String deviceIdentify(CertifiedModel model, byte[] signatureText);

    void serverIdentify(CertifiedModel model, byte[] serverKeyId);

    void updateIdentifySecurity(CertifiedModel model, byte[] certData);

    void updateDeviceInfo(byte[] data);

    void updatePinPublicKey(byte[] keyModulus);

    void updateTrackPublicKey(byte[] keyModulus);

    AuthenticationResult bidirectionalAuthentication(AuthenticationType authType, AuthDataMode authDataMode,
                                                     int posKeyIndex, int termKeyIndex, byte[] posKeyEncodeData,
                                                     byte[] termAuthCode, byte[] posAuthCode);

    AuthenticationResult generateAsymmetricData(int posKeyIndex, int waitKeyIndex, int keyType);
}
