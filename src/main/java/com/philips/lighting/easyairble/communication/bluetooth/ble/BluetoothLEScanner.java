package com.philips.lighting.easyairble.communication.bluetooth.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.communication.bluetooth.error.BluetoothError;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothScanListener;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BluetoothSDKValidator;
import com.philips.lighting.easyairble.communication.bluetooth.utils.KeepLatestLinkedHashSet;
import com.philips.lighting.easyairble.communication.bluetooth.utils.StringHelper;
import com.philips.lighting.easyairble.log.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the class which will take care of scanning bluetooth LE devices, between certain interval and for certain UUIDs.
 * <p>
 * NOTE : User of this class has to take care of Bluetooth ON/OFF state, BluetoothScanListener.onError will notify if bluetooth was found
 * turned off when the scan is stopped.
 */
public class BluetoothLEScanner {
	private static final String TAG = BluetoothLEScanner.class.getSimpleName();

	private final BluetoothScanListener bluetoothScanListener;
	private final Context context;
	private final long scanProgressCallbackIntervalInMS;
	private final long scanTimeoutInMS;
	private final boolean clearListAfterEveryCallback;
	private List<UUID> serviceUUIDs;

	private Timer scanProgressUpdateTimer;

	private Timer bleScanTimer;

	private BLEScanTimerTask scanTimerTask;

	private BluetoothLeScanner bluetoothLeScanner;

	private ScanCallback scanCallback;

	private BluetoothAdapter.LeScanCallback bleScanCallback;

	private KeepLatestLinkedHashSet<AccessPoint> accessPointsList;
	private boolean isScanning;
	private BluetoothAdapter bluetoothAdapter;

	private TimerTask callbackTimerTask;

	private AccessPoint lastFoundAccessPoint;
	private int progressCallbackUpdateCountToBeSend = 0;
	private boolean isForcedStopScan;
	private final ExecutorService threadExecutor = Executors.newFixedThreadPool(5);

	private BluetoothLEScanner(final Builder builder) {
		this.context = builder.context;
		this.bluetoothScanListener = builder.bluetoothScanListener;
		this.bluetoothAdapter = builder.bluetoothAdapter;
		this.scanProgressUpdateTimer = builder.scanProgressUpdateTimer;
		this.scanProgressCallbackIntervalInMS = builder.scanProgressCallbackIntervalInMS;
		this.clearListAfterEveryCallback = builder.clearListAfterEveryCallback;
		this.serviceUUIDs = builder.serviceUUIDs;
		this.scanTimeoutInMS = builder.scanTimeoutInMS;
		this.bleScanTimer = builder.bleScanTimer;
	}

	/**
	 * Scan bluetooth devices for {@link #scanTimeoutInMS} time and notify progress at an interval of {@link #scanProgressCallbackIntervalInMS}.
	 */
	@SuppressWarnings("deprecation")
	public void scanBluetoothDevices() {
		// A fresh list per scan, so results from an earlier scan are never reported.
		accessPointsList = new KeepLatestLinkedHashSet<AccessPoint>();

		// Set before starting the scan so results that arrive at once are not dropped.
		isScanning = true;

		startScan();
		if (bleScanTimer != null) {
			scanTimerTask = new BLEScanTimerTask();
			FileLogger.d(TAG, "BLEScanTimerTask scheduled with time :: " + scanTimeoutInMS);
			// Scheduled after the scan starts, so the timeout is measured from the start call.
			bleScanTimer.schedule(scanTimerTask, scanTimeoutInMS, scanTimeoutInMS);
		}
	}

