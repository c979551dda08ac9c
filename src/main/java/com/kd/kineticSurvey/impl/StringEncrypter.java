package com.kd.kineticSurvey.impl;

/**
 * The string encrypter used by the licence check: the one of the core library, in this package.
 */
public class StringEncrypter extends com.norlelio.core.v1.crypto.StringEncrypter {
	/**
	 * @param scheme the encryption scheme, "DESede" or "DES"
	 * @param key the key the scheme's key is derived from
	 */
	public StringEncrypter(String scheme, String key) {
		// All encryption behaviour is inherited, and this subclass adds none.
		super(scheme, key);
	}
}
