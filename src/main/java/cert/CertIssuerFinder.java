package cert;

import java.security.cert.X509Certificate;

/**
 * Finds the CA certificate that issued a certificate.
 */
public interface CertIssuerFinder {
    /**
     * Returns the CA whose subject is cert's issuer and whose key verifies cert's signature, or
     * null when there is none.
     */
    X509Certificate findIssuer(X509Certificate cert);
}
