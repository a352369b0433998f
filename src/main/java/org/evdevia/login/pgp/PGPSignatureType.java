/*
 * Maps OpenPGP signature type numbers to enum constants and back, with one lookup table built by
 * Tagged.makeTagMap. read and write move a single byte, and an unknown number fails in getByTag.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public enum PGPSignatureType implements Tagged {
	/**
	 * Tags mix decimal and hex: the user ID certifications are 16 to 19, and the constants from
	 * 0x16 on are 22, 24, 25, 31, 32, 40, 48, 64 and 80, so no two constants share a tag.
	 */
	binaryDocument(0),
	canonicalTextDocument(1),
	standalone(2),
	genericUserIDCertification(16),
	personaUserIDCertification(17),
	casualUserIDCertification(18),
	positiveUserIDCertification(19),
	attestedKeySignature(0x16),
	subkeyBinding(0x18),
	primaryKeyBinding(0x19),
	directKey(0x1f),
	keyRevocation(0x20),
	subkeyRevocation(0x28),
	certificationRevocation(0x30),
	timestamp(0x40),
	thirdPartyConfirmation(0x50);

	private final int tag;
	private static final Map<Integer, PGPSignatureType> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPSignatureType.class);
	}

	PGPSignatureType(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * Throws IllegalArgumentException for numbers with no constant, such as 3 or 0x17.
	 */
	public static PGPSignatureType getByTag(int tag) {
		final PGPSignatureType ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP signature type tag [" + tag + "].");
		}
		return ret;
	}

	public static PGPSignatureType read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	/**
	 * Writes the low byte of the tag; the largest here, 0x50, fits.
	 */
	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
