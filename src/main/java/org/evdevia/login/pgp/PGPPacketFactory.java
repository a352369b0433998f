/*
 * Turns a packet type into a fresh, empty packet for read to fill; types with no case here give
 * null, which callers must handle.
 */
package org.evdevia.login.pgp;

public abstract class PGPPacketFactory {

	public static PGPPacket newPacket(PGPPacketType type) {
		switch (type) {
		case userID:
			return new PGPUserIDPacket();
		case publicKey:
			return new PGPPublicKey();
		case publicSubkey:
			return new PGPPublicSubkey();
		case signature:
			return new PGPSignature();
		case publicKeyEcryptedSessionKey:
			return new PGPPublicKeyEncryptedSessionKey();
		default:
			return null;
		}
	}

}
