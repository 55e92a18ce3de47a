/*
 * Re-signs a light's certificate with the site's key as a device certificate: O comes from the
 * site certificate, OU is fixed to device and the serial is random.
 */
package com.philips.lighting.easyairble.security.signing

import java.math.BigInteger
import java.security.cert.X509Certificate

object CertificateFactories {

    fun device(
        security: SecurityOperations,
        lightCertificate: X509Certificate,
        siteSigningInfo: SigningInfo
    ): X509Certificate {
        // Throws IllegalArgumentException when the light certificate has no CN.
        val commonName = requireNotNull(lightCertificate.subjectValue("CN"))
        return security.resign(
            lightCertificate,
            siteSigningInfo,
            commonName = commonName,
            organization = siteSigningInfo.certificate.subjectValue("O"),
            organizationUnit = "device",
            serialNumber = BigInteger.valueOf(Generator.deviceId().toLong())
        )
    }
}
