/*
 * Asks a connected access point for its operational certificate chain and, from the length in the
 * reply, tells the listener which key exchange is needed next. getCertificate writes a
 * get-certificate command to the certificate characteristic and waits for an indication on it. A
 * reply whose first byte is RESULT_OPCODE goes to handleCertificateResult, which reads a TLV
 * header and reports OPERATIONAL_AKE_REQUIRED for a non-zero certificate length or
 * CLAIMING_AKE_REQUIRED for zero. A wrong opcode, a write error, an exception from write, a short
 * reply or a disconnected access point instead disconnects and reports an error through
 * AkeMessageUtility.
 */
package com.philips.lighting.easyairble.security.services;

import android.bluetooth.BluetoothGattDescriptor;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.communication.bluetooth.BLEConstants;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BLEAuthenticationError;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.communication.BleWriteRequest;
import com.philips.lighting.easyairble.security.communication.BleWriteWithNotificationListener;
import com.philips.lighting.easyairble.security.model.GetCertificateCommand;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.nio.ByteOrder;

public class BleCertificateService {
    /**
     * Expected first byte of the get-certificate reply; any other value is treated as an
     * authentication failure.
     */
    public static final byte RESULT_OPCODE = 0x09;
    private static final String TAG = "BleCertificateService";
    private static final String CHARACTERISTICS_UUID_CERTIFICATE = "340826A1-0004-4884-BCA0-8211D8508034";
    private static final int CERTIFICATE_TIMEOUT = 5;
    /**
     * One type byte plus two length bytes, which handleCertificateResult reads at indexes 1 and 2.
     */
    private static final int LENGTH_TLV_HEADER = 3;
    private AkeMessageUtility akeMessageUtility;
    private AccessPoint accessPoint;
    private final BluetoothAuthenticationListener bluetoothAuthenticationListener;
    private BleMessageSender bleMessageSender;

    public BleCertificateService(AccessPoint accessPoint,
                                 BleMessageSender bleMessageSender,
                                 BluetoothAuthenticationListener bluetoothAuthenticationListener) {
        akeMessageUtility = new AkeMessageUtility();
        this.accessPoint = accessPoint;
        this.bleMessageSender = bleMessageSender;
        this.bluetoothAuthenticationListener = bluetoothAuthenticationListener;
    }

    /**
     * Decides between the operational and claiming paths from the certificate length alone; the
     * certificate bytes themselves are not read here.
     */
    private void handleCertificateResult(byte[] getCertificateResult) {
        if(getCertificateResult == null || getCertificateResult.length < LENGTH_TLV_HEADER){
            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
        } else {

            // The two length bytes are padded with zero high bytes, so the value read stays
            // between 0 and 65535 and can never be negative.
            byte[] length = new byte[4];

            length[0] = getCertificateResult[1];
            length[1] = getCertificateResult[2];
            length[2] = 0x00;
            length[3] = 0x00;

            // Read as little-endian: a reply starting 0x09 0x10 0x02 gives 0x0210 = 528, so an
            // operational AKE is required, while 0x09 0x00 0x00 gives 0, meaning claiming.
            int lengthOfCertificate = BleUtil.convertByteArrayToInt(length, ByteOrder.LITTLE_ENDIAN);

            if (lengthOfCertificate > 0){
                bluetoothAuthenticationListener.onSuccess(BluetoothAuthenticationListener.BleAuthenticationState.OPERATIONAL_AKE_REQUIRED);
            } else {
                bluetoothAuthenticationListener.onSuccess(BluetoothAuthenticationListener.BleAuthenticationState.CLAIMING_AKE_REQUIRED);
            }
        }
    }

    /**
     * Requires a connected access point; otherwise it disconnects and reports FAILED_TO_CONNECT
     * without writing anything.
     */
    public void getCertificate(){
        if (accessPoint.isConnected()) {
            FileLogger.d(TAG, "BLE security: Start " + "----------------------------------------------------------------------------------------------------" + accessPoint);
            FileLogger.d(TAG, "BLE security: Get Certificate Start >> " + accessPoint);

            BleWriteRequest getCertificateBleWriteRequest = getCertificateBleWriteRequest();

            // Exceptions thrown by the write call itself are mapped to FAILED_TO_CONNECT.
            try {
                bleMessageSender.write(getCertificateBleWriteRequest, new BleWriteWithNotificationListener() {
                    @Override
                    public void onDataReceived(byte[] receivedMessageBytes) {
                        FileLogger.d(">>> ", "BleCertificateService : MessageReceiveListener >>> Data received size : " + receivedMessageBytes.length + " receivedMessageBytes[0]: " + receivedMessageBytes[0]);
                        // Only the first byte is checked here; the length check happens in
                        // handleCertificateResult.
                        if (receivedMessageBytes[0] != RESULT_OPCODE) {
                            FileLogger.d(TAG, "BLE security: Get Certificate failed >> " + accessPoint);
                            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
                        } else {
                            FileLogger.d(TAG, "BLE security: Get Certificate success >> " + accessPoint);
                            handleCertificateResult(receivedMessageBytes);
                        }
                    }

                    @Override
                    public void onWriteSuccess(byte[] receivedMessageBytes) {
                        // This only confirms the write; the result arrives later through
                        // onDataReceived.
                        FileLogger.d(TAG, "BLE security: Get Certificate send success, waiting for result >> " + accessPoint);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        FileLogger.d(">>> ", "MessageReceiveListener error >>> " + errorCode + " : " + errorMessage);
                        FileLogger.d(TAG, "BLE security: Get Certificate error: " + errorCode + " : " + errorMessage + " >> " + accessPoint);
                        // The error code from the sender is passed on unchanged, unlike the fixed
                        // codes used for the other failures.
                        akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, errorCode, bluetoothAuthenticationListener);
                    }
                }, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } catch (Exception e) {
                FileLogger.e(TAG, "getCertificate Exception: " + e.getMessage());
                akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.FAILED_TO_CONNECT, bluetoothAuthenticationListener);
            }
        } else {
            FileLogger.e(TAG, "getCertificate access point is not connected: ");
            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.FAILED_TO_CONNECT, bluetoothAuthenticationListener);
        }
    }

    /**
     * Builds a request for the operational certificate chain that is written to the certificate
     * characteristic, with the reply expected on the same characteristic.
     */
    private BleWriteRequest getCertificateBleWriteRequest() {
        GetCertificateCommand getCertificateCommand = new GetCertificateCommand(GetCertificateCommand.OPERATIONAL_CERTIFICATE_CHAIN);
        byte[] payLoad = getCertificateCommand.calculateCertificateReqMessage(true, false, true);

        return new BleWriteRequest(true, payLoad, BLEConstants.SECURITY_SERVICE_UUID, CHARACTERISTICS_UUID_CERTIFICATE
                , true, BLEConstants.SECURITY_SERVICE_UUID, CHARACTERISTICS_UUID_CERTIFICATE, CERTIFICATE_TIMEOUT);
    }
}
