/*
 * Maps hash algorithm tags to constants. read() takes one octet and looks it up in the map that
 * the static initializer fills. write() puts the tag back as one octet. The tags are not
 * contiguous: 4 to 7 are absent, so an octet such as 5 makes getByTag throw
 * IllegalArgumentException instead of returning null.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Hash algorithm tags of RFC 4880 section 9.4; each constant's name is the JCE digest name.
 */
public enum PGPHashAlgorithm implements Tagged {
	MD5(1), SHA1(2), RIPEMD160(3), SHA256(8), SHA384(9), SHA512(10), SHA224(11);

	private final int tag;
	private static final Map<Integer, PGPHashAlgorithm> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPHashAlgorithm.class);
	}

	PGPHashAlgorithm(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public static PGPHashAlgorithm getByTag(int tag) {
		final PGPHashAlgorithm ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP hash algorithm tag [" + tag + "].");
		}
		return ret;
	}

	public static PGPHashAlgorithm read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
