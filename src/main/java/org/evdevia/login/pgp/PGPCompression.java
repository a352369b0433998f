/*
 * Maps compression tag numbers 0 to 3 to constants and writes them back as single octets. The enum
 * has no read method, so parsers pass the octet to getByTag, which throws IllegalArgumentException
 * for any other number instead of returning null.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Compression algorithm tags of RFC 4880 section 9.3.
 */
public enum PGPCompression implements Tagged {
	uncompressed(0), ZIP(1), ZLIB(2), BZip2(3);

	private final int tag;
	private static final Map<Integer, PGPCompression> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPCompression.class);
	}

	PGPCompression(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public static PGPCompression getByTag(int tag) {
		final PGPCompression ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP compression tag [" + tag + "].");
		}
		return ret;
	}

	public void write(OutputStream os) throws IOException {
		// The tag is written as one octet, the same form that getByTag takes back.
		os.write(tag);
	}
}
