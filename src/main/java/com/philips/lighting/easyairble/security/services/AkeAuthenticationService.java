/*
 * Runs a four-message authenticated key exchange with a connected BLE access point, with every
 * message written to and answered on the authenticate characteristic. startAke writes message 1
 * and waits for an indication whose first byte is the message-2 opcode. handleAkeMessage2
 * validates the device certificate against the root certificate, then builds and writes message 3
 * and waits for message 4. handleAkeMessage4 checks the MAC tag in message 4 against the one
 * message 3 computed; on a match it hands the session key and nonce to the sender, marks the
 * access point securely connected and lets a GATT validation decide between AKE_SUCCESS and
 * INVALID_GATT. Message 4 can only be checked after akeMessage3Obj has been stored, and most
 * failures disconnect and report through AkeMessageUtility.
 */
package com.philips.lighting.easyairble.security.services;

import android.bluetooth.BluetoothGattDescriptor;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.communication.bluetooth.BLEConstants;
import com.philips.lighting.easyairble.communication.bluetooth.ConnectionState;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BLEAuthenticationError;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.communication.BleWriteRequest;
import com.philips.lighting.easyairble.security.communication.BleWriteWithNotificationListener;
import com.philips.lighting.easyairble.security.model.AkeMessage1;
import com.philips.lighting.easyairble.security.model.AkeMessage2;
import com.philips.lighting.easyairble.security.model.AkeMessage3;
import com.philips.lighting.easyairble.security.model.AkeMessage4;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;
import com.philips.lighting.easyairble.security.utils.GattValidationHelper;

public class AkeAuthenticationService {
    /**
     * Passed as akeType into message 1, selecting a claiming or an operational exchange.
     */
    public static final byte AKE_TYPE_CLAIMING = 0x00;
    public static final byte AKE_TYPE_OPERATIONAL = 0x01;
    /**
     * Values for intermediateCertificateByte, which is used both when composing message 1 and when
     * parsing message 2, so the parser expects the layout that message 1 asked for.
     */
    public static final byte INCLUDE_INTERMEDIATE_CERTIFICATE = 0x00;
    public static final byte EXCLUDE_INTERMEDIATE_CERTIFICATE = 0x01;
    /**
     * Used as both the write target and the reply source for messages 1 and 3, so replies arrive
     * as indications on the characteristic just written.
     */
    public static final String CHARACTERISTICS_UUID_AUTHENTICATE = "340826A1-1003-4884-BCA0-8211D8508034";
    private static final String TAG = "AkeAuthenticationService";
    /**
     * Passed to every BleWriteRequest built here; its unit is whatever BleWriteRequest uses.
     */
    private static final int AKE_TIMEOUT = 5;
    private final byte akeType;
    private AkeMessageUtility akeMessageUtility;
    private final BluetoothAuthenticationListener bluetoothAuthenticationListener;
    private AccessPoint accessPoint;
    private String staticSecretVContent;
    private String staticCertVContent;
    private String rootCertContent;
    private BleMessageSender bleMessageSender;
    private byte intermediateCertificateByte;
    /**
     * Message objects kept across asynchronous callbacks; akeMessage3Obj in particular holds the
     * expected MAC tag, session key and nonce read later in handleAkeMessage4.
     */
    private AkeMessage2 akeMessage2Obj;
    private AkeMessage3 akeMessage3Obj;
    private AkeMessage4 akeMessage4Obj;

    public AkeAuthenticationService(byte akeType, AccessPoint accessPoint,
                                    BleMessageSender bleMessageSender,
                                    BluetoothAuthenticationListener bluetoothAuthenticationListener,
                                    String staticSecretVContent,
                                    String staticCertVContent,
                                    String rootCertContent,
                                    byte intermediateCertificateByte) {
        akeMessageUtility = new AkeMessageUtility();
        this.akeType = akeType;
        this.accessPoint = accessPoint;
        this.bleMessageSender = bleMessageSender;
        this.bluetoothAuthenticationListener = bluetoothAuthenticationListener;
        this.staticSecretVContent = staticSecretVContent;
        this.staticCertVContent = staticCertVContent;
        this.rootCertContent = rootCertContent;
        this.intermediateCertificateByte = intermediateCertificateByte;
    }

