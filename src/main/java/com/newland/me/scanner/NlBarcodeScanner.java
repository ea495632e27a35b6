/*
 * Drives a barcode scanner in one of two ways, chosen by Build.MODEL. On the broadcast-driven
 * model, scans are triggered and configured with intents and ScanManager, and results arrive
 * through a registered BroadcastReceiver. On other models, initScanner builds a ScanUtil for the
 * chosen camera, and startScan runs three threads. A session thread bounds the scan by the
 * timeout, a scan thread polls doScan into a queue, and a result thread drains that queue into the
 * listener. initScanner must run before startScan. Only one session may be open at a time, which
 * is tracked through scanSession, and stopScan interrupts it.
 */
package com.newland.me.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.newland.os.NlBuild;
import android.newland.scan.ScanUtil;
import android.view.SurfaceView;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.ScannerListener;
import com.nlscan.android.scan.ScanManager;
import com.nlscan.android.scan.ScanSettings;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NlBarcodeScanner implements BarcodeScanner {

	public static final int CAMERA_ID_FRONT = 1;
	public static final int CAMERA_ID_BACK = 0;
	/**
	 * Scan-mode values that setScanMode recognises; any other value falls back to filling output.
	 */
	public static final int SCAN_MODE_DEFAULT = 0;
	public static final int SCAN_MODE_BROADCAST = 2;
	public static final int SCAN_MODE_EMULATE_KEY = 1;
	public static final int CAMERA_COUNT_DUAL = 2;
	public static final int CAMERA_COUNT_SINGLE = 1;
	public static final int SCAN_TYPE_CONTINUOUS = 1;
	public static final int SCAN_TYPE_SINGLE = 0;

	/**
	 * Set by initScanner on the camera-based paths; startScan reads it to decide whether the front
	 * scanner needs an explicit init call.
	 */
	private int cameraId = DEFAULT_CAMERA_ID;

	private static final int DEFAULT_CAMERA_ID = CAMERA_ID_FRONT;
	private static final int NO_CAMERA_ID = 0;

	private ScanUtil scanUtil;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(NlBarcodeScanner.class);

	/**
	 * Owns one scan session: it waits up to the timeout for the scan thread, then always stops it,
	 * releases the scanner and reports onFinish.
	 */
	private class ScanSessionThread extends Thread {

		private ScannerListener scannerListener;
		private long timeout;
		private TimeUnit timeUnit;
		private ScanUtil scanUtil;
		private ScanThread scanThread;

		public ScanSessionThread(ScanUtil scanUtil, ScannerListener scannerListener, long timeout, TimeUnit timeunit) {
			this.scanUtil = scanUtil;
			this.timeout = timeout;
			this.timeUnit = timeunit;
			this.scannerListener = scannerListener;
			this.scanThread = new ScanThread(scanUtil, scannerListener);
		}

		/**
		 * Interrupting this thread breaks the join in run, which sends it straight to the finally
		 * block that releases the scanner.
		 */
		public void cancel() {
			this.interrupt();
		}

		@Override
		public void run() {

			try {

				scanThread.start();
				// With a timeout of zero, join(0) waits with no limit, so the session then ends
				// only through cancel or the scan thread finishing.
				scanThread.join(timeUnit.toMillis(timeout));

			} catch (InterruptedException e) {
				// normal

			} catch (Exception e) {
				logger.warn("scanThread meet error!", e);
			} finally {
				// The scan thread checks this flag after each doScan returns, so any late result
				// is dropped instead of queued.
				scanThread.stopped = true;
				// join被中断时也要释放扫码器，所以放在finally里面
				try {
					scanUtil.relese();
				} catch (Exception e) {
					logger.error("failed to release scanner!", e);
				} finally {
					// onFinish runs on its own thread, so a slow or failing listener cannot delay
					// the session thread's exit.
					Thread onFinshThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								logger.debug("--nsscanner---onFinish begin----");
								scannerListener.onFinish();
								logger.debug("---nsscanner--onFinish end----");
							} catch (Exception e) {
								logger.error("failed to do scanner finished!", e);
							}
						}
					});
					onFinshThread.start();
					synchronized (this) {
						scanSession = null;
					}
				}
			}
		}
	}

	/**
	 * Polls doScan in a loop and queues decoded results for the ResultThread it starts in its
	 * constructor.
	 */
	private class ScanThread extends Thread {

		private LinkedBlockingQueue<String> resultQueue = new LinkedBlockingQueue<String>();

		private ResultThread resultThread;
		private ScanUtil scanUtil;
		private volatile boolean stopped = false;
		private boolean resultQueued = false;

		public ScanThread(ScanUtil scanUtil, ScannerListener scannerListener) {
			this.scanUtil = scanUtil;
			this.resultThread = new ResultThread(scannerListener, resultQueue);
			this.resultThread.start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Only strings starting with "S" count as results, and the prefix is stripped:
					// "S123" queues "123". Other or null returns are ignored and the loop polls
					// again after 10 ms.
					String scanStr = (String) scanUtil.doScan();
					if (stopped) {
						break;
					}
					// When continuousScan is set, the loop ends after the first result. The short
					// sleep gives the result thread a chance to drain it.
					if (scanStr != null && scanStr.startsWith("S") && continuousScan) {
						resultQueue.put(scanStr.substring(1));
						resultQueued = true;
						Thread.sleep(10);
						break;
					}
					if (scanStr != null && scanStr.startsWith("S")) {
						resultQueue.put(scanStr.substring(1));
					}
					Thread.sleep(10);

				}
			} catch (Exception e) {
				logger.warn("failed to do scan!", e);
			} finally {
				// 将结果线程关闭
				try {
					// The result thread is left running only when continuousScan is set and a
					// result was queued. In that case it stops itself after delivering the result.
					if (!continuousScan || !resultQueued) {
						resultThread.interrupt();
					}
				} catch (Exception e) {
					logger.error("stop ScanThread failed!", e);
				}
			}

		}
	}

	/**
	 * Delivers queued results to the listener in batches. Everything that drainTo collects in one
	 * pass goes out as a single array.
	 */
	private class ResultThread extends Thread {

		private LinkedBlockingQueue<String> resultQueue;
		private ScannerListener scannerListener;
		private volatile boolean finished = false;

		public ResultThread(ScannerListener scannerListener, LinkedBlockingQueue<String> resultQueue) {
			this.resultQueue = resultQueue;
			this.scannerListener = scannerListener;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			finished = true;
		}

		@Override
		public void run() {
			try {
				// Spins without blocking, calling drainTo repeatedly until it is interrupted or
				// finished.
				while (!Thread.currentThread().isInterrupted() && !finished) {
					ArrayList<String> resultList = new ArrayList<String>();
					int count = resultQueue.drainTo(resultList);
					if (count > 0) {

						try {
							scannerListener.onResponse(resultList.toArray(new String[count]));
						} catch (Exception e) {
							logger.error("process scannerlistener failed!", e);
						} finally {
							// When continuousScan is set, the thread stops after its first
							// delivery, even if the listener threw.
							if (continuousScan) {
								this.interrupt();
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("HandleResultThread meeting failed!", e);
			}
		}
	}

	/**
	 * Non-null while a session is open. startScan refuses to open a second one, and the session
	 * clears this field itself when it ends.
	 */
	private volatile ScanSessionThread scanSession = null;

	/**
	 * 是否连续扫码
	 */
	private boolean continuousScan = false;

	/**
	 * True only when the back camera passes the firmware check and characters 8–9 of the hardware
	 * config are "03", "12" or "13". Shorter or null configs give false.
	 */
	private boolean isHardwareConfigMatch() {
		boolean ret = false;
		if (isFirmwareSupported(CAMERA_ID_BACK)) {
			String hardwareConfig = NlBuild.VERSION.NL_HARDWARE_CONFIG;
			if (hardwareConfig != null && hardwareConfig.length() >= 10) {
				String hardVersion = hardwareConfig.substring(8, 10);
				if ("03".equals(hardVersion) || "12".equals(hardVersion) || "13".equals(hardVersion))
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Strips every "V" and the first "T" from the firmware string before comparing. On SA1 the
	 * back camera is never supported and the front camera needs 1.1.12 or later. On SA2 the back
	 * camera needs 2.0.15 or later, and every other case passes.
	 */
	private boolean isFirmwareSupported(int cameraId) {
		boolean ret = true;
		// 去掉版本号中的V和T标识
		String firmware = NlBuild.VERSION.NL_FIRMWARE.replaceAll("V", "").replace("T", "");
		if ("SA1".equals(NlBuild.VERSION.NL_HARDWARE_ID)) {
			if (cameraId == CAMERA_ID_BACK)
				ret = false;
			else {
				// SA1固件低于1.1.12时不支持
				if (compareVersion("1.1.12", firmware) > 0)
					ret = false;
			}
		} else if ("SA2".equals(NlBuild.VERSION.NL_HARDWARE_ID)) {
			if (cameraId == CAMERA_ID_BACK) {
				// SA2固件低于2.0.15时不支持后摄
				if (compareVersion("2.0.15", firmware) > 0) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Compares dot-separated parts numerically, padding the shorter version with "0", so "2.0"
	 * equals "2.0.0". compareVersion("1.1.12", "1.1.9") returns 1 because 12 > 9. A non-numeric
	 * part falls back to a case-insensitive string comparison.
	 */
	private static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i].trim() : "0";
			String y = i < b.length ? b[i].trim() : "0";
			int c;
			try {
				int px = Integer.parseInt(x);
				int py = Integer.parseInt(y);
				c = px < py ? -1 : (px == py ? 0 : 1);
			} catch (NumberFormatException e) {
				c = x.compareToIgnoreCase(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	@Override
	public void initScanner(Context context) {
		// The broadcast-driven model only stores the context, which startScan and stopScan need,
		// and sends a configuration broadcast. It creates no ScanUtil.
		if (android.os.Build.MODEL.equals("NLS-MT90")) {
			this.context = context;
			Intent intentScan = new Intent("ACTION_BAR_SCANCFG");
			intentScan.putExtra("EXTRA_SCAN_MODE", 3);
			context.sendBroadcast(intentScan);
		} else scanUtil = new ScanUtil(context);
	}

	/**
	 * Chooses the ScanUtil construction by model, camera id and hardware config, throwing -114 for
	 * unsupported cameras. Every camera-based ScanUtil is given 1000 * 60 ms.
	 */
	@Override
	public void initScanner(Context context, SurfaceView surfaceView, int cameraId) {
		if (android.os.Build.MODEL.equals("NLS-MT90")) {
			this.context = context;
			Intent intentScan = new Intent("ACTION_BAR_SCANCFG");
			intentScan.putExtra("EXTRA_SCAN_MODE", 3);
			context.sendBroadcast(intentScan);
		} else if (android.os.Build.MODEL.equals("IM81")) {
			this.cameraId = cameraId;
			int cameraCount = Camera.getNumberOfCameras();
			// On the camera-count model with a single camera, only the back camera can be used.
			if (cameraCount == 1) {
				if (cameraId == CAMERA_ID_FRONT) {
					throw new DeviceRTException(-114, "not support cameraId");
				} else {
					scanUtil = new ScanUtil(context, surfaceView, CAMERA_ID_BACK, false, 1000 * 60, SCAN_TYPE_SINGLE);
				}
			} else if (cameraCount >= 2) {
				if (cameraId == CAMERA_ID_FRONT) {
					scanUtil = new ScanUtil(context, surfaceView, cameraId, false, 1000 * 60, SCAN_TYPE_SINGLE);
				} else if (cameraId == CAMERA_ID_BACK) {
					scanUtil = new ScanUtil(context, surfaceView, cameraId, false, 1000 * 60, SCAN_TYPE_SINGLE);
				} else {
					throw new DeviceRTException(-114, "not support cameraId");
				}
			}
		} else {
			this.cameraId = cameraId;
			// Checking support first means the branches below see only ids that isSupScanCode
			// accepted.
			if (!isSupScanCode(cameraId))
				throw new DeviceRTException(-114, "not support cameraId");

			// The default (front) camera uses the context-only ScanUtil. The back camera gets
			// continuous scan type only when isHardwareConfigMatch holds.
			if (cameraId == DEFAULT_CAMERA_ID)
				scanUtil = new ScanUtil(context);
			else if (cameraId == CAMERA_ID_BACK && isHardwareConfigMatch())
				scanUtil = new ScanUtil(context, surfaceView, cameraId, false, 1000 * 60, SCAN_TYPE_CONTINUOUS);
			else if (cameraId == CAMERA_ID_BACK && !isHardwareConfigMatch()) {
				scanUtil = new ScanUtil(context, surfaceView, cameraId, false, 1000 * 60, SCAN_TYPE_SINGLE);
			} else {
				throw new DeviceRTException(-114, "not support cameraId");
			}
		}
	}

	/**
	 * The broadcast-driven model accepts any id. Elsewhere only the front (DEFAULT_CAMERA_ID) and
	 * back ids can pass, and anything else is rejected by default.
	 */
	@Override
	public boolean isSupScanCode(int cameraId) {
		boolean bl = true;
		if (!android.os.Build.MODEL.equals("NLS-MT90")) {
			switch (cameraId) {
			case DEFAULT_CAMERA_ID:
				// The camera-count model needs at least one camera for the front id, and its break
				// skips the firmware and config checks.
				if (android.os.Build.MODEL.equals("IM81")) {
					int cameraCount = Camera.getNumberOfCameras();
					if (cameraCount < 1) bl = false;
					break;
				}

				if (isFirmwareSupported(cameraId)) {
					String hardwareConfig = NlBuild.VERSION.NL_HARDWARE_CONFIG;
					if (hardwareConfig != null && hardwareConfig.length() >= 10) {
						String hardVersion = hardwareConfig.substring(8, 10);
						// With firmware support, characters 8–9 of the hardware config must be one
						// of these five values.
						if ("01".equals(hardVersion) || "03".equals(hardVersion) || "04".equals(hardVersion) ||
								"11".equals(hardVersion) || "12".equals(hardVersion)) bl = true;
						else bl = false;
					} else bl = false;
				} else {
					// This branch is reached for the front camera only on SA1 with firmware below
					// 1.1.12. There compareVersion is positive, so bl becomes true.
					String firmware = NlBuild.VERSION.NL_FIRMWARE.replaceAll("V", "").replace("T", "");
					if ("SA1".equals(NlBuild.VERSION.NL_HARDWARE_ID)) {
						if (compareVersion("1.1.12", firmware) <= 0) bl = false;
						else bl = true;
					} else bl = false;
				}

				break;
			case CAMERA_ID_BACK:
				// The camera-count model needs at least two cameras for the back id.
				if (android.os.Build.MODEL.equals("IM81")) {
					int cameraCount = Camera.getNumberOfCameras();
					if (cameraCount < 2) bl = false;
					break;
				}

				if (isFirmwareSupported(cameraId)) {
					String hardwareConfig = NlBuild.VERSION.NL_HARDWARE_CONFIG;
					if (hardwareConfig != null && hardwareConfig.length() >= 10) {
						String hardVersion = hardwareConfig.substring(8, 10);
						if ("10".equals(hardVersion) || "11".equals(hardVersion) || "12".equals(hardVersion) || "13".equals(hardVersion)) bl = true;
						else bl = false;
					} else bl = false;
				} else bl = false;

				break;
			default:
				bl = false;
				break;
			}
		}

		return bl;
	}

	@Override
	public void setScanMode(int scanMode) {
		// Works only on the broadcast-driven model, mapping 1 to emulate-key, 2 to broadcast and 3
		// or anything else to filling output. Other models throw UnsupportedOperationException.
		if (android.os.Build.MODEL.equals("NLS-MT90")) {
			ScanManager sm = ScanManager.getInstance();

			switch (scanMode) {
			case SCAN_MODE_EMULATE_KEY:
				sm.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_EMULATE_KEY);
				break;
			case SCAN_MODE_BROADCAST:
				sm.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_BROADCAST);
				break;
			case 3:
				sm.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_FILLING);
				break;
			default:
				sm.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_FILLING);
				break;
			}
		} else throw new UnsupportedOperationException("not support this method!");
	}

	/**
	 * Used only on the broadcast-driven path: context comes from initScanner and scannerListener
	 * from startScan.
	 */
	private Context context = null;
	private ScannerListener scannerListener = null;

	@Override
	public void startScan(long timeout, TimeUnit timeunit, ScannerListener listener) {
		if (android.os.Build.MODEL.equals("NLS-MT90")) {
			ScanManager scanManager = ScanManager.getInstance();
			// Hardware triggers are disabled for the programmatic scan; the receiver and stopScan
			// re-enable them.
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, false);
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, false);
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, false);
			this.scannerListener = listener;
			Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
			// The timeout is sent in whole seconds, so it truncates: 1500 ms becomes 1.
			intent.putExtra("SCAN_TIMEOUT", (int) timeunit.toSeconds(timeout));
			context.sendBroadcast(intent);
			IntentFilter filter = new IntentFilter(ScanManager.ACTION_SEND_SCAN_RESULT);
			context.registerReceiver(scanResultReceiver, filter);
			receiverRegistered = true;
		} else {
			// One session at a time. A second call before the session ends throws -111.
			if (scanSession != null) throw new DeviceRTException(-111, "scanner has been opened!");

			if (cameraId == CAMERA_ID_FRONT && !android.os.Build.MODEL.equals("IM81")) {
				// 非IM81的扫码头在扫码前先初始化
				if (scanUtil.init(CAMERA_ID_FRONT, (int) timeunit.toMillis(timeout), 1, false) == 0)
					throw new DeviceRTException(-111, "return 0!scanner init failed");
			}

			ScanSessionThread scanSessionThread = new ScanSessionThread(scanUtil, listener, timeout, timeunit);
			// The session is published before it starts, so stopScan can find and cancel it at
			// once.
			synchronized (this) {
				scanSession = scanSessionThread;
			}
			scanSessionThread.start();
		}
	}

	@Override
	public void startScan(long timeout, TimeUnit timeunit, ScannerListener listener, boolean deAuto) {
		// The flag is set before any check, so it takes effect for this session and stays set for
		// later calls to the three-argument startScan.
		this.continuousScan = deAuto;
		if (android.os.Build.MODEL.equals("NLS-MT90")) {
			ScanManager scanManager = ScanManager.getInstance();
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, false);
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, false);
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, false);
			this.scannerListener = listener;
			Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
			intent.putExtra("SCAN_TIMEOUT", (int) timeunit.toSeconds(timeout));
			context.sendBroadcast(intent);
			IntentFilter filter = new IntentFilter(ScanManager.ACTION_SEND_SCAN_RESULT);
			context.registerReceiver(scanResultReceiver, filter);
			receiverRegistered = true;
		} else {
			if (scanSession != null) throw new DeviceRTException(-111, "scanner has been opened!");

			if (cameraId == CAMERA_ID_FRONT && !android.os.Build.MODEL.equals("IM81")) {
				// 非IM81的扫码头在扫码前先初始化
				if (scanUtil.init(CAMERA_ID_FRONT, (int) timeunit.toMillis(timeout), 1, false) == 0)
					throw new DeviceRTException(-111, "return 0!scanner init failed");
			}

			ScanSessionThread scanSessionThread = new ScanSessionThread(scanUtil, listener, timeout, timeunit);
			synchronized (this) {
				scanSession = scanSessionThread;
			}
			scanSessionThread.start();
		}
	}

	/**
	 * Guards unregisterReceiver, which Android rejects for a receiver that is not registered, so
	 * the receiver and stopScan can each try it.
	 */
	private boolean receiverRegistered = false;
	private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ScanManager.ACTION_SEND_SCAN_RESULT.equals(action)) {
				String barcode1 = intent.getStringExtra("SCAN_BARCODE1"),
						barcode2 = intent.getStringExtra("SCAN_BARCODE2"),
						scanState = intent.getStringExtra("SCAN_STATE");
				// A state of "ok" sends both barcode extras, either possibly null, to onResponse.
				// Any other state only calls onFinish.
				if ("ok".equals(scanState)) scannerListener.onResponse(new String[]{barcode1, barcode2});
				else scannerListener.onFinish();

				// After each result the output mode is reset to emulate-key and the triggers are
				// re-enabled, undoing what startScan changed.
				Intent intentScan = new Intent("ACTION_BAR_SCANCFG");
				intentScan.putExtra("EXTRA_SCAN_MODE", SCAN_MODE_EMULATE_KEY); // 设置为模拟按键输出
				NlBarcodeScanner.this.context.sendBroadcast(intentScan);

				ScanManager scanManager = ScanManager.getInstance();
				scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, true);
				scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, true);
				scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, true);

				if (receiverRegistered) {
					NlBarcodeScanner.this.context.unregisterReceiver(scanResultReceiver);
					receiverRegistered = false;
				}
			}
		}
	};

	@Override
	public void stopScan() {
		// A null context here means initScanner never ran the broadcast path, so control falls to
		// the session branch.
		if (android.os.Build.MODEL.equals("NLS-MT90") && context != null) {
			Intent intent = new Intent("nlscan.action.STOP_SCAN");
			context.sendBroadcast(intent);
			if (receiverRegistered) {
				context.unregisterReceiver(scanResultReceiver);
				receiverRegistered = false;
			}

			// onFinish is called even if no result arrived, so the listener always learns the scan
			// ended.
			if (scannerListener != null) scannerListener.onFinish();

			Intent intentScan = new Intent("ACTION_BAR_SCANCFG");
			intentScan.putExtra("EXTRA_SCAN_MODE", SCAN_MODE_EMULATE_KEY); // 设置为模拟按键输出
			context.sendBroadcast(intentScan);

			ScanManager scanManager = ScanManager.getInstance();
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, true);
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, true);
			scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, true);
		} else {
			synchronized (this) {
				// cancel only interrupts the session thread. Releasing the scanner, calling
				// onFinish and clearing scanSession happen later in that thread.
				if (scanSession != null) {
					this.scanSession.cancel();
				}
			}
		}
	}
}
