/*
 * Supplies client certificates for TLS handshakes from a key store that is either loaded from the
 * given bytes or cloned from CryptoStore, with its private-key entries cached by alias. A
 * client-alias query first narrows the cached entries by key algorithm and issuer in
 * filterAliases. It then passes the leaf certificates' encodings to the SslConfig callback in
 * selectAlias, and an empty-string answer sends the query on to delegate instead. Server-alias
 * queries, certificate chains and private keys are always answered by delegate, the platform key
 * manager that the default KeyManagerFactory builds over the same key store.
 */
package app.graphics;

import com.e1c.mobile.CryptoStore;
import com.e1c.mobile.HTTPConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class ClientKeyManager extends X509ExtendedKeyManager
{
    /**
     * Private-key entries by alias, filled once in the constructor. When no store was given, or no
     * entry could be read without a password, this stays empty and every client query falls
     * through to delegate.
     */
    public final Hashtable<String,KeyStore.PrivateKeyEntry> entries;
    /**
     * Gets the DER encodings of the candidate leaf certificates. Its return value is read as an
     * index into the aliases; -2 means defer to delegate, and any other out-of-range value means
     * no certificate.
     */
    public final HTTPConnectionImpl.SslConfig selector;
    public KeyStore keyStore;

    /**
     * First X509KeyManager made by the default KeyManagerFactory over keyStore. It stays null when
     * the constructor got neither bytes nor the device-store flag, and the overrides then return
     * null or the superclass result.
     */
    public X509KeyManager delegate;

    public ClientKeyManager(byte[] store, String storePassword, boolean storeAndroid, HTTPConnectionImpl.SslConfig source)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        this.selector = source;
        this.entries = new Hashtable<>();
        // With no bytes and no device-store flag, keyStore and delegate stay null and entries
        // stays empty.
        if (store != null || storeAndroid)
        {
            KeyStore keystore;
            if (store != null)
            {
                // The platform default store type is tried first. If loading fails for any reason,
                // the same bytes are reloaded as PKCS12, and a failure there propagates out of the
                // constructor.
                try
                {
                    keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keystore.load(new ByteArrayInputStream(store), storePassword != null ? storePassword.toCharArray() : null);
                }
                catch (Exception e)
                {
                    keystore = KeyStore.getInstance("PKCS12");
                    keystore.load(new ByteArrayInputStream(store), storePassword != null ? storePassword.toCharArray() : null);
                }
            }
            else
            {
                // Without bytes, the store is a clone from CryptoStore; the null checks below
                // handle a null result.
                keystore = CryptoStore.cloneKeyStore();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A missing password becomes an empty char array, but only when a store exists; with
            // no store the factory gets a null password.
            kmf.init(keystore, keystore != null ? (storePassword == null ? "" : storePassword).toCharArray() : null);
            // Only the first X509KeyManager the factory returns is kept.
            for (KeyManager km : kmf.getKeyManagers())
            {
                if (km instanceof X509KeyManager)
                {
                    delegate = (X509KeyManager)km;
                    break;
                }
            }

            if (keystore != null)
            {
                try
                {
                    // Aliases are read one by one, so an unreadable entry is skipped without
                    // losing the others. A failure while listing aliases leaves entries with
                    // whatever was read before it.
                    for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements(); )
                    {
                        String alias = aliases.nextElement();
                        try
                        {
                            if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
                            {
                                // getEntry gets no protection parameter, so entries that need a
                                // password throw and are skipped here; such keys are reachable
                                // only through delegate.
                                entries.put(alias, (KeyStore.PrivateKeyEntry)keystore.getEntry(alias, null));
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (KeyStoreException e)
                {
                }
            }
            this.keyStore = keystore;
        }
    }

    /**
     * Collects the encoding of each alias's first chain certificate and hands the list to
     * selector. Returns the chosen alias, "" when selector answers -2, and null otherwise,
     * including when no certificate could be encoded. Example: aliases {"a","b"} with choice 1
     * give "b", while choice -1 or 5 give null.
     */
    public final String selectAlias(String[] aliases)
    {
        ArrayList<byte[]> certs = new ArrayList<>();
        for (String alias : aliases)
        {
            Certificate[] chain = entries.get(alias).getCertificateChain();
            try
            {
                certs.add(chain[0].getEncoded());
            }
            catch (CertificateEncodingException e)
            {
            }
        }

        if (!certs.isEmpty())
        {
            int choice = selector.chooseClientCertificate(certs.toArray(new byte[certs.size()][]));
            if (choice >= 0 && choice < aliases.length)
            {
                return aliases[choice];
            }
            else if (choice == -2)
            {
                // empty alias: callers fall back to the default key manager
                return "";
            }
        }

        return null;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    /**
     * Keeps a cached alias when its leaf public-key algorithm equals one of keyTypes and, if
     * issuers are given, some certificate in its chain has an issuer in that list. Example:
     * keyTypes {"RSA"} with an RSA leaf issued by CN=Root keeps the alias when issuers include
     * CN=Root, and drops it when they name only CN=Other. Returns null for empty input, for no
     * match or after any exception.
     */
    public final String[] filterAliases(String[] keyTypes, Principal[] issuers)
    {
        if (keyTypes == null || keyTypes.length == 0 || entries.isEmpty())
        {
            return null;
        }

        try
        {
            boolean noFilterByIssuers = (issuers == null || issuers.length == 0);
            // contains uses Principal.equals, so a given issuer matches only when it equals the
            // X500Principal returned by getIssuerX500Principal.
            List<Principal> listOfIssuers = noFilterByIssuers ? null : Arrays.asList(issuers);
            ArrayList<String> validAliases = new ArrayList<>();
            for (Enumeration<String> e = entries.keys(); e.hasMoreElements(); )
            {
                String alias = e.nextElement();
                KeyStore.PrivateKeyEntry entry = entries.get(alias);
                Certificate[] certs = entry.getCertificateChain();
                String pubKeyAlg = certs[0].getPublicKey().getAlgorithm();
                for (String keyType : keyTypes)
                {
                    if (pubKeyAlg.equals(keyType))
                    {
                        // no issuers have been supplied, so we accept the alias by default
                        if (noFilterByIssuers)
                        {
                            validAliases.add(alias);
                            continue;
                        }
                        // issuers have been supplied, check them
                        for (Certificate cert : certs)
                        {
                            if (cert instanceof X509Certificate)
                            {
                                X509Certificate xcert = (X509Certificate)cert;
                                Principal xcertIssuer = xcert.getIssuerX500Principal();
                                if (listOfIssuers.contains(xcertIssuer))
                                {
                                    validAliases.add(alias);
                                }
                            }
                        }
                    }
                }
            }

            if (!validAliases.isEmpty())
            {
                return validAliases.toArray(new String[validAliases.size()]);
            }
        }
        catch (Exception e)
        {
            // Any exception while inspecting the entries is printed and treated as no match.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A non-empty alias from selectAlias is returned, and so is null, which ends the choice
     * without asking delegate. Only an empty string, or no filtered aliases, falls back to
     * delegate.
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        if (!entries.isEmpty())
        {
            String[] aliases = filterAliases(keyTypes, issuers);
            if (aliases != null && aliases.length > 0)
            {
                String alias = selectAlias(aliases);
                if (alias == null || alias.length() > 0)
                {
                    return alias;
                }
            }
        }

        return delegate != null ? delegate.chooseClientAlias(keyTypes, issuers, socket) : null;
    }

    /**
     * Same order as chooseClientAlias. The fallback uses delegate's engine variant when delegate
     * is an X509ExtendedKeyManager, and otherwise the superclass default.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine)
    {
        if (!entries.isEmpty())
        {
            String[] aliases = filterAliases(keyTypes, issuers);
            if (aliases != null && aliases.length > 0)
            {
                String alias = selectAlias(aliases);
                if (alias == null || alias.length() > 0)
                {
                    return alias;
                }
            }
        }

        return delegate != null && delegate instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager)delegate).chooseEngineClientAlias(keyTypes, issuers, engine) : super.chooseEngineClientAlias(keyTypes, issuers, engine);
    }

    /**
     * Server aliases never use the cached entries.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] principals, SSLEngine sslEngine)
    {
        return delegate != null && delegate instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager)delegate).chooseEngineServerAlias(keyType, principals, sslEngine) : super.chooseEngineServerAlias(keyType, principals, sslEngine);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] principals, Socket socket)
    {
        return delegate != null ? delegate.chooseServerAlias(keyType, principals, socket) : null;
    }

    /**
     * Chains and keys for any alias, including one chosen from entries, are looked up through
     * delegate; without delegate the result is null.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return delegate != null ? delegate.getCertificateChain(alias) : null;
    }

    /**
     * The single keyType is wrapped in an array for filterAliases, and delegate answers when the
     * filter finds nothing.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] principals)
    {
        if (!entries.isEmpty())
        {
            String[] aliases = filterAliases(new String[]{ keyType }, principals);
            if (aliases != null && aliases.length > 0)
            {
                return aliases;
            }
        }
        return delegate != null ? delegate.getClientAliases(keyType, principals) : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return delegate != null ? delegate.getPrivateKey(alias) : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] principals)
    {
        return delegate != null ? delegate.getServerAliases(keyType, principals) : null;
    }
}
