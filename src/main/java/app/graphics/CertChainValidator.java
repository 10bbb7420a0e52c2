/*
 * Builds a set of PKIX trust anchors from the platform's default trusted issuers plus every
 * certificate in a named key store, and checks X.509 chains against them. The anchors live in
 * anchorsByIssuer, keyed by each anchor certificate's subject name, so a lookup by a certificate's
 * issuer name yields its candidate signers. validateChain first calls orderChain, which links the
 * chain leaf upward and cuts it at the first trusted certificate. It then walks further issuers
 * through the anchors and finally runs the PKIX validator. The constructor fills the map and both
 * factory fields, so it must finish before any validation.
 */
package app.graphics;

import com.e1c.mobile.CryptoStore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class CertChainValidator {
    public CertificateFactory certFactory;
    public CertPathValidator pathValidator;
    /**
     * Keyed by the anchor certificate's subject, or by the CA name for anchors without a
     * certificate; several anchors may share a subject, so each key holds a list in insertion
     * order.
     */
    public final Map<X500Principal, List<TrustAnchor>> anchorsByIssuer=new
      HashMap<X500Principal, List<TrustAnchor>>();

    public CertChainValidator(String storeName){
        try{
            // On failure the exception is printed and construction carries on, leaving the field
            // null.
            certFactory=CertificateFactory.getInstance("X509");
            pathValidator=CertPathValidator.getInstance("PKIX");
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (CertificateException e){
            e.printStackTrace();
        }
        // Take the system trusted issuers as anchors.
        try{
            TrustManagerFactory trustManagerFactory=TrustManagerFactory.getInstance(
              TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore)null);
            TrustManager[] trustManagers=trustManagerFactory.getTrustManagers();
            X509TrustManager trustManager=(X509TrustManager)trustManagers[0];
            for (X509Certificate cert : trustManager.getAcceptedIssuers()){
                addAnchor(anchorsByIssuer, new TrustAnchor(cert, null));
            }
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (KeyStoreException e){
            e.printStackTrace();
        }
        // Store certificates are added after the system ones, so under a shared subject they come
        // later in the list and findIssuerAnchor tries them second.
        loadTrustedCerts(CryptoStore.loadKeyStore(storeName));
    }
    /**
     * Returns the first anchor, in list order, whose subject equals the certificate's issuer and
     * whose public key verifies the certificate's signature; any exception from verify skips to
     * the next candidate, and null means none verified.
     */
    public static TrustAnchor findIssuerAnchor(
      Map<X500Principal, List<TrustAnchor>> anchorsByIssuer, X509Certificate cert
    ){
        // Look for anchors with a matching issuer name.
        List<TrustAnchor> list=anchorsByIssuer.get(cert.getIssuerX500Principal());
        if (list!=null){
            for (TrustAnchor anchor : list){
                X509Certificate anchorCert;
                PublicKey issuerPublicKey;
                try{
                    anchorCert=anchor.getTrustedCert();
                    issuerPublicKey=(anchorCert!=null)?anchorCert.getPublicKey():anchor.getCAPublicKey();
                    cert.verify(issuerPublicKey);
                    return anchor;
                }catch (Exception e){ /* Ignore and continue */ }
            }
        }
        return null;
    }
    /**
     * Files the anchor under its subject, creating a one-slot list on first use; nothing checks
     * for duplicates, so the same certificate added twice is stored twice.
     */
    public static void addAnchor(Map<X500Principal, List<TrustAnchor>> anchorsByIssuer, TrustAnchor anchor){
        X509Certificate anchorCert=anchor.getTrustedCert();
        X500Principal subject=(anchorCert!=null)?anchorCert.getSubjectX500Principal():anchor.getCA();
        List<TrustAnchor> list=anchorsByIssuer.get(subject);
        if (list==null){
            list=new ArrayList<TrustAnchor>(1);
            anchorsByIssuer.put(subject, list);
        }
        list.add(anchor);
    }

    /**
     * Finds an anchor whose subject and public key match the certificate.
     */
    public static TrustAnchor findMatchingAnchor(
      Map<X500Principal, List<TrustAnchor>> anchorsByIssuer, X509Certificate cert
    ){
        // Unlike findIssuerAnchor, this finds the certificate itself among the anchors: lookup is
        // by its own subject and the match is key equality, with no signature check.
        List<TrustAnchor> list=anchorsByIssuer.get(cert.getSubjectX500Principal());
        if (list!=null){
            PublicKey key=cert.getPublicKey();
            for (TrustAnchor anchor : list){
                try{
                    X509Certificate anchorCert=anchor.getTrustedCert();
                    PublicKey anchorPublicKey=(anchorCert!=null)?
                      anchorCert.getPublicKey():anchor.getCAPublicKey();
                    if (anchorPublicKey.equals(key)) return anchor;
                }catch (Exception e){ /* Ignore and continue */ }
            }
        }
        return null;
    }
    /**
     * Returns 0 for an empty chain, for a chain whose first certificate is already trusted, or
     * when PKIX passes; 1 when a non-strict walk reaches a self-signed anchor or the path cannot
     * be built; 2 with no anchor or on failure with revocation off; 3 on failure with revocation
     * on.
     */
    public int validateChain(
      X509Certificate[] chain, boolean ignoreLifetime, boolean checkRevocation, boolean strictChain
    ){
        if (chain.length==0) return 0;
        Set<TrustAnchor> anchors=new HashSet<TrustAnchor>();
        X509Certificate[] orderedChain=orderChain(chain, anchors);
        // The ordered chain followed by the found anchors.
        List<X509Certificate> certChain=new ArrayList<X509Certificate>();
        certChain.addAll(Arrays.asList(orderedChain));
        for (TrustAnchor anchor : anchors){
            certChain.add(anchor.getTrustedCert());
        }
        // Start from the last certificate.
        X509Certificate ca=certChain.get(certChain.size()-1);

        // Validation time in epoch milliseconds, starting at 0 and used only when ignoreLifetime
        // is set.
        long now=0;
        while (true){
            if (ignoreLifetime){
                // Move the validation date into the lifetime of every certificate seen.
                Date notBefore=ca.getNotBefore();
                Date notAfter=ca.getNotAfter();
                // Example: from now=0, a certificate valid 1000 to 5000 moves now to 1001; a next
                // issuer valid 500 to 900 pulls it back to 899, so when windows do not overlap the
                // last visited certificate wins.
                if (notBefore.getTime()>now){
                    now=notBefore.getTime()+1;
                }
                if (notAfter.getTime()<now){
                    now=notAfter.getTime()-1;
                }
            }
            // Look for a trusted issuer of the current certificate.
            TrustAnchor anchor=findIssuerAnchor(anchorsByIssuer, ca);
            if (anchor==null){
                break;
            }
            // Append the issuer to the chain and go on with it.
            final X509Certificate anchorCert=anchor.getTrustedCert();
            // Compared by reference, so the walk stops only when the found anchor's certificate is
            // the very object already at the chain's end, as with a self-signed anchor; any other
            // issuer is appended and looked up next.
            if (anchorCert!=ca){
                certChain.add(anchorCert);
                ca=anchorCert;
                continue;
            }
            // Self-signed certificate reached.
            if (!strictChain) return 1;
            break;
        }
        // First checks that certificate chain is correct
        CertPath path;
        try{
            // Only the ordered, truncated chain goes into the path; the anchor and the issuers
            // appended by the walk do not.
            path=certFactory.generateCertPath(Arrays.asList(orderedChain));
        }catch (CertificateException e){
            return 1;
        }
        // Happens when the first certificate itself matched an anchor and orderChain cut it away.
        if (orderedChain.length==0) return 0;       // Nothing to check really
        if (anchors.isEmpty()){
            return 2;
        }
        PKIXParameters params;
        try{
            params=new PKIXParameters(anchors);
            // With ignoreLifetime, validates at the derived time rather than the current clock, so
            // expiry alone does not fail the chain.
            if (ignoreLifetime) params.setDate(new Date(now));
            params.setRevocationEnabled(checkRevocation);
            pathValidator.validate(path, params);
        }catch (Exception e){
            // Validation failed.
            return (checkRevocation?3:2);
        }
        return 0;
    }
    /**
     * Adds each certificate entry of the store as an anchor, skipping aliases whose getCertificate
     * returns null; returns false if the store throws, keeping anchors added before the failure.
     */
    public final boolean loadTrustedCerts(KeyStore ks){
        try{
            Enumeration<String> aliases=ks.aliases();
            while (aliases.hasMoreElements()){
                X509Certificate cert=(X509Certificate)ks.getCertificate(aliases.nextElement());
                if (cert!=null){
                    addAnchor(anchorsByIssuer, new TrustAnchor(cert, null));
                }
            }
            return true;
        }catch (KeyStoreException e){
            return false;
        }
    }
    /**
     * Reorders a copy of the chain so each certificate is followed by the one whose subject equals
     * its issuer, stopping at the first certificate with no such successor. Then the first
     * certificate in that linked part that is itself an anchor goes into outAnchors and is dropped
     * with everything after it; if none matches, the issuer anchor of the last kept certificate is
     * added when one exists.
     */
    public final X509Certificate[] orderChain(final X509Certificate []chain, Set<TrustAnchor> outAnchors){
        // First, order the certificate chain.
        int tailIndex;
        boolean chainIsComplete;
        X509Certificate []orderedChain=chain;
        outer:
        for (tailIndex=0;tailIndex<orderedChain.length;tailIndex++){
            int k=tailIndex+1;
            chainIsComplete=false;
            inner:
            while (k<orderedChain.length){
                // Example: for input [leaf, root, intermediate], the leaf finds the intermediate
                // at k=2, so positions 1 and 2 swap to [leaf, intermediate, root]; the
                // intermediate finds the root already at k=2, and the root finds nothing, ending
                // with tailIndex=2.
                if (orderedChain[tailIndex].getIssuerDN().
                  equals(orderedChain[k].getSubjectDN())){
                    if (k!=tailIndex+1){
                        // Cloned once, at the first swap, so the caller's array keeps its order.
                        if (orderedChain==chain){
                            // Clone the chain to order it. Note that
                            // the original chain will not be affected.
                            orderedChain=chain.clone();
                        }
                        // Found the next certificate in the chain. Put
                        // in the right place.
                        X509Certificate cert=orderedChain[k];
                        orderedChain[k]=orderedChain[tailIndex+1];
                        orderedChain[tailIndex+1]=cert;
                    }
                    chainIsComplete=true;
                    break inner;
                }
                ++k;
            }
            // tailIndex stays at the last linked certificate, so positions 0 to tailIndex form a
            // chain from the first certificate upward.
            if (!chainIsComplete){
                break outer;
            }
        }
        // Now try to find a trust anchor within the ordered part.
        int anchorIndex;
        // anchorIndex ends at the first position whose certificate is an anchor, or at
        // tailIndex+1; the chain is then cut to the certificates before it. Continuing the
        // example, a trusted root at index 2 leaves [leaf, intermediate], while no match with all
        // three linked keeps the array whole.
        finalTail:
        for (anchorIndex=0;anchorIndex<=tailIndex;anchorIndex++){
            TrustAnchor trustedAnchor=findMatchingAnchor(this.anchorsByIssuer, orderedChain[anchorIndex]);
            if (trustedAnchor!=null){
                outAnchors.add(trustedAnchor);
                break finalTail;
            }
        }
        // Truncate the chain before the trusted anchor, or after the ordered part.
        if (anchorIndex!=orderedChain.length){
            // truncate
            orderedChain=Arrays.copyOf(orderedChain, anchorIndex);
        }
        // Try to add an anchor to the trusted anchor set.
        if (outAnchors.isEmpty()){
            // Runs only when nothing matched, so anchorIndex is tailIndex+1 and this index is the
            // last linked certificate, whose signer is looked up.
            TrustAnchor trustedAnchor=findIssuerAnchor(this.anchorsByIssuer, orderedChain[anchorIndex-1]);
            if (trustedAnchor!=null){
                outAnchors.add(trustedAnchor);
            }
        }
        return orderedChain;
    }
}
