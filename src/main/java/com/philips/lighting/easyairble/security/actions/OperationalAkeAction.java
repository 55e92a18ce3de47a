/*
 * Chain step that runs the operational key exchange with the device. It uses the user's
 * operational key and certificate and the site root certificate, all taken from the operational
 * store.
 */
package com.philips.lighting.easyairble.security.actions;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore;
import com.philips.lighting.easyairble.security.services.AkeAuthenticationService;

public class OperationalAkeAction extends BaseAction {

    /**
     * Read anew on each execute call.
     */
    private final OperationalCertificateStore operationalCertificateStore;
    private static final String TAG = OperationalAkeAction.class.getSimpleName();


    public OperationalAkeAction(AccessPoint accessPoint, BleMessageSender bleMessageSender,
                                BluetoothAuthenticationListener bluetoothAuthenticationListener,
                                BaseAction nextAction,
                                OperationalCertificateStore operationalCertificateStore) {
        super(accessPoint, bleMessageSender, bluetoothAuthenticationListener, nextAction);
        this.operationalCertificateStore = operationalCertificateStore;
    }

    @Override
    public void execute() {
        FileLogger.d(TAG, "BLE security: Operational Ake Session >> " + accessPoint);
        // A new service is built on each call, with the operational type and the intermediate
        // certificate excluded, unlike the claiming step. Results go to intermediateListener, so
        // success moves to the next action or reports final success, and an error ends the chain.
        new AkeAuthenticationService(
                AkeAuthenticationService.AKE_TYPE_OPERATIONAL,
                accessPoint,
                bleMessageSender,
                intermediateListener,
                operationalCertificateStore.getUserOperationalPrivateKey(),
                operationalCertificateStore.getUserOperationalCertificate(),
                operationalCertificateStore.getSiteRootCertificate(),
                AkeAuthenticationService.EXCLUDE_INTERMEDIATE_CERTIFICATE)
                .startAke();
    }

}
