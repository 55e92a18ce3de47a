/*
 * Parses X.509 certificates through the Bouncy Castle provider, reads subject fields from the DN
 * string and re-issues a certificate under another signer. resignWithAnotherIssuer merges the
 * override values with the source certificate's fields and builds an O/OU/CN subject. It then
 * fills an X509V3CertificateGenerator through fillCertificateGenerator, copies the extensions
 * except the key identifiers, and signs with SHA256withECDSA. The provider is created lazily on
 * first use.
 */
package com.philips.lighting.easyairble.security.signing

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SignatureException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Date

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.x509.X509Name
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.x509.X509V3CertificateGenerator

val BOUNCY_CASTLE_PROVIDER: Provider by lazy {
    // The system property is set before the provider is built, so it is already in place when the
    // provider initialises, and the lazy block runs only once.
    System.setProperty("org.bouncycastle.ec.disable_mqv", "true")
    BouncyCastleProvider()
}

internal fun byteArray2certificate(data: ByteArray): X509Certificate = inputStream2certificate(ByteArrayInputStream(data))

private fun inputStream2certificate(stream: InputStream): X509Certificate {
    val certificateFactory = CertificateFactory.getInstance(
        "X.509",
        BOUNCY_CASTLE_PROVIDER
    )
    // This reads one certificate from the stream, and malformed data raises a
    // CertificateException.
    return certificateFactory.generateCertificate(stream) as X509Certificate
}

public fun X509Certificate.subjectValue(field: String): String? = findSubjectValue(this, field)

public fun findSubjectValue(certificate: X509Certificate, field: String): String? {
    // The first comma-separated part whose key equals field wins; for example, "O=Site,CN=Lamp"
    // with field CN yields "Lamp". When no part matches, the result is null.
    val subjectNames = certificate.subjectDN.name ?: return null
    return subjectNames
        .split(",")
        .map { it.split("=") }
        .firstOrNull { item -> item.size > 1 && item[0] == field }
        ?.getOrNull(1)
}

private fun fillCertificateGenerator(
    domainName: X509Name,
    serialNumber: BigInteger,
    validFrom: Date,
    validUntil: Date,
    publicKey: PublicKey,
    issuer: X509Certificate?,
    criticalExtensions: List<Pair<String, ASN1Encodable>>,
    noncriticalExtensions: List<Pair<String, ASN1Encodable>>,
): X509V3CertificateGenerator = X509V3CertificateGenerator()
    .apply {
        setSerialNumber(serialNumber)
        setSubjectDN(domainName)
        setNotBefore(validFrom)
        setNotAfter(validUntil)
        setPublicKey(publicKey)
        // Signing uses ECDSA over SHA-256, so the private key later given to generate has to be an
        // EC key.
        setSignatureAlgorithm("SHA256withECDSA")
        if (issuer != null) {
            setIssuerDN(issuer.subjectX500Principal)
        } else {
            // Self-signed: the issuer is the subject itself
            setIssuerDN(domainName)
        }
        criticalExtensions.forEach { addExtension(it.first, true, it.second) }
        noncriticalExtensions.forEach { addExtension(it.first, false, it.second) }
    }

@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    SignatureException::class,
    CertificateEncodingException::class,
    CertificateParsingException::class
)
/**
 * The signer supplies only the issuer DN, while privateKey produces the signature; nothing here
 * checks that the two belong together.
 */
fun resignWithAnotherIssuer(
    certificate: X509Certificate,
    signer: X509Certificate,
    privateKey: PrivateKey,
    publicKey: PublicKey?,
    commonName: String?,
    organization: String?,
    organizationUnit: String?,
    validFrom: Date?,
    validUntil: Date?,
    serialNumber: BigInteger?
): X509Certificate {

    // Source fields
    val oldOrganization = certificate.subjectValue("O")
    val oldOrganizationUnit = certificate.subjectValue("OU")
    val oldCommonName = certificate.subjectValue("CN")

    // Fill new fields
    val organization = organization ?: oldOrganization
    // For example, a null organization with source O=Site keeps O=Site, and if the source has no O
    // either, the O part is left out of the new subject.
    val organizationUnit = organizationUnit ?: oldOrganizationUnit
    val commonName = commonName ?: oldCommonName

    // Compose subjectName in format: O=...,OU=...,CN=...
    val subjectName = listOf(
        organization?.let { "O=$it" },
        organizationUnit?.let { "OU=$it" },
        commonName?.let { "CN=$it" }
    ).filterNotNull().joinToString(",")

    // Only O, OU and CN reach the new subject, in that order, so any other attributes of the
    // source subject are not carried over.
    val domainName = X509Name(subjectName)

    // Compose the certificate generator
    val certgen = fillCertificateGenerator(
        domainName,
        serialNumber ?: certificate.serialNumber,
        validFrom ?: certificate.notBefore,
        validUntil ?: certificate.notAfter,
        publicKey ?: certificate.publicKey,
        signer,
        criticalExtensions = emptyList(),
        noncriticalExtensions = emptyList()
    )

    // Extensions are copied with their original criticality. The generator starts with none, so
    // nothing is added twice. A certificate without extensions has no OID sets. The key
    // identifiers are left out: they name the previous issuer's key and the original subject key.
    for (oid in certificate.criticalExtensionOIDs.orEmpty() - KEY_IDENTIFIERS) {
        certgen.copyAndAddExtension(oid, true, certificate)
    }

    for (oid in certificate.nonCriticalExtensionOIDs.orEmpty() - KEY_IDENTIFIERS) {
        // copyAndAddExtension reads the extension value stored under the same OID in the source
        // certificate and adds it to the generator.
        certgen.copyAndAddExtension(oid, false, certificate)
    }

    // Issue the certificate
    return certgen.generate(privateKey)
}

/** Authority key identifier and subject key identifier. */
private val KEY_IDENTIFIERS = setOf("2.5.29.35", "2.5.29.14")
