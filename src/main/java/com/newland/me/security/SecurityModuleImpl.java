/*
 * Implements the plain security module with the same command-per-call pattern as the K21 variant:
 * each operation builds a command, runs it through the inherited execute, and converts the
 * response. No fields are kept, so all device access goes through the DeviceContext passed to the
 * constructor. Authentication and asymmetric-data results fall back to FAILED on a null response,
 * and device identification returns only the signature as hex. Server identification, the
 * identify-security and device-info updates, and the public-key updates throw
 * UnsupportedOperationException.
 */
package com.newland.me.security;

import com.newland.me.command.security.DeviceIdentifyCommand;
import com.newland.me.command.security.GenerateAsymmetricDataCommand;
import com.newland.me.command.security.GetDeviceInfoByAudioCommand;
import com.newland.me.command.security.GetDeviceInfoCommand;
import com.newland.me.command.security.GetSecurityRandomCommand;
import com.newland.me.command.security.SetCsnCommand;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceContext;

public class SecurityModuleImpl extends AbstractDeviceModule
		implements SecurityModule {

	public SecurityModuleImpl(DeviceContext context) {
		super(context);
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SECURITY;
	}

	@Override
	public String getExModuleType() {
		return null;
	}


	@Override
	public boolean isStandardModule() {
		return true;
	}



	@Override
	public AuthenticationResult bidirectionalAuthentication(
			AuthenticationType authType, AuthDataMode authDataMode,
			int posKeyIndex, int termKeyIndex, byte[] posKeyEncodeData,
			byte[] termAuthCode, byte[] posAuthCode) {
		com.newland.me.command.security.BidirectionalAuthCommand.BidirectionalAuthResponse response = (com.newland.me.command.security.BidirectionalAuthCommand.BidirectionalAuthResponse) execute(new  com.newland.me.command.security.BidirectionalAuthCommand(
				authType, authDataMode, posKeyIndex, termKeyIndex,
				posKeyEncodeData, termAuthCode, posAuthCode));
		// A null response maps to FAILED with no auth data. Otherwise the device's result code and
		// auth data pass through unchanged.
		return response != null ? new AuthenticationResult(
				response.getResultCode(), response.getAuthData())
				: new AuthenticationResult(
						AuthenticationResult.ResultCode.FAILED, null);
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// The cast response is read directly, with no null fallback.
		return ((GetDeviceInfoCommand.GetDeviceInfoResponse) execute(new GetDeviceInfoCommand())).getDeviceInfo();
	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {
		// The audio variant sends a one-byte zero payload and reads the returned device info the
		// same way, without a null check.
		return ((GetDeviceInfoByAudioCommand.GetDeviceInfoByAudioResponse) execute(
				new GetDeviceInfoByAudioCommand(new byte[]{0x00}))).getDeviceInfo();
	}

	@Override
	public void serverIdentify(CertifiedModel certifiedModel,
			byte[] serverKeyId) {
		throw new UnsupportedOperationException("not support this method yet!");

	}

	@Override
	public String deviceIdentify(CertifiedModel certifiedModel,
			byte[] signatureText) {
		DeviceIdentifyCommand.DeviceIdentifyResponse response = (DeviceIdentifyCommand.DeviceIdentifyResponse) execute(new DeviceIdentifyCommand(
				certifiedModel, signatureText));
		// Only the signature is used: for bytes {0x01, 0x02} the result is their hex text, and a
		// null response or a missing signature gives null. Any extra data the response holds is
		// not read here, unlike the K21 variant.
		return response != null && response.getSignature() != null ? ISOUtils
				.hexString(response.getSignature()) : null;
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel certifiedModel,
			byte[] certData) {
		throw new UnsupportedOperationException("not support this method yet!");

	}

	@Override
	public byte[] getSecurityRandom() {
		return ((GetSecurityRandomCommand.GetSecurityRandomResponse) execute(new GetSecurityRandomCommand())).getRandom();
	}

	@Override
	public void setCSN(String csn) {
		execute(new SetCsnCommand(
				(byte) 4, csn));
	}

	@Override
	public void updateDeviceInfo(byte[] deviceInfoDataMode) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updatePinPublicKey(byte[] keyModulus) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updateTrackPublicKey(byte[] keyModulus) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public AuthenticationResult generateAsymmetricData(int posKeyIndex,
			int waitKeyIndex, int keyType) {
		GenerateAsymmetricDataCommand.GenerateAsymmetricDataResponse response = (GenerateAsymmetricDataCommand.GenerateAsymmetricDataResponse) execute(new GenerateAsymmetricDataCommand((byte) 2, posKeyIndex, waitKeyIndex, keyType));
		// As in bidirectionalAuthentication, null maps to FAILED, but a successful result also
		// carries the extra data.
		return response != null ? new AuthenticationResult(response.getResultCode(), response.getAuthData(),response.getExtraData())
				: new AuthenticationResult(AuthenticationResult.ResultCode.FAILED, null);
	}

}
