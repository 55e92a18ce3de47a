/*
 * Chain step that re-signs the device's own certificate with the site root and provisions the
 * result to the device. It parses the site root certificate and private key from the operational
 * store and builds a signed copy of the device certificate. It then turns that copy into a string
 * and hands it to BleProvisioningService, whose outcome goes to intermediateListener so the chain
 * continues or stops.
 */
package com.philips.lighting.easyairble.security.actions;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore;
import com.philips.lighting.easyairble.security.services.BleProvisioningService;
import com.philips.lighting.easyairble.security.signing.CertificateFactories;
import com.philips.lighting.easyairble.security.signing.SecurityOperations;
import com.philips.lighting.easyairble.security.signing.SigningInfo;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;

public class ProvisioningCertificateAction extends BaseAction {

    private final OperationalCertificateStore operationalCertificateStore;
    private static final String TAG = ProvisioningCertificateAction.class.getSimpleName();


    public ProvisioningCertificateAction(AccessPoint accessPoint, BleMessageSender bleMessageSender,
                                         BluetoothAuthenticationListener bluetoothAuthenticationListener,
                                         BaseAction nextAction,
                                         OperationalCertificateStore operationalCertificateStore) {
        super(accessPoint, bleMessageSender, bluetoothAuthenticationListener, nextAction);
        this.operationalCertificateStore = operationalCertificateStore;
    }

    @Override
    public void execute() {
        FileLogger.d(TAG, "BLE security: Start provisioning certificate: " + accessPoint);
        FileLogger.d(TAG, accessPoint + ": SiteRootCertificate \n: " + operationalCertificateStore.getSiteRootCertificate());
        AkeMessageUtility akeMessageUtility = new AkeMessageUtility();
        // This is the certificate held by the access point; it is logged in its original form so
        // it can be compared with the re-signed copy below.
        X509Certificate lightCertificate = accessPoint.getDeviceCertificate();
        FileLogger.d(TAG, accessPoint + ": lightCertificate (Original): \n" + akeMessageUtility.convertDerEncodedFormToString(akeMessageUtility.getCertInDerFormat(lightCertificate)));
        SecurityOperations securityOperations = new SecurityOperations();
        // The store keeps the site root certificate as text, so it is parsed from its UTF-8 bytes
        // into an X509Certificate.
        X509Certificate siteRootCertificate = akeMessageUtility.getCertificateFromFileContent(operationalCertificateStore.getSiteRootCertificate().getBytes(StandardCharsets.UTF_8));
        ECPrivateKey siteRootPrivateKey =  akeMessageUtility.getPrivateKey(operationalCertificateStore.getSiteRootPrivateKey());
        // Pairs the site root certificate with its private key as the issuer used for signing.
        SigningInfo siteRootSigningInfo = new SigningInfo(siteRootCertificate, siteRootPrivateKey);
        // Produces a copy of the device certificate signed with the site root signing info.
        X509Certificate resignedCertCopy =  CertificateFactories.INSTANCE.device(securityOperations, lightCertificate, siteRootSigningInfo);
        // The copy is DER-encoded, then converted to the string form that doProvisioning takes and
        // that is also logged.
        String resignedCertificate =  akeMessageUtility.convertDerEncodedFormToString(akeMessageUtility.getCertInDerFormat(resignedCertCopy));
        FileLogger.d(TAG, accessPoint + ": lightCertificate (Resigned): \n" + resignedCertificate);
        // A new service is created per call; it reports to intermediateListener rather than to the
        // outer listener.
        BleProvisioningService bleProvisioningService = new BleProvisioningService(accessPoint, bleMessageSender, operationalCertificateStore, intermediateListener);
        bleProvisioningService.doProvisioning(resignedCertificate);
    }
}
