/*
 * Stores certificates and PKCS#12 private keys in one KeyStore file in the app data directory, and
 * verifies and creates signatures with them. The KeyStore is held in a static field and shared by
 * every CryptoStore instance. Each instance only supplies the alias prefix that scopes its writes
 * and most of its lookups. A caller goes through create, which loads the store once via
 * loadKeyStore, then calls import, delete or lookup methods; changes call markModified, and save
 * writes the file back only when that flag is set. Entries are keyed as "prefix:" plus the SHA-1
 * hex of the certificate's encoded bytes, so lookups match on the prefix and the thumbprint
 * suffix.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class CryptoStore
{
	/**
	 * Resolved against Utils.getDataDirectory() in both loadFromFile and save, so reads and writes
	 * hit the same file.
	 */
	private final static String KEY_STORE_FILE_NAME = "crypto.store";

	/**
	 * Prepended by certificateAlias to every alias this instance writes, and matched with
	 * startsWith by the find, getCertificates and signing lookups; findAllWithPrivateKey and
	 * getKeyByAlias do not filter by it.
	 */
	public String aliasPrefix;

	/**
	 * Shared by all instances and static methods; null until loadKeyStore succeeds, and null again
	 * after reset.
	 */
	public static KeyStore keyStore;
	/**
	 * Set by markModified and cleared only by a save that completes without an exception; save
	 * does nothing while it is false.
	 */
	public static boolean modified;

	/**
	 * Loads at most once and then returns the cached store, even if a different password is passed
	 * later. On any failure the error is printed, keyStore stays null and null is returned, so the
	 * next call tries again.
	 */
	public static KeyStore loadKeyStore(String keyStorePassword)
	{
		if (keyStore == null)
		{
			try
			{
				KeyStore newStore = KeyStore.getInstance(KeyStore.getDefaultType());

				loadFromFile(newStore, keyStorePassword);

				// Published only after the load succeeded, so other methods never see a store that
				// failed to load.
				keyStore = newStore;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return keyStore;
	}

	/**
	 * Returns null when the shared store cannot be loaded, so callers must check the result before
	 * use.
	 */
	@Keep
	public static CryptoStore create(String aliasPrefix, String keyStorePassword)
	{
		KeyStore keyStore = loadKeyStore(keyStorePassword);

		CryptoStore crStore = null;

		if (keyStore != null)
		{
			crStore = new CryptoStore(aliasPrefix);
		}

		return crStore;
	}

	/**
	 * Tries the X.509 factory of the given provider first and falls back to the default one when
	 * the provider is null or has none. Errors from generateCertificate itself are thrown to the
	 * caller.
	 */
	public static X509Certificate parseCertificate(byte[] certificateData, Provider provider)
		throws CertificateException
	{
		CertificateFactory cf = null;

		if (provider != null)
		{
			try
			{
				cf = CertificateFactory.getInstance("X.509", provider);
			}
			catch (CertificateException e)
			{
				// fall back to the default provider
			}
		}

		if (cf == null)
		{
			cf = CertificateFactory.getInstance("X.509");
		}

		InputStream inStream = null;

		X509Certificate result = null;

		try
		{
			inStream = new ByteArrayInputStream(certificateData);
			result = (X509Certificate) cf.generateCertificate(inStream);

		}
		finally
		{
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
			}
		}

		return result;
	}

	/**
	 * Drops the cached store without saving, so the next loadKeyStore rereads the file; unsaved
	 * changes are lost, and modified keeps its value.
	 */
	public static void reset()
	{
		keyStore = null;
	}

	/**
	 * A missing file gives an empty, initialised store. When the file exists, keyStorePassword
	 * must be non-null because toCharArray is called on it.
	 */
	public static void loadFromFile(KeyStore keyStore, String keyStorePassword)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		File keyStoreFile = new File(Utils.getDataDirectory(), KEY_STORE_FILE_NAME);

		FileInputStream fis = null;

		try
		{
			if (!keyStoreFile.exists())
			{
				// load(null, null) initialises an empty store; a KeyStore cannot be used before
				// some load call.
				keyStore.load(null, null);
			}
			else
			{
				fis = new FileInputStream(keyStoreFile);
				try {
					keyStore.load(fis, keyStorePassword.toCharArray());
				}catch (EOFException ex)
				{
					// an empty file means an empty store
					keyStore.load(null, null);
				}
			}
		}
		finally
		{
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copies only the certificate of every entry, including key entries, never the private key.
	 * dstStore entries with the same alias are overwritten; trustStore only gains aliases it
	 * lacks.
	 */
	public static void copyCertificates(KeyStore dstStore, KeyStore trustStore)
	{
		// Does nothing while the shared store is not loaded.
		if (keyStore != null)
		{
			try
			{
				Enumeration aliases = keyStore.aliases();
				while (aliases.hasMoreElements())
				{
					String alias = (String) aliases.nextElement();

					Certificate certificate = keyStore.getCertificate(alias);

					if (certificate != null)
					{
						dstStore.setCertificateEntry(alias, certificate);

						if (trustStore != null && !trustStore.containsAlias(alias))
						{
							trustStore.setCertificateEntry(alias, certificate);
						}
					}
				}
			}
			catch (KeyStoreException e)
			{
				// A failure partway leaves dstStore and trustStore holding the entries copied so
				// far.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 40 lowercase hex digits. Applied to encoded certificate bytes, it gives the same
	 * certificate the same alias every time.
	 */
	public static String computeThumbprint(byte[] data)
		throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-1");

		digest.update(data);

		return toHex(digest.digest());
	}

	/**
	 * Builds an in-memory store of the same type holding every entry, with each entry re-stored
	 * under null-password protection. Returns null when the shared store is not loaded, when it is
	 * empty, or when any entry fails to copy.
	 */
	public static KeyStore cloneKeyStore()
	{
		KeyStore cloneStore = null;

		if (keyStore != null)
		{
			try
			{
				cloneStore = KeyStore.getInstance(keyStore.getType());

				if (cloneStore != null)
				{
					Enumeration aliases = keyStore.aliases();

					KeyStore.ProtectionParameter param = new KeyStore.PasswordProtection(null);

					cloneStore.load(null, null);

					while (aliases.hasMoreElements())
					{
						String alias = (String) aliases.nextElement();

						// Entries are read with no protection parameter, matching the
						// null-password protection they are written with in
						// importCryptoKeysContainer and in this method.
						KeyStore.Entry entry = keyStore.getEntry(alias, null);

						if (!cloneStore.containsAlias(alias))
						{
							cloneStore.setEntry(alias, entry, param);
						}
					}

					// An empty clone is reported as null, the same as a failure.
					if (cloneStore.size() > 0)
					{
						return cloneStore;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Each byte becomes two lowercase digits, high nibble first. Masking before the shift keeps
	 * sign extension out of the index: byte -1 gives (0xFFFFFFFF & 0xF0) >> 4 = 15 and -1 & 0x0F =
	 * 15, so "ff".
	 */
	public static String toHex(byte[] data)
	{
		final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		StringBuilder strBuilder = new StringBuilder(data.length * 2);

		for (byte b : data)
		{
			strBuilder.append(digits[(b & 0xF0) >> 4]);
			strBuilder.append(digits[b & 0x0F]);
		}

		return strBuilder.toString();
	}

	/**
	 * Writes only when the store is loaded and modified. An empty store deletes the file instead
	 * of writing an empty one. A non-empty store needs a non-null password.
	 */
	@Keep
	public static void save(String keyStorePassword)
	{
		if (modified && keyStore != null)
		{
			File keyStoreFile = new File(Utils.getDataDirectory(), KEY_STORE_FILE_NAME);

			FileOutputStream keyStoreOutputStream = null;

			try
			{
				if (keyStore.size() <= 0)
				{
					keyStoreFile.delete();
				}
				else
				{
					if (!keyStoreFile.exists())
					{
						keyStoreFile.createNewFile();
					}

					keyStoreOutputStream = new FileOutputStream(keyStoreFile);

					keyStore.store(keyStoreOutputStream, keyStorePassword.toCharArray());
				}

				// Reached only after the delete or store finished, so any exception leaves
				// modified set and the next save tries again.
				modified = false;
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (keyStoreOutputStream != null)
				{
					try
					{
						keyStoreOutputStream.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}

	/**
	 * Verifies a signature with the public key of the given certificate. The algorithm name is
	 * algo + "WITH" + encryption, so "SHA256" and "RSA" give "SHA256WITHRSA". A non-null
	 * precomputedHash is fed to the verifier in place of data. Any exception, from a bad
	 * certificate to an unknown algorithm, is printed and returns false, the same as a failed
	 * check.
	 */
	@Keep
	public static boolean vs(String algo, String encryption, byte[] certificateData,
										  byte[] data, byte[] precomputedHash, byte[] signature, CryptoProvider cryptoProvider)
	{
		Utils.logQuietly("CryptoStore.verifySignature( "+algo+", "+ encryption+" )");

		// The same provider is used for parsing the certificate and for the Signature lookup; null
		// means the defaults.
		Provider provider = cryptoProvider != null ? cryptoProvider.provider : null;

		try
		{
			X509Certificate certificate = parseCertificate(certificateData, provider);

			String sigAlgo = algo + "WITH" + encryption;
			Signature sig = provider != null ?
				Signature.getInstance(sigAlgo, provider)
					: Signature.getInstance(sigAlgo);

			Utils.logQuietly("algorithm = "+sigAlgo);

			sig.initVerify(certificate.getPublicKey());
			sig.update(precomputedHash != null ? precomputedHash : data);

			boolean verifyResult = sig.verify(signature);

			Utils.logQuietly("sig.verify(signature) = "+verifyResult);

			return verifyResult;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	@Keep
	public CryptoStore(String aliasPrefix)
	{
		this.aliasPrefix = aliasPrefix;
	}

	/**
	 * With prefix "app" and a certificate whose SHA-1 hex starts "a1b2", the result is
	 * "app:a1b2…". Both import methods store under this alias, and both delete methods look it up
	 * here.
	 */
	public final String certificateAlias(byte[] certificateData)
		throws NoSuchAlgorithmException
	{
		return aliasPrefix +
			':' +
			computeThumbprint(certificateData);
	}

	/**
	 * Opens PKCS#12 bytes with the password and returns the first key entry in alias order, or
	 * null when the container holds only certificates. password must be non-null.
	 */
	public final KeyStore.Entry loadPkcs12Entry(byte[] entryContainer, String password)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
	{
		ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(entryContainer);

		KeyStore pkcsKeyStore = KeyStore.getInstance("PKCS12");
		pkcsKeyStore.load(byteArrayStream, password.toCharArray());

		Enumeration aliases = pkcsKeyStore.aliases();

		while (aliases.hasMoreElements())
		{
			String alias = (String) aliases.nextElement();

			if (pkcsKeyStore.isKeyEntry(alias))
			{
				return pkcsKeyStore.getEntry(alias, null);
			}
		}

		return null;
	}

	/**
	 * Finds the first alias that starts with this prefix and ends with the certificate's
	 * thumbprint, then returns a Signature initialised for signing with its key. Returns null when
	 * no alias matches, when the matching entry holds only a certificate (getKey yields null), or
	 * when the algorithm is unavailable. Key read errors are thrown.
	 */
	@Keep
	public Signature createSignatureByCertificate(
		byte[] certificateData, String signAlgo, CryptoProvider cryptoProvider)
		throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		String refThumbprint = computeThumbprint(certificateData);

		Enumeration aliases = keyStore.aliases();

		PrivateKey privKey = null;

		while (aliases.hasMoreElements())
		{
			String alias = (String) aliases.nextElement();

			if (alias.startsWith(aliasPrefix) && alias.endsWith(refThumbprint))
			{
				// The key is read with an empty password, and the first match wins.
				privKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
				break;
			}
		}

		Signature sig = null;

		if (privKey != null)
		{
			try
			{
				sig = (cryptoProvider != null && cryptoProvider.provider != null) ?
					Signature.getInstance(signAlgo, cryptoProvider.provider)
					: Signature.getInstance(signAlgo);
				sig.initSign(privKey);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
		}

		return sig;
	}

	/**
	 * Removes whatever entry sits under the certificate's alias, including a key entry. Returns
	 * false when the alias is absent; errors are printed and rethrown.
	 */
	@Keep
	public boolean deleteCertificate(byte[] certificateData)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
	{
		try
		{
			String alias = certificateAlias(certificateData);

			if (keyStore.getEntry(alias, null) != null)
			{
				keyStore.deleteEntry(alias);

				markModified();

				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}

		return false;
	}

	/**
	 * Needs the container and its password only to derive the alias from its certificate. It
	 * deletes only when the stored entry is a key entry, so a certificate-only entry under that
	 * alias stays and false is returned.
	 */
	@Keep
	public boolean deleteCryptoKeysContainer(byte[] container, String containerAccessPassword)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
		CertificateException
	{
		try
		{
			KeyStore.Entry privEntry = loadPkcs12Entry(container, containerAccessPassword);

			if (privEntry != null)
			{
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) privEntry;

				String alias = certificateAlias(privateKeyEntry.getCertificate().getEncoded());

				if (keyStore.getEntry(alias, null) != null)
				{
					if (keyStore.isKeyEntry(alias))
					{
						keyStore.deleteEntry(alias);

						markModified();

						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}

		return false;
	}

	/**
	 * Scans all aliases regardless of prefix and returns the encoded certificates of key entries.
	 * It also sets outAliases[0] to an ArrayList<String> in the same order, so index i of both
	 * refers to one entry; getKeyByAlias takes that list and index. On failure it returns null and
	 * leaves outAliases untouched.
	 */
	@Keep
	public byte[][] findAllWithPrivateKey(Object[] outAliases)
	{
		try
		{
			Enumeration aliases = keyStore.aliases();

			ArrayList<byte[]> certificatesArray = new ArrayList<>();
			ArrayList<String> aliasesArray = new ArrayList<>();

			while (aliases.hasMoreElements())
			{
				String alias = (String)aliases.nextElement();

				if (keyStore.isKeyEntry(alias))
				{
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

					certificatesArray.add(certificate.getEncoded());
					aliasesArray.add(alias);
				}
			}

			outAliases[0] = aliasesArray;
			return certificatesArray.toArray(new byte[certificatesArray.size()][]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * BigInteger(byte[]) reads big-endian two's complement, so {0x00, 0x80} is 128 but {0x80} is
	 * -128. The issuer filter is a substring match on the issuer DN name, and a null or empty
	 * issuer turns it off. Returns an empty array when nothing matches and null on a store error.
	 */
	@Keep
	public byte[][] findBySerialNumber(byte[] biginteger, String issuer)
	{
		boolean checkIssuer = issuer != null && issuer.length() > 0;

		try
		{
			BigInteger serialNumber = new BigInteger(biginteger);

			Enumeration aliases = keyStore.aliases();

			ArrayList<byte[]> dataList = new ArrayList<>();

			while (aliases.hasMoreElements())
			{
				String alias = (String)aliases.nextElement();

				if (alias.startsWith(aliasPrefix))
				{
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

					if (certificate != null && certificate.getSerialNumber().equals(serialNumber))
					{
						if (!checkIssuer
							|| certificate.getIssuerDN().getName().contains(issuer))
						{
							dataList.add(certificate.getEncoded());
						}
					}
				}
			}

			return dataList.toArray(new byte[dataList.size()][]);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Substring match on the subject DN name, so an empty subject matches every prefixed
	 * certificate; a null subject makes contains throw NullPointerException, which is not caught
	 * here.
	 */
	@Keep
	public byte[][] findBySubject(String subject)
	{
		try
		{
			Enumeration aliases = keyStore.aliases();

			ArrayList<byte[]> dataList = new ArrayList<>();

			while (aliases.hasMoreElements())
			{
				String alias = (String)aliases.nextElement();

				if (alias.startsWith(aliasPrefix))
				{
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

					if (certificate != null && certificate.getSubjectDN().getName().contains(subject))
					{
						dataList.add(certificate.getEncoded());
					}
				}
			}

			return dataList.toArray(new byte[dataList.size()][]);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * thumbprintData holds raw SHA-1 bytes that are hex-encoded and matched as an alias suffix;
	 * {0x0a, 0xff} becomes "0aff". Returns the first match's encoded certificate, or null if none.
	 */
	@Keep
	public byte[] findByThumbprint(byte[] thumbprintData)
	{
		try
		{
			String refThumbprint = toHex(thumbprintData);

			Enumeration aliases = keyStore.aliases();

			while (aliases.hasMoreElements())
			{
				String alias = (String) aliases.nextElement();

				if (alias.startsWith(aliasPrefix))
				{
					if (alias.endsWith(refThumbprint))
					{
						Certificate certificate = keyStore.getCertificate(alias);

						return certificate.getEncoded();
					}
				}
			}
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The result holds two slots per prefixed certificate, so its length is twice their count and
	 * even indices hold the encoded certificates.
	 */
	@Keep
	public byte[][] getCertificates()
	{
		try
		{
			Enumeration aliases = keyStore.aliases();

			ArrayList<byte[]> certificatesArray = new ArrayList<>();

			while (aliases.hasMoreElements())
			{
				String alias = (String) aliases.nextElement();

				if (alias.startsWith(aliasPrefix))
				{
					Certificate certificate = keyStore.getCertificate(alias);

					if (certificate != null)
					{
						// each certificate is followed by an empty array if it has a private key, else by null
						certificatesArray.add(certificate.getEncoded());
						certificatesArray.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
					}
				}
			}

			return certificatesArray.toArray(new byte[certificatesArray.size()][]);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * aliasesCache is the outAliases array filled by findAllWithPrivateKey, and number indexes its
	 * list; an out-of-range index throws from ArrayList.get. The key is read with an empty
	 * password, and a failed read returns null.
	 */
	@Keep
	public Object getKeyByAlias(Object[] aliasesCache, int number)
	{
		ArrayList<String> aliases = (ArrayList<String>)aliasesCache[0];

		String alias = aliases.get(number);

		PrivateKey privKey = null;

		try {
			privKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return privKey;
	}

	/**
	 * Parses with the store's own provider first. Adds a certificate entry only when the alias is
	 * free, so an existing entry of any kind is left alone and false is returned. Errors are
	 * printed and rethrown.
	 */
	@Keep
	public boolean importCertificate(byte[] certificateData)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
	{
		try
		{
			X509Certificate certificate = parseCertificate(certificateData, keyStore.getProvider());

			String alias = certificateAlias(certificateData);

			if (keyStore.getEntry(alias, null) == null)
			{
				keyStore.setCertificateEntry(alias, certificate);

				markModified();

				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}

		return false;
	}

	/**
	 * Stores the container's first key entry under the alias of its certificate, with
	 * null-password protection. Returns false when the container has no key entry or when the
	 * alias is already taken.
	 */
	@Keep
	public boolean importCryptoKeysContainer(byte[] container, String certificateAccessPassword)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
	{
		try
		{
			KeyStore.Entry privEntry = loadPkcs12Entry(container, certificateAccessPassword);

			if (privEntry != null)
			{
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) privEntry;

				String alias = certificateAlias(privateKeyEntry.getCertificate().getEncoded());

				if (keyStore.getEntry(alias, null) == null)
				{
					keyStore.setEntry(alias, privateKeyEntry, new KeyStore.PasswordProtection(null));

					markModified();

					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw e;
		}

		return false;
	}

	/**
	 * Every mutation in this class calls this after the change; it flags the store for the next
	 * save and calls HTTPConnectionImpl.clearSslCache() each time.
	 */
	public final void markModified()
	{
		modified = true;
		HTTPConnectionImpl.clearSslCache();
	}
}
