package com.philips.lighting.easyairble.security.model

/**
 * All three values start empty until the caller assigns them.
 */
class ClaimingCertificateStore {
    /**
     * Application Claiming Certificate.
     */
    var appClaimingCertificate = ""
    /**
     * Application Claiming Private Key.
     */
    var appClaimingPrivateKey = ""
    /**
     * Device Root Certificate
     */
    var deviceManufacturerRootCertificate = ""
}
