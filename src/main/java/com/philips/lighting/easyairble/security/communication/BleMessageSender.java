/*
 * Sends requests to a BLE access point and routes its indications back to listeners. Outgoing
 * bytes are encrypted and incoming bytes decrypted with the AKE session key and nonce, but only
 * while the link is securely connected. write registers a notification, writes once registration
 * succeeds, can reassemble fragmented indications, and unregisters before handing over the
 * response; writePayload keeps one subscription open across calls and passes each decrypted
 * indication to the latest listener; registerNotification only subscribes. Outgoing messages are
 * written whole or split into fragments sent in blocks of twelve. The timer, the isTimedOut and
 * writeSuccessCalled flags, the reassembly buffers and both message counters are shared by every
 * call on one instance, so each new request resets the timer and flags used by the one before it.
 */
package com.philips.lighting.easyairble.security.communication;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.communication.bluetooth.ConnectionState;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothNotifyListener;
import com.philips.lighting.easyairble.communication.bluetooth.listeners.BluetoothWriteListener;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.utils.AeadEncryptionDecryption;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to send requests to ble device according to the encryption configurations
 */
public class BleMessageSender {

    private static final String TAG = "BleMessageSender";

    /**
     * A fragment write that ends a block aborts the message on the third error in a row, because
     * the check is errorCount > 2.
     */
    private static final int ERROR_THRESHOLD = 2;
    public static final int PACKET_TIME_OUT_ERROR = 109;
    public static final int ERROR_TIMEOUT = 8000;
    public static final int ERROR_REGISTRATION = 8001;
    public static final int ERROR_INVALID_RESPONSE = 8002;
    public static final int ERROR_FAILED_TO_WRITE = 8003;

    /**
     * Together with the two overheads below, this gives the payload limit handed to the
     * fragmenter: 247 - 3 - 11 = 233 bytes per fragment.
     */
    public static final int DEFAULT_MTU_SIZE = 247;
    public static final int INDICATION_OVERHEAD = 3;
    public static final int ENCRYPTION_OVERHEAD = 11;

