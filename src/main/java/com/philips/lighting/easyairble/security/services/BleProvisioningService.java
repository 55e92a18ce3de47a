/*
 * Sends an operational certificate to a BLE device and turns the device's reply into a success or
 * failure callback. doProvisioning requires a securely connected access point, builds the request
 * through getProvisioning and writes it with a listener that waits for the device's answer. A
 * reply whose first byte equals RESULT_OPCODE goes to handleProvisioningResult, which reads the
 * result byte after the header. Every other outcome (write error, wrong opcode, empty reply,
 * unsecured link) ends in akeMessageUtility.disconnectAndSendError.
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
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;
import com.philips.lighting.easyairble.security.utils.DependencyInjectorUtils;

public class BleProvisioningService {
  private static final String TAG = "BleProvisioningService";
  /**
   * getProvisioning passes this characteristic twice into the BleWriteRequest, each time paired
   * with BLEConstants.SECURITY_SERVICE_UUID.
   */
  private static final String CHARACTERISTICS_UUID_PROVISIONING =
          "340826A1-0003-4884-BCA0-8211D8508034";
  protected AccessPoint accessPoint;
  protected BleMessageSender bleMessageSender;
  /**
   * Taken once from the DependencyInjectorUtils singleton when the object is created, while the
   * provisioning command is fetched anew on every getProvisioning call.
   */
  private AkeMessageUtility akeMessageUtility =
          DependencyInjectorUtils.INSTANCE.getAkeMessageUtility();
  private OperationalCertificateStore operationalCertificateStore;
  private final BluetoothAuthenticationListener bluetoothAuthenticationListener;

  public static final byte RESULT_SUCCESS = 0x00;
  /**
   * As a signed byte this is -16, and onDataReceived compares byte to byte, so a reply starting
   * with 0xF0 matches.
   */
  public static final byte RESULT_OPCODE = (byte) 240;
  private static final int PROVISIONING_TIMEOUT = 5;
  /**
   * Index of the result byte, so a usable reply has at least four bytes, e.g. F0 xx xx 00.
   */
  private static final int LENGTH_TLV_HEADER = 3;



  public BleProvisioningService(
          AccessPoint accessPoint,
          BleMessageSender bleMessageSender,
          OperationalCertificateStore operationalCertificateStore,
          BluetoothAuthenticationListener bluetoothAuthenticationListener) {
    this.accessPoint = accessPoint;
    this.bleMessageSender = bleMessageSender;
    this.operationalCertificateStore = operationalCertificateStore;
    this.bluetoothAuthenticationListener = bluetoothAuthenticationListener;
  }

  /**
   * Byte 0 at index 3 fires onSuccess with PROVISIONING_SUCCESS. Any other value, or a reply of
   * three bytes or fewer, disconnects with AUTHENTICATION_FAILED, e.g. F0 xx xx 01 or F0 xx xx.
   */
  private void handleProvisioningResult(byte[] data) {
    // the result byte follows the TLV header
    if (data == null || data.length <= LENGTH_TLV_HEADER) {
      FileLogger.d(TAG, "Provisioning certificate failure 1 (wrong data received): " + akeMessageUtility.convertDerEncodedFormToString(data));
      akeMessageUtility.disconnectAndSendError(accessPoint, this.bleMessageSender,
              BLEAuthenticationError.AUTHENTICATION_FAILED, this.bluetoothAuthenticationListener);
    } else {
      if (data[LENGTH_TLV_HEADER] == RESULT_SUCCESS) {
        FileLogger.d(TAG, "Provisioning certificate success");
        if (bluetoothAuthenticationListener != null) {
          bluetoothAuthenticationListener.onSuccess(BluetoothAuthenticationListener.BleAuthenticationState.PROVISIONING_SUCCESS);
        }
      } else {
        FileLogger.d(TAG, "Provisioning certificate failure - result byte is not success(0): " + data[LENGTH_TLV_HEADER]);
        akeMessageUtility.disconnectAndSendError(accessPoint, this.bleMessageSender,
                BLEAuthenticationError.AUTHENTICATION_FAILED, this.bluetoothAuthenticationListener);
      }
    }
  }

  public void doProvisioning(String operationalCertPem) {
    FileLogger.d(TAG, "BLE security: Provisioning certificate Start >> " + accessPoint);
    // Provisioning is attempted only over an already secured link; otherwise nothing is written
    // and the device is disconnected with FAILED_TO_CONNECT.
    if(accessPoint.getConnectionState() == ConnectionState.SECURELY_CONNECTED) {
      BleWriteRequest provisioningRequest = getProvisioning(operationalCertPem);
      // The result comes back later through this listener, not from the call;
      // ENABLE_INDICATION_VALUE is handed to the sender with the request.
      this.bleMessageSender.write(provisioningRequest, new BleWriteWithNotificationListener() {
        @Override
        public void onError(int error, String message) {
          FileLogger.d(TAG, "BLE security: Provisioning certificate error: "+error+" : "+message+" >> " + accessPoint);
          akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, error, bluetoothAuthenticationListener);
        }
        @Override
        public void onDataReceived(byte[] authResponse) {
          // A null or empty reply cannot hold the opcode, so it fails before any index is read.
          if(authResponse != null && authResponse.length >= 1) {
            if(authResponse[0] == RESULT_OPCODE) {
              FileLogger.d(TAG, "BLE security: Provisioning certificate result received >> " + accessPoint);
              handleProvisioningResult(authResponse);
            } else {
              FileLogger.d(TAG, "BLE security: Provisioning certificate failed 2 >> " + accessPoint);
              akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender,
                      BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
            }
          } else {
            FileLogger.d(TAG, "BLE security: Provisioning certificate failed 1 >> " + accessPoint);
            akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender,
                    BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
          }
        }
        @Override
        public void onWriteSuccess(byte[] writtenBytes) {
          // A finished write only means the payload was sent; the outcome is decided when the
          // reply reaches onDataReceived.
          FileLogger.d(TAG, "BLE security: Provisioning certificate send success, waiting for result >> " + accessPoint);
        }
      }, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    } else {
      akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender,
              BLEAuthenticationError.FAILED_TO_CONNECT, this.bluetoothAuthenticationListener);
    }
  }

  /**
   * The provisioning command is built for the current certificate store and turns the PEM text
   * into the payload bytes. It is sent with PROVISIONING_TIMEOUT as the last request argument.
   */
  private BleWriteRequest getProvisioning(String operationalCertPem) {
    byte[] payload = DependencyInjectorUtils.INSTANCE.getProvisioningCommand(operationalCertificateStore)
            .generateProvisioningPayload(operationalCertPem);
    BleWriteRequest provisioningCommand = new BleWriteRequest(true, payload, BLEConstants.SECURITY_SERVICE_UUID, CHARACTERISTICS_UUID_PROVISIONING, true, BLEConstants.SECURITY_SERVICE_UUID, CHARACTERISTICS_UUID_PROVISIONING, PROVISIONING_TIMEOUT);
    return provisioningCommand;
  }

}
