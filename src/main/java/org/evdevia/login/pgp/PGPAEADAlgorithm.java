/*
 * Maps OpenPGP AEAD tag numbers to constants and back. The lookup map is filled once, in the
 * static initializer, by Tagged.makeTagMap. getByTag throws for any number outside 1 to 3 rather
 * than returning null.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * AEAD algorithm tags of OpenPGP.
 */
public enum PGPAEADAlgorithm implements Tagged {
	EAX(1), OCB(2), GCM(3);

	private final int tag;
	private static final Map<Integer, PGPAEADAlgorithm> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPAEADAlgorithm.class);
	}

	PGPAEADAlgorithm(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public static PGPAEADAlgorithm getByTag(int tag) {
		final PGPAEADAlgorithm ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP AEAD algorithm tag [" + tag + "].");
		}
		return ret;
	}

	public void write(OutputStream os) throws IOException {
		// One octet per tag; OutputStream.write keeps only the low eight bits of the int.
		os.write(tag);
	}
}
