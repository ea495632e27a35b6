/*
 * Provides an EMV transaction controller that hands its work to the inner level-2 module
 * registered on the device under "EMV_INNERLEVEL2". Transactions, second issuance, tag reads and
 * writes, and result reporting go straight to that module or to its jni calls. Cardholder replies
 * travel the other way. Application choice, amount, ICC result and PIN each reach the matching
 * runnable held in the shared EmvTransState. Each of those send methods throws if its runnable has
 * not been set.
 */
package com.newland.me.emv.control;

import com.newland.me.module.emv.AbstractEmvController;
import com.newland.me.module.emv.EmvInnerLevel2Base;
import com.newland.me.module.emv.EmvListenerEntry;
import com.newland.me.module.emv.EmvTransRequest;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

public class EmvController extends AbstractEmvController implements EmvTransController {
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(EmvController.class);

	/**
	 * Also returned by EmvTransState.fromController, so code outside this class fills the runnable
	 * slots that the send and cancel methods below read.
	 */
	volatile EmvTransState state = new EmvTransState();

	public EmvController(Device device, EmvControllerListener listener) {
		super(device, listener);
	}

	/**
	 * @param device
	 *            实际通讯的设备
	 */
	public EmvController(Device device, int level, EmvControllerListener listener) {
		super(device, level, listener);
	}

	public EmvController(Device device, EmvControllerListener listener,
			List<EmvListenerEntry> emvEnters) {
		super(device, listener, emvEnters);
	}

	@Override
	protected int getModuleTypeCode() {
		// Contact card reader maps to 0 and contactless reader to 1. A null or any other module
		// type falls back to the base class result.
		ModuleType moduleType = state.getModuleType();
		if (moduleType != null) {
			if (moduleType == ModuleType.COMMON_CARDREADER) {
				return 0;
			} else if (moduleType == ModuleType.COMMON_RFCARDREADER) {
				return 1;
			}
		}
		return super.getModuleTypeCode();
	}

	@Override
	public EmvTransInfo startTransaction(EmvTransRequest req,
			EmvTransInfo emvTransInfo) {
		EmvInnerLevel2Module module = getInnerModule();
		return module.startTransaction(req, emvTransInfo);
	}

	@Override
	protected EmvTransInfo startSecondIssuance(EmvTransRequest req,
			SecondIssuanceRequest request, EmvTransInfo emvTransInfo) {
		EmvInnerLevel2Module module = getInnerModule();
		return module.startSecondIssuance(req, request, emvTransInfo);
	}

	@Override
	public void setEmvData(int tag, byte[] data) {
		EmvInnerLevel2Module module = getInnerModule();
		// The whole array length is passed as the data length, unlike writeNlTagData, which takes
		// the caller's count.
		module.jni.jniemvsetdata(tag, data, data.length);
	}

	@Override
	public void writeNlTagData(int tag, byte[] data, int dataLen) {
		EmvInnerLevel2Module module = getInnerModule();
		module.jni.jniemvWriteNLTagData(tag, data, dataLen);
	}

	@Override
	protected void onTransStart(EmvTransRequest req) {
	}

	@Override
	protected void onTransResult(EmvTransRequest req, boolean success) {
		EmvInnerLevel2Module module = getInnerModule();
		module.onTransResult(req, success);
	}

	@Override
	public byte[] getTagData(int tag) {
		// Fixed 256-byte output buffer; the native call writes the actual value length into
		// datalen[0].
		byte[] tagDataOutbuff = new byte[256];
		int[] datalen = new int[1];
		EmvInnerLevel2Module module = getInnerModule();
		int ret = module.jni.jniemvICCGetDataByTagName(tag, tagDataOutbuff,
				datalen);
		// Only a zero return counts as success, and the result is trimmed to datalen[0] bytes,
		// e.g. 2 bytes for a two-byte value. Any nonzero code yields null.
		if (ret == 0) {
			byte[] tmp = new byte[datalen[0]];
			System.arraycopy(tagDataOutbuff, 0, tmp, 0, datalen[0]);
			return tmp;
		} else {
			return null;
		}
	}

