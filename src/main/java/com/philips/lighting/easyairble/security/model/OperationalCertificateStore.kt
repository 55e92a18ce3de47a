/*
 * Holds the site root and user operational certificates with their private keys as nullable
 * strings, each starting empty and set through a plain assigning setter.
 */
package com.philips.lighting.easyairble.security.model

class OperationalCertificateStore {
    /**
     * Site Certificate.
     */
    var siteRootCertificate: String? = ""
        set(value) {
            field = value
        }
    /**
     * Site Private Key.
     */
    var siteRootPrivateKey: String? = ""
        set(value) {
            field = value
        }
    /**
     * User Certificate
     */
    var userOperationalCertificate: String? = ""
        set(value) {
            field = value
        }
    /**
     * User Private Key
     */
    var userOperationalPrivateKey: String? = ""
        set(value) {
            field = value
        }

    /**
     * The returned text contains all four fields, the two private keys included.
     */
    override fun toString(): String {
        return "OperationalCertificateStore:\n siteRootCertificate: $siteRootCertificate\n siteRootPrivateKey: $siteRootPrivateKey\n userOperationalCertificate: $userOperationalCertificate\n userOperationalPrivateKey: $userOperationalPrivateKey"
    }
}
