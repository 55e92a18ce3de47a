/*
 * Pairs an issuer certificate with the private key that signs for it.
 */
package com.philips.lighting.easyairble.security.signing

import java.security.PrivateKey
import java.security.cert.X509Certificate

class SigningInfo(
    val certificate: X509Certificate,
    val privateKey: PrivateKey
)
