/*
 * Exposes certificate re-signing as an instance method that unpacks the issuer's certificate and
 * private key and passes them to resignWithAnotherIssuer.
 */
package com.philips.lighting.easyairble.security.signing

import java.math.BigInteger
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date

class SecurityOperations {
    /**
     * Each argument left null falls back to the matching value of the source certificate, so
     * callers pass only the parts they want to replace.
     */
    fun resign(
        certificate: X509Certificate,
        issuer: SigningInfo,
        publicKey: PublicKey? = null,
        commonName: String? = null,
        organization: String? = null,
        organizationUnit: String? = null,
        validFrom: Date? = null,
        validUntil: Date? = null,
        serialNumber: BigInteger? = null
    ): X509Certificate {
        return resignWithAnotherIssuer(
            certificate,
            issuer.certificate,
            issuer.privateKey,
            publicKey,
            commonName,
            organization,
            organizationUnit,
            validFrom,
            validUntil,
            serialNumber
        )
    }
}