    /**
     * Entry point; with no access point there is nothing to disconnect, so AUTHENTICATION_FAILED
     * goes straight to the listener instead of through disconnectAndSendError.
     */
    public void startAke() {
        if (accessPoint == null) {
            if (bluetoothAuthenticationListener != null) {
                bluetoothAuthenticationListener
                        .onError(new BLEAuthenticationError(BLEAuthenticationError.AUTHENTICATION_FAILED));
            }
            return;
        }

        if (accessPoint.isConnected()) {

            FileLogger.d(TAG, "BLE security: Device Connected, Starting Ake handshake >> " + accessPoint);
            BleWriteRequest ake1BleWriteRequest = getAke1BleWriteRequest();
            // onWriteSuccess only reports progress; the actual reply comes through onDataReceived,
            // which relies on the indication enabled by the descriptor value passed last.
            bleMessageSender.write(ake1BleWriteRequest, new BleWriteWithNotificationListener() {

                @Override
                public void onWriteSuccess(byte[] receivedMessageBytes) {
                    if (bluetoothAuthenticationListener != null) {
                        bluetoothAuthenticationListener.onProgress(BluetoothAuthenticationListener.BleAuthenticationState.AKE_IN_PROGRESS);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, errorCode, bluetoothAuthenticationListener);
                }

                @Override
                public void onDataReceived(byte[] receivedMessageBytes) {

                    // A null or empty reply has no opcode byte to check and counts as an
                    // authentication failure.
                    if (receivedMessageBytes == null || receivedMessageBytes.length < 1) {
                        akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
                    } else {
                        if (receivedMessageBytes[0] != AkeMessage2.OPCODE) { // Check if OpCode in first byte is equal to 00000010
                            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
                        } else {
                            // Handle AKE message 2
                            try {
                                // Any exception thrown while parsing message 2 or building and
                                // sending message 3 becomes FAILED_TO_CONNECT, whereas a
                                // certificate that fails validation is reported as
                                // CERTIFICATE_VALIDATION_FAILED.
                                handleAkeMessage2(receivedMessageBytes);
                            } catch (Exception e) {
                                akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.FAILED_TO_CONNECT, bluetoothAuthenticationListener);
                            }
                        }
                    }
                }
            }, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        } else {
            // Create 4002 - error.
            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.FAILED_TO_CONNECT, bluetoothAuthenticationListener);
        }
    }

    /**
     * Composes message 1 from akeType and intermediateCertificateByte and names the same service
     * and characteristic for the write and for the reply.
     */
    private BleWriteRequest getAke1BleWriteRequest() {
        AkeMessage1 akeMessage1 = new AkeMessage1();
        byte[] akeMessage1PayLoad = akeMessage1.composeAkeMessage1(akeType, intermediateCertificateByte);
        return new BleWriteRequest(true, akeMessage1PayLoad, BLEConstants.SECURITY_SERVICE_UUID,
                CHARACTERISTICS_UUID_AUTHENTICATE, true, BLEConstants.SECURITY_SERVICE_UUID, CHARACTERISTICS_UUID_AUTHENTICATE, AKE_TIMEOUT);
    }

    /**
     * Same request shape as message 1; only the payload differs.
     */
    private BleWriteRequest getAke3BleWriteRequest(byte[] akeMessage3PayLoad) {
        return new BleWriteRequest(true, akeMessage3PayLoad, BLEConstants.SECURITY_SERVICE_UUID,
                CHARACTERISTICS_UUID_AUTHENTICATE, true, BLEConstants.SECURITY_SERVICE_UUID, CHARACTERISTICS_UUID_AUTHENTICATE, AKE_TIMEOUT);
    }

    /**
     * Normally reached from the message-1 reply callback after the opcode check, but it can also
     * be called directly with a full message-2 buffer.
     */
    public void handleAkeMessage2(byte[] receivedMessageBytes) {

        if (bluetoothAuthenticationListener != null) {
            bluetoothAuthenticationListener.onProgress(BluetoothAuthenticationListener.BleAuthenticationState.AKE_IN_PROGRESS);
        }

        // Parsing depends on intermediateCertificateByte, matching the choice already sent in
        // message 1.
        akeMessage2Obj = new AkeMessage2(receivedMessageBytes, intermediateCertificateByte);

        // 2. Check if the certificate is valid
        if (akeMessage2Obj.validateAkeMessage(rootCertContent)
                && akeMessage2Obj.getDeviceCertificate() != null) {
            // The device certificate is stored on the access point only after validation has
            // passed and the certificate is non-null.
            accessPoint.setDeviceCertificate(akeMessage2Obj.getDeviceCertificate());
            // Handle AKE message 3
            akeMessage3Obj = new AkeMessage3(akeMessage2Obj.getEphemeralPublicU(), akeMessage2Obj.getStaticPublicU(), akeMessage2Obj.getIdU(), staticCertVContent, staticSecretVContent);
            byte[] akeMessage3PayLoad = akeMessage3Obj.generateAkeMessage();

            akeMessage3Obj.parseAndValidateAKEMessage3(akeMessage3PayLoad);
            bleMessageSender.write(getAke3BleWriteRequest(akeMessage3PayLoad), new BleWriteWithNotificationListener() {


                @Override
                public void onWriteSuccess(byte[] receivedMessageBytes) {
                    FileLogger.d(TAG, " >>>>> onDataReceived <<< AkeMsg3 send success " + String.valueOf(accessPoint));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    FileLogger.d(TAG, " >>>>> onDataReceived <<< AkeMsg3 send failed " + String.valueOf(accessPoint));
                    akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, errorCode, bluetoothAuthenticationListener);
                }

                @Override
                public void onDataReceived(byte[] receivedMessageBytes) {

                    // Same reply checks as for message 2, here expecting the message-4 opcode in
                    // the first byte.
                    if (receivedMessageBytes == null || receivedMessageBytes.length < 1) {
                        akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
                    } else {
                        if (receivedMessageBytes[0] != AkeMessage4.OPCODE) { // Check if OpCode in first byte is equal to 00000100
                            FileLogger.d(TAG, ">>> perf test: AKE 3 and AKE 4 : end failure " + String.valueOf(accessPoint));
                            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
                        } else {
                            // Handle AKE message 4
                            handleAkeMessage4(receivedMessageBytes);
                        }
                    }
                }

            }, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        } else {
            // Reached when message 2 fails validation against the root certificate or carries no
            // device certificate.
            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.CERTIFICATE_VALIDATION_FAILED, bluetoothAuthenticationListener);
        }
    }

    /**
     * Must run only after handleAkeMessage2 has set akeMessage3Obj, because the expected MAC tag
     * comes from it.
     */
    public void handleAkeMessage4(byte[] ake4MsgBytes) {
        akeMessage4Obj = new AkeMessage4(ake4MsgBytes);
        boolean isValidMacTagU = akeMessage4Obj.validate(akeMessage3Obj.getMacTagU());

        if (bluetoothAuthenticationListener != null) {
            if (isValidMacTagU) {
                FileLogger.d(TAG, "BLE security: Ake handshake success >> " + accessPoint);
                bluetoothAuthenticationListener.onProgress(BluetoothAuthenticationListener.BleAuthenticationState.AKE_IN_PROGRESS);
                // The key and nonce are set on the sender before validate is called with that same
                // sender.
                bleMessageSender.setAkeSessionKey(akeMessage3Obj.getAkeSessionKey());
                bleMessageSender.setAkeNonce(akeMessage3Obj.getAkeNonce());
                // The state becomes SECURELY_CONNECTED before GATT validation finishes; a failed
                // validation then disconnects with INVALID_GATT.
                accessPoint.setConnectionState(ConnectionState.SECURELY_CONNECTED);

                GattValidationHelper gattValidationHelper = new GattValidationHelper();
                FileLogger.d(TAG, "BLE security: Gatt validation Start >> " + accessPoint);
                // The final outcome is decided only in this callback; a valid MAC tag alone
                // reports progress, not success.
                gattValidationHelper.validate(accessPoint, bleMessageSender, isGattValidated -> {
                            if (isGattValidated) {
                                FileLogger.d(TAG, "BLE security: Gatt validation success >> " + accessPoint);
                                bluetoothAuthenticationListener.onSuccess(BluetoothAuthenticationListener.BleAuthenticationState.AKE_SUCCESS);
                            } else {
                                FileLogger.d(TAG, "BLE security: Gatt validation failed >> " + accessPoint);
                                akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.INVALID_GATT, bluetoothAuthenticationListener);
                            }

                            // Logged after either outcome of the GATT validation.
                            FileLogger.d(TAG, "BLE security: Success End " + "----------------------------------------------------------------------------------------------------" + accessPoint);
                        }
                );

            } else {
                FileLogger.d(TAG, "BLE security: AKE failed : Invalid Mac Tag >> " + accessPoint);
                FileLogger.d(TAG, "BLE security: Failure End " + "----------------------------------------------------------------------------------------------------" + accessPoint);
                akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
            }
        }
    }
}
