package org.evdevia.login.pgp;

import java.util.Map;

/**
 * Tags follow RFC 4880 packet tags. Tags not listed, such as 15 or 16, cannot be looked up.
 */
public enum PGPPacketType implements Tagged {
	
	publicKeyEcryptedSessionKey(1), // Session key encrypted with a public key.
	signature(2), // Certifies a public key or other data.
	symmetricKeyEcryptedSessionKey(3), // Used with passphrase-protected data and not for use with public key crypto.
	onePassSignature(4), // Signature to be verified after the text is read in a message.
	secretKey(5), // Primary key with secret key material.
	publicKey(6), // Primary key with public key material.
	secretSubKey(7), // Secret subkey of a primary key.
	compressedData(8), // Data stream with compression.
	symmetricallyEncryptedData(9), // Data encrypted with a symmetric key.
	marker(10), // Marker packet.
	literalData(11), // Data objects.
	trust(12), // Trust information in key rings.
	userID(13), // User ID for key
	publicSubkey(14), // Public subkey of a primary key.
	userAttribute(17), // User photo and other user metadata.
	symmetricallyEncryptedAndIntegrityProtectedData(18), // Symmetric key encrypted data with integrity protections.
	modificationDetectionCode(19); // Modification detection code packet
	
	private final int tag;
	
	PGPPacketType(int tag) {
		this.tag = tag;
	}
	
	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * Enum constants are always initialized before this static field, so the map sees all of them.
	 */
	private static final Map<Integer, PGPPacketType> typesByTag = Tagged.makeTagMap(PGPPacketType.class);
	public static PGPPacketType getByTag(int tag) {
		PGPPacketType ret = typesByTag.get(tag);
		if (ret == null) {
			throw new IllegalArgumentException("Unknown PGP packet type tag [" + tag + "].");
		}
		return ret;
	}
	
	
};
