/*
 * Maps the symmetric cipher numbers used for secret key protection to enum constants, each
 * carrying a JCE cipher name and a key length in bytes. Constants without a JCE mapping have a
 * null name and a key length of -1, so code reading those values has to check for them before
 * building a cipher. Lookup by number works as in the other tagged enums.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public enum PGPSecretKeyType implements Tagged {
	plain(0, null, -1),
	IDEA(1, null, -1),
	DESede(2, "DESede", 24),
	CAST5(3, null, -1),
	blowfish(4, "Blowfish", 16),
	/**
	 * The three AES constants share one JCE name and differ only in key length: 16, 24 and 32
	 * bytes.
	 */
	AES128(7, "AES", 16),
	AES192(8, "AES", 24),
	AES256(9, "AES", 32),
	twofish(10, null, -1);

	private final int tag;
	private final String jceName;
	private final int keyLength;
	private static final Map<Integer, PGPSecretKeyType> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPSecretKeyType.class);
	}

	PGPSecretKeyType(int tag, String jceName, int keyLength) {
		this.tag = tag;
		this.jceName = jceName;
		this.keyLength = keyLength;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public String getJceName() {
		return jceName;
	}

	public int getKeyLength() {
		return keyLength;
	}

	/**
	 * Numbers with no constant, such as 5 or 6, throw IllegalArgumentException.
	 */
	public static PGPSecretKeyType getByTag(int tag) {
		final PGPSecretKeyType ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP secret key type tag [" + tag + "].");
		}
		return ret;
	}

	public static PGPSecretKeyType read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
