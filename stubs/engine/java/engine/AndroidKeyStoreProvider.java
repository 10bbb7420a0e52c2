// Stand-in for Android's key stores, which the host JVM lacks: the "AndroidKeyStore" provider (the
// device's own store: keys kept across loads, set and read without a password) and Android's PKCS#12
// store, whose entries are set and read without a password once it is loaded (the host's store wants
// one for each key). Files are the host's PKCS#12, which keeps aliases in lower case. register() puts
// the provider first.
package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Maps each store type to its engine class by name, so KeyStore.getInstance("AndroidKeyStore") or
 * KeyStore.getInstance("PKCS12") yields a DeviceStore or a Pkcs12Store once register() has
 * inserted the provider first. A second register() call finds the provider already present and
 * does nothing.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android's key stores");
        put("KeyStore.AndroidKeyStore", DeviceStore.class.getName());
        put("KeyStore.PKCS12", Pkcs12Store.class.getName());
    }

    public static void register() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        }
    }

    /** A store whose entries need no password: keys are held as they are. */
    public static class Pkcs12Store extends KeyStoreSpi {
        final Map<String, KeyStore.Entry> entries;
        final Map<String, Date> dates;

        public Pkcs12Store() {
            this(new LinkedHashMap<>(), new LinkedHashMap<>());
        }

        Pkcs12Store(Map<String, KeyStore.Entry> entries, Map<String, Date> dates) {
            this.entries = entries;
            this.dates = dates;
        }

        /** Reads a PKCS#12 file with its password; each key is opened with it. */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            entries.clear();
            dates.clear();
            if (stream == null) {
                return;
            }
            try {
                KeyStore file = KeyStore.getInstance("PKCS12", "SUN");
                file.load(stream, password);
                for (String alias : Collections.list(file.aliases())) {
                    entries.put(alias, file.isKeyEntry(alias) ? file.getEntry(alias, new KeyStore.PasswordProtection(password))
                            : new KeyStore.TrustedCertificateEntry(file.getCertificate(alias)));
                    dates.put(alias, file.getCreationDate(alias));
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /** Writes a PKCS#12 file, each key protected with the store's password. */
        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            try {
                KeyStore file = KeyStore.getInstance("PKCS12", "SUN");
                file.load(null, null);
                for (Map.Entry<String, KeyStore.Entry> e : entries.entrySet()) {
                    boolean certificate = e.getValue() instanceof KeyStore.TrustedCertificateEntry;
                    file.setEntry(e.getKey(), e.getValue(), certificate ? null : new KeyStore.PasswordProtection(password));
                }
                file.store(stream, password);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            entries.put(alias, entry);
            dates.put(alias, new Date());
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            }
            return entry instanceof KeyStore.TrustedCertificateEntry ? ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate() : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return dates.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            engineSetEntry(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain)
                    : new KeyStore.SecretKeyEntry((SecretKey) key), null);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            engineSetEntry(alias, new KeyStore.TrustedCertificateEntry(cert), null);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
            dates.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.PrivateKeyEntry || entries.get(alias) instanceof KeyStore.SecretKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : entries.keySet()) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }
    }

    /** The device's store: one set of entries for every instance, kept across loads. */
    public static class DeviceStore extends Pkcs12Store {
        static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
        static final Map<String, Date> DATES = Collections.synchronizedMap(new LinkedHashMap<>());

        public DeviceStore() {
            super(ENTRIES, DATES);
        }

        /**
         * The stream and password are ignored and nothing is cleared, so any load keeps the shared
         * entries. Android's AndroidKeyStore instead throws IllegalArgumentException when given a
         * non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
