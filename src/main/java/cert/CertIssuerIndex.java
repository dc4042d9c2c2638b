/*
 * Indexes CA certificates by subject name so that a certificate's issuer can be found among them.
 * The constructor groups the given CAs under their subject principal, keeping the order they were
 * given in. findIssuer narrows the search to the group matching the certificate's issuer name,
 * then checks the signature against each candidate's key. Two indexes are equal when their maps
 * are equal.
 */
package cert;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import util.Checks;

public final class CertIssuerIndex implements CertIssuerFinder {
    public final LinkedHashMap issuersByPrincipal;

    public CertIssuerIndex(X509Certificate... caCerts) {
        LinkedHashMap index = new LinkedHashMap();
        for (X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            // Several CAs can share a subject, for example after a key rollover, so each name maps
            // to a set; the set drops exact duplicates.
            Set issuers = (Set) index.get(subjectX500Principal);
            if (issuers == null) {
                issuers = new LinkedHashSet();
                index.put(subjectX500Principal, issuers);
            }
            issuers.add(caCert);
        }
        this.issuersByPrincipal = index;
    }

    @Override
    public X509Certificate findIssuer(X509Certificate cert) {
        boolean verified;
        Set set = (Set) this.issuersByPrincipal.get(cert.getIssuerX500Principal());
        Object firstOrNull = null;
        if (set == null) {
            return null;
        }
        Iterator it = set.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            try {
                // Any verification failure only rules out this candidate, so a mismatched key
                // moves on to the next one.
                cert.verify(((X509Certificate) next).getPublicKey());
                verified = true;
            } catch (Exception e) {
                verified = false;
            }
            if (verified) {
                firstOrNull = next;
                break;
            }
        }
        return (X509Certificate) firstOrNull;
    }

    public boolean equals(Object obj) {
        return obj == this || ((obj instanceof CertIssuerIndex) && Checks.areEqual(((CertIssuerIndex) obj).issuersByPrincipal, this.issuersByPrincipal));
    }

    public int hashCode() {
        return this.issuersByPrincipal.hashCode();
    }
}
