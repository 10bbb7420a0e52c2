/*
 * Validates certificate chains against up to two trust managers: systemTrust, built on the
 * platform's default trust anchors, and customTrust, built on a store of extra certificates. A
 * check asks systemTrust first and falls back to customTrust when systemTrust rejects the chain,
 * so acceptance by either one is enough. getAcceptedIssuers joins both issuer lists.
 */
package app.graphics;

import com.e1c.mobile.CryptoStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager
{
    /**
     * Trust manager over the store assembled in the constructor; it is built only when
     * androidTrust is set.
     */
    public X509TrustManager customTrust;
    /**
     * Platform default trust manager; it is set only when androidTrust is true and no trustData
     * was given.
     */
    public X509TrustManager systemTrust;
    /**
     * Copied from androidTrust; it decides whether customTrust is built.
     */
    public final boolean checkServer;

    public CompositeTrustManager(byte[][] trustData, boolean androidTrust, KeyStore trustStore)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        this.checkServer = androidTrust;
        // Without the platform flag and without a store to fill, both trust managers stay null.
        if (!androidTrust && trustStore == null)
        {
            return;
        }

        KeyStore trust;
        // The given certificates are parsed into a fresh store under the names "a0", "a1" and so
        // on. When trustStore was passed, the same entries are also written into it under those
        // names.
        if (trustData != null)
        {
            trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty in-memory store; setCertificateEntry throws on
            // a store that was never loaded.
            trust.load(null, null);
            for (int i = 0; i < trustData.length; i++)
            {
                X509Certificate certificate = CryptoStore.parseCertificate(trustData[i], trust.getProvider());
                trust.setCertificateEntry("a" + i, certificate);
                if (trustStore != null)
                {
                    trustStore.setCertificateEntry("a" + i, certificate);
                }
            }
        }
        else
        {
            if (androidTrust)
            {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust anchors.
                tmf.init((KeyStore)null);
                for (TrustManager tm : tmf.getTrustManagers())
                {
                    if (tm instanceof X509TrustManager)
                    {
                        systemTrust = (X509TrustManager)tm;
                        break;
                    }
                }
            }
            trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            // Without trustData, the custom store is filled from trustStore through
            // CryptoStore.copyCertificates.
            CryptoStore.copyCertificates(trust, trustStore);
        }

        if (checkServer)
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            for (TrustManager tm : tmf.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    customTrust = (X509TrustManager)tm;
                    break;
                }
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // A rejection by systemTrust is swallowed, so customTrust has the final say and its
        // exception is the one that reaches the caller.
        if (systemTrust != null)
        {
            try
            {
                systemTrust.checkClientTrusted(chain, authType);
                return;
            }
            catch (CertificateException e)
            {
            }
        }
        if (customTrust != null)
        {
            customTrust.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (checkServer)
        {
            if (systemTrust != null)
            {
                try
                {
                    systemTrust.checkServerTrusted(chain, authType);
                    return;
                }
                catch (CertificateException e)
                {
                }
            }
            customTrust.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // When systemTrust exists, customTrust was also built under the same flag. The system
        // issuers come first in the combined array.
        if (systemTrust != null)
        {
            X509Certificate[] systemIssuers = systemTrust.getAcceptedIssuers();
            X509Certificate[] customIssuers = customTrust.getAcceptedIssuers();
            X509Certificate[] accepted = new X509Certificate[systemIssuers.length + customIssuers.length];
            System.arraycopy(systemIssuers, 0, accepted, 0, systemIssuers.length);
            System.arraycopy(customIssuers, 0, accepted, systemIssuers.length, customIssuers.length);
            return accepted;
        }

        return customTrust != null ? customTrust.getAcceptedIssuers() : null;
    }
}
