/*
 * Implements the security module on top of AbstractDeviceModule: each supported operation builds
 * one command object, passes it to the inherited execute, and turns the response into the
 * interface's result type. The class keeps no state of its own, so all device access goes through
 * the DeviceContext given to the constructor. Authentication and asymmetric-data calls map a null
 * response to a FAILED result, while the device-info and random calls read the response with no
 * such fallback. Server identification, the identify-security and device-info updates, and the PIN
 * and track public-key updates throw UnsupportedOperationException on every call instead of
 * talking to the device.
 */
package com.newland.me.security;

import com.newland.me.command.security.DeviceIdentifyCommand;
import com.newland.me.command.security.GenerateAsymmetricDataCommand;
import com.newland.me.command.security.GetDeviceInfoByAudioCommand;
import com.newland.me.command.security.GetDeviceInfoCommand;
import com.newland.me.command.security.GetSecurityRandomCommand;
import com.newland.me.command.security.KeySoundCommand;
import com.newland.me.command.security.SetCsnCommand;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceContext;

public class K21SecurityModuleImpl extends
		AbstractDeviceModule implements K21SecurityModule {

	public K21SecurityModuleImpl(DeviceContext context) {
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

	public String getModuleId() {
		return null;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public String getPosTusn() {
		return null;
	}

	@Override
	public void updateDeviceInfo(byte[] respMessage)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not support this method yet!");

	}

	@Override
	public AuthenticationResult bidirectionalAuthentication(
			AuthenticationType authType, AuthDataMode authDataMode,
			int posKeyIndex, int termKeyIndex, byte[] posKeyEncodeData,
			byte[] termAuthCode, byte[] posAuthCode) {
		// A null response from execute becomes FAILED with no auth data, so callers always get a
		// result object. Otherwise the device's result code and auth data pass through unchanged.
		com.newland.me.command.security.BidirectionalAuthCommand.BidirectionalAuthResponse response = (com.newland.me.command.security.BidirectionalAuthCommand.BidirectionalAuthResponse) execute(new com.newland.me.command.security.BidirectionalAuthCommand(
				authType, authDataMode, posKeyIndex, termKeyIndex,
				posKeyEncodeData, termAuthCode, posAuthCode));
		return response != null ? new AuthenticationResult(
				response.getResultCode(), response.getAuthData())
				: new AuthenticationResult(
						AuthenticationResult.ResultCode.FAILED, null);
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// The cast response is read directly, with no null fallback, unlike the authentication
		// methods.
		return ((GetDeviceInfoCommand.GetDeviceInfoResponse) execute(new GetDeviceInfoCommand())).getDeviceInfo();
	}

	@Override
	public void confirmForIM81() {
		execute(new com.newland.me.command.system.confirm.Im81ConfirmCommand());
	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {
		// Follows the same pattern as getDeviceInfo but through the audio command, whose payload
		// is a single zero byte. The response is read without a null check.
		return ((GetDeviceInfoByAudioCommand.GetDeviceInfoByAudioResponse) execute(new GetDeviceInfoByAudioCommand(new byte[] { 0x00 }))).getDeviceInfo();
	}

	@Override
	public void serverIdentify(CertifiedModel certifiedModel,
			byte[] serverKeyId) {
		throw new UnsupportedOperationException("not support this method yet!");

	}

	@Override
	public String deviceIdentify(CertifiedModel certifiedModel,
			byte[] signatureText) {
		// The result joins the hex text of the signature and of the extra data with "|". Both
		// present give "S|E", only extra data gives "|E", and only a signature gives "S". A null
		// response, or one with neither part, gives null.
		DeviceIdentifyCommand.DeviceIdentifyResponse response = (DeviceIdentifyCommand.DeviceIdentifyResponse) execute(new DeviceIdentifyCommand(
				certifiedModel, signatureText));
		String signature = null;
		if (response != null) {
			if (response.getSignature() != null) {
				signature = ISOUtils.hexString(response.getSignature());
			}
			if (response.getExtraData() != null) {
				// An empty string stands in for a missing signature, so the separator still marks
				// where the extra data begins.
				signature = (signature == null ? "" : signature).concat("|").concat(
						ISOUtils.hexString(response.getExtraData()));
			}
		}
		return signature;
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel certifiedModel,
			byte[] certData) throws UnsupportedOperationException {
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
	public AuthenticationResult generateAsymmetricData(int posKeyIndex,
			int waitKeyIndex, int keyType) {
		GenerateAsymmetricDataCommand.GenerateAsymmetricDataResponse response = (GenerateAsymmetricDataCommand.GenerateAsymmetricDataResponse) execute(new GenerateAsymmetricDataCommand((byte) 2,
				posKeyIndex, waitKeyIndex, keyType));
		// Uses the same null-to-FAILED rule as bidirectionalAuthentication, but a successful
		// result also carries the response's extra data.
		return response != null ? new AuthenticationResult(response.getResultCode(), response.getAuthData(),response.getExtraData())
				: new AuthenticationResult(AuthenticationResult.ResultCode.FAILED, null);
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
	public void turnoffKeySound() {
		// Key-sound switching uses the command's factory methods, and whatever execute returns is
		// ignored.
		execute(KeySoundCommand.turnOff());
	}

	@Override
	public void turnOnKeySound() {
		execute(KeySoundCommand.turnOn());
	}

}