	private List<ScanFilter> getScanFilters() {
		// An empty list means no filtering. Null is returned only below API 21, where no filters
		// are built.
		if (serviceUUIDs != null && !serviceUUIDs.isEmpty()) {
			FileLogger.i(TAG, " ***** ServiceUUIDs length *****: " + serviceUUIDs.size());

			List<ScanFilter> filterUUIDs = new ArrayList<>();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				for (UUID uuid : serviceUUIDs) {
					FileLogger.i(TAG, "***** Each service UUID : ***** " + uuid);
					ScanFilter bleScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
					FileLogger.i(TAG, "***** Each Scan filter: ***** " + bleScanFilter.getServiceUuid());

					filterUUIDs.add(bleScanFilter);
				}
			}
			FileLogger.i(TAG, "**** FilterUUID length: ****" + filterUUIDs.size());
			if (filterUUIDs.size() == 0) {
				return null;
			} else {
				return filterUUIDs;
			}

		} else {
			return Collections.emptyList();
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	private void startScan() {

		// The count is computed before the task is scheduled because the task reads it on every
		// tick.
		if (scanProgressUpdateTimer != null) {
			calculateNoOfProgressUpdateCallbackToBeSend();
			startScanProgressUpdateCallbackTask();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
			// A report delay of 0 delivers each result through onScanResult rather than in
			// batches.
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_STICKY).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setReportDelay(0).build();

			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(final int callbackType, final ScanResult result) {
					super.onScanResult(callbackType, result);
					// Dropped once isScanning is false. addScanRecord checks it again because the
					// scan may stop while the task waits in the queue.
					if (result != null && isScanning) {
						// Results are handled on the pool instead of the scan callback thread.
						// Several may run at once and out of order, which is why addScanRecord
						// locks.
						threadExecutor.execute(() -> {
							FileLogger.d(TAG, "BluetoothLEScanner->startScan->thread run -> thread:" + Thread.currentThread().getName());
							handleScanResult(result);
						});
					}

				}

				@Override
				public void onBatchScanResults(final List<ScanResult> results) {
					super.onBatchScanResults(results);
					if (results != null && isScanning) {
						threadExecutor.execute(() -> {
							FileLogger.e(TAG, "onBatchScanResults:" + results.size());
							for (ScanResult result : results) {
								handleScanResult(result);
							}
						});
					}
				}

			};
			FileLogger.d(TAG, "******* BLE Scanning started *******");
			bluetoothLeScanner.startScan(getScanFilters(), scanSettings, scanCallback);
		} else {
			bleScanCallback = (device, rssi, scanRecord) -> {
				if (!isScanning) {
					return;
				}
				if (serviceUUIDs != null && !serviceUUIDs.isEmpty()) {
					// Shorter records are dropped because the 16-bit UUID is read from indices 5
					// and 6.
					if (scanRecord != null && scanRecord.length >= 7) {
						// Only the first service UUID is matched here. Characters 4 to 7 of its
						// string form are the 16-bit part, so 0000fe0f-0000-1000-8000-00805f9b34fb
						// compares against "fe0f". The case-insensitive compare keeps hex case
						// from mattering.
						if (filterFromServiceUUID16Bit(scanRecord).equalsIgnoreCase(serviceUUIDs.get(0).toString().substring(4, 8))) {//adding secondary filter
							addScanRecord(device, rssi, scanRecord);
						}
					}
				} else {
					addScanRecord(device, rssi, scanRecord);
				}

				/**
				 * sending progress update callback here, if progressTimer is not set. If progressTimer is set, progress update will be sent using
				 * CallbackTimerTask.
				 */
				if (scanProgressUpdateTimer == null && isScanning) {
					sendProgressUpdateCallback();
				}
			};
			bluetoothAdapter.startLeScan(bleScanCallback);
		}
	}

	/**
	 * Calculate number of scan progress callback to be send from {@link #scanProgressCallbackIntervalInMS} value and {@link #scanTimeoutInMS}
	 * value
	 */
	private void calculateNoOfProgressUpdateCallbackToBeSend() {
		if (bleScanTimer != null) {
			// Integer division: a 10000 ms timeout with a 3000 ms interval gives 3 callbacks, and
			// an interval longer than the timeout gives 0. The interval is never 0 here, since the
			// builder rejects it whenever the progress timer is set.
			progressCallbackUpdateCountToBeSend = (int) (scanTimeoutInMS / scanProgressCallbackIntervalInMS);
			FileLogger.d(TAG, "Progress callback update count :: " + progressCallbackUpdateCountToBeSend);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void handleScanResult(ScanResult result) {
		ScanRecord scanRecord = result.getScanRecord();
		if (scanRecord == null) {
			return;
		}
		addScanRecord(result.getDevice(), result.getRssi(), scanRecord.getBytes());
		// Per-result callbacks are sent only when neither timer is set. Otherwise the progress
		// task reports.
		if (bleScanTimer == null && scanProgressUpdateTimer == null && isScanning) {
			// The list is handed over under the lock that addScanRecord takes on the pool threads.
			synchronized (KeepLatestLinkedHashSet.class) {
				sendProgressUpdateCallback();
			}
			Log.e(TAG, "sendEachProgressUpdateCallback1");

			BluetoothDevice savedDevice = result.getDevice();
			// A separate AccessPoint from the one put in the list by addScanRecord.
			lastFoundAccessPoint = new AccessPoint(savedDevice, savedDevice.getName(), result.getRssi(), scanRecord.getBytes(), new BluetoothLEDelegator(context));
			sendEachProgressUpdateCallback(lastFoundAccessPoint);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void handleSingleScanResult(ScanResult result) {
		ScanRecord scanRecord = result.getScanRecord();
		if (scanRecord == null) {
			return;
		}

		if (bleScanTimer == null && scanProgressUpdateTimer == null && isScanning) {
			sendEachProgressUpdateCallback(new AccessPoint(result.getDevice(), result.getDevice().getName(), result.getRssi(), scanRecord.getBytes(), new BluetoothLEDelegator(context)));
		}
	}

	/**
	 * Starts a timer task which runs every {@link #scanProgressCallbackIntervalInMS} and sends the progress callbacks.
	 */
	private void startScanProgressUpdateCallbackTask() {
		// One-element array so the anonymous task can increment a counter captured from this
		// method.
		final int[] callbackCount = { 0 };
		callbackTimerTask = new TimerTask() {

			@Override
			public void run() {
				// Same lock as addScanRecord, so the list is not cleared or reported while a
				// result is being added.
				synchronized (KeepLatestLinkedHashSet.class) {
					//For single device response
					if (bleScanTimer == null) {
						sendProgressUpdateCallback();
						// lastFoundAccessPoint is never reset, so the same device is reported
						// again on ticks that found nothing new. It is null only before the first
						// device.
						sendEachProgressUpdateCallback(lastFoundAccessPoint);

						if (clearListAfterEveryCallback) {
							if (accessPointsList != null && !accessPointsList.isEmpty()) {
								accessPointsList.clear();
								FileLogger.d(TAG, "After clearing accessPointsList Size 1: " + accessPointsList.size());
							}

						}
						return;
					}
					// With a timeout, progress stops after the computed count even though the
					// timer keeps firing until it is cancelled.
					if (++callbackCount[0] <= progressCallbackUpdateCountToBeSend) {
						sendProgressUpdateCallback();
						sendEachProgressUpdateCallback(lastFoundAccessPoint);
						// The list is kept after the last progress callback so the final scan result still holds it.
						if (clearListAfterEveryCallback && callbackCount[0] != progressCallbackUpdateCountToBeSend) {
							if (accessPointsList != null && !accessPointsList.isEmpty()) {
								accessPointsList.clear();
								FileLogger.d(TAG, "After clearing accessPointsList Size 2: " + accessPointsList.size());
							}
						}
					}
				}
			}
		};

		FileLogger.d(TAG, "CallbackTimerTask scheduled with time :: " + scanProgressCallbackIntervalInMS);
		scanProgressUpdateTimer.schedule(callbackTimerTask, scanProgressCallbackIntervalInMS, scanProgressCallbackIntervalInMS);
	}

	/**
	 * Sending callback to user, with scan result.
	 */
	private void sendProgressUpdateCallback() {
		if (accessPointsList != null) {
			bluetoothScanListener.onScanProgress(accessPointsList);
		}
	}

	/**
	 * Does nothing for null, which covers ticks before any device is found.
	 */
	private void sendEachProgressUpdateCallback(AccessPoint accessPoint) {
		FileLogger.d(TAG, "sendEachProgressUpdateCallback");
		if (accessPoint != null) {
			Log.e(TAG, "sendEachProgressUpdateCallback");
			bluetoothScanListener.onScanResult(accessPoint);
		}
	}

	/**
	 * Rebuilds a 128-bit service UUID from advertisement bytes 5 to 20, which hold it in reverse
	 * byte order, so reading from index 20 down gives the usual order. The caller must pass at
	 * least 21 bytes. Dashes after indices 17, 15, 13 and 11 give the 8-4-4-4-12 grouping.
	 */
	static String filterFromServiceUUID128Bit(byte[] bytes) {
		StringBuilder sbReversed = new StringBuilder();
		for (int index = 20; index > 4; index--) {
			byte uuidByte = bytes[index];
			StringBuilder sb = new StringBuilder("00000000");
			// Copies the bits into a string so the byte is read unsigned: byte -85 (0xAB) becomes
			// "10101011", then 171, then "ab".
			for (int bit = 0; bit < 8; bit++) {
				if (((uuidByte >> bit) & 1) > 0) {
					sb.setCharAt(7 - bit, '1');
				}
			}
			int unsignedByte = Integer.parseInt(sb.toString(), 2);
			String hexByte = Integer.toString(unsignedByte, 16);
			// Pads single digits, so 0x05 yields "05" and every byte takes exactly two characters.
			if (unsignedByte < 16) {
				hexByte = "0" + hexByte;
			}
			if ((index == 17) || (index == 15) || (index == 13) || (index == 11)) {
				hexByte = hexByte + "-";
			}
			sbReversed.append(hexByte);
		}
		return sbReversed.toString();
	}

	/**
	 * Reads the 16-bit service UUID at bytes 5 and 6, swapping them because the record stores the
	 * low byte first. Needs at least 7 bytes, which the legacy callback checks before calling.
	 */
	static String filterFromServiceUUID16Bit(byte[] scanRecord) {

		byte[] bytes = new byte[2];

		bytes[1] = scanRecord[5];

		bytes[0] = scanRecord[6];

		return StringHelper.byteArrayToHexString(bytes);
	}

	/**
	 * Create {@link AccessPoint} object with following arguments and add it to {@link #accessPointsList}
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void addScanRecord(final BluetoothDevice scanResultDeviceObject, final int rssi, final byte[] scanRecord) {

		// Class-level lock shared with the progress task, so adds from pool threads and clears
		// from the timer thread do not interleave.
		synchronized (KeepLatestLinkedHashSet.class) {
			if (isScanning && accessPointsList != null) {
				AccessPoint accessPoint = new AccessPoint(scanResultDeviceObject, scanResultDeviceObject.getName(), rssi, scanRecord, new BluetoothLEDelegator(context));

				boolean isAddedNewDevice = accessPointsList.add(accessPoint);

				// Kept for the progress task, which reports the most recent device on each tick.
				lastFoundAccessPoint = accessPoint;

				FileLogger.d(TAG, "******* Scan record updated(NewDevice:" + isAddedNewDevice + " - " + scanResultDeviceObject + " - RSSI:" + rssi + ") ScanRecord: " + BleUtil.bytesToHex(scanRecord));

			}
		}

	}

	@SuppressWarnings("deprecation")
	private void stopScan() {

		// With Bluetooth off the scan is not stopped through the API. The listener gets error 4000
		// instead.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				bluetoothLeScanner.stopScan(scanCallback);
			} else {
				bluetoothAdapter.stopLeScan(bleScanCallback);
			}
			FileLogger.d(Build.VERSION.SDK_INT + " stopScan() called", "scanning stopped.");
		} else {
			FileLogger.d(TAG, "Device bluetooth is turned off.");
			if (bluetoothScanListener != null) {
				bluetoothScanListener.onError(BluetoothError.BLUETOOTH_IS_OFF, "BLUETOOTH_IS_OFF");
			}
		}
	}

	private void cancelCallbackTimerTask() {
		if (callbackTimerTask != null) {
			callbackTimerTask.cancel();
			callbackTimerTask = null;
		}

		// A cancelled Timer accepts no new tasks, so it is nulled. Later scans on this instance
		// then start no progress task.
		if (scanProgressUpdateTimer != null) {
			scanProgressUpdateTimer.cancel();
			scanProgressUpdateTimer = null;
		}
	}

	/**
	 * If scan process is running and user wants to force stop process, this method can be called. If {@link #bleScanTimer} is set, the scan
	 * timeout task is run right away and {@link BluetoothScanListener#onScanFinish} is not called. If {@link #bleScanTimer} is not set the
	 * scan is stopped directly.
	 */
	public void forceStopScan() {
		// Repeated calls, or a call after the timeout, do nothing.
		if (!isScanning) {
			return;
		}

		FileLogger.e(TAG, "forceStopScan() called.");
		// The timeout task runs on the caller's thread with isForcedStopScan set, so onScanFinish
		// is skipped.
		if (bleScanTimer != null) {
			if (scanTimerTask != null) {
				isForcedStopScan = true;
				scanTimerTask.run();
			}
		} else {
			isScanning = false;
			stopScan();
			cancelCallbackTimerTask();

			accessPointsList = null;
			serviceUUIDs = null;
		}
	}

	private class BLEScanTimerTask extends TimerTask {

		@Override
		public void run() {
			FileLogger.d(TAG, "Scan timeout - stopping LE scan..!!");
			// Guards against running twice, as when forceStopScan and the timer fire together.
			// Only the first run stops the scan and reports.
			if (isScanning) {
				// Cleared first so callbacks still in flight drop their results.
				isScanning = false;
				stopScan();
				cancelCallbackTimerTask();
				this.cancel();
				FileLogger.d(TAG, "LEScanTimer cancelled");
				if (bleScanTimer != null) {
					bleScanTimer.cancel();
					bleScanTimer = null;
				}
				// The listener gets the list before the field is nulled. The list itself is not
				// cleared here.
				if (!isForcedStopScan) {
					FileLogger.d(TAG, "Sending onScanFinish callback\n accessPointsList Size: " + accessPointsList.size());
					bluetoothScanListener.onScanFinish(accessPointsList);
				} else {
					isForcedStopScan = false;
				}
				accessPointsList = null;
				serviceUUIDs = null;
			}
		}
	}

	/**
	 * Replaces the adapter the builder took from BluetoothAdapter.getDefaultAdapter().
	 */
	void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
		this.bluetoothAdapter = bluetoothAdapter;
	}

	/********************************** Builder Class for BluetoothLEScanner *************************************************************************/

	/**
	 * Simple builder class to create BluetoothLEScanner instance with given parameters.
	 */
	public static class Builder {

		private final Context context;
		private final BluetoothScanListener bluetoothScanListener;

		/** Timer which used to schedule updating scan progress notify, set by {@link #setUpdateCallbackSettings(Timer, long, boolean)} */
		private Timer scanProgressUpdateTimer;

		/**
		 * minimum interval period in which callback should be set. This needs to be greater than 0 if progressUpdateTimer is set, otherwise
		 * will throw runtime exception at {@link #setUpdateCallbackSettings(Timer, long, boolean)}<br>
		 * Note : This may not be the exact interval between callbacks, this is just lower bond of the interval between callbacks.
		 */
		private long scanProgressCallbackIntervalInMS = 0;

		/** Timer which used to schedule scan timeout, this timer will be scheduled using scanTimeout and its period */
		private Timer bleScanTimer;

		/** scan timeout value, after which bluetooth scan timer will be fired and scan process will be stopped. */
		private long scanTimeoutInMS;

		/** uuid of device which need to be filtered */
		private List<UUID> serviceUUIDs;

		/**
		 * if it is set as true the scan list will be cleared after every progress callback, so each callback only holds the devices found
		 * since the previous one.
		 */
		private boolean clearListAfterEveryCallback;

		private final BluetoothAdapter bluetoothAdapter;

		/**
		 * Basic constructor with minimum required parameters
		 *
		 * @param context
		 * 	-> {@link android.app.Activity} or {@link android.app.Service}
		 * @param bluetoothScanListener
		 * 	-> {@link BluetoothScanListener} instance which is used to send call back to user
		 */
		public Builder(final Context context, final BluetoothScanListener bluetoothScanListener) {
			this.context = context;
			this.bluetoothScanListener = bluetoothScanListener;
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			BluetoothSDKValidator.validateNotNull(context);
			BluetoothSDKValidator.validateNotNull(bluetoothScanListener);
		}

		/**
		 * Set the progress update settings.<br>
		 * NOTE : if progressUpdateTimer is set but not {@link #scanProgressCallbackIntervalInMS}, a runtime exception will be thrown.
		 *
		 * @param progressUpdateTimer
		 * 	-> timer which used to schedule the progress update callbacks.
		 * @param scanProgressCallbackIntervalInMS
		 * 	-> interval period for progress updates call.
		 * @param clearListAfterEveryCallback
		 * 	-> scan result list will be cleared after every scan progress callback.
		 * @return -> builder instance
		 */
		public Builder setUpdateCallbackSettings(final Timer progressUpdateTimer, final long scanProgressCallbackIntervalInMS, final boolean clearListAfterEveryCallback) {
			this.scanProgressUpdateTimer = progressUpdateTimer;
			this.scanProgressCallbackIntervalInMS = scanProgressCallbackIntervalInMS;
			this.clearListAfterEveryCallback = clearListAfterEveryCallback;

			BluetoothSDKValidator.validateNotNull(progressUpdateTimer);
			// The interval is the divisor for the callback count and the timer period, so it must
			// be positive.
			if (this.scanProgressCallbackIntervalInMS <= 0) {
				throw new RuntimeException("Scan progress callback interval " + "should be greater than 0.");
			}
			return this;
		}

		/**
		 * Set the timer and the timeout after which the scan is stopped.
		 *
		 * @param bleScanTimer
		 * 	-> timer which used to schedule scan timeout
		 * @param scanTimeout
		 * 	-> timeout period for the scan, after which scan will be stopped. Must be greater than 0.
		 * @return -> builder instance
		 */
		public Builder setScanTimeoutSettings(final Timer bleScanTimer, final long scanTimeout) {
			this.bleScanTimer = bleScanTimer;
			this.scanTimeoutInMS = scanTimeout;

			BluetoothSDKValidator.validateNotNull(bleScanTimer);
			if (this.scanTimeoutInMS <= 0) {
				throw new RuntimeException("Scan timeout value should be greater than 0.");
			}
			return this;
		}

		/**
		 * set the list of service UUIDs for filtering only the devices which has same UUID while performing bluetooth scan.<br>
		 * Service UUIDs are given in 128-bit form; a 16-bit UUID xxxx is written as 0000xxxx-0000-1000-8000-00805f9b34fb.
		 *
		 * @param serviceUUIDs
		 * 	-> List of service UUIDs
		 * @return -> builder instance
		 */
		public Builder setServiceUUIDs(final List<UUID> serviceUUIDs) {
			this.serviceUUIDs = serviceUUIDs;
			BluetoothSDKValidator.validateServiceUUIDs(serviceUUIDs);

			return this;
		}

		/**
		 * Construct a BluetoothLEScanner instance from these settings.
		 *
		 * @return -> BluetoothLEScanner instance
		 */
		public BluetoothLEScanner build() {
			return new BluetoothLEScanner(this);
		}
	}

}
