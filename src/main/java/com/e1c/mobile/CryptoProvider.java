package com.e1c.mobile;

import android.support.annotation.Keep;

import java.security.Provider;
import java.security.Security;

/**
 * A security provider chosen by the engine for signing and verification. provider is null when no
 * installed provider has the name, and CryptoStore then uses the default one.
 */
public class CryptoProvider
{
	public Provider provider;

	@Keep
	public CryptoProvider(String name)
	{
		provider = name != null ? Security.getProvider(name) : null;
	}
}
