/*
 * Maps OpenPGP public key algorithm numbers to enum constants in both directions; the lookup table
 * is built once by Tagged.makeTagMap from the constants' tags.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public enum PGPPublicKeyType implements Tagged {
	RSA(1), RSAencrypt(2), RSAsign(3), Elgamal(16), DSA(17), ECDH(18), ECDSA(19), EdDSA(22);

	private final int tag;
	private static final Map<Integer, PGPPublicKeyType> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPPublicKeyType.class);
	}

	PGPPublicKeyType(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * Unknown numbers throw IllegalArgumentException rather than returning null; for example, tag
	 * 20 has no constant.
	 */
	public static PGPPublicKeyType getByTag(int tag) {
		final PGPPublicKeyType ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP public key type tag [" + tag + "].");
		}
		return ret;
	}

	public static PGPPublicKeyType read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	/**
	 * os.write keeps only the low 8 bits, which holds every tag here since the largest is 22.
	 */
	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
