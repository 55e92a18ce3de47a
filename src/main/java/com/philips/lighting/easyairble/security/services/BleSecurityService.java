/*
 * Chooses how a BLE device gets secured and starts that process. makeSecureConnection returns
 * early when inputs are missing or the link is already secure. Otherwise it builds two candidate
 * actions, one claiming and one operational, before anything is known about the device. A
 * BleCertificateService then fetches the device certificate and reports through a wrapping
 * listener, whose success state picks which action runs, while progress and errors pass straight
 * to the caller's listener. The static block registers the SpongyCastle provider the first time
 * this class is initialized.
 */
package com.philips.lighting.easyairble.security.services;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.communication.bluetooth.ConnectionState;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BLEAuthenticationError;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.actions.BaseAction;
import com.philips.lighting.easyairble.security.actions.ClaimingAkeAction;
import com.philips.lighting.easyairble.security.actions.EmptyAction;
import com.philips.lighting.easyairble.security.actions.OperationalAkeAction;
import com.philips.lighting.easyairble.security.actions.ProvisioningCertificateAction;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.model.ClaimingCertificateStore;
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class BleSecurityService {

  private static final String TAG = "BleSecurityService";

  private final AkeMessageUtility akeMessageUtility = new AkeMessageUtility();

  static {
    // Position 1 puts this provider ahead of all others for getInstance lookups that name no
    // provider, such as the AES/CCM cipher in AeadEncryptionDecryption, but only once this class
    // has been initialized.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  /**
   * Used only for the action run when the certificate service reports CLAIMING_AKE_REQUIRED; the
   * OPERATIONAL_AKE_REQUIRED path ignores it.
   */
  public enum SecureCommunicationType {
    NO_SECURE,
    SECURE,
    SECURE_AND_LOCK
  }

  public void makeSecureConnection(final AccessPoint accessPoint, final BleMessageSender bleMessageSender,
                                   final BluetoothAuthenticationListener bluetoothAuthenticationListener,
                                   SecureCommunicationType secureCommunicationType,
                                   final OperationalCertificateStore operationalCertificateStore,
                                   final ClaimingCertificateStore claimingCertificateStore) {

    // Missing inputs end the call without any callback, so the caller's listener hears nothing.
    if (accessPoint == null || bleMessageSender ==  null) {
      FileLogger.d(TAG, ">>> Unable to get bleDevice");
      return;
    }

    // An already secured link is reported as AKE_SUCCESS at once. This path calls the listener
    // directly, so it must not be null here.
    if (accessPoint.getConnectionState() == ConnectionState.SECURELY_CONNECTED) {
      FileLogger.d(TAG, ">>> Sending bluetoothAuthenticationListener.onSuccess callback result.");
      bluetoothAuthenticationListener.onSuccess(BluetoothAuthenticationListener.BleAuthenticationState.AKE_SUCCESS);
      return;
    }


    // Both actions are created up front and captured by the anonymous listener, because which one
    // runs is known only when the certificate reply arrives.
    final BaseAction unlockedDeviceAction = getUnlockedDeviceAction(accessPoint, bleMessageSender,
            bluetoothAuthenticationListener, secureCommunicationType, operationalCertificateStore, claimingCertificateStore);

    final BaseAction lockedDeviceAction = getLockedDeviceAction(accessPoint, bleMessageSender,
            bluetoothAuthenticationListener, operationalCertificateStore);


    BluetoothAuthenticationListener certificateListener = new BluetoothAuthenticationListener() {

      @Override
      public void onProgress(BluetoothAuthenticationListener.BleAuthenticationState authenticationState) {
        bluetoothAuthenticationListener.onProgress(authenticationState);
      }

      @Override
      public void onSuccess(BluetoothAuthenticationListener.BleAuthenticationState authenticationState) {
        FileLogger.d(TAG, ">>> getCertificateListener :: onSuccess called with ble authentication state: "+authenticationState);
        if(authenticationState == BluetoothAuthenticationListener.BleAuthenticationState.CLAIMING_AKE_REQUIRED) {
          unlockedDeviceAction.execute();
        } else if(authenticationState == BluetoothAuthenticationListener.BleAuthenticationState.OPERATIONAL_AKE_REQUIRED) {
          lockedDeviceAction.execute();
        } else {
          // Any other success state, such as AKE_SUCCESS, counts as a failure and disconnects with
          // AUTHENTICATION_FAILED.
          FileLogger.d(TAG, ">>> Calling akeMessageUtility.disconnectAndSendError() with BLEAuthenticationError.UNKNOWN_ERROR(-999)");
          akeMessageUtility.disconnectAndSendError(accessPoint, bleMessageSender, BLEAuthenticationError.AUTHENTICATION_FAILED, bluetoothAuthenticationListener);
        }
      }

      @Override
      public void onError(BLEAuthenticationError error) {
        FileLogger.d(TAG, ">>> getCertificateListener :: onError called with error code: "+error.getErrorCode());
        bluetoothAuthenticationListener.onError(error);
      }
    };

    // getCertificate starts the exchange; everything after it happens in certificateListener's
    // callbacks.
    BleCertificateService bleCertificateService = new BleCertificateService(accessPoint, bleMessageSender, certificateListener);
    FileLogger.d(TAG, ">>> Calling bleCertificateService.getCertificate()");
    bleCertificateService.getCertificate();
  }


  /**
   * Maps the type to the first action. NO_SECURE gives an EmptyAction and SECURE a lone
   * ClaimingAkeAction. SECURE_AND_LOCK gives a ClaimingAkeAction whose fourth constructor argument
   * is a ProvisioningCertificateAction, where every other action here gets null. A null type
   * throws NullPointerException at the switch.
   */
  private BaseAction getUnlockedDeviceAction(AccessPoint accessPoint,
                                             BleMessageSender bleMessageSender, BluetoothAuthenticationListener bluetoothAuthenticationListener,
                                             SecureCommunicationType secureCommunicationType, OperationalCertificateStore operationalCertificateStore,
                                             ClaimingCertificateStore claimingCertificateStore) {
    BaseAction nextAction;
    BaseAction emptyAction = new EmptyAction(accessPoint, bleMessageSender, bluetoothAuthenticationListener, null); //default action

    switch (secureCommunicationType) {
      case NO_SECURE:
        nextAction = emptyAction;
        break;

      case SECURE:
        nextAction = new ClaimingAkeAction(accessPoint, bleMessageSender, bluetoothAuthenticationListener, null, claimingCertificateStore);
        break;
      case SECURE_AND_LOCK:
        BaseAction provisioningAction = new ProvisioningCertificateAction(accessPoint, bleMessageSender, bluetoothAuthenticationListener,
                null, operationalCertificateStore);

        nextAction = new ClaimingAkeAction(accessPoint, bleMessageSender, bluetoothAuthenticationListener, provisioningAction, claimingCertificateStore);
        break;
      default:
        nextAction = emptyAction; //default action
    }
    return nextAction;
  }

  /**
   * Nothing is passed in the fourth constructor argument, so no provisioning step is attached on
   * this path.
   */
  private BaseAction getLockedDeviceAction(AccessPoint accessPoint,
                                           BleMessageSender bleMessageSender, BluetoothAuthenticationListener bluetoothAuthenticationListener,
                                           OperationalCertificateStore operationalCertificateStore) {
    return new OperationalAkeAction(accessPoint, bleMessageSender, bluetoothAuthenticationListener, null, operationalCertificateStore);
  }


}