	/**
	 * 暂停底层状态机，
	 */
	@Override
	protected void beforeEmvStart(boolean isRFCardTransfer) {
		logger.debug("--beforeEmvStart--------SUSPEND-" + "----------isRfCard:"
				+ isRFCardTransfer);
		// Contactless transfers switch the state machine with 0, while contact transfers suspend
		// through the jni layer with 0.
		if (isRFCardTransfer) {
			// 首先暂停状态机
			getInnerModule().switchStateMachine(0);
		} else {
			getInnerModule().jni.jniemvSuspend(0);
		}
	}

	@Override
	public void cancelPinInput() {
		// Cancelling sends result -1 with no PIN data, the same as sendPinInputResult does for a
		// null array.
		if (state == null || state.pinEntryRunnable == null) {
			throw new DeviceRTException(-107, "pinEntryRunnable should not be null!");
		}
		state.pinEntryRunnable.setPinResult(-1, null);
	}

	@Override
	public EmvCardInfo getCardInfo(Set<Integer> integers) {
		return getInnerModule().readInfo(EmvCardInfo.class, null, integers);
	}

	@Override
	public EmvTransInfo getTransferInfo(Set<Integer> integers) {
		return getInnerModule().readInfo(EmvTransInfo.class, getModuleType(), integers);
	}

	@Override
	protected EmvInnerLevel2Base getLevel2Module() {
		return getInnerModule();
	}

	protected EmvInnerLevel2Module getInnerModule() {
		// The module is looked up and cast again on every call, so it must be registered on the
		// device before any method here runs.
		return (EmvInnerLevel2Module) this.getDevice().getExModule("EMV_INNERLEVEL2");
	}

	void resetAid() {
		EmvInnerLevel2Module module = getInnerModule();
		module.resetAid(getModuleType());
	}

	protected int getCardTypeTag() {

		byte[] outBuf = new byte[1];
		int[] dataLen = new int[1];
		EmvInnerLevel2Module module = getInnerModule();

		// Reads tag 0x9f17 into a one-byte buffer and returns that byte widened to int, or -1 when
		// the read fails.
		return module.jni.jniemvICCGetDataByTagName(0x9f17, outBuf, dataLen) == 0 ? outBuf[0] : -1;
	}

	@Override
	public void selectApplication(byte[] bytes) {
		// Each send method requires its runnable to be set in the state first; otherwise it throws
		// DeviceRTException with code -107.
		if (state == null || state.aidSelectRunnable == null) {
			throw new DeviceRTException(-107, "aidselectRunnable should not be null!");
		}
		state.aidSelectRunnable.setSelectedAid(bytes);
	}

	@Override
	public void sendAmtInputResult(BigDecimal bigDecimal) {
		if (state == null || state.amtEntryRunnable == null) {
			throw new DeviceRTException(-107, "amtEntryRunnable should not be null!");
		}
		state.amtEntryRunnable.setAmount(bigDecimal);
	}

	@Override
	public void sendIccResult(byte[] bytes) {
		if (state == null || state.iccCommRunnable == null) {
			throw new DeviceRTException(-107, "iccCommRunnable should not be null!");
		}
		state.iccCommRunnable.setIccResult(bytes);
	}

	@Override
	public void sendPinInputResult(byte[] bytes) {
		if (state == null || state.pinEntryRunnable == null) {
			throw new DeviceRTException(-107, "pinEntryRunnable should not be null!");
		}
		// The PIN result is the array length, e.g. 8 for an 8-byte block, or -1 for null, which
		// matches cancelPinInput.
		int pinResult = bytes != null ? bytes.length : -1;
		state.pinEntryRunnable.setPinResult(pinResult, bytes);
	}
}
