/*
 * Builds the provisioning payload: opcode 0x07 followed by two certificate TLVs, both with type
 * 0x01. The first TLV holds the site root certificate from the store and the second holds the
 * device operational certificate passed in. Both certificates are converted from strings to DER
 * before wrapping. The utility instance comes from the DependencyInjectorUtils singleton, not from
 * a new object.
 */
package com.philips.lighting.easyairble.security.model;

import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.utils.AkeMessageUtility;
import com.philips.lighting.easyairble.security.utils.DependencyInjectorUtils;

public class ProvisioningCommand {
    private static final String TAG = "ProvisioningCommand";
    public final static byte OPCODE = 0x07;
    private final OperationalCertificateStore operationalCertificateStore;
    private static final byte tlvCertificate = 0x01;

    AkeMessageUtility akeMessageUtility;

    public ProvisioningCommand(OperationalCertificateStore operationalCertificateStore) {

        this.operationalCertificateStore = operationalCertificateStore;
        akeMessageUtility = DependencyInjectorUtils.INSTANCE.getAkeMessageUtility();
    }


    /**
     * The root TLV always comes before the endpoint TLV. Both the input certificate text and the
     * hex payload are written to the debug log.
     */
    public byte[] generateProvisioningPayload(String deviceOperationalCertificate) {

        FileLogger.d(TAG, "DeviceOperationalCertificate: " + '\n' + deviceOperationalCertificate);
        //convert X509 Certificate to DER format
        byte[] siteRootCertInDerFormat;
        siteRootCertInDerFormat = akeMessageUtility.convertStringToDerEncoded(operationalCertificateStore.getSiteRootCertificate());
        byte[] certificateRootTLV = akeMessageUtility.createTLV(tlvCertificate, siteRootCertInDerFormat);


        //convert X509 Certificate to DER format
        byte[] deviceOperationalCertInDEROFormat;
        deviceOperationalCertInDEROFormat = akeMessageUtility.convertStringToDerEncoded(deviceOperationalCertificate);
        byte[] certificateEndpointTLV = akeMessageUtility.createTLV(tlvCertificate, deviceOperationalCertInDEROFormat);
        byte[] provisioningCommandPayload;

        provisioningCommandPayload = akeMessageUtility.composeMessage(OPCODE, certificateRootTLV, certificateEndpointTLV);
        FileLogger.d(TAG, "ProvisioningCommandPayload: " + akeMessageUtility.bytesToHex(provisioningCommandPayload));
        return provisioningCommandPayload;
    }
}
