/*
 * Drives one Android BLE GATT client connection at a time behind the BluetoothDelegator interface.
 * Callers start a connection, then read, write and subscribe to characteristics by service and
 * characteristic UUID strings, and results come back on listener objects. A connect call arms a
 * 12-second timer and opens the GATT client, and the shared gattCallback advances state as the
 * stack reports connection, discovery and data events; it re-arms the timer for service discovery
 * and reports success once services are found. Boolean flags shared by the public methods, the
 * callback and the timer task decide whether a disconnect is reported as an error or treated as
 * requested.
 */
package com.philips.lighting.easyairble.communication.bluetooth.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import com.philips.lighting.easyairble.R;
import com.philips.lighting.easyairble.communication.bluetooth.BluetoothDelegator;
import com.philips.lighting.easyairble.communication.bluetooth.BluetoothValues;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothBaseListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothConnectionListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothNotifyListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothReadListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothServiceChangeListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothWriteListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.DeviceDisconnectionListener;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BluetoothSDKValidator;
import com.philips.lighting.easyairble.log.FileLogger;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothLEDelegator implements BluetoothDelegator {

	private static final String TAG = "BluetoothLEDelegator";

	/**
	 * Both limits are 12000 ms, so a connect attempt can take up to 12 s to reach STATE_CONNECTED
	 * and then up to another 12 s for onServicesDiscovered.
	 */
	private static final long CONNECTION_DISCOVERY_TIMEOUT = 12000l;
	private static final long CONNECTION_TIMEOUT = 12000l;
	private final Context context;
	/**
	 * Holds the list from the last successful discovery; it stays null until then, and
	 * validateServiceCharacteristics treats null as "service not found".
	 */
	private List<BluetoothGattService> services;

	private BluetoothGatt bluetoothGatt;
	/**
	 * Read and write keep a single listener each, so a new call replaces the previous listener and
	 * a late reply is delivered to whichever listener was set last.
	 */
	private BluetoothWriteListener writeListener;
	private BluetoothReadListener readListener;
	private BluetoothConnectionListener connectionListener;
	/**
	 * The task and its Timer are replaced together whenever a new timeout is needed, because a
	 * cancelled java.util.Timer or TimerTask cannot be scheduled again.
	 */
	private LEConnectionTimerTask timerTaskConnection;
	private BluetoothServiceChangeListener serviceChangeListener;
	private Timer timerConnection;

	/**
	 * Passed to connectGatt on each attempt; only setAutoConnect changes it, and the timeout and
	 * status-133 paths switch it to true for later attempts.
	 */
	private boolean isAutoConnect;
	private boolean isSecuredConnectionRequired;
	/**
	 * isDisconnecting marks a disconnect this class asked for, so the next STATE_DISCONNECTED
	 * callback stays silent instead of reporting a connection error; isCacheRefreshed limits the
	 * cache refresh to once per connect attempt.
	 */
	private boolean isConnecting, isDiscoveringServices, isManualConnectInitiated, isDisconnecting = false, isCacheRefreshed = false;
	/**
	 * Maps each subscribed characteristic object to its handler; entries are removed only by
	 * removeNotification, so they survive disconnects.
	 */
	private final ArrayMap<BluetoothGattCharacteristic, BluetoothNotifyListener> notificationMap;
	private DeviceDisconnectionListener deviceDisconnectionListener;

	/**
	 * The context is used both for connectGatt and for looking up error message strings.
	 */
	public BluetoothLEDelegator(final Context context) {
		BluetoothSDKValidator.validateNotNull(context);
		this.context = context;
		this.notificationMap = new ArrayMap<>();
	}

	@Override
	public void connectBluetoothDevice(final BluetoothDevice device, final Activity activity,
			final BluetoothConnectionListener connectionListener) {
		// Both overloads only store the listener and the secured flag before the shared start
		// path; the key and hash arguments are not used here.
		this.connectionListener = connectionListener;
		this.isSecuredConnectionRequired = false;
		startConnection(device, activity);
	}

	@Override
	public void connectBluetoothDevice(final BluetoothDevice device, final Activity activity,
			final BluetoothConnectionListener connectionListener, final byte[] encryptionKey, final byte[] authenticationHash) {
		this.connectionListener = connectionListener;
		// When secured, a successful discovery with no service-change listener does not call
		// onConnected, so the caller must finish the connection another way.
		this.isSecuredConnectionRequired = true;
		startConnection(device, activity);
	}

	public void discoverServices() {
		FileLogger.d(TAG, "Service discovery started.");
		// The boolean logged is only whether discovery was started; the outcome arrives later in
		// onServicesDiscovered.
		FileLogger.d(TAG, "Device connected, service discovery started = " + this.bluetoothGatt.discoverServices());
	}

	public void registerForConnectionChange(final BluetoothConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public boolean disconnect(int status) {
		FileLogger.d(TAG, "Disconnect Bluetooth LE Device");
		if (this.bluetoothGatt == null) {
			return false;
		}
		// Status 133 keeps the connection listener and leaves isDisconnecting unchanged, so the
		// following STATE_DISCONNECTED callback still reports an error to it. Any other value,
		// such as -1, marks the disconnect as requested and drops the listener, so that callback
		// stays silent.
		if(status != 133){
			isDisconnecting = true;
			this.connectionListener = null;
		}
		// Clearing the disconnection listener after the request means this overload never delivers
		// onSuccess or onDisconnecting.
		this.bluetoothGatt.disconnect();
		this.deviceDisconnectionListener = null;
		try {
			// Blocks the calling thread for 600 ms after asking the stack to disconnect; the close
			// itself happens later in the STATE_DISCONNECTED callback.
			Thread.sleep(600);
		} catch (InterruptedException e) {
			FileLogger.d(TAG, "InterruptedException :: " + e);
			Thread.currentThread().interrupt();
		}
		FileLogger.d(TAG, "Device disconnected successfully.");
		return true;
	}

	@Override
	public boolean disconnect(int status, DeviceDisconnectionListener deviceDisconnectionListener) {
		this.deviceDisconnectionListener = deviceDisconnectionListener;
		// With Bluetooth off no disconnect callback can be expected, so this branch cleans up the
		// attempt itself and reports onSuccess at once without touching the GATT client.
		if(!BleUtil.isBluetoothAvailable()){
			/** If bluetooth is turned off **/
			isManualConnectInitiated = false;
			isConnecting = false;
			FileLogger.d(TAG, "Connection failed.");
			FileLogger.d(TAG, "onConnectionStateChange disconnected.");
			if(this.timerTaskConnection != null) {this.timerTaskConnection.cancel();}
			if(this.timerConnection != null) {this.timerConnection.cancel();}
			this.serviceChangeListener = null;
			if(this.deviceDisconnectionListener != null) {this.deviceDisconnectionListener.onSuccess();}
			return true;
		}else {

			if (this.bluetoothGatt == null) {
				return false;
			}
			if(status != 133){
				// With a disconnection listener given, isDisconnecting stays false, so the
				// STATE_DISCONNECTED callback calls its onSuccess. It then sends a connection
				// error, which goes nowhere when the status was not 133 because the connection
				// listener was cleared above.
				isDisconnecting = this.deviceDisconnectionListener == null;
				this.connectionListener = null;
			}
			this.bluetoothGatt.disconnect();
			return true;
		}
	}	

	/**
	 * The local flag shadows the field of the same name; any failure, including no "refresh"
	 * method being found by reflection, is logged and returns false.
	 */
	public boolean refreshDeviceCache() {
		boolean isCacheRefreshed = false;
		try {
			final Method refreshMethod = this.bluetoothGatt.getClass().getMethod("refresh");
			isCacheRefreshed = (Boolean) refreshMethod.invoke(this.bluetoothGatt);
			FileLogger.d(TAG, "refreshDeviceCache :: " + isCacheRefreshed);
		} catch (final Exception e) {
			FileLogger.d(TAG, "An exception occurred while refreshing device :: " + e);
		}
		return isCacheRefreshed;
	}

	@Override
	public void readValue(final String serviceUuid, final String characteristicUuid, final BluetoothReadListener readListener) {
		this.readListener = readListener;
		// On a failed lookup the listener has already received the error, so nothing is sent; the
		// value itself arrives in onCharacteristicRead.
		final BluetoothGattCharacteristic characteristic = validateServiceCharacteristics(serviceUuid, characteristicUuid, readListener);
		if (characteristic != null) {
			this.bluetoothGatt.readCharacteristic(characteristic);
			FileLogger.d(TAG, "readValue Data is sent and waiting for Reply ...");
		}
	}

	@Override
	public void writeValue(final String serviceUuid, final String characteristicUuid, final byte[] bytesToSend,
			final BluetoothWriteListener writeListener) {
		this.writeListener = writeListener;
		final BluetoothGattCharacteristic characteristic = validateServiceCharacteristics(serviceUuid, characteristicUuid, writeListener);
		if (characteristic != null) {
			characteristic.setValue(bytesToSend);
			// This overload always uses the default write type; the overload below takes the type
			// from the caller.
			characteristic.setWriteType(android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			this.bluetoothGatt.writeCharacteristic(characteristic);
			FileLogger.d(TAG, "writeValue Data is Sent and waiting for Reply ...");
		}
	}

	@Override
	public void writeValue(final String serviceUuid, final String characteristicUuid, final byte[] bytesToSend,
			final BluetoothWriteListener writeListener, int writeType) {
		this.writeListener = writeListener;
		final BluetoothGattCharacteristic characteristic = validateServiceCharacteristics(serviceUuid, characteristicUuid, writeListener);
		if (characteristic != null) {
			characteristic.setValue(bytesToSend);
			characteristic.setWriteType(writeType);
			this.bluetoothGatt.writeCharacteristic(characteristic);
			FileLogger.d(TAG, "writeValue Data is Sent and waiting for Reply ...");
		}
	}

	@Override
	public void registerForServiceChange(BluetoothServiceChangeListener serviceChangeListener) {
		this.serviceChangeListener = serviceChangeListener;
	}

	/**
	 * Clears isDiscoveringServices first so a timer task that is already running no longer treats
	 * discovery as pending. A failed status always goes to the connection listener. An empty
	 * service list goes to the service-change listener when one is registered, and to the
	 * connection listener otherwise.
	 */
	private void handleServiceDiscoveryResult(final int status) {
		this.isDiscoveringServices = false;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			this.services = this.bluetoothGatt.getServices();
			// A GATT_SUCCESS status with zero services is treated as a discovery failure, but the
			// empty list is still stored, so later lookups fail as "service not found".
			if (this.services == null || this.services.isEmpty()) {
				FileLogger.d(TAG, "Service discovery failed.");
				if (this.serviceChangeListener != null) {
					FileLogger.d(TAG, "Sending onServiceChanged callback:: ");
					this.serviceChangeListener.onError(BluetoothValues.SERVICE_DISCOVERY_FAILED,
							this.context.getString(R.string.bluetooth_service_discovery_failed));
				} else {
					sendConnectionError(BluetoothValues.SERVICE_DISCOVERY_FAILED, this.context.getString(R.string.bluetooth_service_discovery_failed));
				}

			} else {
				FileLogger.d(TAG, "Services discovered successfully.");
				for (final BluetoothGattService service : this.services) {
					FileLogger.d(TAG, "Service :: " + service.getUuid().toString() + "\n");
				}
				// The priority is raised before any listener is told, so the first reads and
				// writes run on the faster connection interval.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				}
				// A registered service-change listener takes the success in place of onConnected;
				// the connection listener is told only when that listener is absent and no secured
				// connection was requested.
				if (this.serviceChangeListener != null) {
					FileLogger.d(TAG, "Sending onServiceChanged callback:: ");
					this.serviceChangeListener.onServiceChanged(this.services);
				} else {
					if (this.isSecuredConnectionRequired) {
						FileLogger.d(TAG, "Inside isSecuredConnectionRequired check");
					} else {
						sendConnectionSuccess();
					}
				}
			}
		} else {
			FileLogger.d(TAG, "Service discovery failed.");
			sendConnectionError(BluetoothValues.SERVICE_DISCOVERY_FAILED, this.context.getString(R.string.bluetooth_service_discovery_failed));
		}
	}

	private void setConnectionPriority(final int priority) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.bluetoothGatt.requestConnectionPriority(priority);
		}
	}

	private void sendConnectionSuccess() {
		if (this.connectionListener != null) {
			this.connectionListener.onConnected(this.bluetoothGatt);
		}
	}

	private void sendConnectionError(final int connectionErrorCode, final String errorMessage) {
		if (this.connectionListener != null) {
			this.connectionListener.onError(connectionErrorCode, errorMessage);
		}
	}

	/**
	 * One callback instance serves every connection; each handler first stores the GATT object it
	 * was given so later calls use the one the stack reported.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
			FileLogger.d(TAG, "new state " + newState + " status=" + status);
			BluetoothLEDelegator.this.bluetoothGatt = gatt;
			// A connected state is acted on only while a connect started here is still pending;
			// otherwise it is ignored, so a reconnection the stack makes on its own starts no
			// discovery.
			if ((newState == BluetoothProfile.STATE_CONNECTED) && BluetoothLEDelegator.this.isManualConnectInitiated
					&& BluetoothLEDelegator.this.isConnecting) {
				FileLogger.d(TAG, "Connection successful.");
				BluetoothLEDelegator.this.isManualConnectInitiated = false;
				BluetoothLEDelegator.this.isConnecting = false;
				// Connected, but with an error status: the caller is told, as for a failed connect,
				// before disconnect(-1) clears the listener, and the connection is dropped
				if (status == 133 || status == 257) {
					sendConnectionError(BluetoothValues.DEVICE_CONNECTION_FAILED,
							BluetoothLEDelegator.this.context.getString(R.string.bluetooth_device_connection_failed) + " :: status -> " + status);
					BluetoothLEDelegator.this.disconnect(-1);
				} else {
					// The flag is set before the new timer is armed so the timer task reads the
					// timeout as a discovery timeout and disconnects instead of just closing.
					BluetoothLEDelegator.this.isDiscoveringServices = true;
					BluetoothLEDelegator.this.timerTaskConnection.cancel();
					BluetoothLEDelegator.this.timerConnection.cancel();
					BluetoothLEDelegator.this.timerConnection = new Timer();
					BluetoothLEDelegator.this.timerTaskConnection = new LEConnectionTimerTask();
					BluetoothLEDelegator.this.timerConnection.schedule(BluetoothLEDelegator.this.timerTaskConnection, CONNECTION_DISCOVERY_TIMEOUT);
					discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Every disconnect, whether requested or not, ends the pending attempt, stops the
				// timer and drops the service-change listener before the client is closed.
				BluetoothLEDelegator.this.isManualConnectInitiated = false;
				BluetoothLEDelegator.this.isConnecting = false;
				FileLogger.d(TAG, "Connection failed.");
				FileLogger.d(TAG, "onConnectionStateChange disconnected.");
				BluetoothLEDelegator.this.timerTaskConnection.cancel();
				BluetoothLEDelegator.this.timerConnection.cancel();
				BluetoothLEDelegator.this.serviceChangeListener = null;
				// The cache refresh and its 600 ms wait happen only on the first disconnect after
				// startConnection, which resets the flag.
				if (!BluetoothLEDelegator.this.isCacheRefreshed) {
					BluetoothLEDelegator.this.isCacheRefreshed = refreshDeviceCache();
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						FileLogger.d(TAG, "InterruptedException :: " + e);
						Thread.currentThread().interrupt();
					}
				}
				try {
					BluetoothLEDelegator.this.bluetoothGatt.close();
				} catch (Exception e) {
					FileLogger.e(TAG, "Exception :: " + e);
				}
				// A requested disconnect only resets the flag. An unrequested one tells the
				// disconnection listener onSuccess and the connection listener a connection
				// failure that includes the raw status.
				if (BluetoothLEDelegator.this.isDisconnecting) {
					BluetoothLEDelegator.this.isDisconnecting = false;
				} else {
					if( BluetoothLEDelegator.this.deviceDisconnectionListener != null){
						BluetoothLEDelegator.this.deviceDisconnectionListener.onSuccess();
					}
					sendConnectionError(BluetoothValues.DEVICE_CONNECTION_FAILED,
							BluetoothLEDelegator.this.context.getString(R.string.bluetooth_device_connection_failed) + " :: status -> " + status);
				}
			} else if ((newState == BluetoothProfile.STATE_CONNECTING) && BluetoothLEDelegator.this.isManualConnectInitiated
					&& BluetoothLEDelegator.this.isConnecting) {
				FileLogger.d(TAG, "Connecting...");
				// The connecting state is forwarded only while the connect started here is
				// pending.
				if (BluetoothLEDelegator.this.connectionListener != null) {
					BluetoothLEDelegator.this.connectionListener.onConnecting(gatt);
				}
			} else if(newState == BluetoothProfile.STATE_DISCONNECTING){
				FileLogger.d(TAG, "Disconnecting...");
				if(BluetoothLEDelegator.this.deviceDisconnectionListener != null) {
					BluetoothLEDelegator.this.deviceDisconnectionListener.onDisconnecting();
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			FileLogger.d(TAG, "onServicesDiscovered status :: " + status);
			BluetoothLEDelegator.this.bluetoothGatt = gatt;
			// Stopping the discovery timer before handling the result keeps the timeout from
			// firing after services were already reported.
			BluetoothLEDelegator.this.timerTaskConnection.cancel();
			BluetoothLEDelegator.this.timerConnection.cancel();
			handleServiceDiscoveryResult(status);
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			BluetoothLEDelegator.this.bluetoothGatt = gatt;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final byte[] val = characteristic.getValue();
				// A successful read passes the characteristic's bytes; any other status becomes
				// DEVICE_READ_FAILED with the status appended. With no listener set, both cases
				// are dropped.
				if (BluetoothLEDelegator.this.readListener != null) {
					BluetoothLEDelegator.this.readListener.onDataReceived(val);
				}
			} else {
				if (BluetoothLEDelegator.this.readListener != null) {
					BluetoothLEDelegator.this.readListener.onError(BluetoothValues.DEVICE_READ_FAILED,
							BluetoothLEDelegator.this.context.getString(R.string.device_read_failed) + " :: status -> " + status);
				}

			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			FileLogger.d(TAG, "onCharacteristicWrite Status :: " + status);
			BluetoothLEDelegator.this.bluetoothGatt = gatt;
			// With no write listener set, even a status-133 result is ignored, so no disconnect
			// happens.
			if (BluetoothLEDelegator.this.writeListener == null) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final byte[] dataSent = characteristic.getValue();
				BluetoothLEDelegator.this.writeListener.onSuccess(dataSent);
			} else if (status == 133) {
				BluetoothLEDelegator.this.setAutoConnect(true);
				BluetoothLEDelegator.this.serviceChangeListener = null;
				BluetoothLEDelegator.this.disconnect(status);
			} else {
				BluetoothLEDelegator.this.writeListener.onError(BluetoothValues.DEVICE_WRITE_FAILED,
						BluetoothLEDelegator.this.context.getString(R.string.device_write_failed) + " :: status -> " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			FileLogger.d(TAG, "onCharacteristicChanged...");
			BluetoothLEDelegator.this.bluetoothGatt = gatt;
			// Changes on characteristics that have no registered handler are dropped silently.
			BluetoothNotifyListener eventHandler = BluetoothLEDelegator.this.notificationMap.get(characteristic);
			if(eventHandler == null) {
				return;
			}
			final byte val[] = characteristic.getValue();
			if (val != null) {
				FileLogger.d(TAG, "onCharacteristicChanged calling onDataReceived() :: received bytes = "+ Arrays.toString(val));
				eventHandler.onDataReceived(val);
			} else {
				eventHandler.onError(BluetoothValues.DEVICE_READ_FAILED,
						BluetoothLEDelegator.this.context.getString(R.string.device_read_failed) + " :: status -> ");
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			FileLogger.d(TAG, "onDescriptorWrite called with status :: " + status);
			BluetoothLEDelegator.this.bluetoothGatt = gatt;
			// Only a successful write of the descriptor with the fixed UUID used by
			// setNotification produces onNotificationRegistered; the disable write from
			// removeNotification finds no handler because its entry was removed first.
			if(status == BluetoothGatt.GATT_SUCCESS){
				FileLogger.d(TAG, "onDescriptorWrite called with status  success:: ");
				BluetoothNotifyListener eventHandler = BluetoothLEDelegator.this.notificationMap.get(descriptor.getCharacteristic());
				FileLogger.d(TAG, ""+descriptor.getUuid());
				FileLogger.d(TAG, ""+descriptor.getCharacteristic().getUuid());
				if(eventHandler != null && descriptor.getUuid().toString().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").toString())){
					eventHandler.onNotificationRegistered(descriptor.getCharacteristic().getUuid().toString());
				}
			} else if (status == 133) {
				BluetoothLEDelegator.this.setAutoConnect(true);
				BluetoothLEDelegator.this.serviceChangeListener = null;
				BluetoothLEDelegator.this.disconnect(status);
			}
		}
	};

	/**
	 * Runs on the Timer's own thread, so it reads and changes the shared flags outside the GATT
	 * callback thread.
	 */
	private class LEConnectionTimerTask extends TimerTask {

		public LEConnectionTimerTask() {
			super();
		}

		@Override
		public void run() {
			// If connection and discovery have both finished or been stopped, the task does
			// nothing, so a timer that is not cancelled in time does no harm.
			if (BluetoothLEDelegator.this.isConnecting || BluetoothLEDelegator.this.isDiscoveringServices) {
				FileLogger.d(TAG, "Connection timeout - stopping connecting to device..!!");
				BluetoothLEDelegator.this.isConnecting = false;
				BluetoothLEDelegator.this.serviceChangeListener = null;
				// Enables auto-connect so the next connectGatt call asks the stack to connect in
				// the background instead of directly.
				BluetoothLEDelegator.this.setAutoConnect(true);
				if(BluetoothLEDelegator.this.connectionListener != null){
					FileLogger.d(TAG, "LEConnectionTimerTask disconnected and onError called ");
					BluetoothLEDelegator.this.connectionListener.onError(BluetoothValues.LE_DEVICE_CONNECTION_TIME_OUT,
							BluetoothLEDelegator.this.context.getString(R.string.bluetooth_device_connection_time_out));
				}
				// A timeout while connecting reports error 110 and closes the pending GATT client.
				// A timeout during discovery also drops the link. onError runs before
				// disconnect(-1) clears the listener, so the caller gets exactly one error.
				if (BluetoothLEDelegator.this.isDiscoveringServices) {
					BluetoothLEDelegator.this.isDiscoveringServices = false;
					BluetoothLEDelegator.this.disconnect(-1);
				} else if (BluetoothLEDelegator.this.bluetoothGatt != null) {
					BluetoothLEDelegator.this.bluetoothGatt.close();
				}
			} 
		}
	}

	public void setNotification(final String serviceUuid, final String characteristicUuid, byte[] payload,
			final BluetoothNotifyListener eventHandler) {
		// The characteristic must come from a completed discovery. When it is missing, the handler
		// has already had the error from validation and then also gets code 1.
		final BluetoothGattCharacteristic characteristic = validateServiceCharacteristics(serviceUuid, characteristicUuid, eventHandler);
		if(characteristic == null){
			eventHandler.onError(1, "Chars not found!");
			return;
		}
		// The handler is stored before the descriptor write so both onDescriptorWrite and early
		// change events can find it.
		this.notificationMap.put(characteristic, eventHandler);
		FileLogger.d(TAG, " notificationMap size :: " + this.notificationMap.size());
		// Notifications are enabled locally first; the payload written to the descriptor then sets
		// what the device should send, and onDescriptorWrite confirms it.
		this.bluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

		if(descriptor != null){
			descriptor.setValue(payload);
			this.bluetoothGatt.writeDescriptor(descriptor);
			FileLogger.d(TAG, " setNotification writeDescriptor :: " + descriptor);
		}else{
			FileLogger.d(TAG, " setNotification descriptor object is null. :: ");
		}
	}

	public void removeNotification(final String serviceUuid, final String characteristicUuid, final BluetoothNotifyListener eventHandler) {
		final BluetoothGattCharacteristic characteristic = validateServiceCharacteristics(serviceUuid, characteristicUuid, eventHandler);
		// Returns quietly when nothing is registered at all, so onNotificationUnregistered is not
		// called in that case.
		if (characteristic == null || this.notificationMap == null || this.notificationMap.isEmpty()) {
			return;
		}
		FileLogger.d(TAG, " notificationMap removeNotification size :: " + this.notificationMap.size());
		// The entry is removed before the stack is told, so any change event that arrives in
		// between is dropped.
		this.notificationMap.remove(characteristic);
		final boolean isNotificationRegistered = this.bluetoothGatt.setCharacteristicNotification(characteristic, false);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if(descriptor != null){
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			this.bluetoothGatt.writeDescriptor(descriptor);
			FileLogger.d(TAG, " removeNotification writeDescriptor :: " + descriptor);
		}else{
			FileLogger.d(TAG, " removeNotification descriptor object is null. :: ");
		}
		// The handler gets the return value of setCharacteristicNotification, which says whether
		// the local switch-off was accepted, not the result of the descriptor write.
		eventHandler.onNotificationUnregistered(isNotificationRegistered);
	}

	/**
	 * Reports a missing service or characteristic to the handler and returns null; callers must
	 * check for null and need not report again. UUID.fromString throws for a malformed UUID
	 * string. For example, before any discovery services is null, so a readValue call gets
	 * SERVICE_NOT_FOUND.
	 */
	BluetoothGattCharacteristic validateServiceCharacteristics(final String serviceUUID, final String characteristicUUID,
			final BluetoothBaseListener eventHandler) {
		if (this.services == null) {
			if (eventHandler != null) {
				eventHandler.onError(BluetoothValues.SERVICE_NOT_FOUND,
						this.context.getString(R.string.bluetooth_service_not_found));
			}
			return null;
		}
		BluetoothGattService service = null;
		for (final BluetoothGattService discoveredService : this.services) {
			// Takes the first discovered service whose UUID matches; later services with the same
			// UUID are never searched.
			if (discoveredService.getUuid().equals(UUID.fromString(serviceUUID))) {
				service = discoveredService;
				break;
			}
		}
		if (service == null) {
			if (eventHandler != null) {
				eventHandler.onError(BluetoothValues.SERVICE_NOT_FOUND,
						this.context.getString(R.string.bluetooth_service_not_found));
			}
			return null;
		}
		final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
		if (characteristic == null && eventHandler != null) {
			eventHandler.onError(BluetoothValues.CHARACTERISTIC_NOT_FOUND,
					this.context.getString(R.string.bluetooth_characteristic_not_found));
		}
		return characteristic;
	}

	private void startConnection(final BluetoothDevice device, Activity activity) {
		BluetoothSDKValidator.validateNotNull(device);
		// Fresh Timer and task objects are needed because the previous attempt may have cancelled
		// them.
		this.timerConnection = new Timer();
		this.timerTaskConnection = new LEConnectionTimerTask();
		this.isConnecting = true;
		this.isDiscoveringServices = false;
		this.isManualConnectInitiated = true;
		// Resetting the flags here makes the following callbacks treat this as a new, unrequested
		// attempt: the cache may be refreshed once more and a disconnect is reported as an error.
		this.isCacheRefreshed = false;
		this.isDisconnecting = false;
		// The timer is armed before connectGatt so it also covers a connect call that never
		// produces a callback.
		this.timerConnection.schedule(this.timerTaskConnection, CONNECTION_TIMEOUT);
		connectGatt(device);
	}

	private void connectGatt(final BluetoothDevice device) {
		FileLogger.d(TAG, "Connection request initiated.");
		// From API 23 the LE transport is requested explicitly; older versions use the call
		// without a transport argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.bluetoothGatt = device.connectGatt(this.context, isAutoConnect(), this.gattCallback,
					BluetoothDevice.TRANSPORT_LE);
		} else {
			this.bluetoothGatt = device.connectGatt(this.context, isAutoConnect(), this.gattCallback);
		}
	}

	@Override
	public boolean isAutoConnect() {
		return this.isAutoConnect;
	}

	@Override
	public boolean requestMTU(final int mtu) {
		// Returns only whether the MTU request was started; the result would come through an MTU
		// callback that gattCallback does not override.
		return this.bluetoothGatt.requestMtu(mtu);
	}

	@Override
	public void setAutoConnect(final boolean isAutoConnect) {
		this.isAutoConnect = isAutoConnect;
	}

	/**
	 * These package-private accessors let code in the same package set the service list and GATT
	 * object that discovery and connection would otherwise provide, and reach the shared callback.
	 */
	void setGattServices(List<BluetoothGattService> services) {
		this.services = services;
	}

	void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
	}

	BluetoothGattCallback getGattCallback() {
		return this.gattCallback;
	}

	@Override
	public List<BluetoothGattService> getExistingServiceList() {
		return services;
	}
}
