/*
 * Parses and writes the KDF parameter field of an ECDH public key as four octets in a fixed order.
 * read() checks the first two octets against the only supported values before it parses the two
 * algorithm tags. write() emits those two constants and then the stored hash and wrap cipher. The
 * constructor is private, so instances come only from read().
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

/**
 * KDF parameter field of an ECDH public key (RFC 6637 section 9): the size 3, the reserved octet
 * 1, the KDF hash and the key wrap cipher.
 */
public class KDFParameters {

	private final PGPHashAlgorithm hash;
	private final PGPSecretKeyType wrapAlgorithm;

	private KDFParameters(PGPHashAlgorithm hash, PGPSecretKeyType wrapAlgorithm) {
		this.hash = hash;
		this.wrapAlgorithm = wrapAlgorithm;
	}

	public PGPHashAlgorithm getHash() {
		return hash;
	}

	public PGPSecretKeyType getWrapAlgorithm() {
		return wrapAlgorithm;
	}

	public static KDFParameters read(InputStream is) throws IOException {
		final int size = PGPFileHelper.readScalar1(is);
		final int reserved = PGPFileHelper.readScalar1(is);
		if (size != 3 || reserved != 1) {
			// The check runs before any tag is read, so a rejected field leaves the stream just
			// past its first two octets.
			throw new PGPPacketException("Unsupported KDF parameters of size [" + size + "] and reserved octet [" + reserved + "] (must be 3 and 1).");
		}
		// The hash tag comes first and the wrap cipher tag second; an unknown hash tag makes
		// getByTag throw IllegalArgumentException.
		final PGPHashAlgorithm hash = PGPHashAlgorithm.read(is);
		final PGPSecretKeyType wrapAlgorithm = PGPSecretKeyType.read(is);
		return new KDFParameters(hash, wrapAlgorithm);
	}

	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, 3);
		PGPFileHelper.writeScalar1(os, 1);
		hash.write(os);
		wrapAlgorithm.write(os);
	}

}
