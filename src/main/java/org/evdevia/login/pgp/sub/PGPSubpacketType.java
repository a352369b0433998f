/*
 * Lists the subpacket types this code recognises with their numeric tags, and maps a tag back to
 * its type through a table built once by Tagged.makeTagMap. Tags must fit in seven bits, because
 * headers carry the critical flag in the eighth bit.
 */
package org.evdevia.login.pgp.sub;

import java.util.Map;

import org.evdevia.login.pgp.Tagged;

public enum PGPSubpacketType implements Tagged {
	signatureCreationTime(2),
	signatureExpirationTime(3),
	exportableCertification(4),
	trustSignature(5),
	regularExperssion(6),
	revocable(7),
	keyExpirationTime(9),
	preferredSymmetricAlgorithms(11),
	revocationKey(12),
	issuer(16),
	notationData(20),
	preferredHashAlgorithms(21),
	preferredCompressionAlgorithms(22),
	keyServerPreferences(23),
	preferredKeyServer(24),
	primaryUserID(25),
	policyURI(26),
	keyFlags(27),
	signerUserID(28),
	reasonForRevocation(29),
	features(30),
	signatureTarget(31),
	embeddedSignature(32),
	issuerFingerprint(33),
	preferredAEADAlgorithms(34),
	intendedRecipientFingerprint(35),
	attestedCertifications(37),
	keyBlock(38),
	
	
	;

	private final int tag;
	private static final Map<Integer, PGPSubpacketType> typesByTag;

	static {
		typesByTag = Tagged.makeTagMap(PGPSubpacketType.class);
	}

	PGPSubpacketType(int tag) {
		this.tag = tag;
	}
	
	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * Throws instead of returning null. A tag missing from this list, such as 10, therefore makes
	 * PGPSubpacketHeader.read fail rather than yield an unknown type.
	 */
	public static PGPSubpacketType getByTag(int tag) {
		final PGPSubpacketType ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP subpacket type tag [" + tag + "].");
		}
		else {
			return ret;
		}
	}

}