    /**
     * Passed unchanged to every AEAD encrypt and decrypt call; set through setAkeSessionKey and
     * setAkeNonce.
     */
    private String akeSessionKey = "";
    private String akeNonce = "";
    private ServiceCharacteristicUUID serviceCharacteristicUUID = null;
    /**
     * Increments before each encryption, so the first encrypted frame carries counter 1. Every
     * resent fragment also takes a new value.
     */
    private int senderTxCounter = 0;
    /**
     * Highest counter accepted from the device; an incoming frame must carry a strictly larger
     * one.
     */
    private int receiverRxCounter = 0;
    private int errorCount = 0;
    /**
     * Expected 6-bit counter of the next incoming fragment during reassembly; a first fragment
     * resets it to 0.
     */
    private int fragmentCounter = 0;
    /**
     * Reassembly state held across calls: bytes gathered so far, and the finished message built
     * when the last fragment arrives.
     */
    private List<Byte> wholeMessageBytes = new ArrayList<>();
    private byte[] wholeMessage;
    private final FragmentationUtils fragmentationUtils = new FragmentationUtils();
    private final AkeMessageUtility akeMessageUtility = new AkeMessageUtility();
    private final AccessPoint accessPoint;
    private static final int DEFAULT_FRAGMENTS_IN_BLOCK = 12;
    /**
     * Set by the timer thread when a timeout fires; the callbacks check it and drop late results
     * so a listener does not get both a timeout and a response.
     */
    private boolean isTimedOut = false;
    /**
     * Replaced, not rescheduled, on every start, because a cancelled java.util.Timer cannot take
     * new tasks.
     */
    Timer timer = new Timer();
    /**
     * Cleared before each write and set after onWriteSuccess; write waits on it so a response is
     * never delivered before the write has been confirmed.
     */
    private boolean writeSuccessCalled = false;
    /**
     * The listener of the latest writePayload. The subscription that doWrite registers stays open
     * for later writePayload calls on the same pair, so its responses go to this listener.
     */
    private BleWriteListener payloadWriteListener;
    /**
     * The access point is fixed for the instance's lifetime and is used for all writes,
     * subscriptions and connection-state checks.
     */
    public BleMessageSender(final AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    public ServiceCharacteristicUUID getServiceCharacteristicUUID() {
        return serviceCharacteristicUUID;
    }

    /**
     * Holds the service and characteristic pair of the open writePayload subscription;
     * writePayload skips registration when the request names this same pair, and any unregister
     * clears it.
     */
    public void setServiceCharacteristicUUID(final ServiceCharacteristicUUID serviceCharacteristicUUID) {
        this.serviceCharacteristicUUID = serviceCharacteristicUUID;
    }

    /**
     * With a BleWriteWithNotificationListener the response path is subscribe, write, wait for the
     * indication, unregister, then callback; any other listener gets a plain write whose only
     * result is onWriteSuccess or onError.
     */
    public void write(final BleWriteRequest bleWriteRequest, final BleWriteListener bleWriteListener, byte[] data) {
        if (bleWriteListener instanceof BleWriteWithNotificationListener) {

            FileLogger.d(TAG, "Ble write with notification initiated: " + accessPoint);
            isTimedOut = false;
            // The timer runs from before registration, so a subscription that never completes
            // still ends in ERROR_TIMEOUT; it is started again after the write so the full timeout
            // counts from the write.
            startTimer(bleWriteListener, bleWriteRequest.getTimeoutInSec());
            accessPoint.notifyDataChange(
                    bleWriteRequest.getNotificationServiceUuid(),
                    bleWriteRequest.getNotificationCharUuid(),
                    data,
                    new BluetoothNotifyListener() {
                        @Override
                        public void onDataReceived(byte[] indicationReceivedBytes) {
                            FileLogger.d(TAG, "onDataReceived(" + accessPoint + ") Raw: " + BleUtil.bytesToHex(indicationReceivedBytes));

                            parseData(indicationReceivedBytes);
                        }

                        @Override
                        public void onNotificationRegistered(final String uid) {
                            FileLogger.d(TAG, "Ble write : onNotificationRegistered (uid=" + uid + ") writing to device: " + accessPoint);

                            // A write is only attempted while the link is connected and the timeout
                            // has not fired. Otherwise the notification is unregistered before
                            // ERROR_REGISTRATION is reported, and nothing is written or reported once
                            // the timeout has fired.
                            if (!isTimedOut && (accessPoint.getConnectionState() == ConnectionState.CONNECTED
                                    || accessPoint.getConnectionState() == ConnectionState.SECURELY_CONNECTED)) {
                                // writeToBleDevice clears writeSuccessCalled first, so a response
                                // that arrives before the write is confirmed waits in
                                // waitForWriteSuccessAndGiveCallback.
                                writeToBleDevice(bleWriteRequest, bleWriteListener);
                                startTimer(bleWriteListener, bleWriteRequest.getTimeoutInSec());
                            } else if (!isTimedOut) {
                                FileLogger.d(TAG,"Ble write : onNotificationRegistered onError: "+accessPoint);
                                unregisterNotification(bleWriteRequest,
                                        () -> bleWriteListener.onError(
                                                ERROR_REGISTRATION,
                                                "Registration error"));
                            }
                        }

                        @Override
                        public void onNotificationUnregistered(Boolean status) {
                            FileLogger.d(TAG, "Ble write : onNotificationUnregistered (status=" + status + ") : " + accessPoint);
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMessage) {
                            FileLogger.d(TAG, "Ble write - onError : (" + errorCode + " : " + errorMessage + ") : " + accessPoint);
                            cancelTimer();
                            if (!isTimedOut)
                                unregisterNotification(bleWriteRequest, () -> bleWriteListener.onError(errorCode, errorMessage));
                        }

                        private void parseData(final byte[] indicationReceivedBytes) {
                            byte[] decryptedData = indicationReceivedBytes;
                            // Only a SECURELY_CONNECTED link decrypts; on a plain CONNECTED link
                            // the raw indication bytes are used as they are.
                            if (isAuthenticated()) {
                                decryptedData = getDecryptedData(
                                        indicationReceivedBytes,
                                        bleWriteRequest.getNotificationServiceUuid(),
                                        bleWriteRequest.getNotificationCharUuid());
                                FileLogger.d(TAG, "onDataReceived(" + accessPoint + ") Decrypted: " + BleUtil.bytesToHex(decryptedData));
                            } else {
                                FileLogger.d(TAG, "onDataReceived (" + accessPoint + ") not authenticated");
                            }

                            if (decryptedData == null) {
                                FileLogger.d(TAG, "parseData indicationReceivedBytes is null: " + accessPoint);
                                cancelTimer();
                                if (!isTimedOut) {
                                    FileLogger.d(TAG, "parseData calling onError: " + accessPoint);
                                    unregisterNotification(bleWriteRequest,
                                            () -> bleWriteListener.onError(
                                                    ERROR_INVALID_RESPONSE,
                                                    "Invalid response received"));
                                }
                                return;
                            }

                            // The request decides whether each indication is a full response or a
                            // fragment with a one-byte header to be reassembled.
                            if (!bleWriteRequest.isReceivedMessageFragmented()) {
                                // The timer is cancelled before the isTimedOut check, so a
                                // response that races the timeout is either delivered or dropped,
                                // never both.
                                cancelTimer();
                                if (!isTimedOut) {
                                    waitForWriteSuccessAndGiveCallback(decryptedData, bleWriteRequest, (BleWriteWithNotificationListener) bleWriteListener);
                                }
                            } else {
                                // Returns true only for the fragment flagged last. Earlier
                                // fragments return false and leave the timer running, so a message
                                // that stops halfway still times out.
                                if (getWholeMessage(decryptedData)) {
                                    Log.d(TAG, "parseData : whole message (" + accessPoint + "): " + BleUtil.bytesToHex(wholeMessage));
                                    cancelTimer();
                                    if (!isTimedOut) {
                                        FileLogger.d(TAG, "parseData - calling onDataReceived: " + accessPoint);
                                        waitForWriteSuccessAndGiveCallback(wholeMessage, bleWriteRequest, (BleWriteWithNotificationListener) bleWriteListener);
                                    }
                                }
                            }
                        }

                        private void waitForWriteSuccessAndGiveCallback(byte[] decryptedData, BleWriteRequest request, BleWriteWithNotificationListener bleWriteListener) {
                            if (!writeSuccessCalled) {
                                // Checks the flag again every 200 ms on the main looper until the
                                // write callback has set it, then delivers.
                                new Handler(Looper.getMainLooper()).postDelayed(
                                        () -> waitForWriteSuccessAndGiveCallback(decryptedData, request, bleWriteListener), 200);
                            } else {
                                // The notification is unregistered first and the listener is
                                // called from the unregister callback, so the subscription is
                                // released before the caller sees the data.
                                unregisterNotification(request,
                                       () -> bleWriteListener.onDataReceived(decryptedData));
                            }
                        }
                    }
            );
        } else {
            FileLogger.d(TAG, "Ble write without notification: " + accessPoint);
            // The plain write path has no subscription; for an unfragmented write it starts its
            // own write timer.
            writeToBleDevice(bleWriteRequest, bleWriteListener);
        }
    }

    /**
     * Keeps a subscription open between calls. If the stored pair matches the request's
     * notification service and characteristic, it writes at once over the existing subscription;
     * otherwise doWrite registers one. Example: a second call naming the same pair as the first
     * goes to writeToDevice without re-registering.
     */
    public void writePayload(final BleWriteRequest bleWriteRequest, final BleWriteListener bleWriteListener, byte[] data) {

        // Fresh per call and used only to log how many indications this subscription has received.
        List<byte[]> listOfRawIndicationReceivedBytes = new ArrayList();
        if (bleWriteListener instanceof BleWriteWithNotificationListener) {
            FileLogger.d(TAG, "writePayload with notification: " + accessPoint);
            // Stored in a field because the callbacks of an earlier subscription still exist and
            // must report to the caller of the latest writePayload.
            payloadWriteListener = bleWriteListener;
            isTimedOut = false;
            startTimer(bleWriteListener, bleWriteRequest.getTimeoutInSec());
            if (serviceCharacteristicUUID != null) {
                String notificationServiceUuid = serviceCharacteristicUUID.getServiceUUID();
                String notificationCharUuid = serviceCharacteristicUUID.getCharacteristicUUID();
                // data is only handed to notifyDataChange, so it is not used when the existing
                // subscription is reused here.
                if (notificationServiceUuid.equals(bleWriteRequest.getNotificationServiceUuid())
                        && notificationCharUuid.equals(bleWriteRequest.getNotificationCharUuid())) {
                    writeToDevice(bleWriteRequest, bleWriteListener);
                } else {
                    doWrite(bleWriteRequest, bleWriteListener, listOfRawIndicationReceivedBytes, data);
                }
            } else {
                doWrite(bleWriteRequest, bleWriteListener, listOfRawIndicationReceivedBytes, data);
            }
        } else {
            FileLogger.d(TAG, "writePayload without notification: " + accessPoint);
            writeToBleDevice(bleWriteRequest, bleWriteListener);
        }
    }

    /**
     * Registers the notification that later writePayload calls reuse. Its error and data callbacks
     * read payloadWriteListener instead of the listener passed in.
     */
    private void doWrite(final BleWriteRequest bleWriteRequest, final BleWriteListener bleWriteListener, final List<byte[]> listOfRawIndicationReceivedBytes, byte[] data) {
        FileLogger.d(TAG, "doWrite : " + accessPoint);
        accessPoint.notifyDataChange(
                bleWriteRequest.getNotificationServiceUuid(),
                bleWriteRequest.getNotificationCharUuid(),
                data,
                new BluetoothNotifyListener() {
                    @Override
                    public void onDataReceived(byte[] indicationReceivedBytes) {
                        listOfRawIndicationReceivedBytes.add(indicationReceivedBytes);
                        FileLogger.d(TAG, "doWrite >> onDataReceived(" + accessPoint + ") Raw: " + BleUtil.bytesToHex(indicationReceivedBytes) + "no of packets received:" + listOfRawIndicationReceivedBytes.size());

                        parseData(indicationReceivedBytes);
                    }

                    @Override
                    public void onNotificationRegistered(final String uid) {
                        FileLogger.d(TAG, "doWrite : onNotificationRegistered (uid=" + uid + ") writing to device: " + accessPoint);
                        // Recording the pair only after registration succeeds means writePayload
                        // reuses a subscription that is actually in place; a failed registration
                        // leaves the field unchanged.
                        serviceCharacteristicUUID = new ServiceCharacteristicUUID(bleWriteRequest.getNotificationServiceUuid(), bleWriteRequest.getNotificationCharUuid());
                        writeToDevice(bleWriteRequest, bleWriteListener);
                    }

                    @Override
                    public void onNotificationUnregistered(Boolean status) {
                        FileLogger.d(TAG, "doWrite : onNotificationUnregistered (status=" + status + ") : " + accessPoint);
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMessage) {
                        FileLogger.d(TAG, "doWrite - onError : (" + errorCode + " : " + errorMessage + ") : " + accessPoint);
                        cancelTimer();
                        // Reports to the listener stored by the latest writePayload, which may not
                        // be the one that opened this subscription.
                        if (!isTimedOut)
                            unregisterNotification(bleWriteRequest, () -> payloadWriteListener.onError(errorCode, errorMessage));
                    }

                    private void parseData(final byte[] indicationReceivedBytes) {
                        byte[] decryptedData = indicationReceivedBytes;
                        if (isAuthenticated()) {
                            decryptedData = getDecryptedData(
                                    indicationReceivedBytes,
                                    bleWriteRequest.getNotificationServiceUuid(),
                                    bleWriteRequest.getNotificationCharUuid());
                            FileLogger.d(TAG, "doWrite >> parseData(" + accessPoint + ") Decrypted: " + BleUtil.bytesToHex(decryptedData));
                        } else {
                            FileLogger.d(TAG, "doWrite >> parseData (" + accessPoint + ") not authenticated");
                        }

                        if (decryptedData == null) {
                            FileLogger.d(TAG, "doWrite >> parseData indicationReceivedBytes is null: " + accessPoint);
                            cancelTimer();
                            if (!isTimedOut) {
                                FileLogger.d(TAG, "doWrite >> parseData calling onError: " + accessPoint);
                                // A frame that cannot be decrypted, or that has a counter not
                                // above the last one accepted, closes the subscription before
                                // ERROR_INVALID_RESPONSE is reported, so the next writePayload
                                // registers again.
                                unregisterNotification(bleWriteRequest, () -> payloadWriteListener.onError(ERROR_INVALID_RESPONSE, "Invalid response received"));
                            }
                            return;
                        }

                        // Every indication is delivered as it arrives: there is no reassembly and
                        // no unregistering here, so the subscription stays open for later writes.
                        // A response ends the timeout.
                        cancelTimer();
                        if (!isTimedOut) {
                            ((BleWriteWithNotificationListener) payloadWriteListener).onDataReceived(decryptedData);
                        }
                    }
                });
    }

    /**
     * Writes only if the link is CONNECTED or SECURELY_CONNECTED and the timeout has not fired. A
     * disconnected link gets ERROR_REGISTRATION after unregistering, and after a timeout nothing
     * happens because the timer has already reported.
     */
    private void writeToDevice(BleWriteRequest bleWriteRequest, BleWriteListener bleWriteListener) {
        FileLogger.d(TAG, "writeToDevice: " + accessPoint);
        if (!isTimedOut && (accessPoint.getConnectionState() == ConnectionState.CONNECTED
                || accessPoint.getConnectionState() == ConnectionState.SECURELY_CONNECTED)) {
            // The timer is started again after the write so the response timeout counts from the
            // write, not from when writePayload was called.
            writeToBleDevice(bleWriteRequest, bleWriteListener);
            startTimer(bleWriteListener, bleWriteRequest.getTimeoutInSec());
        } else if (!isTimedOut) {
            FileLogger.d(TAG, "writeToDevice: calling onError");
            unregisterNotification(bleWriteRequest, () -> bleWriteListener.onError(ERROR_REGISTRATION, "Registration error"));
        }
    }

    /**
     * Subscribes without writing anything. Registration is passed on to the caller's listener, and
     * each indication is decrypted when the link is secure and then delivered as it is, with no
     * reassembly. Timeouts use PACKET_TIME_OUT_ERROR instead of ERROR_TIMEOUT.
     */
    public void registerNotification(String notificationServiceUuid, String notificationCharUuid, int timeoutInSec,
                                     final BluetoothNotifyListener bluetoothNotifyListener, byte[] data) {
        FileLogger.d(TAG, "registerForNotification : " + accessPoint);

        List<byte[]> listOfRawIndicationReceivedBytes = new ArrayList();
        isTimedOut = false;
        startTimerForRegisterForNotification(bluetoothNotifyListener, timeoutInSec);
        accessPoint.notifyDataChange(
                notificationServiceUuid,
                notificationCharUuid,
                data,
                new BluetoothNotifyListener() {
                    @Override
                    public void onDataReceived(byte[] indicationReceivedBytes) {
                        listOfRawIndicationReceivedBytes.add(indicationReceivedBytes);
                        FileLogger.d(TAG, "registerNotification >> onDataReceived(" + accessPoint + ") Raw: " + BleUtil.bytesToHex(indicationReceivedBytes) + "no of packets received:" + listOfRawIndicationReceivedBytes.size());

                        parseData(indicationReceivedBytes);
                    }

                    @Override
                    public void onNotificationRegistered(final String uid) {
                        FileLogger.d(TAG, "registerNotification : onNotificationRegistered (uid=" + uid + ") writing to device: " + accessPoint);
                        bluetoothNotifyListener.onNotificationRegistered(uid);

                    }

                    @Override
                    public void onNotificationUnregistered(Boolean status) {
                        FileLogger.d(TAG, "registerNotification : onNotificationUnregistered (status=" + status + ") : " + accessPoint);
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMessage) {
                        FileLogger.d(TAG, "registerNotification - onError : (" + errorCode + " : " + errorMessage + ") : " + accessPoint);
                        cancelTimer();
                        // Unregistering here does not wait for completion, and it happens even
                        // after a timeout; only the error callback is suppressed then.
                        unregisterNotification(notificationServiceUuid, notificationCharUuid);
                        if (!isTimedOut) {
                            bluetoothNotifyListener.onError(errorCode, errorMessage);
                        }
                    }

                    private void parseData(final byte[] indicationReceivedBytes) {
                        byte[] decryptedData = indicationReceivedBytes;
                        if (isAuthenticated()) {
                            decryptedData = getDecryptedData(
                                    indicationReceivedBytes,
                                    notificationServiceUuid,
                                    notificationCharUuid);
                            FileLogger.d(TAG, "registerNotification >> parseData(" + accessPoint + ") Decrypted: " + BleUtil.bytesToHex(decryptedData));
                        } else {
                            FileLogger.d(TAG, "registerNotification >> parseData (" + accessPoint + ") not authenticated");
                        }

                        // A failed decryption is reported, but the subscription stays open and
                        // later indications are still delivered.
                        if (decryptedData == null) {
                            FileLogger.d(TAG, "registerNotification >> parseData indicationReceivedBytes is null: " + accessPoint);
                            if (!isTimedOut) {
                                FileLogger.d(TAG, "registerNotification >> parseData calling onError: " + accessPoint);
                                bluetoothNotifyListener.onError(ERROR_INVALID_RESPONSE, "Invalid response received");
                            }
                        } else {
                            if (!isTimedOut) {
                                bluetoothNotifyListener.onDataReceived(decryptedData);
                            }
                        }
                    }
                }
        );
    }

    /**
     * timer to check if timeout exceeded for write
     */
    public void startTimer(final BleWriteListener bleWriteListener, final int timeoutInSec) {
        // Cancels any running timer, including one from a different request, then schedules a new
        // one. When it fires, onError is called on the Timer's background thread, not the main
        // thread. isTimedOut is set first so callbacks still in flight drop their results.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        isTimedOut = false;
        // Converting with 1000L keeps the multiplication in long; for example 30 s becomes 30000
        // ms. java.util.Timer throws IllegalArgumentException for a negative delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isTimedOut = true;
                bleWriteListener.onError(ERROR_TIMEOUT, "Timeout");
            }
        }, timeoutInSec * 1000L);
    }

    /**
     * timer to check if timeout exceeded for register for notification
     */
    private void startTimerForRegisterForNotification(final BluetoothNotifyListener bluetoothNotifyListener, final int timeoutInSec) {
        // Works like startTimer but reports to a BluetoothNotifyListener with
        // PACKET_TIME_OUT_ERROR. It replaces the same shared timer field, so it also cancels a
        // pending write timeout.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        FileLogger.d(TAG, "startTimerForRegisterForNotification startTimer - timer set: " + accessPoint);
        isTimedOut = false;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isTimedOut = true;
                bluetoothNotifyListener.onError(PACKET_TIME_OUT_ERROR, "Timeout");
                FileLogger.d(TAG, "startTimerForRegisterForNotification - Timeout: " + accessPoint);
            }
        }, timeoutInSec * 1000L);
    }

    /**
     * isTimedOut is not reset here, and cancelling an already cancelled Timer does nothing; a task
     * whose run method has already started is not stopped.
     */
    public void cancelTimer() {
        FileLogger.d(TAG, "cancelTimer: " + accessPoint);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Each fragment is limited to 233 bytes, which leaves room for the indication overhead and the
     * per-fragment encryption overhead, since every fragment is encrypted on its own.
     */
    private List<byte[]> createFragment(byte[] wholeMessage) {
        return fragmentationUtils.fragmentMessage(wholeMessage, DEFAULT_MTU_SIZE - INDICATION_OVERHEAD - ENCRYPTION_OVERHEAD);
    }

    /**
     * Clearing writeSuccessCalled before each write is what makes write wait for confirmation of
     * this write and not an earlier one.
     */
    private void writeToBleDevice(final BleWriteRequest bleWriteRequest, BleWriteListener bleWriteListener) {
        writeSuccessCalled = false;
        FileLogger.d(TAG, "writeToBleDevice: " + accessPoint);
        if (bleWriteRequest.isWriteFragmented()) {
            writeToBleDeviceWithFragmentation(
                    bleWriteRequest.getWriteMessage(),
                    bleWriteRequest.getWriteServiceUuid(),
                    bleWriteRequest.getWriteCharUuid(), bleWriteListener);
        } else {
            writeToBleDeviceWithoutFragmentation(
                    bleWriteRequest.getWriteMessage(),
                    bleWriteRequest.getWriteServiceUuid(),
                    bleWriteRequest.getWriteCharUuid(), bleWriteRequest.getTimeoutInSec(), bleWriteListener);
        }
    }

    /**
     * Both encryption and decryption depend on this; CONNECTED alone means plaintext.
     */
    private boolean isAuthenticated() {
        return accessPoint.getConnectionState() == ConnectionState.SECURELY_CONNECTED;
    }

    private void writeToBleDeviceWithoutFragmentation(final byte[] data, final String strServiceUuid, final String strCharUuid, final int timeoutInSecond,
                                                      final BleWriteListener bleMessageSenderListener) {
        FileLogger.d(TAG, "writeToBleDeviceWithoutFragmentation (" + accessPoint + ") >> data: " + akeMessageUtility.bytesToHex(data));
        // Without a secure link the data is written as given, unencrypted.
        byte[] encryptedData = data;
        if (isAuthenticated()) {
            encryptedData = getEncryptedData(data, strServiceUuid, strCharUuid);
        }
        // A local timer separate from the shared field, so it does not cancel the response timeout
        // that startTimer set.
        Timer timer = new Timer();
        isTimedOut = false;
        // Listeners that wait for notifications are already covered by the shared response timer,
        // so only plain writes get this write timeout; for the others this local timer is never
        // scheduled.
        if (!(bleMessageSenderListener instanceof BleWriteWithNotificationListener)) {
            startWriteTimer(timer, timeoutInSecond, bleMessageSenderListener);
        }
        accessPoint.writeValue(strServiceUuid, strCharUuid, encryptedData, new BluetoothWriteListener() {
            @Override
            public void onSuccess(byte[] value) {
                timer.cancel();
                FileLogger.i(TAG, "writeToBleDeviceWithoutFragmentation (" + accessPoint + ") onSuccess: " + Arrays.toString(data));
                if (!isTimedOut) {
                    bleMessageSenderListener.onWriteSuccess(value);
                    // The flag is set after the listener returns, which releases a response
                    // already waiting in write's polling loop.
                    writeSuccessCalled = true;
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                timer.cancel();
                FileLogger.i(TAG, "writeToBleDeviceWithoutFragmentation onError: " + accessPoint);
                if (!isTimedOut) {
                    bleMessageSenderListener.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Timer to check if timeout time exceeded for write
     */
    private void startWriteTimer(Timer timer, int timeoutInSecond, BleWriteListener bleMessageSenderListener) {
        // Sets the shared isTimedOut flag, so the write callback drops its result once this
        // timeout has reported ERROR_TIMEOUT.
        FileLogger.d(TAG, "startWriteTimer: " + accessPoint);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isTimedOut = true;
                FileLogger.d(TAG, "startWriteTimer - Timeout: " + accessPoint);
                bleMessageSenderListener.onError(ERROR_TIMEOUT, "BLE write timeout");
            }
        }, timeoutInSecond * 1000L);
    }

    private void writeToBleDeviceWithFragmentation(byte[] data, String strServiceUuid, String strCharUuid, final BleWriteListener bleWriteListener) {
        // Each fragmented message starts with no errors counted, so failures from an earlier
        // message do not shorten its retry allowance.
        errorCount = 0;
        final List<byte[]> fragments = createFragment(data);
        // Start state: position 1 in the block, fragment index 0, block 1.
        sendMessage(fragments, strServiceUuid, strCharUuid, 1, 0, 1, bleWriteListener);
    }

    /**
     * Sends the fragments one by one in blocks; counter is the position of the fragment within the current block.
     */
    private void sendMessage(final List<byte[]> fragmentList, final String strServiceUuid, final String strCharUuid, final int counter, final int fragmentIndex, final int blockNr, final BleWriteListener bleWriteListener) {
        // check if the message is fully sent.
        if (fragmentIndex < fragmentList.size()) {
            // Recursive: each write callback sends the next fragment, so only one write is pending
            // at a time. Fragment 12 of each block and the final fragment are the only ones whose
            // failure is acted on; the rest move on after success or error alike. Example with 30
            // fragments: indexes 11, 23 and 29 are checked, ending blocks 1, 2 and 3.
            FileLogger.d(TAG, accessPoint + " >>>> sendMessage (" + errorCount + "): write request on error, fragmentNr:" + fragmentIndex
                    + " strServiceUuid: " + strServiceUuid + " strCharUuid: " + strCharUuid);
            // no need to wait for indications, so simply use write instead
            // if the last fragment of a block has to be sent then use write request instead
            if (counter == DEFAULT_FRAGMENTS_IN_BLOCK || fragmentIndex == fragmentList.size() - 1) {
                // The checked branch runs when the block position reaches 12 or this is the final
                // fragment, even if the block is short.
                Log.d(TAG, accessPoint + " >>>> sendMessage :  write request, fragmentNr:" + fragmentIndex + "," + BleUtil.printHexBinary(fragmentList.get(fragmentIndex)));
                byte[] value = fragmentList.get(fragmentIndex);
                byte[] relevantData = value;
                if (isAuthenticated()) {
                    // Each fragment is encrypted separately and takes the next sender counter.
                    relevantData = getEncryptedData(value, strServiceUuid, strCharUuid);
                }
                accessPoint.writeValue(strServiceUuid, strCharUuid, relevantData,
                        new BluetoothWriteListener() {
                            @Override
                            public void onSuccess(byte[] value) {
                                // A confirmed block clears the error count and starts the next
                                // block at position 1, so errorCount counts consecutive failures
                                // of block-ending fragments only.
                                errorCount = 0;
                                sendMessage(fragmentList, strServiceUuid, strCharUuid, 1, fragmentIndex + 1, blockNr + 1, bleWriteListener);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                FileLogger.d(TAG, accessPoint + " >>>> sendMessage (" + errorCount + "): write request on error, fragmentNr:" + fragmentIndex
                                        + " errorCode: " + errorCode
                                        + " errorMessage: " + errorMessage);
                                errorCount++;
                                // The first and second failures resend the block from index
                                // (blockNr - 1) * 12; the third reports ERROR_FAILED_TO_WRITE.
                                // Example: a failure at index 23 in block 2 restarts from index
                                // 12.
                                if (errorCount > ERROR_THRESHOLD) {
                                    if (bleWriteListener != null) {
                                        bleWriteListener.onError(ERROR_FAILED_TO_WRITE, "Error");
                                    }
                                } else {
                                    // resend the whole current block
                                    sendMessage(fragmentList, strServiceUuid, strCharUuid, 1, (blockNr - 1) * DEFAULT_FRAGMENTS_IN_BLOCK, blockNr, bleWriteListener);
                                }
                            }
                        });
            } else {
                // Fragments inside a block move on whether the write succeeded or failed; a lost
                // one is only recovered if the block's final write fails.
                Log.d(TAG, accessPoint + " >>>> sendMessage :  >>>>> write command, fragmentNr:" + fragmentIndex + "," + BleUtil.printHexBinary(fragmentList.get(fragmentIndex)));
                byte[] value = fragmentList.get(fragmentIndex);
                byte[] relevantData = value;
                if (isAuthenticated()) {
                    relevantData = getEncryptedData(value, strServiceUuid, strCharUuid);
                }
                accessPoint.writeValue(strServiceUuid, strCharUuid, relevantData,
                        new BluetoothWriteListener() {
                            @Override
                            public void onSuccess(byte[] value) {
                                sendMessage(fragmentList, strServiceUuid, strCharUuid, counter + 1, fragmentIndex + 1, blockNr, bleWriteListener);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                sendMessage(fragmentList, strServiceUuid, strCharUuid, counter + 1, fragmentIndex + 1, blockNr, bleWriteListener);
                            }
                        });
            }
        } else {
            // The index ran past the last fragment, and that includes an empty fragment list at
            // the start. onWriteSuccess receives null because no single written value represents
            // the message.
            if (bleWriteListener != null) {
                FileLogger.d(TAG, accessPoint + " >>>>> sendMessage : calling  onWriteSuccess");
                bleWriteListener.onWriteSuccess(null);
                writeSuccessCalled = true;
            }
        }
    }

    /**
     * Incoming fragment header: bit 7 marks the last fragment, bit 6 the first, and the low six
     * bits hold the counter.
     */
    private boolean isLastFragment(byte[] receivedBytes) {
        return (((receivedBytes[0] & 0xFF) & 0x80) != 0);
    }

    private boolean isFirstFragment(byte[] receivedBytes) {
        return (((receivedBytes[0] & 0xFF) & 0x40) != 0);
    }

    private int getFragmentCounter(byte[] receivedBytes) {
        return (receivedBytes[0] & 0x3f);
    }

    /**
     * extracts the whole message
     */
    private synchronized boolean getWholeMessage(byte[] receivedBytes) {
        // Increments before the checks, so the expected counter becomes previous + 1. A
        // first-flagged fragment resets the buffer and expects 0. Example: header 0x40 (first,
        // counter 0), then 0x01 (counter 1), then 0x82 (last, counter 2) gives true on the third.
        // Because the counter has only six bits, a message can span at most 64 fragments.
        fragmentCounter++;
        FileLogger.d(TAG, "getWholeMessage (fragmentCounter=" + fragmentCounter + " : " + accessPoint);

        if (isFirstFragment(receivedBytes)) {
            wholeMessageBytes = new ArrayList();
            fragmentCounter = 0;
        }
        // A gap or repeat in the counters throws away the partial message; the sender has to start
        // again with a first-flagged fragment.
        if (getFragmentCounter(receivedBytes) != fragmentCounter) {
            wholeMessageBytes.clear();
            fragmentCounter = 0;
            Log.i(TAG, "Message count should be " + fragmentCounter + " but it is " + getFragmentCounter(receivedBytes) + ": " + accessPoint);
            return false;
        }
        //removing the header byte to have the data required for further processing
        byte[] tempMessageBytes = BleUtil.getSliceOfArray(receivedBytes, 1, receivedBytes.length - 1);

        // check message for whole message
        wholeMessageBytes.addAll(BleUtil.getByteListFromByteArray(tempMessageBytes));
        // wholeMessage is overwritten only here, and the buffer is not cleared, so the next
        // message must begin with a first-flagged fragment.
        if (isLastFragment(receivedBytes)) {
            wholeMessage = new byte[wholeMessageBytes.size()];
            for (int i = 0; i < wholeMessageBytes.size(); i++) {
                wholeMessage[i] = wholeMessageBytes.get(i);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates encrypted messages
     */
    private byte[] getEncryptedData(byte[] message, String strServiceUuid, String strCharUuid) {
        AeadEncryptionDecryption msgEncrypt = new AeadEncryptionDecryption();
        // The counter is incremented before the call, so every encrypted frame has a fresh
        // counter. The direction byte is 0 here for outgoing frames and 1 in decryption for
        // incoming frames. The message travels to the AEAD helper as hex and comes back as bytes.
        String encryptedMsg = msgEncrypt.createEncryptedMessage(this.incrementSenderTxCounter(), getAkeSessionKey(),
                getAkeNonce(), akeMessageUtility.bytesToHex(message), strServiceUuid, strCharUuid, (byte) 0);
        return akeMessageUtility.hexToBytes(encryptedMsg);
    }

    /**
     * Creates decrypted messages
     */
    public byte[] getDecryptedData(byte[] message, String strServiceUuid, String strCharUuid) {
        AeadEncryptionDecryption msgDecrypt = new AeadEncryptionDecryption();
        // The counter is read from the frame before decryption because it is checked against
        // receiverRxCounter.
        int counter = msgDecrypt.calculateCounter(msgDecrypt.getCounterBytes(message));
        String decryptedMsg = msgDecrypt.createDecryptedMessage(getAkeSessionKey(),
                getAkeNonce(), akeMessageUtility.bytesToHex(message), strServiceUuid, strCharUuid, (byte) 1);
        // The counter is read from the frame and recorded only once the frame has decrypted. A
        // frame that fails decryption, or a rejected counter, makes this return null, and every
        // parseData turns that into ERROR_INVALID_RESPONSE.
        if (decryptedMsg == null || !this.setReceiverRxCounter(counter)) {
            return null;
        }
        return akeMessageUtility.hexToBytes(decryptedMsg);
    }

    private void unregisterNotification(BleWriteRequest bleWriteRequest, Runnable callback) {
        FileLogger.d(TAG, accessPoint + ">>> unregisterNotification: ");
        // Clearing the stored pair forces the next writePayload to register again, since this
        // subscription is being closed.
        if (serviceCharacteristicUUID != null) {
            serviceCharacteristicUUID = null;
        }
        // The callback runs on any of the four results, so the caller is told even if
        // unregistering fails.
        accessPoint.unregisterNotification(bleWriteRequest.getNotificationServiceUuid(), bleWriteRequest.getNotificationCharUuid(), new BluetoothNotifyListener() {
            @Override
            public void onDataReceived(byte[] data) {
                FileLogger.d(TAG, accessPoint + ">>> unregisterNotification: onDataReceived");
                callback.run();
            }

            @Override
            public void onNotificationRegistered(String uid) {
                FileLogger.d(TAG, accessPoint + ">>> unregisterNotification: onNotificationRegistered");
                callback.run();
            }

            @Override
            public void onNotificationUnregistered(Boolean status) {
                FileLogger.d(TAG, accessPoint + ">>> Is notification unregistered :: " + status);
                // On a successful unregister, waitAndGiveCallback sleeps 100 ms on the calling
                // thread before running the callback.
                waitAndGiveCallback(callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                FileLogger.d(TAG, accessPoint + ">>> unregisterNotification: onError");
                callback.run();
            }
        });

    }

    /**
     * Blocks whatever thread delivered the unregister event for 100 ms; an interrupt is logged and
     * the callback still runs.
     */
    private void waitAndGiveCallback(Runnable callback) {
        try {
            Thread.sleep (100);
        } catch (Exception e) {
            FileLogger.e(TAG, "waitAndGiveCallback" + e.getMessage());
        }
        callback.run();
    }

    /**
     * Unregisters without waiting: every result is only logged, and the stored pair is cleared as
     * soon as the request has been issued.
     */
    private void unregisterNotification(final String strServiceUuid, final String strCharUuid) {
        FileLogger.d(TAG, ">>> unregisterNotification: ");
        accessPoint.unregisterNotification(strServiceUuid, strCharUuid, new BluetoothNotifyListener() {
            @Override
            public void onDataReceived(byte[] data) {
                FileLogger.d(TAG, ">>> unregisterNotification: onDataReceived");
            }

            @Override
            public void onNotificationRegistered(String uid) {
                FileLogger.d(TAG, ">>> unregisterNotification: onNotificationRegistered");
            }

            @Override
            public void onNotificationUnregistered(Boolean status) {
                FileLogger.d(TAG, ">>> Is notification unregistered :: " + status);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                FileLogger.d(TAG, ">>> unregisterNotification: onError");
            }
        });
        serviceCharacteristicUUID = null;
    }
    //Encryption / decryption related implementations below
    public int incrementSenderTxCounter() {
        // Pre-increment: returns the new value, so after resetSenderTxCounter the next frame uses
        // 1.
        return ++senderTxCounter;
    }

    public boolean setReceiverRxCounter(int receiverRxCounter) {
        // Only a strictly larger counter is accepted and recorded. Example: after 5, a frame with
        // 5 or 3 is rejected and decryption returns null, while 6 is accepted.
        if (this.receiverRxCounter < receiverRxCounter) {
            this.receiverRxCounter = receiverRxCounter;
            return true;
        } else
          return false;
    }

    /**
     * Reset when a new key and nonce are set up, so numbering starts again at 1.
     */
    public void resetSenderTxCounter() {
        senderTxCounter = 0;
    }

    /**
     * After a reset, any incoming counter of 1 or more is accepted.
     */
    public void resetReceiverRxCounter() {
        receiverRxCounter = 0;
    }

    public String getAkeSessionKey() {
        return akeSessionKey;
    }

    public void setAkeSessionKey(String akeSessionKey) {
        this.akeSessionKey = akeSessionKey;
    }

    public String getAkeNonce() {
        return akeNonce;
    }

    public void setAkeNonce(String akeNonce) {
        this.akeNonce = akeNonce;
    }
}
