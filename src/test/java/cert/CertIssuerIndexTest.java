/*
 * Tests CertIssuerIndex, which is built from candidate CA certificates. findIssuer must return the
 * candidate whose subject matches the certificate's issuer name and whose public key verifies its
 * signature, or null when none does. Indexes built from the same certificates must compare equal,
 * even when duplicates are given. Certificates are assembled by hand from Bouncy Castle ASN.1
 * types and signed with JCA EC keys, so the named issuer and the actual signer can be chosen
 * independently.
 */
package cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;

public class CertIssuerIndexTest {

    /** A v1 certificate for key signed by signer, built from Bouncy Castle's ASN.1 types. */
    static X509Certificate certificate(String subject, String issuer, PublicKey key, PrivateKey signer) throws Exception {
        // The same algorithm identifier goes into the to-be-signed part and the outer sequence, as
        // X.509 requires those two to match.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V1TBSCertificateGenerator generator = new V1TBSCertificateGenerator();
        // The serial comes from nanoTime, so certificates that are otherwise identical still
        // almost surely differ.
        generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        generator.setSignature(algorithm);
        generator.setIssuer(new X500Name(issuer));
        generator.setSubject(new X500Name(subject));
        // Validity runs from the epoch to 4,000,000,000,000 ms, so the certificates are valid
        // whenever the test runs.
        generator.setStartDate(new Time(new Date(0)));
        generator.setEndDate(new Time(new Date(4_000_000_000_000L)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer);
        signature.update(tbs.getEncoded());
        // A certificate is the sequence of the to-be-signed part, the algorithm, and the signature
        // bits; parsing the DER through the JCA factory yields a standard X509Certificate.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, algorithm, new DERBitString(signature.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys match the SHA256withECDSA signature used above.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    @Test
    public void findIssuerPicksTheCaWhoseKeyVerifiesOrGivesNull() throws Exception {
        KeyPair firstKeys = keys();
        KeyPair secondKeys = keys();
        // Two CAs with one subject; only the second signed the leaf.
        X509Certificate first = certificate("CN=Shared CA", "CN=Shared CA", firstKeys.getPublic(), firstKeys.getPrivate());
        X509Certificate second = certificate("CN=Shared CA", "CN=Shared CA", secondKeys.getPublic(), secondKeys.getPrivate());
        // The leaf carries the first public key but is signed with the second private key, so only
        // the second CA verifies it; the shared subject name alone is not enough.
        X509Certificate leaf = certificate("CN=Leaf", "CN=Shared CA", firstKeys.getPublic(), secondKeys.getPrivate());
        X509Certificate stranger = certificate("CN=Leaf", "CN=Unknown CA", firstKeys.getPublic(), secondKeys.getPrivate());

        assertSame(second, new CertIssuerIndex(first, second).findIssuer(leaf));
        // With only the first CA, the name matches but the signature check fails, so the result is
        // null.
        assertNull(new CertIssuerIndex(first).findIssuer(leaf));
        // The stranger's issuer name matches neither CA, even though the second CA's key would
        // verify its signature.
        assertNull(new CertIssuerIndex(first, second).findIssuer(stranger));
    }

    @Test
    public void equalCertificatesCollapseSoIndexesCompareByContent() throws Exception {
        KeyPair caKeys = keys();
        X509Certificate ca = certificate("CN=CA", "CN=CA", caKeys.getPublic(), caKeys.getPrivate());
        X509Certificate other = certificate("CN=Other", "CN=Other", caKeys.getPublic(), caKeys.getPrivate());
        // Passing the same certificate twice keeps it once, so both equals and hashCode match an
        // index built from that one certificate.
        CertIssuerIndex index = new CertIssuerIndex(ca, ca);
        assertEquals(new CertIssuerIndex(ca), index);
        assertEquals(new CertIssuerIndex(ca).hashCode(), index.hashCode());
        // The other certificate shares the CA's key but has a different subject, and its presence
        // makes the indexes differ.
        assertNotEquals(new CertIssuerIndex(ca, other), index);
    }
}
