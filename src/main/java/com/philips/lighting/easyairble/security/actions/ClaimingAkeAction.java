/*
 * Chain step that runs the claiming key exchange with the device. It uses the app's claiming key
 * and certificate and the device manufacturer's root certificate, all taken from the claiming
 * store.
 */
package com.philips.lighting.easyairble.security.actions;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.model.ClaimingCertificateStore;
import com.philips.lighting.easyairble.security.services.AkeAuthenticationService;

public class ClaimingAkeAction extends BaseAction {

    /**
     * Read on each execute call, so the values held by the store at that moment are used.
     */
    private final ClaimingCertificateStore claimingCertificateStore;
    private static final String TAG = ClaimingAkeAction.class.getSimpleName();


    public ClaimingAkeAction(AccessPoint accessPoint, BleMessageSender bleMessageSender,
                             BluetoothAuthenticationListener bluetoothAuthenticationListener,
                             BaseAction nextAction,
                             ClaimingCertificateStore claimingCertificateStore) {
        super(accessPoint, bleMessageSender, bluetoothAuthenticationListener, nextAction);
        this.claimingCertificateStore = claimingCertificateStore;
    }

    @Override
    public void execute() {
        FileLogger.d(TAG, "BLE security: Claiming Ake Session >> " + accessPoint);
        // A new service is built on every call, with the claiming type and the intermediate
        // certificate included. It reports to intermediateListener, so on success the next action
        // in the chain starts if there is one, and on failure the error reaches the outer
        // listener.
        new AkeAuthenticationService(
                AkeAuthenticationService.AKE_TYPE_CLAIMING,
                accessPoint,
                bleMessageSender,
                intermediateListener,
                claimingCertificateStore.getAppClaimingPrivateKey(),
                claimingCertificateStore.getAppClaimingCertificate(),
                claimingCertificateStore.getDeviceManufacturerRootCertificate(),
                AkeAuthenticationService.INCLUDE_INTERMEDIATE_CERTIFICATE)
                .startAke();
    }
}
